/*
 * Displays the device contacts in a name-filterable list and syncs them with a server that reports
 * which numbers are users. onResume picks one of three sources: a forced first sync when
 * ValreVioUsersList is empty, the serialized cache, or the in-memory ContactsDataModel list.
 * SyncContacts loads phone contacts, posts the number list with the stored token over HTTPS, and
 * saves the server result under valrevio_users_list. The "reload_contacts" preference links these
 * steps: it is set true before a sync and cleared only after a successful response. The scroll
 * position saved in onPause is restored by show_ok.
 */
package com.valrevio.zero;

import android.annotation.SuppressLint;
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
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.core.CommonURLs;
import com.core.MyActivity;
import com.valrevio.DataModel.Contact;
import com.valrevio.DataModel.ContactsDataModel;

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

@SuppressLint("NewApi")
public class ContactsActivity extends MyActivity {

	private ContactsListAdapter adapter;
	private ListView contactsListView;
	private Context context;
	private SharedPreferences settings;
	String mToken;
	String busco_o_lista;
	/**
	 * Set by SyncContacts.doInBackground and read in onPostExecute. "OK" marks success; otherwise
	 * it holds the server's message or a localized error string.
	 */
	String mErrorMsg;

	/**
	 * Static, so it is shared across instances; it is cleared in onResume's first-sync branch.
	 */
	public static Boolean first_load = true;

	/**
	 * Backing list handed to every ContactsListAdapter this activity creates; show_ok refills it
	 * in place.
	 */
	private ArrayList<Contact> activeContact = new ArrayList<Contact>();

	/**
	 * Same view as contactsListView; both are found by R.id.contacts_list_view.
	 */
	private ListView mListView; // contacts_list_view
	private EditText et;
	private final Context ctx = this;
	int textlength = 0;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_contacts;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// mLoginFormView, inherited from MyActivity, is pointed at the contacts list here.
		mLoginFormView = findViewById(R.id.contacts_list_view);
		mListView = (ListView) mLoginFormView;
		settings = getSharedPreferences("app_data", 0);
		mToken = settings.getString("token", "");
		context = getApplicationContext();

		// onCreate runs before onResume, so the model is initialized before
		// ContactsDataModel.shared() is called there and in SyncContacts.
		ContactsDataModel.initInstance(context);

		contactsListView = (ListView) findViewById(R.id.contacts_list_view);
		adapter = new ContactsListAdapter(getApplicationContext(),
				activeContact);
		contactsListView.setAdapter(adapter);

		final View activityRootView = findViewById(R.id.contacts_layout_1);

