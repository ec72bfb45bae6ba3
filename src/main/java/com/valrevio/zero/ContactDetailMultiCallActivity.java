/*
 * Shows one contact's name and photo, lists only the contact's member phones, and on back returns
 * the contact to MultiCall. onCreate reads the Contact from the "contact" intent extra and chooses
 * a photo-loading path by platform level. It then filters the phones into
 * PhoneListAdapterMultiCall. onBackPressed sets the contact's checked flag from its phones and
 * sends the same object back with FLAG_ACTIVITY_CLEAR_TOP, so an existing MultiCall instance in
 * the task is brought forward.
 */
package com.valrevio.zero;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.core.MyActivity;
import com.valrevio.DataModel.Contact;
import com.valrevio.DataModel.Phone;

import java.io.InputStream;
import java.util.ArrayList;

public class ContactDetailMultiCallActivity extends MyActivity {

	private ListView phonesListView;

	private PhoneListAdapterMultiCall adapter;
	private Context context;
	/**
	 * Read from the launching intent in onCreate; onBackPressed updates its checked flag and sends
	 * it back as the "contact" extra.
	 */
	private Contact contact;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_contact_detail_multicall;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getApplicationContext();

		TextView contactName = (TextView) findViewById(R.id.contact_name);
		ImageView userImage = (ImageView) findViewById(R.id.contact_photo);

		Intent i = getIntent();
		contact = (Contact) i.getSerializableExtra("contact");

		if (contact != null) {
			contactName.setText(contact.name());

			String bitmapuri = contact.get_imageUriBig();

			if (bitmapuri != null) {
				if (!bitmapuri.trim().equals("")) {

					Uri myUri = Uri.parse(bitmapuri);
					ContentResolver cr = context.getContentResolver();
					// On API level 11 or lower the photo comes from the contacts provider using
					// imageUri(), not the big-image URI. Newer levels decode get_imageUriBig()
					// through MediaStore; there any failure is only logged and the view keeps its
					// layout image.
					if (Build.VERSION.SDK_INT <= 11) {

						Uri contactPhotoUri = Uri.parse(contact.imageUri());

						InputStream photoDataStream = ContactsContract.Contacts
								.openContactPhotoInputStream(cr, contactPhotoUri);

						Bitmap bitmap1 = BitmapFactory
								.decodeStream(photoDataStream);

						if (bitmap1 != null) {
							userImage.setImageBitmap(bitmap1);
						} else {
							userImage.setImageBitmap(bitmap1);
						}
					}

					else {

						try {
							Bitmap bitmap = MediaStore.Images.Media.getBitmap(
									cr, myUri);
							userImage.setImageBitmap(bitmap);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
			}
		}

		ArrayList<Phone> phones = new ArrayList<Phone>();

		phones.addAll(contact.phones());
		
		
		// Eliminamos aquellos números que no son miembros
		ArrayList<Phone> phonesZero = new ArrayList<Phone>();
		// Only phones whose isMember() is true reach the adapter, so the list can be empty even
		// when the contact has phones.
		for (int j = 0; j < phones.size(); j++) {
			if (phones.get(j).isMember()) {
				phonesZero.add(phones.get(j));
			}
		}
		
		phonesListView = (ListView) findViewById(R.id.phones_list_view_multicall);
		adapter = new PhoneListAdapterMultiCall(getApplicationContext(),
				phonesZero);
		phonesListView.setAdapter(adapter);
		

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is routed to onBackPressed, so both paths return to MultiCall with the
		// contact instead of only finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Each pass overwrites the contact's flag, so the value sent back is the checked state of
		// the last phone. For phones [checked, unchecked] it is false; with no phones the flag
		// keeps its previous value.
		for (int i = 0; i < contact.phones().size(); i++) {
			if (contact.phones().get(i).is_isChecked()) {
				contact.set_isChecked(true);
			} else {
				contact.set_isChecked(false);
			}

		}

		// CLEAR_TOP removes activities above an existing MultiCall in the task, and the
		// "fromphoneadapter" extra tells MultiCall where this intent comes from.
		Intent i = new Intent(context, MultiCall.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		i.putExtra("fromphoneadapter", "si");
		i.putExtra("contact", contact);
		startActivity(i);
	}

}
