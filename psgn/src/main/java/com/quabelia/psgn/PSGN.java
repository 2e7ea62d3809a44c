/*
 * Static facade of the SDK. init stores the activity and billing interface, loads properties,
 * binds billing and restores the cached script. A background thread then fetches the server config
 * when PSGNPlayer asks for it and finally sets ready. doAction looks the action up in the script
 * first and falls back to built-in dispatch only when no entry exists. systemAction routes
 * purchase outcomes back to the game's PSGNBillingInterface on the UI thread. All state is static,
 * so init must run before doAction or systemAction rely on activity.
 */
package com.quabelia.psgn;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.quabelia.psgn.android.BillingHelper;
import com.quabelia.psgn.server.PSGNActions;
import com.quabelia.psgn.server.PSGNBilling;
import com.quabelia.psgn.server.PSGNConstServer;
import com.quabelia.psgn.server.PSGNIcon;
import com.quabelia.psgn.server.PSGNPlayer;
import com.quabelia.psgn.server.PSGNServerUtils;
import com.quabelia.psgn.server.facebook.PSGNFacebook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * PSGN.java
 * 
 * The SDK's entry point: start, properties, actions and data for the game.
 *
 */
public class PSGN {
	
	private static final String PROPERTY_PREFS = "com.quabelia.psgn.Properties";
	/**
	 * Null means not yet loaded. getProperties(Context) fills it once and later calls return the
	 * same object.
	 */
	private static JSONObject properties = null;
	/**
	 * Maps action names to script entries. init replaces it from the cached copy, loadConfig
	 * replaces it on a background thread, and doAction reads it.
	 */
	private static JSONObject script = new JSONObject();
	private static Activity activity;
	private static PSGNBillingInterface billingInterface;
	/**
	 * Set by init's thread after the config step whether loading worked or not, since loadConfig
	 * catches its own failures.
	 */
	private static boolean ready = false;

	/**
	 * Starts the SDK for the game's activity
	 */
	public static void init(Activity current_activity, PSGNBillingInterface billing_interface) {
		activity = current_activity;
		billingInterface = billing_interface;
		final Context context = current_activity.getApplicationContext();
		// Loaded first so that later lookups of TEST_MODE and GXDEBUG through getProperties() see
		// the file rather than an empty object.
		getProperties(context);
		PSGNPlayer.getInstance().setApplicationContext(context);
		BillingHelper.instantiateHelper(context);
		try {
			// The script loadConfig last saved, so actions can use it before the network answers;
			// unparseable text falls back to an empty script.
			script = new JSONObject(context.getSharedPreferences(PSGNConstServer.CONFIG_PREFS, 0).getString(PSGNConstServer.CONFIG_SETTINGS, "{}"));
		} catch (Exception e) {
			script = new JSONObject();
		}
		new Thread(new Runnable() {
			public void run() {
				// The download runs off the caller's thread. When no config is needed, the cached
				// script stays in use.
				if (PSGNPlayer.getInstance().needsConfig()) {
					loadConfig(context);
				}
				ready = true;
				Utils.log("PSGN ready");
			}
		}).start();
	}
	
	public static boolean isPSGNReady() {
		return ready;
	}
	
	/**
	 * Reads the script and the assets from the server, downloading each asset whose version changed
	 */
	private static void loadConfig(Context context) {
		try {
			// The URL is LES_HOST plus CONFIG_URL with PSGNPlayer's variables appended. curl
			// returns an empty string on failure, which JSONObject rejects, so the catch logs it
			// and the old script stays.
			JSONObject config = new JSONObject(Utils.curl(PSGNPlayer.getInstance().appendVariables(PSGNConstServer.LES_HOST + PSGNConstServer.CONFIG_URL)));
			if (config.has(PSGNConstServer.SCRIPT_TAG)) {
				script = config.getJSONObject(PSGNConstServer.SCRIPT_TAG);
				// The script is persisted together with the check time, so the next init starts
				// from it.
				context.getSharedPreferences(PSGNConstServer.CONFIG_PREFS, 0).edit()
					.putString(PSGNConstServer.CONFIG_SETTINGS, script.toString())
					.putLong(PSGNConstServer.LAST_CONFIG_CHECK, System.currentTimeMillis()).commit();
			}
			JSONArray assets = config.optJSONArray(PSGNConstServer.ASSET_TAG);
			SharedPreferences versions = context.getSharedPreferences(PSGNConstServer.ASSET_PREFS, 0);
			for (int i = 0; assets != null && i < assets.length(); i++) {
				JSONObject asset = assets.getJSONObject(i);
				String id = asset.getString(PSGNConstServer.ASSET_ID);
				String version = asset.optString(PSGNConstServer.ASSET_VERSION);
				// The stored version per asset id decides whether to download: a missing entry or
				// any different string triggers one, e.g. stored "3" against server "4". An asset
				// without a version reads as an empty string, which still differs from a missing
				// entry.
				if (!version.equals(versions.getString(id, null))) {
					// The path is the files directory concatenated directly with
					// ASSET_DESTINATION, so that value needs its own leading separator.
					download(asset.getString(PSGNConstServer.ASSET_URL), new File(context.getFilesDir() + asset.getString(PSGNConstServer.ASSET_DESTINATION)));
					// The version is saved only after the download returns. A failed download
					// throws and ends the loop, leaving later assets for the next load.
					versions.edit().putString(id, version).commit();
				}
			}
		} catch (Exception e) {
			Utils.log("No config: " + e);
		}
	}
	
