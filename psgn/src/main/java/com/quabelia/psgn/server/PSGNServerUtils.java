package com.quabelia.psgn.server;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.Utils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * 
 * PSGNServerUtils.java
 * 
 * Network and value helpers for the PSGN Server.
 *
 */
public class PSGNServerUtils {

	/**
	 * Loads an image from an http or file url, null on failure
	 */
	public static Bitmap getImageBitmap(String url) {
		try {
			return BitmapFactory.decodeStream(new URL(url).openStream());
		} catch (Exception e) {
			Utils.log("No image at " + url);
			return null;
		}
	}
	
	/**
	 * GETs the url off the calling thread
	 */
	public static void asyncCurl(final String url) {
		new Thread(new Runnable() {
			public void run() {
				Utils.curl(url);
			}
		}).start();
	}
	
	/**
	 * A new map holding the values plus every key of the json
	 */
	public static HashMap<String, Object> mergeValues(HashMap<String, Object> values, JSONObject json) {
		HashMap<String, Object> merged = new HashMap<String, Object>(values);
		@SuppressWarnings("unchecked")
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			merged.put(key, json.opt(key));
		}
		return merged;
	}
	
	/**
	 * POSTs the pairs as a form, returns the body or "" on failure
	 */
	public static String post(String url, List<NameValuePair> pairs) {
		try {
			StringBuilder form = new StringBuilder();
			for (NameValuePair pair : pairs) {
				form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(pair.getName(), "UTF-8"))
					.append("=").append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			return Utils.read(connection.getInputStream());
		} catch (Exception e) {
			if (PSGN.getProperties().has("GXDEBUG")) {
				e.printStackTrace();
			}
			return "";
		}
	}
	
	public static int dpToPixels(int dp, Context context) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
