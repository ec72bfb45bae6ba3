/*
 * Shows one contact passed as a serializable Contact in the intent extra "contact": its name, its
 * photo and a list of its phone numbers. What a tap on a phone does depends on the "fromChat"
 * preference. When it is set, the tap opens ChatActivity for members or ChatShareActivity for
 * others, clears the flag and finishes. Otherwise, the number is stored under "call_phone" and
 * PhoneActivity opens. Back always opens ContactsActivity.
 */
package com.valrevio.zero;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.core.MyActivity;
import com.valrevio.DataModel.Contact;
import com.valrevio.DataModel.Phone;
import com.valrevio.chat.ChatActivity;
import com.valrevio.chat.ChatShareActivity;

import java.io.InputStream;

public class ContactDetailActivity extends MyActivity {
	private ListView phonesListView;
	private Context context;
	private PhoneListAdapter adapter;
	private SharedPreferences settings;


	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_contact_detail;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = getSharedPreferences("app_data", 0);

		context = getApplicationContext();

		TextView contactName = (TextView) findViewById(R.id.contact_name);
		ImageView userImage = (ImageView) findViewById(R.id.contact_photo);

		Bitmap bitmap = BitmapFactory.decodeResource(
				context.getResources(),
				R.drawable.defaultavatar_big);

		// Retrieve contact object from bundle
		Contact contact = (Contact) getIntent().getSerializableExtra(
				"contact");
		if (contact != null) {
			contactName.setText(contact.name());
			String bitmapuri = contact.get_imageUriBig();

			// A photo is loaded only when the contact has a non-blank large-image URI; otherwise
			// the image view keeps what the layout gave it.
			if (bitmapuri != null && !bitmapuri.trim().equals("")) {
				Uri myUri = Uri.parse(bitmapuri);
				ContentResolver cr = context.getContentResolver();

				// API 11 and below read the contact photo stream from imageUri(), while newer
				// versions load the large-image URI through MediaStore. A failure on the newer
				// path is only logged and leaves the image unchanged.
				if (Build.VERSION.SDK_INT <= 11) {
					Uri contactPhotoUri = Uri.parse(contact.imageUri());
					InputStream photoDataStream = ContactsContract.Contacts
							.openContactPhotoInputStream(cr,
									contactPhotoUri);
					bitmap = BitmapFactory
							.decodeStream(photoDataStream);
					// The stream is closed once decoding is done; a failure while closing is only
					// logged.
					try { if (photoDataStream != null) photoDataStream.close(); } catch (Exception e) { e.printStackTrace(); }

					if (bitmap != null) {
						userImage.setImageBitmap(bitmap);
					} else {
						userImage.setImageBitmap(bitmap);
					}

				} else if (Build.VERSION.SDK_INT >= 12) {
					try {
						bitmap = MediaStore.Images.Media
								.getBitmap(cr, myUri);
						userImage.setImageBitmap(bitmap);
					} catch (Exception except) {
						except.printStackTrace();
					}

				}

			}

		}

		phonesListView = (ListView) findViewById(R.id.phones_list_view);
		// The adapter gets the contact's phone list, and item clicks read Phone objects back from
		// it by position.
		adapter = new PhoneListAdapter(getApplicationContext(),
				contact.phones());
		phonesListView.setAdapter(adapter);

		phonesListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapter, View view,
							int position, long arg) {
						Phone phone = (Phone) phonesListView.getAdapter()
							.getItem(position);
						if (phone != null) {
							// One-shot flag: it is cleared after a chat opens, so a later visit
							// from elsewhere takes the dialer path.
							Boolean fromChat =  settings.getBoolean("fromChat", false);
							if (fromChat) {
								// Members go to the normal chat with the contact name, others to
								// the share chat. Both use the tapped phone.
								if (phone.isMember()) { //Escoger chat normal
								Intent i = new Intent(context, ChatActivity.class);
								// Both chat screens receive the number after quitaEspacios; only
								// the member chat also receives the contact name.
								i.putExtra("phoneTochat", quitaEspacios(phone.getPhone()));
								i.putExtra("contactName", contact.name());
								startActivity(i);
								} 
								
								else { // Escoger chat share
								       Intent i = new Intent(context, ChatShareActivity.class);
								       i.putExtra("phoneTochat", quitaEspacios(phone.getPhone()));
								       startActivity(i);
								}
								SharedPreferences.Editor editor2 = settings.edit();
                                editor2.putBoolean("fromChat", false);
								editor2.commit();
								// Finishing removes this screen, so pressing back in the chat does
								// not return here.
								finish();

							} else { //No viene de chat
								// The number reaches PhoneActivity through preferences rather than
								// an intent extra, and this screen stays open.
								String num_sin_espacios = quitaEspacios(phone.getPhone());
								SharedPreferences.Editor editor = settings.edit();
                                editor.putString("call_phone", num_sin_espacios);
								editor.commit();

								Intent i = new Intent(context, PhoneActivity.class);
								startActivity(i);
							}

						}
					}
				});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				onBackPressed();
				result = true;
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// Starts ContactsActivity instead of finishing, which leaves this activity on the back
		// stack.
		Intent i = new Intent(this, ContactsActivity.class);
		startActivity(i);

	}

}
