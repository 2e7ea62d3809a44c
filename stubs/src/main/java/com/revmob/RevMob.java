package com.revmob;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the RevMob ad network: no ad is ever available.
 */
public class RevMob {
	public interface Listener {
		void adClicked();
		void adDismissed();
		void adNotReceived(String reason);
	}

	public static int requests = 0;

	public static void showFullscreen(Activity activity, Listener listener) {
		requests++;
		Log.d("RevMob", "no ad");
		listener.adNotReceived("No ad available");
	}
}
