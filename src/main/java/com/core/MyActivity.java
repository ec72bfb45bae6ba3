/*
 * Abstract base for the app's screens. onCreate inflates the subclass layout and looks up the
 * shared progress and form views. onResume starts the GPS service when either static flag asks for
 * it. Helpers such as md5, quitaEspacios and the latency check are reachable from every subclass,
 * and static fields carry user lists and flags between screens.
 */
package com.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valrevio.chat.ChatRooms;
import com.valrevio.zero.GPSLoggerService;
import com.valrevio.zero.R;

import edu.mit.mobile.android.imagecache.ImageCache;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Base de todas las pantallas: el layout de getLayoutResourceId(), la vista de progreso y los
 * datos que comparten.
 */
public abstract class MyActivity extends Activity {

	// Listas de usuarios ValreVio (JSON) que guarda la sincronización de contactos
	public static String ValreVioUsersList = "";
	public static String ValrevioUsersMulticall = "";

	// Piden una nueva posición GPS la próxima vez que se muestre una pantalla
	public static boolean reloadGPS = false;
	/**
	 * Either flag set to true makes the next onResume of any screen start GPSLoggerService once.
	 */
	public static boolean reloadGPSfromPhoneActivity = false;

	public static boolean launchInBackground = false;

	/**
	 * Static fallback used by getContext, refreshed on every onCreate with the application
	 * context.
	 */
	private static Context appContext;

	protected ImageCache mCache;

	public View mLoginFormView;
	public View mLoginStatusView;
	public TextView mLoginTextView;

	protected abstract int getLayoutResourceId();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = getApplicationContext();
		setContentView(getLayoutResourceId());
		// Any of these three views may be null when the layout has no such id, which is why
		// showProgress checks before using them.
		mLoginFormView = findViewById(R.id.login_form);
		mLoginStatusView = findViewById(R.id.login_status);
		mLoginTextView = (TextView) findViewById(R.id.login_status_message);
		mCache = ImageCache.getInstance(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both flags are cleared before the service is started, so later resumes do not start it
		// again until a flag is set anew.
		if (reloadGPS || reloadGPSfromPhoneActivity) {
			reloadGPS = false;
			reloadGPSfromPhoneActivity = false;
			startService(new Intent(this, GPSLoggerService.class));
		}
	}

	/** Muestra la vista de estado en lugar del formulario, o al revés. */
	public boolean showProgress(final boolean show) {
		if (mLoginStatusView != null)
			mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
		if (mLoginFormView != null)
			mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		// Always returns false, whichever way the views were switched.
		return false;
	}

	public void show_error(String msg) {
		Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
	}

	/** The activity itself, or the application's context for an activity that was never started. */
	public Context getContext() {
		// getBaseContext is null until the activity is attached, and in that case the last stored
		// application context is used instead.
		return getBaseContext() != null ? this : appContext;
	}

	public static String md5(String s) {
		return MyDWAvatarAsyncTask.md5(s);
	}

	/** Quita espacios y guiones, como ChatRooms.quitaEspaciosnoMyActivity. */
	public static String quitaEspacios(String texto) {
		return ChatRooms.MyNotificationReceiver.quitaEspaciosnoMyActivity(texto);
	}

	/**
	 * Tres pruebas de alcance al servidor de 2000 ms cada una; se llama por SIP solo si la segunda
	 * y la tercera lo alcanzan en menos de 101 ms.
	 */
	public boolean calculateLatency() {
		String host = CommonURLs.HOST;
		int timeOut = 2000;
		boolean latency1 = false;
		boolean latency2 = false;
		// Runs three probes, i = 0, 1 and 2, and only the last two count. For example, times of
		// 350, 80 and 95 ms give true, while 80, 120 and 60 ms give false.
		for (int i = 0; i <= 2; i++) {
			long BeforeTime = System.currentTimeMillis();
			boolean reachable = false;
			try {
				reachable = InetAddress.getByName(host).isReachable(timeOut);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The elapsed time includes the host-name lookup as well as the reachability probe.
			long TimeDifference = System.currentTimeMillis() - BeforeTime;
			Log.d("Latency Data", "Time[" + i + "]= " + TimeDifference);
			if (i == 1)
				latency1 = reachable && TimeDifference < 101;
			if (i == 2)
				latency2 = reachable && TimeDifference < 101;
		}
		return latency1 && latency2;
	}
}
