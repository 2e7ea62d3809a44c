/*
 * Imitates the Facebook SDK class with canned answers and no network.
 */
package com.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.psgn.PSGNServer;

/**
 * Stand-in for Facebook (a sign-in service): logs in the user of facebook/user.json and answers
 * the Graph paths "me" (that user's profile) and "fql" (each named query of a multiquery with
 * that file's result set of the name); keeps the posts to "me/feed" and the requests of the
 * "apprequests" dialog.
 */
public class Facebook {
	public interface DialogListener {
		void onComplete(Bundle values);
		void onError(String error);
	}

	public static final List<Bundle> posts = Collections.synchronizedList(new ArrayList<Bundle>());
	public static final List<Bundle> requests = Collections.synchronizedList(new ArrayList<Bundle>());
	private final String appId;
	private String accessToken = null;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/**
	 * Completes at once with a made-up token and ignores the activity and permissions, where the
	 * SDK opens a login dialog.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = appId + ":" + System.currentTimeMillis();
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		Log.d("Facebook", "logged in for app " + appId);
		listener.onComplete(values);
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	/**
	 * Answers from the user.json resource instead of calling the Graph API.
	 */
	public String request(String graphPath, Bundle params, String httpMethod) throws Exception {
		if (!isSessionValid()) {
			return "{\"error\": {\"message\": \"not logged in\"}}";
		}
		JSONObject user = new JSONObject(new String(PSGNServer.read(Facebook.class.getResourceAsStream("/facebook/user.json")), "UTF-8"));
		if (graphPath.equals("me")) {
			return user.getJSONObject("me").toString();
		}
		if (graphPath.equals("fql")) {
			JSONArray results = new JSONArray();
			JSONObject queries = new JSONObject(params.getString("q"));
			@SuppressWarnings("unchecked")
			Iterator<String> names = queries.keys();
			while (names.hasNext()) {
				String name = names.next();
				JSONArray set = user.getJSONObject("fql").optJSONArray(name);
				results.put(new JSONObject().put("name", name).put("fql_result_set", set == null ? new JSONArray() : set));
			}
			return new JSONObject().put("data", results).toString();
		}
		if (graphPath.equals("me/feed") && "POST".equals(httpMethod)) {
			posts.add(params);
			Log.d("Facebook", "posted " + params);
			return "{\"id\": \"500_" + posts.size() + "\"}";
		}
		return "{\"error\": {\"message\": \"unknown path " + graphPath + "\"}}";
	}

	public void dialog(Activity activity, String action, Bundle params, DialogListener listener) {
		if (action.equals("apprequests")) {
			requests.add(params);
			Bundle values = new Bundle();
			values.putString("request", String.valueOf(requests.size()));
			listener.onComplete(values);
		} else {
			listener.onError("unknown dialog " + action);
		}
	}
}
