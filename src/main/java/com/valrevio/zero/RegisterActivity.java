/*
 * Collects a phone registration (prefix, phone, birthdate, gender, optional friend's phone, terms
 * acceptance), posts it to the user-create web service, and opens the next screen based on the
 * reply. Form values survive pauses through the "app_data" SharedPreferences. Those preferences
 * also hold the reply's outcome: credentials or an SMS code, plus the is_previous_user flag that
 * show_ok reads to choose between PhoneActivity and ValidateActivity. For an existing user,
 * FirstSyncContacts loads the phone contacts and, while "reload_contacts" is true, posts them to
 * the sync endpoint over a client that trusts only a bundled keystore, then caches the returned
 * user list. onCreate must run before onResume, which reads the views and the settings field that
 * onCreate assigns.
 */
package com.valrevio.zero;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.core.CommonURLs;
import com.core.MyActivity;
import com.core.MyWSAsyncTask;
import com.google.analytics.tracking.android.CampaignTrackingReceiver;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.valrevio.DataModel.ContactsDataModel;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Calendar;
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

public class RegisterActivity extends MyActivity {

	/**
	 * mFriendPhone starts as "" so onPause can save it before any invitation is made; mPrefix and
	 * mPhone are only filled in attemptLogin.
	 */
	private String mPrefix, mPhone, mFriendPhone = "";
	private String mBirthdate;
	/**
	 * Holds "m" or "w", set only by the spinner listener; the sign-in handler calls trim on it, so
	 * a spinner selection must have been reported before the button is pressed.
	 */
	private String mGender;
	/**
	 * Ends up as "NOT_UDID" when ANDROID_ID comes back null or blank, or when the lookup throws.
	 */
	private String mUDID;
	/**
	 * Mirrors the terms checkbox: set by acceptTerms_onClick, restored from "pTerms" in onResume,
	 * and checked before any request is sent.
	 */
	private boolean termsChecked;
	/* La App de Google Analytics */
	private Tracker tracker;
	
	private EditText mPrefixView;
	private EditText mPhoneView;
	private EditText mBirthdateView;
	private CheckBox mTermsView;
	private Spinner mSexo;
	
	private SharedPreferences settings;
	private String SexoSeleccionado;
	Calendar dateandtime;
	
	/**
	 * The only id onCreateDialog builds; any other id yields a null dialog.
	 */
	static final int DATE_DIALOG_ID = 0;
	/**
	 * The picker's date, with the month 0-based as Calendar and DatePicker use it; updateDisplay
	 * adds 1 when formatting.
	 */
	private int pYear;
	private int pMonth;
	private int pDay;
	private Spinner cmbOpciones;
	
	@Override
    protected int getLayoutResourceId() { return R.layout.activity_register; }

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		/* Para Google Analytics */
		EasyTracker.getInstance().setContext(this);
		tracker = EasyTracker.getTracker();
		
		/* Estadisticas de trafico del dispositivo */
        long receivedBytes=android.net.TrafficStats.getTotalRxBytes();
        long sentBytes=android.net.TrafficStats.getTotalTxBytes();
           // Integer division by 1024 twice truncates, so 5,500,000 received bytes logs as "5Mb";
           // the figures are only logged, never stored.
           if (receivedBytes!=TrafficStats.UNSUPPORTED && sentBytes!=TrafficStats.UNSUPPORTED){
                 String receivedMb = String.valueOf(receivedBytes/1024/1024);
                 String sentMb = String.valueOf(sentBytes/1024/1024);
                
                 Log.d("TRAFFICSTATS","Total Received   ="+receivedMb+"Mb");
                 Log.d("TRAFFICSTATS","Total Transmitted="+sentMb+"Mb");
            } else
            	System.out.println("Your device does not support traffic stat monitoring");
            /*******************************************************************/
           
