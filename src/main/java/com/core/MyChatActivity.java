/*
 * Keeps one XMPP connection shared by every chat screen through a static field, and turns incoming
 * chat messages into rows of the local SQLite tables Rosters (one per conversation partner, keyed
 * by bare JID) and RostersItems (one per message, keyed by packetID). onCreate builds a packet
 * listener before asking getInstance for the connection, because the background connect thread
 * registers whatever listener the static field holds when it runs. For each message the listener
 * resolves the sender's name from the phone contacts, updates or creates the Rosters row, inserts
 * the item, echoes a delivery receipt back and hands off to sendOwnNotification.
 * sendOwnNotification then chooses between a status-bar notification, broadcasts and appending to
 * the open conversation. The static database helpers depend on the static contexto, which onCreate
 * sets, and subclasses supply only the layout id.
 */
package com.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.database.DatabaseHelper;
import com.valrevio.DataModel.Contact;
import com.valrevio.DataModel.ContactsDataModel;
import com.valrevio.DataModel.Phone;
import com.valrevio.DataModel.Rosters;
import com.valrevio.DataModel.RostersItems;
import com.valrevio.chat.ChatActivity;
import com.valrevio.chat.ChatRooms;
import com.valrevio.chat.DownloadFile;
import com.valrevio.zero.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.bytestreams.socks5.provider.BytestreamsProvider;
import org.jivesoftware.smackx.packet.LastActivity;
import org.jivesoftware.smackx.provider.DiscoverInfoProvider;
import org.jivesoftware.smackx.provider.DiscoverItemsProvider;
import org.jivesoftware.smackx.provider.VCardProvider;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.json.JSONObject;

/**
 * Abstract base for the chat activities; its static fields are shared by all subclass instances at
 * once, so one screen's onCreate changes what another screen sees.
 */
