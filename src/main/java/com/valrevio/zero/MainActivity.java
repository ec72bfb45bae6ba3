/*
 * Launcher screen that resets session flags in the "app_data" preferences, registers for GCM push,
 * starts GPSLoggerService and compares the current SIM serial with the stored one, opening
 * SimChangedActivity for a new or changed SIM. On resume it checks the server version when online,
 * then start_application routes to show_ok, fetching the SMS template and dialing prefix first
 * when no template is stored. show_ok sends users without a token to registration or validation,
 * and users with a token to PhoneActivity while FirstSyncContacts uploads contacts in the
 * background. Every step shares state through settings, which onCreate assigns before any later
 * method reads it.
 */
package com.valrevio.zero;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.core.CommonURLs;
import com.core.MyActivity;
import com.core.MyWSAsyncTask;
import com.google.android.gcm.GCMRegistrar;
import com.valrevio.DataModel.ContactsDataModel;

import edu.mit.mobile.android.imagecache.ImageCache;

import java.io.IOException;
import java.io.InputStream;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets toUpperCase() run without an explicit Locale in UserLoginTask.
 */
@SuppressLint("DefaultLocale")
public class MainActivity extends MyActivity {
	
	/**
	 * The "app_data" preferences: token, template, simSerial, validate_wait, reload_contacts and
	 * the synced user lists live here, and the inner task reads them too.
	 */
	private SharedPreferences settings;

	private TextView mErrorView;
    
    /**
     * Read from the launching intent's extras in start_application; false when the extra or the
     * extras are missing.
     */
    private Boolean boot_launch;
    
    private Button mButtonView;
    
    private Context mContext;
    
    private ImageCache mCache;
    
    /**
     * True until the first toPhoneActivity call, so reloadGPSfromPhoneActivity is set only once
     * per activity instance.
     */
    private boolean first=true;
    
	protected int getLayoutResourceId() {
		return R.layout.activity_main;
	}

    /**
     * Serial stored in preferences under "simSerial", or "" when none is stored.
     */
    private String simDeSettings;
    /**
     * Serial read from the SIM now, or "" when it could not be read.
     */
    private String simDelPhone;
    
	String TAG_SIM = "simSerial";
    /**
     * Set in onCreate only when a stored serial differs from the current one; makes the next
     * onResume skip its flow once.
     */
    private Boolean simHasChanged = false;
    
    // values obtained from the Telephony Manager
    String simCountry = "";
    /**
     * These stay "" unless the SIM state is SIM_STATE_READY.
     */
    String simOperatorCode = "";
    String simOperatorName = "";
	String simSerial = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		// Above API 9 the thread policy is replaced by one that permits everything, so StrictMode
		// no longer flags disk or network I/O on the main thread.
		if (android.os.Build.VERSION.SDK_INT > 9) {
	      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	      StrictMode.setThreadPolicy(policy);
	    }
		
        Log.d(TAG_SIM,"******************************** ON CREATEEEEEEEEEEEE");
		simDeSettings = "";
		simDelPhone = "";
		simHasChanged = false;
		
