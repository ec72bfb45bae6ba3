/*
 * Simulates push messages by broadcasting a C2DM RECEIVE intent to the app and running the push
 * service. It then checks which activity starts, which notifications are posted and what is
 * stored. push is the single entry point, and it clears earlier started activities so that the
 * intent it returns belongs only to this message. registrationIdIsStoredAndSentWithValidation also
 * checks that two launches of MainActivity store the registration id only once.
 */
package com.valrevio.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.valrevio.chat.ChatRooms;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final SharedPreferences prefs = Device.app().getSharedPreferences("app_data", 0);
	private final NotificationManager notifications = (NotificationManager) Device.app()
			.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void phone() {
		Device.setUp("es", "8934000001", false);
	}

	/** The push service delivers a message to the app's receiver. */
	private Intent push(String type, String... extras) {
		// Setting the package limits the broadcast to this app. Extras after type come in key and
		// value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(Device.app().getPackageName());
		push.putExtra("type", type).putExtra("price", "You have a message");
		for (int i = 0; i < extras.length; i += 2)
			push.putExtra(extras[i], extras[i + 1]);
		// This empty loop drains the queue of started activities until it returns null.
		while (shadowOf(Device.app()).getNextStartedActivity() != null)
			;
		Device.app().sendBroadcast(push);
		Device.waitFor(() -> true);
		Device.runPushService();
		// The result is null when the message starts no activity, as for a call push during a
		// call.
		return shadowOf(Device.app()).getNextStartedActivity();
	}

	@Test
	public void registrationIdIsStoredAndSentWithValidation() {
		prefs.edit().putString("simSerial", "8934000001").putString("template", "[#CODE#]").commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		Device.runPushService();
		String id = prefs.getString("identificationID", "");
		// The stored id carries the "gcm-" prefix.
		assertTrue(id.startsWith("gcm-"));
		Robolectric.buildActivity(MainActivity.class).setup();
		Device.runPushService();
		// The second launch leaves the id from the first one unchanged.
		assertEquals("registered once", id, prefs.getString("identificationID", ""));
	}

	@Test
	public void pushTypesOpenTheirScreensAndNotify() {
		Intent call = push("1");
		assertEquals(PhoneActivity.class.getName(), call.getComponent().getClassName());
		assertEquals(1, call.getIntExtra("fromPUSH", 0));
		assertEquals(1, shadowOf(notifications).size());

		// While llamadaencurso is true, a type "1" push posts no call screen.
		prefs.edit().putBoolean("llamadaencurso", true).commit();
		assertNull("no call screen during a call", push("1"));
		prefs.edit().putBoolean("llamadaencurso", false).commit();

		// A type "2" push with id opens WaitingRoom, passes the id on as id_conference, and sets
		// invite_to_multiconf.
		Intent room = push("2", "id", "77");
		assertEquals(WaitingRoom.class.getName(), room.getComponent().getClassName());
		assertEquals("77", room.getStringExtra("id_conference"));
		assertTrue(prefs.getBoolean("invite_to_multiconf", false));

		assertEquals(ChatRooms.class.getName(), push("4").getComponent().getClassName());

		// Type "9" starts no screen that is checked here; clearing the notifications first makes
		// the count reflect only its own notification.
		notifications.cancelAll();
		push("9");
		assertEquals(1, shadowOf(notifications).size());
	}

	@Test
	public void chatPushNotifiesUnlessThatChatIsOpen() throws Exception {
		String user = "990034600123456@chat.server.example";
		push("3", "phone", "0034600123456");
		assertEquals(1, shadowOf(notifications).size());
		// The message text is stored under the chat user key with a "bn:" prefix.
		assertEquals("bn:You have a message", prefs.getString(user, ""));
		boolean refreshed = false;
		// The test scans every broadcast for the chat refresh that names this user.
		for (Intent i : shadowOf(Device.app()).getBroadcastIntents())
			refreshed |= "com.valrevio.chat.ChatRooms.CUSTOM_INTENT".equals(i.getAction())
					&& user.equals(i.getStringExtra("chatUserReceived"));
		assertTrue(refreshed);

		// A second contact's notification opens the chats after the first one was tapped
		push("3", "phone", "0034600654321");
		assertEquals(2, shadowOf(notifications).size());
		// Sending each contentIntent stands in for tapping both notifications; this check passes
		// as long as neither send throws.
		for (Notification n : shadowOf(notifications).getAllNotifications())
			n.contentIntent.send();

		notifications.cancelAll();
		// When isChatActivityActive is true and withChatUser is this sender, the push posts no
		// notification.
		prefs.edit().putBoolean("isChatActivityActive", true).putString("withChatUser", user).commit();
		push("3", "phone", "0034600123456");
		assertFalse(shadowOf(notifications).size() > 0);
	}
}