	private static void download(String url, File destination) throws Exception {
		// Missing parent directories are created first; Utils.copy closes both streams.
		destination.getParentFile().mkdirs();
		Utils.copy(new URL(url).openStream(), new FileOutputStream(destination));
	}
	
	/**
	 * The properties, an empty object until getProperties(Context) has loaded them
	 */
	public static JSONObject getProperties() {
		// Before loading, each call returns a fresh empty object, so anything put into it is lost.
		return properties == null ? new JSONObject() : properties;
	}
	
	/**
	 * Loads the assets file psgn.properties once, with what setProperty saved over it
	 */
	public static synchronized JSONObject getProperties(Context context) {
		// synchronized so that concurrent first calls load only once.
		if (properties == null) {
			JSONObject loaded = new JSONObject();
			try {
				Properties file = new Properties();
				InputStream in = context.getAssets().open("psgn.properties");
				file.load(in);
				in.close();
				for (String key : file.stringPropertyNames()) {
					loaded.put(key, file.getProperty(key));
				}
			} catch (Exception e) {
				Utils.log("No psgn.properties");
			}
			try {
				// Saved preferences override file keys of the same name because they are put
				// afterwards.
				for (java.util.Map.Entry<String, ?> saved : context.getSharedPreferences(PROPERTY_PREFS, 0).getAll().entrySet()) {
					loaded.put(saved.getKey(), saved.getValue());
				}
			} catch (Exception e) {
				// Only loaded can be checked for GXDEBUG here, since properties is still null.
				if (loaded.has("GXDEBUG")) {
					e.printStackTrace();
				}
			}
			// Assigned even when both sources failed, so an empty object is cached and the file is
			// not read again.
			properties = loaded;
		}
		return properties;
	}
	
	public static void setProperty(String key, String value, Context context) {
		try {
			// The in-memory copy is updated too, so the change is visible without reloading.
			getProperties(context).put(key, value);
			context.getSharedPreferences(PROPERTY_PREFS, 0).edit().putString(key, value).commit();
		} catch (Exception e) {
			if (getProperties().has("GXDEBUG")) {
				e.printStackTrace();
			}
		}
	}
	
	public static void doAction(String action) {
		doAction(action, new HashMap<String, Object>());
	}
	
