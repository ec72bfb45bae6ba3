/*
 * Follows one coordinates request. The broadcast starts GPSLoggerService, the service takes the
 * next network fix, stores it in preferences and in the Posiciones table, and then stops. GPS is
 * turned off and network location is turned on, so only the network provider can deliver the fix.
 */
package com.valrevio.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;

import com.core.CommonURLs;
import com.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	@Test
	public void coordinatesBroadcastLogsTheNextFixAndStops() {
		Device.setUp("es", "8934000001", false);
		LocationManager lm = (LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

		Device.app().sendBroadcast(new Intent("sendBDcoordenates"));
		// A condition that is already true skips the loop, so this only idles the looper once and
		// lets the broadcast receiver run.
		Device.waitFor(() -> true);
		Intent start = shadowOf(Device.app()).getNextStartedService();
		assertEquals(GPSLoggerService.class.getName(), start.getComponent().getClassName());
		// The service is driven by hand with flags 0 and start id 1, as the platform would start
		// it.
		Robolectric.buildService(GPSLoggerService.class, start).create().startCommand(0, 1);

		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(40.4168);
		fix.setLongitude(-3.7038);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		// The service has logged the fix by the time it stops.
		Device.waitFor(() -> shadowOf(Device.app()).getNextStoppedService() != null);

		SharedPreferences prefs = Device.app().getSharedPreferences("app_data", 0);
		// Coordinates are stored as strings: -3.7038 becomes "-3.7038".
		assertEquals("-3.7038", prefs.getString("GPSlongitud", ""));
		assertEquals("40.4168", prefs.getString("GPSlatitud", ""));
		// The time is stored as a four-digit year, month, day, then hours, minutes and seconds in
		// 24-hour form.
		assertTrue(prefs.getString("GPShora", "").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// Opens the same database name and version the app uses, to count the logged rows.
		SQLiteDatabase db = new DatabaseHelper(Device.app(), "DBValreVio", null, CommonURLs.databaseVersion).getReadableDatabase();
		Cursor rows = db.rawQuery("SELECT * FROM Posiciones", null);
		// Exactly one row shows that the service logged one fix and did not keep logging.
		assertEquals(1, rows.getCount());
		rows.close();
	}
}
