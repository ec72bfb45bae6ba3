/*
 * Stand-in for the device's contacts (the ContactsContract provider), for the tests and the start:
 * a small SQLite-backed provider registered under the com.android.contacts authority. It answers
 * the queries the app makes: contacts, phones (any selection over their columns), lookup by
 * number and contact photos. Contacts and phones are added with ContentResolver.insert on
 * Contacts.CONTENT_URI (display_name, photo bytes) and Phone.CONTENT_URI (contact_id, data1).
 */
package com.valrevio.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class DeviceContacts extends ContentProvider {
	public static final String AUTHORITY = "com.android.contacts";

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// A null name gives an in-memory database, so contacts last only while this provider's
		// process lives; the real contacts provider keeps them on disk.
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, photo BLOB)");
				db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, data2 INTEGER DEFAULT 2)");
				String photo = "CASE WHEN c.photo IS NULL THEN NULL ELSE 'content://" + AUTHORITY + "/contacts/' || c._id || '/photo' END";
				db.execSQL("CREATE VIEW contact_view AS SELECT c._id AS _id, c._id AS lookup, c.display_name AS display_name, "
						+ photo + " AS photo_uri, " + photo + " AS photo_thumb_uri, c._id AS photo_id, 1 AS in_visible_group, "
						+ "(SELECT count(*) FROM phones p WHERE p.contact_id = c._id) > 0 AS has_phone_number FROM contacts c");
				db.execSQL("CREATE VIEW phone_view AS SELECT p._id AS _id, p.contact_id AS contact_id, p.data1 AS data1, "
						+ "p.data2 AS data2, v.display_name AS display_name, v.photo_uri AS photo_uri, "
						+ "v.photo_thumb_uri AS photo_thumb_uri, v.photo_id AS photo_id, 1 AS in_visible_group "
						+ "FROM phones p JOIN contact_view v ON v._id = p.contact_id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		// COLLATE LOCALIZED is dropped, so rows sort in plain SQLite order rather than in the
		// locale-aware order the real provider gives.
		String order = sortOrder == null ? null : sortOrder.replace("COLLATE LOCALIZED", "");
		switch (path.get(0)) {
		case "contacts":
			return db.query("contact_view", projection, selection, selectionArgs, null, null, order);
		case "data":
			if (path.size() == 3) // data/phones/ID: one phone, as a picker hands it back
				return db.query("phone_view", projection, "_id = ?", new String[] { path.get(2) }, null, null, order);
			return db.query("phone_view", projection, selection, selectionArgs, null, null, order);
		case "phone_lookup":
			// Only an exact match once spaces and dashes are removed, so "555-1234" finds "555
			// 1234" but "+15551234" does not; the real lookup compares numbers loosely.
			return db.query("phone_view", projection, "replace(replace(data1, ' ', ''), '-', '') = ?",
					new String[] { path.get(1).replace(" ", "").replace("-", "") }, null, null, order);
		default:
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = uri.getPathSegments().get(0).equals("contacts") ? "contacts" : "phones";
		return ContentUris.withAppendedId(uri, db.insert(table, null, values));
	}

	/** content://com.android.contacts/contacts/ID/photo: the contact's photo bytes. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor c = db.rawQuery("SELECT photo FROM contacts WHERE _id = ?", new String[] { uri.getPathSegments().get(1) });
		try {
			if (!c.moveToFirst() || c.isNull(0))
				throw new FileNotFoundException(uri.toString());
			File file = File.createTempFile("photo", ".img", getContext().getCacheDir());
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(c.getBlob(0));
			}
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		} finally {
			c.close();
		}
	}

	/**
	 * getType gives null, and delete and update change nothing and return 0, unlike the real
	 * contacts provider.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
