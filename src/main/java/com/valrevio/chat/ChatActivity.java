/*
 * Chat screen for one XMPP peer. It resolves the peer's bare JID and shows stored messages from
 * the roster database, or from the shared static list when the broadcast arrives. It sends text,
 * FTP-uploaded images and contact cards with delivery-receipt requests, records each message under
 * its packet ID, and marks it double-ticked when a matching receipt comes back. Listeners and the
 * broadcast receiver are added in onResume and removed in onPause, and shared preferences record
 * which chat is open.
 */
package com.valrevio.chat;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.core.MyChatActivity;
import com.valrevio.DataModel.RostersItems;
import com.valrevio.zero.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

/**
 * Conversación con un usuario: los mensajes guardados (dameMensajesConversacion), los que llegan
 * (el listener de MyChatActivity los añade a values y avisa con CUSTOM_INTENT) y los que se
 * envían: texto, imágenes de la galería (por FTP) y contactos.
 */
public class ChatActivity extends MyChatActivity {

	public static final String CUSTOM_INTENT = "com.valrevio.chat.ChatActivity.CUSTOM_INTENT";
	static final int PICK_IMAGE = 1;
	static final int PICK_CONTACT = 2;
	/**
	 * Static and shared, so other code can append messages to it and then send CUSTOM_INTENT to
	 * redraw without a database read.
	 */
	public static ArrayList<RostersItems> values = new ArrayList<RostersItems>();
	/**
	 * The peer's bare JID, without any resource part.
	 */
	public static String USERTOCHATWITH = "";

	/**
	 * Stays at -1 until the peer has a roster row, whether found in onCreate or created by the
	 * first send.
	 */
	private int idRoster = -1;
	private String contactName = "";
	private ListView lista;
	private EditText mMessage;
	private AlertDialog attachMenu;

