/*
 * Builds a multi call from the chooser. The setup registers Ana and both of Dora's phones but not
 * Bob, then starts MainActivity so the sync marks members; MultiCall then lists only Ana and Dora.
 * multiCall picks one member through the name filter and returns the WaitingRoom intent, whose
 * room extra is a JSON array of invited phones. The second test picks Dora's second phone in the
 * detail screen and checks that this choice survives coming back, a resume and a recycled row.
 */
package com.valrevio.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.core.MyActivity;
import com.valrevio.DataModel.Contact;
import com.valrevio.DataModel.ContactsDataModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MultiCallTest {

	private final SharedPreferences prefs = Device.app().getSharedPreferences("app_data", 0);
	private final String ana = Device.newNumber();
	private final String dora = Device.newNumber();
	/**
	 * Added first for Dora, so it is her phone at position 0 in the detail, and dora is at
	 * position 1.
	 */
	private final String doraWork = Device.newNumber();

	@Before
	public void phoneWithFriends() throws Exception {
		Device.setUp("es", "8934000001", true);
		ContactsDataModel.initInstance(Device.app());
		Device.registeredUser("34", ana);
		Device.registeredUser("34", dora);
		Device.registeredUser("34", doraWork);
		// Location is turned off for these tests.
		Settings.Secure.putInt(Device.app().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
		prefs.edit().putString("token", Device.registeredUser("34", Device.newNumber()).getString("token"))
				.putString("simSerial", "8934000001").putString("template", "[#CODE#]").commit();
		Device.addContact("Ana", ana);
		Device.addContact("Bob", Device.newNumber());
		Device.addContact("Dora", doraWork, dora);
		// The app's start syncs the contacts first
		Robolectric.buildActivity(MainActivity.class).setup();
		// dora is the last phone the sync can mark, so once it is in the list every member flag is
		// set.
		Device.waitFor(() -> MyActivity.ValreVioUsersList.contains(dora));
	}

	static View row(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.cell_name)).getText().toString().equals(name))
				return row;
		}
		throw new AssertionError(name + " is not listed");
	}

	/** Calls the listed member by the name filter; returns the WaitingRoom intent. */
	static Intent multiCall(MultiCall m, String name) {
		ListView list = (ListView) m.findViewById(R.id.list_multicall);
		((EditText) m.findViewById(R.id.EditText02)).setText(name);
		// The filter must narrow the list to this one row before it is checked.
		Device.waitFor(() -> list.getAdapter().getCount() == 1);
		row(list, name).findViewById(R.id.checkBox1).performClick();
		// Empties the queue of starts, so that the start seen next comes from the choice button.
		while (shadowOf(m).getNextStartedActivity() != null)
			;
		m.findViewById(R.id.getchoice).performClick();
		// The room is created through the service on another thread, so the test waits for the
		// start rather than reading it at once.
		Device.waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
		return shadowOf(m).getNextStartedActivity();
	}

	/**
	 * A null intent opens the chooser fresh; members is the row count to wait for.
	 */
	static MultiCall open(Intent intent, int members) {
		MultiCall m = Robolectric.buildActivity(MultiCall.class, intent).setup().get();
		ListView list = (ListView) m.findViewById(R.id.list_multicall);
		Device.waitFor(() -> list.getAdapter().getCount() == members);
		return m;
	}

	@Test
	public void chosenMembersGetAMultiCallAndItsWaitingRoom() throws Exception {
		Intent room = multiCall(open(null, 2), "Ana");
		assertEquals(WaitingRoom.class.getName(), room.getComponent().getClassName());
		JSONArray members = new JSONArray(room.getStringExtra("room"));
		// The room holds two entries, and the test checks the one at index 1, the person picked.
		assertEquals(2, members.length());
		// Phones go out with "00" and the prefix in front: 612345678 becomes "0034612345678".
		assertEquals("0034" + ana, members.getJSONObject(1).getString("phone"));
		assertEquals("pending", members.getJSONObject(1).getString("status"));
		// The id given to the waiting room is also stored for the app in id_call.
		assertEquals(room.getStringExtra("id_call"), prefs.getString("id_call", ""));
	}

	@Test
	public void contactWithSeveralPhonesPicksOneInTheDetail() throws Exception {
		MultiCall m = open(null, 2);
		// Dora has two phones, so clicking her row opens the detail to pick one instead of
		// choosing her directly.
		row((ListView) m.findViewById(R.id.list_multicall), "Dora").performClick();
		Intent detailIntent = shadowOf(Device.app()).getNextStartedActivity();
		ContactDetailMultiCallActivity detail = Robolectric.buildActivity(ContactDetailMultiCallActivity.class, detailIntent)
				.setup().get();
		ListView phones = (ListView) detail.findViewById(R.id.phones_list_view_multicall);
		assertEquals(2, phones.getAdapter().getCount());
		// Row 1 is dora, her second phone.
		phones.getAdapter().getView(1, null, phones).findViewById(R.id.checkBox2).performClick();
		detail.onBackPressed();
		Intent back = shadowOf(detail).getNextStartedActivity();
		// The back press reopens MultiCall with this marker, which tells it a phone was chosen in
		// the detail.
		assertEquals("si", back.getStringExtra("fromphoneadapter"));

		ActivityController<MultiCall> controller = Robolectric.buildActivity(MultiCall.class, back).setup();
		MultiCall again = controller.get();
		// A pause and resume must not add the members a second time.
		controller.pause().resume();
		assertEquals("each resume lists the members once", 2,
				((ListView) again.findViewById(R.id.list_multicall)).getAdapter().getCount());
		// A recycled row showing Dora, now chosen, opens nothing
		ListView list = (ListView) again.findViewById(R.id.list_multicall);
		// Rows can come in either order, so Dora's position is read from the adapter item.
		int doraAt = ((Contact) list.getAdapter().getItem(0)).name().equals("Dora") ? 0 : 1;
		while (shadowOf(Device.app()).getNextStartedActivity() != null)
			;
		// The other row's view is passed back as the old view, as a scrolling list would reuse it.
		list.getAdapter().getView(doraAt, list.getAdapter().getView(1 - doraAt, null, list), list);
		// Dora is already chosen, so binding her row must not open the detail again.
		assertNull(shadowOf(Device.app()).getNextStartedActivity());
		while (shadowOf(again).getNextStartedActivity() != null)
			;
		again.findViewById(R.id.getchoice).performClick();
		Device.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
		JSONObject invited = new JSONArray(shadowOf(again).getNextStartedActivity().getStringExtra("room")).getJSONObject(1);
		// The phone chosen in the detail is invited, not Dora's first phone.
		assertEquals("0034" + dora, invited.getString("phone"));
	}
}
