/*
 * Shows a list of commercials fetched from a web service, caches it as JSON in the "app_data"
 * preferences, and starts a phone call when the promo button is pressed. onResume chooses between
 * opening ShowAds after a call, reloading the list, or rebuilding it from the cached JSON. onPause
 * saves the scroll position, and show_ok restores it. The button runs checkGPS, which stores a
 * default position or uses one already stored; go_to_call then measures latency to choose call
 * type "3" (SIP) or "1", may register the SIP account, and goCall posts the call request. pjsua2
 * events arrive through the notify methods as Messages handled on the main thread, while the
 * preference flags from_call, reload_commercials, is_thread_running and call_received coordinate
 * the steps across activities and background threads.
 */
package com.valrevio.zero;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.core.CommonURLs;
import com.core.MyActivity;
import com.core.MyChatActivity;
import com.core.MyDWAsyncTask;
import com.core.MyDisconnectXMPPAsyncTask;
import com.core.MyWSAsyncTask;

import edu.mit.mobile.android.imagecache.ImageCache;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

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
 * Acts both as the screen and as the pjsua2 observer: the notify methods wrap each event in a
 * Message for the handler field, and because this class is also the Handler.Callback, every event
 * ends up in handleMessage.
 */
@SuppressLint("NewApi")
public class Commercials extends MyActivity implements Handler.Callback, MyAppObserver{
	
	
	private ListView mListView;
	private CommercialsListAdapter adapter;
	private SharedPreferences settings;
	/**
	 * mToken is read once in onCreate and sent with every request. The url, id_call and link
	 * fields are filled by goCall's success handler and then read by show_ok_promo, so they must
	 * be set before that call.
	 */
	private String mToken, url_img_1, url_img_2,id_call,url_link_1,url_link_2;
	private View mEmptyStatusView;
	private TextView mErrorView;
	private String mCalltype;
	private Button get_promo_btn;
	/**
	 * The handler is built on the thread that constructs the activity, with this as callback, so
	 * all messages sent to it run handleMessage on that thread.
	 */
	final Handler handler = new Handler(this);
	private ImageCache mCache;
	private Context context;

	/**
	 * These static fields are shared with other screens. app is taken from PhoneActivity when it
	 * already exists. currentCall is set only when an incoming call is answered and is cleared on
	 * disconnect. lastRegStatus holds the latest text built by notifyRegState and decides what
	 * SIPregister does.
	 */
	public static MyApp app = null;
	public static MyCall currentCall = null;  //Apunta a la llamada entrante
	public static MyAccount account = null;
	public static AccountConfig accCfg = null;
	public static String lastRegStatus = "";
	/**
	 * The rows are kept in the same order as account.buddyList, so the BUDDY_STATE handling can
	 * update a row by the buddy's index.
	 */
	ArrayList<Map<String,String>> buddyList;
	private SimpleAdapter buddyListAdapter;
	
	/**
	 * go_to_call resets this to false and sets it only when both judged latency probes are fast.
	 */
	boolean callBySIPAuto = false; //Indica si llamaremos por SIP o al móvil en función de la latencia
	public boolean inBackground; //Indica si la app está en background o no
	
	public boolean first = true;
	
	/**
	 * Working text for the last_calls history while goCall rebuilds it.
	 */
	private String jsonStr = "";

	/**
	 * Opens CallActivity through the application context. A context that is not an activity needs
	 * FLAG_ACTIVITY_NEW_TASK to start an activity.
	 */
	private void showCallActivity() {
		Intent it = new Intent("show.my.callactivity");
		it.setComponent(new ComponentName(getPackageName(), CallActivity.class.getName()));
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApplicationContext().startActivity(it);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_commercials;
	}

	/**
	 * These are the "what" codes of the handler's messages. handleMessage also treats a what of 0,
	 * which is not listed here, as a request to tear everything down.
	 */
	public class MSG_TYPE
	{
	    public static final int INCOMING_CALL = 1;
	    public static final int CALL_STATE    = 2;
	    public static final int REG_STATE     = 3;
	    public static final int BUDDY_STATE   = 4;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings = getSharedPreferences("app_data",MODE_PRIVATE);
		mToken = settings.getString("token", "");

		// Reuses the form view from MyActivity as the list, so the layout's form view must be a
		// ListView or this cast throws.
		mListView = (ListView)mLoginFormView;
		mEmptyStatusView = findViewById(R.id.empty_status);
		mErrorView = (TextView)findViewById(R.id.errorText);
		get_promo_btn = (Button)findViewById(R.id.getpromo);

		// The application context is kept for the image cache, the banner downloads and the
		// settings lookups in checkGPS.
		this.context = this.getApplicationContext();
		mCache = ImageCache.getInstance(this.context);
		mCache.setCompressFormat(Bitmap.CompressFormat.PNG);

		// permitAll disables StrictMode thread checks on API 10 and above, so the blocking
		// reachability probes that go_to_call makes on the main thread are not flagged.
		if (android.os.Build.VERSION.SDK_INT > 9) {
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}

		//Desconectamos la conexión XMPP
		new MyDisconnectXMPPAsyncTask(){
    	    @Override
    	    protected void onResultOK() {
    			try{
    				if (MyChatActivity.connection.isConnected()){
    					MyChatActivity.connection.disconnect();
    					MyChatActivity.connection = null;
    				}
    			}catch(Exception e){}
    		}
    	}.exec();


