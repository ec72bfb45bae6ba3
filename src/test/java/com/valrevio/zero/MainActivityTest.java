/*
 * Checks where MainActivity sends each kind of start. A new SIM leads to registration after the
 * template and prefix have been fetched. Stored state leads to validation or to the phone screen.
 * Service switches cause a required update or a failed template fetch. Switches set on the local
 * service stay set between tests, so the method that runs after each test puts them back.
 */
package com.valrevio.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final SharedPreferences prefs = Device.app().getSharedPreferences("app_data", 0);

	@After
	public void resetService() {
		// Puts back the defaults, version 1 and no failing call, so a later test sees a working
		// service.
		Device.service("/admin/versions?min=1&latest=1");
		Device.service("/admin/down?call=");
	}

	private static final String SIM = "8934000001";

	private void knownSim() {
		// A SIM serial already stored that matches SIM means no SimChangedActivity is started.
		prefs.edit().putString("simSerial", SIM).commit();
	}

	private MainActivity start() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		return c.get();
	}

	private Intent next(MainActivity a) {
		// Takes the next recorded start off the queue, so each call sees a different start.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void newDeviceFetchesTemplateAndPrefixAndOpensRegistration() {
		Device.setUp("es", SIM, true);
		MainActivity a = start();
		// The first SIM seen is stored by SimChangedActivity, and startup goes on behind it
		List<String> started = new ArrayList<String>();
		Device.waitFor(() -> {
			// Starts arrive in the background, so each pass collects every queued start and the
			// list keeps them all.
			for (Intent i = next(a); i != null; i = next(a))
				started.add(i.getComponent().getShortClassName());
			return started.contains(".RegisterActivity");
		});
		// Compared as sets, because the order of the two starts is not fixed.
		assertEquals(new HashSet<String>(Arrays.asList(".SimChangedActivity", ".RegisterActivity")), new HashSet<String>(started));
		assertTrue(prefs.getString("template", "").contains("[#CODE#]"));
		assertEquals("34", prefs.getString("pPrefix", ""));
	}

	@Test
	public void storedStateChoosesValidationOrPhone() {
		// Offline: this routing uses only stored state, not the service.
		Device.setUp("es", SIM, false);
		prefs.edit().putString("simSerial", SIM).putString("template", "[#CODE#]")
				.putBoolean("validate_wait", true).commit();
		MainActivity a = start();
		assertEquals(ValidateActivity.class.getName(), next(a).getComponent().getClassName());

		prefs.edit().putString("token", "abc").commit();
		// The token wins over validate_wait, which is still set, so the phone screen starts
		// instead of validation.
		MainActivity b = start();
		assertEquals(PhoneActivity.class.getName(), next(b).getComponent().getClassName());
	}

	@Test
	public void requiredUpdateShowsTheServiceButtonAndOpensItsUrl() {
		Device.setUp("es", SIM, true);
		knownSim();
		Device.service("/admin/versions?min=2&latest=2");
		MainActivity a = start();
		Button update = (Button) a.findViewById(R.id.google_play_button);
		// The label is filled only after the service has answered with the versions.
		Device.waitFor(() -> update.getText().length() > 0);
		assertEquals("Update to version 2", update.getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.login_status).getVisibility());
		// A required update starts nothing until the user taps the button.
		assertNull(next(a));
		update.performClick();
		Intent market = next(a);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.valrevio.zero", market.getDataString());
		assertTrue(a.isFinishing());
	}

	@Test
	public void failedTemplateFetchShowsConnectionToastAndEnds() {
		Device.setUp("es", SIM, true);
		knownSim();
		// Only the sms_template call fails, so the template fetch ends the start.
		Device.service("/admin/down?call=sms_template");
		MainActivity a = start();
		Device.waitFor(a::isFinishing);
		assertEquals(a.getString(R.string.check_your_connection), ShadowToast.getTextOfLatestToast());
		// No activity starts after the failure; the activity only finishes.
		assertNull(next(a));
	}
}
