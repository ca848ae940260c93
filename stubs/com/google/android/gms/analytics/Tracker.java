/*
 * Stand-in for the Google Analytics service, which is not rebuilt here: nothing is recorded or
 * sent anywhere. Only the members that the app calls.
 */
package com.google.android.gms.analytics;

public class Tracker {
	public void enableExceptionReporting(boolean enable) {
	}

	public void enableAdvertisingIdCollection(boolean enable) {
	}

	public void enableAutoActivityTracking(boolean enable) {
	}
}
