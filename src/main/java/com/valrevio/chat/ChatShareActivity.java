/*
 * Shows the picture of the phone contact whose number arrives in the "phoneTochat" extra, and
 * offers to share an invitation text or to open the rating dialog. cargacontacto gets a cursor
 * from searchContactPhoto, which tries the number as given and then with the stored
 * normalized_prefix in three forms. On API 11 and below the picture comes from the contact's photo
 * stream; above that it comes from the thumbnail URI. If there is no URI or the load fails, a
 * bundled default avatar is shown. Back opens ChatRooms.
 */
package com.valrevio.chat;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.core.MyActivity;
import com.valrevio.zero.AppRater;
import com.valrevio.zero.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ChatShareActivity extends MyActivity {

	/**
	 * Static preferences from "app_data"; searchContactPhoto reloads them before reading
	 * normalized_prefix.
	 */
	private static SharedPreferences settings;
	String[] phoneNum;
	private ImageView contactImage;
	Bitmap bitmap;
	String bitmapuri, id;
	String phone, email, name, nombre;
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_share_chat;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Above API 9 every thread-policy check is turned off, so the contact queries and photo
		// decoding in cargacontacto can run on this thread.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		settings = getSharedPreferences("app_data", 0);
		contactImage		=	 (ImageView) findViewById(R.id.cell_image);
		
		String NumPhone = getIntent().getStringExtra ("phoneTochat");		
		
		cargacontacto(NumPhone);
	}
	
	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		// Clears the inherited reloadGPSfromPhoneActivity flag and starts ChatRooms; super is not
		// called and finish is not called, so this activity stays on the back stack.
		reloadGPSfromPhoneActivity = false;
		Intent i = new Intent(this, ChatRooms.class);
		startActivity(i);
	}

	public void shareToContact(View view) 
	{
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		
		String introText = getString(R.string.ShareValreVioIntroText);
		
		// The saved phone number, or "" if none, is added as the referrer source of the store link
		// in the shared text.
		String phoneNumber = settings.getString("phone", "");
		String linkGenerated = "https://play.google.com/store/apps/details?id=com.valrevio.zero&referrer=utm_source%3D" + phoneNumber;
		
		sendIntent.putExtra(Intent.EXTRA_TEXT, introText + linkGenerated);
		sendIntent.setType("text/plain");
		startActivity(sendIntent);
	}
	
	public void voteValreVio (View view)
	{
		AppRater.showRateDialog(this, null);
	}
	
	
	@SuppressLint("InlinedApi")
	public void cargacontacto(String phone) {
		
			Cursor pCur = searchContactPhoto(phone);
			ContentResolver cr = getContentResolver();
			String id = null;
			int i=0;
			// The array has one slot per matched row, with i counting rows. This local shadows the
			// field. id and photo_uri keep only the last row's values.
			int pCount = pCur.getCount();
	        String[] phoneNum = new String[pCount];
	        String photo_uri = null;
	        
		       while (pCur.moveToNext()) {
		    	           	   
				   // On API 11 and below the contact URI is built from CONTACT_ID. Above that the
				   // row's PHOTO_THUMBNAIL_URI column is read, and it can be null.
				   if (android.os.Build.VERSION.SDK_INT <= 11)
					{
						id = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
						phoneNum[i] = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			    		   pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			    		   photo_uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(id)).toString();
									
					}
				   else
				   {
					   phoneNum[i] = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			    		   pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			    		   photo_uri = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));								
					}
		    	   i++;				   			       			       
		       }
		       
		       // photo_uri is null when the cursor had no rows or the thumbnail column was empty,
		       // and the default avatar is used.
		       if (photo_uri != null)
		       {
		    	   Uri myUri = Uri.parse(photo_uri);	    	   
		    	   if (android.os.Build.VERSION.SDK_INT <= 11)
					{
		    		    // Rebuilds the contact URI from the last row's id rather than parsing
		    		    // myUri.
		    		    Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(id));
		    		    InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(cr, contactPhotoUri);
		    		    bitmap = BitmapFactory.decodeStream(photoDataStream);
					}
		    	   else
		    	   {		    		   
		    		   try {
							bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), myUri);
						} catch (FileNotFoundException e) {
							bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.defaultavatar_big);
							e.printStackTrace();
						} catch (IOException e) {
							bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.defaultavatar_big);
							e.printStackTrace();
						}		    		   
		    	   }
		       }
		       else
		       {
		    	   bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.defaultavatar_big);
		       }
			
			// A null bitmap leaves the layout's image as it was.
			if (bitmap != null) {
				contactImage.setImageBitmap(bitmap);
			}

			// The cursor from searchContactPhoto is owned and closed here.
			pCur.close();		
	}
	
	public Cursor searchContactPhoto(String number)
	{
		settings = getSharedPreferences("app_data", 0);
		String normalized_prefix = settings.getString("normalized_prefix", "");		
		
		ContentResolver cr = this.getContentResolver();
		// Each query compares the stored number with its spaces removed against one exact string.
		// For example, with prefix "1" and number "5551234", the tries are "5551234", then
		// "0015551234", then "+15551234", then "15551234". Each empty cursor is closed before the
		// next query.
		Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "replace(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ", ' ','') = ?", new String[] { number }, null);
	    int pCount = cur.getCount();
	    
	    if (pCount == 0)
	    {
		    cur.close();
		    cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "replace(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ", ' ','') = ?", new String[] { "00" + normalized_prefix + number }, null);
		    if (cur.getCount() == 0)
		    {
			    cur.close();
			    cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "replace(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ", ' ','') = ?", new String[] { "+" + normalized_prefix + number }, null);
			    if (cur.getCount() == 0)
			    {
				    cur.close();
				    cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "replace(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ", ' ','') = ?", new String[] { normalized_prefix + number }, null);
				    cur.getCount();
			    }
		    }
	    }
	    // The last cursor is returned even if it is empty; cargacontacto then finds no rows and
	    // shows the default avatar.
	    return cur;
	}

}
