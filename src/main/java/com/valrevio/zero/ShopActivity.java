/*
 * Shop screen whose button handlers each open ShopCheckoutWebView. The two buyID handlers fill
 * three string fields and pass them as extras var_1, var_2 and var_3, differing only in the
 * gateway value "1" or "2". Every other handler starts the checkout with no extras. onCreate only
 * loads the saved token from the app_data preferences.
 */
package com.valrevio.zero;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.core.MyActivity;

public class ShopActivity extends MyActivity {

    /**
     * Token read from app_data in onCreate; it is an empty string when none was saved.
     */
    String mToken;
    SharedPreferences settings;

    /**
     * Customer id, amount and gateway sent as extras by the buyID handlers; each of those handlers
     * overwrites all three before starting the checkout.
     */
    String idcliente = "";
    String importe = "";
    String pasarela = "";

    String hashID;

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.activity_shop;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = getSharedPreferences("app_data", 0);

        mToken = settings.getString("token", "");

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


    /**
     * Starts the checkout with no extras; any exception from startActivity is printed and the user
     * stays on the shop screen.
     */
    public void buy20minutes_btn_paypal(View view) {
        try {
            Intent intent = new Intent(ShopActivity.this, ShopCheckoutWebView.class);
            startActivity(intent);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void buy20minutes_btn_creditcard(View view) {
        try {
            Intent intent = new Intent(ShopActivity.this, ShopCheckoutWebView.class);
            startActivity(intent);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * This handler sends gateway "1"; buyID_btn_creditcard sends the same id and amount with "2",
     * so the two intents differ only in var_3.
     */
    public void buyID_btn_paypal(View view) {
        idcliente = "11111";
        importe = "0.99";
        pasarela = "1";

        // Unlike the other handlers, this start is not wrapped in try/catch, so a failure to
        // launch propagates out of the click handler.
        Intent i = new Intent(this, ShopCheckoutWebView.class);
        i.putExtra("var_1", idcliente);
        i.putExtra("var_2", importe);
        i.putExtra("var_3", pasarela);
        startActivity(i);
    }
    public void buyID_btn_creditcard(View view) {
        idcliente = "11111";
        importe = "0.99";
        pasarela = "2";

        Intent i = new Intent(this, ShopCheckoutWebView.class);
        i.putExtra("var_1", idcliente);
        i.putExtra("var_2", importe);
        i.putExtra("var_3", pasarela);
        startActivity(i);
    }

    /**
     * The bono handlers, like the 20-minute ones, build the same bare intent, so the checkout
     * receives identical intents whichever of these buttons was pressed.
     */
    public void buyBonoNacional67_paypal(View view) {
        try {

            Intent intent = new Intent(ShopActivity.this, ShopCheckoutWebView.class);
            startActivity(intent);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void buyBonoNacional67_creditcard(View view) {
        try {
            Intent intent = new Intent(ShopActivity.this, ShopCheckoutWebView.class);
            startActivity(intent);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void buyBonoNacional173_paypal(View view) {
        try {

            Intent intent = new Intent(ShopActivity.this, ShopCheckoutWebView.class);
            startActivity(intent);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void buyBonoNacional173_creditcard(View view) {
        try {
            Intent intent = new Intent(ShopActivity.this, ShopCheckoutWebView.class);
            startActivity(intent);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