		// Hide the toolbar while the soft keyboard is shown
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_contactsactivity);
						// A soft keyboard shrinks this layout but not the root view. For example,
						// root 1920 and layout 1100 give 820, which is above 100, so the toolbar
						// is hidden.
						final int heightDiff = activityRootView.getRootView()
								.getHeight() - activityRootView.getHeight();
						if (heightDiff > 100)
							toolbar.setVisibility(View.GONE);
						else
							toolbar.setVisibility(View.VISIBLE);
					}
				});

		et = (EditText) findViewById(R.id.EditText01);

		et.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The adapter field is read on every keystroke, so after show_ok replaces the
				// adapter, filtering goes to the new one.
				adapter.getFilter().filter(s.toString());
			}
		});

		contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {
				// Reads from the list's current adapter, which after filtering holds only matching
				// contacts, so position maps to the row actually shown.
				Contact contact = (Contact) contactsListView.getAdapter()
						.getItem(position);
				if (contact != null) {
					// Contacts with more than one phone open ContactDetailActivity to choose a
					// number. Otherwise anyPhone(), passed through quitaEspacios, is stored as
					// "call_phone" and PhoneActivity is started.
					if (contact.phones().size() > 1) {
						Intent intent = new Intent(ctx,
								ContactDetailActivity.class);
						intent.putExtra("contact", contact);
						ctx.startActivity(intent);
					} else {
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("call_phone",
								quitaEspacios(contact.anyPhone()));
						editor.commit();

						Intent i = new Intent(context, PhoneActivity.class);
						startActivity(i);
					}
				}

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// ValreVioUsersList is filled from valrevio_users_list in onPostExecute. While it is
		// empty, every resume forces a full sync with progress shown.
		if (ValreVioUsersList == null || ValreVioUsersList.trim().equals("")) {
			showProgress(true);
			mLoginTextView.setText(R.string.synchronizing_contacts_first);

			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("reload_contacts", true);
			editor.commit();

			SyncContacts Sync = new SyncContacts();
			Sync.force_reload = true;
			Sync.execute(new Void[0]);
			first_load = false;
		} else {
			// Defaults to true, and stays true until a sync succeeds. While it is true, the
			// serialized cache is reread instead of the in-memory list.
			Boolean fetchContacts = settings.getBoolean("reload_contacts", true);
			if (fetchContacts) {
				showProgress(true);
				mLoginTextView.setText(R.string.synchronizing_contacts);
				show_ok(ContactsDataModel.shared().getContactsSerialized(
						"contactsserialized", context));
				showProgress(false);
			} else {
				// An empty in-memory list falls back to the serialized cache.
				if (ContactsDataModel.shared().contacts.size() <= 0) {
					show_ok(ContactsDataModel.shared().getContactsSerialized(
							"contactsserialized", context));
				} else {
					show_ok(ContactsDataModel.contacts);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the first visible row and its pixel offset. A row scrolled partly out, for example
		// top -40, is put back exactly by setSelectionFromTop in show_ok.
		int index = mListView.getFirstVisiblePosition();
		View v = mListView.getChildAt(0);
		int i = (v == null) ? 0 : v.getTop();

		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("contacts_index", index);
		editor.putInt("contacts_top", i);
		editor.commit();
	}

	public void show_ok(ArrayList<Contact> ContactsL) {

		try {
			// The old rows are cleared only when the new list has entries, so an empty result
			// appends nothing and keeps the current rows.
			if (ContactsL != null && !ContactsL.isEmpty()) {
				activeContact.clear();
			}

			activeContact.addAll(ContactsL);

			// A new adapter starts with no filter snapshot, so text already in the search field is
			// not reapplied until it changes.
			adapter = new ContactsListAdapter(getApplicationContext(),
					activeContact);

			contactsListView.setAdapter(adapter);

			int index = settings.getInt("contacts_index", 0);
			int top = settings.getInt("contacts_top", 0);
			mListView.setSelectionFromTop(index, top);
		} catch (Exception e) {
			e.printStackTrace();
		}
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
		Intent i = new Intent(this, PhoneActivity.class);
		startActivity(i);
	}

	/**
	 * Sets reload_contacts so doInBackground will contact the server, then runs the same forced
	 * task as the first-run path.
	 */
	public void syncContacts(View v) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("reload_contacts", true);
		editor.commit();

		mLoginTextView.setText(R.string.synchronizing_contacts);
		showProgress(true);
		SyncContacts Sync = new SyncContacts();
		Sync.force_reload = true;
		Sync.execute(new Void[0]);
	}

	/**
	 * doInBackground loads phone contacts and, when reload_contacts is set, posts them to
	 * URL_SYNC_USERS. onPostExecute, on the UI thread, hides progress, reports errors and redraws
	 * the list.
	 */
	public class SyncContacts extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Passed to loadPhoneContacts; both callers here set it to true before execute.
		 */
		public Boolean force_reload;

		public Boolean hide_progress = true;

		@Override
		protected Boolean doInBackground(Void... params) {
			// Syncroniza la lista de telefonos del dispositivo
			ContactsDataModel.shared().loadPhoneContacts(force_reload);

			// When false, no request is sent and the task returns false with mErrorMsg unchanged,
			// so onPostExecute shows no error.
			Boolean fetchContacts = settings.getBoolean("reload_contacts", true);
			if (fetchContacts) {
				HttpParams httpParameters = new BasicHttpParams();

				HttpProtocolParams.setVersion(httpParameters,
						HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");

				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http", PlainSocketFactory
						.getSocketFactory(), 80));
				// HTTPS connections trust the certificates in the bundled BKS keystore loaded by
				// newSslSocketFactory, with strict hostname checking.
				schemeRegistry.register(new Scheme("https", newSslSocketFactory(),
						443));

				// The finally block shuts this manager down after each attempt, whether it
				// succeeds or fails.
				ClientConnectionManager ccm = new ThreadSafeClientConnManager(
						httpParameters, schemeRegistry);
				HttpClient httpclient = new DefaultHttpClient(ccm, httpParameters);

				// Appends the app version name and code to the platform user agent.
				String userAgent = System.getProperty("http.agent");
				userAgent += " ValreVio/"+CommonURLs.versionName+" Version/"+CommonURLs.versionCode;
				httpclient.getParams().setParameter("http.useragent", userAgent);
				
				HttpPost httppost = new HttpPost(CommonURLs.URL_SYNC_USERS);

				try {
					// Add your data
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					// The form fields are an md5() digest, the stored token, the UsersList text,
					// and the default locale's three-letter ISO 639-2 language code.
					nameValuePairs.add(new BasicNameValuePair("private_key", md5("PRIVATE_KEY_PLACEHOLDER")));
					nameValuePairs.add(new BasicNameValuePair("token", mToken));

					// Android's default charset is UTF-8, so this round trip yields the same text
					// as UsersList.
					String value = new String(ContactsDataModel.UsersList
							.getBytes("UTF-8"));
					nameValuePairs.add(new BasicNameValuePair("phone_list", value));
					String languageCode = Locale.getDefault().getISO3Language();
					if (languageCode == null)
						languageCode = "";
					nameValuePairs.add(new BasicNameValuePair("language", languageCode));

					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));

					// Execute HTTP Post Request
					HttpResponse responseL = httpclient.execute(httppost);

					// for JSON:
					String json_string = EntityUtils.toString(responseL
							.getEntity());

					// A missing status, error or result key throws JSONException, which is
					// reported as error_connecting_server.
					JSONObject jsonObject = new JSONObject(json_string);
					JSONObject status = jsonObject.getJSONObject("status");
					// On error 0 the result array is stored as valrevio_users_list and
					// reload_contacts is cleared, so later resumes show the cached data; otherwise
					// the server's message is kept.
					if (status.getInt("error") == 0) {
						JSONArray JSONresult = jsonObject
								.getJSONArray("result");
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("valrevio_users_list",
								JSONresult.toString());
						editor.putBoolean("reload_contacts", false);
						editor.commit();

						mErrorMsg = "OK";
						return true;
					}

					else {
						mErrorMsg = status.getString("msg");
					}

				} catch (JSONException e) {
					mErrorMsg = getString(R.string.error_connecting_server);
				} catch (UnsupportedEncodingException e) {
					mErrorMsg = getString(R.string.error_connecting_server);
				} catch (ClientProtocolException e) {
					mErrorMsg = getString(R.string.error_connecting_server);
				} catch (IOException e) {
					mErrorMsg = getString(R.string.error_connecting_server);
				} catch (Exception e) {
					// Any exception not caught above is reported as error_ssl.
					mErrorMsg = getString(R.string.error_ssl);
				} finally {
					ccm.shutdown();
				}
			}
			// Reached when reload_contacts was false or the request failed.
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			if (hide_progress) {
				showProgress(false);
			}
			// A failed sync says why; a sync that was not needed keeps the last result, "OK".
			if (!success && mErrorMsg != null && !mErrorMsg.equals("OK"))
				show_error(mErrorMsg);
			// Refreshes the inherited ValreVioUsersList, so after a successful first sync onResume
			// no longer forces a sync. After a failure it stays empty, and the next resume tries
			// again.
			ValreVioUsersList = settings.getString("valrevio_users_list", "");
			// Shows the phone contacts loaded in doInBackground, whether or not the server call
			// succeeded.
			show_ok(ContactsDataModel.shared().contacts);
		}

		private SSLSocketFactory newSslSocketFactory() {
			try {
				KeyStore trusted = KeyStore.getInstance("BKS");
				
				InputStream in;
				// Platform level 14 or lower reads R.raw.mykst; newer levels read R.raw.mykst_new.
				// The stream is closed even if load fails.
				if (Build.VERSION.SDK_INT <= 14) {
					in = getApplicationContext().getResources().openRawResource(R.raw.mykst);
				}
				else{
					in = getApplicationContext().getResources().openRawResource(R.raw.mykst_new);
				}
				try {
					trusted.load(in, "YOUR_KEYSTORE_PASSWORD".toCharArray());
				} finally {
					in.close();
				}
				SSLSocketFactory sf = new SSLSocketFactory(trusted);
				sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
				return sf;
			} catch (Exception e) {
				// This runs before doInBackground's try block, so a keystore failure leaves the
				// task as an AssertionError.
				throw new AssertionError(e);
			}
		}

	}

}
