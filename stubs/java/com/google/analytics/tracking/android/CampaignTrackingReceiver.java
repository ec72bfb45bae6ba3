/* Stand-in for Google Analytics v2 (not served by any registry): only the members the app calls; it reports nothing. */
package com.google.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
	/**
	 * Empty in this stub, so the install referrer is dropped; the real receiver stores it for
	 * campaign reports.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
