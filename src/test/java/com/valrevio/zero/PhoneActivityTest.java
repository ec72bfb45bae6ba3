/*
 * Drives the dialer screen under Robolectric with a registered account already stored in the
 * "app_data" preferences. It checks dialling, call placement, keypad editing, the location gate,
 * the ask dialog and the unanswered-callback popup. Before each test, registeredPhone writes the
 * account and turns location off. Each test then calls open, which builds the activity and fills
 * controller and a. The helpers dial, status and backFromTheCall work through those two fields, so
 * open must run before them. Results are read from views, toasts, dialogs, the activities the
 * screen starts, and the keys it writes back to the same preferences.
 */
package com.valrevio.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.core.MyActivity;
import com.valrevio.DataModel.ContactsDataModel;

import edu.mit.mobile.android.imagecache.ImageCache;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhoneActivityTest {

	/**
	 * This is the preferences file the screen reads, so every key a test needs is committed before
	 * open builds the activity.
	 */
	private final SharedPreferences prefs = Device.app().getSharedPreferences("app_data", 0);
	private ActivityController<PhoneActivity> controller;
	private PhoneActivity a;

	@Before
	public void registeredPhone() throws Exception {
		Device.setUp("es", "8934000001", true);
		ContactsDataModel.initInstance(Device.app());
		// The registered user's token, username, password and domain are copied into preferences
		// so the screen starts as an account that has already registered.
		JSONObject me = Device.registeredUser("34", Device.newNumber());
		prefs.edit().putString("token", me.getString("token")).putString("username", me.getString("username"))
				.putString("password", me.getString("password")).putString("domain", me.getString("domain"))
				.putString("normalized_prefix", "34").putBoolean("popup_welcome", false).commit();
		// Location starts off, so calls are not held back waiting for a position;
		// locationOnNeedsAFixBeforeCalling turns it on for itself.
		Settings.Secure.putInt(Device.app().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
	}

	private void open() {
		// setup() creates, starts and resumes the activity; the controller is kept so that
		// backFromTheCall can drive later lifecycle steps on the same instance.
		controller = Robolectric.buildActivity(PhoneActivity.class).setup();
		a = controller.get();
	}

	private void dial(String number) {
		// Each character is typed by clicking the view inside login_form whose text is that
		// character, so only characters that have a key can be dialled.
		for (char c : number.toCharArray())
			Device.withText(a.findViewById(R.id.login_form), String.valueOf(c)).performClick();
	}

	private String status() {
		// login_status_message shows the waiting-for-callback text, which the tests use to tell
		// that a call was placed.
		return ((TextView) a.findViewById(R.id.login_status_message)).getText().toString();
	}

	/** Leaves the screen while the call is made, and comes back to it. */
	private void backFromTheCall() {
		// The screen's reaction to a finished call, such as the ads screen or the retry dialog,
		// happens when it resumes, so the full pause, stop, restart and resume order is needed.
		controller.pause().stop();
		controller.restart().resume();
		Device.waitFor(() -> true);
	}

	@Test
	public void dialledCallIsPlacedAndItsAdsShownAfterIt() throws Exception {
		String ana = Device.newNumber();
		Device.addContact("Ana", "+34 " + ana);
		open();
		// One lookup per digit runs in parallel; the name is the whole number's, whichever ends last
		dial(ana);
		Device.waitFor(() -> ((TextView) a.findViewById(R.id.phoneName)).getText().toString().equals("Ana"));
		// The extra second lets any lookup for a partial number finish; the recheck then proves it
		// did not overwrite the full number's name.
		Device.waitMillis(1000);
		assertEquals("Ana", ((TextView) a.findViewById(R.id.phoneName)).getText().toString());

		a.findViewById(R.id.buttonCall).performClick();
		AlertDialog howItWorks = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button dismisses the how-it-works dialog and the call goes ahead.
		howItWorks.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Device.waitFor(() -> status().startsWith(a.getString(R.string.waiting_incoming_call)));
		// The status is the waiting message, then "300", then the seconds string, then
		// callmade_bySIP, joined with nothing in between.
		assertEquals(a.getString(R.string.waiting_incoming_call) + "300" + a.getString(R.string.seconds)
				+ a.getString(R.string.callmade_bySIP), status());
		// With location off, GPShora is stored as "00:00:00".
		assertEquals("00:00:00", prefs.getString("GPShora", ""));
		// The call is recorded as element 0 of the JSON array in last_calls: call_to holds the
		// dialled digits and call_type is "3" for this direct call.
		JSONObject last = new JSONArray(prefs.getString("last_calls", "")).getJSONObject(0);
		assertEquals(ana, last.getString("call_to"));
		assertEquals("3", last.getString("call_type"));
		String banner1 = prefs.getString("url_img_1", "");
		// ImageCache keys its drawables by the md5 of the banner URL from url_img_1, so the wait
		// ends once that banner has been fetched.
		ImageCache cache = ImageCache.getInstance(a);
		Device.waitFor(() -> cache.getDrawable(MyActivity.md5(banner1)) != null);
		// lastRegStatus is static, so its value stays in place across activity instances.
		Device.waitFor(() -> "Registration successful".equals(PhoneActivity.lastRegStatus));

		backFromTheCall();
		// Robolectric does not launch started activities, so the ShowAds intent is checked here
		// and the screen is built by hand on the next line.
		assertEquals(ShowAds.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		ShowAds ads = Robolectric.buildActivity(ShowAds.class).setup().get();
		Device.waitFor(() -> ((ImageView) ads.findViewById(R.id.imageView2)).getDrawable() != null);
		// textView1 is hidden once the banner image is showing.
		assertEquals(View.GONE, ads.findViewById(R.id.textView1).getVisibility());
	}

	@Test
	public void failedCallOffersRetryAndEmptyNumberIsRefused() {
		// With popup_call false, the call button skips the how-it-works dialog and calls at once.
		prefs.edit().putBoolean("popup_call", false).commit();
		open();
		a.findViewById(R.id.buttonCall).performClick();
		// An empty number gives the errorEmptyPhone toast and no call.
		assertEquals(a.getString(R.string.errorEmptyPhone), ShadowToast.getTextOfLatestToast());

		dial("12345");
		a.findViewById(R.id.buttonCall).performClick();
		Device.waitFor(() -> status().startsWith(a.getString(R.string.waiting_incoming_call)));
		// The reset makes sure the dialog read after returning is one the screen raised on resume.
		ShadowAlertDialog.reset();
		backFromTheCall();
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(retry);
		// The positive button of the retry dialog carries popup_errorllamadasi.
		assertEquals(a.getString(R.string.popup_errorllamadasi), retry.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void keypadDeletesAndClears() {
		open();
		dial("6001");
		// A click removes the last digit (6001 becomes 600); the long click below clears the
		// field.
		a.findViewById(R.id.btndelete).performClick();
		assertEquals("600", ((TextView) a.findViewById(R.id.phoneText)).getText().toString());
		a.findViewById(R.id.btndelete).performLongClick();
		assertEquals("", ((TextView) a.findViewById(R.id.phoneText)).getText().toString());
	}

	@Test
	public void locationOnNeedsAFixBeforeCalling() {
		prefs.edit().putBoolean("popup_call", false).commit();
		// High accuracy mode with both GPS and network providers enabled counts as location on.
		// With no stored coordinates, the call is refused with gps_active_no_position.
		Settings.Secure.putInt(Device.app().getContentResolver(), Settings.Secure.LOCATION_MODE,
				Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		LocationManager lm = (LocationManager) Device.app().getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		open();
		dial("600111222");
		a.findViewById(R.id.buttonCall).performClick();
		assertEquals(a.getString(R.string.gps_active_no_position), ShadowToast.getTextOfLatestToast());

		// Once GPSlongitud and GPSlatitud are stored, the same click goes ahead and reaches the
		// waiting state.
		prefs.edit().putString("GPSlongitud", "-3.70").putString("GPSlatitud", "40.41").commit();
		a.findViewById(R.id.buttonCall).performClick();
		Device.waitFor(() -> status().startsWith(a.getString(R.string.waiting_incoming_call)));
	}

	@Test
	public void askModeLetsThePersonPickHowTheOtherReceivesIt() throws Exception {
		// With spinner2 set to 2, the call button opens a dialog with spinner1_popup. Picking item
		// 1 there records call_type "4" instead of the "3" of a direct call.
		prefs.edit().putBoolean("popup_call", false).putInt("spinner2", 2).commit();
		open();
		dial("600111222");
		a.findViewById(R.id.buttonCall).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) ask.findViewById(R.id.spinner1_popup)).setSelection(1);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// last_calls is written after the dialog closes, not during the click, so the test waits
		// for it to be filled.
		Device.waitFor(() -> !prefs.getString("last_calls", "").equals(""));
		assertEquals("4", new JSONArray(prefs.getString("last_calls", "")).getJSONObject(0).getString("call_type"));
	}

	@Test
	public void unansweredCallbackShowsTheWatchdogPopupAfter20Seconds() {
		prefs.edit().putBoolean("popup_call", false).commit();
		open();
		dial("600111222");
		a.findViewById(R.id.buttonCall).performClick();
		Device.waitFor(() -> status().startsWith(a.getString(R.string.waiting_incoming_call)));
		ShadowAlertDialog.reset();
		// The test polls up to 25 seconds of wall-clock time for any alert dialog, which leaves a
		// margin over the 20 seconds named in the test.
		long end = System.currentTimeMillis() + 25000;
		while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end)
			Device.waitFor(() -> true);
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.popup_errorllamadano), retry.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The default is true, so the check fails unless from_call was actually stored as false.
		assertTrue(!prefs.getBoolean("from_call", true));
	}
}
