/*
 * Drives the contact detail screen the way a user reaches it: each test opens the contacts list,
 * clicks a named row and builds ContactDetailActivity from the intent that click started. The
 * setup registers one of Dora's two phones with the local service, so the detail shows one member
 * phone and one phone that is not a member. The first test checks the name, photo and phone list,
 * and that tapping a phone dials it. The second sets the fromChat flag and checks that a member
 * phone opens a chat while any other phone opens sharing.
 */
package com.valrevio.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.core.MyActivity;
import com.valrevio.chat.ChatActivity;
import com.valrevio.chat.ChatShareActivity;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactDetailActivityTest {

	private final SharedPreferences prefs = Device.app().getSharedPreferences("app_data", 0);
	/**
	 * JUnit builds a new instance for every test, so each test gets a fresh number. It is
	 * registered in the setup and becomes Dora's first phone, position 0 in the detail.
	 */
	private final String member = Device.newNumber();

	@Before
	public void phone() throws Exception {
		Device.setUp("es", "8934000001", true);
		Device.registeredUser("34", member);
		// A second registered user supplies the token this phone signs in with, so the member
		// number stays separate from the phone's own account.
		prefs.edit().putString("token", Device.registeredUser("34", Device.newNumber()).getString("token")).commit();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 10 by 10 PNG is stored as Dora's photo, which gives the detail an image to load from
		// the contact.
		Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Device.addContact("Dora", png.toByteArray(), member, "600000002");
		Device.addContact("Carl", "600000003", "600000004");
	}

	/** Opens the detail of a contact as the contacts list does. */
	private ContactDetailActivity detail(String name) {
		ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		ListView list = (ListView) contacts.findViewById(R.id.contacts_list_view);
		// Waits for both rows and for the users list to be filled, so the member flags are known
		// before the click.
		Device.waitFor(() -> list.getAdapter().getCount() == 2 && !MyActivity.ValreVioUsersList.equals(""));
		for (int i = 0; i < 2; i++)
			if (list.getAdapter().getView(i, null, list).<TextView>findViewById(R.id.cell_name).getText().toString().equals(name))
				list.performItemClick(null, i, i);
		// The click starts the detail from the contacts activity, and the recorded intent carries
		// whatever extras the list passed along.
		Intent intent = shadowOf(contacts).getNextStartedActivity();
		return Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
	}

	private Intent tapPhone(ContactDetailActivity a, int position) {
		ListView phones = (ListView) a.findViewById(R.id.phones_list_view);
		phones.performItemClick(null, position, position);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void showsNamePhotoAndPhonesAndDialsTheTappedOne() {
		ContactDetailActivity a = detail("Dora");
		assertEquals("Dora", ((TextView) a.findViewById(R.id.contact_name)).getText().toString());
		BitmapDrawable photo = (BitmapDrawable) ((ImageView) a.findViewById(R.id.contact_photo)).getDrawable();
		// Robolectric describes a decoded bitmap by where it came from, so this shows that the
		// photo was read from the contact's URI.
		assertTrue(shadowOf(photo.getBitmap()).getDescription().contains("content://com.android.contacts/contacts/"));
		assertEquals(2, ((ListView) a.findViewById(R.id.phones_list_view)).getAdapter().getCount());
		// Position 1 is the second phone given to addContact, 600000002, and it is the number
		// expected in call_phone.
		assertEquals(PhoneActivity.class.getName(), tapPhone(a, 1).getComponent().getClassName());
		assertEquals("600000002", prefs.getString("call_phone", ""));
	}

	@Test
	public void fromChatOpensChatForMembersAndShareForOthers() {
		prefs.edit().putBoolean("fromChat", true).commit();
		Intent chat = tapPhone(detail("Dora"), 0);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("Dora", chat.getStringExtra("contactName"));

		// The member phone at position 0 is the one handed to the chat.
		assertEquals(member, chat.getStringExtra("phoneTochat"));

		// Set again so that the second opening does not depend on what the first tap left in the
		// flag.
		prefs.edit().putBoolean("fromChat", true).commit();
		// Position 1 is the phone that is not registered, so sharing opens instead of a chat.
		Intent share = tapPhone(detail("Dora"), 1);
		assertEquals(ChatShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("the tapped phone", "600000002", share.getStringExtra("phoneTochat"));
	}
}
