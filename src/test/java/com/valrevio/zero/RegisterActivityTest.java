/*
 * Exercises the registration form under Robolectric against the registration service, with the
 * phone number and prefix placed in preferences before the screen is built. open prepares and
 * builds the screen; signIn accepts the terms, picks a gender and submits. The tests cover three
 * paths: a new number going to validation, a registered number going straight to the phone screen,
 * and form errors such as the terms check, the real-data prompt, service errors and the one-time
 * first popup. The invite dialog and the terms page are checked as well.
 */
package com.valrevio.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.valrevio.DataModel.ContactsDataModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

	private final SharedPreferences prefs = Device.app().getSharedPreferences("app_data", 0);

	@Before
	public void phone() {
		Device.setUp("es", "8934000001", true);
		ContactsDataModel.initInstance(Device.app());
	}

	private RegisterActivity open(String phone) {
		// The form reads pPrefix and pPhone when it is created, so they must be committed before
		// the build.
		prefs.edit().putString("pPrefix", "34").putString("pPhone", phone).commit();
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		Device.waitFor(() -> true);
		return a;
	}

	/** Accepts the terms, picks a woman (no popup_datosreales) and signs in. */
	private Intent signIn(RegisterActivity a) {
		a.findViewById(R.id.checkBox_termsAgree).performClick();
		((Spinner) a.findViewById(R.id.CmbOpciones)).setSelection(1);
		Device.waitFor(() -> true);
		a.findViewById(R.id.sign_in_button).performClick();
		// The wait ends on either a started activity or a toast, so a refused sign-in also
		// returns, with a null intent.
		Device.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void newNumberGetsItsSmsCodeAndOpensValidation() {
		RegisterActivity a = open(Device.newNumber());
		assertEquals(ValidateActivity.class.getName(), signIn(a).getComponent().getClassName());
		// The SMS code stored is six uppercase letters or digits, and validate_wait marks that a
		// validation is pending.
		assertTrue(prefs.getString("sms_code", "").matches("[A-Z0-9]{6}"));
		assertTrue(prefs.getBoolean("validate_wait", false));
	}

	@Test
	public void validatedNumberStoresPreviousCredentialsAndOpensPhone() throws Exception {
		String phone = Device.newNumber();
		JSONObject user = Device.registeredUser("34", phone);
		RegisterActivity a = open(phone);
		assertEquals(PhoneActivity.class.getName(), signIn(a).getComponent().getClassName());
		assertEquals(user.getString("token"), prefs.getString("token", ""));
		// The username is "990034" followed by the phone, so 600123456 gives 990034600123456.
		assertEquals("990034" + phone, prefs.getString("username", ""));
		assertEquals(user.getString("password"), prefs.getString("password", ""));

		// A later registration of a number never validated must go through validation
		RegisterActivity b = open(Device.newNumber());
		assertEquals(ValidateActivity.class.getName(), signIn(b).getComponent().getClassName());
	}

	@Test
	public void formRulesTermsDefaultsAndServiceErrors() {
		// "12" is too short a number, so the service later refuses it.
		RegisterActivity a = open("12");
		assertEquals("the first launch keeps the default birthdate", "1985-05-15",
				((EditText) a.findViewById(R.id.birthdate)).getText().toString());
		assertNotNull("popup_first shows the first time", ShadowAlertDialog.getLatestAlertDialog());
		ShadowAlertDialog.reset();
		a.findViewById(R.id.sign_in_button).performClick();
		// Without the terms box ticked, sign-in stops with the error_terms_and_conditions toast.
		assertEquals(a.getString(R.string.error_terms_and_conditions), ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.checkBox_termsAgree).performClick();
		a.findViewById(R.id.sign_in_button).performClick();
		AlertDialog realData = ShadowAlertDialog.getLatestAlertDialog();
		// Submitting with the default birthdate and gender first raises the real-data dialog; its
		// positive button carries on to the service.
		assertNotNull("default birthdate and gender ask first", realData);
		realData.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The two toasts are the earlier terms error and the service's "Invalid phone number".
		Device.waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("Invalid phone number", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());

		ShadowAlertDialog.reset();
		// A second build shows no first-launch popup, because the first launch stored that it had
		// been shown.
		Robolectric.buildActivity(RegisterActivity.class).setup();
		assertNull("popup_first shows once", ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void inviteFillsFriendPhoneAndTermsLinkOpensTermsPage() {
		// pFriendPhone is used to prefill friend_phone in the invite dialog.
		prefs.edit().putString("pFriendPhone", "600000001").commit();
		RegisterActivity a = open(Device.newNumber());
		ShadowAlertDialog.reset();
		a.findViewById(R.id.invite_button).performClick();
		AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
		EditText friend = (EditText) invite.findViewById(R.id.friend_phone);
		assertEquals("600000001", friend.getText().toString());

		a.findViewById(R.id.textViewterms).performClick();
		Intent terms = shadowOf(a).getNextStartedActivity();
		// The terms link starts WebViewActivity; building it with that same intent shows which URL
		// it loads.
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, terms).setup().get();
		WebView web = (WebView) page.findViewById(R.id.webView1);
		assertEquals(page.getString(R.string.url_termsandconditions), shadowOf(web).getLastLoadedUrl());
		// The service's terms page returns content, so the URL has something to show.
		assertFalse(Device.service("/terms").isEmpty());
	}
}
