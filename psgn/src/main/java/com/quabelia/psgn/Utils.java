package com.quabelia.psgn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * 
 * Utils.java
 * 
 * Logging, hashing and plain HTTP for the SDK.
 *
 */
public class Utils {

	public static void log(String message) {
		Log.d("PSGN", message);
	}
	
	/**
	 * Lower-case hex SHA-1 of the text
	 */
	public static String sha1(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			StringBuilder hex = new StringBuilder();
			for (byte b : md.digest(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			if (PSGN.getProperties().has("GXDEBUG")) {
				e.printStackTrace();
			}
			return "";
		}
	}
	
	/**
	 * GETs the url (spaces escaped, as Android's client does), returns the body or "" on failure
	 */
	public static String curl(String url) {
		log("curl " + url);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
			return read(connection.getInputStream());
		} catch (Exception e) {
			if (PSGN.getProperties().has("GXDEBUG")) {
				e.printStackTrace();
			}
			return "";
		}
	}
	
	public static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toString("UTF-8");
	}
	
	/**
	 * Copies the stream to the output, closing both
	 */
	public static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		out.close();
	}
	
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
	
	/**
	 * An instance of the named class, from the context's class loader
	 */
	public static Object loadClass(String class_name, String tag, Context context) throws Exception {
		Log.d(tag, "Loading " + class_name);
		return Class.forName(class_name, true, context.getClassLoader()).newInstance();
	}
}
