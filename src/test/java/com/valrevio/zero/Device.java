package com.valrevio.zero;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.core.MyActivity;
import com.core.MyChatActivity;
import com.valrevio.chat.ChatRooms;
import com.valrevio.DataModel.ContactsDataModel;
import com.valrevio.stubs.DeviceContacts;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Plays the phone for the tests and the start: SIM, network, permissions; and waits for the app. */
public class Device {

	/**
	 * The base for every web call here: post prefixes paths with /api/, while service uses the raw
	 * path.
	 */
	public static final String SERVICE = "http://127.0.0.1:8080";

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * A ready SIM from country, network up, permissions granted; and the app's process new, with
	 * none of the static state an earlier test left.
	 */
	public static void setUp(String country, String simSerial, boolean online) {
		Application app = app();
		// These statics outlive a test, so each is emptied here before the next test's activities
		// read them.
		ContactsDataModel.contacts.clear();
		MyActivity.ValreVioUsersList = "";
		MyActivity.ValrevioUsersMulticall = "";
		PhoneActivity.app = null;
		PhoneActivity.account = null;
		PhoneActivity.currentCall = null;
		PhoneActivity.lastRegStatus = "";
		// The old connection is disconnected before the reference is dropped, so it does not stay
		// open into the next test.
		if (MyChatActivity.connection != null)
			MyChatActivity.connection.disconnect();
		MyChatActivity.connection = null;
		MyChatActivity.activeRosters.clear();
		ChatRooms.first = true;
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSimCountryIso(country);
		shadowOf(tm).setNetworkCountryIso(country);
		shadowOf(tm).setSimSerialNumber(simSerial);
		// Registers DeviceContacts under its authority, and addContact's inserts depend on that
		// registration, so setUp must run first.
		Robolectric.buildContentProvider(DeviceContacts.class).create(DeviceContacts.AUTHORITY);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Offline means no active network at all (null), not a network that is merely
		// disconnected.
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Adds a device contact with its phones; returns its id. */
	public static long addContact(String name, String... phones) {
		return addContact(name, null, phones);
	}

	/** Adds a device contact with a photo (image bytes) and its phones; returns its id. */
	public static long addContact(String name, byte[] photo, String... phones) {
		ContentValues c = new ContentValues();
		c.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		// Stored even when null, so every contact row has a photo value.
		c.put("photo", photo);
		// The returned URI ends in the new row id, and each phone row is then linked to that id.
		long id = ContentUris.parseId(app().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, c));
		for (String phone : phones) {
			ContentValues p = new ContentValues();
			p.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
			p.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
			app().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, p);
		}
		return id;
	}

	/** Plays the platform for the services the app started: runs each start of GCMIntentService. */
	public static void runPushService() {
		// Every queued service start is taken off the queue, and only GCMIntentService starts are
		// run; starts of other services are dropped.
		for (Intent i = shadowOf(app()).getNextStartedService(); i != null; i = shadowOf(app()).getNextStartedService())
			if (i.getComponent().getClassName().equals(GCMIntentService.class.getName()))
				Robolectric.buildIntentService(GCMIntentService.class, i).create().handleIntent();
	}

	/** Another phone's chat session, logged in as the user that the service validated. */
	public static XMPPConnection otherPhone(JSONObject user) throws Exception {
		// Plain connection with security off, on the domain the service returned for this user.
		ConnectionConfiguration cfg = new ConnectionConfiguration("127.0.0.1", 5222, user.getString("domain"));
		cfg.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection chat = new XMPPConnection(cfg);
		chat.connect();
		// Logs in with the resource "Smack". The caller owns the connection and must disconnect
		// it.
		chat.login(user.getString("username"), user.getString("password"), "Smack");
		return chat;
	}

	/** Stores a validated user's credentials as the app does, so this phone is theirs. */
	public static void signIn(JSONObject user) throws Exception {
		// commit writes synchronously, so the app sees these keys as soon as this returns.
		app().getSharedPreferences("app_data", 0).edit().putString("token", user.getString("token"))
				.putString("username", user.getString("username")).putString("password", user.getString("password"))
				.putString("domain", user.getString("domain")).putString("normalized_prefix", user.getString("normalized_prefix"))
				.commit();
	}

	/** A new phone number that the service has not seen. */
	public static String newNumber() {
		// Gives a 9-digit number starting with 6: the added part runs from 10000000 to 99999998.
		// For example, with a random value of 0.5 it gives 10000000 + 44999999, so "654999999".
		// The number is random and is not checked against the service.
		return "6" + (10000000 + (long) (Math.random() * 89999999));
	}

	/** Registers and validates a user at the service, as another phone would; returns its answer. */
	public static JSONObject registeredUser(String prefix, String phone) throws Exception {
		// The service answers user_create with the SMS code, and validating with that code returns
		// the user's credentials.
		String code = post("user_create", "prefix=" + prefix + "&phone=" + phone).getString("sms_code");
		return post("user_validate", "prefix=" + prefix + "&phone=" + phone + "&sms_code=" + code);
	}

	/** A call to the service's web API; returns its result. */
	public static JSONObject post(String call, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(SERVICE + "/api/" + call).openConnection();
		// Turning on output makes this a POST, and the form is sent as the body in UTF-8.
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes("UTF-8"));
		// HttpURLConnection throws here on an error status, so a failed call ends the test with an
		// exception rather than a null.
		try (InputStream in = c.getInputStream()) {
			// Only the "result" object of the answer is returned, so callers read sms_code, token,
			// username and the rest from it.
			return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("result");
		}
	}

	/**
	 * Runs the main looper until the condition holds (the app's web calls run on real threads);
	 * its clock moves on with the time waited, for the app's timers.
	 */
	public static void waitFor(BooleanSupplier condition) {
		// Each wait gives up after 20 seconds of real time.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for the app");
			// Moves the looper clock 20 ms and runs what came due, then sleeps 20 ms so the app's
			// threads get real time. Timers therefore advance about as fast as the real clock.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Runs what is due now once the condition holds, so work posted in the last step is done
		// before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper for this long, as waitFor does, so the app's pending work can end. */
	public static void waitMillis(long millis) {
		long end = System.currentTimeMillis() + millis;
		// The condition looks at the real clock, so each pass still advances the looper by 20 ms
		// until the time is up.
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** A call to the service stand-in's own test switches, e.g. "/admin/versions?min=2". */
	public static String service(String path) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(SERVICE + path).openConnection();
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), "UTF-8");
			}
		} catch (Exception e) {
			// Any failure, including an unreachable service, becomes an AssertionError that names
			// the missing service.
			throw new AssertionError("service stand-in not running (stubs/start)", e);
		}
	}

	/** The button under root that shows exactly this text. */
	public static View withText(View root, String text) {
		// Only Button views, and their subclasses, can match, and the text must match exactly.
		if (root instanceof android.widget.Button && ((TextView) root).getText().toString().equals(text))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				// Depth first in child order, so the first match in that order wins; null if none
				// matches.
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The texts that a screen shows, one per line. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		// A view that is INVISIBLE or GONE hides its whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(v.getClass().getSimpleName()).append(": ").append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}
}
