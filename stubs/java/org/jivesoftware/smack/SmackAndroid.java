/* Stand-in for Smack's Android glue (in no served Smack): only the member the app calls. */
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {
	private static SmackAndroid instance;

	private SmackAndroid() {
	}

	/**
	 * context is unused here; the real init also sets up Smack's DNS resolver and connectivity
	 * handling with it.
	 */
	public static synchronized SmackAndroid init(Context context) {
		if (instance == null)
			instance = new SmackAndroid();
		return instance;
	}
}
