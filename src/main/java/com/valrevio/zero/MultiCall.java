/*
 * Lets the user pick contacts flagged for multi-call and start a conference call to them. On
 * resume, the contact list is taken from one of three places: it is shown as handed over when the
 * screen was opened from the phone picker, synced once through SyncContacts, or restored once from
 * the serialized copy. show_ok then narrows that list to multi-call members for the adapter.
 * Pressing the call button collects the checked numbers into outputStrArr, then runs checkGPS,
 * go_to_call and goMultiCall in that order, which opens WaitingRoom on success. The prefs file
 * app_data carries the token, position and reload flags between these steps.
 */
package com.valrevio.zero;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.core.CommonURLs;
import com.core.MyActivity;
import com.core.MyWSAsyncTask;
import com.valrevio.DataModel.Contact;
import com.valrevio.DataModel.ContactsDataModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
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
public class MultiCall extends MyActivity {
	/**
	 * Application context set in onCreate; checkGPS reads location settings through it, so
	 * checkGPS must not run before onCreate.
	 */
	private Context context;
    private EditText et;

    Button calltoSelecteds;
    ListView myList;
    /**
     * Replaced by show_ok with a new instance over contactsZero; the click handler and the text
     * filter always use whichever instance this field holds at that moment.
     */
    private ValreVioContactsListAdapter adapter;
	/**
	 * Full contact list last passed to show_ok, cleared and refilled on each call.
	 */
	private ArrayList<Contact> activeContact = new ArrayList<Contact>();

    /**
     * Subset of activeContact whose isMemberMultiCall is true; after show_ok this is what the list
     * displays.
     */
    private ArrayList<Contact> contactsZero = new ArrayList<Contact>();
    private boolean first_load = true;
    /**
     * Character code 9 is the tab; each collected number gets "#", tab, "#" appended, so one entry
     * reads like "12345#\t#".
     */
    private char separator = (char) 9;
    /**
     * Lets the serialized contact list load on the second onResume only; later resumes do nothing.
     */
    private boolean one_execute = true;

    private SharedPreferences settings;
    private String mToken;
    private String mCalltype;
    private String GPSlongitud;
    private String GPSlatitud;
    /**
     * Built by the click handler and read by goMultiCall, so goMultiCall needs a click to have run
     * first.
     */
    private List<String> outputStrArr;
	 private String url_img_1;
	 private String url_img_2;
	 private String url_link_1;
	 private String url_link_2;
	 /**
	  * Set by SyncContacts.doInBackground to "OK" or to an error text; onPostExecute does not read
	  * it.
	  */
	 String mErrorMsg;
	 /**
	  * True only when the intent extra "fromphoneadapter" is "si"; onResume then skips syncing.
	  */
	 Boolean ComeFromMultipleSelector=false;
	 boolean callBySIPAuto = false;
	 /**
	  * Contact passed in the intent; show_ok puts it in place of the matching list entry so its
	  * phone choices carry over.
	  */
	 private Contact contactFromVariousPhones;
	 private String idConference;
	 private String idCall;
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_multicall;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  
	  mLoginFormView = findViewById(R.id.contacts_layout_3);
	  // Mode 0 is MODE_PRIVATE; the same "app_data" file is reopened in goMultiCall's success
	  // callback.
	  settings = getSharedPreferences("app_data", 0);
	  GPSlongitud = settings.getString("GPSlongitud", "");
	  GPSlatitud = settings.getString("GPSlatitud", "");
	  mToken = settings.getString("token", "");
	  // Overwritten by go_to_call before every multi-call request, so this stored value is never
	  // sent.
	  mCalltype = settings.getString("calltype", "");
	  myList = (ListView) findViewById(R.id.list_multicall);
	  calltoSelecteds  = (Button) findViewById(R.id.getchoice);
      context = getApplicationContext();
      // Must run before the adapter is built and before onResume calls ContactsDataModel.shared().
      ContactsDataModel.initInstance(context);
      // activeContact is still empty here; the list fills once show_ok swaps in an adapter over
      // contactsZero.
      adapter = new ValreVioContactsListAdapter(context, activeContact);
      myList.setAdapter(adapter);
      
