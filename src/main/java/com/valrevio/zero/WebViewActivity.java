package com.valrevio.zero;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.core.MyActivity;

/**
 * This activity screens allows the user to read the WebView.
 */
public class WebViewActivity extends MyActivity{

	private WebView webView;
	
	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.webview;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	      
	    webView = (WebView)findViewById(R.id.webView1);
	    
	    // The terms URL comes from a string resource.
	    webView.loadUrl( getString(R.string.url_termsandconditions) );	 
	}
	
	/**
	 * Back is routed to onBackPressed, so it leaves the page instead of going back in WebView
	 * history.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean eventHandled = false;
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			eventHandled = true;
			break;
			default:
				eventHandled = super.onKeyDown(keyCode, event);			
				break;
		}
		return eventHandled;
	}
	
	/**
	 * Returns to the RegisterActivity below, which is opened anew; this activity is cleared.
	 */
	@Override
	public void onBackPressed()
    {
        // If the Back button is pressed, go to the previous activity
        Intent i = new Intent(WebViewActivity.this, RegisterActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);      
    }
}
