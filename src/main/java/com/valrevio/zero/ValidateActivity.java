package com.valrevio.zero;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.core.CommonURLs;
import com.core.MyActivity;
import com.core.MyWSAsyncTask;
import com.valrevio.DataModel.ContactsDataModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity screens allows the user to enter the SMS security code
 */
public class ValidateActivity extends MyActivity
{
	private String mPrefix;
	private String mPhone;
	private EditText mSMSView;
	private TextView mInfoView;
	private View mCaptchaLayout;
    private EditText mCaptcha;

	private String mUDID;
	private String mGender;
	private String mBirthdate;
	private String mOS;
	private String mVersion;
	private String mIMEI;
	
	private SharedPreferences settings;
	
	Handler mHandler = new Handler();
	Activity validateActivity; 

	// El código que SmsReceiver saca del SMS: se muestra, se guarda y se valida.
	private final BroadcastReceiver smsCode = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String code = intent.getStringExtra("code");
			mSMSView.setText(code);
			settings.edit().putString("sms_code", code).commit();
			attemptLogin();
		}
	};

	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.activity_validate;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
						
		super.onCreate(savedInstanceState);
		
		validateActivity = this;
		
		
		this.settings = this.getSharedPreferences("app_data", MODE_PRIVATE);
		
		
		mPrefix = this.settings.getString("prefix", "");
		mPhone = this.settings.getString("phone", "");
		mUDID = this.settings.getString("udid", "");
		mGender = this.settings.getString("gender", "");
		mBirthdate = this.settings.getString("birthdate", "");
		mOS = "android";
		mVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);	
		mIMEI = getimei();
	
		// Set up the login form.
		mSMSView = (EditText) findViewById(R.id.sms_code);
		mInfoView = (TextView)findViewById(R.id.textexplain);
		mCaptchaLayout = findViewById(R.id.captcha_layout);
		mCaptcha = (EditText)findViewById(R.id.captcha);
		
		Boolean popup_sms = this.settings.getBoolean("popup_sms", true);
				
		attemptLogin();		
	}	

	/**
	 * Sends the registration data stored in "app_data" to the validate endpoint as soon as the
	 * screen opens, and again when SmsReceiver's code arrives. The SMS code is read from
	 * preferences, not from mSMSView. On success it stores
	 * the credentials, starts the contact sync and opens PhoneActivity. On error it hides the
	 * progress and shows the server message.
	 */
	public void attemptLogin() {
		showProgress(true);
		
		String simCountry = settings.getString("simCountry", "NO_SIM_COUNTRY");
		String simOperatorCode = settings.getString("simOperatorCode", "NO_SIM_OPERATORCODE");
		
		String simOperatorName = settings.getString("simOperatorName", "NO_SIM_OPERATORNAME");
		String simSerial = settings.getString("simSerial", "NO_SIM_SERIAL");
		
		// Placeholders keep every SIM field non-null in the request, so the server always receives
		// all four keys.
		if(simCountry==null) {
			simCountry = "NO_SIM_COUNTRY";
		}
		if(simOperatorCode==null) {
			simOperatorCode = "NO_SIM_OPERATORCODE";
		}
		if(simOperatorName==null) {
			simOperatorName = "NO_SIM_OPERATORNAME";
		}
		if(simSerial==null) {
			simSerial = "NO_SIM_SERIAL";
		}
				
		// Empty when no identification ID has been stored yet.
		String notification_id = this.settings.getString("identificationID", "");
		
		String sms_code = this.settings.getString("sms_code", "");
		
		String url = CommonURLs.URL_USER_VALIDATE;

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("udid", mUDID);
		params.put("prefix", mPrefix);
		params.put("phone", mPhone);
		params.put("sms_code", sms_code);
		params.put("os", mOS);
		params.put("version", mVersion);
		params.put("imei", mIMEI);
		params.put("notification_id", notification_id);
		
		params.put("simCountry", simCountry);
		params.put("simOperatorCode", simOperatorCode);
		
		params.put("simOperatorName", simOperatorName);
		params.put("simSerial", simSerial);

		(new MyWSAsyncTask(url, params, getApplicationContext()){

			@Override
			protected void onResultOK(JSONObject JSONresult) 
			{		
				System.out.println("onResultOK -> JSONresult del Validate");
				try 
				{
					// All five values are written in one commit. If any key is missing from the
					// response, getString throws before commit, so none of them are saved.
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("token", JSONresult.getString("token"));
					editor.putString("username", JSONresult.getString("username"));
					editor.putString("domain", JSONresult.getString("domain"));
					editor.putString("password", JSONresult.getString("password"));
					editor.putString("normalized_prefix", JSONresult.getString("normalized_prefix"));
					editor.commit();			
				}
				catch (JSONException e) {
					e.printStackTrace();
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
				
				// The sync starts even if storing the credentials failed. The token it then reads
				// may be empty or left from an earlier run.
				// This flag asks FirstSyncContacts to upload. The task clears it only after a
				// successful response.
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("reload_contacts", true);
				editor.commit();
				
				FirstSyncContacts FirstSync = new FirstSyncContacts();
				FirstSync.force_reload = true;
				FirstSync.execute();
				
				show_ok();
				

			}

			@Override
			protected void onResultError(String mErrorMsg) 
			{				
				System.out.println("onResultError -> mErrorMsg del Validate");
				
				// Progress is hidden only on error; on success this screen is left through
				// show_ok.
				showProgress(false);
				show_error(mErrorMsg);

			}			 
		}).exec(); // execute schedules the fetch to happen on the background. 
	}

	/**
	 * Back is routed to onBackPressed so it opens RegisterActivity instead of the default finish.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean eventHandled = false;
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			eventHandled = true;
			break;
			default:
				eventHandled = super.onKeyDown(keyCode, event);			
				break;
		}
		return eventHandled;
	}
	
	/**
	 * Starts RegisterActivity without finishing this activity, so this one stays on the back
	 * stack.
	 */
	@Override
	public void onBackPressed()
	{
		// If the Back button is pressed, go to the previous activity
        Intent i = new Intent(ValidateActivity.this, RegisterActivity.class);
        startActivity(i);	
	}
	
	/**
	 * Returns "NOT_IMEI" when the telephony service throws (for example without permission) or
	 * returns a null or blank id.
	 */
	private String getimei(){
    	String imei="NOT_IMEI";
    	try{
    		TelephonyManager m_telephoneManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    		imei = m_telephoneManager.getDeviceId();
    	}catch(Exception e){}
    	if(imei==null || imei.trim().equals("")){
    		imei = "NOT_IMEI";
    	}
    	return imei;
    }

    public void show_ok() 
	{
				Intent i = new Intent(ValidateActivity.this, PhoneActivity.class);
				startActivity(i);				
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		registerReceiver(smsCode, new IntentFilter("SMS_RECEIVED_ACTION"));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		unregisterReceiver(smsCode);
	}
	
	/**
	 * Loads the phone contacts and, when "reload_contacts" is true, uploads them to the sync
	 * endpoint. Returns true only when the server reports error 0.
	 */
	public class FirstSyncContacts extends AsyncTask<Void, Void, Boolean> {
		
		String mErrorMsg;
		/**
		 * Must be set before execute(); it is passed as is to loadPhoneContacts.
		 */
		public Boolean force_reload;
		public Boolean hide_progress = true;	
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			
			ContactsDataModel.shared().loadPhoneContacts(force_reload);		
			// Defaults to true, so a sync also runs when the flag was never written.
			Boolean reload_contacts = settings.getBoolean("reload_contacts", true);
			
			if(reload_contacts==true)
			{
				// create a new HttpClient and Post Header
				HttpParams params2 = new BasicHttpParams();
				HttpProtocolParams.setVersion(params2, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params2, HTTP.UTF_8);
	
				// Register the "http" and "https" protocol schemes, they are
				// required by the default operator to look up socket factories.
				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				// The https scheme uses the socket factory built from the bundled keystore with
				// strict hostname checking.
				registry.register(new Scheme("https", newSslSocketFactory(), 443));			
	
				ClientConnectionManager ccm = new ThreadSafeClientConnManager(params2, registry);
				
				HttpClient httpclient = new DefaultHttpClient(ccm, params2);
				// If "http.agent" is null, string concatenation yields "null ValreVio/<versionName>
				// Version/<versionCode>".
				String userAgent = System.getProperty("http.agent");
				userAgent += 
					" ValreVio/" + CommonURLs.versionName + 
					" Version/" + CommonURLs.versionCode;
				httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent) ;
	
				HttpPost httppost = new HttpPost(CommonURLs.URL_SYNC_USERS);
	
				try {
					// Add data
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	
					// Shared key, sent hashed
					String key = "YOUR_PRIVATE_KEY";
					// Only the md5 result of the key is sent.
					nameValuePairs.add(new BasicNameValuePair("private_key", md5(key)));
					String mToken = settings.getString("token", "");
					
					nameValuePairs.add(new BasicNameValuePair("token", mToken));
					// Read after loadPhoneContacts above, so it reflects the list just loaded.
					String value = new String(ContactsDataModel.UsersList.getBytes("UTF-8"));
					nameValuePairs.add(new BasicNameValuePair("phone_list", value));
	
					// Add user language
					String language = Locale.getDefault().getISO3Language();
					// The ISO3 code has three letters, e.g. "eng". It can be empty for a locale
					// without a language.
					if (language == null)
						language = "";
					nameValuePairs.add(new BasicNameValuePair("language", language));
	
					// The form body is encoded as UTF-8, matching the content charset set above.
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));	
					// Execute HTTP Post Request
					HttpResponse response = httpclient.execute(httppost);
	
					// Response from server
					String jsonString = EntityUtils.toString(response.getEntity());
	
					// Convert response to json object
					JSONObject jsonObject = new JSONObject(jsonString);
					// Get status code number and message
	
					JSONObject status = jsonObject.getJSONObject("status");
					// Any value other than 0 keeps the server's msg and falls through to return
					// false.
					if (status.getInt("error") == 0) {
						// On successful response
						
						// Save response
						JSONArray JSONresult = jsonObject.getJSONArray("result");					
						
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("valrevio_users_list", JSONresult.toString());
						// The same array is stored under both keys.
						editor.putString("valrevio_users_list_multicall", JSONresult.toString());
	
						// Cleared in the same commit as the lists, so a failed upload is retried
						// on the next run.
						editor.putBoolean("reload_contacts", false);
	
						editor.commit();		
	
						mErrorMsg = "OK";
						return true;
	
					} else {
						mErrorMsg = status.getString("msg");
					}
	
				} catch( JSONException e) {
					// Every parse or network failure gets the same generic connection message and
					// ends in false.
					mErrorMsg = getString(R.string.error_connecting_server);
					
				} catch (UnsupportedEncodingException e) {
					mErrorMsg = getString(R.string.error_connecting_server);
				} catch (ClientProtocolException e) {
					mErrorMsg = getString(R.string.error_connecting_server);
				} catch (IOException e) {
					mErrorMsg = getString(R.string.error_connecting_server);
				} finally {
					ccm.shutdown();
				}
			
			}
			return false;			
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
									
			// Runs on the UI thread whatever the result. After a failure it picks up previously
			// stored lists, or "" if none exist.
			ValreVioUsersList = settings.getString("valrevio_users_list", "");
			ValrevioUsersMulticall = settings.getString("valrevio_users_list_multicall", "");
			
			ContactsDataModel.shared();
		}
		
		/**
		 * Builds the https factory from a bundled BKS keystore. Any failure is rethrown as
		 * AssertionError, which the catches in doInBackground do not handle.
		 */
		private SSLSocketFactory newSslSocketFactory() {
			try {
	            // Get an instance of the Bouncy Castle KeyStore format
	            KeyStore trusted = KeyStore.getInstance("BKS");
	            // Get the raw resource, which contains the keystore with
	            // your trusted certificates (root and any intermediate certs)
	            InputStream in = null;
	            
	            // API 14 and lower use mykst; newer versions use mykst_new.
	            if(Build.VERSION.SDK_INT <= 14)
	            {
	            	in = getApplicationContext().getResources().openRawResource(R.raw.mykst);
			    }
	            else
	            {
	            	in = getApplicationContext().getResources().openRawResource(R.raw.mykst_new); 
		        }	            
	            
	            try {
	                // Initialize the keystore with the provided trusted certificates
	                // Also provide the password of the keystore
	            	trusted.load(in, "YOUR_KEYSTORE_PASSWORD".toCharArray());
	               
	            } finally {
	                // The stream is closed even if loading the keystore throws.
	                in.close();
	            }
	            // Pass the keystore to the SSLSocketFactory. The factory is responsible
	            // for the verification of the server certificate.
	            SSLSocketFactory sf = new SSLSocketFactory(trusted);
	            // Hostname verification from certificate
	            sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
	            return sf;
	        } catch (Exception e) {
	            throw new AssertionError(e);
	        }
	    }

	
	}//fin public class FirstSyncContacts
}