      contactFromVariousPhones = null;
      Bundle extras = getIntent().getExtras(); 
      // Without extras both flags keep their defaults: not from the selector and no contact to
      // swap in.
      if(extras !=null)
      {
          // Precondition: when any extras are present, "fromphoneadapter" must be among them,
          // because its value is trimmed without a null check.
          String fromphoneAdapter = extras.getString("fromphoneadapter");
          contactFromVariousPhones = (Contact) getIntent().getSerializableExtra("contact" );

          adapter.notifyDataSetChanged();      
          
          // Only the exact text "si" (after trimming) sets the flag; any other value clears it.
          if(fromphoneAdapter.trim().equals("si"))
          {
        	  ComeFromMultipleSelector=true;
          }
          else
          {
        	  ComeFromMultipleSelector=false;
          }
      }
      
      calltoSelecteds.setOnClickListener(new View.OnClickListener() {
  		  public void onClick(View v) {
  		    //Read the selected items
        	  int cntChoice = myList.getCount();
    		  outputStrArr = new ArrayList<String>();
              mLoginTextView.setText(R.string.connecting_server);
              showProgress(true); 
              // Walks every row the list reports and keeps only the checked ones.
              for (int i = 0; i < cntChoice; i++) {
                   
            	
                  if(adapter.itemIsChecked(i))
                  {
          			  Contact contatcTtem = adapter.getItem(i);

          			  // A contact with checked phones adds one entry per checked phone, so two
          			  // checked numbers give two entries; a contact with none adds one entry from
          			  // anyPhone.
          			  if (contatcTtem.checkedPhones().size() >= 1) {
              			  
              			  for (int j = 0 ; j < contatcTtem.checkedPhones().size(); j++) {
              				  outputStrArr.add(quitaEspacios(contatcTtem.checkedPhones().get(j))+"#" + String.valueOf(separator) + "#");
              			  }
              			  
            		  } else {
            			  outputStrArr.add(quitaEspacios(contatcTtem.anyPhone()) + "#" + String.valueOf(separator) + "#");
            		  }
                  	                 	  
                  }
              }


              for(int i=0;i<outputStrArr.size();i++)
              {
            	  Log.d("outputStrArr", "------------------------");
            	  try {
            		  Log.d("outputStrArr", outputStrArr.get(i).toString());
            	  } catch (Exception ex) {
            		  Log.d("outputStrArr", "------Exception------" + ex.toString());
            		  ex.printStackTrace();
            	  }
              }
             
              // Runs after the loop, so the selection has already been read before checkAll(false)
              // is applied.
              adapter.checkAll(false);
              // Starts the chain: checkGPS fixes the position settings and calls go_to_call, which
              // calls goMultiCall.
              checkGPS();
  		  }
  		});

      et = (EditText) findViewById(R.id.EditText02);
      
      et.addTextChangedListener(new TextWatcher() {
    	    @Override 
    	    public void afterTextChanged(Editable s) {}

    	    @Override 
    	    public void beforeTextChanged(CharSequence s, int start, 
    	        int count, int after) {
    	    }

    	    @Override 
    	    public void onTextChanged(CharSequence s, int start, 
    	        int before, int count) {
    	        // Each keystroke filters the current adapter by the full typed text.
    	        adapter.getFilter().filter(s.toString()); 
    	    }

    	}); 
      
