/*
 * Runs the dialer screen. A digit pad edits a number, a background contacts lookup shows the
 * matching name, and placing a call posts the number, call type, position and SIM details to a web
 * service. Call types "1" to "4" come from two preference spinners and the result of
 * calculateLatency; types "3" and "4" also register a static PJSUA2 SIP account, which is
 * unregistered again when no call arrives. PJSUA2 callbacks enter through the notify methods,
 * which only post Messages so that handleMessage does the work on the handler's thread. State
 * crosses screens and restarts through the "app_data" SharedPreferences: goCall sets from_call,
 * and onResume then asks the server for the call status and may offer a retry.
 */
package com.valrevio.zero;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.core.CommonURLs;
import com.core.MyActivity;
import com.core.MyChatActivity;
import com.core.MyDWAsyncTask;
import com.core.MyDisconnectXMPPAsyncTask;
import com.core.MyWSAsyncTask;
import com.google.android.gcm.GCMRegistrar;
import com.valrevio.DataModel.Contact;
import com.valrevio.DataModel.ContactsDataModel;
import com.valrevio.DataModel.Phone;

import java.io.InputStream;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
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
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Passed to MyApp.init as the observer and used as the Callback of its own handler, so observer
 * calls made off the main thread end up in handleMessage.
 */
public class PhoneActivity extends MyActivity implements Handler.Callback, MyAppObserver 
{
	
	private TextView mPhoneText;
	/**
	 * Number sent with the call; goCall re-reads it from the text field before sending, so values
	 * set by callers are overwritten there.
	 */
	private String mPhone="";
	private String mToken;
	/**
	 * Call type code sent as "calltype": "1" or "2" when callBySIPAuto is false, "3" or "4" when
	 * it is true; the second of each pair is chosen by spinner2 (or the dialog) value 1.
	 */
	private String mCalltype;
	private Context context;
	private TextView mPhoneNameText;
    private ContentResolver cr;
	private Cursor cur;
	/**
	 * Server id of the last placed call, saved to preferences in goCall and read back in onResume
	 * to ask for that call's status.
	 */
	private String id_call="";
	/**
	 * Status from the call-status reply: "1" offers a retry, "0" clears the dial and opens
	 * ShowAds, and anything else, including "" after a failed request, only hides the progress.
	 */
	private String status_code="";
	private String GPSlongitud;
	private String GPSlatitud;
	private String url_img_1;
	private String url_img_2;
	private String url_link_1;
	private String url_link_2;
	private String duration_limit;
	public boolean inBackground;
	
	/**
	 * Message.what codes shared by this activity's handler and CallActivity.handler_; what 0 is
	 * handled separately in handleMessage as a shutdown.
	 */
	public class MSG_TYPE
    {
      public final static int INCOMING_CALL = 1;
      public final static int CALL_STATE = 2;
      public final static int REG_STATE = 3;
      public final static int BUDDY_STATE = 4;
    }	
	
	public static Boolean StartSIPService = true;
	/**
	 * Static so that one MyApp, account and current call outlive this activity instance; onCreate
	 * and SIPregister create them only when absent, and handleMessage clears currentCall when a
	 * call disconnects.
	 */
	public static MyApp app = null;
	public static MyCall currentCall = null;
	public static MyAccount account = null;
	public static AccountConfig accCfg = null;
	/**
	 * Text built by notifyRegState, such as "Registration successful" or "Registration failed:
	 * Forbidden"; SIPregister compares it literally, and an empty value means no registration
	 * result has arrived since the last account change.
	 */
	public static String lastRegStatus = "";
	
	/**
	 * Result of calculateLatency when spinner1 is 1, otherwise true; selects between call types
	 * 1/2 and 3/4.
	 */
	boolean callBySIPAuto;
	public boolean first=true;
	SharedPreferences settings;
	private String jsonStr="";
	/**
	 * One map per account buddy, in the same order as account.buddyList, so a BUDDY_STATE message
	 * can update it by index.
	 */
	ArrayList<Map<String, String>> buddyList;
	private SimpleAdapter buddyListAdapter;
	
	private Spinner spinner1;
	private TextView texto_spinner;

	/**
	 * Created during construction, so it is bound to the thread that builds the activity, normally
	 * the main thread; every notify method posts here.
	 */
	final Handler handler = new Handler(this);

	@Override
	protected int getLayoutResourceId() 
	{
		return R.layout.activity_phone;
	}
		
