/*
 * Drives the launcher activity the way a person opening the app would. Each hop builds the
 * activity named by the current intent and lets it run until it stops starting new screens. The
 * newest intent it started then feeds the next hop. The loop ends when a screen starts nothing or
 * after ten hops. The last screen's class, title and visible texts then go to standard output.
 */
package com.valrevio.zero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host: `stubs/start`, then `mvn test -Dtest=AppStart`. It plays a phone
 * (SIM ready in Spain, network up, permissions granted), launches the launcher activity, follows
 * the screens it opens against the stand-ins until it settles, and prints the screen it reached.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void run() throws Exception {
		Device.setUp("es", "8934000001", true);
		Intent intent = Device.app().getPackageManager().getLaunchIntentForPackage(Device.app().getPackageName());
		Activity screen = null;
		// The ten-hop cap keeps two screens that keep opening each other from looping forever.
		for (int hops = 0; intent != null && hops < 10; hops++) {
			screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
			intent = settle(screen);
		}
		System.out.println("=== Screen: " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
		System.out.print(Device.texts(screen.getWindow().getDecorView()));
	}

	/** Lets the screen work until it opens no more screens; returns the newest one it opened. */
	private Intent settle(Activity screen) throws InterruptedException {
		Intent newest = null;
		long quietSince = System.currentTimeMillis();
		// The window restarts whenever a new screen is started, so settling needs two quiet
		// seconds in a row. Polling every 50 ms means a screen that launches another at 1.9 s
		// keeps the loop going until about 3.9 s.
		while (System.currentTimeMillis() - quietSince < 2000) {
			shadowOf(Looper.getMainLooper()).idle();
			// Started screens come back newest first
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null) {
				newest = next;
				quietSince = System.currentTimeMillis();
			}
			// Drains the older starts queued behind the newest one, so a later pass doesn't report
			// them as new.
			while (shadowOf(screen).getNextStartedActivity() != null)
				;
			Thread.sleep(50);
		}
		return newest;
	}
}