	  final View activityRootView = findViewById(R.id.multicall_layout_1);
	  activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	       @Override
	       public void onGlobalLayout() {
	           Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_multicallactivity);
	           // Example: root height 1920 and layout height 1100 give 820, so the toolbar is
	           // hidden; equal heights give 0 and it shows again.
	           int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
	           if (heightDiff > 100) { // Si el alto de la pantalla menos el alto de la vista es mayor a 100 px, se detecta el teclado :)
	        	   toolbar.setVisibility(View.GONE);
	           }else{
	        	   toolbar.setVisibility(View.VISIBLE);
	           }
	        }
	  });
	}
	
	@SuppressLint("NewApi")
	protected void onResume() {
		super.onResume();
		
        // Picker case: shows ContactsDataModel.contacts as is on every resume, with no sync.
        if(ComeFromMultipleSelector){
        	Log.d("vengo del contact detail multicall no hago nada","vengo del contact detail multicall no hago nada");
	        ContactsDataModel.shared();
	    	show_ok(ContactsDataModel.contacts);
        }else{
	        // Execute sync contacts only on first run.
	        if (first_load) {
	        	
	            showProgress(true);
                mLoginTextView.setText(R.string.synchronizing_contacts_first);

	        	// From HONEYCOMB on, the thread pool is used so the sync does not wait behind
	        	// other tasks on the default serial executor.
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	            	new SyncContacts().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        	} else {
	        		new SyncContacts().execute((Void) null);
	        	}
	            
	        	// Cleared right after starting the sync, so later resumes never sync again from
	        	// here.
	        	first_load = false;
	        	
	        // Load users from local preferences instead of sync, only once.
	        } else if (one_execute) {
	        	
	        	// Only restores while reload_contacts is still true; a successful sync sets it
	        	// false, so in that case this branch shows nothing new.
	        	if (settings.getBoolean("reload_contacts", true)) {
		        	show_ok(ContactsDataModel.shared().getContactsSerialized("contactsserialized", context));
	        	}
	        	
	        	// Cleared whether or not the restore ran, so this branch runs at most once.
	        	one_execute = false;
	        }
        }
  
	}
	
	/**
	 * Runs the contact sync off the UI thread: it loads phone contacts and, while reload_contacts
	 * is true, posts the phone list to the sync endpoint through a client built on the bundled
	 * keystore; the result list is stored in prefs, and onPostExecute then shows
	 * ContactsDataModel.contacts whether or not the post succeeded.
	 */
	public class SyncContacts extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Passed to loadPhoneContacts; only syncZeroContacts sets it true.
		 */
		public Boolean force_reload = false;
		public Boolean hide_progress = true;

		@Override
		protected Boolean doInBackground(Void... params) {
	        // Runs whether or not the network step below happens.
	        ContactsDataModel.shared().loadPhoneContacts(force_reload);
	        
	    	// When reload_contacts is false, the network step is skipped and the task returns
	    	// false.
	    	if (settings.getBoolean("reload_contacts", true)) {
				
	        	// Parametros de conexión HTTP
				HttpParams params2 = new BasicHttpParams();
				HttpProtocolParams.setVersion(params2, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params2, "UTF-8");
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				// This call sits outside the try below, so an AssertionError from
				// newSslSocketFactory leaves doInBackground uncaught.
				schemeRegistry.register(new Scheme("https", newSslSocketFactory(), 443));
				ClientConnectionManager ccm = new ThreadSafeClientConnManager(params2, schemeRegistry);
				HttpClient httpclient = new DefaultHttpClient(ccm, params2);
		
				// Fijamos el pseudo-useragent de valrevio
				String userAgent = System.getProperty("http.agent");
				// String.valueOf turns a missing http.agent into the text "null". The result looks
				// like "<agent> ValreVio/<versionName> Version/<versionCode>".
				userAgent = (new StringBuilder(String.valueOf(userAgent))).append(" ValreVio/").append(CommonURLs.versionName).append(" Version/").append(CommonURLs.versionCode).toString();
				// "http.useragent" is the HttpClient parameter name for the User-Agent header.
				httpclient.getParams().setParameter("http.useragent", userAgent);
				
				HttpPost httppost = new HttpPost(CommonURLs.URL_SYNC_USERS);
			
				try {
				        
						// Parámetros de envío
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						// The key is the md5 of a fixed seed text, together with the session token
						// below.
						nameValuePairs.add(new BasicNameValuePair("private_key", md5("PRIVATE_KEY_SEED")));
						nameValuePairs.add(new BasicNameValuePair("token", mToken));
						// Read after loadPhoneContacts has run above.
						nameValuePairs.add(new BasicNameValuePair("phone_list", ContactsDataModel.UsersList));
						// getISO3Language gives a three-letter code such as "eng"; if it throws
						// MissingResourceException, the final catch reports error_ssl.
						String language = Locale.getDefault().getISO3Language();
				        if (language == null) language = "";
						nameValuePairs.add(new BasicNameValuePair("language", language));
				        
						// Envío
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
	
						// Recepción
						HttpResponse httpresponse = httpclient.execute(httppost);
						HttpEntity resEntity = httpresponse.getEntity();
				        String jsonString = EntityUtils.toString(resEntity);
				        
						// A body that is not JSON, or has no "status" object, throws JSONException
						// and reports error_connecting_server.
						JSONObject jsonObject = new JSONObject(jsonString);			
						JSONObject status = jsonObject.getJSONObject("status");
						
						// Sin errores
						if (status.getInt("error") == 0) {
	
							// Extraigo resultados
							JSONArray JSONresult = jsonObject.getJSONArray("result");
							
							// Guardo la lista de usuarios y desactivo la recarga
					        SharedPreferences.Editor editor = settings.edit();
					        // Raw JSON array text of the result, which onPostExecute reads back
					        // from the same key.
					        editor.putString("valrevio_users_list_multicall", JSONresult.toString());
					        // Stops further syncs until syncZeroContacts sets the flag true again.
					        editor.putBoolean("reload_contacts", false);
					        editor.commit();
							
					        mErrorMsg = "OK";
					        return true;
						} else {	
							mErrorMsg = status.getString("msg");
						}
						
				} catch (JSONException e) {
					// The specific catches all map to the generic connection error; anything else,
					// including runtime exceptions, falls to the last catch and reports error_ssl.
					mErrorMsg = getString(R.string.error_connecting_server);
				} catch (UnsupportedEncodingException e) {
					mErrorMsg = getString(R.string.error_connecting_server);
				} catch (ClientProtocolException e) {
					mErrorMsg = getString(R.string.error_connecting_server);
				} catch (IOException e) {
					mErrorMsg = getString(R.string.error_connecting_server);
				} catch (Exception e) {
					mErrorMsg = getString(R.string.error_ssl);
				}
	        }
			
			// Reached both when the network step is skipped and when it fails.
			return false;
		}
		
		@Override
		protected void onPostExecute(final Boolean x) {
			
			// hide_progress defaults to true and nothing in this class changes it.
			if (hide_progress) showProgress(false);
			
            // Empty string when no sync has ever stored a result.
            ValrevioUsersMulticall = settings.getString("valrevio_users_list_multicall", "");
            
            ContactsDataModel.shared();
			// Shown regardless of the result flag x, so a failed sync still lists the phone
			// contacts.
			show_ok(ContactsDataModel.contacts);
		}
		
	    /**
	     * Crea la fábrica de sockets SSL con el almacén de confianza guardado que corresponde a la versión de Android.
	     */
	    private SSLSocketFactory newSslSocketFactory() {
	        try {
	            KeyStore trusted = KeyStore.getInstance("BKS");
	            InputStream in;
	            // Up to ICE_CREAM_SANDWICH the older keystore resource is used; newer versions use
	            // mykst_new.
	            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
	                in = getApplicationContext().getResources().openRawResource(R.raw.mykst);
	            else 
	                in = getApplicationContext().getResources().openRawResource(R.raw.mykst_new);
	            try {
	                // Loads the BKS store from the raw resource with its fixed password.
	                trusted.load(in, "YOUR_KEYSTORE_PASSWORD".toCharArray());
	            } finally {
	                // The stream is closed even when loading fails.
	                in.close();
	            }

	            SSLSocketFactory sf = new SSLSocketFactory(trusted);
	            // Certificates must match the host name strictly, in addition to coming from the
	            // loaded store.
	            sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
	            return sf;
	        } catch (Exception e) {
	            // Any failure while building the factory is wrapped in an AssertionError.
	            throw new AssertionError(e);
	        }
	    }
	}
	
	/**
	 * Fills activeContact and contactsZero anew, so a second call lists each contact once.
	 */
	public void show_ok(ArrayList<Contact> ContactsL) {
		activeContact.clear();
		contactsZero.clear();
   	
		// Each entry whose trimmed anyPhone and trimmed name equal the passed contact's values is
		// replaced by that contact at the same index, so the size stays the same; the passed list
		// itself is changed, so the swap stays in ContactsDataModel.contacts when that list is
		// passed.
		if(contactFromVariousPhones!=null){
	   		for(int i=0; i<ContactsL.size();i++){
					if(ContactsL.get(i).anyPhone().trim().equals(contactFromVariousPhones.anyPhone())&&ContactsL.get(i).name().trim().equals(contactFromVariousPhones.name())){
						ContactsL.remove(i);
						ContactsL.add(i, contactFromVariousPhones);
					}
	   		}
   	    }
    	   	
		activeContact.addAll(ContactsL);
    	// Keeps only multi-call members, in list order.
    	for (int i = 0; i < activeContact.size(); i++) {
	    	if (activeContact.get(i).isMemberMultiCall()) {
	    		contactsZero.add(activeContact.get(i));
	    	}
    	}
    	
        // A fresh adapter is set, so any text filter typed earlier no longer applies.
        adapter = new ValreVioContactsListAdapter(getApplicationContext(),contactsZero);
        
        if (adapter != null) myList.setAdapter(adapter);
    }
	
	public void go_to_call() {
    	// A spinner1 value of 1, or no value, means calculateLatency decides whether to use VoIP;
    	// any other value forces VoIP.
    	if (settings.getInt("spinner1", 1) == 1) {		
	    	// Buscamos la latencia VoIP...
	    	callBySIPAuto = calculateLatency();
    	} else {	
    		// Llamada forzada POR VoIP
    		callBySIPAuto = true;
    	}
    	
    	// Realizo llamada por VoIP o por Telefonica?
    	if (callBySIPAuto) {
    		// VoIP
			mCalltype ="6";
    		Log.d("CallType: ", mCalltype);
			// Registro SIP
			PhoneActivity a = new PhoneActivity();
			// SIP registration is requested before the call request when VoIP is chosen.
			a.SIPregister(getApplicationContext());

    	} else {
    		// Telefonica
			mCalltype ="5";
    		Log.d("CallType: ", mCalltype);
    	}
    	
   	
		// Runs for both call types.
		goMultiCall();
    }
	
	public void goMultiCall(){

	      // Entries are joined with no extra separator, e.g. "111#\t#" and "222#\t#" give
	      // "111#\t#222#\t#".
	      String phone = "";
		for(int i=0;i<outputStrArr.size();i++){
			phone = phone + outputStrArr.get(i);
		}
		
		
		try {
			// Removes every occurrence of the text "null", e.g. "null#\t#" becomes "#\t#".
			phone=phone.replace("null", "");
		}catch(Exception e){
			e.printStackTrace();
		}
		 

		 try {
			// Pauses the calling thread for 1500 ms before the position is read.
			Thread.sleep(1500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		} 

        // Read again because checkGPS may have just written fixed coordinates.
        GPSlongitud = settings.getString("GPSlongitud", "");
        GPSlatitud = settings.getString("GPSlatitud", "");
        String url = CommonURLs.URL_MULTICALL;
        HashMap<String, String> params = new HashMap<String, String>();
        
        params.put("token",mToken);
        params.put("calltype", mCalltype);
        params.put("longitude", GPSlongitud);
        params.put("latitude", GPSlatitud);
		 

	    params.put("phone_list", phone);
	        
	    // MyWSAsyncTask sends params to the multi-call URL; exec starts it, and one of the two
	    // callbacks below handles the reply.
	    new MyWSAsyncTask(url, params, getApplicationContext() ) {

    		@Override
    		protected void onResultOK(JSONObject JSONresult) 
    		{
    			System.out.println("onResultOK -> JSONresult del MultiCall");
    			JSONArray usersList = null; 
    			try {

					// All six keys are read in one try, so a missing key stops the later reads; if
					// it comes before "members", usersList stays null.
					idConference = JSONresult.getString("id_conference");
					
					idCall = JSONresult.getString("id_call");

					url_img_1 = JSONresult.getString("url_img_1");
			        url_img_2 = JSONresult.getString("url_img_2");
			        url_link_1 = JSONresult.getString("url_link_1");
			        url_link_2 = JSONresult.getString("url_link_2");
			        
					// "members" holds a JSON array as text, so it is parsed a second time.
					String room = JSONresult.getString("members"); 
					usersList = new JSONArray(room);
	
				} catch (JSONException e) {
					e.printStackTrace();
				}
    			showProgress(false);

    			try {
    			
				settings = getSharedPreferences("app_data", 0);
	              SharedPreferences.Editor editor = settings.edit();
	          
	              // Flags and call data are saved before WaitingRoom starts, so it can read them
	              // from prefs as well as from the extras.
	              editor.putBoolean("invite_to_multiconf",false);
	              editor.putString("id_call", idCall);
				  editor.putBoolean("from_call",true);
				  editor.putBoolean("reload_commercials", true);
				  editor.putBoolean("reload_timeremaining", true);
				  editor.putString("url_img_1",url_img_1); //url_img_1
				  editor.putString("url_img_2",url_img_2); //url_img_2
				  editor.putString("url_link_1",url_link_1); //url_link_1
				  editor.putString("url_link_2",url_link_2); //url_link_2
           
	              editor.commit();
	              
	              Intent intent_multi = new Intent(getApplicationContext(), WaitingRoom.class);
	    	      // If "members" was not parsed, usersList is null and this throws. The catch
	    	      // below then shows the connection error instead of starting WaitingRoom.
	    	      intent_multi.putExtra("room", usersList.toString());
	      	      intent_multi.putExtra("id_conference", idConference);
				  intent_multi.putExtra("id_call", idCall);
                  intent_multi.putExtra("url_img_1",url_img_1);
                  intent_multi.putExtra("url_img_2",url_img_2);
                  intent_multi.putExtra("url_link_1",url_link_1);
                  intent_multi.putExtra("url_link_2",url_link_2);

				  startActivity(intent_multi);
    			
    			} catch (Exception e) {
    				e.printStackTrace();
    				// Any failure here shows the connection error instead of opening WaitingRoom.
    				show_error(getString(R.string.error_connecting_server));
    		    }    	           
    		}    		
    		
    		@Override
    		protected void onResultError(String mErrorMsg) 
    		{
    			System.out.println("onResultError -> mErrorMsg del MultiCall");
				showProgress(false);
    			// An empty server message is replaced by the generic connection error.
    			if(mErrorMsg.trim().equals(""))
    			   mErrorMsg = getString(R.string.error_connecting_server);
    			
    			show_error(mErrorMsg);
    		}
    	}.exec();
	
	} 
	
    public void syncZeroContacts(View v) {
    	
    	// Forzar recarga de contactos / sincronizar contactos.
    	SharedPreferences.Editor editor = settings.edit();
        // Without this flag doInBackground would skip the network step.
        editor.putBoolean("reload_contacts", true);
        editor.commit();
    	mLoginTextView.setText(R.string.synchronizing_contacts);
        showProgress(true);
        // Empties both lists and refreshes the current adapter so the list is blank while the sync
        // runs.
        activeContact.clear();
        contactsZero.clear();
        adapter.notifyDataSetChanged();
		mLoginTextView.setText(R.string.synchronizing_contacts);
		
		showProgress(true);
    	SyncContacts Sync = new SyncContacts();
	    // Makes loadPhoneContacts reload the phone contacts.
	    Sync.force_reload = true;
		// Plain execute uses the default executor, unlike the thread-pool start in onResume.
		Sync.execute((Void) null);
    }
   
	public void checkGPS(){
	
		// An empty mode means location is off; any non-empty value counts as on.
		String mode = "";
	    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
	    	
    		// Before KITKAT, the allowed-providers setting is used as is; an empty value means no
    		// provider.
    		mode = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
	    	
	    } else {
        	
	        // If the setting is not found, locationMode keeps this value, matches none of the
	        // constants below, and mode ends up empty.
	        int locationMode = 998;
	        try {
				locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
	    	
	    	if (locationMode == Settings.Secure.LOCATION_MODE_OFF) {
	    		System.out.println("Secure.LOCATION_MODE_OFF");
	    		mode = "";
	    	} else {
	    		
	    		if (locationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY) {
		    		System.out.println("Secure.LOCATION_MODE_SENSORS_ONLY");
		    		mode = "solo_gps";
	    		} else {
	    			
	    			if (locationMode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING) {
			    		System.out.println("Secure.LOCATION_MODE_BATTERY_SAVING");
			    		mode = "battery_saving";
	    			} else {
	    				
	    				if (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
			    			System.out.println("Secure.LOCATION_MODE_HIGH_ACCURACY");
			    			mode = "gps,nework";
	    				} else {
	    					System.out.println("algún error in checkgps");
	    					mode = "";
	    				}	
	    			}	    			
	    		}	    		
	    	}
	    }
	
		// Si no tengo el GPS de Android activado
		if (mode == null || mode.equals("")) {
			
			// With location off, a fixed coordinate pair and a zero time are stored so the request
			// always has a position, and then the call goes ahead.
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("GPSlongitud", "39.124989");
			editor.putString("GPSlatitud", "-43.426892");
            editor.putString("GPShora", "00:00:00");

			editor.commit();
			
			go_to_call();
			
		} else {
		
			// The mode check above only reads the setting; this service gives the live provider
			// states used below.
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			
		    // Si el gps o el network están disponibles continuo	
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				// Si solo el network está disponible
		    	if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				    
					// Network only: the same fixed coordinates are stored and the call goes ahead.
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("GPSlongitud", "39.124989");
					editor.putString("GPSlatitud", "-43.426892");
		            editor.putString("GPShora", "00:00:00");

					editor.commit();

				    go_to_call();
				    
		    	} else {
		    		
		    		// Si hay gps pero no network no detecto la localización con mucha precisión...
		    		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
		    			
		    			// GPS only: the same fixed coordinates are stored and the call goes ahead.
		    			SharedPreferences.Editor editor = settings.edit();
						editor.putString("GPSlongitud", "39.124989");
						editor.putString("GPSlatitud", "-43.426892");
			            editor.putString("GPShora", "00:00:00");

						editor.commit();

				    	go_to_call();	
				    	
		    		} else {
						// Si hay gps y network lo normal
			    		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			    			
				            // These locals hide the fields of the same names; the values logged by
				            // the GPS service are checked here.
				            String GPSlongitud = settings.getString("GPSlongitud", "");
			                String GPSlatitud = settings.getString("GPSlatitud", "");	 
			    			
			                // With both providers on but no logged position, the call is refused
			                // and the GPS service is restarted.
			                if (GPSlongitud.trim().equals("") || GPSlatitud.trim().equals("")) {
			    				
				    			// No permitir llamar sin posición; se reinicia el servicio GPS.
								show_error(getString(R.string.gps_active_no_position)); 
								
					            try
					            {
					            	System.out.println("--------Paro el servicio GPSLoggerService");
					            	// Stop, a 100 ms wait, then start, so the service begins a
					            	// fresh run.
					            	stopService(new Intent(getApplicationContext(), GPSLoggerService.class));
					            	
					            	System.out.println("--------Espero 100 milisegundos");
									Thread.sleep(100);
										
									System.out.println("--------Inicio el servicio GPSLoggerService");
					    			startService(new Intent(getApplicationContext(), GPSLoggerService.class));

					            } catch (InterruptedException e) {
					            	System.out.println("--------InterruptedException");
					            	e.printStackTrace();
					            }  
					            catch (IllegalArgumentException i) {
					            	System.out.println("--------IllegalArgumentException");
					            	i.printStackTrace();
					            } 
					            catch (Exception e) {
					            	System.out.println("--------InterruptedException");
					            	e.printStackTrace();
					            } 
					            
				            } else {		    			 
				    		    go_to_call();
			                }     
			    			
			    		} else {
			    			
			    			// This fallback stores coordinates but not GPShora.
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
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and routed to onBackPressed, so the default key handling never
        // runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onBackPressed() {
      // super.onBackPressed is not called, so this activity is not finished; PhoneActivity opens
      // on top of it.
      Intent i = new Intent(this, PhoneActivity.class);
      startActivity(i);
    }

}
