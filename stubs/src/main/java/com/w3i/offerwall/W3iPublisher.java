package com.w3i.offerwall;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the w3i offer network: no offer is ever available, so each screen asked for
 * closes at once.
 */
public class W3iPublisher {
	public interface Listener {
		void closed(String screen);
	}

	/** Each screen asked for ("offerwall", "moregames", "offeralert", "interstitial"), in order */
	public static final List<String> shown = Collections.synchronizedList(new ArrayList<String>());

	public static void show(Activity activity, String screen, Listener listener) {
		shown.add(screen);
		Log.d("w3i", "no offers for " + screen);
		listener.closed(screen);
	}
}
