/*
 * Screen shown after a SIM change. onCreate reads the new SIM's country, operator code, operator
 * name and serial from the intent extras and saves them to app_data. It also resets registration
 * data (empty pPhone, pTerms false, pSexo 0) and sets the reload and welcome flags. Both
 * gotoRegister and Back start MainActivity with FLAG_ACTIVITY_CLEAR_TOP, and Back skips the
 * default handling.
 */
package com.valrevio.zero;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.core.MyActivity;

public class SimChangedActivity extends MyActivity {

    String mToken;
    SharedPreferences settings;

    String idcliente = "";
    String importe = "";
    String pasarela = "";

    /**
     * Default to empty, but Bundle.getString returns null for a key the intent lacks, so such a
     * field becomes null.
     */
    String simCountry = "";
    String simOperatorCode = "";
    String simOperatorName = "";
    String simSerial = "";


    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.activity_sim_changed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = getSharedPreferences("app_data", 0);
        mToken = settings.getString("token", "");


        try {

            Bundle extras = getIntent().getExtras();

            // With no extras at all, the fields keep their empty defaults, and those defaults are
            // what gets stored.
            if(extras !=null)
            {
                simCountry = extras.getString("simCountry");
                simOperatorCode = extras.getString("simOperatorCode");
                simOperatorName = extras.getString("simOperatorName");
                simSerial = extras.getString("simSerial");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }




        // Store the new SIM data and reset the registration state
        SharedPreferences.Editor editorSIM2 = settings.edit();
        editorSIM2.putString("simCountry", simCountry);
        editorSIM2.putString("simOperatorCode", simOperatorCode);
        editorSIM2.putString("simOperatorName", simOperatorName);
        editorSIM2.putString("simSerial", simSerial);
        editorSIM2.putBoolean("reload_timeremaining", true);
        editorSIM2.putBoolean("reload_commercials", true);
        editorSIM2.putBoolean("popup_welcome", true);
        editorSIM2.putString("pPhone", "");
        editorSIM2.putBoolean("pTerms", false);
        editorSIM2.putInt("pSexo", 0);
        // commit writes synchronously, so MainActivity sees the reset values once it is started
        // from this screen.
        editorSIM2.commit();


    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void gotoRegister(View view) {

        Intent i = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes the activities above an existing MainActivity in the task, this screen
        // included.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // The Back key goes through onBackPressed so it also navigates to MainActivity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public void onBackPressed() {

        // super.onBackPressed is not called, so this screen is left only through the CLEAR_TOP
        // launch of MainActivity below.
        reloadGPSfromPhoneActivity=false;

        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

}
