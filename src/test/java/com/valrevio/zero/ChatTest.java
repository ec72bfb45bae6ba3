/*
 * Runs ChatActivity against the chat server, with Bea as the partner on her own connection. Her
 * collector records every chat-type message this device sends her. The messages a chat shows live
 * in the static ChatActivity.values, which last() reads; the tests check that they survive closing
 * and reopening the chat. The tests cover text with its sent and delivered states, presence in the
 * status line, pictures exchanged through the FTP server, and contact cards. openChat waits for
 * the connection, so it must come before anything that sends.
 */
package com.valrevio.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.core.MyActivity;
import com.core.MyChatActivity;
import com.valrevio.DataModel.RostersItems;
import com.valrevio.chat.ChatActivity;
import com.valrevio.chat.DownloadFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	private final String bea = Device.newNumber();
	private JSONObject me;
	private String beaJid;
	private XMPPConnection beasPhone;
	private PacketCollector toBea;

	@Before
	public void twoUsers() throws Exception {
		Device.setUp("es", "8934000001", true);
		me = Device.registeredUser("34", Device.newNumber());
		Device.signIn(me);
		JSONObject beaUser = Device.registeredUser("34", bea);
		beaJid = beaUser.getString("username") + "@chat.server.example";
		Device.addContact("Bea", bea);
		beasPhone = Device.otherPhone(beaUser);
		// Created in setup, before any test sends, so no message to Bea is missed. It keeps only
		// chat-type messages, not receipts or presence.
		toBea = beasPhone.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
	}

	@After
	public void hangUp() {
		beasPhone.disconnect();
	}

	/** The chat with Bea, opened as the contact detail opens it. */
	private ChatActivity openChat() {
		// The chat is addressed by phone number and display name rather than by account.
		Intent intent = new Intent(Device.app(), ChatActivity.class).putExtra("phoneTochat", bea).putExtra("contactName", "Bea");
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		Device.waitFor(() -> MyChatActivity.connection != null && MyChatActivity.connection.isAuthenticated());
		// Cycling pause and resume once the connection is authenticated reruns the screen's resume
		// work with the connection in place.
		chat.onPause();
		chat.onResume();
		return chat;
	}

	/** Bea's phone writes, as her app sends it. */
	private void beaSends(String body) throws Exception {
		Message m = new Message(me.getString("username") + "@chat.server.example", Message.Type.chat);
		m.setBody(body);
		beasPhone.sendPacket(m);
	}

	/** Bea's app acknowledges a message: it sends it back as normal with the receipt. */
	private void beaAcknowledges(Message received) {
		// The receipt names the received packet's ID. The message goes back to its sender as
		// normal type, which is what ChatActivity treats as delivery.
		received.addExtension(new DeliveryReceipt(received.getPacketID()));
		received.setTo(received.getFrom());
		received.setType(Message.Type.normal);
		beasPhone.sendPacket(received);
	}

	private static RostersItems last() {
		// Returns an empty RostersItems when nothing is shown yet, so waitFor conditions can call
		// its getters before the first message arrives.
		return ChatActivity.values.isEmpty() ? new RostersItems() : ChatActivity.values.get(ChatActivity.values.size() - 1);
	}

	@Test
	public void textGoesOutGetsItsDoubleTickAndRepliesStayAfterReopening() throws Exception {
		ChatActivity chat = openChat();
		((EditText) chat.findViewById(R.id.message)).setText("Hola Bea");
		chat.findViewById(R.id.send_button).performClick();
		Message sent = (Message) toBea.nextResult(5000);
		assertEquals("Hola Bea", sent.getBody());
		assertEquals("990034" + me.getString("username").substring(6) + "@chat.server.example/Smack", sent.getFrom());
		// Right after sending, the item is marked sent but not delivered; delivered only flips
		// when Bea's receipt arrives.
		assertTrue(last().is_isSent() && !last().is_isReceived());

		beaAcknowledges(sent);
		Device.waitFor(() -> last().is_isReceived());
		beaSends("Hola!");
		// Incoming messages are stored with an in: prefix, while the user's own message is stored
		// without one.
		Device.waitFor(() -> "in:Hola!".equals(last().get_message()));

		chat.finish();
		ChatActivity again = openChat();
		// Reopening rebuilds values from storage, so both messages are back in order, own first,
		// and the list shows both.
		assertEquals(2, ChatActivity.values.size());
		assertEquals("Hola Bea", ChatActivity.values.get(0).get_message());
		assertEquals("in:Hola!", ChatActivity.values.get(1).get_message());
		assertEquals(2, ((ListView) again.findViewById(R.id.listView1)).getAdapter().getCount());
	}

	@Test
	public void statusLineFollowsThePartnersPresence() throws Exception {
		ChatActivity chat = openChat();
		TextView status = (TextView) chat.findViewById(R.id.txtStatusUser);
		// The status starts as available because Bea's phone is online, and changes once she sends
		// an unavailable presence.
		Device.waitFor(() -> status.getText().toString().equals(chat.getString(R.string.presence_available)));
		beasPhone.sendPacket(new Presence(Presence.Type.unavailable));
		Device.waitFor(() -> status.getText().toString().equals(chat.getString(R.string.presence_unavailable)));
	}

	/** Picks an entry of the attach popup; returns the picker it opens. */
	private Intent attach(ChatActivity chat, int entry) {
		// The attach icon opens a popup whose entries start pickers for a result; the caller
		// answers the picker itself.
		chat.findViewById(R.id.imgIcoChat).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		menu.findViewById(entry).performClick();
		return shadowOf(chat).getNextStartedActivityForResult().intent;
	}

	@Test
	public void imagesTravelThroughTheFtpServerBothWays() throws Exception {
		ChatActivity chat = openChat();
		File picture = new File(Device.app().getCacheDir(), "beach.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent picker = attach(chat, R.id.menuGallery);
		shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// Picking a picture adds an image item and sends a message whose body, from index 30 on,
		// is the stored name: the md5 of the partner's address followed by the file name.
		Device.waitFor(() -> last().is_isImage());
		Message sent = (Message) toBea.nextResult(5000);
		String stored = MyActivity.md5(beaJid) + "beach.png";
		assertEquals(stored, sent.getBody().substring(30));
		assertTrue(new File("target/stubs/ftp/" + stored).exists());

		// Bea's app sends a picture the same way
		String back = MyActivity.md5(me.getString("username") + "@chat.server.example") + "sunset.png";
		String image = "Image:" + MyActivity.md5("bea").substring(0, 24) + back;
		assertEquals("not on the server yet", "KO", new DownloadFile(image, "Image", Device.app()).execute().get());
		// Bea's side uploads the file itself over FTP in binary passive mode, so the download that
		// follows has something to fetch.
		FTPClient ftp = new FTPClient();
		ftp.connect("127.0.0.1");
		ftp.login("valrevio", "valrevio");
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		ftp.enterLocalPassiveMode();
		try (FileInputStream in = new FileInputStream(picture)) {
			assertTrue(ftp.storeFile(back, in));
		}
		ftp.disconnect();
		beaSends(image);
		// The receive path stores the row with message in:Image, so this waits until it has been
		// saved.
		Device.waitFor(() -> MyChatActivity.CheckIsDataAlreadyInDBorNot("RostersItems", "message", "in:Image"));
		chat.finish();
		openChat();
		RostersItems received = last();
		assertTrue(received.is_isImage());
		// The received item's file path, after its in:Image: prefix, names the downloaded copy,
		// which must be the same length as the uploaded picture.
		assertEquals(picture.length(), new File(received.get_filepath().substring("in:Image:".length())).length());
	}

	@Test
	public void contactCardsAreSentAndShownWithTheirIcon() throws Exception {
		// addContact returns the contact ID, used here to find the ID of Ana's phone row for the
		// picker result.
		long ana = Device.addContact("Ana", "600111222");
		ChatActivity chat = openChat();
		Intent picker = attach(chat, R.id.menuContact);
		Cursor phones = Device.app().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { "_id" }, "contact_id = ?", new String[] { String.valueOf(ana) }, null);
		phones.moveToFirst();
		Uri anaPhone = ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phones.getLong(0));
		phones.close();
		shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(anaPhone));
		Message sent = (Message) toBea.nextResult(5000);
		// A card is sent as the localized contact word, a colon, then the name and number.
		assertEquals(chat.getString(R.string.contact) + ":Ana 600111222", sent.getBody());

		beaSends(chat.getString(R.string.contact) + ":Carl 600333444");
		Device.waitFor(() -> last().is_isContact() && last().get_message().startsWith("in:"));
		// An incoming card keeps the name and number as its filepath and gets its own row type in
		// the list.
		assertEquals("Carl 600333444", last().get_filepath());
		ListView list = (ListView) chat.findViewById(R.id.listView1);
		assertEquals(5, list.getAdapter().getItemViewType(list.getAdapter().getCount() - 1));

		// A text that only begins with the word is a text
		beaSends(chat.getString(R.string.contact) + "s soon");
		Device.waitFor(() -> last().get_message().equals("in:" + chat.getString(R.string.contact) + "s soon"));
		assertTrue(last().is_isText() && !last().is_isContact());
	}
}
