/*
 * Loads the device's address-book contacts into a shared static list of Contact objects, caches
 * each contact's photo as a Drawable in an ImageCache, and saves a serialized copy of the list in
 * SharedPreferences. initInstance must run first, because it sets the static Context that loading
 * and storing use; shared() then returns the single instance. loadPhoneContacts takes one of two
 * query paths by API level, and getContactsSerialized or readfromfile can later replace the static
 * list with a stored copy.
 */
package com.valrevio.DataModel;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;

import com.valrevio.zero.R;

import edu.mit.mobile.android.imagecache.ImageCache;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

/**
 * Lint is silenced for framework constants such as DISPLAY_NAME_PRIMARY, which the projection
 * chooses by SDK_INT at runtime.
 */
@SuppressLint("InlinedApi")
public class ContactsDataModel implements Serializable {

	private static final long serialVersionUID = 200981L;

	/**
	 * Singleton, created once by initInstance.
	 */
	private static ContactsDataModel _instance;

	/**
	 * Static and overwritten on every initInstance call, so the last caller's Context is the one
	 * loading and the store thread use.
	 */
	private static Context context;
	/**
	 * Always-true selection, so the newer query path returns every contact row.
	 */
	private static final String SELECTION1 = "1=1";
	/**
	 * Columns for the newer query path; the display-name column is fixed once, when the class
	 * loads, from SDK_INT.
	 */
	private static final String[] PROJECTION1 = {
			ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY,
		    ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,ContactsContract.Contacts.PHOTO_URI,
		    ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ?
		      ContactsContract.Contacts.DISPLAY_NAME_PRIMARY :
		      ContactsContract.Contacts.DISPLAY_NAME )
	};
	// the contacts datamodel contains information about all systems contacts
	// this is an array list
	public static ArrayList<Contact> contacts = new ArrayList<Contact>();
	/**
	 * Every phone number read, each followed by a comma, e.g. numbers 111 and 222 give "111,222,";
	 * reset on each reload.
	 */
	public static String UsersList = "";
	
	private ImageCache mCache;

	
	/**
	 * Replaces the Context each call but creates the instance only the first time.
	 */
	public static void initInstance(Context ctx) {
		context = ctx;
		if (_instance == null) {
			_instance = new ContactsDataModel();
		}
	}

	/**
	 * Returns null, after logging a warning, if initInstance was never called.
	 */
	public static ContactsDataModel shared() {
		if (_instance == null) {
			Log.d("WARNING",
					"Attempting to retrieve ContactsDataModel shared instance without being initialized.");
		}
		return _instance;
	}

	// methods

	public void loadPhoneContacts(boolean forceReload) {

		// Reloads only when forced or when the list is empty; otherwise neither the list nor the
		// stored copy changes.
		if (forceReload || contacts.size() <= 0) {

			// Init the imagecache
			mCache = ImageCache.getInstance(context);
			mCache.setCompressFormat(Bitmap.CompressFormat.PNG);

			// Create a default picture Drawable
			Drawable draw_img = context.getResources().getDrawable(R.drawable.default_user_icon);

			// Add it to the cache with a forced value
			mCache.putDrawable("e", draw_img);

			// Clearing first keeps a forced reload from adding every contact a second time.
			try {
				contacts.clear();
				UsersList = "";
				
			} catch (Exception e) {
				e.printStackTrace();
			}

			ContentResolver cr = context.getContentResolver();
			Cursor cursor=null;
			// At or below Honeycomb the query reads the phone-number table, one row per number, so
			// a contact with two numbers gives two Contact objects with one phone each.
			if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.HONEYCOMB){

		      String[] projection = new String[] {
		          ContactsContract.CommonDataKinds.Phone.CONTACT_ID,    ContactsContract.Contacts.DISPLAY_NAME,
		          ContactsContract.CommonDataKinds.Phone.NUMBER,        ContactsContract.CommonDataKinds.Phone.PHOTO_ID
		      };
		      // Keeps only numbers from visible contact groups.
		      String selection = ContactsContract.CommonDataKinds.Phone.IN_VISIBLE_GROUP + " = '"
		          + ("1") + "'";
		      String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
		          + " COLLATE LOCALIZED ASC";

		      cursor = context.getContentResolver()
		          .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection,
		              null, sortOrder);
		      
		     
		      
			}else{
			// The first step is to search the phone contacts and assign them to
			// contacts
			String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
			// Newer path: one row per contact, with phones fetched per contact below.
			cursor = cr.query( 
					ContactsContract.Contacts.CONTENT_URI, 
					PROJECTION1, 
					SELECTION1,
					null, 
					sortOrder);
			}

			// A null or empty cursor leaves the list empty and starts no store thread.
			if (cursor != null && cursor.getCount() > 0) {

				while (cursor.moveToNext()) {

					Contact tmpContact = new Contact();
					String id="";
					String name ="";

					String photo = "";
					String photobig = "";

					// We read the name
					
					if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.HONEYCOMB){
						// The old path builds both photo strings from the contact URI with the id
						// appended.
						id =cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
						name=cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						photo=ContentUris.
								withAppendedId(ContactsContract.Contacts.CONTENT_URI,Long.valueOf(id)).toString();
						photobig= ContentUris.
								withAppendedId(ContactsContract.Contacts.CONTENT_URI,Long.valueOf(id)).toString();
					}else{
					 // Thumbnail and full-size photo URIs may be null for contacts without a
					 // picture.
					 id =cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
					 name = cursor.getString( cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					 photo = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI)); 
					 photobig=cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
					}
					tmpContact.setName(name);

					// A null full-size URI is stored as "" so imageUriBig is never null after
					// loading.
					if (photobig != null) {
						tmpContact.set_imageUriBig(photobig);
					} else {
						photobig = "";
						tmpContact.set_imageUriBig(photobig);
					}

					// Now read the phones of the contact
					if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.HONEYCOMB){
						String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						tmpContact.addPhone (number);
						UsersList += number+ ",";
						
						
					}else{
					  // Only contacts flagged with a phone number get a second query, bound to
					  // this contact's id.
					  if (Integer.parseInt(cursor.getString( cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0){
						 
						  //We search for the number of the contact
						  
						Cursor pCur = cr.query(
								ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
								null, 
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
								new String[]{id}, 
								null);
						while (pCur.moveToNext()) {

							String phone = pCur.getString(pCur.getColumnIndex( 
									ContactsContract.CommonDataKinds.Phone.NUMBER));
							tmpContact.addPhone (phone);
							UsersList += phone+ ",";
						}
						
						pCur.close();

					} }

					// Now read the photo
					Bitmap bitmap = null;

					// A null photo URI skips decoding and leaves bitmap null, which falls to the
					// default picture below.
					if (photo == null && photo != "") {
						bitmap = null;
					} else {
						// Any failure while decoding is swallowed and leaves bitmap null.
						try {
							if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.HONEYCOMB){
								Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,Long.valueOf(id));
                                InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(cr,contactPhotoUri);
                                bitmap =  BitmapFactory.decodeStream(photoDataStream);
                                
							}else{
                            // Get the URI that points to the selected contact's
                           // photo
							Uri contactPhotoUri = Uri.parse(photo);
							// Decode
							 bitmap = MediaStore.Images.Media.getBitmap(cr, contactPhotoUri);
							}
						} catch (Exception e) {}

					}

					// A decoded photo is cached under its URI string, which then becomes the
					// contact's imageUri and serves as the cache key for it.
					if (bitmap != null) {

						// Create a drawable from the bitmap
						Drawable draw_img1 = new BitmapDrawable(context.getResources(), bitmap);
						// Put it in the cache
						mCache.putDrawable(photo, draw_img1);

					} else {
						// "e" is the key under which the default user icon was cached at the
						// start, so contacts with no usable photo show that icon.
						photo = "e";
					}

					

					tmpContact.setImageUri(photo);

					// We add the contact to the list
					if (tmpContact.name() != null
							&& !tmpContact.name().trim().equals("") && tmpContact.phones() != null	&& tmpContact.phones().size() > 0) {
						// Only contacts with a non-blank name and at least one phone are kept.
						contacts .add(tmpContact);
					}

				}

				cursor.close();

				// This method serializes a copy of the array on a background thread, so a reload
				// that refills the list meanwhile does not change what is being written.
				final ArrayList<Contact> stored = new ArrayList<Contact>(contacts);
				// Stores the snapshot in the "app_data" preferences under "contactsserialized",
				// the key getContactsSerialized can read back.
				Thread storeThread = new Thread(new Runnable() {
					public void run() {
						SharedPreferences settings = context.getSharedPreferences("app_data",	0);
						SharedPreferences.Editor editor = settings.edit();

						try {
							editor.putString("contactsserialized",
									ObjectSerializer.serialize(stored));
						} catch (IOException e) {
							e.printStackTrace();
						}
						// If serialization threw, nothing was put, so commit leaves the stored
						// value unchanged.
						editor.commit();

					}
				});
				storeThread.start();

			}
		}
	}

	/**
	 * Replaces the static list with the object read from the private file "zeroappcontacts"; on
	 * any caught exception the list is returned as it was.
	 */
	public ArrayList<Contact> readfromfile() {
	    FileInputStream fis;
		try {
			fis = context.openFileInput("zeroappcontacts");
	        ObjectInputStream is = new ObjectInputStream(fis);
	        contacts=(ArrayList<Contact>) is.readObject();
	        is.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return contacts;
		
	}
	
	/**
	 * Uses the Context passed in rather than the static one; if deserializing throws IOException
	 * the static list is set to null and null is returned.
	 */
	public  ArrayList<Contact> getContactsSerialized(String objKey,Context context) {
		Object dataObj = null;
		SharedPreferences savedSession = context.getSharedPreferences(
				"app_data", 0);
		try {
			dataObj = ObjectSerializer.deserialize(savedSession.getString(
					objKey, null));
		} catch (IOException e) {
			e.printStackTrace();
		}
		contacts=(ArrayList<Contact>) dataObj;
		
		return contacts;
	}
	

}
