/*
 * Runs the waiting room for a multi-party conference call: it polls the server for member statuses
 * once a second, lists them, and runs a countdown whose end decides how the screen closes. An
 * invited user gets a ringtone, vibration and accept/decline buttons; accepting checks location
 * and then posts a confirmation with coordinates. The creator arrives with the room already built
 * and counts as accepted. When a call is expected, the "from_multi_call" preference is set, so
 * onResume asks the server for the call status. State is shared through static fields (conference
 * and call ids, image URLs, call type) and the "app_data" preferences.
 */
package com.valrevio.zero;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap.CompressFormat;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.os.Vibrator;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.core.CommonURLs;
import com.core.MyActivity;
import com.core.MyDWAsyncTask;
import com.core.MyWSAsyncTask;

import edu.mit.mobile.android.imagecache.ImageCache;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaitingRoom extends MyActivity {
	
	/**
	 * Application context, used for the image download task and for the location setting queries
	 * in checkGPS.
	 */
	private Context context;
	private SharedPreferences settings;
	private ImageCache mCache;
	private static String mToken;
	private static String idConference;
	private static String idCall;
	/**
	 * Loaded from preferences in onCreate and cleared after the first successful poll, so show_ok
	 * only does its work on that first result.
	 */
	private boolean invite_to_multiconf = false;
	/**
	 * Joins list entries: a polled entry becomes "phone@\t@status" and entries are separated by
	 * "#\t#".
	 */
	private char separator ='\t';
	/**
	 * Filled in onCreate for the creator, then rebuilt from scratch on every poll result.
	 */
	private String lista_sala = "";
	private JSONArray array;
	private JSONObject row;
	private Handler handler = new Handler();
	boolean isBusy = false;
	/**
	 * When true, the polling runnable does not schedule itself again. The countdown end, a members
	 * list that cannot be read, and a request error all set it.
	 */
	boolean stop = false;
	/**
	 * Static handle on the live instance, so the 30-second background threads can post their
	 * checks back to the UI thread.
	 */
	public static Activity WaitingRoomActivity;
	
	/**
	 * Static so the accept and decline buttons and onDestroy can silence the same ringtone and
	 * vibration that onCreate started.
	 */
	private static Ringtone ringTone;
	private static Uri notification;
	private static Vibrator vibrator;
	/**
	 * No initial delay, then 1000 ms on and 1000 ms off; vibrate is called with repeat index 0, so
	 * the pattern loops until cancel().
	 */
	long[] patternVibrator = {0,1000,1000};
	/**
	 * "5" or "6", set in show_ok from the "spinner3" preference or the dialog choice. "6" also
	 * triggers SIP registration, and checkGPS sends this value with the confirmation.
	 */
	public static String calltype="5";
	
	/**
	 * The countdown end reads these two flags on the invited path. Neither is set until a button
	 * is pressed.
	 */
	private boolean multicallAccepted = false;
	private boolean multicallDeclined = false;
	
	/**
	 * All four counts are recomputed from the members array on each poll. Pending starts at the
	 * member count and drops for each declined or confirmed entry.
	 */
	private int memberConfirmed = 0;
	private int memberDeclined = 0;
	private int memberPending = 0;
	private int roomMembers = 0;
	
	private WaitingRoomListAdapter adapter;
	ListView myList;
	LinearLayout buttonsMultiCall;
	Spinner spinner1;
	TextView texto_spinner;
	
	TextView myChronometer;
	/**
	 * Cancelled and replaced by a new countdown with the latest timeout on every poll result that
	 * still has undecided members.
	 */
	MyCount timerCount;
	String tiempo;
	/**
	 * Countdown length in milliseconds: the server's timeout in seconds times 1000, so 30 becomes
	 * 30000.
	 */
	public static int timeout;
	
	private String room_list_string = "";
	
	/**
	 * Image URLs, taken from the intent for the creator or from the status response. The accept
	 * button prefetches them only when both are non-null.
	 */
	static String url_img_1;
	static String url_img_2;
	
	/**
	 * Makes sure the failed-call dialog from the creator's 30-second check is shown at most once
	 * per instance.
	 */
	private boolean one_time = true;
	/**
	 * Reset to false in onCreate and set to true in onStop. The delayed checks finish the screen
	 * only if the activity was not stopped during their 30-second wait.
	 */
	static boolean llamadaRecibida = false;
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_waiting_room;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be set before any countdown ends, because the delayed threads post through this
		// static reference.
		WaitingRoomActivity = this;
		llamadaRecibida = false;
		System.out.println("WaitingRoom onCreate --> llamada recibida " + String.valueOf(llamadaRecibida));
		
		// PNG cache capped at 10 MiB, handed to the image download started by the accept button.
		mCache = ImageCache.getInstance(this);
		mCache.setCompressFormat(CompressFormat.PNG);
		mCache.setCacheMaxSize(10 * 1024 * 1024);     // 10MB cache

		context = getApplicationContext();
		// Keeps the screen on, wakes it, and shows the room over the lock screen, so an incoming
		// invitation is visible.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		myChronometer = (TextView) findViewById(R.id.chronometer1);
	    myList = (ListView) findViewById(R.id.list);
		buttonsMultiCall = (LinearLayout) findViewById(R.id.layoutButtonsMultiCall);
		
		settings = getSharedPreferences("app_data", MODE_PRIVATE);
		mToken = settings.getString("token", "");
		invite_to_multiconf = settings.getBoolean("invite_to_multiconf", false);
				
		//Inicializo la preferencia from_multi_call al poner open la WaitingRoom
		Editor editor = settings.edit(); 
		editor.putBoolean("from_multi_call", false); 
		editor.commit();

		Intent intent = getIntent();
		// Invited path: only the conference id comes from the intent. The member list arrives with
		// the immediate poll, and the default ringtone plus looping vibration run until a button
		// is pressed or the activity is destroyed.
		if (invite_to_multiconf) { //He sido invitado a una multicall
			System.out.println("He sido invitado a una multicall");
			idConference = intent.getStringExtra("id_conference");
			Log.d("ID_CONFERENCE", idConference.toString());
			getMultiCall();
			notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			ringTone = RingtoneManager.getRingtone(getApplicationContext(), notification);
        	if(ringTone!=null) ringTone.play();
        	vibrator = (Vibrator) getSystemService(getApplicationContext().VIBRATOR_SERVICE);
        	if(vibrator!=null) vibrator.vibrate(patternVibrator, 0);
		} else {
			// Creator path: the intent carries the room JSON, the conference and call ids, and
			// both image URLs.
			System.out.println("He creado una multicall");
			room_list_string = intent.getStringExtra("room");
			Log.d("ROOM", room_list_string);
			idConference = intent.getStringExtra("id_conference");
			Log.d("ID CONFERENCE", idConference.toString());
			idCall = intent.getStringExtra("id_call");
			Log.d("ID CALL", idCall.toString());
			url_img_1 = intent.getStringExtra("url_img_1");
			url_img_2 = intent.getStringExtra("url_img_2");
			Log.d("URL IMG'S", url_img_1 + " - " + url_img_2);
				
			//Al entrar en WaitingRoom cuando he creado multicall no me podrán preguntar si quiero aceptar o no porque la acepto por defecto.
			multicallAccepted = true;   
			// Each member's phone is appended as "phone#\t#", so [{"phone":"111"},{"phone":"222"}]
			// gives "111#\t#222#\t#". A parse error stops the loop and leaves the string partial.
			try { 
				array = new JSONArray(room_list_string);
				for (int i = 0; i < array.length(); i++) {
		            row = array.getJSONObject(i);
		            String phone = row.getString("phone");
		            lista_sala += phone + "#" + String.valueOf(separator) +"#";
		            }     
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		
		Button acceptMultiCall = (Button) findViewById(R.id.buttonAcceptMultiCall);
		Button declineMultiCall = (Button) findViewById(R.id.buttonDeclineMultiCall);
		
		 // Clears the all-declined flag, silences the alert, and prefetches the images when both
		 // URLs are present. The confirmation itself is only posted from checkGPS once a position
		 // is stored.
		 acceptMultiCall.setOnClickListener(new View.OnClickListener() {

                 public void onClick(View view) {
                         // Accept multi call
                         System.out.println("Acepto la multicall");
                         multicallAccepted = true;
                         Editor editor = settings.edit(); 
                         editor.putBoolean("all_declined_multicall", false); 
                		 editor.commit();
                         if(ringTone!=null) ringTone.stop();
                         if(vibrator!=null) vibrator.cancel();
                		 
             			 if (url_img_1!=null && url_img_2!=null) {
             				 HashMap<String, String> imageMap = new HashMap<String, String>();
             				 imageMap.put("url_img_1", url_img_1);
             				 imageMap.put("url_img_2", url_img_2);
             				 new MyDWAsyncTask(imageMap, mCache, context, null, null).exec();
             			 }
             			 checkGPS();
                 }
         });

		 // Posts "declined" with an empty call type and coordinates, then finishes without waiting
		 // for the asynchronous reply.
		 declineMultiCall.setOnClickListener(new View.OnClickListener() {
                 public void onClick(View view) {
                         // Decline multi call
                         System.out.println("Rechazo la multicall");
                         multicallDeclined = true;
                         if(ringTone!=null) ringTone.stop();
                         if(vibrator!=null) vibrator.cancel();
                         setMultiCallStatus("declined", "","", "");
                         buttonsMultiCall.setVisibility(View.GONE);
                         finish();
                         System.out.println("LANZO EL FINISH 1");
                 }
         });
		 // Starts the one-second polling loop. onDestroy removes the pending runnable.
		 startHandler();
	}
	/**
	 * Each run issues one asynchronous poll and then reschedules itself 1000 ms later, unless stop
	 * is already true at that moment.
	 */
	public void startHandler() {
		handler.postDelayed(new Runnable() {
		     public void run() {
		    	 getMultiCall();
		    	 if (!stop) startHandler();
		     }
		}, 1000);
	}   
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Marks that something else covered this screen, so the pending 30-second checks leave it
		// open.
		llamadaRecibida = true;
		System.out.println("onStop --> llamada recibida " + String.valueOf(llamadaRecibida));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("OnResume de WaitingRoom");
		
		String status_code="";
		// Only set after the countdown expects a call (MyCount.onFinish) or after a successful
		// confirmation (setMultiCallStatus). Otherwise resuming does nothing extra.
		if (settings.getBoolean("from_multi_call", false)) {
			
			System.out.println("He entrado en el from_multi_call del OnResume()");
			
			// The status is asked on this thread, as PhoneActivity does after a call.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			// HTTP/1.1 client with UTF-8 content. Plain http uses port 80 and https uses port 443
			// with the bundled trust store from newSslSocketFactory.
			HttpParams params2 = new BasicHttpParams();
			HttpProtocolParams.setVersion(params2, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params2, HTTP.UTF_8);
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", newSslSocketFactory(), 443));
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params2, registry);
			HttpClient httpclient = new DefaultHttpClient(ccm, params2);
	
			// The system agent string is extended with the app version name and code from
			// CommonURLs.
			String userAgent = System.getProperty("http.agent");
			userAgent += " ValreVio/"+CommonURLs.versionName+" Version/"+CommonURLs.versionCode;
			httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
			
			HttpPost httppost = new HttpPost(CommonURLs.URL_GET_CALL_STATUS);
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
				// Form fields: an md5 value of a fixed key, the session token, and the call id
				// stored from the intent or from the confirmation reply.
				nameValuePairs.add(new BasicNameValuePair("private_key", md5("PRIVATE_KEY")));
				nameValuePairs.add(new BasicNameValuePair("token", mToken));
				nameValuePairs.add(new BasicNameValuePair("id_call",idCall));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
				HttpResponse response = httpclient.execute(httppost);
				String jsonString = EntityUtils.toString(response.getEntity());
				JSONObject jsonObject = new JSONObject(jsonString);
				JSONObject jsonStatus = jsonObject.getJSONObject("status");
				JSONObject jsonResult = jsonObject.getJSONObject("result");
				int code = jsonStatus.getInt("code");
				String status ="";
				// status_code is only filled when the server reports code 0. Any exception leaves
				// it empty, which sends control to the final else branch.
				if (code == 0) {
					status = jsonResult.getString("status"); // estado de la llamada
					status_code=status;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Every branch clears "from_multi_call" first, so a later resume does not repeat this
			// request. "1" shows the error dialog, "0" opens ShowAds and closes the room, and
			// anything else just closes it.
			if (status_code.trim().equals("1")) {			
				System.out.println("Llamada incorrecta");
				Editor editor = settings.edit(); 
				editor.putBoolean("from_multi_call", false); 
				editor.commit();
				showProgress(false);
				LayoutInflater inflater = getLayoutInflater();
				View dialoglayout = inflater.inflate(R.layout.popup_errorllamada, (ViewGroup) findViewById(R.layout.popup_errorllamada));
				TextView text = (TextView) dialoglayout.findViewById(R.id.msg_error_llamada);
				text.setText(getString(R.string.multicall_error));
				AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
				dialogo.setNegativeButton(R.string.popup_errorllamadano, new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				    	System.out.println("LANZO EL FINISH 7");
				    	finish();
				    }
				});
				dialogo.setView(dialoglayout);
				dialogo.show();	
				
			} else if (status_code.trim().equals("0")) {
				System.out.println("Llamada correcta");
				showProgress(false);
				Editor editor = settings.edit(); 
				editor.putBoolean("from_multi_call", false); 
				editor.putBoolean("all_declined_multicall", false); 
        		editor.commit();
        		
        		Intent i = new Intent (getApplicationContext(),ShowAds.class);
				startActivity(i);
				System.out.println("LANZO EL FINISH 8");
	       		finish();
	    	} else {
	    		Editor editor = settings.edit(); 
	    		editor.putBoolean("from_multi_call", false); 
	    		editor.commit();
	    		showProgress(false);	    		
	    		System.out.println("LANZO EL FINISH 9");
	    		finish();
	    	}		
		}
	}  
    /**
     * Builds the https trust store from a BKS raw resource: one file for SDK 14 and lower, another
     * for newer releases. Hostname checking is strict.
     */
    private SSLSocketFactory newSslSocketFactory() {
		try {
			KeyStore trusted = KeyStore.getInstance("BKS");
			InputStream in;
			if (android.os.Build.VERSION.SDK_INT <= 14) {
				in = getApplicationContext().getResources().openRawResource(R.raw.mykst); // BKS
			} else {
				in = getApplicationContext().getResources().openRawResource(R.raw.mykst_new); // BKS
			}
			
		    try {
		    	String pass = "YOUR_KEYSTORE_PASSWORD";
		    	// The stream is closed in the finally block even when loading fails. Any failure
		    	// is rethrown as an AssertionError, and the onResume call that builds the registry
		    	// sits outside its try block.
		    	trusted.load(in, pass.toCharArray());
		    } finally {
		    	in.close();
		    }
		    SSLSocketFactory sf = new SSLSocketFactory(trusted);
		    sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
		    return sf;
		} catch (Exception e) {
		    throw new AssertionError(e);
		}
    }
    
	@Override 
	protected void onDestroy() {
		
		// Clearing the flag stops a later instance from treating its first resume as the end of a
		// call.
		super.onDestroy();
		
		Editor editor = settings.edit(); 
		editor.putBoolean("from_multi_call", false); 
		editor.commit();
		
		if(ringTone!=null) ringTone.stop();
        if(vibrator!=null) vibrator.cancel();
		// The polling runnable is dropped, so no request runs for a closed room.
		handler.removeCallbacksAndMessages(null);
		
	}	
		
	/**
	 * Only acts while invite_to_multiconf is true, which means the first poll result or a
	 * confirmation reply that comes before the flag is cleared. It shows the buttons and picks the
	 * call type.
	 */
	public void show_ok() {
		if (invite_to_multiconf) {
    		buttonsMultiCall.setVisibility(View.VISIBLE);
    		AlertDialog.Builder dialogo1;
			
			// A stored value of 2 means ask the user now. 0 maps to "5", 1 to "6", and any other
			// value to "5".
			int spinnerSetting = settings.getInt("spinner3", 0);
			String titulo = "";
			if (spinnerSetting == 2) {
	    		// The first option uses the gsm string and the second the sip string, so position
	    		// 0 maps to "5" and position 1 to "6".
	    		List<String> SpinnerArray = new ArrayList<String>();
	            if (spinnerSetting == 2) {
	            	titulo = this.getString(R.string.how_receive_multicall);
	                SpinnerArray.clear();
	                SpinnerArray.add(this.getString(R.string.gsm));
	                SpinnerArray.add(this.getString(R.string.sip));                
	    		}		                
	    	            
	    		LayoutInflater inflater = getLayoutInflater();
	    		View dialoglayout = inflater.inflate(R.layout.popup_askcall, (ViewGroup) findViewById(R.layout.popup_askcall));
	    		//Create an ArrayAdapter for the spinner:
	    		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, SpinnerArray);
	    		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    		//Initialize the spinner component and Load the spinner items
	    		spinner1 = (Spinner) dialoglayout.findViewById(R.id.spinner1_popup);
	    		texto_spinner = (TextView) dialoglayout.findViewById(R.id.textSpinner1);
	    		texto_spinner.setText(titulo);    		
	    		spinner1.setAdapter(adapter);
	    		dialogo1 = new AlertDialog.Builder(this);
	    		spinner1.setOnItemSelectedListener(new OnItemSelectedListener() {

	    			@Override
	    			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
	    			}
	    			@Override
	    			public void onNothingSelected(AdapterView<?> parentView) {
	    			}
	    		});
	    		dialogo1.setPositiveButton(R.string.boton_aceptar_popup, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    	// For an ArrayAdapter the item id equals the position, so this is the
	                    	// chosen index. The call type stays unchanged if the dialog is
	                    	// dismissed without the positive button.
	                    	int position = (int) spinner1.getSelectedItemId();
	            			if (position == 0) {
	            				calltype = "5";
	            			} else if (position == 1) {
	            				calltype = "6";
	            			} else {
	            				calltype = "5";
	            			}    			
	            			
	            			if (calltype.trim().equals("6")) {	            			
	            				// SIP registration runs on a fresh PhoneActivity object, with the
	            				// application context passed in.
	            				PhoneActivity phoneActivity = new PhoneActivity();
	            				phoneActivity.SIPregister(getApplicationContext());
	            			}	            	
	                    }                                   
	    		});
	    		dialogo1.setView(dialoglayout);
	    		dialogo1.show();
				
			} else {
				if (spinnerSetting == 0) {
					calltype = "5";
				} else if (spinnerSetting == 1) {
					calltype = "6";
				} else {
					calltype = "5";
				}
				
				if (calltype.trim().equals("6")) {
					PhoneActivity phoneActivity = new PhoneActivity();
					phoneActivity.SIPregister(getApplicationContext());
				}
			}			
		}
	}
	
	/**
	 * Countdown whose ticks show the remaining whole seconds. Its end, or a direct onFinish call
	 * from a poll result, decides how the room closes.
	 */
	public class MyCount extends CountDownTimer {
		 
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
 
        public void onFinish() {
        	// Setting stop prevents further rescheduling, so polling ends after the runnable
        	// already queued.
        	handler.removeMessages(0);
        	stop = true;
        	// The stored flag, since the field is cleared after the first poll result.
        	if (settings.getBoolean("invite_to_multiconf", false)) {
        		// Accepted: shows progress and sets "from_multi_call" so onResume checks the call.
        		// After 30 s the screen closes only if onStop has not fired. Declined: it closes
        		// at once. If neither was chosen, polling stops and the screen stays open.
        		if (multicallAccepted) {
	        		showProgress(true);
	        		//pongo un temporizador de 30 segundos
	        		Editor editor = settings.edit();
	        		editor.putBoolean("from_multi_call", true);
					editor.commit();
	        		new Thread()
	        		{
	        			public void run() 
	        			{   
	        				try { Thread.sleep(30000); }
	        				catch(InterruptedException e) { e.printStackTrace(); }
	        				WaitingRoomActivity.runOnUiThread(new Runnable() 
	        				{
								@Override
								public void run() {
									if (!llamadaRecibida) {
										showProgress(false);
				        				System.out.println("LANZO EL FINISH 2");
				        				finish();	
									}
			        			}
	        				});
	        			};
	        		}.start();
        		} else if (multicallDeclined) {
        			showProgress(false);
        			System.out.println("LANZO EL FINISH 3");
        			finish();        			
        		}
        	} else {
        		// Creator path. The all-declined flag comes from the poll result; it is cleared
        		// before the refusal dialog so the dialog is not shown again.
        		if (settings.getBoolean("all_declined_multicall", false)) {
        			Editor editor = settings.edit();
        			editor.putBoolean("all_declined_multicall", false);
    				editor.commit();        			
        			LayoutInflater inflater = getLayoutInflater();
    				View dialoglayout = inflater.inflate(R.layout.popup_errorllamada, (ViewGroup) findViewById(R.layout.popup_errorllamada));
    				TextView text = (TextView) dialoglayout.findViewById(R.id.msg_error_llamada);
    				text.setText(getString(R.string.multicall_refused));
    				AlertDialog.Builder dialogo = new AlertDialog.Builder(WaitingRoom.this);
    				dialogo.setNegativeButton(R.string.accept, new DialogInterface.OnClickListener() {
    				    @Override
    				    public void onClick(DialogInterface dialog, int which) {
    				    	finish();
    				    	System.out.println("LANZO EL FINISH 4");
    				    }
    				});
    				dialogo.setView(dialoglayout);
    				dialogo.show();
        		} else {
        			// For example, 4 members with 1 confirmed, 1 declined and 2 pending close the
        			// room at once without waiting for a call.
        			if (memberPending != 0 && memberConfirmed == 1) {	
    					showProgress(false);
    					System.out.println("LANZO EL FINISH 5");
        				finish();
        			} else {
            	    	// se mete el procsdialog y el from_multi_call para almacenar en onResume que estoy en multicall y luego la llamada
            	    	showProgress(true);
            	    	Editor editor = settings.edit();
    					editor.putBoolean("from_multi_call", true);
    					editor.commit();
            	    	// Timer para mostrar un procdialog y poder sacar el dialog de llamada fallida
            	    	System.out.println("FINISH 6 OUT --> llamada recibida " + String.valueOf(llamadaRecibida));
            	    	new Thread()
            	    	{
            	    		public void run() 
            	    		{   
            	    			try { Thread.sleep(30000); }
            	    			catch(InterruptedException e) { e.printStackTrace(); }
            	    			WaitingRoomActivity.runOnUiThread(new Runnable() 
            	    			{
            	    				@Override
            	    				public void run() {
            	    					if (!llamadaRecibida) {
            	    					System.out.println("FINISH 6 IN --> llamada recibida " + String.valueOf(llamadaRecibida));
                        				System.out.println("LANZO EL FINISH 6");
                        				showProgress(false);
                        				Editor editor = settings.edit(); 
        	    						editor.putBoolean("from_call", false); 
        	    				 		editor.commit();
                        				if (one_time) {
	                        				try {
			    	    						LayoutInflater inflater = getLayoutInflater();
			    	    						View dialoglayout = inflater.inflate(R.layout.popup_errorllamada, (ViewGroup) findViewById(R.layout.popup_errorllamada));
			    	    						TextView text = (TextView) dialoglayout.findViewById(R.id.msg_error_llamada);
			    	    						text.setText(getString(R.string.multicall_error));
			    	    						AlertDialog.Builder dialogo = new AlertDialog.Builder(WaitingRoom.this);
			    	    						dialogo.setNegativeButton(R.string.accept, new DialogInterface.OnClickListener() {
			    	    						    @Override
			    	    						    public void onClick(DialogInterface dialog, int which) {
			    	    						    	System.out.println("LANZO EL FINISH 7");
			    	    						    	finish();
			    	    						    }
			    	    						});
			    	    						dialogo.setView(dialoglayout);
			    	    						dialogo.show();
	                        				} catch (Exception e) {
	                        					e.printStackTrace();
	                        				}
	                        				one_time = false;
                        				}
                        			   }
            	    			}
            	    			});
            	    		};
            	    	}.start();
            		}
        		}
        	}
        	System.out.println("Ha terminado el countdowntimer");
        }
 
        public void onTick(long millisUntilFinished) {
        	// Integer division, so 29500 ms left shows as "29".
        	myChronometer.setText( String.valueOf(millisUntilFinished / 1000) );
        }
	}
	
	/**
	 * Sends the token and conference id. The asynchronous result refreshes the list and counts,
	 * and it either restarts the countdown or runs its end logic at once.
	 */
	public void getMultiCall() {
        String url = CommonURLs.URL_GET_MULTICALL;
    	HashMap<String, String> map = new HashMap<String, String>();
    	map.put("token", mToken);
    	map.put("id_conference", idConference);
    	new MyWSAsyncTask(url, map, getApplicationContext()) {
    		protected void onResultOK(JSONObject JSONresult) {
    			System.out.println("onResultOK -> JSONresult del getMulticall");
    			String room = "";
    			JSONArray array = null;
    			
    			try {
    				// The members array is only parsed after the id, members and timeout have all
    				// been read. A missing field leaves array null, which stops polling.
    				idConference = JSONresult.getString("id_conference");
    				room = JSONresult.getString("members");
					timeout=Integer.valueOf(JSONresult.getInt("timeout"))*1000;

					array = new JSONArray(room);
    			} catch (JSONException e) {
					e.printStackTrace();
				}

    			if (array != null) {
    				//Rellenar los resultados iniciales de los usuarios convocados a la multicall
    				show_ok();	
    				invite_to_multiconf = false;
            		lista_sala = "";
            		roomMembers = array.length();  
            		memberPending = array.length(); //num de users a los q deberia poder llamar
    				try { 
        				memberDeclined = 0;
        				memberConfirmed = 0;
    					for (int i = 0; i < array.length(); i++) {
    						JSONObject row = array.getJSONObject(i);
    			            String phone = row.getString("phone");
    			            String stat = row.getString("status");	 
    			            // Status values other than "declined" and "confirmed" keep a member
    			            // counted as pending.
    			            lista_sala += phone + "@" + String.valueOf(separator) + "@" + stat + "#" + String.valueOf(separator) + "#";
    			            if (stat.trim().equals("declined")) {
    			            	memberDeclined += 1;
    			            	memberPending -= 1;
    			            } else if (stat.trim().equals("confirmed")) {
    			            	memberConfirmed += 1;
    			            	memberPending -= 1;
    			            }			            
    			        }     
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    				
    				// Splitting on the "#\t#" separator yields one "phone@\t@status" string per
    				// member, which the adapter shows with the member count.
    				String[] room_list_array = lista_sala.split("#" + String.valueOf(separator) + "#");
    		        
            		adapter = new WaitingRoomListAdapter(getApplicationContext(), room_list_array, roomMembers);    //lee el arreglo de números y lo muestra en el Listview
            		myList.setAdapter(adapter);
    				try {
    					if (timerCount!=null) timerCount.cancel();
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
                	// Every member but one has declined, for example 2 of 3. The flag is stored
                	// and the end logic runs immediately on a countdown that is never started.
                	if (memberDeclined == array.length()-1 ) {
                		
                		Editor editor = settings.edit(); 
	    				editor.putBoolean("all_declined_multicall", true); 
	    		 		editor.commit();
                		try {
                			new MyCount(timeout, 1000).onFinish();
                			showProgress(false);
                		} catch (Exception e) {
        					e.printStackTrace();
        				} 
    					System.out.println("TODOS HAN RECHAZADO LA INVITACIÓN");
                	} else if ((memberConfirmed+memberDeclined)==roomMembers) { 
                		try {
                			new MyCount(timeout, 1000).onFinish();
                		} catch (Exception e) {
        					e.printStackTrace();
        				}
                	} else {
                		// Some answers are still missing, so a fresh countdown of the current
                		// timeout starts.
                		timerCount = new MyCount(timeout, 1000);
    					timerCount.start();
	               	}
    			} else {
    				stop = true;
    			}
			}
			protected void onResultError(String mErrorMsg) {
				System.out.println("onResultError -> mErrorMsg del getMulticall");
				// An empty or blank error message is replaced by the generic connection error
				// string. Polling stops either way.
				String message = mErrorMsg.trim().equals("") ? getString(R.string.error_connecting_server) : mErrorMsg;
				stop = true;
				showProgress(false);
				show_error(message);
			}
		}.exec();
    }
	
	/**
	 * Posts this user's answer with the chosen call type and coordinates. The calltype parameter
	 * shadows the static field of the same name.
	 */
	public void setMultiCallStatus(String status, String calltype, String longitud , String latitud) {
        String url = CommonURLs.URL_MULTICALL_STATUS;
    	HashMap<String, String> map = new HashMap<String, String>();
    	map.put("token", mToken);
    	map.put("id_conference", idConference);
    	map.put("status", status);
    	map.put("calltype", calltype); 
    	map.put("longitude", longitud);
    	map.put("latitude", latitud);
    	new MyWSAsyncTask(url, map, getApplicationContext()) {
    		protected void onResultOK(JSONObject JSONresult) {
    			System.out.println("onResultOK -> JSONresult del Validate");
    			try {
    				// For any non-declined answer the reply provides the call id and image URLs.
    				// These are kept in statics and preferences, and "from_multi_call" is set so
    				// the next resume checks the call status.
    				if (!status.trim().equals("declined")) {
	    				idCall = JSONresult.getString("id_call");
	    				url_img_1 = JSONresult.getString("url_img_1");
	    				url_img_2 = JSONresult.getString("url_img_2");
	    				Log.d("····················· EL IDCALL ES: ", idCall.toString());
	    				Log.d("····················· URL_IMG_1: ", url_img_1);
	    				Log.d("····················· URL_IMG_2: ", url_img_2);
	    				
						Editor editor = settings.edit(); 
						editor.putBoolean("from_multi_call", true); 
						editor.putBoolean("reload_commercials", true); 
						editor.putBoolean("reload_timeremaining", true); 
						editor.putString("url_img_1", url_img_1);
						editor.putString("url_img_2", url_img_2);
						editor.putString("id_conference", idConference);
		        		editor.commit();
    				}	
				} catch (JSONException e) {
					e.printStackTrace();
				}
    		    // Runs after both declined and accepted replies. It only has an effect while the
    		    // invite flag is still true.
    		    show_ok();	
			}
			protected void onResultError(String mErrorMsg) {
				System.out.println("onResultError -> mErrorMsg del Validate");
				showProgress(false);
				show_error(mErrorMsg);
			}
		}.exec();
	}  
    
	@SuppressLint("InlinedApi")
	public void checkGPS() {
		String GPSActive ="";
		// Before KitKat the allowed-providers string is read. From KitKat on, the location mode is
		// mapped to a label, and an empty label means location is off.
		if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
			GPSActive = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			
			} else {
			
				// 998 is only a default for a missing setting. It matches no mode, so it ends as
				// an empty label.
				int gps_mode=998; 
				try {
					gps_mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
				} catch (SettingNotFoundException e) {
					e.printStackTrace();
				}
		
				if (gps_mode==Settings.Secure.LOCATION_MODE_OFF) {
					System.out.println("Secure.LOCATION_MODE_OFF");
					GPSActive="";
			
				} else if (gps_mode==Settings.Secure.LOCATION_MODE_SENSORS_ONLY){
					System.out.println("Secure.LOCATION_MODE_SENSORS_ONLY");
					GPSActive="solo_gps";
					
				} else if (gps_mode==Settings.Secure.LOCATION_MODE_BATTERY_SAVING){
					System.out.println("Secure.LOCATION_MODE_BATTERY_SAVING");
					GPSActive="battery_saving";				
					
				} else if (gps_mode==Settings.Secure.LOCATION_MODE_HIGH_ACCURACY){
					System.out.println("Secure.LOCATION_MODE_HIGH_ACCURACY");
					GPSActive="gps,nework";
								
				} else {
					System.out.println("algún error in checkgps");
					GPSActive="";
				}
			}
	
		// With location off, the stored position is cleared, "GPSActive" is set to "No", and the
		// dialog's yes button (in the negative slot) opens the system location settings.
		if ( (GPSActive == null) || (GPSActive.equals("")) ) { //gps desconectado
			settings = getSharedPreferences("app_data",MODE_PRIVATE);
        	Editor editor = settings.edit();
        	editor.putString("GPSlongitud", "");
        	editor.putString("GPSlatitud", "");
        	editor.putString("GPShora", "");
        	editor.putString("GPSActive", "No");
			editor.commit();
			LayoutInflater inflater = getLayoutInflater();
			View dialoglayout = inflater.inflate(R.layout.popup_gps, (ViewGroup) findViewById(R.layout.popup_gps));
			AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
            dialogo.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				    	startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				    }
				});
            dialogo.setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    }
			});
			dialogo.setView(dialoglayout);
			dialogo.show();	
		} else {				
			LocationManager lmanager = (LocationManager) getSystemService(WaitingRoom.this.LOCATION_SERVICE);
			// Confirmation needs both the GPS and network providers. Either one alone shows the
			// same warning, and neither shows the inactive-location message.
			if (lmanager.isProviderEnabled(LocationManager.GPS_PROVIDER) || lmanager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){// gps conectado
				if (!lmanager.isProviderEnabled(LocationManager.GPS_PROVIDER) && lmanager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) //SOLO RED					
				{
					show_error(getString(R.string.gps_active_no_gpsynetwork));
				}	else if (lmanager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lmanager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) //SOLO GPS
				{
					show_error(getString(R.string.gps_active_no_gpsynetwork));
				} else if (lmanager.isProviderEnabled(LocationManager.GPS_PROVIDER) && lmanager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){				
					String GPSlongitud = settings.getString("GPSlongitud", "");
					String GPSlatitud = settings.getString("GPSlatitud", "");
					// Without a stored position the logger service is stopped and started again
					// with a 100 ms pause. The user must press accept again once a position has
					// been saved.
					if (GPSlongitud.trim().equals("")||GPSlatitud.trim().equals("")) {
						show_error(getString(R.string.gps_active_no_position));
						//INICIALIZAR EL GPS	
						try {
							System.out.println("--------Paro el servicio GPSLoggerService");
							Intent iser = new Intent (getApplicationContext(),GPSLoggerService.class);
							stopService(iser);
							System.out.println("--------Espero 100 milisegundos");
							Thread.sleep(100);
							System.out.println("--------Inicio el servicio GPSLoggerService");
							Intent iser2 = new Intent (getApplicationContext(),GPSLoggerService.class);
			        		startService(iser2);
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
						
					} else { 
						// Sends the confirmation with the stored coordinates and hides the buttons
						// so it is not sent twice.
						setMultiCallStatus("confirmed", calltype, GPSlongitud, GPSlatitud);
		        		buttonsMultiCall.setVisibility(View.GONE);
					}				
				}	else {
					show_error(getString(R.string.gps_inactive));
				}
			}
		}	
    }
}
