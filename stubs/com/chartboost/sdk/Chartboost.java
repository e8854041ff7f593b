// Stand-in for the ad service (not available here): caches and shows no ads.
package com.chartboost.sdk;

import android.app.Activity;

public class Chartboost {
	private static final Chartboost INSTANCE = new Chartboost();

	public static Chartboost sharedChartboost() {
		return INSTANCE;
	}

	public void onCreate(Activity activity, String appId, String appSignature, Object delegate) {
	}

	public void cacheInterstitial() {
	}

	public void showInterstitial() {
	}

	public void onStart(Activity activity) {
	}

	public void onStop(Activity activity) {
	}

	public void onDestroy(Activity activity) {
	}

	/** No ad is ever shown, so the back key is never taken. */
	public boolean onBackPressed() {
		return false;
	}
}
