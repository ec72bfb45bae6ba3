/*
 * Records the device's position once per start of the service. onCreate registers a listener for
 * the GPS provider, the network provider or both, depending on which are enabled, each asking for
 * updates every 300000 ms with no minimum distance. The first fix that reaches a listener is saved
 * as a row in the Posiciones SQLite table and as the latest longitude, latitude and time in the
 * "app_data" preferences, and then the listener stops the service. A background thread started in
 * onCreate stops the service after the same 300000 ms if no fix arrives. onDestroy interrupts that
 * thread and unregisters both listeners, and onBind returns null, so the service is only started,
 * never bound.
 */
package com.valrevio.zero;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.core.CommonURLs;
import com.database.DatabaseHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GPSLoggerService extends Service {
	private static final String TAG = "GPSLoggerService";
	/**
	 * Serves both as the minimum time between updates and as the watcher's timeout, so changing it
	 * changes both.
	 */
	private static final int LOCATION_INTERVAL = 300000;  // 5 minutos
	/**
	 * Zero means updates are not filtered by how far the device has moved.
	 */
	private static final float LOCATION_DISTANCE = 0;
	private LocationManager mLocationManager = null;
	private Thread watcher;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		if (mLocationManager == null) {
			mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		}

		// SI EL GPS ESTÁ INACTIVO Y LA RED ESTÁ ACTIVA, SOLO PILLO LA RED
		if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			// Index 1 is the network listener, following the order of mLocationListeners.
			try {
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE, mLocationListeners[1]);
			} catch (java.lang.SecurityException ex) {
				// A SecurityException, raised when location permission is missing, is only logged;
				// the watcher thread still stops the service later.
				Log.i(TAG, "fail to request location update, ignore", ex);
			} catch (IllegalArgumentException ex) {
				Log.d(TAG, "network provider does not exist, " + ex.getMessage());
			}
			// SI EL GPS ESTÁ ACTIVO Y LA RED ESTÁ INACTIVA, SOLO PILLO EL GPS
		} else if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			try {
				// Index 0 is the GPS listener.
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE, mLocationListeners[0]);
			} catch (java.lang.SecurityException ex) {
				Log.i(TAG, "fail to request location update, ignore", ex);
			} catch (IllegalArgumentException ex) {
				Log.d(TAG, "gps provider does not exist " + ex.getMessage());
			}
		} else {
			// Reached when both providers are enabled or both are disabled; both listeners are
			// registered, and whichever fix comes first ends the service.
			try {
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE, mLocationListeners[1]);
			} catch (java.lang.SecurityException ex) {
				Log.i(TAG, "fail to request location update, ignore", ex);
			} catch (IllegalArgumentException ex) {
				Log.d(TAG, "network provider does not exist, " + ex.getMessage());
			}
			try {
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE, mLocationListeners[0]);
			} catch (java.lang.SecurityException ex) {
				Log.i(TAG, "fail to request location update, ignore", ex);
			} catch (IllegalArgumentException ex) {
				Log.d(TAG, "gps provider does not exist " + ex.getMessage());
			}
		}
		
        // The watcher stops the service even if no fix ever arrives. onDestroy interrupts it, so
        // it never stops a later start of the service.
        Thread t = new Thread() {
            public void run() {

                try {
                    Thread.sleep(LOCATION_INTERVAL); // Espera 5 minutos y para el servicio.

                    Intent intent = new Intent(getApplicationContext(), GPSLoggerService.class);
                    stopService(intent); 

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                	e.printStackTrace();
                }
            }
        };
        t.start();
        watcher = t;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// onCreate always sets watcher first. Interrupting it makes its sleep throw
		// InterruptedException, which is only printed, so run returns without calling stopService.
		watcher.interrupt();
		if (mLocationManager != null) {
			// Both listeners are removed whether or not they were registered; a failure for one is
			// logged and the loop goes on to the other.
			for (int i = 0; i < mLocationListeners.length; i++) {
			try {
				  mLocationManager.removeUpdates(mLocationListeners[i]);
				} catch (Exception ex) {
				   Log.i(TAG, "fail to remove location listners, ignore", ex);
				}
			}
		}
	}

	/**
	 * An inner class, so it can call the service's getSharedPreferences, stopService and
	 * insertGPScoord. It writes the platform interface's full name to avoid clashing with its own
	 * name.
	 */
	private class LocationListener implements android.location.LocationListener {
		Location mLastLocation;
		
		public LocationListener(String provider) {
			mLastLocation = new Location(provider);
		}

		@Override
		@SuppressLint("SimpleDateFormat")
		public void onLocationChanged(Location location) {
			// Copies each fix into the Location created for this provider.
			mLastLocation.set(location);
			String longitud = String.valueOf(location.getLongitude());
			String latitud = String.valueOf(location.getLatitude());

			/**** GUARDO EN LA TABLA POSICIONES (SQLITE) ****/
			if ((longitud != null) && (latitud != null) && (!longitud.trim().equals("")) && (!latitud.trim().equals("")) && !longitud.trim().equals("null") && !latitud.trim().equals("null")) {
				// The strings come from String.valueOf on doubles, so a fix at -3.7038, 40.4168 is
				// stored as "-3.7038" and "40.4168".
				insertGPScoord(longitud, latitud);
			}

			
			// GUARDAR LONGITUD, LATITUD Y HORA EN SHAREDPREFERENCES
			Date date = new Date();
			// Uses the same pattern as insertGPScoord, so the stored time and the table row share
			// one format.
			DateFormat hourdateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String hora = hourdateFormat.format(date);

			SharedPreferences settings = getSharedPreferences("app_data", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("GPSlongitud", longitud);
			editor.putString("GPSlatitud", latitud);
			editor.putString("GPShora", hora);
			// SAVE VARIABLES TO MEMORY
			editor.commit();
			
			try {
				// Waits one second, then stops the service; the stop leads to onDestroy, which
				// unregisters both listeners so later fixes are not recorded.
				Thread.sleep(1000);
				Intent intent = new Intent(getApplicationContext(), GPSLoggerService.class);
				stopService(intent); 
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	/**
	 * A field initializer, so the array exists before onCreate registers its entries; index 0 must
	 * stay GPS and index 1 network.
	 */
	LocationListener[] mLocationListeners = new LocationListener[] { new LocationListener(LocationManager.GPS_PROVIDER), new LocationListener(LocationManager.NETWORK_PROVIDER) };

	/**** GUARDA LA POSICION GPS EN SQLITE ****/
	@SuppressLint("SimpleDateFormat")
	public void insertGPScoord(String longitud, String latitud) {
		try {
			Date date = new Date();
			DateFormat hourdateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			// Opens a new helper on every insert; the database is closed again after the row is
			// written.
			DatabaseHelper usdbh = new DatabaseHelper(getBaseContext(), "DBValreVio", null, CommonURLs.databaseVersion);
			SQLiteDatabase db = usdbh.getWritableDatabase();
			if (db != null) { // Si la DB se ha abierto correctamente..
				String hora = hourdateFormat.format(date);
				ContentValues nuevoRegistro = new ContentValues();
				nuevoRegistro.put("longitud", longitud);
				nuevoRegistro.put("latitud", latitud);
				nuevoRegistro.put("hora", hora);
				db.insert("Posiciones", null, nuevoRegistro); // Se inserta en la tabla Posiciones.
			}
			db.close();
		} catch (Exception e) {
			// Any failure is printed and swallowed, so onLocationChanged still writes the
			// preferences and stops the service.
			e.printStackTrace();
		}
	}

}
