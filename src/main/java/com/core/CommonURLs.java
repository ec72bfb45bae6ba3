/*
 * Builds every server address from one host and port, read from system properties once when the
 * class loads. All API endpoints share that base URL, and the FTP host reuses the same host.
 * Changing either property after the class is loaded has no effect on these constants.
 */
package com.core;

/**
 * Direcciones del servicio. Todas salen de un único ajuste, la propiedad del sistema
 * "valrevio.host" (con "valrevio.port" para la API web), que por defecto apunta a los servicios
 * locales.
 */
public class CommonURLs {

	public static final String HOST = System.getProperty("valrevio.host", "127.0.0.1");
	public static final String PORT = System.getProperty("valrevio.port", "8080");
	public static final String BASE = "http://" + HOST + ":" + PORT + "/";
	static final String API = BASE + "api/";

	public static final String versionName = "1.0";
	public static final int versionCode = 1;

	// DatabaseHelper crea las tablas del chat a partir de esta versión
	public static final int databaseVersion = 2;

	public static final String URL_CHECK_VERSION = API + "check_version";
	public static final String URL_GET_SMS_TEMPLATE = API + "sms_template";
	public static final String URL_GET_PREFIX = API + "prefix";
	public static final String URL_USER_CREATE = API + "user_create";
	public static final String URL_USER_VALIDATE = API + "user_validate";
	public static final String URL_SYNC_USERS = API + "sync_users";
	public static final String URL_PHONE_CALL = API + "phone_call";
	public static final String URL_GET_CALL_STATUS = API + "call_status";
	public static final String URL_GET_LAST_CALLS = API + "last_calls";
	public static final String URL_MULTICALL = API + "multicall";
	public static final String URL_GET_MULTICALL = API + "get_multicall";
	public static final String URL_MULTICALL_STATUS = API + "multicall_status";
	public static final String URL_UPDATE_SIP_VOLUME = API + "sip_volume";
	public static final String URL_GET_REMAINING = API + "remaining";
	public static final String URL_GET_PRODUCTS_PURCHASED = API + "products_purchased";
	public static final String URL_CHAT_PUSH = API + "chat_push";

	// Servidor FTP de las imágenes del chat (puerto 21)
	public static final String FTPpathserver = HOST;
	public static final String FTPusername = "valrevio";
	public static final String FTPpassword = "valrevio";
}