		dateandtime = Calendar.getInstance(Locale.US);
		// settings is shared by every method, the dialog callbacks, the web-service callbacks and
		// FirstSyncContacts.
		settings = getSharedPreferences("app_data", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// This put and the popup_first put below go into one editor and are written together by
		// the single commit after the popup check.
		editor.putBoolean("validate_wait", false);
		
		mPrefixView = (EditText) this.findViewById(R.id.prefix);
		mPhoneView = (EditText) this.findViewById(R.id.phone);
		mBirthdateView = (EditText) this.findViewById(R.id.birthdate);
		mTermsView = (CheckBox) this.findViewById(R.id.checkBox_termsAgree);
		mSexo = (Spinner) this.findViewById(R.id.CmbOpciones);
		
		/* Obtener el Numero y el UDID */        
		mPhoneView.setText( get_phone_number() );
		try{
			mUDID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			if( mUDID == null || mUDID.trim().equals("") ) mUDID = "NOT_UDID";
		} catch(Exception e1){ mUDID = "NOT_UDID"; }
		
		/* Muestra un popup inicial - Bienvenida */
		Boolean show_popup_first = settings.getBoolean("popup_first", true);
		// popup_first defaults to true, so the welcome dialog appears on the first launch;
		// clearing it in the same commit means it appears only once.
		if(show_popup_first) {
			LayoutInflater inflater = getLayoutInflater();
			View dialoglayout = inflater.inflate(R.layout.popup_first, (ViewGroup)findViewById(R.layout.popup_first));
	        AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
	        dialogo.setNegativeButton(R.string.accept, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { 	}
			});
	        dialogo.setView(dialoglayout);
	        dialogo.show();
	        editor.putBoolean("popup_first", false);
		}
		editor.commit();
		
		
		findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Nothing is sent while the terms box is unchecked; in that case only the error
				// message is shown.
				if(termsChecked){
					/* Obtener Valores del Formulario */
					mBirthdate = mBirthdateView.getText().toString();
					
					// The test below matches the defaults onCreate sets (1985-05-15 and spinner
					// position 0, which maps to "m"). For an untouched form it asks for
					// confirmation: the continue button calls attemptLogin, and go_back just
					// closes the dialog. Any other combination submits straight away.
					Log.d("mBirthdate", " = " + mBirthdate);
					Log.d("mGender   ", " = " + mGender);
					/* Verifiar Fecha de Nacimiento del Sistema */
					if( mBirthdate.trim().equals("1985-05-15") && mGender.trim().equals("m") ){
						/* Pide confirmar que los datos son reales */
						LayoutInflater inflater = getLayoutInflater();
						View dialoglayout = inflater.inflate(R.layout.popup_datosreales, (ViewGroup)findViewById(R.layout.popup_datosreales) );
				        AlertDialog.Builder dialogo = new AlertDialog.Builder(RegisterActivity.this);
				        dialogo.setNegativeButton(R.string.go_back, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { 	}
						});
				        dialogo.setPositiveButton(R.string.go_continue, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								attemptLogin();
							}
						});
				        dialogo.setView(dialoglayout);
				        dialogo.show();
					} else{
						attemptLogin();
					}
				} else{
					show_error( getString(R.string.error_terms_and_conditions) );
				}
			}
		});
		
		findViewById(R.id.invite_button).setOnClickListener( new View.OnClickListener() {
			public void onClick(View view) {
				/* Muestra un Dialogo */
				LayoutInflater inflater = getLayoutInflater();
				// The dialog is rebuilt on every tap, and its field is prefilled from the last
				// saved "pFriendPhone".
				View dialoglayout = inflater.inflate(R.layout.popup_invite_friend, (ViewGroup)findViewById(R.layout.popup_invite_friend) );
				final EditText invitate_phone = (EditText) dialoglayout.findViewById(R.id.friend_phone);
				
				mFriendPhone = settings.getString("pFriendPhone", "");
				if(mFriendPhone != null || !mFriendPhone.trim().equals("") )
					invitate_phone.setText(mFriendPhone);
				
		        AlertDialog.Builder dialogo = new AlertDialog.Builder(RegisterActivity.this);
		        dialogo.setPositiveButton(R.string.go_continue, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only the continue button copies the typed number. Dismissing the dialog
						// any other way leaves mFriendPhone at the value just read from settings.
						mFriendPhone = invitate_phone.getText().toString();
					}
				});
		        dialogo.setView(dialoglayout);
		        dialogo.show();
			}
		});
		
		/* Evento de seleccion de Fecha */
		mBirthdateView.setOnClickListener(new View.OnClickListener() {
			// showDialog routes DATE_DIALOG_ID to onCreateDialog. Managed dialogs are created once
			// and then reused, so the picker starts from pYear, pMonth and pDay only on its first
			// display.
			@Override
			public void onClick(View v) { showDialog(DATE_DIALOG_ID); }
		});
		/* Fecha por defecto */
		Calendar cal = Calendar.getInstance();
		// Sets the default of 1985-05-15 and writes it to the field so it is never empty. onResume
		// may then swap in a saved "pBirthdate".
		cal.set(1985, Calendar.MAY, 15);
		pYear = cal.get(Calendar.YEAR);
		pMonth = cal.get(Calendar.MONTH);
		pDay = cal.get(Calendar.DAY_OF_MONTH);
		updateDisplay();
		
		/* Selector del Sexo de la Persona */
		cmbOpciones = mSexo;
		// The order matters: position 0 is men and position 1 is woman. The position is what
		// onPause saves as "pSexo" and what onResume restores.
		final String [] datos = new String[]{ getString(R.string.men), getString(R.string.woman)};
		ArrayAdapter<String> adaptador = new ArrayAdapter<String>(this, R.layout.my_spinner, datos);
		adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cmbOpciones.setAdapter(adaptador);
		cmbOpciones.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			/* Imagen de la silueta */
			ImageView silueta = ((ImageView)findViewById(R.id.imageViewContacto));
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				SexoSeleccionado="";
				// Maps the shown label back to a gender code by comparing it with the same string
				// resources, and swaps the silhouette image to match.
				SexoSeleccionado = datos[position];
				if(SexoSeleccionado.trim().equals( getString(R.string.men) ) ) {
					mGender = "m";
					silueta.setImageResource(R.drawable.sex_man);
				}
				if(SexoSeleccionado.trim().equals( getString(R.string.woman) ) ) {
					mGender = "w";
					silueta.setImageResource(R.drawable.sex_woman);
				}
			}
			
			public void onNothingSelected(AdapterView<?> parent) { }
		});
	}
	
	/* Analytics */
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so analytics sees when this screen starts and stops
		// being visible.
		EasyTracker.getInstance().activityStart(this);
	}
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	/********* Eventos del Ciclo de Vida de la Aplicacion ********/
	/* Persistencia de Informacion - Guarda la Informacion de los campos del Formulario */
	@Override protected void onResume() {
		super.onResume();
		settings.getString("commercials", "");
		mPrefixView.setText(settings.getString("pPrefix", "") );
		// Using the current text as the default keeps the telephony number and the default date
		// when nothing has been saved yet.
		mPhoneView.setText(settings.getString("pPhone", mPhoneView.getText().toString()) );
		mBirthdateView.setText(settings.getString("pBirthdate", mBirthdateView.getText().toString()) );
		termsChecked = settings.getBoolean("pTerms", false);
		// Restores both the box and the flag the sign-in check reads, so they start in agreement
		// after every resume.
		mTermsView.setChecked(termsChecked);
		mFriendPhone = settings.getString("pFriendPhone", "");
		/* Selector del Sexo */
		mSexo.setSelection(settings.getInt("pSexo", 0) );
	}
	@Override protected void onPause() {
		super.onPause();
		// Writes every form field, including the friend phone, so onResume can restore it; commit
		// writes synchronously before the activity goes to the background.
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("pPrefix", mPrefixView.getText().toString() );
		editor.putString("pPhone", mPhoneView.getText().toString() );
		editor.putString("pBirthdate", mBirthdateView.getText().toString() );
		editor.putInt("pSexo", mSexo.getSelectedItemPosition());
		editor.putBoolean("pTerms", mTermsView.isChecked());
		editor.putString("pFriendPhone", mFriendPhone.toString());
		editor.commit();
	}
	
	/**
	 * Reads the form again at send time rather than reusing values captured earlier, hides the
	 * keyboards, shows progress, and sends the map through MyWSAsyncTask. The reply arrives
	 * through onResultOK or onResultError.
	 */
	public void attemptLogin() {
		// Store values at the time of the login attempt.
		mPrefix = mPrefixView.getText().toString();
		mPhone = mPhoneView.getText().toString();
		mBirthdate = mBirthdateView.getText().toString();

		//hide all keyboards
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mPrefixView.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mPhoneView.getWindowToken(), 0);

		showProgress(true);
		String url = CommonURLs.URL_USER_CREATE;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("udid", mUDID);
		map.put("gender", mGender);
		map.put("prefix", mPrefix);
		map.put("phone", mPhone);
		map.put("birthdate", mBirthdate);
		map.put("friend_phone", mFriendPhone);

		MyWSAsyncTask exec_ws_comm = new MyWSAsyncTask(url, map,
				getApplicationContext()) {
			@Override
			protected void onResultOK(JSONObject JSONresult) {
				System.out.println("onResultOK -> JSONresult del RegisterActivity");
				JSONObject previous_user = null;
				try {
					try {
						previous_user = (JSONObject) JSONresult.get("previous_user");
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					
					// An existing user gets the server's credentials and the form values stored,
					// and the contact sync starts with a forced reload.
					if( previous_user != null ) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("is_previous_user", true);
						editor.putString("token", previous_user.getString("token"));
						editor.putString("username", previous_user.getString("username"));
						editor.putString("domain", previous_user.getString("domain"));
						editor.putString("password", previous_user.getString("password"));
						editor.putString("normalized_prefix", previous_user.getString("normalized_prefix"));
						editor.putString("prefix", mPrefix);
						editor.putString("phone", mPhone);
						editor.putString("udid", mUDID);
						editor.putString("gender", mGender);
						editor.putString("birthdate", mBirthdate);
						editor.putString("friend_phone", mFriendPhone);
						// Every getString above runs before this commit, so a missing key throws,
						// saves nothing from this branch, and leaves is_previous_user at its
						// earlier value.
						editor.commit();
						
						FirstSyncContacts FirstSync = new FirstSyncContacts();
						FirstSync.force_reload = true;
						FirstSync.execute();
					} else{
						// A new user gets the SMS code stored (null if the reply has none) and
						// validate_wait set to true.
						String result_code = null;
						try{
							result_code = JSONresult.getString("sms_code");
						} catch(Exception e1){
							e1.printStackTrace();
						}

						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("is_previous_user", false);
						editor.putBoolean("validate_wait", true);
						editor.putString("prefix", mPrefix);
						editor.putString("phone", mPhone);
						editor.putString("udid", mUDID);
						editor.putString("gender", mGender);
						editor.putString("birthdate", mBirthdate);
						editor.putString("friend_phone", mFriendPhone);
						editor.putString("sms_code", result_code);
						editor.commit();
					}
				} catch (Exception e) {	e.printStackTrace(); }
				
				// Runs even after a caught exception, and without waiting for FirstSyncContacts,
				// which keeps running in the background.
				show_ok();
			}

			@Override
			protected void onResultError(String mErrorMsg) {
				System.out.println("onResultError -> mErrorMsg del RegisterActivity");
				// On failure the progress indicator is hidden and the service's message is shown;
				// nothing is written to settings.
				showProgress(false);
				show_error(mErrorMsg);
			}
		};
		exec_ws_comm.exec();
	}
	/* ************************************************* */
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id){
			case DATE_DIALOG_ID: dialog = new DatePickerDialog(this, pDateSetListener, pYear, pMonth, pDay); break;
		}
	    return dialog;
	} 
	/**
	 * Stores the picked date, with the month still 0-based, and refreshes the field text.
	 */
	private DatePickerDialog.OnDateSetListener pDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			pYear = year;
			pMonth = monthOfYear;
			pDay = dayOfMonth;
			updateDisplay();
		}
	};
	private void updateDisplay() {
		// For pYear 1985, pMonth 4 and pDay 5, this writes "1985-05-05"; %02d pads the month and
		// day to two digits.
		mBirthdateView.setText(new StringBuilder()
        //Month is 0 based so add 1
        .append(String.format("%02d",pYear)).append("-")
        .append(String.format("%02d",(pMonth + 1))).append("-")
        .append(String.format("%02d", pDay)).append("")
        );
	}
	
	/**
	 * Tries the line-1 number first, then the voicemail number, and otherwise returns "". Any
	 * exception, such as a denied telephony permission, also yields "".
	 */
	private String get_phone_number(){
		try {
			TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			String mPhoneNumber = tMgr.getLine1Number();
			if( mPhoneNumber != null && !mPhoneNumber.isEmpty()) return mPhoneNumber;
			mPhoneNumber  = tMgr.getVoiceMailNumber();
			if( mPhoneNumber != null && !mPhoneNumber.isEmpty()) return mPhoneNumber;
			return "";
		} catch( Exception e ){
			return "";
		}
	}
	
	public void acceptTerms_onClick(View view) {
	    try{
	    	// A view that is not a CheckBox throws on the cast; the exception is printed and
	    	// termsChecked stays unchanged.
	    	termsChecked = ((CheckBox) view).isChecked(); 
		} catch(Exception e){ e.printStackTrace(); }
	}
	
	public void viewTerms_onClick(View view) {
		try{
			/* Para ver los terminos y condiciones de la aplicacion */
			Intent intent = new Intent(this, WebViewActivity.class);
	    	startActivity(intent);
		} catch(Exception e){ e.printStackTrace(); }
	}
	
	public void show_ok(){
		// Reads the flag from settings rather than from the reply, so it depends on onResultOK
		// having committed first; a failed commit leaves the flag at its earlier value, or false
		// if never set.
		if( settings.getBoolean("is_previous_user", false) ){
			Intent i = new Intent(this, PhoneActivity.class);
			startActivity(i);
		} else{
	    	Intent i = new Intent(this, ValidateActivity.class);
			startActivity(i);
		}
	}
	
	
	/********************************************************/
	/**		Carga los contactos y envia la lista al servidor	*/
	
	public class FirstSyncContacts extends AsyncTask<Void, Void, Boolean> {
    	
		/**
		 * Set to "OK" on success, to the server's "msg", or to the connection-error string.
		 */
		String mErrorMsg;
		/**
		 * Only hide_progress is initialised; force_reload stays null until the caller sets it,
		 * which attemptLogin does before execute.
		 */
		public Boolean force_reload, hide_progress = true;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			/* Obtener Contactos Agenda + ValreVioUsers */
			ContactsDataModel.shared().loadPhoneContacts(force_reload);
			
			// reload_contacts defaults to true and is cleared only after a successful sync, so the
			// upload is retried on later runs until one succeeds.
			if( settings.getBoolean("reload_contacts", true) ) {
				/**************************************************/
				/**		Enviar Contactos al Servidor			  */
			    HttpParams params2 = new BasicHttpParams();
		        HttpProtocolParams.setVersion(params2, HttpVersion.HTTP_1_1);
		        HttpProtocolParams.setContentCharset(params2, "UTF-8");
		        SchemeRegistry registry = new SchemeRegistry();
		        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		        // https traffic goes through newSslSocketFactory, so only certificates in the
		        // bundled keystore are accepted.
		        registry.register(new Scheme("https", newSslSocketFactory(), 443));
		
		        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params2, registry);
		        HttpClient httpclient = new DefaultHttpClient(ccm, params2);
		        
		        /* add user agent */
		    	String userAgent = System.getProperty("http.agent");
		    	// Appends the app name, versionName and versionCode from CommonURLs to the system
		    	// agent string.
		    	userAgent = userAgent + " ValreVio/" + CommonURLs.versionName + " Version/" +  CommonURLs.versionCode;
		    	
		        
		        httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
			    
			    HttpPost httppost = new HttpPost(CommonURLs.URL_SYNC_USERS);
				try {
					/* Envio de Parametros por metodo POST UTF-8 */
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("private_key", md5("YOUR_PRIVATE_KEY") ) );
					
					String mToken = settings.getString("token", "");
					nameValuePairs.add( new BasicNameValuePair("token", mToken) );
					
					String value = new String( ContactsDataModel.UsersList.getBytes("UTF-8") );
					nameValuePairs.add(new BasicNameValuePair("phone_list", value));
					
					// add phone language
	                String language = java.util.Locale.getDefault().getISO3Language();
                    // getISO3Language gives a three-letter code; the null guard sends "" instead.
                    if (language == null) language = "";
                    nameValuePairs.add(new BasicNameValuePair("language", language));

	                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
					
					/* Fin de Envio de Parametros por metodo POST */
					// Execute HTTP Post Request
					HttpResponse response = httpclient.execute(httppost);
					String jsonString = EntityUtils.toString(response.getEntity());
	
					JSONObject jsonObject = new JSONObject(jsonString);
					JSONObject status = jsonObject.getJSONObject("status");
					// An "error" of 0 means success. The "result" array is then cached under both
					// the list key and the multicall key, and further uploads are switched off.
					if( status.getInt("error") == 0 ){
						JSONArray JSONresult = jsonObject.getJSONArray("result");

						/* Guardar en SharedPreferences */
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("valrevio_users_list", JSONresult.toString() );
						/* Guardar ValreVioUsers para Multicall */
						editor.putString("valrevio_users_list_multicall", JSONresult.toString() );
						editor.putBoolean("reload_contacts", false);
						editor.commit();

						mErrorMsg = "OK";
						return true;
					} else{
						mErrorMsg = status.getString("msg");
					}
				} catch(JSONException e){ mErrorMsg = getString(R.string.error_connecting_server); }
				catch (ClientProtocolException e) { mErrorMsg = getString(R.string.error_connecting_server); }
				catch (IOException e) { mErrorMsg = getString(R.string.error_connecting_server); }	
				finally { ccm.shutdown(); }
				/**************************************************/
			}
			// Reached both when the upload is skipped and when it fails, so false does not tell
			// these two cases apart.
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			/* Actualiza las listas de ValreVioUsers */
			RegisterActivity.ValreVioUsersList = settings.getString("valrevio_users_list", "");
			RegisterActivity.ValrevioUsersMulticall = settings.getString("valrevio_users_list_multicall", "");
			ContactsDataModel.shared();
		}
		
		/**		Crear nuevo HttpClient con el Certificado de seguridad SSL */
		private SSLSocketFactory newSslSocketFactory() {
			try {
				/* Get an instance of the Bouncy Castle KeyStore format */
		        KeyStore trusted = KeyStore.getInstance("BKS");
		        /* Get the raw resource, which contains the keystore with
		         * your trusted certificates (root and any intermediate certs */
		        /* Keystore distinto hasta "Ice Cream Sandwich" ICS 4.0 Nivel 14 y para versiones superiores */
		        InputStream in;
		        // Devices at API level 14 or below load mykst, and newer ones load mykst_new.
		        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
		        	in = getApplicationContext().getResources().openRawResource(R.raw.mykst);
		        } else {
		        	in = getApplicationContext().getResources().openRawResource(R.raw.mykst_new);
		        }
		        try {
		            /* Initialize the keystore with the provided trusted certificates* Also provide the password of the keystore */
		            trusted.load(in, "YOUR_KEYSTORE_PASSWORD".toCharArray() );
		        } finally { in.close(); }
		        /* Pass the keystore to the SSLSocketFactory. The factory is responsible
		         * for the verification of the server certificate. */
		        SSLSocketFactory sf = new SSLSocketFactory(trusted);
		        /* Hostname verification from certificate */
		        sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
		        return sf;
			} catch (Exception e) {
		        // Any failure becomes an AssertionError. It is thrown from doInBackground outside
		        // the try block, so it never becomes mErrorMsg.
		        throw new AssertionError(e);
		    }
		}
	}

	public class ReceiverFromFriendInvitation extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        // Forwards the broadcast unchanged to the analytics library's campaign receiver, which
	        // records the campaign data the intent carries.
	        CampaignTrackingReceiver receiver = new CampaignTrackingReceiver();
	        receiver.onReceive(context, intent);
	    }
	}

}
