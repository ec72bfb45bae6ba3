/*
 * Runs ValidateActivity against the registration service using a number created with user_create.
 * validate stores the prefix, phone and code and builds the screen, and the screen then checks the
 * stored code with no click needed. A correct code stores the account and opens the phone screen,
 * and a wrong code shows the service's toast. The last test shows that an SMS carrying the real
 * code, delivered after a failed attempt, fills the field and completes validation.
 */
package com.valrevio.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.valrevio.DataModel.ContactsDataModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ValidateActivityTest {

	private final SharedPreferences prefs = Device.app().getSharedPreferences("app_data", 0);

	@Before
	public void phone() {
		Device.setUp("es", "8934000001", true);
		ContactsDataModel.initInstance(Device.app());
	}

	private ValidateActivity validate(String phone, String code) throws Exception {
		prefs.edit().putString("prefix", "34").putString("phone", phone).putString("sms_code", code).commit();
		return Robolectric.buildActivity(ValidateActivity.class).setup().get();
	}

	@Test
	public void pendingCodeMakesTheUserStoresItsCredentialsAndOpensPhone() throws Exception {
		String phone = Device.newNumber();
		// user_create returns both the expected sms_code and the full SMS text under "sms", which
		// the last test delivers.
		String code = Device.post("user_create", "prefix=34&phone=" + phone).getString("sms_code");
		ValidateActivity a = validate(phone, code);
		Device.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(PhoneActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// A stored session has a 32-character token and, below, a 12-character password, along
		// with the username, domain and prefix that the phone screen uses.
		assertEquals(32, prefs.getString("token", "").length());
		assertEquals("990034" + phone, prefs.getString("username", ""));
		assertEquals("chat.server.example", prefs.getString("domain", ""));
		assertEquals("34", prefs.getString("normalized_prefix", ""));
		assertEquals(12, prefs.getString("password", "").length());
		// reload_contacts defaults to true, so the wait ends only once the contact reload has
		// stored it as false.
		Device.waitFor(() -> !prefs.getBoolean("reload_contacts", true));
	}

	@Test
	public void rejectedCodeShowsTheServiceMessage() throws Exception {
		String phone = Device.newNumber();
		Device.post("user_create", "prefix=34&phone=" + phone);
		// "AAAAAA" is not the service's code, so validation fails, no token is stored and no
		// screen opens.
		ValidateActivity a = validate(phone, "AAAAAA");
		Device.waitFor(() -> ShadowToast.getLatestToast() != null);
		// The toast shows the service's own message text.
		assertEquals("The code is not right", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("", prefs.getString("token", ""));
	}

	@Test
	public void smsWithTheServiceCodeValidatesAfterAFailedAttempt() throws Exception {
		String phone = Device.newNumber();
		JSONObject created = Device.post("user_create", "prefix=34&phone=" + phone);
		// The service's template must be stored for the receiver to extract the code from the SMS.
		prefs.edit().putString("template", Device.post("sms_template", "").getString("template")).commit();
		ValidateActivity a = validate(phone, "AAAAAA");
		Device.waitFor(() -> ShadowToast.getLatestToast() != null);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// The service's own SMS text is wrapped in a PDU; the receiver extracts the code, which
		// fills sms_code and completes validation.
		sms.putExtra("pdus", new Object[] { SmsReceiverTest.pdu(created.getString("sms")) });
		Device.app().sendBroadcast(sms);
		Device.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(PhoneActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(created.getString("sms_code"), ((EditText) a.findViewById(R.id.sms_code)).getText().toString());
		assertEquals(32, prefs.getString("token", "").length());
	}
}
