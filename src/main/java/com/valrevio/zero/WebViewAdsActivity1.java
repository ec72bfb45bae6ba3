/*
 * Opens the link passed in the "url_link_1" extra in whatever app handles ACTION_VIEW, leaving
 * this activity with webview3 beneath it.
 */
package com.valrevio.zero;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.core.MyActivity;

/**
 * This activity opens the ad link in the browser.
 */
public class WebViewAdsActivity1 extends MyActivity{

	
	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.webview3;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	      
		String url_link = getIntent().getExtras().getString("url_link_1");
		

	    try
	    {
	    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_link ));
	    	startActivity(browserIntent);
		}
		catch (Exception e)
		{
			// A failed launch is only logged, and this activity stays open either way.
			e.printStackTrace();
		}

	}
}
