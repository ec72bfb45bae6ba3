/*
 * Checks the last calls screen end to end. Two calls are placed from PhoneActivity, one to a
 * contact and one to an unknown number, and the list must show them newest first, with the
 * contact's name and with the unknown label for the other. After the history is cleared from the
 * settings screen, the list must be empty and show its empty status. call waits until each call
 * has changed the stored last_calls, so the calls are recorded in order.
 */
package com.valrevio.zero;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valrevio.DataModel.ContactsDataModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LastCallsTest {

	private final SharedPreferences prefs = Device.app().getSharedPreferences("app_data", 0);

	private void call(PhoneActivity a, String number) {
		((TextView) a.findViewById(R.id.phoneText)).setText(number);
		// The value before the call is kept so the wait ends only once this call has been written.
		String before = prefs.getString("last_calls", "");
		a.findViewById(R.id.buttonCall).performClick();
		Device.waitFor(() -> !prefs.getString("last_calls", "").equals(before));
	}

	private ListView lastCalls(PhoneActivity a) {
		// The button is found by its title text under login_form, because the helper searches by
		// visible text.
		Device.withText(a.findViewById(R.id.login_form), a.getString(R.string.title_activity_last_calls)).performClick();
		// The start is taken from the application's record of started activities.
		LastCallsActivity last = Robolectric.buildActivity(LastCallsActivity.class, shadowOf(Device.app()).getNextStartedActivity())
				.setup().get();
		return (ListView) last.findViewById(R.id.lastcalls_list);
	}

	@Test
	public void callsShowNewestFirstWithContactNamesUntilCleared() throws Exception {
		Device.setUp("es", "8934000001", true);
		// The contacts model is set up here because the test does not start the app through
		// MainActivity.
		ContactsDataModel.initInstance(Device.app());
		JSONObject me = Device.registeredUser("34", Device.newNumber());
		prefs.edit().putString("token", me.getString("token")).putBoolean("popup_welcome", false)
				.putBoolean("popup_call", false).commit();
		// Location is turned off for this test.
		Settings.Secure.putInt(Device.app().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
		String ana = Device.newNumber();
		Device.addContact("Ana", ana);
		PhoneActivity a = Robolectric.buildActivity(PhoneActivity.class).setup().get();
		call(a, ana);
		call(a, "600999888");

		ListView list = lastCalls(a);
		assertEquals(2, list.getAdapter().getCount());
		View newest = list.getAdapter().getView(0, null, list);
		// The newest entry is the number that is not in the contacts, so its name falls back to
		// the unknown label.
		assertEquals(a.getString(R.string.unknown), ((TextView) newest.findViewById(R.id.contact_name)).getText().toString());
		assertEquals("600999888", ((TextView) newest.findViewById(R.id.contact_phone)).getText().toString());
		View oldest = list.getAdapter().getView(1, null, list);
		// Ana's number is in the contacts, so her entry shows her name.
		assertEquals("Ana", ((TextView) oldest.findViewById(R.id.contact_name)).getText().toString());

		Configuration settings = Robolectric.buildActivity(Configuration.class).setup().get();
		settings.findViewById(R.id.btnclearlastcalls).performClick();
		AlertDialog clear = ShadowAlertDialog.getLatestAlertDialog();
		// The clear runs only after the dialog's positive button is pressed.
		clear.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The default "x" means the wait ends only when last_calls holds an empty string, not when
		// the key is missing.
		Device.waitFor(() -> prefs.getString("last_calls", "x").equals(""));
		ListView none = lastCalls(a);
		assertEquals(0, none.getAdapter().getCount());
		// The empty status view is a sibling of the list, so it is looked up through the list's
		// parent.
		assertEquals(View.VISIBLE, ((View) none.getParent()).findViewById(R.id.empty_status_last_calls).getVisibility());
	}
}
