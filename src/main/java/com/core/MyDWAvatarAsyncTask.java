/*
 * Downloads one XMPP user's vCard avatar on a background thread, saves it as a JPEG in the
 * zeroappdir folder of external storage, and records the file path in the Rosters table, or
 * "error" on failure. doInBackground returns "OK" or "KO", and onPostExecute turns that into a
 * call to the empty onResultOK or onResultError hooks that callers override. exec() starts the
 * task.
 */
package com.core;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.database.DatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.packet.VCard;

@SuppressLint("NewApi")
public class MyDWAvatarAsyncTask extends AsyncTask<Void, Void, String> {
	/**
	 * Set in doInBackground only when an avatar was written, and read in onPostExecute on the UI
	 * thread, so it stays null when the vCard has no avatar even though the result is OK.
	 */
	private String path;
	private String XMPPUser;
	XMPPConnection conect;
	Context contexto;

	public MyDWAvatarAsyncTask(Context context,String XMPPUser, XMPPConnection conection) {
		this.XMPPUser = XMPPUser;
		this.contexto = context;
		this.conect = conection;
	}

	@Override
	protected String doInBackground(Void... params) {
		String resultado = "KO";

		try {
			VCard vCard = new VCard();
			//aumentar 5 min el timeout
			SmackConfiguration.setPacketReplyTimeout(300000);
			
			// The 300000 ms reply timeout set above is a static Smack setting, so it is not
			// limited to this load.
			vCard.load(conect,XMPPUser);
			byte[] avatarBytes = vCard.getAvatar();
			// A user with no avatar skips the file and database steps yet still returns OK.
			if (avatarBytes != null) {
				Bitmap zz = BitmapFactory.decodeByteArray(avatarBytes, 0,avatarBytes.length);
				String filestorage = Environment.getExternalStorageDirectory().toString() + "/zeroappdir/";
				new File(filestorage).mkdirs();
				// The file name is the 32-character MD5 hex of the user string, so repeated
				// downloads for the same user overwrite one file.
				File myfile = new File(filestorage,md5(XMPPUser)+".JPEG");
				OutputStream bao = new FileOutputStream(myfile);
				zz.compress(Bitmap.CompressFormat.JPEG, 85, bao);
				bao.flush();
				bao.close();
				path = myfile.getAbsolutePath();
				updatePathOfAvatar(XMPPUser, path);
			}
			resultado = "OK";
		} catch (XMPPException e) {
			resultado = "KO";
			updatePathOfAvatar(XMPPUser, "error");
		} catch (IOException e) {
			resultado = "KO";
			updatePathOfAvatar(XMPPUser, "error");
		} catch (Exception e){
			resultado = "KO";
			updatePathOfAvatar(XMPPUser, "error");
		}

		return resultado;
	}

	@Override
	protected void onPostExecute(String result) {
		if (result.trim().equals("OK"))
			onResultOK(path); 
		else
			onResultError(); 
	}

	@Override
	protected void onCancelled(String result) {
		onResultError();
	}

	/**
	 * This method is called after doInBackground() if no errors have occured
	 * 
	 * @param path
	 */

	protected void onResultOK(String path) {

	}

	/**
	 * This method is called after doInBackground() if errors have occured 
	 */
	protected void onResultError() {

	}

	// Exec distintos en funcion de la versión
	public void exec() {
		// From API 11, execute() runs tasks one at a time, so the pool executor lets this download
		// run alongside other tasks.
		if (Build.VERSION.SDK_INT < 11) {
			this.execute();
		} else {
			this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * Strips a trailing "/Smack" resource so the key matches the Rosters user column. For example,
	 * "ana@srv/Smack" (13 chars) becomes "ana@srv". Errors are logged and swallowed, and a user
	 * with no row updates nothing.
	 */
	public void updatePathOfAvatar(String xmppuser, String path) {
		try {
			if (xmppuser.trim().endsWith("/Smack"))
				xmppuser = xmppuser.substring(0, xmppuser.length() - 6);

			DatabaseHelper usdbh = new DatabaseHelper(contexto,"DBValreVio", null,CommonURLs.databaseVersion);
			SQLiteDatabase db = null;
			db = usdbh.getWritableDatabase();
			if (db != null) {
				ContentValues actualizarRegistro = new ContentValues();
				actualizarRegistro.put("filepath", path);
				db.update("Rosters", actualizarRegistro, "user = ?", new String[] { xmppuser });
			}
			db.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.d("NOTAG","ERROR!!! failed updating avatar path for Roster " + xmppuser+ " into database");
		}
	}
	
	/**
	 * Returns "" for null input. Otherwise each digest byte becomes two lowercase hex digits: a
	 * byte 0x0A gives "a" from toHexString, which is padded to "0a". The string is hashed in the
	 * platform default charset.
	 */
	public static String md5(String s) {
	    try {
	    	if (s != null) {
		        // Create MD5 Hash
		        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
		        digest.update(s.getBytes());
		        byte messageDigest[] = digest.digest();
	
		        // Create Hex String
		        StringBuffer hexString = new StringBuffer();
		        for (int i=0; i<messageDigest.length; i++) {
		            String h = Integer.toHexString(0xFF & messageDigest[i]);
		            while (h.length() < 2)
		                h = "0" + h;
		            hexString.append(h);
		        }
		        return hexString.toString();
	    	}
	    	else
	    		return "";
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	        return "";
	    }
	}  
	
}
