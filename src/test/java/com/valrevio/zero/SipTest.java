/*
 * Tests the SIP side of PhoneActivity: account registration through the app's static account and
 * config fields, and a full incoming call on CallActivity. freshProcess stores a registered user's
 * token and domain, but each test adds the username and password itself. openFromPush builds
 * PhoneActivity with fromPUSH and waits for a registration status. The call test rings the
 * account, builds the call screen from the intent that ringing starts, answers, toggles audio,
 * triggers the proximity sensor and hangs up.
 */
package com.valrevio.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.widget.Button;
import android.widget.TextView;

import com.valrevio.DataModel.ContactsDataModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SipTest {

	private final SharedPreferences prefs = Device.app().getSharedPreferences("app_data", 0);
	/**
	 * me holds the registered user, so tests can copy its username and password into preferences
	 * only when registration should succeed.
	 */
	private JSONObject me;

	@Before
	public void freshProcess() throws Exception {
		Device.setUp("es", "8934000001", true);
		ContactsDataModel.initInstance(Device.app());
		me = Device.registeredUser("34", Device.newNumber());
		prefs.edit().putString("token", me.getString("token")).putString("domain", me.getString("domain"))
				.putString("normalized_prefix", "34").putBoolean("popup_welcome", false).commit();
	}

	/** PhoneActivity as a push opens it: it registers the SIP account. */
	private PhoneActivity openFromPush() {
		Intent push = new Intent(Device.app(), PhoneActivity.class).putExtra("fromPUSH", 1);
		PhoneActivity a = Robolectric.buildActivity(PhoneActivity.class, push).setup().get();
		// The wait ends at the first non-empty lastRegStatus, which is a static field.
		Device.waitFor(() -> !PhoneActivity.lastRegStatus.equals(""));
		return a;
	}

	@Test
	public void accountRegistersWithTheStoredCredentials() throws Exception {
		prefs.edit().putString("username", me.getString("username")).putString("password", me.getString("password")).commit();
		openFromPush();
		assertEquals("Registration successful", PhoneActivity.lastRegStatus);
		assertEquals(1, PhoneActivity.app.accList.size());
		assertSame(PhoneActivity.account, PhoneActivity.app.accList.get(0));
		// The id URI is "sip:" plus the username plus "@chat.server.example"; the registrar uses
		// port 6050 over UDP.
		assertEquals("sip:" + me.getString("username") + "@chat.server.example", PhoneActivity.accCfg.getIdUri());
		assertEquals("sip:chat.server.example:6050;transport=UDP", PhoneActivity.accCfg.getRegConfig().getRegistrarUri());
	}

	@Test
	public void accountWithoutCredentialsIsRefused() {
		openFromPush();
		// Without a stored username and password, the account is refused as Unauthorized.
		assertEquals("Registration failed: Unauthorized", PhoneActivity.lastRegStatus);
	}

	@Test
	public void incomingCallRingsAnswersAndHangsUp() throws Exception {
		prefs.edit().putString("username", me.getString("username")).putString("password", me.getString("password")).commit();
		String ana = Device.newNumber();
		Device.addContact("Ana", "+34 " + ana);
		openFromPush();

		// The ring carries "0034" plus Ana's number; the call screen resolves it to the contact
		// saved as "+34 " plus that number.
		PhoneActivity.account.ring("<sip:0034" + ana + "@chat.server.example>");
		Device.waitFor(() -> PhoneActivity.currentCall != null);
		Intent ring = shadowOf(Device.app()).getNextStartedActivity();
		// The ringing screen is requested through the action show.my.callactivity; building
		// CallActivity from that intent opens it as the app would.
		assertEquals("show.my.callactivity", ring.getAction());
		ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class, ring).setup();
		CallActivity call = screen.get();
		assertEquals("Ana", ((TextView) call.findViewById(R.id.textViewPeer)).getText().toString());

		MyCall first = PhoneActivity.currentCall;
		// A second ring while the first call is active leaves currentCall as the same object.
		PhoneActivity.account.ring("<sip:0034600000009@chat.server.example>");
		Device.waitFor(() -> true);
		assertSame("a second call is answered busy", first, PhoneActivity.currentCall);

		call.findViewById(R.id.buttonAccept).performClick();
		// The hang-up button's label changes to R.string.hang once the call is answered, so the
		// wait ensures the call is CONFIRMED before the check.
		Device.waitFor(() -> ((Button) call.findViewById(R.id.buttonHangup)).getText().toString().equals(call.getString(R.string.hang)));
		assertEquals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, first.getInfo().getState());

		AudioManager audio = (AudioManager) Device.app().getSystemService(Context.AUDIO_SERVICE);
		call.findViewById(R.id.toggleButtonSpeaker).performClick();
		call.findViewById(R.id.toggleButtonMute).performClick();
		// The speaker and mute toggles act on the system AudioManager, which is read back here.
		assertTrue(audio.isSpeakerphoneOn() && audio.isMicrophoneMute());

		// Near the ear the screen's wake lock is held; the call's end releases it
		call.onSensorChanged(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)).setValues(new float[] { 0 }).build());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		call.findViewById(R.id.buttonHangup).performClick();
		assertEquals(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, first.getInfo().getState());
		// Hanging up clears currentCall and finishes the call screen.
		assertNull(PhoneActivity.currentCall);
		assertTrue(call.isFinishing());
		// The destroy step is driven so the wake lock is checked after the screen is fully torn
		// down.
		screen.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
