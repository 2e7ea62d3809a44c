/*
 * Runs the player's social actions on one shared Facebook client. login reads the player's profile
 * and an FQL multi-query, which asks for the friends and for everyone who commented on or liked
 * posts in the player's stream, and hands both results to PSGNPlayer. updateStream posts the
 * chosen values to the player's feed, and massInvite opens the app request dialog. login and
 * updateStream go through withSession: it authorizes with stream publish and read permissions when
 * no session is valid, then runs the network work on a new thread. massInvite opens its dialog
 * directly, without that check.
 */
package com.quabelia.psgn.server.facebook;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.Facebook;
import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.PSGNConst;
import com.quabelia.psgn.Utils;
import com.quabelia.psgn.server.PSGNConstServer;
import com.quabelia.psgn.server.PSGNPlayer;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * PSGNFacebook.java
 * 
 * The Facebook actions: login (profile and friends to PSGNPlayer), stream posts and invites.
 *
 */
public class PSGNFacebook {
	
	/**
	 * Created lazily by getFacebook from the player's app id and kept in a static, so later
	 * isSessionValid checks ask the same client that authorize used.
	 */
	private static Facebook facebook = null;
	
	// Friends, and those who gave the player points by comments and likes
	private static final String FRIENDS_QUERY = "{"
		+ "\"friends\": \"SELECT uid, name, pic_square FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = me())\","
		+ "\"points_comments\": \"SELECT fromid FROM comment WHERE post_id IN (SELECT post_id FROM stream WHERE source_id = me())\","
		+ "\"points_likes\": \"SELECT user_id FROM like WHERE post_id IN (SELECT post_id FROM stream WHERE source_id = me())\"}";
	
	/**
	 * Not synchronized, and the first call fixes the app id, so PSGNPlayer must already hold it
	 * when any Facebook action first runs.
	 */
	private static Facebook getFacebook() {
		if (facebook == null) {
			facebook = new Facebook(PSGNPlayer.getInstance().getFbAppId());
		}
		return facebook;
	}
	
	/**
	 * Logs in when there is no session, then runs the task off the UI thread
	 */
	private static void withSession(Activity activity, final Runnable task) {
		// Even with a valid session the task gets its own thread, because the client's request
		// calls block on the network.
		if (getFacebook().isSessionValid()) {
			new Thread(task).start();
			return;
		}
		getFacebook().authorize(activity, new String[] { "publish_stream", "read_stream" }, new Facebook.DialogListener() {
			public void onComplete(Bundle values) {
				new Thread(task).start();
			}
			
			// A failed login only logs: the task is dropped and no result reaches the game.
			public void onError(String error) {
				Utils.log("Facebook login failed: " + error);
			}
		});
	}
	
	/**
	 * Hands the user to PSGNPlayer.updateProfile and the friends to updateFriends
	 */
	public static void login(HashMap<String, Object> values) {
		withSession((Activity) values.get(PSGNConst.HASH_VALUES_ACTIVITY), new Runnable() {
			public void run() {
				try {
					// The profile is read first, then the friends; an exception in either skips
					// the rest, so a failed profile request leaves the friends untouched too.
					PSGNPlayer.getInstance().updateProfile(new JSONObject(getFacebook().request("me", new Bundle(), "GET")));
					Bundle query = new Bundle();
					query.putString("q", FRIENDS_QUERY);
					// The data array of the multi-query answer goes to updateFriends as it is,
					// without parsing.
					JSONArray friend_data = new JSONObject(getFacebook().request("fql", query, "GET")).getJSONArray("data");
					PSGNPlayer.getInstance().updateFriends(friend_data);
				} catch (Exception e) {
					if (PSGN.getProperties().has("GXDEBUG")) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * Posts link, name, description, picture and caption to the player's stream
	 */
	public static void updateStream(HashMap<String, Object> values) {
		final Bundle post = new Bundle();
		String[] keys = { PSGNConst.HASH_VALUES_FACEBOOK_STREAM_LINK, PSGNConst.HASH_VALUES_FACEBOOK_STREAM_NAME, PSGNConst.HASH_VALUES_FACEBOOK_STREAM_DESCRIPTION,
				PSGNConst.HASH_VALUES_FACEBOOK_STREAM_PICTURE, PSGNConst.HASH_VALUES_FACEBOOK_STREAM_CAPTION };
		// Only keys that hold a non-null value go into the post, and the PSGNConst key strings
		// themselves serve as the feed parameter names.
		for (String key : keys) {
			if (values.get(key) != null) {
				post.putString(key, values.get(key).toString());
			}
		}
		withSession((Activity) values.get(PSGNConst.HASH_VALUES_ACTIVITY), new Runnable() {
			public void run() {
				try {
					// The reply is only logged, and nothing tells the game whether the post
					// succeeded.
					Utils.log("Stream: " + getFacebook().request("me/feed", post, "POST"));
				} catch (Exception e) {
					if (PSGN.getProperties().has("GXDEBUG")) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * Opens the request dialog for inviting friends
	 */
	public static void massInvite(HashMap<String, Object> values) {
		Bundle params = new Bundle();
		if (values.containsKey(PSGNConstServer.HASH_VALUES_MESSAGE)) {
			params.putString("message", values.get(PSGNConstServer.HASH_VALUES_MESSAGE).toString());
		}
		// The listener only logs, so the game learns nothing about how many invites went out.
		getFacebook().dialog((Activity) values.get(PSGNConst.HASH_VALUES_ACTIVITY), "apprequests", params, new Facebook.DialogListener() {
			public void onComplete(Bundle result) {
				Utils.log("Invites sent: " + result);
			}
			
			public void onError(String error) {
				Utils.log("Invites failed: " + error);
			}
		});
	}
}
