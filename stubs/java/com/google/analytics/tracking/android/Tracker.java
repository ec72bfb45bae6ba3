/* Stand-in for Google Analytics v2 (not served by any registry): only the members the app calls; it reports nothing. */
package com.google.analytics.tracking.android;

public class Tracker {
}
