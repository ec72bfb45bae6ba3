/*
 * Settings screen that keeps four spinner choices in the "app_data" preferences, sends the volume
 * choice to a web service, and shows the account's remaining time and purchased products. onCreate
 * fills the spinners, restores their saved positions and registers this activity as their
 * listener. onItemSelected then saves each change and updates the help text. onResume either
 * fetches remaining time and products from the server or shows the copies cached in preferences,
 * depending on the "reload_timeremaining" flag, which a successful fetch clears and gotoShop sets
 * again.
 */
package com.valrevio.zero;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.core.CommonURLs;
import com.core.MyActivity;
import com.core.MyChatActivity;
import com.core.MyDisconnectXMPPAsyncTask;
import com.core.MyWSAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class   Configuration extends MyActivity implements AdapterView.OnItemSelectedListener {

	ProgressDialog pd;
	private TextView mProductsPurchased;
	/**
	 * Session token read from preferences in onCreate, empty when absent, and sent with every
	 * web-service request made here.
	 */
	private String mToken;
	private TextView mTimeRemaining;
	public static Boolean first = true;
	public SharedPreferences settings;
	public SharedPreferences.Editor editor;

    public int firstFLAG = 0 ;
    public String firstTime = "";
    
    
	Context contexto;
	String[] mensaje;
	
	/* valores de los spinners */
	int id1 = 0;
	int id2 = 0;
	int id3 = 0;
	int id4 = 2;

	/* seleccionados*/
	int seleccionadoSpinner1 = 0;
	int seleccionadoSpinner2 = 0;
	int seleccionadoSpinner3 = 0;
	int seleccionadoSpinner4 = 0;

    String time_remaining;
    String products_purchased;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_configuration;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        /* Cerramos la posible conexion que hubiera de XMPP */
        new MyDisconnectXMPPAsyncTask() {
            @Override
            protected void onResultOK() {
                // Drops the static chat connection only if it is still connected, then nulls it;
                // any exception, including one from a null connection, is ignored so the screen
                // still opens.
                try{
                    if (MyChatActivity.connection.isConnected()) {
                        MyChatActivity.connection.disconnect();
                        MyChatActivity.connection=null;
                    }
                }catch (Exception e){}
            }

        }.exec();



        // Mode 0 is private mode; this same "app_data" file holds the token, the spinner positions
        // and the cached server results used below.
        settings = this.getSharedPreferences("app_data", 0);
		mToken = settings.getString("token", "");


        mTimeRemaining = (TextView) findViewById(R.id.textView2);
        mProductsPurchased = (TextView) findViewById(R.id.productsPurchased);

		/* Spinners */
		Spinner spinner1 = (Spinner) findViewById(R.id.spinner1_popup);
		Spinner spinner2 = (Spinner) findViewById(R.id.spinner2_popup);
		Spinner spinner3 = (Spinner) findViewById(R.id.spinner3_popup);
		Spinner spinner4 = (Spinner) findViewById(R.id.spinner4_popup);

		/* SPINNER 1 */
		List<String> list1 = new ArrayList<String>();
		// Item order defines the stored integers: spinner1 saves 0 for SIP and 1 for AUTO, and the
		// help-text checks in onItemSelected depend on that order.
		list1.add(getString(R.string.por_SIP));
		list1.add(getString(R.string.por_AUTO));
		ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list1);
		dataAdapter1
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner1.setAdapter(dataAdapter1);

		/* SPINNER 2 */
		List<String> list2 = new ArrayList<String>();
		// Spinner2 and spinner3 share this order: 0 GSM, 1 SIP, 2 ASK.
		list2.add(getString(R.string.por_GSM));
		list2.add(getString(R.string.por_SIP));
		list2.add(getString(R.string.por_ASK));
		ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list2);
		dataAdapter2
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner2.setAdapter(dataAdapter2);

		/* SPINNER 3 */
		List<String> list3 = new ArrayList<String>();
		list3.add(getString(R.string.por_GSM));
		list3.add(getString(R.string.por_SIP));
		list3.add(getString(R.string.por_ASK));
		ArrayAdapter<String> dataAdapter3 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list3);

		dataAdapter3
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner3.setAdapter(dataAdapter3);

		/* SPINNER 4 */
		List<String> list4 = new ArrayList<String>();
		// These four positions, 0 to 3, are translated into server volume values in
		// onItemSelected.
		list4.add(getString(R.string.volumen_bajo));
		list4.add(getString(R.string.volumen_normal));
		list4.add(getString(R.string.volumen_alto));
		list4.add(getString(R.string.volumen_muyalto));
		ArrayAdapter<String> dataAdapter4 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list4);

		dataAdapter4
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner4.setAdapter(dataAdapter4);

        // Defaults apply on first run: spinner1 starts at AUTO (1), spinner2 and spinner3 at their
        // first item, and spinner4 at the third volume level.
        id1 = settings.getInt("spinner1", 1);
        id2 = settings.getInt("spinner2", 0);
        id3 = settings.getInt("spinner3", 0);
        id4 = settings.getInt("spinner4", 2);

        spinner1.setSelection(id1);
        spinner2.setSelection(id2);
        spinner3.setSelection(id3);
        spinner4.setSelection(id4);

		spinner1.setOnItemSelectedListener(this);
		spinner2.setOnItemSelectedListener(this);
		spinner3.setOnItemSelectedListener(this);
		spinner4.setOnItemSelectedListener(this);

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		String volumen_traducido;
		// Looked up on every call, because the help text is recomputed from spinner1 and spinner2
		// no matter which spinner changed.
		TextView message2 = (TextView) findViewById(R.id.text_message2);

		Spinner spin = (Spinner) parent;

		// Each branch saves the new position under the spinner's own key with a synchronous
		// commit, and keeps a copy for the help-text checks below.
		if (spin.getId() == R.id.spinner1_popup) {
			SharedPreferences.Editor editor1 = settings.edit();
            editor1.putInt("spinner1", pos);
			editor1.commit();
			seleccionadoSpinner1 = pos;
		}

		if (spin.getId() == R.id.spinner2_popup) {
			SharedPreferences.Editor editor2 = settings.edit();
            editor2.putInt("spinner2", pos);
			editor2.commit();
			seleccionadoSpinner2 = pos;
		}

		if (spin.getId() == R.id.spinner3_popup) {
			SharedPreferences.Editor editor3 = settings.edit();
            editor3.putInt("spinner3", pos);
			editor3.commit();
			seleccionadoSpinner3 = pos;
		}

		if (spin.getId() == R.id.spinner4_popup) {
			SharedPreferences.Editor editor4 = settings.edit();
            editor4.putInt("spinner4", pos);
			editor4.commit();
			seleccionadoSpinner4 = pos;

			
				// Maps the volume position to the server value. For example, position 2 (the
				// default) sends "2" and position 0 sends "-4"; any other index falls back to "0".
				if (seleccionadoSpinner4 == 0) {
					volumen_traducido = "-4";
				} else if (seleccionadoSpinner4 == 1) {
					volumen_traducido = "0";
				} else if (seleccionadoSpinner4 == 2) {
					volumen_traducido = "2";
				} else if (seleccionadoSpinner4 == 3) {
					volumen_traducido = "4";
				} else {
					volumen_traducido = "0"; // fallback
				}


                String url = CommonURLs.URL_UPDATE_SIP_VOLUME;

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("token", mToken);
                map.put("volume", volumen_traducido);

                // Sent on every spinner4 selection. The result is only printed, so a failed update
                // leaves the saved position changed while the server value stays as it was.
                new MyWSAsyncTask(url,map,getApplicationContext()){
                    @Override
                    protected void onResultOK(JSONObject JSONresult) {
                        System.out.println("onResultOK -> Update volume OK VOLUMEN=" + JSONresult.toString()  );
                    }

                    @Override
                    protected void onResultError(String mErrorMsg) {
                        System.out.println("onResultError -> Update volume ERROR = " + mErrorMsg);
                    }

                }.exec();


			
		}

		// The six combinations of spinner1 (0 SIP, 1 AUTO) and spinner2 (0 GSM, 1 SIP, 2 ASK) each
		// pick one help text; for example, SIP with ASK shows message_sip_ask. Spinner3 and
		// spinner4 never affect it.
		if (seleccionadoSpinner1 == 0 && seleccionadoSpinner2 == 0) {
			message2.setText(R.string.message_sip_gsm);
		}

		if (seleccionadoSpinner1 == 0 && seleccionadoSpinner2 == 1) {
			message2.setText(R.string.message_sip_sip);
		}

		if (seleccionadoSpinner1 == 0 && seleccionadoSpinner2 == 2) {
			message2.setText(R.string.message_sip_ask);
		}


		if (seleccionadoSpinner1 == 1 && seleccionadoSpinner2 == 0) {
			message2.setText(R.string.message_auto_gsm);
		}

		if (seleccionadoSpinner1 == 1 && seleccionadoSpinner2 == 1) {
			message2.setText(R.string.message_auto_sip);
		}

		if (seleccionadoSpinner1 == 1 && seleccionadoSpinner2 == 2) {
			message2.setText(R.string.message_auto_ask);
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}


	@Override
	public void onResume() {
		super.onResume();


		// The flag defaults to true, so the first resume always fetches. After that, the cached
		// text is shown until gotoShop sets the flag again. Both fetches below read this same
		// flag, and whichever succeeds first clears it for the next resume.
		Boolean refresh_time_remaining = settings.getBoolean("reload_timeremaining", true);
		if (refresh_time_remaining) {

            String url = CommonURLs.URL_GET_REMAINING;

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("token", mToken);

            // On success the text is shown and cached, and the flag is cleared. A missing
            // "string_remaining" key throws JSONException before anything is saved, so the
            // exception is only logged and the next resume retries.
            new MyWSAsyncTask(url,map,getApplicationContext()){
                @Override
                protected void onResultOK(JSONObject JSONresult) {
                    System.out.println("onResultOK -> JSONresult del get_remaining" );
                    try {
                        time_remaining = JSONresult.getString("string_remaining");
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("string_remaining", time_remaining);
                        editor.putBoolean("reload_timeremaining", false);
                        editor.commit();
                        mTimeRemaining.setText(time_remaining);
                        show_ok(JSONresult);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                protected void onResultError(String mErrorMsg) {
                    System.out.println("onResultError -> mErrorMsg del get_remaining");
                }

            }.exec();



        } else {

            // Text cached by the last successful fetch, or empty if none was ever stored.
            String string_time = settings.getString("string_remaining", "");
            mTimeRemaining.setText(string_time);
        }



        Boolean refresh_products_purchased = settings.getBoolean("reload_timeremaining", true);
        if (refresh_products_purchased) {

            String url = CommonURLs.URL_GET_PRODUCTS_PURCHASED;

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("token", mToken);

            new MyWSAsyncTask(url,map,getApplicationContext()){
                @Override
                protected void onResultOK(JSONObject JSONresult) {
                    System.out.println("onResultOK -> JSONresult del products purchased" );
                    try {

                    // getJSONArray throws when "products" is missing or is not an array. That case
                    // lands in the catch below, which shows the no-products text without caching
                    // it or clearing the flag.
                    JSONArray products = JSONresult.getJSONArray("products");
                        // An empty array prints as "[]" and takes the no-products branch, which
                        // still caches that text and clears the flag.
                        if(products!=null && !products.toString().trim().equals("[]") ){

                            Log.d("products",products.toString());

                            String topublish="";

                            for (int i = 0; i < products.length(); i++) {
                                JSONObject jsonas = products.getJSONObject(i);
                                String product_name = jsonas.getString("product_name");
                                Log.d("Product Name", product_name);
                                String seconds_remaining = jsonas.getString("seconds_remaining");
                                Log.d("SecondsRemaining", seconds_remaining);

                                // Builds one block per product, and every block after the first
                                // starts with an extra newline. So products A (30) and B (60) give
                                // "A", the available label with ": 30" and the seconds label, then
                                // a blank line, then the same for B.
                                if(topublish.trim().equals("")){
                                    topublish=product_name+"\n"+getString(R.string.available)+": "+seconds_remaining+getString(R.string.seconds)+"\n";
                                }else{
                                    topublish = topublish+"\n"+product_name+"\n"+getString(R.string.available)+": "+seconds_remaining+getString(R.string.seconds)+"\n";
                                }

                            }

                            mProductsPurchased.setText(topublish);

                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("products_purchased", topublish);
                            editor.putBoolean("reload_timeremaining", false);
                            editor.commit();

                        }else{

                            mProductsPurchased.setText(R.string.no_products_purchased);

                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("products_purchased", getString(R.string.no_products_purchased));
                            editor.putBoolean("reload_timeremaining", false);
                            editor.commit();
                        }

                    } catch (JSONException e) {
                        mProductsPurchased.setText(R.string.no_products_purchased);
                        e.printStackTrace();
                    }

                }

                @Override
                protected void onResultError(String mErrorMsg) {
                    System.out.println("onResultError -> mErrorMsg del products purchased");
                    // A network failure shows its own message and leaves the cache and flag
                    // untouched, so the next resume fetches again.
                    mProductsPurchased.setText(R.string.no_internet_products_purchased);
                }

            }.exec();



        } else {

            String topublish = settings.getString("products_purchased", "");
            mProductsPurchased.setText(topublish);
        }


	}
    /**
     * Empty hook that receives the full get_remaining result after the time has been cached.
     */
    public void show_ok(JSONObject result) {
    }


	@Override

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		switch (keyCode) {
			// The back key is consumed here and routed to onBackPressed, which opens PhoneActivity
			// instead of finishing this screen.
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
		// Starts PhoneActivity without calling finish, so this activity stays on the back stack.
		Intent i = new Intent(this, PhoneActivity.class);
		startActivity(i);

	}

	public void goFAQ(View view) {
		try {
			Intent intent = new Intent(Configuration.this, WebViewFAQActivity.class);
			startActivity(intent);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void gotoShop(View view) {

		try {
            Intent intent = new Intent(Configuration.this, ShopCheckoutWebView.class);
			startActivity(intent);

            // The reload flag is set once the shop opens, so when the user comes back, onResume
            // fetches fresh time and products instead of showing the cached copies.
            SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("reload_timeremaining", true);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void shareOptions(View view) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		String introText = getString(R.string.ShareValreVioIntroText);

		// The stored phone number is appended to the store link as the referrer source value.
		String phoneNumber = settings.getString("phone", "");

		String linkGenerated = "https://play.google.com/store/apps/details?id=com.valrevio.zero&referrer=utm_source%3D"
				+ phoneNumber;
		sendIntent.putExtra(Intent.EXTRA_TEXT, introText + linkGenerated);
		sendIntent.setType("text/plain");
		startActivity(sendIntent);
	}
	
	
	public void clearLastCalls(View view) {	 
	    LayoutInflater inflater = getLayoutInflater();
	    View dialoglayout = inflater.inflate(R.layout.popup_borrar_lastcalls, (ViewGroup)findViewById(R.layout.popup_borrar_lastcalls));	 
	    AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
	    
	    // Confirming blanks both stored call lists instead of removing the keys; answering no just
	    // closes the dialog.
	    dialogo.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() { 
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	           
	           //Eliminar las llamadas anteriores
	        	SharedPreferences.Editor editor = settings.edit();
				editor.putString("last_calls", "");
				editor.putString("last_calls_sorted", "");
				editor.commit();
	             
	        } 
	       
	    });
	    
	    dialogo.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() { 
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	              
	        } 
	       
	    });
	 
	    dialogo.setView(dialoglayout);
	    dialogo.show();

}
	
	
	
}
