/*
 * Shows the device's contacts as a searchable list for starting a chat, and sends a tap to a
 * detail, chat or share screen. On resume it uses the server's user list cached in the "app_data"
 * preferences. When that list is empty it runs SyncContacts, which reloads phone contacts, posts
 * them to the server, stores the reply and then repaints the list. After onCreate, every refill
 * goes through show_ok, which also restores the scroll position saved in onPause. The
 * reload_contacts flag links these steps: onResume and syncContacts set it to true, and only a
 * successful server reply sets it back to false.
 */
package com.valrevio.chat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.core.CommonURLs;
import com.core.MyActivity;
import com.valrevio.DataModel.Contact;
import com.valrevio.DataModel.ContactsDataModel;
import com.valrevio.zero.ContactDetailActivity;
import com.valrevio.zero.ContactsActivity;
import com.valrevio.zero.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectChatContact extends MyActivity {
	
		/**
		 * Session token read from preferences in onCreate and sent with the sync request; it is
		 * empty if none was stored.
		 */
		String mToken;
		/**
		 * Written by the background sync and read in onPostExecute; it holds "OK" after a success.
		 */
		String mErrorMsg;
		private Context context;
		private SharedPreferences settings;
		private ListView contactsListView;
		/**
		 * Backing list shared with each adapter; show_ok refills it in place.
		 */
		private ArrayList<Contact> activeContact = new ArrayList<Contact>();
		private ChatContactsListAdapter adapter; // Used for filtering contacts
		private EditText et; // Used to enter search text
		private ListView mListView;
		int textlength = 0;
		String busco_o_lista;

		@Override
		protected int getLayoutResourceId() {
			return R.layout.activity_select_chat_contacts;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// mListView and contactsListView both refer to this same view.
			mLoginFormView = findViewById(R.id.contacts_chat_list_view);
			mListView = (ListView) mLoginFormView;
			
			settings = getSharedPreferences("app_data", 0);
			this.mToken = settings.getString("token", "");
			this.context = getApplicationContext();
			ContactsDataModel.initInstance(context);
			
			this.contactsListView = (ListView) findViewById(R.id.contacts_chat_list_view);
			adapter = new ChatContactsListAdapter(getApplicationContext(),
					activeContact);
			this.contactsListView.setAdapter(adapter);
			
			et = (EditText)findViewById(R.id.EditText01);
			et.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) { 
					}
				public void beforeTextChanged(CharSequence s, int start,
				  int count, int after) { 
					}
				public void onTextChanged(CharSequence s, int start,
				  int before, int count) {
				  
				  // Reads the adapter field on each keystroke, so filtering follows the adapter
				  // most recently installed by show_ok.
				  adapter.getFilter().filter(s.toString()); } 
				});
			
		
			
			this.contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapter, View view,
						int position, long id) {

					// The item comes from the list's current adapter, so position indexes that
					// adapter's current items.
					Contact contact = (Contact) contactsListView.getAdapter()
							.getItem(position);
					if (contact == null)
						return;
					// A contact with several numbers goes to the detail screen with the fromChat
					// flag committed first, and this screen stays open.
					if (contact.phones().size() > 1) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("fromChat", true);
						editor.commit();
						Intent intent = new Intent(context, ContactDetailActivity.class);
						// Required because the activity is started from the application context
						// rather than from this activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("contact", contact);
						context.startActivity(intent);
					} else {
						// Members open a chat directly and others open the share screen. Both get
						// the number passed through quitaEspacios, and this screen then finishes.
						if (contact.isMember()) {
							Intent intent = new Intent(context,
									ChatActivity.class);
							intent.putExtra("phoneTochat",
									quitaEspacios(contact.anyPhone()));
							intent.putExtra("contactName", contact.name());
							startActivity(intent);
						} else {
							Intent intent = new Intent(context,
									ChatShareActivity.class);
							intent.putExtra("phoneTochat",
									quitaEspacios(contact.anyPhone()));
							startActivity(intent);
						}
						finish();
					}
				}
			});
		}
		
		
		@Override
		protected void onResume() {
			super.onResume();
			/*
			 * Check encoded phones list. If don't exists, must sync contacts
			 */
			if (settings.getString("valrevio_users_list", "").trim().equals("")) {
				// No cached users list means a first sync. reload_contacts is forced true so the
				// task reaches the server, and the progress view stays up until onPostExecute
				// hides it.
				showProgress(true);
				mLoginTextView.setText(R.string.synchronizing_contacts_first);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("reload_contacts", true);
				editor.commit();
				SyncContacts Sync = new SyncContacts();
				Sync.force_reload = true;
				Sync.execute();
				ContactsActivity.first_load = false;
			} else {
				
				// While a reload is pending the serialized copy is shown; otherwise the in-memory
				// list is used unless it is empty.
				if (settings.getBoolean("reload_contacts", true)) {
					show_ok(ContactsDataModel.shared().getContactsSerialized(
							"contactsserialized", context));
				} else {
					if (ContactsDataModel.shared().contacts.size() <= 0) {
						show_ok(ContactsDataModel.shared()
								.getContactsSerialized("contactsserialized",
										context));
					} else {
						show_ok(ContactsDataModel.contacts);
					}
				}
			}
		}
		
		@Override
		protected void onPause() {
			super.onPause();
			// Saves the first visible row and its pixel offset (0 when the list has no child) so
			// show_ok can return to the same spot. For example, row 12 at -40 is restored with
			// setSelectionFromTop(12, -40).
			int index = mListView.getFirstVisiblePosition();
			View v = mListView.getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("contacts_index", index);
			editor.putInt("contacts_top", top);
			editor.commit();

		}
		public void show_ok(ArrayList<Contact> ContactsL) {
			// An empty incoming list leaves the current entries in place; a non-empty one replaces
			// them.
			if ((ContactsL != null) && !ContactsL.isEmpty()) {
				activeContact.clear();
			}
			activeContact.addAll(ContactsL);
			// A new adapter is installed each time, so a filter applied to the old adapter no
			// longer shapes the list.
			adapter = new ChatContactsListAdapter(getApplicationContext(),
					activeContact);
			contactsListView.setAdapter(adapter);
			// ValreVio Restore scrool position
			int index = settings.getInt("contacts_index", 0);
			int top = settings.getInt("contacts_top", 0);
			mListView.setSelectionFromTop(index, top);
		}

		
		public class SyncContacts extends AsyncTask<Void, Void, Boolean> {
			/**
			 * When true, onPostExecute hides the progress view.
			 */
			public Boolean hide_progress = true;
			/**
			 * Passed to loadPhoneContacts; both callers set it to true before execute().
			 */
			public Boolean force_reload;

			@Override
			protected Boolean doInBackground(Void... params) {
				// Call to update contacts list
				ContactsDataModel.shared().loadPhoneContacts(this.force_reload);
				// Phone contacts are always reloaded first. The server call happens only while
				// reload_contacts is true, and skipping it returns false with mErrorMsg unchanged.
				if (!settings.getBoolean("reload_contacts", true)) {
					return false;
				}
				HttpParams httpParams = new BasicHttpParams();
				HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(httpParams, "UTF-8");

				// Registramos el shema (no usado) y el SocketFactory
				// personalizado SSL
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				// Both plain http and https backed by the bundled keystore are registered; the
				// request URL decides which one is used.
				schemeRegistry.register(new Scheme("http", PlainSocketFactory
						.getSocketFactory(), 80));
				schemeRegistry.register(new Scheme("https",
						newSslSocketFactory(), 443));

				ClientConnectionManager ccm = new ThreadSafeClientConnManager(
						httpParams, schemeRegistry);

				HttpClient httpclient = new DefaultHttpClient(ccm, httpParams);

				// The app name and version are appended to the system agent string.
				String ua = System.getProperty("http.agent");

				ua += " ValreVio/" + CommonURLs.versionName + " Version/"
						+ CommonURLs.versionCode;
				httpclient.getParams().setParameter("http.useragent", ua);

				HttpPost httppost = new HttpPost(CommonURLs.URL_SYNC_USERS);

				try {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					// The form carries private_key, the session token, the phone list built by
					// ContactsDataModel, and the language.
					nameValuePairs.add(new BasicNameValuePair("private_key", md5("PRIVATE_KEY_PLACEHOLDER")));
					nameValuePairs.add(new BasicNameValuePair("token", mToken));
					nameValuePairs.add(new BasicNameValuePair("phone_list",
							ContactsDataModel.UsersList));

					// Three-letter ISO 639 code, such as "spa" for a Spanish locale; it becomes
					// empty when null.
					String lang = Locale.getDefault().getISO3Language();

					if (lang == null)
						lang = "";

					nameValuePairs.add(new BasicNameValuePair("language", lang));

					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
							"utf-8"));

					// Execute HTTP Post Request
					HttpResponse response = httpclient.execute(httppost);

					String JSONStr = EntityUtils.toString(response.getEntity());

					JSONObject jObj = new JSONObject(JSONStr);
					JSONObject JSONstatus = jObj.getJSONObject("status");
					// Error 0 means success: the result array is stored as JSON text and
					// reload_contacts is cleared, so later resumes skip the server.
					if (JSONstatus.getInt("error") == 0) {
						JSONArray JSONresult = jObj.getJSONArray("result");
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("valrevio_users_list",
								JSONresult.toString());
						editor.putBoolean("reload_contacts", false);
						editor.commit();
						mErrorMsg = "OK";
						return true;
					} else {
						//
						// Has error
						//
						mErrorMsg = JSONstatus.getString("msg");
					}
				} catch (JSONException e) {
					// Each parse or network failure maps to the same generic message.
					mErrorMsg = getString(R.string.error_connecting_server);
				} catch (ClientProtocolException e) {
					mErrorMsg = getString(R.string.error_connecting_server);
				} catch (UnsupportedEncodingException e) {
					mErrorMsg = getString(R.string.error_connecting_server);
				} catch (IOException e) {
					mErrorMsg = getString(R.string.error_connecting_server);
				} finally {
					// Shuts down the connection manager on every path out of the try.
					ccm.shutdown();
				}

				return false;
			}

			@Override
			protected void onPostExecute(final Boolean success) {
				if (hide_progress) {
					showProgress(false);
				}

				// Runs whether or not the sync succeeded, and shows the in-memory contacts either
				// way.
				// A failed sync says why; a sync that was not needed keeps the last result, "OK".
				if (!success && mErrorMsg != null && !mErrorMsg.equals("OK"))
					show_error(mErrorMsg);
				// Copies the stored users list into ValreVioUsersList before the list is redrawn
				// from memory.
				ValreVioUsersList = settings
						.getString("valrevio_users_list", "");
				show_ok(ContactsDataModel.shared().contacts);
			}

			/**
			 * Method for override SSL certs.
			 * 
			 * Override method for use custom certificate.
			 */
			private SSLSocketFactory newSslSocketFactory() {
				// Builds an SSL factory that trusts the certificates in a bundled BKS keystore,
				// chosen by API level: mykst up to 14, mykst_new above. Any failure becomes an
				// AssertionError, which the catches in doInBackground do not handle.
				try {
					// Get an instance of the Bouncy Castle KeyStore format
					KeyStore trusted = KeyStore.getInstance("BKS");
					// Get the raw resource, which contains the keystore with
					// your trusted certificates (root and any intermediate
					// certs)
					InputStream in;
					if (Build.VERSION.SDK_INT <= 14) {
						in = getApplicationContext().getResources()
								.openRawResource(R.raw.mykst);
					} else {
						in = getApplicationContext().getResources()
								.openRawResource(R.raw.mykst_new);
					}
					try {
						// Initialize the keystore with the provided trusted
						// certificates
						// Also provide the password of the keystore
						trusted.load(in, "YOUR_KEYSTORE_PASSWORD".toCharArray());
					} finally {
						// Closes the resource even when load fails.
						in.close();
					}
					// Pass the keystore to the SSLSocketFactory. The factory is
					// responsible
					// for the verification of the server certificate.
					SSLSocketFactory sf = new SSLSocketFactory(trusted);
					// Strict checking requires the host name to match the server certificate.
					sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
					return sf;
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean result;
			switch (keyCode) {
			// Back is consumed here and sent to onBackPressed; other keys keep their default
			// handling.
			case KeyEvent.KEYCODE_BACK:
				onBackPressed();
				result = true;
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
			}
			return result;
		}

		@Override
		public void onBackPressed() {
			// Opens ChatRooms without calling super, so back does not finish this activity.
			Intent i = new Intent(this, ChatRooms.class);
			startActivity(i);
		}
	
		/**
		 * Call to SyncContact.
		 */
		public void syncContacts(View v) {
			// Sets reload_contacts so the task gets past its early return and contacts the server.
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("reload_contacts", true);
			editor.commit();
			mLoginTextView.setText(R.string.synchronizing_contacts);
			showProgress(true);
			SyncContacts Sync = new SyncContacts();
			Sync.force_reload = true;
			Sync.execute();
		}
		
}