		// Each list item is a JSONObject from CommercialsListAdapter. A tap stores its banners and
		// links, starts downloading the banners, and opens ShowAds. If any of the four keys is
		// missing, getString throws and both links are reset to "". Any banner URL written before
		// the failure stays in the editor, and ShowAds still opens.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,
					long arg) {
				JSONObject contact = (JSONObject)mListView.getAdapter().getItem(position);

				if (contact != null){

					SharedPreferences.Editor editor = settings.edit();

					try {
						editor.putString("url_img_1", contact.getString("banner_1"));
						editor.putString("url_img_2", contact.getString("banner_2"));

						editor.putString("url_link_1", contact.getString("url_link_1"));
						editor.putString("url_link_2", contact.getString("url_link_2"));

						HashMap<String, String> map2 = new HashMap<String, String>();
						map2.put("url_img_1", contact.getString("banner_1"));
						map2.put("url_img_2", contact.getString("banner_2"));

						// Pre-loads both banners into mCache so ShowAds can draw them.
						new MyDWAsyncTask(map2, mCache, context, null, null).exec();

					} catch (Exception e) {
						editor.putString("url_link_1", "");
						editor.putString("url_link_2", "");
					}
					// commit writes synchronously, so ShowAds reads the new values when it starts.
					editor.commit();

					Intent i = new Intent( getApplicationContext(), ShowAds.class );
					startActivity(i);
				}

			}
		});

		get_promo_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The call flow always starts from the location check.
				checkGPS();
			}
		});

		
		// Validate context
        app = PhoneActivity.app;
        // Reuses the pjsua2 app already created by PhoneActivity. Only when none exists is a new
        // one created and initialised with the files directory.
        if (app == null) {
        	
        	app = new MyApp();
            
        	// Debuggable builds wait 5 seconds on this thread before initialising pjsua.
        	if ((this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ignore) {}
            }
        	// Initialize pjsua!
            app.init(this, getFilesDir().getAbsolutePath());        	
        	
        }
        
        // With no accounts yet, creates a placeholder account with id sip:localhost and ICE on.
        // SIPregister later writes the real identity into this same accCfg.
        if (app.accList.size() == 0) {

            accCfg = new AccountConfig();
            accCfg.setIdUri("sip:localhost");

            accCfg.getNatConfig().setIceEnabled(true);         
        
           account = app.addAcc(accCfg);
        } else {
        	            
            account = app.accList.get(0);
            accCfg = account.cfg;
        } 
        
      //Prepare buddy list
        buddyList = new ArrayList< Map<String,String> >();
        // Builds one uri/status row for each buddy, in account order.
        for(int i=0; i < account.buddyList.size(); i++){
        	buddyList.add(putData(account.buddyList.get(i).cfg.getUri(), 
        				  account.buddyList.get(i).getStatusText()));
        }
                
        // Maps the row keys "uri" and "status" to the two text lines of simple_list_item_2.
        String[] from = new String[] {"uri", "status"};
        buddyListAdapter = new SimpleAdapter(this, buddyList,
                android.R.layout.simple_list_item_2,
                from, new int[] {android.R.id.text1, android.R.id.text2});
        
        

	}

	/**
	 * Wraps one buddy as a row map with keys "uri" and "status".
	 */
	private HashMap<String, String> putData(String uri, String status){
    	HashMap<String, String> item = new HashMap<String, String>();
    	item.put( "uri", uri );
    	item.put( "status", status );
        return item;
    }

	@Override
	protected void onResume() {
		super.onResume();

		// from_call is set by goCall after a successful call request. It is consumed once here and
		// reset to false, so only the first resume after a call opens ShowAds.
		if (settings.getBoolean("from_call", false)){

			showProgress(false);

			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("from_call", false);
			editor.commit();

			Intent i = new Intent( getApplicationContext(), ShowAds.class );
			startActivity(i);
			showProgress(false);

		} else {
			// Defaults to true, so the first resume loads from the server. load_commercials clears
			// the flag after a success, and goCall sets it again after each call.
			if (settings.getBoolean("reload_commercials", true)){
				
				load_commercials();
				
			} else {
				// Treats "" and "[]" alike as an empty list. Cached text that does not parse goes
				// to show_error.
				String commercials = settings.getString("commercials", "");
				if (commercials.trim().equals("[]") || commercials.trim().equals("")){
					show_empty();
				} else {
					try {
						JSONArray jsonComm = new JSONArray(commercials);
						show_ok(jsonComm);
					} catch (JSONException e) {
						show_error(getString(R.string.error_unknown));
					}
				}
			}
		}
		
		
	}

	public void show_empty() {

		// show is fixed at true, so this always fades the empty view in and the list out.
		final boolean show = true;

		// On API 13 and above both views are animated over the short animation time, and each
		// listener sets the final visibility when its animation ends. Older versions switch
		// visibility at once.
		if (android.os.Build.VERSION.SDK_INT >= 13){

			// Show the empty status view and hide the list.

			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			mEmptyStatusView.setVisibility(View.VISIBLE);
			mEmptyStatusView.animate().setDuration(shortAnimTime).alpha(
					show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mEmptyStatusView.setVisibility(show ? View.VISIBLE
									: View.GONE);
						}
					});

			mLoginFormView.setVisibility(View.VISIBLE);
			mLoginFormView.animate().setDuration(shortAnimTime).alpha(
					show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mLoginFormView.setVisibility(show ? View.GONE
									: View.VISIBLE);
						}
					});
		} else {

			mEmptyStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		//Guardamos la posición del scroll para recuperarla en show_ok()
		
		int index = mListView.getFirstVisiblePosition();
		View v = mListView.getChildAt(0);
		int i = (v == null) ? 0 : v.getTop();
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("commercials_index", index);
		editor.putInt("commercials_top", i);
		editor.commit();
		

	}
	
	
	
	@Override
	protected void onStop() {
		super.onStop();
		
		SharedPreferences.Editor editor = settings.edit();
		// Clearing this flag makes the 20-second timeout thread started in goCall skip its UI work
		// when it wakes after this screen has stopped.
		editor.putBoolean("is_thread_running", false);
		editor.commit();

		Log.d("isbg", "ONSTOP Commercials");

	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean result=true;
	    // The back key is consumed and routed to onBackPressed; every other key goes to the
	    // superclass.
	    if(keyCode==KeyEvent.KEYCODE_BACK) {
	       onBackPressed();
	    }
	    else{
	        result= super.onKeyDown(keyCode, event);
	    }
	    return result;
	}
	/**
	 * Back opens PhoneActivity instead of finishing this activity, because super.onBackPressed is
	 * not called.
	 */
	@Override
	public void onBackPressed() {

		Intent i = new Intent( this, PhoneActivity.class );
		startActivity(i);
	}
	
	private void load_commercials(){
		
		mErrorView.setText("");
		
		// The progress text is best effort; any exception, such as a missing text view, is
		// ignored.
		try{mLoginTextView.setText(getString(R.string.connecting_server));
		} catch (NullPointerException e){
			
		} catch (Exception e) {
		}

		showProgress(true);

		// Requests the first page of up to 20 entries, starting at offset 0.
		String url= CommonURLs.URL_GET_LAST_CALLS;

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("token", mToken);
		map.put("pagesize", "20");
		map.put("offset", "0");

		new MyWSAsyncTask(url, map, getApplicationContext()){
			@Override
			protected void onResultOK(JSONObject JSONresult) {
				
				System.out.println("onResultOK -> JSONresult del get_last_calls en Commercials");
				
				JSONArray jsonArray = null;
				try {

					// On success the array is cached, the reload flag is cleared, and the saved
					// scroll position is reset to the top for the fresh list. If "result" is
					// missing, the exception is only printed, jsonArray stays null and the empty
					// view is shown with the preferences unchanged.
					jsonArray = JSONresult.getJSONArray("result");

					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("reload_commercials", false);
					editor.putString("commercials", jsonArray.toString());
					editor.putInt("commercials_index", 0);
					editor.putInt("commercials_top", 0);
					editor.commit();



				} catch (Exception e) {
					e.printStackTrace();
				}
				
				showProgress(false);

				// A null array and an empty "[]" both count as no commercials.
				if (jsonArray == null || jsonArray.toString().trim().equals("[]")){
					show_empty();
				} else {
					show_ok(jsonArray);
				}

			}

			@Override
			protected void onResultError(String mErrorMsg) {

				System.out.println("onResultError -> mErrorMsg del get_last_calls en Commercials");
				
				// On a request error the last cached list is shown, using the same rules as
				// onResume.
				showProgress(false);

				//Si da error, sacamos el array de last calls anterior o ninguno si vacío o nulo

				String commercials = settings.getString("commercials", "");
				if (commercials.trim().equals("[]") || commercials.trim().equals("")){
					show_empty();
				} else {
					try {
						JSONArray jsonComm = new JSONArray(commercials);
						show_ok(jsonComm);
					} catch (JSONException e) {
						show_error(getString(R.string.error_unknown));						
					}

				}

			}
		}.exec();


	}

	public void show_ok(JSONArray results) {

		// A new adapter is built on each call, and then the scroll position saved by onPause, or
		// reset by load_commercials, is restored.
		adapter = new CommercialsListAdapter(getApplicationContext(), results);
		mListView.setAdapter(adapter);
		
		int index = settings.getInt("commercials_index", 0);
		int top = settings.getInt("commercials_top", 0);
		
		mListView.setSelectionFromTop(index, top);

	}

	/**
	 * Overrides the MyActivity version with an empty body, so callers in this class display no
	 * message and must hide the progress view themselves.
	 */
	@Override
	public void show_error(String msg) {
		
	}
	
	@SuppressLint("InlinedApi")
	public void checkGPS(){
		
		// Below KitKat this holds the comma list from LOCATION_PROVIDERS_ALLOWED, which may be
		// null. From KitKat on it holds a label for the location mode. Later code only checks
		// whether the value is null or empty.
		String locationProviders = "";
		
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
			
			locationProviders = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			
		}
		else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			
			// This start value matches none of the four mode constants, so a missing setting ends
			// in the final else branch with no providers.
			int locationMode = 998;

			try {
				locationMode = Settings.Secure.getInt(context.getContentResolver(), 
			    			Settings.Secure.LOCATION_MODE);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
			
			if(locationMode == Settings.Secure.LOCATION_MODE_OFF){
				
				System.out.println("Secure.LOCATION_MODE_OFF");
				
				locationProviders="";					
				
			}else if (locationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY){
				
				System.out.println("Secure.LOCATION_MODE_SENSORS_ONLY");
				
				locationProviders="solo_gps";	

			}else if (locationMode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING){
				
				System.out.println("Secure.LOCATION_MODE_BATTERY_SAVING");
				
				locationProviders="battery_saving";	

			}else if (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY){				
				
				System.out.println("Secure.LOCATION_MODE_HIGH_ACCURACY");
				
				locationProviders="gps,nework";	
				
			}else{
				
				System.out.println("algún error in checkgps");
				
				locationProviders = "";
				
			}
			
		}
		
       
        // With location off or unknown, a default position and the time "00:00:00" are stored and
        // the call goes ahead.
        if (locationProviders == null || locationProviders.equals("")){
        	
        	SharedPreferences.Editor editor = settings.edit();
    		editor.putString("GPSlongitud", "39.124989"); //Posición por defecto
    		editor.putString("GPSlatitud", "-43.426892");
    		editor.putString("GPShora", "00:00:00");
    		editor.commit();
        	
        	go_to_call();       	
        	
        } else {       	
        	
        	LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
        	
        	// If providers are listed but neither GPS nor network is enabled, none of the branches
        	// run and no call is placed. Only when both are enabled is the position stored in the
        	// preferences used; the network-only and GPS-only cases store the default position.
        	if (service.isProviderEnabled(LocationManager.GPS_PROVIDER)
        			|| service.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){//Tiene de ambos o de alguno

        		if(!service.isProviderEnabled(LocationManager.GPS_PROVIDER)
        				&& service.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){// solo tiene red          
        			
        			SharedPreferences.Editor editor = settings.edit();
            		editor.putString("GPSlongitud", "39.124989"); //Posición por defecto
            		editor.putString("GPSlatitud", "-43.426892");
            		editor.putString("GPShora", "00:00:00");
            		editor.commit();	
        			
        			go_to_call();
        		
        		}else if (service.isProviderEnabled(LocationManager.GPS_PROVIDER)
        				&& !service.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){ // solo tiene GPS
        					
        			SharedPreferences.Editor editor = settings.edit();
            		editor.putString("GPSlongitud", "39.124989"); //Posición por defecto
            		editor.putString("GPSlatitud", "-43.426892");
            		editor.putString("GPShora", "00:00:00");
            		editor.commit();	
        			
        			go_to_call();
        			
        		}else if (service.isProviderEnabled(LocationManager.GPS_PROVIDER)
        				&& service.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){ // tiene gps y red... 
        							
        			
        			//Obtenemos la posición del servicio GPSLoggerService
        			String GPSlongitud = settings.getString("GPSlongitud", "");
        			String GPSlatitud = settings.getString("GPSlatitud", "");
        			
        			// Any earlier default write also leaves these values non-blank, so this branch
        			// calls whenever some position, real or default, is stored.
        			if (!GPSlongitud.trim().equals("") && !GPSlatitud.trim().equals("")){ //Sí que tenemos posición obtenida por el servicio 
        				
        				go_to_call();
        				
        				
        			} else {
        				
        				// Without a stored position no call is placed. The progress view stays up
        				// and GPSLoggerService is restarted, so the user has to press the button
        				// again.
        				show_error(getString(R.string.gps_active_no_position));
        				
        				//Progress sigue activo
        				
        				try {
        					System.out.println("--------Paro el servicio GPSLoggerService");	
        					stopService(new Intent(getApplicationContext(), GPSLoggerService.class));
	
								// Wait 100ms
								System.out.println("--------Espero 100 milisegundos");
								// This sleep blocks the calling thread, which is the UI thread
								// when the button started the check.
								Thread.sleep(100);
								
								// Start service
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
        			
        			// This branch is reached only if the provider states change between the
        			// repeated isProviderEnabled calls, since the three branches above cover every
        			// case the outer test lets through.
        			SharedPreferences.Editor editor = settings.edit();
            		editor.putString("GPSlongitud", "39.124989"); //Posición por defecto
            		editor.putString("GPSlatitud", "-43.426892");
            		editor.putString("GPShora", "00:00:00");
            		editor.commit();	
        			
        			go_to_call();
        		}
        	}
        }

    }
	

	    
public void go_to_call() {
		
		// Clears the inherited reloadGPSfromPhoneActivity flag before the call starts.
		reloadGPSfromPhoneActivity = false;

	    /**
	     * ****************
	     * LATENCIA 
	     * ****************
	     * */
	    String host = CommonURLs.HOST;
	    int timeOut = 2000;
	    boolean latency1 = false;
	    boolean latency2 = false;
	    
	    callBySIPAuto = false;
	    
	    // Runs three timed reachability probes of up to 2000 ms each on the calling thread, so the
	    // worst case is about 6 s. Probe 0 is only timed and logged. For example, times of 40, 95
	    // and 130 ms give latency1 true and latency2 false, so callBySIPAuto stays false and the
	    // call type is "1".
	    for (int i = 0; i <= 2; i++) { 
        	long BeforeTime = System.currentTimeMillis(); 
        	boolean reachable = false;
        	
        	try {
				reachable = InetAddress.getByName(host).isReachable(timeOut);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			long AfterTime = System.currentTimeMillis(); 
			Long TimeDifference = AfterTime - BeforeTime; 
			Log.d("Latency Data", "Time[" +i+ "]= " + TimeDifference);
			
			if (i==1){
					// A probe counts as fast only when it reached the host below 101 ms. SIP is
					// chosen only when both judged probes are fast.
					if (reachable && TimeDifference < 101){
						Log.d("Latency Data", "El segundo ping es < 101 ms");
						latency1 = true;
					}else{
						Log.d("Latency Data", "El segundo ping es > 101 ms");
						latency1 = false;
					}
			}
			
			 if (i==2){
					if (reachable && TimeDifference < 101){
						Log.d("Latency Data", "El tercer ping es < 101 ms");
						latency2 = true;
					}else{
						Log.d("Latency Data", "El tercer ping es > 101 ms");
						latency2 = false;
					}
			} 
			
        }
	    if (latency1 && latency2){
	    	Log.d("Latency Data", "EUREKA! Buena latencia de DATOS, llamamos por SIP");
	    	Log.d("Latency Data", "EUREKA! Buena latencia de DATOS, llamamos por SIP");
	    	Log.d("Latency Data", "EUREKA! Buena latencia de DATOS, llamamos por SIP");
	    	Log.d("Latency Data", "EUREKA! Buena latencia de DATOS, llamamos por SIP");
	    	Log.d("Latency Data", "EUREKA! Buena latencia de DATOS, llamamos por SIP");
	    	callBySIPAuto = true;
	    }
	    
	    /**
	     * FIN LATENCIA 
	     * */
	    if (callBySIPAuto){
			
	    	// "3" selects a SIP call and "1" a phone-to-phone call. Later code also treats "4"
	    	// like "3", but this method never sets "4".
	    	mCalltype = "3";
	    	Log.d("CallType: ",mCalltype);	
		} else{
			
			mCalltype = "1";
			Log.d("CallType: ",mCalltype);
			
		}
	    
	    	    	    
		try{mLoginTextView.setText(getString(R.string.connecting_server));
			} catch (NullPointerException e){
				e.printStackTrace();
				
			} catch (Exception e) {
				e.printStackTrace();
		}
		
			showProgress(true);
			
				// SIPregister returns at once; its account setup is posted to the UI thread from a
				// new thread. goCall is then started for every call type.
				if (mCalltype.trim().equals("3") || mCalltype.trim().equals("4")){
					//Por SIP, registro en SIP y a continuación lanzo la llamada
					SIPregister();
				} 
				
				goCall();
			
				
	}

public void goCall(){
		
		//Damos tiempo al registro SIP
		if (mCalltype.trim().equals("3") || mCalltype.trim().equals("4")){
			// For SIP call types this waits 500 ms on the calling thread before sending the
			// request.
			try {
			    Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
		}
		
		
		SharedPreferences coordenadas = getSharedPreferences("app_data",MODE_PRIVATE);
		
		String GPSlongitud = coordenadas.getString("GPSlongitud", "");
		String GPSlatitud = coordenadas.getString("GPSlatitud", "");
		
	    // The volume is read as an int preference with a default of 2 and sent as text.
	    String volume = String.valueOf(coordenadas.getInt("spinner4", 2));
	    		
	    String simCountry   = coordenadas.getString("simCountry",   "NO_SIM_COUNTRY");
	    String simOperatorCode   = coordenadas.getString("simOperatorCode",   "NO_SIM_OPERATORCODE");
	    String simOperatorName   = coordenadas.getString("simOperatorName",   "NO_SIM_OPERATORNAME");
	    String simSerial   = coordenadas.getString("simSerial",   "NO_SIM_SERIAL");
	    
		// Each SIM value left null is replaced with the same placeholder used when the key is
		// missing.
		if (simCountry == null)
			simCountry = "NO_SIM_COUNTRY";
		if (simOperatorCode == null)
			simOperatorCode = "NO_SIM_OPERATORCODE";
		if (simOperatorName == null)
			simOperatorName = "NO_SIM_OPERATORNAME";
		if (simSerial == null)
			simSerial = "NO_SIM_SERIAL";
		
	    
	    String url= CommonURLs.URL_PHONE_CALL;
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("token", mToken);
		// The position sent here is whatever checkGPS or the location service last stored, and may
		// be the default.
		map.put("calltype", mCalltype);  //3 sip | 1 movil-a-movil
		map.put("longitude", GPSlongitud);
		map.put("latitude", GPSlatitud);
		map.put("phone", "0034600000001");
		 map.put("volume", volume);
		map.put("simCountry", simCountry);
		map.put("simOperatorCode", simOperatorCode);
		map.put("simOperatorName", simOperatorName);
		map.put("simSerial", simSerial);


		new MyWSAsyncTask(url, map, getApplicationContext()){
			@Override
			@SuppressLint("NewApi")
			protected void onResultOK(JSONObject JSONresult) {
				
				System.out.println("onResultOK -> JSONresult del Commercials");
				
				try {
					// If any of the five keys is missing, all five fields are set to "", including
					// ones already read.
					url_img_1 = JSONresult.getString("url_img_1");
					url_img_2 = JSONresult.getString("url_img_2");
					id_call   = JSONresult.getString("id_call");
					
					url_link_1   = JSONresult.getString("url_link_1"); 
					url_link_2   = JSONresult.getString("url_link_2");
					
				} catch (JSONException e1) {
					url_img_1 = "";
					url_img_2 = "";
					id_call   = "";
					url_link_1   = "";
					url_link_2   = "";
				}
				
				//Guardo datos para last calls
				
				Date today = new Date();
			     SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.UK);
			     String formattedDate = sdf.format(today); 
			    
			     
			     String mCallfrom = "NO";
			     
			     // Each entry ends with "},". Tracing the merge below: a stored "[{a}]" has its
			     // brackets stripped to "{a}", becomes "{a},{new}," after the append, loses its
			     // last character and is wrapped back as "[{a},{new}]". With nothing stored,
			     // "{new}," becomes "[{new}]".
			     String newItem = "{\"call_to\":\"0034600000001\",\"call_from\":\"" + mCallfrom + "\",call_type:\"" + mCalltype + "\",call_date:\"" + formattedDate + "\"},";
			     
			     if (settings.getString("last_calls", "").length() > 1){
						jsonStr = settings.getString("last_calls", "").substring(1, settings.getString("last_calls", "").length()-1);
						
						jsonStr = jsonStr + "," + newItem;
						
						System.out.println(jsonStr);
					} else {
						jsonStr = settings.getString("last_calls", "") + newItem;
						
						System.out.println(jsonStr);
					}
					
					jsonStr = jsonStr.substring(0, jsonStr.length()-1);
					jsonStr = "[" + jsonStr + "]";
					
					JSONArray lista = new JSONArray();
					JSONArray jsonArray = null;
						
                	Boolean guardo_lista = false;
                	
					try {
							jsonArray = new JSONArray(jsonStr);
							
							int len = jsonArray.length();
							
							//Con más de 50 llamadas descartamos la más antigua
							if (len > 50){
								if (jsonArray != null) {
									   for (int i=0;i<len;i++){
										   if (i != 0)
										     lista.put(jsonArray.get(i));
									   }
									   
									   guardo_lista = true;
								}
								
							} 
					} catch (JSONException e) {
							e.printStackTrace();
					}
				 
				// from_call makes the next onResume open ShowAds. The three reload flags make this
				// and other screens fetch fresh data.
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("from_call", true);
				editor.putBoolean("reload_commercials", true);
				editor.putBoolean("reload_last_calls", true);
				editor.putBoolean("reload_timeremaining", true);
				editor.putString("url_img_1", url_img_1);
				editor.putString("url_img_2", url_img_2); 
				editor.putString("id_call", id_call);
				editor.putString("url_link_1", url_link_1);
				editor.putString("url_link_2", url_link_2);
				   
				// If the rebuilt text failed to parse, jsonArray is null and the
				// NullPointerException is caught, so last_calls keeps its previous value.
				try
				{
					if (guardo_lista){
						editor.putString("last_calls", lista.toString());
					} else {
						editor.putString("last_calls", jsonArray.toString());
					}
				} catch (NullPointerException e){
					e.printStackTrace();
					
				} catch (Exception e) {
					e.printStackTrace();
			   	}				
				
				
				editor.commit();

				// Downloads the two banners whose URLs were just stored in the fields.
				show_ok_promo(JSONresult);
				
				//TIME OUT INCOMING CALL (20 segundos)
	        	new Thread(){
					@Override
					public void run(){
						try{
																	
							SharedPreferences.Editor editor = settings.edit();
	                        editor.putBoolean("is_thread_running", true);
	                        editor.commit();
	                        
							Log.d("HILO TIME OUT INCOMING CALL","HILO ACTIVADO");
							Thread.sleep(20000);
	
							Boolean active = settings.getBoolean("is_thread_running", true);
	                        
	                        if(active){		
	                        	// The Thread object is only used as a Runnable; runOnUiThread runs
	                        	// its run method on the UI thread and no new thread is started.
	                        	runOnUiThread(new Thread(new Runnable() { 
									@Override
									public void run() {
							
										SharedPreferences.Editor editor = settings.edit();
										editor.putBoolean("from_call", false);
										editor.commit();
			
			                            showProgress(false);
			                            
		                           	    Log.d("HILO TIME OUT INCOMING CALL","LLAMO AL POPUP");
		                			           	if (mCalltype.trim().equals("1")){
		                			           		//Llamada solo smartphone, no deshago el registro SIP
						                           	SharedPreferences.Editor editor2 = settings.edit();
						                           	editor2.putBoolean("is_thread_running", true);
						                            editor2.commit(); 
		                			           	} else {
		                			           		
		                			           		if (mCalltype.trim().equals("3") || mCalltype.trim().equals("4")){
					                        			//Anulo el registro en SIP
															try {
																PhoneActivity.account.setRegistration(false);
															} catch (Exception e) {
																e.printStackTrace();
															}			
					                        		}
		                			           		
					                           	    SharedPreferences.Editor editor2 = settings.edit();
					                           	    editor2.putBoolean("is_thread_running", true);
					                            	editor2.commit();
		                			           		
				                           	    }  
									}   
			           	}));  }
					}catch(Exception e){
						e.printStackTrace();
					}
				}
	}.start();
				//FIN TIME OUT INCOMING CALL
				
			}

			@Override
			protected void onResultError(String mErrorMsg) {
				
				System.out.println("onResultError -> mErrorMsg del Commercials");
				
				String s = mErrorMsg;
				
				// A blank error message is replaced with the generic connection error text.
				if (mErrorMsg.trim().equals("")){
					s = getString(R.string.error_connecting_server);
				}

				showProgress(false);
				show_error(s);

			}
		}.exec();



	
}

	//HANDLER

	@SuppressLint("NewApi")
	@Override
	public boolean handleMessage(Message m) {
        // A what of 0 shuts pjsua down, finishes the activity and kills the whole process.
        if (m.what == 0) {

        	Log.d("HANDLEMESSAGE SIP", "m.what == 0");

        	app.deinit();
        	finish();
        	Runtime.getRuntime().gc();
        	android.os.Process.killProcess(android.os.Process.myPid());

        } else if (m.what == MSG_TYPE.CALL_STATE) {            
        	
        	/* Call state changed */
            CallInfo ci = (CallInfo) m.obj;

            //Connect to the CallActivty
            if (CallActivity.handler_ != null){
                // Passes the same CallInfo on to CallActivity when its handler exists.
                Message m2 = Message.obtain(CallActivity.handler_,MSG_TYPE.CALL_STATE , ci);
                m2.sendToTarget();
            }

            Log.d("HANDLEMESSAGE SIP", "m.what CALL_STATE");
        	
            // Clearing currentCall on disconnect lets the next incoming call be answered instead
            // of rejected as busy.
            if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
            {
            	Log.d("HANDLEMESSAGE SIP", "m.what PJSIP_INV_STATE_DISCONNECTED");

                currentCall = null;            	
            }
        } else if (m.what == MSG_TYPE.BUDDY_STATE) {
        	
	        /* Buddy state changed */
	        MyBuddy buddy = (MyBuddy) m.obj;
	        // The row is updated only when the buddy is found and the row count still equals the
	        // account's buddy count, which keeps the index mapping valid. For example, 3 buddies
	        // against 2 rows skips the update.
	        int idx = PhoneActivity.account.buddyList.indexOf(buddy);

        	Log.d("HANDLEMESSAGE SIP", "m.what BUDDY_STATE");
	
	        if (idx >= 0 && PhoneActivity.account.buddyList.size()==buddyList.size()){
	            buddyList.get(idx).put("status", buddy.getStatusText());
	            buddyListAdapter.notifyDataSetChanged();
	            
	          /*Notify Call Activity*/
	        	notifyCallState(currentCall);	          
	        }
	        
           
        } else if (m.what == MSG_TYPE.REG_STATE) {
        	
        	Log.d("HANDLEMESSAGE SIP", "m.what REG_STATE");
        	
            /* Registration state changed */
            String msg_str = (String) m.obj;
                       
            // Stores text such as "Registration successful", which SIPregister compares against.
            lastRegStatus = msg_str;
            
        } else if (m.what == MSG_TYPE.INCOMING_CALL) {

        	Log.d("HANDLEMESSAGE SIP", "m.what INCOMING_CALL");
        	
            /* Incoming call */
            final MyCall call = (MyCall) m.obj;

            CallOpParam prm = new CallOpParam();

            // While a call is in progress, a second incoming call is rejected with 486 Busy Here
            // and not shown.
            if (currentCall != null) {
                /* There's call in progress */
                prm.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
                try {
                	call.hangup(prm);
                } catch (Exception e) {}
                return true;
            }

            /* No current call */
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
            try {
            	// The free path answers with 180 Ringing, records the call as current and opens
            	// CallActivity. Failures from answer are ignored.
            	call.answer(prm);
            } catch (Exception e) {}

            currentCall = call;
            showCallActivity();

        }else{

        	Log.d("HANDLEMESSAGE SIP", " NOT HANDLE MESSAGE");
            // Returning false passes unknown messages on to the Handler's own handleMessage.
            return false;

        }
		return true;

	}
	
	//FIN HANDLER
	
	public void SIPregister(){
		// The new thread posts the registration setup to the UI thread and then sleeps 120 s.
		// Unless call_received has become true by then, it posts a check that unregisters only if
		// the last status is "Registration successful".
		new Thread(){
			@Override
			public void run() { 
				
				runOnUiThread(new Runnable() { 
					@Override
					public void run() {
						
						System.out.println("INICIO REGISTRO SIP EN COMMERCIALS");
						 
						SharedPreferences.Editor editor = settings.edit();
						// Resets the flag that the 120-second check reads.
						editor.putBoolean("call_received", false);
						editor.commit();
						
						System.out.println("lastRegStatus = " + lastRegStatus.toString());
					
							// The account is configured only while no registration result has been
							// seen yet. For example, username "u" and domain "d" give the id
							// "sip:u@d" and the registrar "sip:d:6050;transport=UDP". A blank
							// username registers as a guest with no credentials. The proxy is
							// always "" here, so the proxy list ends up empty.
							if (lastRegStatus.trim().equals("")){
								
								String username = settings.getString("username", "");
								String password = settings.getString("password", "");
								String domain = settings.getString("domain", "");
								
								String acc_id = "sip:"+username+"@"+domain;

								String registrar = "sip:"+domain+":6050;transport=UDP";

								String proxy = "";
								
								accCfg.setIdUri(acc_id);
								accCfg.getRegConfig().setRegistrarUri(registrar);
								AuthCredInfoVector creds = accCfg.getSipConfig().getAuthCreds();
								creds.clear();
								if (username.trim().equals("")) {
									/* Guest */
								} else {
									// Digest credentials with realm "*" are offered to any realm
									// the server asks for.
									creds.add( new AuthCredInfo("Digest", "*", username, 0, password));
								}
								StringVector proxies = accCfg.getSipConfig().getProxies();
								proxies.clear();
								if (!proxy.trim().equals(""))
									proxies.add(proxy);			
								
								accCfg.getNatConfig().setIceEnabled(true);         
		            			
						       	// Modify account
		            			lastRegStatus = "";
			                    
						       	try {
						       		
						       		// If modify throws, setRegistration is skipped and the SIP
						       		// config is logged instead.
						       		PhoneActivity.account.modify(accCfg);
						       		System.out.println("account modifyed");
						       		
						       		try {
										PhoneActivity.account.setRegistration(true);
									} catch (Exception e) {
										e.printStackTrace();
									}

						       	} catch (Exception e2) {
						       		e2.printStackTrace();
						       		Log.d("SIPCONFIG", accCfg.getSipConfig().toString());
						       	}
				            
							} else if (lastRegStatus.trim().equals("Unregistration successful")){
								
								// After an earlier unregistration the existing config is reused
								// and only registration is switched back on.
								System.out.println("unregistration succesful previo al setregistration true");
								
								try {
									PhoneActivity.account.setRegistration(true);
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								
							} else if (lastRegStatus.trim().equals("Registration failed: Forbidden")){
								
								// A forbidden registration, and any other status, is only logged
								// and nothing is retried.
								Log.d("Last status: FORBIDDEN",lastRegStatus);
								
							} else {
								
								Log.d("Last status: QUE COÑO ESSSSSSSSSSSSSSSSSS",lastRegStatus);
								
							}
						
                    }
                });	
					
						try {
							
							// The 120 s wait runs on the background thread, not on the UI thread.
							Thread.sleep(120000);
							
							
							Boolean call_received = settings.getBoolean("call_received", false);
							
							if (!call_received){
								
								runOnUiThread(new Runnable() { 
								@Override
								public void run() {
									
									if (lastRegStatus.trim().equals("Unregistration successful")){
										
										Log.d("LASTREGSTATUS",lastRegStatus);
										
										
					        		} else if (lastRegStatus.trim().equals("Registration successful")){
					        			
					        			//No se ha recibido la llamada: anulo el registro en SIP
										try {
											// Only a successful registration is undone here; the
											// other statuses are only logged.
											PhoneActivity.account.setRegistration(false);
										} catch (Exception e) {
											e.printStackTrace();
											Log.d("SIP exception registration false",e.toString());
										}					
					        			
					        			Log.d("LASTREGSTATUS",lastRegStatus);
					        			
					        		} else  if (lastRegStatus.trim().equals("Registration failed: Request Timeout")){
					        			
					        			Log.d("LASTREGSTATUS timeout",lastRegStatus);
					        			
					        		} else {
					        			Log.d("LASTREGSTATUS XXX",lastRegStatus);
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
	
	
	public void show_ok_promo(JSONObject result) {


		// Takes the banner URLs from the fields set in goCall's success handler and downloads both
		// into mCache.
		HashMap<String, String> map2 = new HashMap<String, String>();
		map2.put("url_img_1", url_img_1);
		map2.put("url_img_2", url_img_2);

		new MyDWAsyncTask(map2, mCache, context, null, null).exec();

	}
	@Override
	public void notifyIncomingCall(final MyCall call) {
        /* Notify Incoming Call */
        Message m = Message.obtain(handler, MSG_TYPE.INCOMING_CALL, call);
        m.sendToTarget();
    }

    /* Notification from MyApp that registration status has changed */
	@Override
	public void notifyRegState(pjsip_status_code code, String reason, int expiration) {
        /* Forward the message to main handler thread */
        
    	String msg_str = "";
        // An expiration of 0 marks an unregistration, and any 2xx code counts as success. For
        // example, code 200 with expiration 300 gives "Registration successful", and code 408 with
        // reason "Request Timeout" gives "Registration failed: Request Timeout", a text
        // SIPregister checks for.
        if (expiration == 0) msg_str += "Unregistration";
        else msg_str += "Registration";
        if (code.swigValue()/100 == 2) {
            msg_str += " successful";
        } else {
            msg_str += " failed: " + reason;
        }
        Message m = Message.obtain(handler, MSG_TYPE.REG_STATE, msg_str);
        m.sendToTarget();
    }

    /* Notification from MyCall that call state has changed */
	@Override
	public void notifyCallState(MyCall call) {
		
        // Events for any call other than the current one, matched by id, are dropped.
        if (currentCall == null || call.getId() != currentCall.getId())
            return;

        CallInfo ci = null;
        try {
            // If getInfo throws, the message is still sent, with a null CallInfo.
            ci = call.getInfo();
        } catch (Exception e) {}

        Message m = Message.obtain(handler, MSG_TYPE.CALL_STATE, ci);
        m.sendToTarget();
    }

    /* Notification from MyAccount that buddy state has changed */
	@Override
	public void notifyBuddyState(MyBuddy buddy) {
        /* Forward the message to main handler thread */
        Message m = Message.obtain(handler, MSG_TYPE.BUDDY_STATE, buddy);
        m.sendToTarget();
    }

}
