/*
 * Shows the stored call history newest first. On each resume it parses last_calls, walks it in
 * reverse, adds a contact name and photo URI for each number, saves the result as
 * last_calls_sorted, and switches between the list and an empty-state view.
 */
package com.valrevio.zero;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import com.core.MyActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Últimas llamadas (last_calls), la más reciente primero, con el nombre y la foto del contacto
 * del teléfono cuando el número es suyo. La copia ordenada queda en last_calls_sorted.
 */
public class LastCallsActivity extends MyActivity {

	private SharedPreferences settings;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_last_calls;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = getSharedPreferences("app_data", 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		JSONArray sorted = new JSONArray();
		try {
			// An empty preference is treated as "[]". Invalid JSON throws, leaving sorted empty,
			// or partly filled if the error happens mid-loop.
			JSONArray calls = new JSONArray(settings.getString("last_calls", "").equals("") ? "[]" : settings.getString("last_calls", ""));
			// Walks backwards, so with three entries they are added in the order 2, 1, 0.
			for (int i = calls.length() - 1; i >= 0; i--) {
				JSONObject call = calls.getJSONObject(i);
				String[] contact = lookupContact(call.optString("call_to", ""));
				// Adds the name and photo URI to the parsed entries, so both fields are part of
				// what gets saved below.
				call.put("name", contact[0]);
				call.put("photo_uri", contact[1]);
				sorted.put(call);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SharedPreferences.Editor editor = settings.edit();
		// Saved even when empty, which overwrites any earlier sorted copy.
		editor.putString("last_calls_sorted", sorted.toString());
		editor.commit();

		ListView lista = (ListView) findViewById(R.id.lastcalls_list);
		lista.setAdapter(new LastCallsListAdapter(this, sorted));
		boolean empty = sorted.length() == 0;
		lista.setVisibility(empty ? View.GONE : View.VISIBLE);
		findViewById(R.id.empty_status_last_calls).setVisibility(empty ? View.VISIBLE : View.GONE);
	}

	/** Nombre y foto del contacto con ese número, o "" y "e" si no es de nadie. */
	private String[] lookupContact(String number) {
		// These defaults are returned unchanged for blank numbers, numbers no contact has, and any
		// failed lookup.
		String[] result = { "", "e" };
		if (number.trim().equals(""))
			return result;
		// Uri.encode escapes characters such as "+" so the number fits in one path segment.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor c = null;
		try {
			c = getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME,
					ContactsContract.PhoneLookup.PHOTO_URI }, null, null, null);
			if (c != null && c.moveToFirst()) {
				// A contact with no name or photo still gets the defaults instead of null.
				result[0] = c.getString(0) == null ? "" : c.getString(0);
				result[1] = c.getString(1) == null ? "e" : c.getString(1);
			}
		} catch (Exception e) {
			// Any exception from the query, for example a missing permission, leaves the defaults
			// in place.
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return result;
	}
}
