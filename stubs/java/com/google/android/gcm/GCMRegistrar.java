/*
 * Stand-in for Google Cloud Messaging's client library (not served by any registry): only the
 * members the app calls. register() hands a new registration id to the app's GCMIntentService.
 */
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	static final String PREFS = "com.google.android.gcm";
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private GCMRegistrar() {
	}

	/**
	 * Empty in this stub; the real checkDevice throws when the device lacks the Google services
	 * framework.
	 */
	public static void checkDevice(Context context) {
	}

	/** Throws when the manifest lacks the app's GCMIntentService. */
	public static void checkManifest(Context context) {
		Intent probe = new Intent(ACTION_REGISTRATION).setComponent(serviceOf(context));
		if (context.getPackageManager().resolveService(probe, 0) == null)
			throw new IllegalStateException("no GCMIntentService in the manifest of " + context.getPackageName());
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString("regId", "");
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean("onServer", false);
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(ACTION_REGISTRATION).setComponent(serviceOf(context));
		// The id is made up on the device, so no request goes to the server that the real register
		// contacts.
		intent.putExtra("registration_id", "gcm-" + UUID.randomUUID());
		context.startService(intent);
	}

	static ComponentName serviceOf(Context context) {
		return new ComponentName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
	}

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
