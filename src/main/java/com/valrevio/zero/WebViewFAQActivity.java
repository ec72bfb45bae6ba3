package com.valrevio.zero;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.core.MyActivity;

/**
 * This activity screens allows the user to read the WebView Activity.
 */
public class WebViewFAQActivity extends MyActivity{

	private WebView webView2;
	
	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.webview2;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Sets the same layout that getLayoutResourceId returns, so findViewById below searches
		// this view.
		setContentView(R.layout.webview2);
	      
	    webView2 = (WebView)findViewById(R.id.webView2);
	    
	    // The FAQ URL comes from a string resource.
	    webView2.loadUrl(getString(R.string.url_faq) );
	}
	
	/**
	 * Back is routed to onBackPressed instead of WebView history or the default finish.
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
	 * Returns to the Configuration below, which is opened anew; this activity is cleared.
	 */
	@Override
	public void onBackPressed()
    {
        // If the Back button is pressed, go to the previous activity
        Intent i = new Intent(WebViewFAQActivity.this, Configuration.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);      
    }
}
