package com.valrevio.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.core.MyChatActivity;
import com.valrevio.DataModel.RostersItems;
import com.valrevio.zero.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

/**
 * Conversación con un usuario: los mensajes de la base de datos, los que llegan (el listener de
 * MyChatActivity los añade a values y avisa con CUSTOM_INTENT) y los que se escriben.
 */
public class ChatActivity extends MyChatActivity {

	public static final String CUSTOM_INTENT = "com.valrevio.chat.ChatActivity.CUSTOM_INTENT";
	public static ArrayList<RostersItems> values = new ArrayList<RostersItems>();
	public static String USERTOCHATWITH = "";

	private int idRoster = -1;
	private ListView lista;
	private EditText mMessage;
	private String phoneTochat = "";
	private String contactName = "";

	private final BroadcastReceiver refresh = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showMessages(false);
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
		if (extras != null) {
			phoneTochat = extras.getString("phoneTochat", "");
			contactName = extras.getString("contactName", phoneTochat);
		}
		USERTOCHATWITH = phoneTochat + "@" + SERVER2;
		setTitle(contactName);
		lista = (ListView) findViewById(R.id.listView1);
		mMessage = (EditText) findViewById(R.id.message);
		idRoster = getRosterIDbyUSERXMPP(USERTOCHATWITH);
		showMessages(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		setChatOpen(true);
		registerReceiver(refresh, new IntentFilter(CUSTOM_INTENT));
	}

	@Override
	public void onPause() {
		super.onPause();
		setChatOpen(false);
		unregisterReceiver(refresh);
	}

	private void setChatOpen(boolean open) {
		SharedPreferences.Editor editor = getSharedPreferences("app_data", 0).edit();
		editor.putBoolean("isChatActivityActive", open);
		editor.putString("withChatUser", open ? USERTOCHATWITH : "");
		editor.commit();
	}

	private void showMessages(boolean fromDB) {
		try {
			if (fromDB)
				values = idRoster == -1 ? new ArrayList<RostersItems>() : dameMensajesConversacion(idRoster, 50);
			lista.setAdapter(new ChatListAdapter(this, values));
			lista.setSelection(values.size() - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Botón de enviar: manda el texto con petición de recibo y lo guarda sin el doble tick. */
	public void sendMessage(View v) {
		String text = mMessage.getText().toString();
		if (text.trim().equals("") || connection == null || !connection.isConnected())
			return;
		Message message = new Message(USERTOCHATWITH, Message.Type.chat);
		message.setBody(text);
		message.addExtension(new DeliveryReceiptRequest());
		connection.sendPacket(message);
		String date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
		if (idRoster == -1)
			idRoster = (int) insertarRoster(USERTOCHATWITH, contactName, text, "", "", "");
		else
			updateRosterinBDwithUSER(USERTOCHATWITH, contactName, text, "", "", "", date);
		insertarRostersItems(idRoster, text, 1, 0, 0, 0, 0, 0, 1, 0, date, "", message.getPacketID());
		mMessage.setText("");
		sendPush(phoneTochat, text, USERTOCHATWITH);
		showMessages(true);
	}
}