	/**
	 * Runs the server's script for the action, else the SDK's own
	 */
	public static void doAction(String action, HashMap<String, Object> values) {
		// The caller's map is changed in place. For score and achievement it is read later by a
		// worker thread.
		final HashMap<String, Object> final_values = values;
		values.put(PSGNConst.HASH_VALUES_ACTIVITY, activity);
		values.put(PSGNConst.HASH_VALUES_CONTEXT, PSGNPlayer.getInstance().getApplicationContext());
		// In test mode, every action is also reported through testMessage before it runs.
		if (getProperties().has("TEST_MODE")) {
			PSGNActions.testMessage(action, activity);
		}
		// A script entry wins over the built-in handling below. If its type matches neither known
		// type, nothing runs and the method still returns.
		JSONObject entry = script.optJSONObject(action);
		if (entry != null) {
			JSONObject entry_values = entry.optJSONObject(PSGNConstServer.SCRIPT_VALUES);
			// Script values are merged with the call's values; an entry without values merges with
			// an empty object.
			HashMap<String, Object> script_values = PSGNServerUtils.mergeValues(values, entry_values == null ? new JSONObject() : entry_values);
			String type = entry.optString(PSGNConstServer.SCRIPT_ACTION_TYPE);
			if (type.equals(PSGNConstServer.ActionTypes.STATIC_FUNCTION.name())) {
				PSGNActions.callStaticFunction(entry.optString(PSGNConstServer.SCRIPT_CLASS), entry.optString(PSGNConstServer.SCRIPT_METHOD), script_values, activity);
			} else if (type.equals(PSGNConstServer.ActionTypes.FUNCTION.name())) {
				PSGNActions.callFunction(entry.optString(PSGNConstServer.SCRIPT_CLASS), entry.optString(PSGNConstServer.SCRIPT_METHOD), script_values, activity);
			}
			return;
		}
		// Built-in actions. Score and achievement updates each run on a new thread; the icon,
		// billing, notification and PSGNFacebook calls run on the caller's thread.
		if (action.equals(PSGNConst.PSGN_ADD_LEADERBOARD_SCORE)) {
			new Thread(new Runnable() {
				public void run() {
					PSGNPlayer.getInstance().updateScore(final_values);
				}
			}).start();
		} else if (action.equals(PSGNConst.PSGN_ADD_ACHIEVEMENT)) {
			new Thread(new Runnable() {
				public void run() {
					PSGNPlayer.getInstance().updateAchievement(final_values);
				}
			}).start();
		} else if (action.equals(PSGNConst.PSGN_SHOW_ICON)) {
			PSGNIcon.getInstance().setup(activity);
			PSGNIcon.getInstance().showButton();
		} else if (action.equals(PSGNConst.PSGN_HIDE_ICON)) {
			PSGNIcon.getInstance().remove();
		} else if (action.equals(PSGNConst.PSGN_PURCHASE)) {
			PSGNBilling.billUser(values);
		} else if (action.equals(PSGNConst.PSGN_RESTORE_PURCHASES)) {
			PSGNBilling.restoreBilling(values);
		} else if (action.equals(PSGNConstServer.PSGNActions.PSGN_HANDLE_NOTIFICATION.name())) {
			PSGNActions.handlePush(values);
		} else if (action.equals(PSGNConst.PSGN_FACEBOOK_LOGIN)) {
			PSGNFacebook.login(values);
		} else if (action.equals(PSGNConst.PSGN_FACEBOOK_UPDATE_STREAM)) {
			PSGNFacebook.updateStream(values);
		} else if (action.equals(PSGNConst.PSGN_FACEBOOK_MASS_INVITE)) {
			PSGNFacebook.massInvite(values);
		} else {
			Utils.log("No action for " + action);
		}
	}
	
	/**
	 * Purchase results go to the game's billing interface on the UI thread; others are logged
	 */
	public static void systemAction(final String action, final HashMap<String, Object> values) {
		Utils.log("System action: " + action);
		// Only actions starting with PSGN_PURCHASE_ go further, and only once init has set a
		// billing interface; the rest are just logged.
		if (billingInterface == null || !action.startsWith("PSGN_PURCHASE_")) {
			return;
		}
		values.put(PSGNConst.HASH_VALUES_ACTIVITY, activity);
		// activity is the one given to init, and the callback runs on its UI thread. Prefixed
		// actions matching none of the four names are dropped.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (action.equals(PSGNConstServer.PSGNActions.PSGN_PURCHASE_COMPLETE.name())) {
					billingInterface.onSuccess(values);
				} else if (action.equals(PSGNConstServer.PSGNActions.PSGN_PURCHASE_FAIL.name())) {
					billingInterface.onFail(values);
				} else if (action.equals(PSGNConstServer.PSGNActions.PSGN_PURCHASE_CANCEL.name())) {
					billingInterface.onCancel(values);
				} else if (action.equals(PSGNConstServer.PSGNActions.PSGN_PURCHASE_RESTORED.name())) {
					billingInterface.onRestore(values);
				}
			}
		});
	}
	
	/**
	 * Hands the requested data to the handler
	 */
	public static void getData(String type, PSGNHandler handler) {
		// Only PSGN_PLAYER is answered, synchronously on the caller's thread; any other type gets
		// onFail with an empty map.
		HashMap<String, Object> values = new HashMap<String, Object>();
		if (type.equals(PSGNConst.PSGN_PLAYER)) {
			values.put(PSGNConst.HASH_VALUES_PLAYER_DATA, PSGNPlayer.getInstance().getSmallProfile());
			handler.onComplete(values);
		} else {
			handler.onFail(values);
		}
	}
	
	/**
	 * Stores the game's save and backs it up to the server
	 */
	public static void setGamePlayerData(JSONObject data) {
		// The save is stored locally first, so it is kept even when the upload below fails.
		PSGNPlayer.getInstance().setGamePlayerProfile(data);
		final List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("game_profile", data.toString()));
		new Thread(new Runnable() {
			public void run() {
				if (PSGNPlayer.getInstance().needsBackup()) {
					// The post runs only when PSGNPlayer reports a backup is needed, and backedUp
					// is recorded only when the answer is exactly "1".
					String response = PSGNServerUtils.post(PSGNPlayer.getInstance().appendVariables(PSGNConstServer.LES_HOST + PSGNConstServer.UPLOAD_REMOTE_GAME_PROFILE), pairs);
					if (response.equals("1")) {
						PSGNPlayer.getInstance().backedUp();
					}
				}
			}
		}).start();
	}
}
