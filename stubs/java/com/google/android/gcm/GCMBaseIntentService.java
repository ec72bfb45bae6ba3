/* Stand-in for Google Cloud Messaging's client library (not served by any registry): only the members the app calls. */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/** Hands registrations and pushes to the app's callbacks. */
public abstract class GCMBaseIntentService extends IntentService {

	/**
	 * senderIds are ignored here; the real service keeps them so it can register again.
	 */
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
			String id = intent.getStringExtra("registration_id");
			// Every error goes straight to onError here, and onUnregistered is never called; the
			// real service retries SERVICE_NOT_AVAILABLE through onRecoverableError and reports
			// unregistration.
			if (id == null) {
				onError(context, intent.getStringExtra("error"));
				return;
			}
			GCMRegistrar.prefs(context).edit().putString("regId", id).commit();
			onRegistered(context, id);
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type")))
				onDeletedMessages(context, intent.getIntExtra("total_deleted", 0));
			else
				onMessage(context, intent);
		}
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}
}
