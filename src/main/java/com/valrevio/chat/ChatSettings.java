package com.valrevio.chat;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.core.MyChatActivity;
import com.valrevio.zero.R;

import org.jivesoftware.smackx.packet.VCard;

/**
 * Perfil del chat: el apodo del usuario se guarda en su vCard.
 */
public class ChatSettings extends MyChatActivity {

	private EditText mNickname;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_chat_settings;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNickname = (EditText) findViewById(R.id.EditText01);
		findViewById(R.id.btnchatsettings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveProfile();
			}
		});
	}

	private void saveProfile() {
		try {
			VCard vCard = new VCard();
			vCard.load(connection);
			vCard.setNickName(mNickname.getText().toString());
			vCard.save(connection);
			Toast.makeText(this, R.string.profile_saved, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.error_uploading_avatar, Toast.LENGTH_LONG).show();
		}
	}
}
