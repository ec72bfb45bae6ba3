/*
 * Checks the ChatRooms list against the chat server, with a second account, Bea, acting from her
 * own connection. Setup signs this device in, adds Bea as a contact and opens ChatRooms. It then
 * waits for the shared MyChatActivity.connection to authenticate and only then connects Bea. The
 * tests cover an incoming message becoming a listed, searchable room that gets a receipt. They
 * also cover a failed sign-in retried on resume and the long-press room menu. Bea's connection
 * closes after each test.
 */
package com.valrevio.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.core.MyChatActivity;
import com.valrevio.DataModel.Rosters;
import com.valrevio.chat.ChatActivity;
import com.valrevio.chat.ChatContactProfile;
import com.valrevio.chat.ChatRooms;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatRoomsTest {

	/**
	 * JUnit builds a new instance per test, so each test draws a fresh number for Bea.
	 */
	private final String bea = Device.newNumber();
	private JSONObject beaUser;
	private XMPPConnection beasPhone;
	private ChatRooms rooms;
	private ListView list;

	@Before
	public void twoUsersChatting() throws Exception {
		Device.setUp("es", "8934000001", true);
		Device.signIn(Device.registeredUser("34", Device.newNumber()));
		beaUser = Device.registeredUser("34", bea);
		Device.addContact("Bea", bea);
		rooms = Robolectric.buildActivity(ChatRooms.class).setup().get();
		list = (ListView) rooms.findViewById(R.id.listview_chatrooms);
		Device.waitFor(() -> MyChatActivity.connection != null && MyChatActivity.connection.isAuthenticated());
		beasPhone = Device.otherPhone(beaUser);
	}

	@After
	public void hangUp() {
		beasPhone.disconnect();
	}

	/** Bea writes to this device; the collector, made before sending, gets the answers to it. */
	private PacketCollector beaWrites(String text) {
		// The address is this device's full JID with everything from the slash removed, so the
		// message goes to the bare account.
		Message m = new Message(MyChatActivity.connection.getUser().replaceAll("/.*", ""), Message.Type.chat);
		m.setBody(text);
		// The collector exists before the send, so an answer can't arrive unseen. It keeps only
		// packets carrying the sent message's ID.
		PacketCollector answers = beasPhone.createPacketCollector(new PacketIDFilter(m.getPacketID()));
		beasPhone.sendPacket(m);
		return answers;
	}

	/** An item of the room menu, long-pressed on the first shown room. */
	private static RoboMenuItem roomItem(int id) {
		// onContextItemSelected reads the position from the item's menu info, so this subclass
		// supplies position 0 the way a long press would.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// Position 0 means the first row of whatever the list shows at that moment, which
				// is why the menu test filters before using it.
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		};
	}

	private Rosters room(int position) {
		return (Rosters) list.getAdapter().getItem(position);
	}

	@Test
	public void incomingMessageIsStoredAcknowledgedAndListed() throws Exception {
		PacketCollector receipts = beaWrites("Hola");
		// Rooms are listed by bare account and named from the address book. Incoming last messages
		// carry an in: prefix.
		Device.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1
				&& "in:Hola".equals(room(0).get_lastMessage()));
		assertEquals(beaUser.getString("username") + "@chat.server.example", room(0).get_user());
		assertEquals("Bea", room(0).get_name());
		// The acknowledgement comes back as a normal-type message with the original packet ID,
		// which is how the collector matches it.
		Message receipt = (Message) receipts.nextResult(5000);
		assertEquals(Message.Type.normal, receipt.getType());

		// The incoming message is bold; the row reused for an outgoing one is not
		View row = list.getAdapter().getView(0, null, list);
		TextView lastMessage = (TextView) row.findViewById(R.id.cell_surname);
		assertSame(Typeface.DEFAULT_BOLD, lastMessage.getTypeface());
		room(0).set_lastMessage("Adios");
		list.getAdapter().getView(0, row, list);
		assertNotSame(Typeface.DEFAULT_BOLD, lastMessage.getTypeface());

		((EditText) rooms.findViewById(R.id.EditTextSearchChats)).setText("zz");
		// The search box filters rooms by contact name. A term matching no one empties the list,
		// and a prefix of Bea brings her row back.
		Device.waitFor(() -> list.getAdapter().getCount() == 0);
		((EditText) rooms.findViewById(R.id.EditTextSearchChats)).setText("Be");
		Device.waitFor(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		// The chat is found among the application's starts and must carry the room's user as
		// get_user.
		Intent chat = shadowOf(Device.app()).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(room(0).get_user(), chat.getStringExtra("get_user"));
	}

	@Test
	public void failedSignInIsTriedAgainOnReturn() throws Exception {
		SharedPreferences prefs = Device.app().getSharedPreferences("app_data", 0);
		String password = prefs.getString("password", "");
		// Disconnecting and clearing the static connection forces the next ChatRooms to sign in
		// from scratch with the stored password.
		MyChatActivity.connection.disconnect();
		MyChatActivity.connection = null;
		prefs.edit().putString("password", "wrong").commit();
		ActivityController<ChatRooms> again = Robolectric.buildActivity(ChatRooms.class).setup();
		// The fixed wait gives the sign-in with the wrong password time to fail before the check
		// that no connection was kept.
		Device.waitMillis(1000);
		Device.waitFor(() -> MyChatActivity.connection == null);

		prefs.edit().putString("password", password).commit();
		// With the password restored, pausing and resuming the same activity must retry the
		// sign-in without building a new screen.
		again.pause().resume();
		Device.waitFor(() -> MyChatActivity.connection != null && MyChatActivity.connection.isAuthenticated());
	}

	@Test
	public void roomMenuShowsTheContactAndDeletesTheChosenChat() throws Exception {
		// A second sender, Carl, gives the list two rooms, so deleting one can be checked against
		// the one left.
		JSONObject carl = Device.registeredUser("34", Device.newNumber());
		XMPPConnection carlsPhone = Device.otherPhone(carl);
		Message m = new Message(MyChatActivity.connection.getUser().replaceAll("/.*", ""), Message.Type.chat);
		m.setBody("Hi");
		carlsPhone.sendPacket(m);
		Device.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		carlsPhone.disconnect();
		beaWrites("Hola");
		Device.waitFor(() -> list.getAdapter().getCount() == 2);

		RoboMenuItem show = roomItem(R.id.showContact);
		((EditText) rooms.findViewById(R.id.EditTextSearchChats)).setText("Be");
		Device.waitFor(() -> list.getAdapter().getCount() == 1);
		rooms.onContextItemSelected(show);
		ChatContactProfile profile = Robolectric.buildActivity(ChatContactProfile.class,
				shadowOf(Device.app()).getNextStartedActivity()).setup().get();
		assertEquals("Bea", ((TextView) profile.findViewById(R.id.txt_name)).getText().toString());
		assertEquals("34" + bea, ((TextView) profile.findViewById(R.id.txt_phone)).getText().toString());

		// Deletion also targets the first shown row, still Bea's under the filter, and asks for
		// confirmation before acting.
		rooms.onContextItemSelected(roomItem(R.id.deleteChat));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(ask);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After confirming, only Carl's room stays in the shared activeRosters list, and Bea's row
		// is gone from the Rosters table.
		Device.waitFor(() -> MyChatActivity.activeRosters.size() == 1);
		assertEquals(carl.getString("username") + "@chat.server.example", MyChatActivity.activeRosters.get(0).get_user());
		assertFalse(MyChatActivity.CheckIsDataAlreadyInDBorNot("Rosters", "user", beaUser.getString("username") + "@chat.server.example"));
	}
}
