/*
 * Stand-in for the Google Mobile Ads service, which is not rebuilt here: no ad is ever loaded or
 * shown, so the app goes its ad-free way. Only the members that the app calls.
 */
package com.google.android.gms.ads;

public class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "EMULATOR";

	private AdRequest() {
	}

	public static class Builder {
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
