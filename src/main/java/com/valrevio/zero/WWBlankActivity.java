/*
 * Shows the wwblankactivity layout and sends the Back key, whether it arrives through onKeyDown or
 * onBackPressed, to PhoneActivity.
 */
package com.valrevio.zero;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.core.MyActivity;

public class WWBlankActivity extends MyActivity {

	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.wwblankactivity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
					
	}
	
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
	
	@Override
	public void onBackPressed()
	{
		// Without a super call this activity is not finished, so PhoneActivity opens on top of it
		// and it stays in the back stack.
		Intent i = new Intent(WWBlankActivity.this, PhoneActivity.class);
        startActivity(i);	
	}
}