	/**
	 * Redraws from values as it stands, without reloading from the database.
	 */
	private final BroadcastReceiver refresh = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showMessages(false);
		}
	};

	/** El doble tick: el otro teléfono ha recibido un mensaje de esta conversación. */
	private final PacketListener receipts = new PacketListener() {
		@Override
		public void processPacket(Packet packet) {
			DeliveryReceipt receipt = (DeliveryReceipt) packet.getExtension(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE);
			// Iterates over a copy so that changes made to values on another thread during the
			// scan do not break the loop. Matches use the packet ID saved by send.
			for (RostersItems item : new ArrayList<RostersItems>(values))
				if (receipt.getId() != null && receipt.getId().equals(item.get_packetID()))
					updateRosterItemSetDobleTick(1, 1, item.get_id());
			// Packet callbacks run off the UI thread, so the list is reloaded on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					showMessages(true);
				}
			});
		}
	};

	/** La línea de estado sigue la presencia del otro usuario mientras el chat está abierto. */
	private final RosterListener presenceListener = new RosterListener() {
		public void entriesAdded(Collection<String> addresses) {
		}

		public void entriesUpdated(Collection<String> addresses) {
		}

		public void entriesDeleted(Collection<String> addresses) {
		}

		// Fires for every roster contact; showPresence always rereads only the chat peer.
		public void presenceChanged(Presence presence) {
			runOnUiThread(new Runnable() {
				public void run() {
					showPresence();
				}
			});
		}
	};

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_chat;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// The peer comes either from get_user, with its resource removed (for example "x@host/res"
		// becomes "x@host"), or is built from phoneTochat. The display name falls back to the
		// phone number.
		String user = extras == null ? null : extras.getString("get_user");
		String phone = extras == null ? "" : extras.getString("phoneTochat", "");
		contactName = extras == null ? "" : extras.getString("contactName", phone);
		USERTOCHATWITH = user != null ? user.replaceAll("/.*", "") : jidOf(phone);
		((TextView) findViewById(R.id.txtNameUser)).setText(contactName);
		lista = (ListView) findViewById(R.id.listView1);
		mMessage = (EditText) findViewById(R.id.message);
		findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendText(mMessage.getText().toString());
			}
		});
		findViewById(R.id.imgIcoChat).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAttachMenu();
			}
		});
		// Looks up an existing conversation for this JID; -1 means none exists yet.
		idRoster = getRosterIDbyUSERXMPP(USERTOCHATWITH);
		showMessages(true);
	}

	/** El JID de un teléfono: "99", el número con 00 y prefijo, y el dominio del chat. */
	private String jidOf(String phone) {
		// Example: "+34 600-111-222" becomes "0034600111222" and then "990034600111222@" plus
		// SERVER2. A number without "+" or "00" gets "00" and the stored normalized_prefix in
		// front, while a number already starting with "99" is used unchanged.
		String number = phone.replace(" ", "").replace("-", "");
		if (!number.startsWith("99")) {
			if (number.startsWith("+"))
				number = "00" + number.substring(1);
			else if (!number.startsWith("00"))
				number = "00" + getSharedPreferences("app_data", 0).getString("normalized_prefix", "") + number;
			number = "99" + number;
		}
		return number + "@" + SERVER2;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Marked open before listeners are added, and cleared in onPause before they are removed.
		setChatOpen(true);
		registerReceiver(refresh, new IntentFilter(CUSTOM_INTENT));
		if (connection != null) {
			// The filter passes only packets that carry a delivery receipt, so the cast in
			// receipts holds.
			connection.addPacketListener(receipts, new PacketExtensionFilter(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE));
			// The roster listener and the presence display are set up only on an authenticated
			// connection.
			if (connection.isAuthenticated()) {
				Roster roster = connection.getRoster();
				roster.addRosterListener(presenceListener);
				// Sin entrada en el roster no llega su presencia: se le pide (su app acepta con accept_all).
				if (!roster.contains(USERTOCHATWITH))
					try {
						// Contact name and no groups.
						roster.createEntry(USERTOCHATWITH, contactName, null);
					} catch (XMPPException e) {
						e.printStackTrace();
					}
				showPresence();
			}
		}
	}

	private void showPresence() {
		// Reads the roster from connection, so it is only reached after onResume found it
		// authenticated, or from the presence listener that onResume added.
		Presence presence = connection.getRoster().getPresence(USERTOCHATWITH);
		((TextView) findViewById(R.id.txtStatusUser)).setText(presence.isAvailable() ? R.string.presence_available
				: R.string.presence_unavailable);
	}

	@Override
	public void onPause() {
		super.onPause();
		setChatOpen(false);
		// Paired with the registerReceiver call in onResume; each pause must follow a resume.
		unregisterReceiver(refresh);
		if (connection != null) {
			connection.removePacketListener(receipts);
			connection.getRoster().removeRosterListener(presenceListener);
		}
	}

	private void setChatOpen(boolean open) {
		// Stores whether a chat is in front and with whom; the JID is empty when the chat is
		// closed. commit writes the values synchronously.
		SharedPreferences.Editor editor = getSharedPreferences("app_data", 0).edit();
		editor.putBoolean("isChatActivityActive", open);
		editor.putString("withChatUser", open ? USERTOCHATWITH : "");
		editor.commit();
	}

	private void showMessages(boolean fromDB) {
		try {
			// Reloads from the database only when asked; otherwise the static list is shown as
			// other code left it.
			if (fromDB)
				values = idRoster == -1 ? new ArrayList<RostersItems>() : dameMensajesConversacion(idRoster, 50);
			lista.setAdapter(new ChatListAdapter(this, values));
			// Scrolls to the newest message. For an empty list this is -1.
			lista.setSelection(values.size() - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showAttachMenu() {
		View menu = getLayoutInflater().inflate(R.layout.popupmenu_chatsendfile, null);
		menu.findViewById(R.id.menuGallery).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				attachMenu.dismiss();
				startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_IMAGE);
			}
		});
		menu.findViewById(R.id.menuContact).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				attachMenu.dismiss();
				startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI),
						PICK_CONTACT);
			}
		});
		// attachMenu is assigned here, before either item can be tapped, so the click handlers can
		// dismiss it.
		attachMenu = new AlertDialog.Builder(this).setView(menu).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or one with no data URI, does nothing.
		if (resultCode != RESULT_OK || data == null || data.getData() == null)
			return;
		Uri uri = data.getData();
		if (requestCode == PICK_IMAGE)
			sendImage("file".equals(uri.getScheme()) ? uri.getPath() : getRealPathFromURI(uri));
		else if (requestCode == PICK_CONTACT)
			sendContact(uri);
	}

	/** Texto: con petición de recibo; se guarda con un solo tick hasta que llegue el recibo. */
	private void sendText(String text) {
		// Blank text is never sent. The field is cleared only after a successful send, so the text
		// stays when offline.
		if (text.trim().equals("") || !send(text, 1, 0, 0, ""))
			return;
		mMessage.setText("");
	}

	/** Imagen: se sube por FTP y se envía su nombre en el servidor tras "Image:". */
	private void sendImage(final String path) {
		if (path == null)
			return;
		// The last path segment becomes the uploaded file name.
		final String filename = new File(path).getName();
		new UploadFile(path, USERTOCHATWITH, filename, "Image", getApplicationContext()) {
			// Runs only after the upload succeeds. "Image:" is 6 characters and is followed by 24
			// md5 characters, which is how the recipient part starts at offset 30.
			@Override
			protected void onResultOK() {
				// DownloadFile lee el nombre guardado (md5 del destinatario y el nombre) a partir
				// del carácter 30: le preceden 24 caracteres del md5 del remitente.
				send("Image:" + md5(USERNAME).substring(0, 24) + md5(USERTOCHATWITH) + filename, 0, 1, 0, path);
			}

			@Override
			protected void onResultError() {
				// A failed upload only shows an error; nothing is sent or stored.
				show_error(getString(R.string.errorftpupload));
			}
		}.exec();
	}

	/** Contacto: R.string.contact, ":" y su nombre y número. */
	private void sendContact(Uri uri) {
		// Only the first row's display name and number are read.
		Cursor c = getContentResolver().query(uri, new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
		if (c == null)
			return;
		if (c.moveToFirst()) {
			// Any colons in the card are replaced, so the colon after the label is the only one.
			// For example, "Home 600:111" becomes "Home 600 111".
			String card = (c.getString(0) + " " + c.getString(1)).replace(":", " ");
			send(getString(R.string.contact) + ":" + card, 0, 0, 1, card);
		}
		c.close();
	}

	/**
	 * Sends the packet, stores it, and refreshes the list. The three int flags mark the kind of
	 * message, and filepath holds the image path or the contact card.
	 */
	private boolean send(String body, int isText, int isImage, int isContact, String filepath) {
		// Returns false with nothing sent or stored when the connection is missing or not
		// authenticated.
		if (connection == null || !connection.isAuthenticated())
			return false;
		Message message = new Message(USERTOCHATWITH, Message.Type.chat);
		message.setBody(body);
		// Asks the peer for a receipt, which the receipts listener matches by packet ID.
		message.addExtension(new DeliveryReceiptRequest());
		connection.sendPacket(message);
		// Contacts are stored as the label alone; the card itself goes into filepath.
		String stored = isContact == 1 ? getString(R.string.contact) : body;
		String date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
		// The first message to a new peer creates the roster row, and its id is kept for the rest
		// of the session.
		if (idRoster == -1)
			idRoster = (int) insertarRoster(USERTOCHATWITH, contactName, stored, "", "", "");
		else
			updateRosterinBDwithUSER(USERTOCHATWITH, contactName, stored, null, null, null, date);
		// The packet ID is stored so that a later receipt can find this row.
		insertarRostersItems(idRoster, stored, isText, 0, 0, isImage, 0, isContact, 1, 0, date, filepath, message.getPacketID());
		// The push target drops the "99" prefix and the domain; for example,
		// "990034600111222@host" becomes "0034600111222".
		sendPush(USERTOCHATWITH.split("@")[0].substring(2), body, USERTOCHATWITH);
		showMessages(true);
		return true;
	}
}
