/*
 * Stand-in for the Google Analytics service, which is not rebuilt here: nothing is recorded or
 * sent anywhere. Only the members that the app calls.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static final GoogleAnalytics instance = new GoogleAnalytics();

	public static GoogleAnalytics getInstance(Context context) {
		return instance;
	}

	public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker();
	}
}
