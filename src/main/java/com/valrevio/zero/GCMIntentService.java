package com.valrevio.zero;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.core.CommonURLs;
import com.core.MyActivity;
import com.core.MyChatActivity;
import com.database.DatabaseHelper;
import com.google.android.gcm.GCMBaseIntentService;
import com.valrevio.DataModel.Contact;
import com.valrevio.DataModel.ContactsDataModel;
import com.valrevio.DataModel.Phone;
import com.valrevio.DataModel.Rosters;
import com.valrevio.chat.ChatActivity;
import com.valrevio.chat.ChatRooms;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Receives GCM pushes and acts on the numeric "type" extra: 1 call, 2 multiconference, 3 chat, 4
 * image; anything else, including no type, only shows the generic notification.
 */
public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "::PUSH:: GCM";
	private static String SERVER2 = "chat.server.example";
	private SharedPreferences settings;

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d(TAG, "Device registered: regId = " + registrationId);
		// The registration id is kept under "identificationID" in the "app_data" preferences, and
		// a new id overwrites the old one.
		settings = getSharedPreferences("app_data", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("identificationID", registrationId);
		editor.commit();
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d(TAG, "Device unregistered");
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	/**
	 * TIPOS DE SERVICIOS
	 * 1.- LLAMADA 
	 * 2.- LLAMADA MULTICONFERENCIA 
	 * 3.- CHAT (BN) 
	 * 4.- IMAGEN 
	 * RESTO.- DEMO
	 */
	protected void onMessage(Context context, Intent intent) {
		String mensaje = "";
		boolean llamadaencurso = false;

		String type = intent.getExtras().getString("type");
		// The "price" extra carries the text shown to the user, not a price.
		mensaje = intent.getExtras().getString("price");

		Log.d(TAG, "HE RECIBIDO UN PUSH: " + "Mensaje: " + mensaje + " - " + "Tipo: " + type);

		String type3connected = "";
		try {
			// "from" is only used to log whether the other side is connected; nothing else depends
			// on it.
			type3connected = intent.getExtras().getString("from");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// With no "type" extra, 999225 matches no case and the push falls to the default
		// notification.
		int tipo = 999225;
		if (type != null) {
			// A non-numeric type throws NumberFormatException, which nothing in onMessage catches.
			tipo = Integer.valueOf(type);
		}

		switch (tipo) {
		case 1: // LLAMADA
			// COMPROBAR SI HAY UNA LLAMADA EN CURSO
			settings = getSharedPreferences("app_data", 0);
			// LEEMOS SI ESTA LA LLAMADA EN CURSO O NO
			llamadaencurso = settings.getBoolean("llamadaencurso", false);
			// SI NO HAY UNA LLAMADA EN CURSO
			if (llamadaencurso == false) {
				System.out.println("llamada en curso false");
				Intent i = new Intent(context, PhoneActivity.class);
				// NEW_TASK is needed because the activity is started from a service context, not
				// from an activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("fromPUSH", 1);
				startActivity(i);
			} else {
				System.out.println("llamada en curso true");
			}
			// The notification is shown whether or not a call was already in progress.
			try {
				generateNotification(context, mensaje);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case 2: // LLAMADA MULTICONFERENCIA
			// COMPROBAR SI HAY UNA LLAMADA EN CURSO
			settings = getSharedPreferences("app_data", 0);
			// LEEMOS SI ESTA LA LLAMADA EN CURSO O NO
			boolean llamadaencursoMulti = settings.getBoolean("llamadaencurso", false);
			// SI NO HAY UNA LLAMADA EN CURSO
			if (llamadaencursoMulti == false) {
				System.out.println("llamada en curso multi false");
				String id_conference = intent.getExtras().getString("id");
				settings = getSharedPreferences("app_data", 0);
				SharedPreferences.Editor editor = settings.edit();
				// Committed before WaitingRoom starts, so the flag is already stored when the
				// activity comes up.
				editor.putBoolean("invite_to_multiconf", true);
				editor.commit();
				Intent j = new Intent(getApplicationContext(), WaitingRoom.class);
				j.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				j.putExtra("id_conference", id_conference);
				startActivity(j);
			} else {
				System.out.println("llamada en curso multi true");
			}
			try {
				generateNotification(context, mensaje);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
			
		case 3: // CHAT
			
			if (type3connected != null && !type3connected.trim().equals("")) {
				System.out.println("El destino está conectado");
			} else {
				System.out.println("El destino no está conectado");
			}
			

			try {
				/*** 1.- MANDAMOS NOTIFICACION POR PANTALLA ***/
				// OBTENER EL USERNAME A PARTIR DEL TLF
				String userPhonetochatwith = intent.getExtras().getString("phone");
				String userXMPPtochatwith = "99" + userPhonetochatwith + "@" + SERVER2;

				// ACTUALIZAR LA VARIABLE USERTOCHATWITH POR LA NUEVA QUE VIENE
				// POR PARAMETRO
				try {
					ChatActivity.USERTOCHATWITH = userXMPPtochatwith;
				} catch (Exception e) {
					e.printStackTrace();
				}

				String[] parts = userXMPPtochatwith.split("@");
				// Drops "99" and the first four phone digits: "99600123456" becomes "23456", and
				// 23456 is the notification id. A short or null phone, a non-digit, or more than
				// ten remaining digits throws here; the outer catch then drops the whole message.
				String stringID = parts[0].substring(6, parts[0].length());
				int integerID = Integer.valueOf(stringID);

				// LEEMOS LOS SHARED PREFERENCES PARA SABER SI ESTA EN EL CHAT O
				// NO
				settings = getSharedPreferences("app_data", 0);
				Boolean isChatActivityActive = settings.getBoolean("isChatActivityActive", false);
				String withChatUser = settings.getString("withChatUser", "");

				// A null message throws here and the outer catch drops the push; only an empty one
				// becomes "error".
				if (mensaje.trim().equals("")) {
					mensaje = "error";
				}

				// The "bn:" prefix goes into the roster and preferences; the notification shows
				// the message without it.
				String incomingMessage = "bn:" + mensaje;

				// ***************************************************** //
				// INSERTAMOS EL MENSAJE EN LA LISTA DE CHAT (ACTUALIZAMOS LAS
				// VARIABLES QUE HAYA QUE ACTUALIZAR) PARA QUE APAREZCA EL
				// MENSAJE NUEVO
				// ***************************************************** //
				Date date = new Date();
				DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				String dateLastroster = dateFormat.format(date);
				// remove(k) followed by add(k) puts the roster back at the same index, so the list
				// size and the loop index stay valid.
				for (int k = 0; k < MyChatActivity.activeRosters.size(); k++) {
					Rosters roster = MyChatActivity.activeRosters.get(k);
					if (roster.get_user().trim().equals(userXMPPtochatwith)) {
						// ACTUALIZAR
						roster.set_dateLastroster(dateLastroster);
						roster.set_lastMessage(incomingMessage);
						// BORRAR
						MyChatActivity.activeRosters.remove(k);
						// INSERTAR (EN LA POSICION k)
						MyChatActivity.activeRosters.add(k, roster);
					}
				}

				Boolean isChatRoomsActive = settings.getBoolean("isChatRoomsActive", false);
				// SI LA LISTA DE CHATS ESTÁ ABIERTA, SE LE AVISA DEL MENSAJE NUEVO
				if (isChatRoomsActive) {
					Intent Notifintent = new Intent();
					Notifintent.setAction("com.valrevio.chat.ChatRooms.CUSTOM_INTENT");
					Notifintent.putExtra("chatUserReceived", userXMPPtochatwith);
					Notifintent.putExtra("phoneUserReceived", userPhonetochatwith);
					sendBroadcast(Notifintent);
				}
				// ***************************************************** //

				// EL ID DE LA NOTIFICACIÓN SALE DEL TLF, ASÍ CADA CONTACTO TIENE SU PROPIA NOTIFICACIÓN

				if (isChatActivityActive && withChatUser.trim().equals(userXMPPtochatwith)) {
					// YA ESTOY EN EL CHAT CON ESTE USUARIO: NO HAY NOTIFICACIÓN
				} else {
					// COMO NO ESTOY EN UN CHAT, LE MANDO LA NOTIFICACION POR
					// PANTALLA

					// ***************************************************** //
					// INSERTO EL MENSAJE EN LOS SHAREDPREFERENCES PARA
					// PASARSELO A LA NOTIFICACIÓN
					// ***************************************************** //

					// GUARDAMOS EL MENSAJE RECIBIDO
					SharedPreferences.Editor editor3 = settings.edit();
					// Keyed by the chat user, so each new message from that contact replaces the
					// previous one; only the latest is kept.
					editor3.putString(userXMPPtochatwith, incomingMessage);
					editor3.commit();

					// OBETENEMOS EL NOMBRE DEL CONTACTO DADO SU TLF
					String contactName = "";
					try {
						// If the lookup fails, contactName stays "" and the notification has an
						// empty title.
						contactName = cargacontacto(context, userPhonetochatwith);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// ACTUALIZO MESSAGES, SI NO OTROS CHATS
					// NO ME APARECERA EL MENSAJE
					Intent Notifintent = new Intent();
					// This broadcast is sent even when isChatRoomsActive is false, so the chat
					// list catches up later.
					Notifintent.setAction("com.valrevio.chat.ChatRooms.CUSTOM_INTENT");
					Notifintent.putExtra("chatUserReceived", userXMPPtochatwith);
					Notifintent.putExtra("phoneUserReceived", userPhonetochatwith);
					sendBroadcast(Notifintent);

					// LLAMO A LA NOTIFICACION
					newGenerateNotification(context, mensaje, contactName, userXMPPtochatwith, integerID);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case 4: // IMAGEN
			// An image push only opens the chat list; no notification is shown.
			Intent imageFromPush = new Intent(context, ChatRooms.class);
			imageFromPush.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(imageFromPush);
			break;

		default: // DEMO
			try {
				generateNotification(context, mensaje);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}

	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.d(TAG, "Received deleted messages notification");
		// total is the number of messages the server discarded, formatted into the gcm_deleted
		// string.
		String message = getString(R.string.gcm_deleted, total);
		generateNotification(context, message);
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.d(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.d(TAG, "Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Issues a notification to inform the user that server has sent a message.
	 */
	private static void generateNotification(Context context, String message) {
		// Every generic notification uses id 0, so each one replaces the previous one instead of
		// stacking.
		int icon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, message, when);
		String title = context.getString(R.string.app_name);
		Intent notificationIntent = new Intent(context, PhoneActivity.class);
		// set intent so it does not start a new activity
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		notification.setLatestEventInfo(context, title, message, intent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Play default notification sound
		notification.defaults |= Notification.DEFAULT_SOUND;

		// Vibrate if vibrate is enabled
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notificationManager.notify(0, notification);
	}

	/**
	 * The id comes from the sender's phone, so each contact has one notification that newer
	 * messages replace. Tapping it opens ChatRooms with ChatActivity's parents as the back stack.
	 */
	private static void newGenerateNotification(Context context, String msg, String from, String user, int id) {
		// AUTOCANCEL: SE CIERRA CUANDO EL USUARIO LA PULSA
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher).setContentTitle(from).setContentText(msg).setAutoCancel(true);
		// AL PULSARLA SE ABRE LA LISTA DE CHATS
		Intent resultIntent = new Intent(context, ChatRooms.class);

		// The stack builder object will contain an artificial back stack for
		// the started Activity.
		// This ensures that navigating backward from the Activity leads out of
		// your app to the Home screen.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(ChatActivity.class);

		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		// ONE_SHOT lets the pending intent fire only once; each contact's id gets its own.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(id, PendingIntent.FLAG_ONE_SHOT);
		mBuilder.setContentIntent(resultPendingIntent);

		NotificationManager mNotificationManager;
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Only the sound comes from the defaults; vibration uses the pattern below: no delay, then
		// 500 ms.
		mBuilder.setDefaults(Notification.DEFAULT_SOUND);
		long[] pattern = { 0, 500 };
		mBuilder.setVibrate(pattern);

		mNotificationManager.notify(id, mBuilder.build());
	}

	/*
	 * Name
	 */
	public String cargacontacto(Context context, String tlf) {
		ContentResolver cr = null;
		Cursor cur = null;
		String name = "";

		cr = context.getContentResolver();

		if (tlf != null && !tlf.trim().equals("")) {

			// COGER EXPLICITAMENTE LOS VALORES TMB DEL PREFIJO.
			// USARLO SI EXISTE EL 00 + PREFIJO
			settings = context.getSharedPreferences("app_data", 0);
			String normalized_prefix = settings.getString("normalized_prefix", "");
			// With normalized_prefix "34", prefix is "0034": "0034600123456" becomes "600123456",
			// and so does "34600123456".
			String prefix = "00" + normalized_prefix;

			// SI EMPIEZA POR EL PREFIJO SIN 00 CON +
			// OBTENER EL TAMAÑO DEL PRINCIPIO
			int tamTotal = tlf.length();
			int tamPrefix = prefix.length();
			int tamNormPrefix = normalized_prefix.length();

			// NÚMERO SIN PREFIJO
			String number2;
			// SI EMPIEZA POR EL PREFIJO PERO POR 00 (00 + PREFIJO)
			if (tlf.startsWith(prefix)) {
				// CONTIENE 00 AL PRINCIPIO
				number2 = tlf.substring(tamPrefix, tamTotal);
			} else if (tlf.startsWith(normalized_prefix)) {
				// An empty normalized_prefix matches every string, so this branch strips nothing
				// and number2 stays the full phone.
				number2 = tlf.substring(tamNormPrefix, tamTotal);
			} else {
				number2 = tlf;
			}

			try {
				// Stored numbers are compared with spaces removed. The lookups go in this order:
				// bare number, then "00"+prefix, then "+"+prefix, then prefix alone.
				cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "replace(data1, ' ','') = ?", new String[] { number2 }, null);
				// SI NO, PROBAR CON EL CÓDIGO DEL PAÍS
				int pCount = cur.getCount();
				if (pCount == 0) {
					cur.close();
					cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "replace(data1, ' ','') = ?", new String[] { "00" + normalized_prefix + number2 }, null);

					if (cur.getCount() == 0) {
						cur.close();
						cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "replace(data1, ' ','') = ?", new String[] { "+" + normalized_prefix + number2 }, null);

						if (cur.getCount() == 0) {
							cur.close();
							cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "replace(data1, ' ','') = ?", new String[] { normalized_prefix + number2 }, null);
							pCount = cur.getCount();

						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (cur != null) {
				// When several rows match, the last one read gives the name.
				while (cur.moveToNext()) { // ITERO LAS QUERYS NECESARIAS PARA
											// VER EL NOMBRE
					if (Build.VERSION.SDK_INT <= 11) {
						name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					} else {
						name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					}

				}
				cur.close();
			}
		}

		// SI NO HAY NOMBRE EN LA AGENDA, SE BUSCA EN LA LISTA DE CONTACTOS CARGADA.
		// SI TAMPOCO ESTÁ, PASAMOS EL TLF.
		if (name.trim().equals("")) {
			// A null tlf reaches this call, which throws on it; the caller catches the exception.
			String NameFromOriginalPhone = this.getNameFromSpecialChars(context, tlf);
			if (!NameFromOriginalPhone.trim().equals("")) {
				// SI EXISTE EN LOS CONTACTOS, LO ACTUALIZAMOS
				name = NameFromOriginalPhone;
			} else {
				name = tlf;
			}

		}

		return name;
	}

	/*** GET NAME FROM SPECIAL CHARS: + AND SPACES ***/
	public String getNameFromSpecialChars(Context context, String phone) {
		String name = "";
		settings = context.getSharedPreferences("app_data", 0);
		String normalized_prefix = settings.getString("normalized_prefix", "");
		String prefix = "00" + normalized_prefix;
		// SI EMPIEZA POR EL PREFIJO SIN 00 CON +
		// OBTENER EL TAMAÑO DEL PRINCIPIO
		int tamTotal = phone.length();
		int tamPrefix = prefix.length();
		int tamNormPrefix = normalized_prefix.length();

		// SI EMPIEZA POR EL PREFIJO PERO POR 00 (00 + PREFIJO)
		if (phone.startsWith(prefix)) {
			// CONTIENE 00 AL PRINCIPIO
			phone = phone.substring(tamPrefix, tamTotal);
		} else if (phone.startsWith(normalized_prefix)) {
			phone = phone.substring(tamNormPrefix, tamTotal);
		}

		for (int i = 0; i < ContactsDataModel.contacts.size(); i++) {
			Contact contactItem = ContactsDataModel.contacts.get(i);
			for (int j = 0; j < contactItem.phones().size(); j++) {
				Phone phoneItem = contactItem.phones().get(j);
				String noSpacePhoneString = MyActivity.quitaEspacios(phoneItem.getPhone());
				// Spaces are removed only from the stored phone, not from the argument.
				if (noSpacePhoneString.trim().equals(phone)) {
					name = contactItem.name();
					return name;
				}
			}
		}
		return name;
	}

	/**
	 * Returns the Rosters id for the given user, or 0 when no row matches, because getInt on an
	 * empty cursor throws and the exception is caught.
	 */
	public int getRosterIDbyUSERXMPP(String XMPPuser) {
		DatabaseHelper usdbh = new DatabaseHelper(getApplicationContext(), "DBValreVio", null, CommonURLs.databaseVersion);
		SQLiteDatabase db = usdbh.getReadableDatabase();
		String Query = "Select * from Rosters where user= ?";
		Cursor cursor = db.rawQuery(Query, new String[] { String.valueOf(XMPPuser) });
		cursor.moveToFirst();

		int id = 0;
		try {
			id = cursor.getInt(cursor.getColumnIndex("id"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		cursor.close();
		usdbh.close();

		return id;

	}
}
