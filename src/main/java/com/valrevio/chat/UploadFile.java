package com.valrevio.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

import com.core.CommonURLs;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 *
 * Asynchronous task to upload documents to FTP.
 * This class review if the image is bigger to 300x300 pixels, to resize it.
 * Override "onResultOK" method to take action if the image is sent successfully
 *
 **/

@SuppressLint("NewApi")
public class UploadFile extends AsyncTask<Void, Void, String> {

	/**
	 * Only one of bs and file is set, depending on the size check in doInBackground.
	 */
	private Context contexto;
	private String filename,filetype,destinyUser;
	private String filepathtoSend;
	ByteArrayInputStream bs;
	File file;

	public UploadFile (String CHAT_FILEPATH, String destiny_user, String file_name, String file_type, Context context) {
		filepathtoSend = CHAT_FILEPATH;
		destinyUser = destiny_user;
		filename = file_name;
		filetype = file_type;
		contexto = context;
	}

	@Override
	protected String doInBackground(Void... params) {
		// Stays "KO" unless storeFile reports success; any exception leaves it unchanged.
		String ifUpdated = "KO"; //return
		System.out.println("Filetype is "+filetype);

		try {
			///////////////////////////////// Comprueba el tamaño de la imagen/////////////////////////
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Reads only the dimensions, without allocating pixels. For a file that is not a
			// decodable image, outHeight and outWidth stay -1, so it is sent unchanged.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filepathtoSend, options);
			int imageHeight = options.outHeight;
			int imageWidth  = options.outWidth;

			//Si no es una imagen redimensionable, no se hace nada
			if(imageHeight>300 && imageWidth>300)
			{
				// Both sides must exceed 300, so a 1000x200 image is uploaded as is.
				Bitmap b = decodeSampledBitmapFromFile(filepathtoSend, 300, 300);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				b.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
				byte[] bitmapdata = bos.toByteArray();
				bs = new ByteArrayInputStream(bitmapdata);
			}
			else
				file = new File(filepathtoSend);

			// Conexión a FTP
			FTPClient ftpClient = new FTPClient();
			ftpClient.connect(CommonURLs.FTPpathserver);
			ftpClient.login(CommonURLs.FTPusername, CommonURLs.FTPpassword);
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			ftpClient.setBufferSize(1024000);

			BufferedInputStream buffIn = null;
			// Must repeat the earlier condition exactly, since bs exists only in the resized case
			// and file only in the other.
			if(imageHeight>300 && imageWidth>300)
				buffIn = new BufferedInputStream(bs);
			else
				buffIn = new BufferedInputStream(new FileInputStream(file));

			// Passive mode is set before storeFile so the device opens the data connection itself.
			ftpClient.enterLocalPassiveMode();

			// The name on the server is the 32-character hex MD5 of destinyUser followed by
			// filename.
			String storedfilename = md5(this.destinyUser)+filename;

			boolean theUpload = ftpClient.storeFile(storedfilename, buffIn);
			//storeFile es el método que hace la subida al servidor   

			buffIn.close();
			ftpClient.logout();
			ftpClient.disconnect();
			
			if(theUpload)
				ifUpdated="OK";
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.out.println("eeeeeeeeeeeeeeeeee UploadFileException --> "+e.toString());
		}

		return ifUpdated;
	}

	@Override
	protected void onPostExecute(String result) {
		if (result.trim().equals("OK")) {
			onResultOK();
		} else {
			onResultError();
		}
	}

	/**
	 * Method to override.
	 * Take action if success
	 * 
	 */
	protected void onResultOK () {
		System.out.println("onResultOK");
	};

	/**
	 * Method to override.
	 * Take action if fail
	 * 
	 */
	protected void onResultError () {
		System.out.println("onResultError");
	};

	/**
	 * Above HONEYCOMB_MR1 the task runs on the shared thread pool, so it can run at the same time
	 * as other AsyncTasks.
	 */
	public void exec () {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
			this.execute();  
		} else {  
			this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);  
		}  
	}

	/**
	 * Returns lowercase hex, or "" if MD5 is unavailable. getBytes uses the platform default
	 * charset.
	 */
	private String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i=0; i<messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				// Pads one-digit bytes, for example 0x0a becomes "0a", so every byte gives two
				// characters.
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	//decodes image and scales it to reduce memory consumption
	 public static Bitmap decodeSampledBitmapFromFile(String bitmap,
	         int reqWidth, int reqHeight) {

	     // First decode with inJustDecodeBounds=true to check dimensions
	     final BitmapFactory.Options options = new BitmapFactory.Options();
	     options.inJustDecodeBounds = true;
	     BitmapFactory.decodeFile(bitmap, options);

	     // Calculate inSampleSize
	     int height = options.outHeight;
	     int width = options.outWidth;
	     // RGB_565 uses half the memory of ARGB_8888 but drops alpha.
	     options.inPreferredConfig = Bitmap.Config.RGB_565;
	     int inSampleSize = 1;

	     if (height > reqHeight) {
	         // Example: for a 1200x900 image with a 300x300 request, height gives 3, but
	         // 1200/3=400 is still over 300, so the width ratio 4 replaces it.
	         inSampleSize = Math.round((float)height / (float)reqHeight);
	     }
	     int expectedWidth = width / inSampleSize;
	     if (expectedWidth > reqWidth) {
	         inSampleSize = Math.round((float)width / (float)reqWidth);
	     }
	     options.inSampleSize = inSampleSize;

	     // Decode bitmap with inSampleSize set
	     options.inJustDecodeBounds = false;

	     return BitmapFactory.decodeFile(bitmap, options);
	        
	    }
}