public abstract class MyChatActivity extends MyActivity {
    /**
     * The single process-wide connection. It is null until getInstance starts an attempt, and is
     * set back to null only when that attempt fails with an XMPPException, which lets the next
     * getInstance call retry.
     */
    public static XMPPConnection connection;
    /**
     * Filter and listener are reassigned by every onCreate, but a connection receives them only
     * once, in the connect thread of the attempt that created it; reassigning them afterwards
     * doesn't change what that connection delivers to.
     */
    protected static PacketFilter filterMyChatActivity;
    protected static PacketListener myListenerMyChatActivity;
    /**
     * In-memory roster list; the listener appends a new Rosters here whenever a message arrives
     * from a sender with no Rosters row yet, alongside the database insert.
     */
    public static ArrayList<Rosters> activeRosters = new ArrayList<Rosters>();
    public static ArrayList<Rosters> updatedRosters = new ArrayList<Rosters>();
    public static ArrayList<Rosters> blankRosters = new ArrayList<Rosters>();
    /**
     * Built once, inside getInstance, and only when a new connection is created.
     */
    public static ConnectionConfiguration config;
    // LOGIN XMPP -----------------------------------------------------
    public String USERNAME, PASSWORD, DOMAIN;
    /**
     * Passed as the service name (third argument) of ConnectionConfiguration, while SERVER is the
     * host to dial and PORT is the standard XMPP client port.
     */
    public String SERVER2 = "chat.server.example";
    public String SERVER = CommonURLs.HOST;
    public int PORT = 5222;
    // UI
    public static TextView mLoginTextView;
    /**
     * Both views are toggled by showProgress; they come from the subclass layout, which must
     * contain login_form and login_status for that to work.
     */
    public View mLoginFormView;
    public View mLoginStatusView;
    public static String TAG_DB = "flujoDB";
    public static String TAG_CHAT = "CHAT";
    public View view;
    /**
     * Application context stored statically so the static database helpers can open DatabaseHelper
     * without an activity; it is set in onCreate, and some helpers fall back to ChatRooms.contexto
     * while it is still null.
     */
    public static Context contexto;
    /**
     * Counts connection attempts started by getInstance; it only appears in log output.
     */
    public static int i = 0;
    /**
     * The "app_data" preferences, holding credentials, the phone prefix, the screen-activity flags
     * and, per bare JID, the last message preview.
     */
    SharedPreferences settings;
    // Chat variables
    String userxmpp = "";
    String userPhonetochatwith = "";
    String incoming_message = "";
    int integerID = -1;
    int idRoster = -1;
    /**
     * Body of the last contact message split on ":"; index 1 holds the payload that is stored as
     * the item's filepath and reused by sendOwnNotification.
     */
    String[] contactyvCard = null;
    /**
     * Returns the shared connection, creating it on first use. The connect and login run on a new
     * thread, so the returned object is usually not connected yet, and callers that send at once
     * may get an exception. If the static field is already non-null, the arguments are ignored and
     * the existing connection is returned as it is, even while it is still connecting.
     */
    public static XMPPConnection getInstance(final String USERNAME, final String PASSWORD, Context contexto, String SERVER,
                                             int PORT, String SERVER2) throws XMPPException {
        if (connection == null) {
            // Smack needs this Android initialisation before the providers and the connection
            // below are set up.
            SmackAndroid.init(contexto);
            // Add provider manager for extended features
            // Receipt
            ProviderManager.getInstance().addExtensionProvider("received", "urn:xmpp:receipts", new DeliveryReceipt.Provider());
            // Registering these providers lets Smack parse incoming receipt, bytestream, service
            // discovery, vCard and last-activity payloads into these typed objects.
            ProviderManager.getInstance().addExtensionProvider("request", new DeliveryReceiptRequest().getNamespace(),
                    new DeliveryReceiptRequest.Provider());
            // Socks5 Bytestreams
            ProviderManager.getInstance().addIQProvider("query", "http://jabber.org/protocol/bytestreams",
                    new BytestreamsProvider());
            // Service discovery
            ProviderManager.getInstance().addIQProvider("query", "http://jabber.org/protocol/disco#items",
                    new DiscoverItemsProvider());
            ProviderManager.getInstance().addIQProvider("query", "http://jabber.org/protocol/disco#info",
                    new DiscoverInfoProvider());
            // vCard
            ProviderManager.getInstance().addIQProvider("vCard", "vcard-temp", new VCardProvider());
            // Last activity
            ProviderManager.getInstance().addIQProvider("query", "jabber:iq:last", new LastActivity.Provider());
            // Arguments are host, port and XMPP service name.
            config = new ConnectionConfiguration(SERVER, PORT, SERVER2);
            config.setSASLAuthenticationEnabled(true);
            config.setCompressionEnabled(true);
            config.setReconnectionAllowed(true);
            // With SecurityMode.enabled, TLS is used when the server offers it, but a connection
            // without it isn't refused.
            config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
            // From API 14 the system certificate store is available as the "AndroidCAStore" key
            // store type, which needs no file path or password; older versions use a BKS file
            // instead.
            if (Build.VERSION.SDK_INT >= 14) {
                config.setTruststoreType("AndroidCAStore");
                config.setTruststorePassword(null);
                config.setTruststorePath(null);
            } else {
                config.setTruststoreType("BKS");
                // The JVM trustStore property takes precedence; without it the path defaults to
                // java.home/etc/security/cacerts.bks.
                String path = System.getProperty("javax.net.ssl.trustStore");
                if (path == null) {
                    path = System.getProperty("java.home") + File.separator + "etc" + File.separator + "security"
                            + File.separator + "cacerts.bks";
                }
                config.setTruststorePath(path);
            }
            // Trying to connect!
            System.out.println("Intento conectarme XMPPConnection, intento número: " + i);
            // Assigned before the thread starts, so the thread works on the same object that the
            // caller gets back.
            connection = new XMPPConnection(config);
            // The network work runs on its own thread because getInstance is called from onCreate
            // and onResume on the UI thread, where Android refuses network access.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        if (connection != null) {
                            // The order matters: connect, a short pause, login only if the session
                            // isn't authenticated yet, announce availability, and attach the
                            // listener last, after login. The listener and filter used are the
                            // static values at this exact moment.
                            connection.connect();
                            Thread.sleep(200);
                            if (!connection.isAuthenticated())
                                connection.login(USERNAME, PASSWORD);
                            Presence presence = new Presence(Presence.Type.available);
                            connection.sendPacket(presence);
                            connection.addPacketListener(myListenerMyChatActivity, filterMyChatActivity);
                        }
                    } catch (XMPPException e) {
                        e.printStackTrace();
                        // A failed connect or login is dropped, so the next getInstance tries again.
                        if (connection != null)
                            connection.disconnect();
                        connection = null;
                    } catch (InterruptedException e) {
                        // Interrupted, illegal-state and other exceptions are only printed and
                        // leave connection non-null, so later getInstance calls return it without
                        // starting a new attempt.
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            // i is incremented when the thread is launched, not when it finishes, so it counts
            // attempts started rather than completed.
            System.out.println("Fin del intento número: " + i);
            i++;
        }
        // This can already be null if the background attempt failed before this line ran.
        return connection;
    }
    @Override
    public void onBackPressed() {
        // Only logs the back press; navigation is left to the superclass.
        Log.d("isbg", "OnBackPressed");
        super.onBackPressed();
    }
    /**
     * Runs in this order: layout, preferences and views, static context, credentials, listener,
     * connection. The listener must exist before getInstance, because the connect thread registers
     * the static listener it finds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResourceId());
        settings = getSharedPreferences("app_data", 0);
        mLoginTextView = ((TextView) this.findViewById(R.id.login_status_message));
        mLoginFormView = findViewById(R.id.login_form);
        mLoginStatusView = findViewById(R.id.login_status);
        contexto = getApplicationContext();
        settings = getSharedPreferences("app_data", 0);
        // Missing credentials become empty strings, which are passed to login unchanged.
        USERNAME = settings.getString("username", "");
        PASSWORD = settings.getString("password", "");
        System.out.println("onCreate de MyChatActivity");
        // DEBUGGING ----------------------------------------------------------
        System.out.println("onCreate de MyChatActivity");
        System.out.println("onCreate de MyChatActivity");
        System.out.println("onCreate de MyChatActivity");

        // Logs which chat screen is running, judged by the subclass's simple name.
        if (this.getClass().getSimpleName().trim().equals("ChatRooms"))
            Log.d(TAG_CHAT, "Estoy en ChatRooms");
        else if (this.getClass().getSimpleName().trim().equals("ChatActivity"))
            Log.d(TAG_CHAT, "Estoy en ChatActivity");
        else if (this.getClass().getSimpleName().trim().equals("ChatSettings"))
            Log.d(TAG_CHAT, "Estoy en ChatSettings");
        else if (this.getClass().getSimpleName().trim().equals("ChatContactProfile"))
            Log.d(TAG_CHAT, "Estoy en ChatContactProfile");
        else
            Log.d(TAG_CHAT, "No estoy en el CHAT");
        // //DEBUGGING --------------------------------------------------------
        filterMyChatActivity = new MessageTypeFilter(Message.Type.chat);
        // Paired with the filter built just above, which passes only chat-type messages to it. It
        // runs on a Smack thread rather than the UI thread, which is why the toast below goes
        // through runOnUiThread.
        myListenerMyChatActivity = new PacketListener() {
            // processPacket first marks any stored item with this packetID as sent and received.
            // The receipts sent below reuse the incoming Message, so a receipt carries the same
            // packet id as the message it confirms. For a new message no row exists yet, so that
            // first update matches nothing. After that, chat messages are stored and answered with
            // a receipt, while receipt-type messages only adjust the delivery flags.
            @SuppressLint("SimpleDateFormat")
            @Override
            public void processPacket(final Packet packet) {
                // ACKNOWLEGDE ---------------------------------------------
                updateRostersItemsbypacketID(packet.getPacketID(), 1, 1);
                // ACKNOWLEGDE ---------------------------------------------
                final Message message = (Message) packet;
                // The cast relies on the message-type filter, which passes only Message packets.
                System.out.println("*********************************************************************");
                System.out.println("  MYCHATACTIVITY message.getFrom() is: " + packet.getFrom());
                System.out.println("*********************************************************************");
                System.out.println("El message type es " + message.getType().toString());

                // Types "normal" and "result" are delivery receipts, any other type is an incoming message
                if (!message.getType().toString().trim().equals("normal") && !message.getType().toString().trim().equals("result") ){
                    // Anything reaching the else below is treated as a new incoming message. A
                    // packetID that already has a RostersItems row ends processing first, so a
                    // redelivered packet is not stored twice.
                    if (message.getType().toString().trim().equals("presence"))
                        System.out.println("PRESENCIA DETECTADA DE " + message.getFrom());
                    else { // es un mensaje
                        // CONTROL de que el mensaje no es un duplicado
                        if (CheckIsDataAlreadyInDBorNot("RostersItems", "packetID", packet.getPacketID()))
                            return;
                        // CONTROL del caso en el que no hay Body
                        if (message.getBody() == null) {
                            // A message without a body is only marked delivered.
                            // sendOwnNotification then runs with userxmpp, incoming_message and
                            // integerID as the previous message left them, or with their empty and
                            // -1 defaults if none came before.
                            updateRostersItemsbypacketID(packet.getPacketID(), 1, 1);
                            sendOwnNotification(userxmpp, incoming_message, contexto, integerID);
                            return;
                        }
                        // 1 ==================================================
                        // CARGAMOS LA IMAGEN EN FICHERO Y LA BD
                        if (message.getBody().startsWith("in:Image") || message.getBody().startsWith("Image:") ) {
                            // Mensaje de notificación BEGIN
                            Boolean isChatRoomsActive = settings.getBoolean("isChatRoomsActive", false);
                            // The toast is shown only while the preference flag says the chat list
                            // screen is active.
                            if (isChatRoomsActive) {
                                // Toasts must be shown from the UI thread, and this code runs on
                                // the listener thread.
                                MyChatActivity.this.runOnUiThread(new Thread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(contexto, getString(R.string.downloading_image), Toast.LENGTH_LONG).show();
                                    }
                                }));
                            }
                            // Mensaje de notificación END
                            System.out.println("HAS RECIBIDO UNA IMAGEN listener my chat activity--> EMPIEZO LA DESACARGA EN: "
                                    + message.getBody());
                            // The body is handed to DownloadFile as the source. All storage, the
                            // receipt and the notification happen in onResultOK, which receives
                            // the local path of the saved file.
                            new DownloadFile(message.getBody(), "Image", contexto) {
                                protected void onResultOK(String newfilepath) {
                                    userxmpp = message.getFrom();
                                    // Strips the six-character "/Smack" resource so that rows are
                                    // keyed by the bare JID: "abc123@host/Smack" becomes
                                    // "abc123@host". Other resources are kept as they are.
                                    if (userxmpp.trim().endsWith("/Smack"))
                                        userxmpp = userxmpp.substring(0, userxmpp.length() - 6);
                                    idRoster = getRosterIDbyUSERXMPP(userxmpp);
                                    // The local part minus its first six characters is parsed as a
                                    // number, so "xxxxxx612345678@host" gives "612345678". A local
                                    // part shorter than six characters throws
                                    // StringIndexOutOfBoundsException. Integer.valueOf drops
                                    // leading zeros and throws NumberFormatException for
                                    // non-digits or values above 2147483647. The integerID
                                    // declared here is a local that shadows the field, and it is
                                    // this local that sendOwnNotification receives.
                                    String[] contactName = userxmpp.split("@");
                                    // integerID is the java int representation
                                    int integerID = Integer
                                            .valueOf(contactName[0].substring(6, contactName[0].length()));
                                    userPhonetochatwith = String.valueOf(integerID);
                                    // cargacontacto turns the number into a contact display name,
                                    // or returns the number itself when no contact matches.
                                    String contactName2 = cargacontacto(contexto, userPhonetochatwith);
                                    // The stored item and the notification get "in:Image:" plus
                                    // the saved path, while the roster preview below only says
                                    // "in:Image".
                                    incoming_message = "in:" + "Image:" + newfilepath;
                                    // Guardar
                                    SharedPreferences.Editor editor = settings.edit();
                                    // Preferences keep the last message preview per bare JID; for
                                    // images only "Image" is stored.
                                    editor.putString(userxmpp, "Image");
                                    editor.commit();
                                    // idRoster -1 means the sender has no Rosters row yet. In that
                                    // case a row is inserted, its id is used for the item, and a
                                    // Rosters object is added to activeRosters. Otherwise only the
                                    // name, the last message and the timestamp of the existing row
                                    // change.
                                    if (idRoster != -1) {
                                        // Actualizamos el último mensaje
                                        updateRosterinBD(idRoster, null, contactName2, "in:Image", null,
                                                null, null);
                                    } else { // El contacto no existe en nuestros Rosters
                                        Rosters newRoster = new Rosters();
                                        newRoster.set_user(userxmpp);
                                        newRoster.set_name(contactName2);
                                        newRoster.set_lastMessage("in:Image");
                                        activeRosters.add(newRoster);
                                        // Añadimos a BD el nuevo Roster
                                        idRoster = (int) insertarRoster(userxmpp, contactName2, "Image", "",
                                                "", "");
                                    }
                                    // Checked again after the download, not only at the start of
                                    // processPacket; if a row with this packetID now exists, only
                                    // its flags are set. A new item has isImage=1, isSent=1 and
                                    // isReceived=1, message "in:Image", and the prefixed path as
                                    // its filepath.
                                    if (CheckIsDataAlreadyInDBorNot("RostersItems", "packetID", message.getPacketID()))
                                        updateRostersItemsbypacketID(message.getPacketID(), 1, 1);
                                    else
                                        // Añadimos a la BD el nuevo mensaje Item
                                        insertarRostersItems(idRoster, "in:Image", 0, 0, 0, 1, 0, 0, 1, 1,
                                                "", incoming_message, message.getPacketID());

                                    // ACKNOWLEGDE ---------------------------------
                                    try {
                                        // The incoming Message object itself becomes the receipt.
                                        // The DeliveryReceipt carries the original packet id, the
                                        // message is addressed back to the sender, its type
                                        // becomes normal and its body "Image". The packet id is
                                        // left unchanged, so the receipt can be matched to the
                                        // stored item by packetID.
                                        message.addExtension(new DeliveryReceipt(packet.getPacketID()));
                                        message.setTo(packet.getFrom());
                                        message.setType(Message.Type.normal);
                                        message.setBody("Image");
                                        connection.sendPacket(message);
                                    } catch (Exception e) {
                                        // A failed send is only printed; the item is already
                                        // stored and the notification still follows.
                                        e.printStackTrace();
                                    }
                                    // ACKNOWLEGDE ---------------------------------
                                    sendOwnNotification(userxmpp, incoming_message, contexto, integerID);
                                }
                            }.exec();
                        } else { // 2 ==============================================
                            // CUALQUIER OTRO TIPO DE MENSAJE
                            // SIGNIFICA QUE SON CONTACTOS O MENSAJES DE TEXTO
                            if (message.getBody().startsWith(MyChatActivity.this.getString(R.string.contact) + ":")) {
                                // Same sender handling as for images: bare JID, Rosters id, the
                                // number from the local part without its first six characters,
                                // then the contact name.
                                userxmpp = message.getFrom();
                                if (userxmpp.trim().endsWith("/Smack"))
                                    userxmpp = userxmpp.substring(0, userxmpp.length() - 6);
                                idRoster = getRosterIDbyUSERXMPP(userxmpp);
                                String[] contactName = userxmpp.split("@");
                                // integerID is the java int representation
                                integerID = Integer.valueOf(contactName[0].substring(6, contactName[0].length()));
                                userPhonetochatwith = String.valueOf(integerID);
                                String contactName2 = cargacontacto(contexto, userPhonetochatwith);
                                // =====LANZA NOTIFICACIÓN AL STATUS BAR!!!!!
                                contactyvCard = message.getBody().split(":");
                                // Splitting "<label>:card" on ":" gives [label, "card"], so the
                                // preview becomes "in:" plus the label and "card" is stored as the
                                // filepath. Text after a second colon is not in index 1. With
                                // nothing after the first colon the array has one element, and
                                // reading index 1 throws ArrayIndexOutOfBoundsException.
                                incoming_message = "in:" + contactyvCard[0];
                                // Guardar
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putString(userxmpp, incoming_message);
                                editor.commit();
                                if (idRoster != -1) {
                                    // Actualizamos el último mensaje
                                    updateRosterinBD(idRoster, null, contactName2, incoming_message, null,
                                            null, null);
                                } else { // El contacto no existe en nuestros Rosters
                                    Rosters newRoster = new Rosters();
                                    newRoster.set_user(userxmpp);
                                    newRoster.set_name(contactName2);
                                    newRoster.set_lastMessage(incoming_message);
                                    activeRosters.add(newRoster);
                                    idRoster = (int) insertarRoster(userxmpp, contactName2, incoming_message, "",
                                            "", "");
                                }
                                // Contact items are stored with isContact=1, isSent=1 and
                                // isReceived=1, and every other type flag 0.
                                if (CheckIsDataAlreadyInDBorNot("RostersItems", "packetID", message.getPacketID()))
                                    updateRostersItemsbypacketID(message.getPacketID(), 1, 1);
                                else
                                    insertarRostersItems(idRoster, incoming_message, 0, 0, 0, 0, 0, 1, 1, 1, "",  contactyvCard[1], message.getPacketID());
                                // ACKNOWLEGDE ---------------------------------
                                message.addExtension(new DeliveryReceipt(packet.getPacketID()));
                                // Built like the image receipt, but the body is left as received,
                                // so the contact text is echoed back with it. This send is not
                                // wrapped in a try, so a failure propagates out of processPacket
                                // and skips the notification.
                                message.setTo(packet.getFrom());
                                message.setType(Message.Type.normal);
                                connection.sendPacket(message);
                                // ACKNOWLEGDE ---------------------------------
                                sendOwnNotification(userxmpp, incoming_message, contexto, integerID);
                            } else {
                                // EL MISMO CASO DE CONTACT PERO CON UN MENSAJE DE TEXTO
                                userxmpp = message.getFrom();
                                // Plain text gets the same sender handling, with "in:" plus the
                                // body as the preview.
                                if (userxmpp.trim().endsWith("/Smack"))
                                    userxmpp = userxmpp.substring(0, userxmpp.length() - 6);
                                idRoster = getRosterIDbyUSERXMPP(userxmpp);
                                String[] contactName = userxmpp.split("@");
                                // integerID is the java int representation
                                integerID = Integer.valueOf(contactName[0].substring(6, contactName[0].length()));
                                userPhonetochatwith = String.valueOf(integerID);
                                String contactName2 = cargacontacto(contexto, userPhonetochatwith);
                                incoming_message = "in:" + message.getBody();
                                // Guardar
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putString(userxmpp, incoming_message);
                                editor.commit();
                                if (idRoster != -1) {
                                    // Actualizamos el último mensaje
                                    updateRosterinBD(idRoster, null, contactName2, incoming_message, null,
                                            null, null);
                                } else { // El contacto no existe en nuestros Rosters
                                    Rosters newRoster = new Rosters();
                                    newRoster.set_user(userxmpp);
                                    newRoster.set_name(contactName2);
                                    newRoster.set_lastMessage(incoming_message);
                                    activeRosters.add(newRoster);
                                    idRoster = (int) insertarRoster(userxmpp, contactName2, incoming_message, "",
                                            "", "");
                                }
                                // Text items have isText=1, which makes insertarRostersItems store
                                // the message encrypted; their filepath stays empty.
                                if (CheckIsDataAlreadyInDBorNot("RostersItems", "packetID", message.getPacketID()))
                                    updateRostersItemsbypacketID(message.getPacketID(), 1, 1);
                                else
                                    insertarRostersItems(idRoster, incoming_message, 1, 0, 0, 0, 0, 0, 1, 1,
                                            "", "", message.getPacketID());
                                // ACKNOWLEGDE ---------------------------------
                                message.addExtension(new DeliveryReceipt(packet.getPacketID()));
                                message.setTo(packet.getFrom());
                                message.setType(Message.Type.normal);
                                connection.sendPacket(message);
                                sendOwnNotification(userxmpp, incoming_message, contexto, integerID);
                            }
                        }
                    }
                } else if (message.getBody().trim().equals("Image") && message.getType().toString().equals("normal")) {
                    // Receipt of a sent image
                    updateRostersItemsbypacketID(packet.getPacketID(), 1, 0);
                } else {
                    // Any other receipt-type message marks the matching item as both sent and
                    // received, whereas an image receipt above sets isSent=1 and isReceived=0.
                    updateRostersItemsbypacketID(packet.getPacketID(), 1, 1);
                }
            }
        };
        // If the connection is not connected yet, sendPacket fails and the exception is only
        // printed; the connect thread sends its own available presence after login.
        try {
            connection = getInstance(USERNAME, PASSWORD, contexto, SERVER, PORT, SERVER2);
            Presence presence = new Presence(Presence.Type.available);
            connection.sendPacket(presence);
        } catch (XMPPException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("FIN onCreate de MyChatActivity");
        System.out.println("FIN onCreate de MyChatActivity");
        System.out.println("FIN onCreate de MyChatActivity");
        System.out.println("FIN onCreate de MyChatActivity");
    }
    /**
     * Subclasses return the layout id that onCreate passes to setContentView.
     */
    @Override
    protected abstract int getLayoutResourceId();
    /**
     * Re-reads the credentials and calls getInstance again. This starts a new attempt only when
     * the static connection is null, for instance after a failed login, and it doesn't build a new
     * listener.
     */
    @Override
    public void onResume() {
        super.onResume();
        settings = getSharedPreferences("app_data", 0);
        USERNAME = settings.getString("username", "");
        PASSWORD = settings.getString("password", "");
        System.out.println("onResume de MyChatActivity");
        try {
            connection = getInstance(USERNAME, PASSWORD, contexto, SERVER, PORT, SERVER2);
        } catch (XMPPException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("FIN onResume de MyChatActivity");
    }
    /**
     * Nothing is disconnected here; the static connection outlives this activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    // =========================================================================
    // =========================================================================
    // FUNCTIONS ===============================================================
    // =========================================================================
    // =========================================================================
    static protected int searchRosterIDbyUser(String from) {
        // Find Rosters idRoster by the user
        DatabaseHelper usdbh = new DatabaseHelper(contexto, "DBValreVio", null,
                CommonURLs.databaseVersion);
        // Static counterpart of getRosterIDbyUSERXMPP that uses the static contexto. It strips a
        // trailing "/Smack", then returns the id of the first Rosters row whose user matches
        // exactly, or -1 when there is none.
        SQLiteDatabase db = usdbh.getReadableDatabase();

        if (from.trim().endsWith("/Smack"))
            from = from.substring(0, from.length() - 6);
        String Query = "Select * from Rosters where user = ?";
        Cursor cursor = db.rawQuery(Query, new String[]{from});
        if (cursor.getCount() <= 0) {
            cursor.close();
            db.close();
            return -1;
        } else {
            cursor.moveToFirst();
            int idRoster = cursor.getInt(cursor.getColumnIndex("id"));
            cursor.close();
            db.close();
            return idRoster;
        }
    }
    // DATABASE HERLPER UTILITIES =============================================
    // CREATE UTILITIES ========================================================
    @SuppressLint("SimpleDateFormat")
    public static long insertarRoster(String user, String name, String lastMessage, String avatarUri,
                                      String filepath, String status) {
        // Stays 0 if anything throws before the insert. db.insert itself returns -1 on failure and
        // otherwise the new row id, which the listener casts to int and uses as idRoster.
        long id = 0;
        try {
            // XMPP user does not contain /Smack
            if (user.trim().endsWith("/Smack"))
                user = user.substring(0, user.length() - 6);
            // When no MyChatActivity has set contexto yet, ChatRooms.contexto is used instead.
            if (contexto == null)
                contexto = ChatRooms.contexto;
            Date date = new Date();
            // Timestamps are stored as text in day/month/year, 24-hour form.
            DateFormat hourdateFormat = new SimpleDateFormat(
                    "dd/MM/yyyy HH:mm:ss");
            DatabaseHelper usdbh = new DatabaseHelper(contexto, "DBValreVio", null,
                    CommonURLs.databaseVersion);
            SQLiteDatabase db = usdbh.getWritableDatabase();
            if (db != null) {
                String dateLastroster = hourdateFormat.format(date);
                ContentValues nuevoRegistro = new ContentValues();
                // The user column holds the bare JID, the same key that getRosterIDbyUSERXMPP and
                // updateRosterinBDwithUSER match on.
                nuevoRegistro.put("user", user);
                nuevoRegistro.put("name", name);
                nuevoRegistro.put("lastMessage", lastMessage);
                nuevoRegistro.put("avatarUri", avatarUri);
                nuevoRegistro.put("dateLastroster", dateLastroster);
                nuevoRegistro.put("filepath", filepath);
                nuevoRegistro.put("status", status);
                // Insertamos el registro en la base de datos
                id = db.insert("Rosters", null, nuevoRegistro);
            }
            db.close();
            Log.d(TAG_DB, "OK OK!!! Roster inserted into database succesfully");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG_DB, "ERROR!!! failed inserting Roster into database");
        }
        return id;
    }
    @SuppressLint("SimpleDateFormat")
    static public void insertarRostersItems(int idRoster, String message, int isText, int isAudio,
                                            int isVideo, int isImage, int isLocation, int isContact, int isSent, int isReceived,
                                            String date, String filepath, String packetID) {
        // Inserts one message row tied to idRoster. Flags are stored as 0/1 ints, and
        // dameMensajesConversacion reads them back as false for "0" and true otherwise.
        try {
            Date date_now = new Date();
            DateFormat hourdateFormat = new SimpleDateFormat(
                    "dd/MM/yyyy HH:mm:ss");
            DatabaseHelper usdbh = new DatabaseHelper(contexto, "DBValreVio", null,
                    CommonURLs.databaseVersion);
            SQLiteDatabase db = usdbh.getWritableDatabase();
            if (db != null) {
                String dateLastroster = hourdateFormat.format(date_now);
                ContentValues nuevoRegistro = new ContentValues();
                nuevoRegistro.put("idRoster", idRoster);
                // Only text items are encrypted, and dameMensajesConversacion decides whether to
                // decrypt by the isText column, so the flag and the stored form of the message
                // must always agree.
                if (isText == 1) { // ENCRYPTING THE MESSAGE
                    Encryption td = new Encryption();
                    String secretMessage = td.encrypt(message);
                    nuevoRegistro.put("message", secretMessage);
                } else {
                    nuevoRegistro.put("message", message);
                }
                nuevoRegistro.put("isText", isText);
                nuevoRegistro.put("isAudio", isAudio);
                nuevoRegistro.put("isVideo", isVideo);
                nuevoRegistro.put("isImage", isImage);
                nuevoRegistro.put("isLocation", isLocation);
                nuevoRegistro.put("isContact", isContact);
                nuevoRegistro.put("isSent", isSent);
                nuevoRegistro.put("isReceived", isReceived);
                nuevoRegistro.put("date", dateLastroster);
                nuevoRegistro.put("filepath", filepath);
                // packetID is the key that the duplicate check and the receipt updates use to look
                // rows up.
                nuevoRegistro.put("packetID", packetID);
                db.insert("RostersItems", null, nuevoRegistro);
            }
            db.close();
            Log.d(TAG_DB, "OK OK!!! RostersItem inserted into database succesfully with packetID=" + packetID);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG_DB, "ERROR!!! failed inserting RostersItem into database");
        }
    }
    // DELETE UTILITIES ========================================================
    static public void deleteTablefromDB(String TableName) {
        // Removes every row but keeps the table; TableName is placed into the SQL text as given,
        // so it must be a valid table name.
        try {
            DatabaseHelper usdbh = new DatabaseHelper(
                    contexto, "DBValreVio", null, CommonURLs.databaseVersion);
            SQLiteDatabase db = usdbh.getWritableDatabase();
            if (db != null) {
                String sql_deleteRosters = "DELETE FROM " + TableName;
                db.execSQL(sql_deleteRosters);
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG_DB, "ERROR!!! failed deleting items from table in database");
        }
    }
    /**
     * Deletes every row of TableName whose ColumName equals idRoster. For example,
     * ("RostersItems", 7, "idRoster") runs DELETE FROM RostersItems WHERE idRoster= 7 and removes
     * all messages of that conversation.
     */
    static public void deleteItemsOfRosterfromDB(String TableName, int idRoster, String ColumName) {
        try {
            DatabaseHelper usdbh = new DatabaseHelper(
                    contexto, "DBValreVio", null, CommonURLs.databaseVersion);
            SQLiteDatabase db = usdbh.getWritableDatabase();
            if (db != null) {
                String sql_deleteRosters = "DELETE FROM " + TableName + " WHERE " + ColumName + "= " + idRoster;
                db.execSQL(sql_deleteRosters);
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG_DB, "ERROR!!! failed deleting items from table in database");
        }
    }
    /**
     * Deletes the rows whose ColumnName equals itemID through SQLiteDatabase.delete; if the column
     * is not unique, every matching row is removed.
     */
    static public void deleteItemfromTable(String TableName, String ColumnName, int itemID) {
        try {
            DatabaseHelper usdbh = new DatabaseHelper(contexto, "DBValreVio", null,
                    CommonURLs.databaseVersion);
            SQLiteDatabase db = usdbh.getWritableDatabase();
            if (db != null)
                db.delete(TableName, ColumnName + "=" + itemID, null);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG_DB, "ERROR!!! failed deleting item from table in database");
        }
    }
    // UPDATE UTILITIES ========================================================
    @SuppressLint("SimpleDateFormat")
    public static void updateRosterinBD(int id, String user, String name, String lastMessage,
                                        String avatarUri, String filepath, String status) {
        // Partial update of the Rosters row with this id. Null arguments leave their columns
        // unchanged, but dateLastroster is always reset to the current time, so any call moves the
        // roster's timestamp.
        try {
            if (user != null)
                if (user.trim().endsWith("/Smack"))
                    user = user.substring(0, user.length() - 6);
            Date date = new Date();
            DateFormat hourdateFormat = new SimpleDateFormat(
                    "dd/MM/yyyy HH:mm:ss");
            DatabaseHelper usdbh = new DatabaseHelper(contexto, "DBValreVio", null,
                    CommonURLs.databaseVersion);
            SQLiteDatabase db = usdbh.getWritableDatabase();
            if (db != null) {
                String dateLastroster = hourdateFormat.format(date);

                ContentValues actualizarRegistro = new ContentValues();

                if (user != null)
                    actualizarRegistro.put("user", user);
                if (name != null)
                    actualizarRegistro.put("name", name);
                if (lastMessage != null)
                    actualizarRegistro.put("lastMessage", lastMessage);
                if (avatarUri != null)
                    actualizarRegistro.put("avatarUri", avatarUri);
                if (dateLastroster != null)
                    actualizarRegistro.put("dateLastroster", dateLastroster);
                if (filepath != null)
                    actualizarRegistro.put("filepath", filepath);
                if (status != null)
                    actualizarRegistro.put("status", status);
                db.update("Rosters", actualizarRegistro, "id =" + id, null);
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG_DB, "ERROR!!! failed updating Roster into database");
        }
    }
    /**
     * Same partial update as updateRosterinBD, but the row is found by user and the timestamp is
     * whatever the caller passes, with null leaving it unchanged. user must be non-null, because
     * it is trimmed first; the resulting NullPointerException is caught and logged as a failed
     * update.
     */
    @SuppressLint("SimpleDateFormat")
    public static void updateRosterinBDwithUSER(String user, String name, String lastMessage,
                                        String avatarUri, String filepath, String status, String dateLastroster) {
        try {
            if (user.trim().endsWith("/Smack")) {
                user = user.substring(0, user.length() - 6);
            }
            if (contexto == null)
                contexto = ChatRooms.contexto;
            DatabaseHelper usdbh = new DatabaseHelper(contexto, "DBValreVio", null,
                    CommonURLs.databaseVersion);
            SQLiteDatabase db = usdbh.getWritableDatabase();
            if (db != null) {
                ContentValues actualizarRegistro = new ContentValues();
                if (user != null)
                    actualizarRegistro.put("user", user);
                if (name != null)
                    actualizarRegistro.put("name", name);
                if (lastMessage != null)
                    actualizarRegistro.put("lastMessage", lastMessage);
                if (avatarUri != null)
                    actualizarRegistro.put("avatarUri", avatarUri);
                if (dateLastroster != null)
                    actualizarRegistro.put("dateLastroster", dateLastroster);
                if (filepath != null)
                    actualizarRegistro.put("filepath", filepath);
                if (status != null)
                    actualizarRegistro.put("status", status);
                // Matches the bare JID, so every row with that user is updated.
                db.update("Rosters", actualizarRegistro, "user = ?", new String[]{user});
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG_DB, "ERROR!!! failed updating Roster into database");
        }
    }
    /**
     * Sets the delivery flags of every RostersItems row with this packetID; finding no matching
     * row is not an error. A null packetID becomes the text "null" through String.valueOf, so it
     * only matches rows stored with that text.
     */
    static public void updateRostersItemsbypacketID(String packetID, int isSent, int isReceived) {
        try {
            DatabaseHelper usdbh = new DatabaseHelper(contexto, "DBValreVio", null,
                    CommonURLs.databaseVersion);
            SQLiteDatabase db = usdbh.getWritableDatabase();
            if (db != null) {
                ContentValues actualizarRegistro = new ContentValues();
                actualizarRegistro.put("isSent", isSent);
                actualizarRegistro.put("isReceived", isReceived);
                db.update("RostersItems", actualizarRegistro, "packetID = ?",
                        new String[]{String.valueOf(packetID)});
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG_DB, "ERROR!!! failed updating RostersItems delivery receipt into database");
        }
    }
    // UPDATE UTILITIES ========================================================
    @SuppressLint("SimpleDateFormat")
    public static void updateRosterItemSetDobleTick(int isSent, int isReceived, int id) {
        // The same flag update, but for the single row chosen by its id column.
        try {
            DatabaseHelper usdbh = new DatabaseHelper(contexto, "DBValreVio", null,
                    CommonURLs.databaseVersion);
            SQLiteDatabase db = usdbh.getWritableDatabase();
            if (db != null) {
                ContentValues actualizarRegistro = new ContentValues();
                actualizarRegistro.put("isSent", isSent);
                actualizarRegistro.put("isReceived", isReceived);
                db.update("RostersItems", actualizarRegistro, "id =" + id, null);
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG_DB, "ERROR!!! failed updating RostersItems delivery receipt into database");
        }
    }
    /**
     * Returns true when at least one row of TableName has ColumnName equal to fieldValue. The
     * table and column go into the SQL text, while the value is bound as a parameter. The listener
     * uses this as its duplicate-packet check.
     */
    public static boolean CheckIsDataAlreadyInDBorNot(String TableName, String ColumnName, String fieldValue ) {
        if (contexto == null)
            contexto = ChatRooms.contexto;
        DatabaseHelper usdbh = new DatabaseHelper(
                contexto, "DBValreVio", null, CommonURLs.databaseVersion);
        SQLiteDatabase db = usdbh.getReadableDatabase();
        String Query = "Select * from " + TableName + " where " + ColumnName + "= ?";
        Cursor cursor = db.rawQuery(Query, new String[]{String.valueOf(fieldValue)});
        if (cursor.getCount() <= 0) {
            cursor.close();
            db.close();
            return false;
        }
        else {
            cursor.close();
            db.close();
            return true;
        }
    }
    /**
     * Returns the newest pagesize items of one conversation, oldest first. With ids 1 to 50 and
     * pagesize 20, the inner query takes 50 down to 31 and the outer one reorders them 31 to 50.
     * Columns are read by position in the order id, idRoster, message, isText, isAudio, isVideo,
     * isImage, isSent, isReceived, date, filepath, packetID, isLocation, isContact. Changing the
     * table's column order changes what each getter reads.
     */
    public ArrayList<RostersItems> dameMensajesConversacion(int idRoster, int pagesize)
            throws Exception {
        ArrayList<RostersItems> listita = new ArrayList<RostersItems>();
        RostersItems mensaje;
        DatabaseHelper usdbh = new DatabaseHelper(contexto, "DBValreVio", null,
                CommonURLs.databaseVersion);
        SQLiteDatabase db = usdbh.getReadableDatabase();
        if (db != null) {
            Cursor c1;
            // DEVUELVE LOS ULTIMOS pagesize REGISTROS, EN ORDEN ASCENDENTE
            c1 = db.rawQuery(
                    "SELECT * FROM (SELECT * FROM RostersItems WHERE idRoster = " + idRoster + " ORDER BY id DESC LIMIT " + pagesize + ") ORDER BY id ASC",
                    null);
            while (c1.moveToNext()) {
                mensaje = new RostersItems();
                mensaje.set_id(Integer.valueOf(c1.getString(0)));
                mensaje.set_idRoster(Integer.valueOf(c1.getString(1)));
                // isText "1" means insertarRostersItems encrypted the message; a null stored
                // message becomes an empty string.
                if (c1.getString(3).trim().equals("1")) { // encrypted
                    Encryption td = new Encryption();
                    String finalmessage = "";
                    if(c1.getString(2) != null)
                        finalmessage = td.decrypt(c1.getString(2));
                    mensaje.set_message(finalmessage);
                } else
                    mensaje.set_message(c1.getString(2));
                // Flags are stored as 0/1, and anything other than "0" reads as true.
                if (c1.getString(3).trim().equals("0"))
                    mensaje.set_isText(false);
                else
                    mensaje.set_isText(true);
                if (c1.getString(4).trim().equals("0"))
                    mensaje.set_isAudio(false);
                else
                    mensaje.set_isAudio(true);
                if (c1.getString(5).trim().equals("0"))
                    mensaje.set_isVideo(false);
                else
                    mensaje.set_isVideo(true);
                if (c1.getString(6).trim().equals("0"))
                    mensaje.set_isImage(false);
                else
                    mensaje.set_isImage(true);
                if (c1.getString(7).trim().equals("0"))
                    mensaje.set_isSent(false);
                else
                    mensaje.set_isSent(true);
                if (c1.getString(8).trim().equals("0"))
                    mensaje.set_isReceived(false);
                else
                    mensaje.set_isReceived(true);
                mensaje.set_date(c1.getString(9));
                mensaje.set_filepath(c1.getString(10));
                mensaje.set_packetID(c1.getString(11));
                if (c1.getString(12).trim().equals("0"))
                    mensaje.set_isLocation(false);
                else
                    mensaje.set_isLocation(true);
                if (c1.getString(13).trim().equals("0"))
                    mensaje.set_isContact(false);
                else
                    mensaje.set_isContact(true);
                listita.add(mensaje);
            }
            c1.close();
            db.close();
            return listita;
        }
        // The list is empty when the database could not be opened.
        return listita;
    }
    // VIEW PROGRESS BAR
    @Override
    @TargetApi(13)
    public boolean showProgress(boolean show)
    {
        // From API 13 the status view fades out and is then hidden while the form fades in; older
        // versions switch visibility at once. Both paths end with the form visible and the status
        // view gone, and the method always returns false.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            mLoginStatusView.setVisibility(View.VISIBLE);
            mLoginStatusView.animate().setDuration(shortAnimTime).alpha(0.0F)
                    .setListener(new AnimatorListenerAdapter() {
                        public void onAnimationEnd(Animator paramAnonymousAnimator)
                        {
                            mLoginStatusView.setVisibility(View.GONE);
                        }
                    });
            mLoginFormView.setVisibility(View.VISIBLE);
            mLoginFormView.animate().setDuration(shortAnimTime).alpha(1.0F)
                    .setListener(new AnimatorListenerAdapter() {
                        public void onAnimationEnd(Animator paramAnonymousAnimator)
                        {
                            mLoginFormView.setVisibility(View.VISIBLE);
                        }
                    });
        } else {
            mLoginStatusView.setVisibility(View.GONE);
            mLoginFormView.setVisibility(View.VISIBLE);
        }

        return false;
    }
    // OTROS
    public static Uri getImageContentUri(Context context, String filePath) {
        // Looks up the MediaStore row whose DATA column equals this path. If it is found, the
        // result is the external images base URI with that row's _ID appended, so id 42 appends
        // "42".
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {// if the filePath is not yet in the database
            // A path that isn't registered yet gets a new MediaStore row, and that row's URI is
            // returned; insert can return null.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
    }
    /**
     * Reverse of getImageContentUri: reads the DATA column of the first row for the URI. It
     * returns null if the query, the column lookup or the cursor fails, and the cursor is always
     * closed.
     */
    public String getRealPathFromURI(Uri contentURI) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = this.getContentResolver().query(contentURI, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
    // Find RosterId by USERXMPP
    public int getRosterIDbyUSERXMPP(String XMPPuser) {
        // Uses the activity's own application context rather than the static contexto, so it works
        // even before contexto is set.
        DatabaseHelper usdbh = new DatabaseHelper(
                MyChatActivity.this.getApplicationContext(), "DBValreVio", null, CommonURLs.databaseVersion);
        SQLiteDatabase db = usdbh.getReadableDatabase();
        if (XMPPuser.trim().endsWith("/Smack"))
            XMPPuser= XMPPuser.substring(0, XMPPuser.length() - 6);
        String Query = "Select * from Rosters where user= ?";
        Cursor cursor = db.rawQuery(Query, new String[]{XMPPuser});
        // With no matching row, moveToFirst fails and getInt throws; the catch leaves idRoster at
        // -1, which the listener takes to mean no Rosters row.
        cursor.moveToFirst();
        int idRoster = -1;
        try {
            idRoster = cursor.getInt(cursor.getColumnIndex("id"));
        } catch (Exception e) {
            cursor.close();
            db.close();
            e.printStackTrace();
        }
        cursor.close();
        db.close();
        return idRoster;
    }
    /**
     * After a 2-second pause on its own thread, posts the stored token, the target phone, the
     * message and usertochatwith with type "3" to URL_CHAT_PUSH through MyWSAsyncTask. The
     * response or error is only printed.
     */
    public void sendPush(final String onlyPhone, final String message, final String USERTOCHATWITH) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                final String url = CommonURLs.URL_CHAT_PUSH;
                HashMap<String, String> map = new HashMap<String, String>();
                settings = MyChatActivity.this.getApplicationContext().getSharedPreferences(
                        "app_data", 0);
                String mToken = settings.getString("token", "");
                map.put("token", mToken);
                map.put("phone", onlyPhone);
                map.put("message", message);
                map.put("usertochatwith", USERTOCHATWITH);
                map.put("type", "3"); // Chat push notification
                new MyWSAsyncTask(url, map, MyChatActivity.contexto) {
                    @Override
                    protected void onResultOK(JSONObject JSONresult) {
                        System.out.println("onResultOK -> JSONresult del Validate " + JSONresult.toString());
                    }
                    @Override
                    protected void onResultError(String mErrorMsg) {
                        System.out.println("onResultError -> mErrorMsg del Validate " + mErrorMsg);
                    }
                }.exec();
            }
        }).start();
    }
    /**
     * Finds the contact name for a phone number. The number is first reduced to its local part by
     * stripping "00"+normalized_prefix or normalized_prefix. Up to four queries then compare it,
     * with spaces removed, as local, "00"+prefix+local, "+"+prefix+local and prefix+local. With
     * prefix "12" and phone "0012555123" that tries "555123", "0012555123", "+12555123" and
     * "12555123", and the first query with results is used.
     */
    public String cargacontacto(Context context, String phone) {
        String name = "";
        Cursor cur = null;
        ContentResolver cr = context.getContentResolver();
        if (phone != null && !phone.trim().equals("")) {
            settings = context.getSharedPreferences("app_data", 0);
            // With no stored prefix, a leading "00" is still stripped, and otherwise the number is
            // used whole.
            String normalized_prefix = settings.getString("normalized_prefix", "");
            // Get the phone number like that xxxxxx, format: normalized_prefix + xxxxxx
            String prefix = "00" + normalized_prefix;
            String number2;
            int tamTotal = phone.length();
            int tamPrefix = prefix.length();
            int tamNormPrefix = normalized_prefix.length();
            if (phone.startsWith(prefix))
                number2 = phone.substring(tamPrefix, tamTotal);
            else if (phone.startsWith(normalized_prefix))
                number2 = phone.substring(tamNormPrefix,tamTotal);
            else
                number2 = phone;
            // A failed query is only printed; cur then holds whatever the last successful query
            // returned, or null.
            try {
                // 1 Number without prefix: xxxxxx
                cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,"replace(data1, ' ','') = ?", new String[] { number2 }, null);
                int pCount = cur.getCount();
                // 2 Number with 00 + prefix + xxxxxx
                if (pCount == 0) {
                    cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,"replace(data1, ' ','') = ?", new String[] { "00"+normalized_prefix+number2 }, null);
                    if (cur.getCount() == 0) {
                        // 3 Number with + prefix + xxxxxx
                        cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "replace(data1, ' ','') = ?", new String[] { "+"+normalized_prefix+number2 }, null);
                        if (cur.getCount() == 0)
                            // 4 Number with prefix + xxxxxx
                            cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,"replace(data1, ' ','') = ?", new String[] { normalized_prefix+number2 }, null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cur != null) {
                // If several rows match, the last display name read wins.
                while (cur.moveToNext()) {
                    if (Build.VERSION.SDK_INT <= 11)
                        name = cur.getString(cur.getColumnIndex("display_name"));
                    else
                        name = cur.getString(cur.getColumnIndex("display_name"));
                }
                cur.close();
            }
        }
        // Without a match in the contacts provider, the in-memory contact list is tried; if that
        // also fails, the phone number itself is returned.
        if (name.trim().equals("")) {
            String NameFromOriginalPhone = getNameFromSpecialChars(context, phone);
            if (!NameFromOriginalPhone.trim().equals(""))
                phone = NameFromOriginalPhone;
        } else
            phone = name ;
        return phone;
    }
    /**
     * Uses the same prefix stripping as cargacontacto, then scans ContactsDataModel.contacts
     * linearly, comparing each stored phone, after quitaEspacios and trim, with the local part. It
     * returns the first matching contact's name, or "" when none matches.
     */
    public String getNameFromSpecialChars(Context context, String phone) {
        String name = "";
        settings = context.getSharedPreferences("app_data", 0);
        String normalized_prefix = settings.getString("normalized_prefix", "");
        // Get the phone number like that xxxxxx, format: normalized_prefix + xxxxxx
        String prefix = "00" + normalized_prefix;
        String number2;
        int tamTotal = phone.length();
        int tamPrefix = prefix.length();
        int tamNormPrefix = normalized_prefix.length();
        if (phone.startsWith(prefix))
            number2 = phone.substring(tamPrefix, tamTotal);
        else if (phone.startsWith(normalized_prefix))
            number2 = phone.substring(tamNormPrefix, tamTotal);
        else
            number2 = phone;
        for (int i = 0; i < ContactsDataModel.contacts.size(); i++) {
            Contact contacto = ContactsDataModel.contacts.get(i);
            for (int k = 0; k < contacto.phones().size(); k++) {
                Phone telefono = contacto.phones().get(k);
                if (quitaEspacios(telefono.getPhone()).trim().equals(number2)) {
                    name = contacto.name();
                    return name;
                }
            }
        }
        return name;
    }
    /**
     * Sleeps 2 seconds on the calling thread before posting, which delays everything that thread
     * does next. integerID is the notification id, so a newer message from the same sender
     * replaces the older notification instead of stacking. Tapping it opens ChatRooms on top of
     * the parent stack declared for ChatActivity, and the notification is removed when tapped.
     */
    private static void newGenerateNotification(Context context, String message, String fromName, String userXMPP,
                                                int integerID) {
        // Wait 2 seconds to send the notification ----------------------------------
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Wait 2 seconds to send the notification ----------------------------------
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                context).setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(fromName).setContentText(message)
                .setAutoCancel(true);
        Intent resultIntent = new Intent(context, ChatRooms.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(ChatActivity.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        // With FLAG_ONE_SHOT, the pending intent can be used only once.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_ONE_SHOT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The id allows updating the notification later on.
        mNotificationManager.notify(integerID, mBuilder.build());
    }
    /**
     * Called after each stored message. It reads three preference flags and uses the fields the
     * listener has just set. It sends a broadcast to ChatRooms when the chat list is active, and a
     * status-bar notification unless the conversation with this sender is open. When that
     * conversation is open and the message isn't an image, it appends a line to
     * ChatActivity.values and broadcasts to ChatActivity.
     */
    @SuppressLint("SimpleDateFormat")
    public void sendOwnNotification(String userxmpp, String incoming_message, Context contexto, int integerID) {
        // BROADCAST RECEIVER for updating Rosters ---------------------------------------
        // Si te llega un mensaje de alguien que no es con el que estás hablando
        // en ese momento, entonces LANZA LA NOTIFICACIÓN; SINO NO GENERA NOTIFICACIÓN
        Boolean isChatActivityActive = settings.getBoolean("isChatActivityActive", false);
        String withChatUser = settings.getString("withChatUser", "");
        Boolean isChatRoomsActive = settings.getBoolean("isChatRoomsActive", false);
        if (isChatRoomsActive) {
            Intent Notifintent = new Intent();
            Notifintent.setAction("com.valrevio.chat.ChatRooms.CUSTOM_INTENT");
            Notifintent.putExtra("chatUserReceived", userxmpp);
            Notifintent.putExtra("phoneUserReceived", userPhonetochatwith);
            sendBroadcast(Notifintent);
        }
        // The notification is skipped only when isChatActivityActive is true and withChatUser
        // equals the sender; any other combination shows it and also writes the preview preference
        // again.
        if (!isChatActivityActive || !withChatUser.trim().equals(userxmpp)) {
            // Enviar la notificación al StatusBar y ACTUALIZAR SHARED PREFERENCES
            SharedPreferences.Editor editor2 = settings.edit();
            editor2.putString(userxmpp, incoming_message);
            editor2.commit();
            // ---------------------------------------------
            // Obtener nombre del contacto
            String contactName = cargacontacto(contexto, userPhonetochatwith);
            Intent Notifintent = new Intent();
            Notifintent.setAction("com.valrevio.chat.ChatRooms.CUSTOM_INTENT");
            Notifintent.putExtra("chatUserReceived", userxmpp);
            Notifintent.putExtra("phoneUserReceived", userPhonetochatwith);
            sendBroadcast(Notifintent);
            // Strips the three-character direction prefix from the local copy only, for the
            // notification text. "in:Hello" shows "Hello", and "in:Image:/path" becomes
            // "Image:/path", which the next check turns into the localized image label.
            if (incoming_message.startsWith("in:") || incoming_message.startsWith("bn:"))
                incoming_message = incoming_message.substring(3);
            if (incoming_message.startsWith("in:Image") || incoming_message.startsWith("Image") || incoming_message.startsWith(
                    "bn:Image"))
                newGenerateNotification(contexto, getString(R.string.image),
                        contactName, userxmpp, integerID);
            else
                newGenerateNotification(contexto, incoming_message,
                        contactName, userxmpp, integerID);
        }
        // This branch runs only when the notification branch didn't, so incoming_message still
        // carries its "in:" prefix here, and image messages never reach it.
        if (!incoming_message.startsWith("in:Image") && !incoming_message.startsWith("Image") && !incoming_message.startsWith(
                "bn:Image")
                && isChatActivityActive && withChatUser.trim().equals(userxmpp)) {
            // AÑADE AL  --> com.valrevio.chat  --> ArrayList values!!!!
            final Calendar c = Calendar.getInstance();
            SimpleDateFormat date_hoy_dirty = new SimpleDateFormat(
                    "dd/MM/yyyy HH:mm:ss");
            String date_now = date_hoy_dirty.format(c.getTime());
            RostersItems linea_chat = new RostersItems();
            linea_chat.set_idRoster(idRoster);
            linea_chat.set_message(incoming_message);
            // A contact line is recognised by the exact preview "in:" plus the label, and takes
            // its payload from contactyvCard, which the listener filled for this same message.
            if (incoming_message.equals("in:" + MyChatActivity.this.getString(R.string.contact))) {
                linea_chat.set_isText(false);
                linea_chat.set_isAudio(false);
                linea_chat.set_isVideo(false);
                linea_chat.set_isImage(false);
                linea_chat.set_isLocation(false);
                linea_chat.set_isContact(true);
                linea_chat.set_filepath(contactyvCard[1]);
            } else {
                if (incoming_message.startsWith("in:Image")) {
                    linea_chat.set_isText(false);
                    linea_chat.set_isAudio(false);
                    linea_chat.set_isVideo(false);
                    linea_chat.set_isImage(true);
                    linea_chat.set_isLocation(false);
                    linea_chat.set_isContact(false);
                    linea_chat.set_filepath(incoming_message);
                } else {
                    linea_chat.set_isText(true);
                    linea_chat.set_isAudio(false);
                    linea_chat.set_isVideo(false);
                    linea_chat.set_isImage(false);
                    linea_chat.set_isLocation(false);
                    linea_chat.set_isContact(false);
                    linea_chat.set_filepath("");
                }
            }
            // Incoming lines are shown as sent and received, dated now in the same text format as
            // the database.
            linea_chat.set_isSent(true);
            linea_chat.set_isReceived(true);
            linea_chat.set_date(date_now);
            // The line is appended directly to the static ChatActivity.values list, and the
            // ChatActivity action is broadcast. Nothing is written to the database here, because
            // the listener has already stored the item.
            com.valrevio.chat.ChatActivity.values.add(linea_chat);
            Intent Notifintent = new Intent();
            Notifintent.setAction("com.valrevio.chat.ChatActivity.CUSTOM_INTENT");
            sendBroadcast(Notifintent);
        }
    }
}