		try{

			mContext = getApplicationContext();
	        mCache = ImageCache.getInstance(mContext);

	        mCache.setCompressFormat(Bitmap.CompressFormat.PNG);
	        
			mErrorView = (TextView) findViewById(R.id.errorText);
			mErrorView.setText("");
	        
			// Mode 0 is MODE_PRIVATE.
			settings =  getSharedPreferences("app_data", 0);
			SharedPreferences.Editor editor = settings.edit();
	    
			// Per-session flags are reset on every creation so stale values from a previous run
			// are not reused.
			editor.putBoolean("reload_timeremaining", true);
			editor.putBoolean("SIPService_isActive", false);
			editor.putBoolean("llamadaencurso", false);
			
			// spinner1 vuelve a su valor por defecto (1) si vale 3
			if (settings.getInt("spinner1", 1)==3){editor.putInt("spinner1", 1);}
			
	        // commit() writes synchronously, so the values are in place before registrarPush and
	        // later reads.
	        editor.commit();

			mButtonView = (Button) findViewById(R.id.google_play_button);
			
			registrarPush();
			startService(new Intent(this, GPSLoggerService.class));
			// Initialised before any show_ok call can start FirstSyncContacts, which goes through
			// ContactsDataModel.shared().
			ContactsDataModel.initInstance(this);

            Log.d(TAG_SIM,"******************************** 111111111111111111111111111");
		
		} catch (Exception e) {
            e.printStackTrace();
        }


        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        
        // Only the READY state reads SIM values; every other state just logs and leaves them "".
        switch (telephonyManager.getSimState()) 
        {
          case TelephonyManager.SIM_STATE_ABSENT:
               Log.d(TAG_SIM,"TelephonyManager.SIM_STATE_ABSENT");
               break;
          case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
               Log.d(TAG_SIM,"TelephonyManager.SIM_STATE_NETWORK_LOCKED");
               break;
          case TelephonyManager.SIM_STATE_PIN_REQUIRED:
               Log.d(TAG_SIM,"TelephonyManager.SIM_STATE_PIN_REQUIRED");
               break;
          case TelephonyManager.SIM_STATE_PUK_REQUIRED:
               Log.d(TAG_SIM,"TelephonyManager.SIM_STATE_PUK_REQUIRED");
               break;
          case TelephonyManager.SIM_STATE_READY:
               Log.d(TAG_SIM,"TelephonyManager.SIM_STATE_READY");

            Log.d(TAG_SIM,"******************************** 222222222222222222");

			simCountry = telephonyManager.getSimCountryIso();
			simOperatorCode = telephonyManager.getSimOperator();
			simOperatorName = telephonyManager.getSimOperatorName();
			// May return null; simDelPhone turns null into "" below.
			simSerial = telephonyManager.getSimSerialNumber();
			 
			System.out.println("SIM COUNTRY      : " + simCountry);
			System.out.println("SIM OPERATOR CODE: " + simOperatorCode);
			System.out.println("SIM OPERATOR NAME: " + simOperatorName);
			System.out.println("SIM SIM SERIAL   : " + simSerial); 
			
               break;
          case TelephonyManager.SIM_STATE_UNKNOWN:
               Log.d(TAG_SIM,"TelephonyManager.SIM_STATE_UNKNOWN");
               break;
        }

        Log.d(TAG_SIM,"******************************** 333333333333333333");

		simDeSettings = settings.getString("simSerial", "");

		if(simSerial != null) {simDelPhone = simSerial;} else {simDelPhone = "";}

        Log.d(TAG_SIM,"********************************");
        Log.d(TAG_SIM,"********************************");
        Log.d(TAG_SIM,"********************************");
        Log.d(TAG_SIM,"********************************");
        Log.d(TAG_SIM,"********************************");
        Log.d(TAG_SIM,"********************************");
        Log.d(TAG_SIM,"********************************");
        Log.d(TAG_SIM,"El simDeSettings es: " + simDeSettings);
        Log.d(TAG_SIM,"El simDelPhone   es: " + simDelPhone);
        Log.d(TAG_SIM,"******************************** 4444444444444444444444444");
       