	/**
	 * Sets up preferences, SIP, the welcome popup and the name lookup; when launched from a push
	 * with fromPUSH 1 it also starts SIP registration.
	 */
	@SuppressLint("NewApi")
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// permitAll lets the blocking HTTP request in onResume run on the main thread; StrictMode
		// exists only from API 9, hence the version test.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			  StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			  StrictMode.setThreadPolicy(policy);
		}
		

		System.out.println("entro en oncreate");
		
		context = PhoneActivity.this;
        settings = context.getSharedPreferences("app_data", Context.MODE_PRIVATE);
        
        // A fresh instance starts with no pending call result, so onResume queries no call status
        // until goCall sets from_call again.
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("from_call", false);
        editor.putBoolean("SIPService_isActive", false);
        editor.commit();
        
		mToken = settings.getString("token", "");
		mPhoneText = (TextView)findViewById(R.id.phoneText);
		
		mPhoneNameText = (TextView) findViewById(R.id.phoneName);
		
		cr = context.getContentResolver();
		
		// Push launches carry fromPUSH; a failure reading the extras is only logged and onCreate
		// continues.
		try 
		{
			//all the key-value pairs passed by the sender will be stored in the extra bundle object.
			Bundle extras = getIntent().getExtras();
			//The key-value conjunction could be fetched by using key
			if (extras != null) {
				Log.d("FROM_PUSH", "VENGO DE UN PUSH -----------------------------------------------------");

				// getInt returns 0 when the key is absent, so only an explicit 1 triggers
				// registration.
				int fromPUSH = extras.getInt("fromPUSH");
				System.out.println("fromPUSH == " + fromPUSH);
				if (fromPUSH == 1) {
					SIPregister(context);
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
	
		// An empty registration id means the device is not yet registered with GCM, so a
		// registration request is sent; otherwise only the server-side flag is read and its result
		// dropped.
		final String regId = GCMRegistrar.getRegistrationId(this);
		
		if (regId.equals("")) 
		{
			// si el registration id está vacío, nos registraremos para recibir las notificaciones push
			// Register for push notifications.
			GCMRegistrar.register(this, "GCM_SENDER_ID");
		} else {
			// Device is already registered on GCM
			GCMRegistrar.isRegisteredOnServer(this);
		}
        
        // Closes the shared chat connection; a null connection throws inside the try and is
        // ignored, and after a disconnect the static field is cleared.
        new MyDisconnectXMPPAsyncTask() {
        	@Override
			protected void onResultOK() {
        		try {
        			if (MyChatActivity.connection.isConnected()) {
        				MyChatActivity.connection.disconnect();	
        				MyChatActivity.connection = null;
        			}
        		} catch(Exception e) {
        			
        		}
        	}
        }.exec();

		// Shown only on the first launch: the flag is written false right after the dialog is
		// shown, whether or not the user presses accept.
		Boolean show_popup_welcome = settings.getBoolean("popup_welcome", true);
		if (show_popup_welcome) 
		{
			LayoutInflater inflater = getLayoutInflater();
			View dialoglayout = inflater.inflate(R.layout.popup_welcome,(ViewGroup) findViewById(R.layout.popup_welcome));
					
			AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
		    dialogo.setNegativeButton(R.string.accept,new DialogInterface.OnClickListener() 
		    {
		      @Override
			  public void onClick(DialogInterface dialog,int which) 
		      {
		    	  
		      }
		    });
	
		    dialogo.setView(dialoglayout);
		    dialogo.show();
		    SharedPreferences.Editor welcomeEditor = settings.edit();
		    welcomeEditor.putBoolean("popup_welcome", false);
	        welcomeEditor.commit();
		}
		
		// Built once per process because app is static; later instances and SIPregister reuse it.
		if (app == null) {
			app = new MyApp();
			app.init(this,getFilesDir().getAbsolutePath());
		}

		// Uses the first existing account or, when none exists, adds one with the placeholder
		// identity sip:localhost and ICE on; SIPregister later replaces the identity with the
		// stored credentials.
		if (app.accList.size() == 0) 
		{
			accCfg = new AccountConfig();
			accCfg.setIdUri("sip:localhost");
			accCfg.getNatConfig().setIceEnabled(true);
			account = app.addAcc(accCfg);
		} 
		else 
		{
			account = app.accList.get(0);
			accCfg = account.cfg;
		}
		
		// Snapshot of buddy URIs and status texts; handleMessage keeps it in step only while its
		// size equals account.buddyList's.
		buddyList = new ArrayList<Map<String, String>>();
		for (int i = 0; i < account.buddyList.size(); i++)
			buddyList.add(putData(account.buddyList.get(i).cfg.getUri(),account.buddyList.get(i).getStatusText()));
		String[] from = {"uri", "status"};
		buddyListAdapter = new SimpleAdapter(this, buddyList, android.R.layout.simple_list_item_2, from ,new int[]{android.R.id.text1,android.R.id.text2});	
		
		ImageButton delete = (ImageButton)findViewById(R.id.btndelete);
		// A long press clears both the number and the name, unlike keydelete, which removes one
		// character.
		delete.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				mPhoneText.setText("");
				mPhoneNameText.setText("");
				return true;
			}
		});
		
		// Sends one sendBDcoordenates broadcast 120 seconds after creation from a plain background
		// thread.
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					Thread.sleep(120 * 1000);
					Intent intent = new Intent("sendBDcoordenates");
					sendBroadcast(intent);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
		
		
		// Every text change, including setText from the keypad, onResume and the delete buttons,
		// starts a new contact lookup for the whole current number.
		mPhoneText.addTextChangedListener(new TextWatcher() 
		{
		    public void afterTextChanged(Editable arg0) 
		    {
		    	String phoneString = mPhoneText.getText().toString();
	        	carga_contacto_background carga_contacto = new carga_contacto_background();
		    	carga_contacto.phone = phoneString;
            	
            	// executeOnExecutor only exists from API 11; on newer versions the pool executor
            	// lets lookups run in parallel instead of queueing behind each other.
            	if (android.os.Build.VERSION.SDK_INT <= 12) {
            		carga_contacto.execute();
	        	} else {
	        		carga_contacto.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        	}
		    }

		    public void beforeTextChanged(CharSequence s, int start, int count,int after) 
		    {
		    	
		    }

		    public void onTextChanged(CharSequence s, int start, int before,int count) 
		    {
			
		    }
		});	
	}
	
	/**
	 * Finds a display name for phone in the device contacts on a worker thread and writes it to
	 * mPhoneNameText; the caller sets phone before executing, since the params array is not read.
	 */
	class carga_contacto_background extends AsyncTask<String, Void, String> 
	{

		String phone;
		/**
		 * phone without its leading international prefix; also the key for the fallback search in
		 * onPostExecute.
		 */
		String number2;
		
		public carga_contacto_background() {
			
		}
		
		@Override
		protected String doInBackground(String... params) {
			
			String name = "";
			Cursor cur = null;
			
			// A null or blank number skips all queries and returns "", which clears the name
			// label.
			if (phone != null && ! phone.trim().equals("")) 
			{
 				phone = quitaEspacios(phone);
			
				settings = PhoneActivity.this.context.getSharedPreferences("app_data", Context.MODE_PRIVATE);
				
				// Example with normalized_prefix "34": "0034600111222" and "34600111222" both
				// become "600111222", and a number starting with neither is kept. If
				// normalized_prefix is empty, prefix is "00" so a leading 00 is removed; otherwise
				// startsWith("") is true and the number stays whole.
				String normalized_prefix = settings.getString("normalized_prefix", "");
				String prefix = "00"+normalized_prefix;
				int tamTotal = phone.length();
				int tamPrefix = prefix.length();
				int tamNormPrefix = normalized_prefix.length();
				
				if (phone.startsWith(prefix)) {
					number2 = phone.substring(tamPrefix,tamTotal);
				} else if (phone.startsWith(normalized_prefix)) {
					number2 = phone.substring(tamNormPrefix,tamTotal);
				} else {
					number2 = phone;
				}
				
				try {
					// Stored numbers may contain spaces, so the SQL replace strips them from data1
					// before the exact match. The queries try number2, then 00+prefix+number2,
					// +prefix+number2 and prefix+number2, stopping at the first with rows; with
					// prefix 34: 600111222, 0034600111222, +34600111222, 34600111222.
					cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "replace(data1, ' ','') = ?", new String[] {number2}, null);
					int pCount = cur.getCount();
					if (pCount == 0) {
						// si no lo encuentra, prueba con 00 + prefijo
						cur.close();
						cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "replace(data1, ' ','') = ?", new String[] {"00"+normalized_prefix+number2}, null);
						if (cur.getCount() == 0) {
							// si no lo encuentra, prueba con + y prefijo
							cur.close();
							cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "replace(data1, ' ','') = ?", new String[] {"+"+normalized_prefix+number2}, null);
							if (cur.getCount() == 0) {
								// si no lo encuentra, prueba con el prefijo sin 00
								cur.close();
								cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "replace(data1, ' ','') = ?", new String[] {normalized_prefix+number2}, null);
								cur.getCount();	
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 
				
		   		if (cur != null) {
		   			// When several rows match, the loop leaves name set to the last row's display
		   			// name.
		   			while (cur.moveToNext()) {
			         //to get the contact names
			   	         if (Build.VERSION.SDK_INT <= 11) {
			         	 	name = cur.getString(cur.getColumnIndex("display_name"));
			         	 	
			        	} else {
			        		name = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			        	}
			        }
		   			cur.close();
		   		}
	   			
			} 
			
			return name;
		}
		
		protected void onPostExecute(String name) {
			// Lookups end in any order; only the one for the number now typed shows its name.
			if (!quitaEspacios(mPhoneText.getText().toString()).equals(phone))
				return;
			// An empty provider result falls back to getNameFromSpecialChars(number2), which
			// searches ContactsDataModel.contacts; an exception there leaves the fallback name
			// empty and the label blank.
			if (name != null) {
				if (name.trim().equals("")) {
					String NameFromOriginalPhone = "";
					try {
						NameFromOriginalPhone = getNameFromSpecialChars(number2);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (NameFromOriginalPhone.trim().equals("")) {
						mPhoneNameText.setText("");
					} else {
						mPhoneNameText.setText(NameFromOriginalPhone);
					}
				} else {
					mPhoneNameText.setText(name);
				}
			} else {
				mPhoneNameText.setText("");
			}
			
		}
	}
    
    /**
     * Row for the two-line buddy list: "uri" goes to text1 and "status" to text2, matching the
     * from array in onCreate.
     */
    private HashMap<String, String> putData(String uri, String status) {
		HashMap<String, String> item = new HashMap<String, String>();
		item.put("uri",  uri);
		item.put("status",  status);
		return item;
	}
	
    /**
     * Runs on the handler's thread for every message posted by the notify methods; returns true
     * when the what code was handled and false for unknown codes.
     */
    public boolean handleMessage(Message m) 
    {
	// what 0 shuts SIP down, finishes the activity and kills the whole process, so nothing after
	// this runs.
	if (m.what == 0)
	{
		Log.d("HANDLEMESSAGE SIP", "m.what == 0");
	    app.deinit();
	    finish();
	    Runtime.getRuntime().gc();
	    android.os.Process.killProcess(android.os.Process.myPid());
	}	
	else if (m.what == MSG_TYPE.CALL_STATE)
	{
		// CallActivity gets the same CallInfo when its handler is set; currentCall is cleared on
		// DISCONNECTED so the next incoming call is not refused as busy.
		CallInfo ci = (CallInfo) m.obj;
		if (CallActivity.handler_!=null) 
		{
	        Message msg = Message.obtain(CallActivity.handler_,
	                                     MSG_TYPE.CALL_STATE,
	                                     ci);
	        msg.sendToTarget();
	    }
		
 		Log.d("HANDLEMESSAGE SIP", "m.what CALL_STATE");	
 		
        if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) 
        {
        	Log.d("HANDLEMESSAGE SIP", "m.what PJSIP_INV_STATE_DISCONNECTED");	
        	currentCall = null;
        }
     }
	else if (m.what == MSG_TYPE.BUDDY_STATE) 
	{	    
	       // indexOf finds the buddy by equality in account.buddyList; a missing buddy or a size
	       // mismatch with the local list skips the update.
	       MyBuddy buddy = (MyBuddy)m.obj;
	       int idx = account.buddyList.indexOf(buddy);
	       Log.d("HANDLEMESSAGE SIP", "m.what BUDDY_STATE");
	       if (idx >= 0 && account.buddyList.size()==buddyList.size()) 
	       {
	    	   buddyList.get(idx).put("status",buddy.getStatusText());
	    	   buddyListAdapter.notifyDataSetChanged();
	    	   // notifyCallState returns at once when currentCall is null.
	    	   notifyCallState(currentCall);
	       }
	} 
	else if (m.what == MSG_TYPE.REG_STATE) 
	{
		Log.d("HANDLEMESSAGE SIP", "m.what REG_STATE");
	    // Stored for SIPregister, which reads lastRegStatus to decide whether to register again or
	    // unregister.
	    String msg_str = (String) m.obj;
	    lastRegStatus = msg_str;
	} 
	else if (m.what == MSG_TYPE.INCOMING_CALL) 
	{
	   Log.d("HANDLEMESSAGE SIP", "m.what INCOMING_CALL");
       MyCall call = (MyCall) m.obj;
       CallOpParam prm = new CallOpParam();
                                                                  
       // Only one call at anytime
       if (currentCall != null) 
       {
	        // Refused with 486 Busy Here; currentCall is left unchanged and true still reports the
	        // message as handled.
	        prm.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
	        try 
	        {
	        	call.hangup(prm);
	        } 
	        catch (Exception e) 
	        {
	        }
	        return true;
        }
                   
        // The new call is answered only with 180 Ringing here; errors from answer are ignored and
        // it still becomes currentCall before CallActivity is shown.
        prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING); 
        try 
        {
            call.answer(prm);
        } 
        catch (Exception e) 
        {
        }

        currentCall = call;
        showCallActivity(getContext());
	}
        
	else
	{
		Log.d("HANDLEMESSAGE SIP", " NOT HANDLE MESSAGE");
	    return false;
	}

    	return true;
    }
	
	/**
	 * Brings the static SIP account online for an expected incoming call and takes it offline if
	 * none arrives within two minutes. The setup runs on the main thread via runOnUiThread; the
	 * worker thread then sleeps 120 s, reads call_received and, if it is still false, unregisters
	 * only when lastRegStatus is "Registration successful".
	 */
	public void SIPregister(final Context mContext) {

		new Thread() {
			@Override
			public void run() {
				PhoneActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Log.d("FROM_PUSH", "ENTRO EN SIP REGISTER -----------------------------------------------------");
						SharedPreferences prefs = null;
						// call_received is reset here and read back after the wait, so anything
						// that sets it true within 120 s keeps the registration.
						try {
							prefs = getContext().getSharedPreferences("app_data", Context.MODE_PRIVATE);
							System.out.println("FUNCIONA???? -> " + prefs.getString("simOperatorName", ""));
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("call_received", false);
							editor.commit();			        
						} catch (Exception e) {
							e.printStackTrace();
						}
						
				        // Creates app and account itself when they do not exist yet, with the same
				        // placeholder account as onCreate.
				        if (PhoneActivity.app == null) {
				        	System.out.println("**************************************************************");
							System.out.println("app == null");
							System.out.println("PhoneActivity.this --> " + PhoneActivity.this);
							System.out.println("getFilesDir() -------> " + mContext.getFilesDir().getAbsolutePath());
							app = new MyApp();
				        	System.out.println("despues de app = new MyApp();");
				        	app.init(PhoneActivity.this,mContext.getFilesDir().getAbsolutePath());
				        	System.out.println("despues de app.init");
				        }
				
						if (app.accList.size() == 0) 
						{
							accCfg = new AccountConfig();
							accCfg.setIdUri("sip:localhost");
							accCfg.getNatConfig().setIceEnabled(true);
							account = app.addAcc(accCfg);
						} else {
							account = app.accList.get(0);
							accCfg = account.cfg;
						}
						
						// An empty status means no result since the last account change, so the
						// account is configured from the stored username, password and domain and
						// applied with modify.
						if (lastRegStatus.trim().equals("")) {
							String username = prefs.getString("username", "");
						    String password = prefs.getString("password", "");
						    String domain = prefs.getString("domain", "");
						                        
						    // Example: username "u" and domain "d" give acc_id "sip:u@d" and
						    // registrar "sip:d:6050;transport=UDP". Digest credentials with realm
						    // "*" are added only when the trimmed username is non-empty.
						    String acc_id = "sip:" + username + "@" + domain;
						    String registrar = "sip:" + domain + ":6050;transport=UDP";
						    // proxy is the empty string, so the proxy list is only cleared.
						    String proxy = "";
						 
						    accCfg.setIdUri(acc_id);
						    accCfg.getRegConfig().setRegistrarUri(registrar);
						    AuthCredInfoVector creds = accCfg.getSipConfig().getAuthCreds();
						    creds.clear();
						    if (! username.trim().equals("")) 
						    {
						        creds.add( new AuthCredInfo("Digest", "*", username, 0, password));
						    }
						                          
						    StringVector proxies = accCfg.getSipConfig().getProxies();
						    proxies.clear();
						    if (! proxy.trim().equals("")) 
						    {
						        proxies.add(proxy);
						    }
						    
						    accCfg.getNatConfig().setIceEnabled(true);
						    
						    // Cleared before modify so the next REG_STATE message, rather than an
						    // old one, decides the following SIPregister call.
						    lastRegStatus = "";
						    try 
						    {
						        account.modify(accCfg);
						    } 
						    catch (Exception e) 
						    {
						        e.printStackTrace();
						        Log.d("SIPCONFIG", accCfg.getSipConfig().toString());
						        
						    }
						} else {
							// After an unregistration the existing configuration is reused and
							// only registration is turned back on; Forbidden and any other status
							// are only logged.
							if (lastRegStatus.trim().equals("Unregistration successful")) {
								// desregistrado, así que nos registramos de nuevo
								try {
									account.setRegistration(true);
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								
							} else if (lastRegStatus.trim().equals("Registration failed: Forbidden")) {
								Log.d("Last status: FORBIDDEN", lastRegStatus);
								Log.d("FROM_PUSH", "REGISTRATION FAILED -----------------------------------------------------");
							} else {
								//no sé que pasa
								Log.d("Last status: ¿SUCCESFULL?", lastRegStatus);
								Log.d("FROM_PUSH", "¿SUCCESFULL? -----------------------------------------------------");
							}
						
						}

					}
				});

				// Waiting for milisecs timeout seconds
				try {
					// Blocks only this worker thread for 120 s.
					Thread.sleep(120 * 1000);
					
					Boolean call_received = false;
					try 
					{
						call_received = getContext().getSharedPreferences("app_data",Context.MODE_PRIVATE).getBoolean("call_received", false);
					      
					} 
					catch (Exception e1) 
					{
					  e1.printStackTrace();
					}
			
					// Registration is switched off only when it had succeeded; an unregistered,
					// timed-out or other status is only logged.
					if (!call_received) {
						PhoneActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								
								if (lastRegStatus.trim().equals("Unregistration successful")) {
									Log.d("LASTREGSTATUS", lastRegStatus);
								} else if (lastRegStatus.trim().equals("Registration successful")) {
									//registrado pero no recibido --> desregistramos
									try {
										account.setRegistration(false);
									} catch (Exception e) {
										e.printStackTrace();
										Log.d("SIP exception registration false", e.toString());
									}
									Log.d("LASTREGSTATUS", lastRegStatus);
								} else if (lastRegStatus.trim().equals("Registration failed: Request Timeout")) {
									Log.d("LASTREGSTATUS timeout", lastRegStatus);
								} else {
									//mensajes tipo "try again later"
									Log.d("LASTREGSTATUS XXX", lastRegStatus);
								}
							}
						});
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			          
			}
		}.start();
		

	}
	
	/**
	 * Same account setup as the first branch of SIPregister, but reading the settings field and
	 * without checking lastRegStatus; here a username of spaces still gets credentials because
	 * isEmpty is used instead of trim.
	 */
	@SuppressLint("NewApi")
	private void dlgAccountSetting() 
	{
	    
	    StringVector proxies = accCfg.getSipConfig().getProxies();
	    AuthCredInfoVector creds = accCfg.getSipConfig().getAuthCreds();

	    
	    //registrar el usuario
	    String username = settings.getString("username", "");
	    String password = settings.getString("password", "");
	    String domain = settings.getString("domain", "");
		
	    String acc_id = "sip:" + username + "@" + domain;
	    String registrar = "sip:" + domain + ":6050;transport=UDP";
	    String proxy = "";
	 
	    accCfg.setIdUri(acc_id);
	    accCfg.getRegConfig().setRegistrarUri(registrar);
	    creds = accCfg.getSipConfig().getAuthCreds();
	    creds.clear();
	    if (!username.isEmpty()) 
	    {
			creds.add(new AuthCredInfo("Digest", "*", username, 0, password));
	    }
	                                      
	    proxies = accCfg.getSipConfig().getProxies();
	    proxies.clear();
	    if (! proxy.isEmpty()) 
	    {
	    	proxies.add(proxy);
	    }
	    
	    
	    accCfg.getNatConfig().setIceEnabled(true);
	    lastRegStatus = "";
	    try 
	    {
	    	account.modify(accCfg);
	    } 
	    catch (Exception e) 
	    {
	        e.printStackTrace();
	        Log.d("SIPCONFIG", accCfg.getSipConfig().toString());
	        
	    }
	}
 
	
	/**
	 * Called from the SIP library's callback thread; posts the call to handler so handleMessage
	 * deals with it on the handler's thread.
	 */
	public void notifyIncomingCall(MyCall call) {
		Message m = Message.obtain(handler, MSG_TYPE.INCOMING_CALL, call);
		m.sendToTarget();
	}
 
	
	/**
	 * Builds the text stored in lastRegStatus: expiration 0 gives "Unregistration", any 2xx code
	 * adds " successful", anything else " failed: " plus reason. Example: code 200 with expiration
	 * 300 gives "Registration successful"; 403 with reason Forbidden gives "Registration failed:
	 * Forbidden".
	 */
	public void notifyRegState(pjsip_status_code code, String reason,
			int expiration) {
		String msg_str = "";
		if (expiration == 0)
			msg_str += "Unregistration";
		else
			msg_str += "Registration";

		if (code.swigValue() / 100 == 2)
			msg_str += " successful";
		else
			msg_str += " failed: " + reason;

		Message m = Message.obtain(handler, MSG_TYPE.REG_STATE, msg_str);
		m.sendToTarget();
	}
 
	
	/**
	 * Forwards state only for the call held in currentCall, compared by id; if getInfo throws, a
	 * null CallInfo is posted.
	 */
	public void notifyCallState(MyCall call) {
		if (currentCall == null || call.getId() != currentCall.getId())
			return;

		CallInfo ci = null;
		try {
			ci = call.getInfo();
		} catch (Exception e) {
		}

		Message m = Message.obtain(handler, MSG_TYPE.CALL_STATE, ci);
		m.sendToTarget();
	}
 
	
	public void notifyBuddyState(MyBuddy buddy) {
		Message m = Message.obtain(handler, MSG_TYPE.BUDDY_STATE, buddy);
		m.sendToTarget();
	}
	
    /**
     * Opens CallActivity by explicit component through the application context;
     * FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity context.
     */
    private void showCallActivity(Context mContext) 
	{	
    	Intent it = new Intent("show.my.callactivity");
    	it.setComponent(new ComponentName(mContext.getPackageName(),CallActivity.class.getName()));
    	it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	mContext.getApplicationContext().startActivity(it);
    }
    
    /**
     * Restores the number saved by onPause and, when from_call is set, checks the outcome of the
     * last placed call with a blocking HTTP POST on the main thread before deciding which popup to
     * show.
     */
    @Override
	protected void onResume() 
	{
		super.onResume();
	
		System.out.println("entro en onresume");
		
		// context switches to the application context here, so later startActivity calls through
		// it rely on FLAG_ACTIVITY_NEW_TASK.
		settings = getSharedPreferences("app_data", Context.MODE_PRIVATE);
		context = getApplicationContext();
		
		mPhoneText.setText(settings.getString("call_phone", ""));
        
		
		if (settings.getBoolean("from_call", false)) 
		{
				int k=0;
				while (k < 25) {
				System.out.println("Intento hacer un setRegistration(false)");
					k++;
				}

			try {
				// The SIP account is unregistered whenever the screen returns after a call
				// request, whatever the call type.
				account.setRegistration(false);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			
			//viene de haber hecho una llamada...así que pedir el status al servidor
			id_call = settings.getString("id_call", "");

			// Set again because the request below runs synchronously on the main thread.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);

			final HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			final SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			// https goes through newSslSocketFactory, which uses the bundled keystore as its trust
			// store and checks host names strictly.
			registry.register(new Scheme("https", newSslSocketFactory(), 443));

			final ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
			final HttpClient httpclient = new DefaultHttpClient(ccm, params);

			// get and set user agent
			String userAgent = System.getProperty("http.agent");
			// User agent is the platform's http.agent value followed by the app version name and
			// code from CommonURLs.
			userAgent += " ValreVio/" + CommonURLs.versionName + " Version/" + CommonURLs.versionCode;
			httpclient.getParams().setParameter("http.useragent", userAgent);

			final HttpPost httppost = new HttpPost(CommonURLs.URL_GET_CALL_STATUS);
			status_code = "";

			try {
				// Posts private_key (the md5 result of a fixed string), the session token and
				// id_call as a URL-encoded form.
				final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
				nameValuePairs.add(new BasicNameValuePair("private_key", md5("PRIVATE_KEY")));
				nameValuePairs.add(new BasicNameValuePair("token", mToken));
				nameValuePairs.add(new BasicNameValuePair("id_call", id_call));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));

				final HttpResponse response = httpclient.execute(httppost);
				final HttpEntity entity = response.getEntity();

				final String jsonString = EntityUtils.toString(entity);
				
				// Expects a JSON object holding "status" and "result" objects; a missing key, bad
				// JSON or network error is caught and leaves status_code empty.
				JSONObject jsonObject = new JSONObject(jsonString);
				JSONObject jsonStatus = jsonObject.getJSONObject("status");
				JSONObject jsonResult = jsonObject.getJSONObject("result");
	
				
				// The result status is read only when the response code is 0; otherwise
				// status_code stays empty.
				final int code = jsonStatus.getInt("code");
				if (code == 0)
					status_code = jsonResult.getString("status");

			} catch (final Exception e) {
				e.printStackTrace();
			}

			// Status "1" offers to repeat the request as call type "1"; choosing yes restores
			// mPhone from call_phone and calls goCall directly, without the GPS check.
			if (status_code.trim().equals("1")) {
				showProgress(false);
				LayoutInflater inflater = getLayoutInflater();
				View dialoglayout = inflater.inflate(R.layout.popup_errorllamada, (ViewGroup) findViewById(R.layout.popup_errorllamada));

				AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
				dialogo.setPositiveButton(R.string.popup_errorllamadasi, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mCalltype = "1";
						
						try {
							mPhone = settings.getString("call_phone", "");
							TextView mLoginTextView = (TextView) findViewById(R.id.login_status_message);
							mLoginTextView.setText(getString(R.string.waiting_incoming_call) + duration_limit + getString(R.string.seconds));
						} catch (NullPointerException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}

						showProgress(true);
						goCall();
					}
				});
				dialogo.setNegativeButton(R.string.popup_errorllamadano, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

				dialogo.setView(dialoglayout);
				dialogo.show();
			} else if (status_code.trim().equals("0")) {
				// Status "0" ends the flow: from_call and call_phone are cleared so a later resume
				// does no status query, then ShowAds opens and the method returns early.
				showProgress(false);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("from_call", false);
		        editor.putString("call_phone", "");
		        editor.commit();
		        mPhone = "";
		        mPhoneText.setText("");
				mPhoneNameText.setText("");
				Intent i = new Intent(getApplicationContext(), ShowAds.class);
				startActivity(i);
				return;
			} else {
				try {
					showProgress(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
				
			
		}
		
		// Hides progress on every path that reaches the end; the retry button of the dialog shows
		// it again later.
		try {
			showProgress(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
    
    
    /**
     * Builds an HTTPS socket factory from a BKS keystore in res/raw, picking mykst up to API 14
     * and mykst_new above. Any failure is rethrown as AssertionError, an Error, so catch
     * (Exception) blocks around callers do not catch it.
     */
    private SSLSocketFactory newSslSocketFactory() {
		try {
			// Get an instance of the Bouncy Castle KeyStore format
			final KeyStore trusted = KeyStore.getInstance("BKS");
			// Get the raw resource, which contains the keystore with
			// your trusted certificates (root and any intermediate certs)
			InputStream in;
			if (android.os.Build.VERSION.SDK_INT <= 14) {
				in = getApplicationContext().getResources().openRawResource(R.raw.mykst);
			} else {
				in = getApplicationContext().getResources().openRawResource(R.raw.mykst_new);
			}
			try {
				// Initialize the keystore with the provided trusted
				// certificates
				
				// Also provide the password of the keystore
				trusted.load(in, "YOUR_KEYSTORE_PASSWORD".toCharArray());
			} finally {
				// The stream is closed whether or not load succeeds.
				in.close();
			}
			SSLSocketFactory sf;
			// Pass the keystore to the SSLSocketFactory. The factory is
			// responsible
			// for the verification of the server certificate.
			sf = new SSLSocketFactory(trusted);
			// Hostname verification from certificate
			sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
			return sf;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
    
	/**
	 * Saves the typed number to call_phone so onResume and the status-1 retry can read it back.
	 */
	@Override
	protected void onPause() 
	{
		super.onPause();
		inBackground = true;
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("call_phone", new SpannableString(mPhoneText.getText()).toString());
        editor.commit();
        Log.d("isbg", "ONPAUSE PhoneActivity");
	}
	
	/**
	 * Clearing is_thread_running tells goCall's 20 s watcher that the screen has stopped, so it
	 * shows no popup.
	 */
	@Override
	protected void onStop() 
	{
		super.onStop();
		SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("is_thread_running", false);
		editor.commit();
        Log.d("isbg", "ONSTOP PhoneActivity");
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		Log.d("isbg", "ONDESTROY PhoneActivity");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	        onBackPressed();
	        return true;
	    } else {
	    	return super.onKeyDown(keyCode, event);
	    }
    }
	
	@Override
	public void onBackPressed() 
	{
		// Back does not finish the activity; the task goes to the background, keeping this screen
		// and the static SIP objects as they are.
		reloadGPSfromPhoneActivity = true;
		moveTaskToBack(true);
    }
	
    /**
     * Appends one character; the TextWatcher then starts a new lookup.
     */
    private void presskey(String caracter) 
	{
    	mPhoneText.setText(mPhoneText.getText()+caracter);

    }
	
    /**
     * Removes the last character and does nothing on an empty number.
     */
    public void keydelete(View v) 
	{
    	try 
		{
    		CharSequence ctext = mPhoneText.getText();
			String ptext = ctext.toString();
			Integer plength = ptext.length();
			if (plength>0) 
			{
				mPhoneText.setText(ptext.substring(0, plength-1));
			}
    	}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
    }
    
    /**
     * Chooses mCalltype and places the call. When neither spinner is 2 the type comes straight
     * from the table below, otherwise a dialog asks. Example: spinner1 1, calculateLatency false
     * and spinner2 1 give "2"; spinner1 0 and spinner2 0 give "3". Types 3 and 4 also start
     * SIPregister before goCall.
     */
    public void go_to_call() 
    {     
    	reloadGPSfromPhoneActivity = false;
    	
    	// Latency is measured only when spinner1 is 1, which is also its default; any other value
    	// forces the 3/4 side.
    	if (settings.getInt("spinner1", 1) == 1) {
    		callBySIPAuto = calculateLatency();
    	} else {
    		callBySIPAuto = true;
    	}
    	
        int id1 = settings.getInt("spinner1", 1);
        int id2 = settings.getInt("spinner2", 0);
        String titulo="";
        
        if (id1 != 2 && id2 != 2) 
        {
        	// The four ifs cover each combination of callBySIPAuto and spinner2 0 or 1 exactly
        	// once.
        	if (callBySIPAuto && id2 == 0 ) {
	    		mCalltype="3";
	    	}
	    	if (callBySIPAuto == false && id2 == 0 ) {
	    		mCalltype="1";
	    	}
	    	if (callBySIPAuto && id2 == 1 ) {
	    		mCalltype="4";
	    	}
	    	if (callBySIPAuto == false && id2 == 1 ) {
	    		mCalltype="2";
	    	}
		        
	    	try 
	    	{
	    		mPhone = mPhoneText.getText().toString();
	    		// Errors setting the status text are swallowed so the call still proceeds.
	    		mLoginTextView.setText(getString(R.string.connecting_server));
	    	} 
	    	catch (NullPointerException e) 
	    	{
	    		
	    	} 
	    	catch (Exception e) 
	    	{
	    		
	    	}
			showProgress(true);
			
			// SIP types start SIPregister before the server request so the account is set up for
			// the incoming call.
			if (mCalltype.trim().equals("3") || mCalltype.trim().equals("4")) {
				SIPregister(context);
			}
			
			goCall();
        }
        else 
        {
        	List<String> SpinnerArray =  new ArrayList<String>();
	        
	        // The choice list has GSM at position 0 and SIP at position 1 only when spinner2 is 2;
	        // the position picks the call type in the click handler below.
	        if (id2 == 2) 
	        {
	        	titulo=getString(R.string.how_receive_destiny_call);
	        	SpinnerArray.clear();
	        	SpinnerArray.add(getString(R.string.gsm));
	        	SpinnerArray.add(getString(R.string.sip));
	        }
	          
	        LayoutInflater inflater = getLayoutInflater();
	        View dialoglayout = inflater.inflate(R.layout.popup_askcall,(ViewGroup) findViewById(R.layout.popup_askcall));
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, SpinnerArray);
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        spinner1 = (Spinner)dialoglayout.findViewById(R.id.spinner1_popup);
	        texto_spinner=(TextView)dialoglayout.findViewById(R.id.textSpinner1);
	        texto_spinner.setText(titulo);
	        spinner1.setAdapter(adapter);
	        
	        AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
	        // The selection listener does nothing; the chosen item is read when the positive
	        // button is clicked.
	        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	            @Override
	            public void onItemSelected(AdapterView<?> parentView, View v, int position, long l) 
	            {

	            }
	            @Override
	            public void onNothingSelected(AdapterView<?> arg0) {}
	        });

	        dialogo.setPositiveButton(R.string.boton_aceptar_popup,new DialogInterface.OnClickListener() 
	        {
	        	@Override
	            public void onClick(DialogInterface dialog,int which) 
	        	{
	        		// An ArrayAdapter's item id is its position, so 0 maps to "3" or "1" and 1 to
	        		// "4" or "2", depending on callBySIPAuto.
	        		int sel1 = (int) spinner1.getSelectedItemId();

	        		if (callBySIPAuto && id2 == 2 ) 
	        		{
	        			if (sel1 ==  0 ) mCalltype="3";
	        			if (sel1 ==  1 ) mCalltype="4";
	        		}
	        		if (callBySIPAuto == false && id2 == 2 ) 
	        		{
	        			if (sel1 ==  0 ) mCalltype="1";
	        			if (sel1 ==  1 ) mCalltype="2";
	        		}
	        		
	        	  
	        		mPhone = mPhoneText.getText().toString();
	        		try 
	        		{
	        			mLoginTextView.setText(getString(R.string.connecting_server));
	        		} 
	        		catch (NullPointerException e) 
	        		{
	        			e.printStackTrace();
	        		}
	        		catch (Exception e) 
	        		{
	        			e.printStackTrace();
	        		}
		  
	        		showProgress(true);
	        		// Unlike the direct path, the dialog path also sends a sendBDcoordenates
	        		// broadcast before calling.
	        		Intent intent = new Intent("sendBDcoordenates");
	        		sendBroadcast(intent);
	        		
	        		if (mCalltype.trim().equals("3") || mCalltype.trim().equals("4")) {
	        			SIPregister(context);
	        		}

	        		goCall();
			       
	        	}
	        });
			    
	        dialogo.setView(dialoglayout);
	        dialogo.show();    
         }

    }
    
    /**
     * The navigation methods start through context with FLAG_ACTIVITY_NEW_TASK, which also covers
     * the application context set in onResume.
     */
    public void LastCalls(View v)
    {
    	Intent i = new Intent(context, LastCallsActivity.class);
    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
    }
    
	/**
	 * The first press only shows the popup_call notice and clears its flag; accepting it goes to
	 * checkGPS without the empty-number check that later presses make.
	 */
	public void keycall(View v) 
	{
		Boolean show_popup_call = settings.getBoolean("popup_call", true);
		if (show_popup_call) 
		{
			LayoutInflater inflater = getLayoutInflater();
			View dialoglayout = inflater.inflate(R.layout.popup_call,(ViewGroup) findViewById(R.layout.popup_call));
			
			AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
		    dialogo.setNegativeButton(R.string.accept,new DialogInterface.OnClickListener() 
		    {
		      @Override
			  public void onClick(DialogInterface dialog,int which) 
		      {
		    	  checkGPS();
		      }
		    });
	
		    dialogo.setView(dialoglayout);
		    dialogo.show();
		    SharedPreferences.Editor editor = settings.edit();
	        editor.putBoolean("popup_call", false);
	        editor.commit();
		} 
		else 
		{
			mPhone = mPhoneText.getText().toString();

			if (mPhone==null || mPhone.trim().equals("")) 
			{
				String errorEmptyPhone = getString(R.string.errorEmptyPhone);
				show_error(errorEmptyPhone);
			} 
			else 
			{
				checkGPS();
			}
		}
	}
	
	/**
	 * Decides which coordinates to store before go_to_call, from the location setting and the
	 * enabled providers.
	 */
	@SuppressLint("InlinedApi")
	public void checkGPS()
	{
		String locationProviders = null;
		
		// Before KitKat the allowed-providers list is read directly; from KitKat the location mode
		// is mapped to a non-empty marker, or "" when off or unreadable, since only emptiness is
		// tested below.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
			locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		} else {
			// 998 matches none of the LOCATION_MODE constants, so a missing setting ends in the
			// else branch with empty providers.
			int locationMode = 998;
			try {
				locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
			//bat 2, high 3, off 0, solo gps 1
			if (locationMode == Settings.Secure.LOCATION_MODE_OFF) {
				System.out.println("Secure.LOCATION_MODE_OFF");
				locationProviders = "";
			} else if (locationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY){
				System.out.println("Secure.LOCATION_MODE_SENSORS_ONLY");
				locationProviders = "solo_gps";
			} else if (locationMode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING){
				System.out.println("Secure.LOCATION_MODE_BATTERY_SAVING");
				locationProviders = "battery_saving";
			} else if (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY){
				System.out.println("Secure.LOCATION_MODE_HIGH_ACCURACY");
				locationProviders = "gps,nework";
			} else {
				System.out.println("algún error in checkgps");
				locationProviders = "";
			}
			
		}
		
		if (locationProviders != null && !locationProviders.equals("")) 
		{
			LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
			
			// Location enabled but neither GPS nor network provider on: nothing is stored and no
			// call is placed.
			if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == false ){
				
			}else{
				// With only one of the two providers on, fixed coordinates are written over any
				// stored ones before calling.
				if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true ){
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("GPSlongitud", "39.124989");
					editor.putString("GPSlatitud", "-43.426892");
					editor.commit();
					go_to_call();
				}else{
					if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) == true && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == false ){
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("GPSlongitud", "39.124989");
						editor.putString("GPSlatitud", "-43.426892");
						editor.commit();
						go_to_call();
					}else{
						if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) == true && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true ){
							// With both providers on, the call goes ahead only if a position is
							// already stored; otherwise an error shows and GPSLoggerService is
							// stopped and started again, with a 100 ms sleep on the main thread
							// between.
							String GPSlongitud = settings.getString("GPSlongitud", "");
							String GPSlatitud = settings.getString("GPSlatitud", "");
							
							if (!GPSlongitud.trim().equals("") && !GPSlatitud.trim().equals("")) {
							  	go_to_call();
							} else {
								String errorwe = getString(R.string.gps_active_no_position);
				     			show_error(errorwe);
				     			// reinicia el servicio de GPS para obtener una posición
				     			try {
				     				System.out.println("--------Paro el servicio GPSLoggerService");
				     				stopService(new Intent(getApplicationContext(), GPSLoggerService.class));
				     				System.out.println("--------Espero 100 milisegundos");
				     				Thread.sleep(100);
				     				System.out.println("--------Inicio el servicio GPSLoggerService");
				     				startService(new Intent(getApplicationContext(), GPSLoggerService.class));
				     			} catch (InterruptedException e) {
				     				System.out.println("--------InterruptedException");
				     				e.printStackTrace();
				     			} catch (IllegalArgumentException e) {
				     				System.out.println("--------IllegalArgumentException");
				     				e.printStackTrace();
				     			} catch (Exception e) {
				     				System.out.println("--------InterruptedException");
				     				e.printStackTrace();
				     			}
							}
						}else{
           				SharedPreferences.Editor editor = settings.edit();
           				editor.putString("GPSlongitud", "39.124989");
           				editor.putString("GPSlatitud", "-43.426892");
           				editor.commit();
           				go_to_call();
						}
			     	}
				}
			}
		}
		else 
		{
			// Location off: fixed coordinates and a GPShora of 00:00:00 are stored, then the call
			// proceeds.
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("GPSlongitud", "39.124989");
			editor.putString("GPSlatitud", "-43.426892");
			editor.putString("GPShora", "00:00:00");
			editor.commit();
			go_to_call();
		}
	}
	
	/**
	 * Each keypad button maps to presskey with its digit.
	 */
	public void key1(View v) 
	{
		presskey("1");
	}
	
	public void key2(View v) 
	{
		presskey("2");
	}

	public void key3(View v) 
	{
		presskey("3");
	}
	
	public void key4(View v) 
	{
		presskey("4");
	}
	
	public void key5(View v) 
	{
		presskey("5");
	}

	public void key6(View v) 
	{
		presskey("6");
	}
	
	public void key7(View v) 
	{
		presskey("7");
	}
	
	public void key8(View v) 
	{
		presskey("8");
	}
	
	public void key9(View v) 
	{
		presskey("9");
	}
	
	public void key0(View v) 
	{
		presskey("0");
	}
	
	public void Contacts(View v) 
	{
		Intent intent = new Intent(context, ContactsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		context.startActivity(intent);
		
	}

	public void MultiCall(View v) 
	{
		Intent i = new Intent(context, MultiCall.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		context.startActivity(i);
	}
	
	/**
	 * Shows the waiting message with the server's duration_limit, or "60." when absent, adding the
	 * SIP note for types 3 and 4, then starts downloading the two ad images whose URLs goCall
	 * stored.
	 */
	public void show_ok(JSONObject result) 
	{
		try 
		{
			duration_limit = result.getString("duration_limit");
		}
		catch (JSONException e) 
		{
			duration_limit = "60.";
		}
		
		if (mCalltype.trim().equals("3") || mCalltype.trim().equals("4")) 
		{
			try 
			{
				mLoginTextView.setText(getString(R.string.waiting_incoming_call) + duration_limit + getString(R.string.seconds) + getString(R.string.callmade_bySIP));
			} 
			catch (NullPointerException e) 
			{
			}
			catch (Exception e) 
			{
			}	
		}
		else 
		{
			try 
			{
				mLoginTextView.setText(getString(R.string.waiting_incoming_call) + duration_limit + getString(R.string.seconds));
			} 
			catch (NullPointerException e) 
			{
			}
					catch (Exception e) 
					{
					}
		}
		
		duration_limit = "";
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("url_img_1", url_img_1);
		map.put("url_img_2", url_img_2);

		//Download Images (AsyncTask)
		MyDWAsyncTask d = new MyDWAsyncTask(map, mCache, context, null, null);
		d.exec();

	}
	
	/**
	 * Posts the call request to URL_PHONE_CALL with the current number, call type, stored
	 * coordinates, volume and SIM details. On success it records the call in last_calls, sets
	 * from_call so onResume checks the status, shows the waiting message and starts a 20 s
	 * watcher; on failure it hides progress and shows an error.
	 */
	public void goCall() 
	{
		// SIP types pause 500 ms on the calling thread before the request.
		if (mCalltype.trim().equals("3") || mCalltype.trim().equals("4")) {
			try 
			{
				Thread.sleep(500);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
		}
		
		SharedPreferences coordenadas = getSharedPreferences("app_data", Context.MODE_PRIVATE);
		GPSlongitud = coordenadas.getString("GPSlongitud", "");
		GPSlatitud = coordenadas.getString("GPSlatitud", "");
		// Volume is spinner4's value as a string, default "2".
		String volume = String.valueOf(coordenadas.getInt("spinner4", 2));
		
		String simCountry = coordenadas.getString("simCountry", "NO_SIM_COUNTRY");
		String simOperatorCode = coordenadas.getString("simOperatorCode", "NO_SIM_OPERATORCODE");
		String simOperatorName = coordenadas.getString("simOperatorName", "NO_SIM_OPERATORNAME");
		String simSerial = coordenadas.getString("simSerial", "NO_SIM_SERIAL");
		// These guards keep a placeholder in each field should getString return null.
		if (simCountry == null) {
			simCountry = "NO_SIM_COUNTRY";
		}
		if (simOperatorCode == null) {
			simOperatorCode = "NO_SIM_OPERATORCODE";
		}
		if (simOperatorName == null) {
			simOperatorName = "NO_SIM_OPERATORNAME";
		}
		if (simSerial == null) {
			simSerial = "NO_SIM_SERIAL";
		}
		
		// The number is re-read from the text field here, overriding any mPhone set by callers.
		try 
    	{
			mPhone = mPhoneText.getText().toString();
    	} 
    	catch (Exception e) 
    	{
    		e.printStackTrace();
    	}
		

		String url = CommonURLs.URL_PHONE_CALL;
		
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("token", mToken);
		map.put("calltype", mCalltype);
		map.put("longitude", GPSlongitud);
		map.put("latitude", GPSlatitud);
		map.put("phone", mPhone);
		map.put("volume", volume);
		map.put("simCountry", simCountry);
		map.put("simOperatorCode", simOperatorCode);
		map.put("simOperatorName", simOperatorName);
		map.put("simSerial", simSerial);
		
		MyWSAsyncTask callWS = new MyWSAsyncTask(url,map,getApplicationContext())
    		{		
				@SuppressLint("NewApi")
				@Override
				protected void onResultOK(JSONObject JSONresult) 
				{
					
					System.out.println("onResultOK -> JSONresult del PhoneActivity");
					try
					{
						// All five values are read in one try, so a single missing key resets
						// every one of them to "".
						url_img_1 = JSONresult.getString("url_img_1");
						url_img_2 = JSONresult.getString("url_img_2");
						id_call = JSONresult.getString("id_call");
						url_link_1 = JSONresult.getString("url_link_1");
						url_link_2 = JSONresult.getString("url_link_2");
					}
					catch (JSONException e) 
					{
						url_img_1 = "";
						url_img_2 = "";
						id_call = "";
						url_link_1 = "";
						url_link_2 = "";	      
					}
					
					
					Date today = new Date();
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.UK);
					String formattedDate = sdf.format(today);
					String mCallfrom="NO";
					
					// History entry with a trailing comma, which is removed after joining below.
					String jsonItem = "{"+"\"call_to\":"+ "\"" + mPhone +"\"" + "," +
										"\"" + "call_from" + "\":" +  "\"" + mCallfrom + "\"" + "," +
										"call_type" + ":" + "\"" + mCalltype +"\"" + "," +
										"call_date" + ":" + "\"" + formattedDate +"\"" +
										"},";
					
						
					// last_calls holds a JSON array string. Example: "[{A}]" is stripped to "{A}",
					// becomes "{A},{B}," and then "[{A},{B}]"; with no history, "{B}," becomes
					// "[{B}]".
					if (settings.getString("last_calls", "").length()>1) {
					
						jsonStr = settings.getString("last_calls", "").substring(1,settings.getString("last_calls", "").length()-1);
						jsonStr = jsonStr + "," + jsonItem;
						System.out.println(jsonStr);
					} else {
						jsonStr = settings.getString("last_calls", "") + jsonItem;
						System.out.println(jsonStr);
						
					}
					jsonStr = jsonStr.substring(0, jsonStr.length()-1);
					jsonStr = "[" + jsonStr + "]";
					JSONArray lista = new JSONArray(); 
					JSONArray jsonArray = null;
				
					Boolean guardo_lista = false;
					try 
					{
						jsonArray = new JSONArray(jsonStr);
						int len = jsonArray.length();
	
						// Once the list exceeds 25 entries the oldest, index 0, is dropped, one
						// entry per call.
						if (len > 25) { // con más de 25 llamadas se descarta la primera
	
							if (jsonArray != null) {
								for (int i=0;i<len;i++) {
									if (i!=0) {
										lista.put(jsonArray.get(i));
									}
								}
							}
							guardo_lista = true;
						}
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
					}
				
					SharedPreferences.Editor editor = settings.edit();
					// from_call true makes the next onResume unregister SIP and query the server
					// status for id_call.
					editor.putBoolean("from_call", true);
					editor.putBoolean("reload_commercials", true);
					editor.putBoolean("reload_last_calls", true);
					editor.putBoolean("reload_timeremaining", true);
					editor.putString("url_img_1", url_img_1);
					editor.putString("url_img_2", url_img_2);
					editor.putString("id_call", id_call);
					editor.putString("url_link_1", url_link_1);
					editor.putString("url_link_2", url_link_2);
					// If parsing failed, jsonArray is null; the exception is caught and last_calls
					// keeps its previous value while the other keys are still committed.
					try {
						if (guardo_lista) {
							editor.putString("last_calls", lista.toString());
						} else {
							editor.putString("last_calls", jsonArray.toString());
						}
					} catch (NullPointerException e1) {
						e1.printStackTrace();
					}  catch (Exception e1) {
						e1.printStackTrace(); 
					}
					editor.commit();
						    		
				    show_ok(JSONresult);
				    
				    
				    
				    // Watcher for the incoming call: marks is_thread_running true, waits 20 s, and
				    // acts only if the flag is still true, meaning onStop has not run in between.
				    new Thread(){ 
					    public void run(){ 
					           try { 
					        	// marca el hilo de espera de la llamada entrante como activo
					        	SharedPreferences.Editor editor = settings.edit();
					        	editor.putBoolean("is_thread_running", true);
					    		editor.commit();
					    		Log.d("HILO TIME OUT INCOMING CALL", "HILO ACTIVADO");
					           Thread.sleep(Math.round(20*1000));
					           
					           Boolean active = settings.getBoolean("is_thread_running", true);
						   	   if (active) {
					    	       // The Thread object serves only as a Runnable: runOnUiThread
					    	       // calls its run, which runs the inner Runnable on the main
					    	       // thread, so no extra thread starts.
					    	       runOnUiThread(new Thread(new Runnable(){
					    			     public void run(){
					    			    	 
									   		 // from_call is cleared so onResume does not query the
									   		 // status of this unanswered call.
									   		 SharedPreferences.Editor editor = settings.edit();
									   		 editor.putBoolean("from_call", false);
									   		 editor.commit();
										   	 showProgress(false);
										   	 Log.d("HILO TIME OUT INCOMING CALL", "LLAMO AL POPUP");
											 // Type 1 only reports that no call came; other types
											 // first unregister SIP when they are 3 or 4, then
											 // offer a retry as type 1.
											 if (mCalltype.trim().equals("1")) 
											 {
												 LayoutInflater inflater = getLayoutInflater();
												 View dialoglayout = inflater.inflate(R.layout.popup_llamada_norecibida,(ViewGroup) findViewById(R.layout.popup_llamada_norecibida));
													
												 AlertDialog.Builder dialogo = new AlertDialog.Builder(PhoneActivity.this);
											     dialogo.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() 
											     {
											    	@Override
											       	public void onClick(DialogInterface dialog,int which) 
											       	{
											    	  
											       	}
											     });
											
											     dialogo.setView(dialoglayout);
											     dialogo.show();
											     SharedPreferences.Editor ed = settings.edit();
											     ed.putBoolean("is_thread_running", true);
											     ed.commit();
											 } 
											 else 
											 {
												if (mCalltype.trim().equals("3") || mCalltype.trim().equals("4")) 
												{
												    try {
														account.setRegistration(false);
													} catch (Exception e2) {
														e2.printStackTrace();
													}
												}
												
												LayoutInflater inflater = getLayoutInflater();
											    View dialoglayout = inflater.inflate(R.layout.popup_errorllamada,(ViewGroup) findViewById(R.layout.popup_errorllamada));
											  
											    AlertDialog.Builder dialogo = new AlertDialog.Builder(PhoneActivity.this);
											    dialogo.setPositiveButton(R.string.popup_errorllamadasi, new DialogInterface.OnClickListener() 
											    {
											      @Override
											      public void onClick(DialogInterface dialog,int which) 
											      {
													// The retry skips go_to_call and checkGPS and calls
													// goCall straight away with type "1".
													mCalltype = "1";
														
													try 
													{
														mLoginTextView.setText(getString(R.string.connecting_server));
													} 
													catch (NullPointerException e) 
													{
														e.printStackTrace();
													}
								    		   	    catch (Exception e) 
													{
														e.printStackTrace();
													}
														
													showProgress(true);
													goCall();
								    				  
											      }
									    		});
											    dialogo.setNegativeButton(R.string.popup_errorllamadano, new DialogInterface.OnClickListener() 
											    {
											      @Override
												  public void onClick(DialogInterface dialog,int which) 
											      {
													    
											      }
											    });
												
											    dialogo.setView(dialoglayout);
											    dialogo.show();   
											    SharedPreferences.Editor ed = settings.edit();
											    ed.putBoolean("is_thread_running", true);
											    ed.commit();
											 }
					    				 }
								    }));
						   	   }
					       } catch (Exception e) {    
					           e.printStackTrace(); 
					      } 
					   } 
					}.start();
				    
				}
				
				
				@Override
				protected void onResultError(String mErrorMsg) 
				{
	
					System.out.println("onResultError -> mErrorMsg del PhoneActivity");
					
					// An empty error becomes the generic connection message and "SSLError" the SSL
					// message; any other text is shown as received.
					if (mErrorMsg.trim().equals("")) 
					{
						mErrorMsg = getString(R.string.error_connecting_server);
					} 
					else if (mErrorMsg.trim().equals("SSLError")) 
					{
						mErrorMsg = getString(R.string.error_ssl);
					}
					
					showProgress(false);
	    			show_error(mErrorMsg);
				}				
       		}; 
       		
       	callWS.exec();   			
    }

	/**
	 * Linear search over ContactsDataModel.contacts: returns the name of the first contact with a
	 * phone equal to phone after quitaEspacios and trim, or "" when none matches; phone itself is
	 * compared as given.
	 */
	public String getNameFromSpecialChars(String phone) {
		String name="";
		
		for (int i=0;i<ContactsDataModel.contacts.size();i++) {
			Contact contactItem = ContactsDataModel.contacts.get(i);
			
			for (int j=0;j<contactItem.phones().size();j++) {
				Phone phoneItem = contactItem.phones().get(j);
				
				if (quitaEspacios(phoneItem.getPhone()).trim().equals(phone)) {
					name=contactItem.name();
					return name;
				}
			}
		}
		return name;
	}
	
}
