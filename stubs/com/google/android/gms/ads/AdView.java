/*
 * Stand-in for the Google Mobile Ads service, which is not rebuilt here: no ad is ever loaded or
 * shown, so the app goes its ad-free way. Only the members that the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest adRequest) {
	}
}
