/*
 * Stand-in for the Google Mobile Ads service, which is not rebuilt here: no ad is ever loaded or
 * shown, so the app goes its ad-free way. Only the members that the app calls.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClosed() {
	}
}
