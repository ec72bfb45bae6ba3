/*
 * Edits the user's chat profile. onCreate fills the nickname and avatar from the server vCard,
 * picking an image from the gallery replaces the avatar with JPEG bytes, and the save button
 * writes both back into a freshly loaded vCard.
 */
package com.valrevio.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.core.MyChatActivity;
import com.valrevio.zero.R;

import java.io.ByteArrayOutputStream;

import org.jivesoftware.smackx.packet.VCard;

/**
 * Perfil del chat: el apodo (EditText01) y el avatar (imageView1, de la galería) del usuario se
 * guardan en su vCard con btnchatsettings.
 */
public class ChatSettings extends MyChatActivity {

	static final int PICK_AVATAR = 1;
	private EditText mNickname;
	private ImageView mAvatar;
	/**
	 * Bytes to save as the avatar: either the vCard's current avatar or the picked image
	 * re-encoded as JPEG. It is null when neither exists.
	 */
	private byte[] avatar;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_chat_settings;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNickname = (EditText) findViewById(R.id.EditText01);
		mAvatar = (ImageView) findViewById(R.id.imageView1);
		mAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_AVATAR);
			}
		});
		findViewById(R.id.btnchatsettings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveProfile();
			}
		});
		// El perfil abre con el apodo y el avatar de la vCard del usuario; sin avatar nuevo, se guarda el mismo.
		try {
			VCard vCard = new VCard();
			// Any failure here, such as having no connection, is only printed, and the screen
			// opens empty.
			vCard.load(connection);
			mNickname.setText(vCard.getNickName());
			avatar = vCard.getAvatar();
			if (avatar != null)
				mAvatar.setImageBitmap(BitmapFactory.decodeByteArray(avatar, 0, avatar.length));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes, cancelled picks and empty results leave the current avatar as it
		// is.
		if (requestCode != PICK_AVATAR || resultCode != RESULT_OK || data == null || data.getData() == null)
			return;
		Uri uri = data.getData();
		// If the path cannot be decoded, decodeFile returns null and the previous avatar is kept.
		Bitmap picture = BitmapFactory.decodeFile("file".equals(uri.getScheme()) ? uri.getPath() : getRealPathFromURI(uri));
		if (picture == null)
			return;
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// Every picked image is re-encoded as JPEG at quality 85, whatever its original format.
		picture.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
		avatar = jpeg.toByteArray();
		mAvatar.setImageBitmap(picture);
	}

	private void saveProfile() {
		try {
			// The vCard is loaded again before editing so that its other fields are saved back
			// unchanged.
			VCard vCard = new VCard();
			vCard.load(connection);
			vCard.setNickName(mNickname.getText().toString());
			// With no avatar bytes, the loaded vCard keeps whatever avatar it already had.
			if (avatar != null)
				vCard.setAvatar(avatar);
			vCard.save(connection);
			Toast.makeText(this, R.string.profile_saved, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.error_uploading_avatar, Toast.LENGTH_LONG).show();
		}
	}
}