        // Example: stored "A", phone "B" clears session data and sets simHasChanged; stored "",
        // phone "B" only opens SimChangedActivity; phone "" does nothing. Only the stored value is
        // trimmed before comparing.
        if (simDelPhone.trim().equals("")) {
        	Log.d(TAG_SIM,"NO SE PUEDE OBTENER EL SIM SERIAL --------------------------------------");
        } else if (simDeSettings.trim().equals(simDelPhone)) {
        	Log.d(TAG_SIM,"LA TARJETA SIM ES LA MISMA --------------------------------------");
        } else {
            Log.d(TAG_SIM,"******************************** 55555555555555555555");
            // First SIM seen: nothing is cleared and simHasChanged stays false, so onResume still
            // runs the version check.
            if (simDeSettings.trim().equals("")) {
               Log.d(TAG_SIM,"******************************** 66666666666666666666");
				Intent i = new Intent(MainActivity.this, SimChangedActivity.class);
				i.putExtra("simCountry", simCountry);
				i.putExtra("simOperatorCode", simOperatorCode);
				i.putExtra("simOperatorName", simOperatorName);
				i.putExtra("simSerial", simSerial);
				startActivity(i);
				} else {
                Log.d(TAG_SIM,"******************************** 7777777777777777777777777777");
                Log.d(TAG_SIM,"LA TARJETA SIM HA CAMBIADO --------------------------------------");
				simHasChanged = true;
				SharedPreferences.Editor editorSIM1 = settings.edit();
				// Emptying token and template makes show_ok route to registration and
				// start_application fetch the template again.
				editorSIM1.putString("token", "");
				editorSIM1.putBoolean("boot_launch", false);
				editorSIM1.putString("template", "");		
				editorSIM1.putBoolean("validate_wait", false);
		    	editorSIM1.commit();
				Intent i = new Intent(MainActivity.this, SimChangedActivity.class);
				i.putExtra("simCountry", simCountry);
				i.putExtra("simOperatorCode", simOperatorCode);
				i.putExtra("simOperatorName", simOperatorName);
				i.putExtra("simSerial", simSerial);
				startActivity(i);					
			}
		}

		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG_SIM,"******************************** ON RESUMEEEEEEEEEEEEEE");
		Log.d(TAG_SIM,"simHasChanged value is: " + simHasChanged.toString());
		
		// After a SIM change the flow is skipped once and the flag reset, so the next resume runs
		// it normally.
		if (!simHasChanged) {
			Log.d(TAG_SIM,"******************************** SIMHASCHANGED  FALSE");
			// Offline, the version check is skipped and the app starts directly.
			if (isOnline()) {
				CheckVersion();
	         } else {
				start_application();
	         }
		} else {
			Log.d(TAG_SIM,"******************************** SIMHASCHANGED  TRUE");
			simHasChanged = false;
			
		}
		
	}
	
    
    public void start_application(){
	   
    	try {
    		// getExtras() returns null when the intent has no extras; the resulting exception is
    		// caught and treated as false.
    		boot_launch = getIntent().getExtras().getBoolean("boot_launch", false);
    		
    	}catch(Exception e){
    		
    		boot_launch = false;
    		
    	}

    	// A boot launch skips the template fetch and moves the task to the back so nothing stays
    	// in front.
    	if (boot_launch){
    		
    		show_ok();
    		
    		this.moveTaskToBack(true);
    		 
    	}else{

        	settings =  getSharedPreferences("app_data", 0);

        	// An empty template means UserLoginTask must fetch it; that task calls show_ok itself
        	// when done.
        	if (settings.getString("template", "").equals("")){
        
        		UserLoginTask();
        
        	}else{
        		
        		show_ok();

        	}
        	
    	}

    }


    public void toRegisterActivity(){
    	
    	Intent i = new Intent(MainActivity.this, RegisterActivity.class);
        startActivity(i);
        
    }
    
    public void toValidateActivity(){
    	
    	Intent i = new Intent(MainActivity.this, ValidateActivity.class);
        startActivity(i);
        
    }
    
    /**
     * Sets inherited GPS reload flags before opening the phone screen; reloadGPS is set on every
     * call.
     */
    public void toPhoneActivity(){
    	
    	if (first){
			reloadGPSfromPhoneActivity = true;
			 
			first = false;
		}
    	
    	reloadGPS = true;
    	
    	Intent i = new Intent(MainActivity.this, PhoneActivity.class);
        startActivity(i);
        
    }

    /**
     * executeOnExecutor needs API 11+, and the version check below keeps older devices on
     * execute().
     */
    @SuppressLint("NewApi")
    public void show_ok(){
    	
    	// No token: validate_wait picks the validation screen over registration.
    	if (settings.getString("token", "").equals("")){
    		
    		Boolean validate_wait = settings.getBoolean("validate_wait", false);
    		
    		if (validate_wait){
    			
    			toValidateActivity();
    			
    		}else{
    		
    			toRegisterActivity();
    		
    		}
    		
    	}else{

		SharedPreferences.Editor editor = settings.edit();
		// FirstSyncContacts only uploads when this is true and sets it back to false after a
		// successful sync.
		editor.putBoolean("reload_contacts", true);
		editor.commit();
		
		FirstSyncContacts FirstSync = new FirstSyncContacts(); 
		FirstSync.force_reload=true;
		if (android.os.Build.VERSION.SDK_INT <= 12){
			FirstSync.execute(new Void[0]); 			
		}else{
			// The thread-pool executor lets the sync run alongside other AsyncTasks instead of
			// queuing behind them.
			FirstSync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]); 			
		}
    	
    	// The phone screen opens at once without waiting for the sync.
    	toPhoneActivity();
    	
    	}

    }
	
    public void finish_app(){
    	
		Toast.makeText(MainActivity.this, R.string.check_your_connection, Toast.LENGTH_LONG).show();
		finish();

    }

    
    /**
     * Obtiene la plantilla de SMS y el prefijo telefónico del país.
     */
    public void UserLoginTask() {
    	
        TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // The line number is stored as "pPhone" only when the telephony manager returns one.
        if (tMgr.getLine1Number() != null){ 
        	SharedPreferences.Editor editor3 = settings.edit();
        	editor3.putString("pPhone", tMgr.getLine1Number().toString());
        	editor3.commit();
        }
		
		String url = CommonURLs.URL_GET_SMS_TEMPLATE;
		HashMap<String, String> map = new HashMap<String, String>();
		// Chain: fetch the template, store it, then fetch the dialing prefix for the device
		// country, store it and call show_ok. Failure to get the template ends the app through
		// finish_app; failure on the prefix calls show_error and show_ok is not reached.
		new MyWSAsyncTask(url, map, getApplicationContext()) {

			@Override
			protected void onResultOK(JSONObject JSONresult) {
				System.out.println("onResultOK -> JSONresult del MainActivity");

				try {
					
		        	SharedPreferences.Editor editor = settings.edit();
					editor.putString("template", JSONresult.getString("template"));
		        	editor.commit();
					
			        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			        
			        // Network country first, SIM country as fallback, upper-cased; e.g. "es"
			        // becomes "ES".
			        String DEVICE_COUNTRY = manager.getNetworkCountryIso().toUpperCase();
			        if (DEVICE_COUNTRY==null || DEVICE_COUNTRY.trim().equals("")) DEVICE_COUNTRY = manager.getSimCountryIso().toUpperCase();
			        
			        
			        // With no country code the prefix request is never sent and show_ok() goes on
			        // without a prefix.
			        if (DEVICE_COUNTRY!=null && !DEVICE_COUNTRY.trim().equals("")){
						
						String url = CommonURLs.URL_GET_PREFIX;
						HashMap<String, String> map = new HashMap<String, String>();
			            map.put("country_code", DEVICE_COUNTRY);
			            
						new MyWSAsyncTask(url, map, getApplicationContext()) {

							@Override
							protected void onResultOK(JSONObject JSONresult) {
								System.out.println("onResultOK -> JSONresult del MainActivity2");

								try {
									
									SharedPreferences.Editor editor = settings.edit();
									editor.putString("pPrefix", JSONresult.getString("prefix"));
									editor.commit();
									
									show_ok();
									
								} catch (JSONException e) {
									e.printStackTrace();
									show_error(e.getMessage());
								}

							}

							@Override
							protected void onResultError(String mErrorMsg) {
								System.out.println("onResultError -> mErrorMsg del MainActivity2");
								show_error(mErrorMsg);
							}
						}
						.exec();
						
			        }else{
			        	show_ok();
			        }
					
				} catch (JSONException e) {
					e.printStackTrace();
					finish_app();
				}
			   
			}

			@Override
			protected void onResultError(String mErrorMsg) {
				System.out.println("onResultError -> mErrorMsg del MainActivity");
				finish_app();
			}
		}.exec();

    }
    
    /**
     * True only when an active network exists and reports itself connected.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }    
    
    /**
     * Server codes "0" and "1" continue; "-1" blocks on an update button; any other code or a
     * failed request also continues.
     */
    public void CheckVersion(){

		String url = CommonURLs.URL_CHECK_VERSION;
		HashMap<String, String> map = new HashMap<String, String>();
		new MyWSAsyncTask(url, map, getApplicationContext()) {

			// Kept as fields of the task so the click listener can read result_url after
			// onResultOK returns.
			String result_url = "";

		    String result_server = "";
		    
		    String result_code = "";

		    String result_text = "";

		    String result_header = "";
			
			@Override
			protected void onResultOK(JSONObject JSONresult) {
				System.out.println("onResultOK -> JSONresult del CheckVersion");

				try {
			    	// If a key is missing the rest are not read; e.g. no "url" leaves result_code
			    	// "", which falls to the last branch and starts the app.
			    	result_url = JSONresult.getString("url");
			    	result_server = JSONresult.getString("server");
			    	result_code = JSONresult.getString("code");
			    	result_text = JSONresult.getString("text");
			    	result_header = JSONresult.getString("header");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				 
				 if (result_code.trim().equals("0")){
				    start_application();

				 }else if (result_code.trim().equals("1")){
				    start_application();
			
				 }else if (result_code.trim().equals("-1")){
					//ACTUALIZACION NECESARIA
					if (launchInBackground){
						 showProgress(false);
					}else{
						 showProgress(true);
					}
					
					// The button shows the server's text; a click opens result_url and finishes
					// this activity.
					mButtonView.setText(result_text);
					
					mButtonView.setOnClickListener(new View.OnClickListener() {  
					    @Override
					    public void onClick(View v) { 
					    	
					    	Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(result_url));
					    	startActivity(intent); 
					    	
					    	finish();
					    }  
					});
										

				 } else {
					 //POR EL MOMENTO TODOS LOS ERRORES PERMITEN CONTINUAR
					 Log.d("error","hay algún problema con el error_code (un valor no esperado)");
				     start_application();
				 }

			}

			@Override
			protected void onResultError(String mErrorMsg) {
				System.out.println("onResultError -> mErrorMsg del CheckVersion");
				start_application();
			}
		}.exec();
		    	
    }
    
    public void registrarPush(){

    	try{
    	
			final String TAG = "::PUSH::";
			final String SENDER_EMAIL = "YOUR_GCM_SENDER_ID";

			// These GCMRegistrar checks throw when the device or manifest lacks GCM support; the
			// catch below only prints it.
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			
			String regID = GCMRegistrar.getRegistrationId(this);
			
			// Empty ID means not yet registered; register() starts an asynchronous registration
			// whose result does not come back here.
			if(regID.equals(""))
			{
				GCMRegistrar.register(this, SENDER_EMAIL);
				Log.d(TAG, "Registrado en GCM");
			}
			else
			{
				if(GCMRegistrar.isRegisteredOnServer(this))
				{
					Log.d(TAG,"Ya estás registrado");
				}
			}
			
		}catch(Exception e){
			
			e.printStackTrace();
			
		}		
		
    }

	
	/**
	 * Background sync: loads phone contacts, then, if reload_contacts is set, posts the token,
	 * phone list and language and stores the server's result array. onPostExecute copies the
	 * stored lists into inherited fields whether or not this run succeeded.
	 */
	public class FirstSyncContacts extends AsyncTask<Void, Void, Boolean> {
	
		/**
		 * Set by show_ok before execution and passed to loadPhoneContacts.
		 */
		public Boolean force_reload;
		public Boolean hide_progress = true;
		String mErrorMsg;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			ContactsDataModel.shared().loadPhoneContacts(force_reload);
			
			// Defaults to true, so a missing key also triggers the upload.
			if (settings.getBoolean("reload_contacts", true)){
	        	
	        	HttpParams mhttpParams = new BasicHttpParams();
	        	HttpProtocolParams.setVersion(mhttpParams, HttpVersion.HTTP_1_1);
	        	HttpProtocolParams.setContentCharset(mhttpParams, "UTF-8");
	         
	        	SchemeRegistry registry = new SchemeRegistry();
	        	registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        	// HTTPS uses the factory built from the bundled keystore.
	        	registry.register(new Scheme("https", newSslSocketFactory(), 443));
	         
	        	ClientConnectionManager ccm = new ThreadSafeClientConnManager(mhttpParams, registry);
	        	HttpClient httpclient = new DefaultHttpClient(ccm, mhttpParams);
	        	
	        	
	        	// Standard JVM property holding the platform's default HTTP user agent.
	        	String userAgent = System.getProperty("http.agent");

	   		 	// e.g. "<http.agent> ValreVio/<versionName> Version/<versionCode>"; a missing
	   		 	// http.agent yields a leading "null".
	   		 	userAgent = userAgent + " ValreVio/" + CommonURLs.versionName + " Version/" + CommonURLs.versionCode;

	    		httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
	    	         	
	        	final HttpPost httppost = new HttpPost(CommonURLs.URL_SYNC_USERS);
			
	        	try {
	        		
	        		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        		
					nameValuePairs.add(new BasicNameValuePair("private_key", md5("YOUR_PRIVATE_KEY")));
					
					String mToken = settings.getString("token", "");
					nameValuePairs.add(new BasicNameValuePair("token", mToken));
					
					String value = new String(ContactsDataModel.UsersList.getBytes("UTF-8"));

					nameValuePairs.add(new BasicNameValuePair("phone_list", value));
					
					// Three-letter ISO 639-2 code, e.g. "spa" or "eng".
					String language = Locale.getDefault().getISO3Language();
					if (language==null) {language = "";}
					
					nameValuePairs.add(new BasicNameValuePair("language", language));
					
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
					
					final HttpResponse response = httpclient.execute(httppost);
					final String jsonString = EntityUtils.toString(response.getEntity());
							
					JSONObject jsonObject = new JSONObject(jsonString);
					JSONObject status = jsonObject.getJSONObject("status");
							
					// "error" 0 means success; otherwise the server's "msg" is kept in mErrorMsg.
					if (status.getInt("error") == 0){
						
						JSONArray JSONresult = jsonObject.getJSONArray("result");
						SharedPreferences.Editor editor = settings.edit();
						// The same array is stored under two keys, both read back in
						// onPostExecute.
						editor.putString("valrevio_users_list", JSONresult.toString());
						editor.putString("valrevio_users_list_multicall", JSONresult.toString());
						editor.putBoolean("reload_contacts", false);	
						editor.commit();
										
						mErrorMsg = "OK";
								
						return true;
								
					}else{
							  
						mErrorMsg = status.getString("msg");

					}
					
	        		
				} catch (JSONException e) {
					// JSON, protocol and I/O failures share the server-connection message; any
					// other exception gets the SSL message.
					mErrorMsg = getString(R.string.error_connecting_server);
					
				} catch (ClientProtocolException e) {
					mErrorMsg = getString(R.string.error_connecting_server);
					
				} catch (IOException e) {
					mErrorMsg = getString(R.string.error_connecting_server);
					
				} catch (Exception e) {
					mErrorMsg = getString(R.string.error_ssl);
					
				} finally {
					// Runs on every path, including the successful return, releasing the pooled
					// connections.
					ccm.shutdown();
				}
	  
	        }

			
			// Reached on server error, on any caught exception, or when no upload was needed.
			return false;
		}
		
		@Override
		protected void onPostExecute(final Boolean v) {

			// Runs on the UI thread; values are those from the last successful sync, or "" if none
			// happened.
			ValreVioUsersList = settings.getString("valrevio_users_list", "");
			ValrevioUsersMulticall = settings.getString("valrevio_users_list_multicall", ""); 
			
			ContactsDataModel.shared();
			
		}

		
	}
	

	/**
	 * Builds an SSLSocketFactory that trusts the certificates in a BKS keystore from raw
	 * resources, using the older resource on API 14 and below, with strict hostname checking. Any
	 * failure is rethrown as AssertionError, an Error that the Exception handlers in
	 * doInBackground do not catch.
	 */
	private SSLSocketFactory newSslSocketFactory() {
        try {
            KeyStore trusted = KeyStore.getInstance("BKS");
            
            InputStream in = null;
            
     	    if (android.os.Build.VERSION.SDK_INT <= 14){
     	    	in = getApplicationContext().getResources().openRawResource(R.raw.mykst);    		
     		}else {
     	    	in = getApplicationContext().getResources().openRawResource(R.raw.mykst_new); 
     		}
            
            try {
                trusted.load(in, "YOUR_KEYSTORE_PASSWORD".toCharArray());
            } finally {
                // Closes the resource stream even when load() throws.
                in.close();
            }
            SSLSocketFactory sf = new SSLSocketFactory(trusted);
            sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            return sf;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
	
 	
}
