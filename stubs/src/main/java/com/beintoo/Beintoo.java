package com.beintoo;

import android.app.Activity;
import android.util.Log;

import com.beintoo.wrappers.Player;
import com.beintoo.wrappers.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Beintoo rewards service (a sign-in service): start logs the device's owner
 * in as a fixed player; scores and bedollars are kept; no reward and no ad is ever available.
 */
public class Beintoo {
	/** Each call as "name [argument]", in order */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	private static void call(String call) {
		calls.add(call);
		Log.d("Beintoo", call);
	}

	public static Player start(Activity activity) {
		call("start");
		return new Player(new User("nightowl", "Nina Night", "DE"));
	}

	public static void submitScore(int score) {
		call("submitScore " + score);
	}

	/** Whether a reward was given: never */
	public static boolean getReward(Activity activity) {
		call("getReward");
		return false;
	}

	public static void tryBeintoo(Activity activity) {
		call("tryBeintoo");
	}

	public static void giveBedollars(int amount) {
		call("giveBedollars " + amount);
	}

	/** Whether an ad was shown: never */
	public static boolean requestAd(Activity activity) {
		call("requestAd");
		return false;
	}
}
