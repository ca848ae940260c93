/*
 * Stand-in for the Google Mobile Ads service, which is not rebuilt here: no ad is ever loaded or
 * shown, so the app goes its ad-free way. Only the members that the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest adRequest) {
	}

	/** No ad is ever loaded. */
	public boolean isLoaded() {
		return false;
	}

	public void setAdListener(AdListener adListener) {
	}

	/** With no ad loaded there is nothing to show. */
	public void show() {
	}
}
