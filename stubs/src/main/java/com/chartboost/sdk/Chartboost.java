package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Chartboost ad network: no ad is ever available.
 */
public class Chartboost {
	public interface Listener {
		void adClicked();
		void adDismissed();
		void adNotReceived(String reason);
	}

	public static int requests = 0;

	public static void showInterstitial(Activity activity, Listener listener) {
		requests++;
		Log.d("Chartboost", "no ad");
		listener.adNotReceived("No ad available");
	}
}
