/*
 * Checks the SIM-change path. When the device's SIM serial differs from the stored simSerial,
 * MainActivity clears the session keys and starts only SimChangedActivity. SimChangedActivity
 * stores the new serial, and its button leads back to MainActivity. With the token now gone,
 * MainActivity then sends the user to registration.
 */
package com.valrevio.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimChangedActivityTest {

	private final SharedPreferences prefs = Device.app().getSharedPreferences("app_data", 0);

	@Test
	public void newSimClearsTheSessionStoresTheSimAndReturnsToRegistration() {
		// The device reports 8934000002 while 8934000001 is stored below, so MainActivity sees a
		// different SIM.
		Device.setUp("es", "8934000002", false);
		prefs.edit().putString("simSerial", "8934000001").putString("token", "abc").putString("template", "[#CODE#]")
				.putBoolean("validate_wait", true).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent simIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(SimChangedActivity.class.getName(), simIntent.getComponent().getClassName());
		assertNull("startup waits behind the SIM screen", shadowOf(main).getNextStartedActivity());
		// The defaults "x" and true make these checks pass only if token and template were written
		// as empty and validate_wait as false.
		assertEquals("", prefs.getString("token", "x"));
		assertEquals("", prefs.getString("template", "x"));
		assertFalse(prefs.getBoolean("validate_wait", true));

		SimChangedActivity sim = Robolectric.buildActivity(SimChangedActivity.class, simIntent).setup().get();
		// The new serial is stored once SimChangedActivity is set up, not by MainActivity.
		assertEquals("8934000002", prefs.getString("simSerial", ""));
		sim.findViewById(R.id.button1).performClick();
		Intent back = shadowOf(sim).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());

		MainActivity again = Robolectric.buildActivity(MainActivity.class, back).setup().get();
		// MainActivity starts registration after a delay rather than during setup, so the test
		// waits for it.
		Device.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals(RegisterActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}
}
