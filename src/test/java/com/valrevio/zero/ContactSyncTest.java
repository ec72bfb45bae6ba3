/*
 * Checks the contact sync that the app's start runs. One device contact's number is registered at
 * the service, and the other is not. After MainActivity starts with a known SIM, template and
 * token, the test waits for the static users list, then checks both stored member lists and the
 * member flags in ContactsDataModel.
 */
package com.valrevio.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.core.MyActivity;
import com.valrevio.DataModel.Contact;
import com.valrevio.DataModel.ContactsDataModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {

	@Test
	public void deviceContactsWhoAreUsersAreMarkedMembers() throws Exception {
		SharedPreferences prefs = Device.app().getSharedPreferences("app_data", 0);
		Device.setUp("es", "8934000001", false);
		String friend = Device.newNumber();
		Device.registeredUser("34", friend);
		// Stored with a space after the prefix, for example "+34 612345678"; the lists keep this
		// device form rather than the bare number.
		Device.addContact("Ana", "+34 " + friend);
		Device.addContact("Bob", Device.newNumber());
		JSONObject me = Device.registeredUser("34", Device.newNumber());
		// The stored SIM serial matches the one set up, and the template and token are present, so
		// startup goes straight to the sync.
		prefs.edit().putString("simSerial", "8934000001").putString("template", "[#CODE#]")
				.putString("token", me.getString("token")).commit();

		Robolectric.buildActivity(MainActivity.class).setup();
		Device.waitFor(() -> MyActivity.ValreVioUsersList.contains(friend));

		// Only Ana is a member. With friend 612345678 the list is exactly ["+34 612345678"].
		assertEquals("[\"+34 " + friend + "\"]", prefs.getString("valrevio_users_list", ""));
		assertEquals(prefs.getString("valrevio_users_list", ""), prefs.getString("valrevio_users_list_multicall", ""));
		assertEquals(2, ContactsDataModel.contacts.size());
		for (Contact c : ContactsDataModel.contacts) {
			if (c.name().equals("Ana"))
				assertTrue(c.isMember() && c.phones().get(0).isMember());
			else
				assertFalse(c.isMember());
		}
	}
}
