package com.flurry.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK: logs and keeps each event, with its parameters.
 */
public class FlurryAgent {
	/** Each event as "name" or "name {parameters}", in order */
	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	public static void logEvent(String eventName) {
		events.add(eventName);
		Log.d("Flurry", eventName);
	}

	public static void logEvent(String eventName, Map<String, String> parameters) {
		events.add(eventName + " " + parameters);
		Log.d("Flurry", eventName + " " + parameters);
	}
}
