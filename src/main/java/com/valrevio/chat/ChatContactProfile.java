/*
 * Profile screen for one chat contact. onCreate reads the Rosters passed under "chatRoomData" and
 * shows its name, a phone derived from its user id, and its avatar. retOnlyPhone depends on the
 * static settings that onCreate loads, so it must run after onCreate. Back opens ChatRooms.
 */
package com.valrevio.chat;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.core.MyActivity;
import com.valrevio.DataModel.Rosters;
import com.valrevio.zero.R;

public class ChatContactProfile extends MyActivity {
	
	private static SharedPreferences settings;
	
	
	private TextView txtname;
	private TextView txtphone;

      
	private AQuery aq;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		settings = getSharedPreferences("app_data", 0);
		
		txtname = (TextView) findViewById(R.id.txt_name);
		txtphone=(TextView) findViewById(R.id.txt_phone);
		Rosters ChatRoom = (Rosters) getIntent()
				.getSerializableExtra("chatRoomData");
		aq = new AQuery(this);
		if (ChatRoom != null) {

			
			
			txtname.setText(ChatRoom.get_name());
					
			txtphone.setText(retOnlyPhone(ChatRoom.get_user()));
			
			// Loads the roster's file path with memory and file caching, the big default avatar as
			// fallback, and a fade-in.
			aq.id(R.id.cell_image).image(ChatRoom.get_filePath(),
					true, true, 0, R.drawable.defaultavatar_big2, null, AQuery.FADE_IN,
					1.0f);
			

		}
		
	}

	/**
	 * Works on string lengths only and never compares the domain text itself. For example, a
	 * 20-character id with a 6-character domain gives substring(4, 13). A null id, the text "null"
	 * or a too-short id all return an empty string.
	 */
	public String retOnlyPhone(String NumPhone)	{
		String domain = settings.getString("domain", "");
		String onlyPhone = "";
		try {
			// strips the 4-character prefix and the "@" plus domain suffix
			if (!NumPhone.trim().equals("null"))
				onlyPhone = NumPhone.substring(4, NumPhone.length()
						- (domain.length() + 1));
		} catch (NullPointerException nfe) {

		} catch (Exception e) {
		}

		return onlyPhone;

	}
	
	@Override
	public void onResume() {
		super.onResume();

		
		
	}


	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_chat_contact_profile;
	}

	@Override
	public void onDestroy()	{
		
		super.onDestroy();
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		
		
		boolean ret;

		switch (keyCode) {
		
		// back button
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			ret = true;

			break;
		default:
			ret = super.onKeyDown(keyCode, event);
		}			
		return ret;
	}
	
	/**
	 * Clears the inherited reloadGPSfromPhoneActivity flag and opens ChatRooms without calling
	 * super, so this activity is not finished here.
	 */
	@Override
	public void onBackPressed()	{
		
		
		reloadGPSfromPhoneActivity=false;
		
		Intent i = new Intent(ChatContactProfile.this, ChatRooms.class);
		startActivity(i);
	
	}
	

}
