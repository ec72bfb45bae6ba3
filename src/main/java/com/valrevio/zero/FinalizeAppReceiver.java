package com.valrevio.zero;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Any broadcast delivered here starts GPSLoggerService; a failure to start it is only logged.
 */
public class FinalizeAppReceiver extends BroadcastReceiver {
	public FinalizeAppReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		try {
			Intent serviceintent = new Intent(context,
					GPSLoggerService.class);
			context.startService(serviceintent);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
