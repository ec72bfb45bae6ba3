/*
 * Checkout screen that opens the shop page inside a WebView by POSTing the saved token, prefix,
 * phone and udid from app_data to CommonURLs.BASE plus "tienda". A cancelable progress dialog is
 * shown before the load and is dismissed by the WebViewClient when a page finishes. Every link the
 * page follows is loaded in the same WebView and shows the dialog again. The Back key walks the
 * WebView history before leaving the screen.
 */
package com.valrevio.zero;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.core.CommonURLs;
import com.core.MyActivity;

import org.apache.http.util.EncodingUtils;

/**
 * Suppresses the lint warning for the setJavaScriptEnabled call in onCreate.
 */
@SuppressLint("SetJavaScriptEnabled")
public class ShopCheckoutWebView extends MyActivity {

    /**
     * Points at this activity and serves as the context for the progress dialog.
     */
    Activity activity;
    /**
     * Shared with the WebViewClient callbacks, which show and dismiss it across page loads.
     */
    private ProgressDialog progDailog;
    private WebView webView;

    SharedPreferences settings;

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.activity_shop;
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the activity_shopcheckoutwebview layout after super.onCreate, so findViewById below
        // looks up webView1 in that layout.
        setContentView(R.layout.activity_shopcheckoutwebview);

        settings = getSharedPreferences("app_data", 0);
        String var_token = settings.getString("token", "");
        String var_prefix = settings.getString("prefix", "");
        String var_phone = settings.getString("phone", "");
        String var_udid = settings.getString("udid", "");

        activity = this;
        // Indeterminate dialog; setCancelable lets the user dismiss it with Back while a page
        // loads.
        progDailog = ProgressDialog.show(activity, getString(R.string.loading), getString(R.string.please_wait), true);
        progDailog.setCancelable(true);

        webView = (WebView) findViewById(R.id.webView1);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setLoadWithOverviewMode(true);
        // A wide viewport with overview mode lays the page out at full width and zooms out to fit
        // the screen.
        webView.getSettings().setUseWideViewPort(true);

        // Send the stored credentials as POST parameters to the shop page
        String postData = "token="+var_token+"&prefix="+var_prefix+"&phone="+var_phone+"&udid="+var_udid;
        // Values are concatenated as they are stored, so a missing preference still sends its key
        // with an empty value, for example "token=&prefix=...". The load starts here, before the
        // WebViewClient below is attached.
        webView.postUrl(CommonURLs.BASE + "tienda", EncodingUtils.getBytes(postData, "BASE64"));

        byte[] postPOST = EncodingUtils.getBytes(postData, "BASE64");

        System.out.println(postPOST.toString());


        // The client's callbacks control the dialog and keep navigation inside this WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The check skips dismissing a dialog that the user or an earlier finished page
                // has already closed.
                if (progDailog.isShowing()) {
                    progDailog.dismiss();
                }
                super.onPageFinished(view, url);
            }



            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    String url) {
                // Returning true after loadUrl keeps each navigation inside this WebView and
                // re-shows the dialog until onPageFinished runs.
                progDailog.show();
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
            {
                // Errors are only written to standard output; the page is neither retried nor
                // closed.
                System.out.println("3456::ERROR DEL DIALOG SHOPCHECKOUTWEBVIEW, Error: "+description+" \n errorCode: "+errorCode+"\n  failingUrl: "+failingUrl);


            }

        });


        // Turns on cookie acceptance for the app's WebViews, so cookies the shop sets can be
        // stored between its page loads.
        CookieManager.getInstance().setAcceptCookie(true);
    }




    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps the WebView one page back while it can, and only then leaves the checkout.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            try {
                // A goBack failure is printed, and the key is still reported as handled.
                webView.goBack();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        // When there is no page to go back to, or for any other key, MyActivity's key handling
        // applies.
        return super.onKeyDown(keyCode, event);
    }
}
