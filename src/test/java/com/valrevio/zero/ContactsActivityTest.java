/*
 * Exercises the contacts list against the local service. Ana is registered, Bob is not, and Carl
 * has two phones. The first test checks member badges, the several-phones label, filtering, the
 * resync button and where a tap leads: to dialing for a single phone, to the detail screen for
 * several. The second test checks that a stored scroll position is restored. The helpers build a
 * fresh row view for each adapter position and match rows by the text of cell_name.
 */
package com.valrevio.zero;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {

	private final SharedPreferences prefs = Device.app().getSharedPreferences("app_data", 0);
	/**
	 * Fresh numbers for each test instance; ana is registered in the setup, while bob is
	 * registered later, inside the first test.
	 */
	private final String ana = Device.newNumber();
	private final String bob = Device.newNumber();

	@Before
	public void phone() throws Exception {
		Device.setUp("es", "8934000001", true);
		Device.registeredUser("34", ana);
		prefs.edit().putString("token", Device.registeredUser("34", Device.newNumber()).getString("token")).commit();
		Device.addContact("Ana", ana);
		Device.addContact("Bob", bob);
		Device.addContact("Carl", "600000001", "600000002");
	}

	private static View row(ListView list, String name) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (((TextView) row.findViewById(R.id.cell_name)).getText().toString().equals(name))
				return row;
		}
		// An AssertionError names the missing contact, so a failing lookup reads as a test
		// failure.
		throw new AssertionError(name + " is not listed");
	}

	private static int badge(ListView list, String name) {
		// Members show the badge as VISIBLE, and others as INVISIBLE rather than GONE.
		return row(list, name).findViewById(R.id.za_user_image).getVisibility();
	}

	private static void tap(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getView(i, null, list).<TextView>findViewById(R.id.cell_name).getText().toString().equals(name))
				list.performItemClick(null, i, i);
	}

	@Test
	public void listsContactsWithBadgesFiltersSyncsAndDials() throws Exception {
		ContactsActivity a = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.contacts_list_view);
		Device.waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals(View.VISIBLE, badge(list, "Ana"));
		assertEquals(View.INVISIBLE, badge(list, "Bob"));
		// A contact with several phones shows this label where a single phone's number would go.
		assertEquals(a.getString(R.string.various_phones), row(list, "Carl").<TextView>findViewById(R.id.cell_surname).getText().toString());

		((EditText) a.findViewById(R.id.EditText01)).setText("BO");
		// "BO" matches only Bob, so the filter must ignore case.
		Device.waitFor(() -> list.getAdapter().getCount() == 1);
		((EditText) a.findViewById(R.id.EditText01)).setText("");
		Device.waitFor(() -> list.getAdapter().getCount() == 3);

		Device.registeredUser("34", bob);
		// Bob is registered only now, so his badge can change only after this resync reaches the
		// service again.
		a.findViewById(R.id.button2).performClick();
		Device.waitFor(() -> badge(list, "Bob") == View.VISIBLE);

		tap(list, "Bob");
		// Bob has a single phone, so the tap dials it directly: the number lands in call_phone and
		// PhoneActivity starts.
		assertEquals(bob, prefs.getString("call_phone", ""));
		assertEquals(PhoneActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		tap(list, "Carl");
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(ContactDetailActivity.class.getName(), detail.getComponent().getClassName());
	}

	@Test
	public void scrollPositionIsKeptAcrossVisits() {
		prefs.edit().putInt("contacts_index", 2).putInt("contacts_top", 0).commit();
		ContactsActivity a = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.contacts_list_view);
		Device.waitFor(() -> list.getAdapter().getCount() == 3);
		// The stored index can come back either as the selection or as the first visible row, so
		// either one counts as long as it is 2.
		assertEquals(2, list.getSelectedItemPosition() < 0 ? list.getFirstVisiblePosition() : list.getSelectedItemPosition());
	}
}
