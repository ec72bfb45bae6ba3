/*
 * Checks the Configuration screen for a registered phone whose token and number are stored in
 * app_data. The screen shows the balance and purchased products fetched from the server and saves
 * the spinner choices. It also opens the FAQ, share, shop and back screens. The shop test checks
 * that a purchase recorded on the server shows up once the screen resumes.
 */
package com.valrevio.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

	private final SharedPreferences prefs = Device.app().getSharedPreferences("app_data", 0);
	private JSONObject me;
	private final String phone = Device.newNumber();

	@Before
	public void registeredPhone() throws Exception {
		Device.setUp("es", "8934000001", true);
		me = Device.registeredUser("34", phone);
		// Configuration reads the token and phone from app_data; the phone ends up in the share
		// link checked below.
		prefs.edit().putString("token", me.getString("token")).putString("phone", phone).commit();
	}

	private static String text(Configuration c, int id) {
		return ((TextView) c.findViewById(id)).getText().toString();
	}

	@Test
	public void settingsShowBalanceProductsAndModesAndOpenTheirPages() {
		Configuration c = Robolectric.buildActivity(Configuration.class).setup().get();
		// Both texts fill asynchronously, so the checks wait until neither is empty. A new user
		// shows 5 min 0 s and no products.
		Device.waitFor(() -> text(c, R.id.textView2).length() > 0 && text(c, R.id.productsPurchased).length() > 0);
		assertEquals("5 min 0 s", text(c, R.id.textView2));
		assertEquals(c.getString(R.string.no_products_purchased), text(c, R.id.productsPurchased));

		((Spinner) c.findViewById(R.id.spinner1_popup)).setSelection(0);
		((Spinner) c.findViewById(R.id.spinner2_popup)).setSelection(2);
		((Spinner) c.findViewById(R.id.spinner4_popup)).setSelection(3);
		// Each choice is saved under spinner1, spinner2 or spinner4. The getInt defaults differ
		// from the expected values, so a key never written fails. Spinner2 at position 2 also
		// switches the message text to the ask message.
		Device.waitFor(() -> prefs.getInt("spinner2", 0) == 2);
		assertEquals(c.getString(R.string.message_sip_ask), text(c, R.id.text_message2));
		assertEquals(0, prefs.getInt("spinner1", 1));
		assertEquals(3, prefs.getInt("spinner4", 2));

		c.findViewById(R.id.btnconfig).performClick();
		WebViewFAQActivity faq = Robolectric.buildActivity(WebViewFAQActivity.class, shadowOf(c).getNextStartedActivity())
				.setup().get();
		assertEquals(c.getString(R.string.url_faq), shadowOf((WebView) faq.findViewById(R.id.webView2)).getLastLoadedUrl());
		faq.onBackPressed();
		assertTrue("back clears the FAQ over Configuration",
				(shadowOf(faq).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		c.findViewById(R.id.button1).performClick();
		Intent share = shadowOf(c).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text ends with the phone number as an encoded utm_source.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("utm_source%3D" + phone));

		// Back from Configuration opens PhoneActivity instead of just closing.
		c.onBackPressed();
		assertEquals(PhoneActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shopCheckoutIsUnpaidUntilAPurchaseIsRecorded() throws Exception {
		ActivityController<Configuration> controller = Robolectric.buildActivity(Configuration.class).setup();
		Configuration c = controller.get();
		Device.waitFor(() -> text(c, R.id.productsPurchased).length() > 0);
		c.findViewById(R.id.go_to_shop).performClick();
		Intent checkout = shadowOf(c).getNextStartedActivity();
		assertEquals(ShopCheckoutWebView.class.getName(), checkout.getComponent().getClassName());
		ShopCheckoutWebView shop = Robolectric.buildActivity(ShopCheckoutWebView.class, checkout).setup().get();
		WebView page = (WebView) shop.findViewById(R.id.webView1);
		// Making the page report that it can go back means the back key must step back within the
		// page instead of leaving the checkout.
		shadowOf(page).setCanGoBack(true);
		// Sends a full press, down then up.
		shop.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shop.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("back steps back in the checkout", 1, shadowOf(page).getGoBackInvocations());
		assertFalse(shop.isFinishing());
		// The server's shop page for this token still reports the payment as not completed.
		assertTrue(Device.service("/tienda?token=" + me.getString("token")).contains("Payment not completed"));

		// Recording a purchase on the server and cycling pause and resume makes Configuration
		// fetch again. The 20-minute product brings 1200 seconds, so the balance goes from 5 to 25
		// minutes.
		Device.service("/admin/purchase?token=" + me.getString("token") + "&product=20%20minutes");
		controller.pause().resume();
		Device.waitFor(() -> text(c, R.id.productsPurchased).startsWith("20 minutes"));
		assertEquals("20 minutes\n" + c.getString(R.string.available) + ": 1200" + c.getString(R.string.seconds) + "\n",
				text(c, R.id.productsPurchased));
		Device.waitFor(() -> text(c, R.id.textView2).equals("25 min 0 s"));
	}
}
