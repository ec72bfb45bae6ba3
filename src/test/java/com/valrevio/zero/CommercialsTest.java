/*
 * Checks the screens built on past calls. Commercials lists the campaigns the server returns for a
 * user's calls, and ShowAds shows the two banners saved in app_data. A banner link passes through
 * WebViewAdsActivity1 to a browser. Setup registers a user, stores its token and turns location
 * off. Each call posted to phone_call is recorded on the server, and its response supplies the
 * campaign, banner image and link fields.
 */
package com.valrevio.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import edu.mit.mobile.android.imagecache.ImageCache;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommercialsTest {

	/**
	 * Field initializers run before the setup method, so Device.app() must already work when the
	 * test instance is built.
	 */
	private final SharedPreferences prefs = Device.app().getSharedPreferences("app_data", 0);
	private String token;

	@Before
	public void userWithPastCalls() throws Exception {
		Device.setUp("es", "8934000001", true);
		token = Device.registeredUser("34", Device.newNumber()).getString("token");
		prefs.edit().putString("token", token).commit();
		Settings.Secure.putInt(Device.app().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
	}

	@Test
	public void pastCallsListTheirCampaignsAndShowTheirAdsAndPromoCalls() throws Exception {
		Device.post("phone_call", "token=" + token + "&phone=600111001");
		JSONObject second = Device.post("phone_call", "token=" + token + "&phone=600111002");
		Commercials c = Robolectric.buildActivity(Commercials.class).setup().get();
		ListView list = (ListView) c.findViewById(R.id.login_form);
		Device.waitFor(() -> list.getAdapter() != null);
		// The newest call comes first, and the list is also saved as JSON under commercials.
		assertEquals(2, list.getAdapter().getCount());
		JSONObject newest = (JSONObject) list.getAdapter().getItem(0);
		assertEquals("600111002", newest.getString("call_to"));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(newest.getString("campaign_name"), ((TextView) row.findViewById(R.id.cell_name)).getText().toString());
		assertEquals(2, new JSONArray(prefs.getString("commercials", "")).length());

		// A recycled row shows only its own item's logo, whatever download ends last
		String late = newest.getString("company_logo") + "?late";
		// A two-item adapter whose items differ only in logo URL lets the same row view be rebound
		// between them.
		CommercialsListAdapter adapter = new CommercialsListAdapter(c,
				new JSONArray().put(newest).put(new JSONObject(newest.toString()).put("company_logo", late)));
		View recycled = adapter.getView(0, null, list);
		ImageView logo = (ImageView) recycled.findViewById(R.id.cell_image);
		Device.waitFor(() -> logo.getDrawable() != null);
		Drawable first = logo.getDrawable();
		adapter.getView(1, recycled, list);
		// Rebinding to the other item clears the logo at once, before its own download finishes.
		assertNull(logo.getDrawable());
		adapter.getView(0, recycled, list);
		ImageCache cache = ImageCache.getInstance(c);
		// Once the late logo is cached, its download has finished, yet the row, bound back to item
		// 0, must still hold the first drawable.
		Device.waitFor(() -> cache.getDrawable(late) != null);
		assertSame(first, logo.getDrawable());

		// Opening a row copies that call's banner fields into app_data for ShowAds to read.
		list.performItemClick(null, 0, 0);
		assertEquals(ShowAds.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
		assertEquals(second.getString("url_img_1"), prefs.getString("url_img_1", ""));

		c.findViewById(R.id.getpromo).performClick();
		// The promo button writes last_calls once its request returns; the test then checks the
		// first recorded call.
		Device.waitFor(() -> !prefs.getString("last_calls", "").equals(""));
		assertEquals("0034600000001", new JSONArray(prefs.getString("last_calls", "")).getJSONObject(0).getString("call_to"));
	}

	@Test
	public void bannersShowAndOpenTheirLinksOrTheMessageWhenOneIsMissing() throws Exception {
		JSONObject call = Device.post("phone_call", "token=" + token + "&phone=600111003");
		// ShowAds reads its banners and links from app_data, so they are copied there from the
		// call's response.
		prefs.edit().putString("url_img_1", call.getString("url_img_1")).putString("url_img_2", call.getString("url_img_2"))
				.putString("url_link_1", call.getString("url_link_1")).putString("url_link_2", call.getString("url_link_2")).commit();
		ShowAds ads = Robolectric.buildActivity(ShowAds.class).setup().get();
		ImageView banner1 = (ImageView) ads.findViewById(R.id.imageView1);
		Device.waitFor(() -> banner1.getDrawable() != null);
		// With both banners loaded, the fallback message stays hidden.
		assertEquals(View.GONE, ads.findViewById(R.id.textView1).getVisibility());
		banner1.performClick();
		Intent link = shadowOf(ads).getNextStartedActivity();
		// The banner opens WebViewAdsActivity1, which passes the link straight on as a VIEW
		// intent.
		WebViewAdsActivity1 web = Robolectric.buildActivity(WebViewAdsActivity1.class, link).setup().get();
		Intent browser = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(call.getString("url_link_1"), browser.getDataString());
		assertTrue(Device.service(browser.getDataString().substring(Device.SERVICE.length())).contains("<h1>"));

		// Pointing the second banner at an image the service doesn't serve makes the fallback
		// message show and leaves that image empty.
		prefs.edit().putString("url_img_1", call.getString("url_img_1")).putString("url_img_2", Device.SERVICE + "/banners/9_2.png")
				.commit();
		ShowAds missing = Robolectric.buildActivity(ShowAds.class).setup().get();
		Device.waitFor(() -> missing.findViewById(R.id.textView1).getVisibility() == View.VISIBLE);
		assertNull(((ImageView) missing.findViewById(R.id.imageView2)).getDrawable());
	}
}
