/* Stand-in for Google Cloud Messaging's client library (not served by any registry): the receiver that passes pushes to the app's GCMIntentService. */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent).setComponent(GCMRegistrar.serviceOf(context));
		// No wake lock is taken here, unlike the real receiver, which holds one until the service
		// finishes.
		context.startService(service);
	}
}
