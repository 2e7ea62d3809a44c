/*
 * Connects the native game engine to Android services. onCreate reads the app's version, sets up
 * NativeFunctions, the localization tables and PSGN, tells the engine that PSGN is ready, and then
 * wires up the event manager with this activity as its notifier. The engine calls the public
 * methods through NativeFunctions. Ad, offer and Beintoo calls go straight to their SDKs and
 * report back through NativeFunctions callbacks. Event-manager requests are queued on one
 * background thread, and their results come back through the SWEventManagerNotifier methods, which
 * forward them to the engine. The save loader reads either the gData preference or the server's
 * game profile and hands each stored cookie to the engine.
 */
package de.brireria.nosferatu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;

import com.beintoo.Beintoo;
import com.beintoo.wrappers.Player;
import com.chartboost.sdk.Chartboost;
import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.Utils;
import com.quabelia.psgn.server.PSGNConstServer;
import com.quabelia.psgn.server.PSGNPlayer;
import com.quabelia.psgn.server.PSGNServerUtils;
import com.revmob.RevMob;
import com.w3i.offerwall.W3iPublisher;

import de.brireria.functions.NativeFunctions;
import de.brireria.functions.SWEventManager;
import de.brireria.functions.SWEventManagerNotifier;
import de.brireria.functions.SWLocalizationManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The game's activity: starts the engine's Java side, PSGN and the event manager, and answers
 * NativeFunctions' calls.
 */
public class NosferatuAndroid extends Activity implements SWEventManagerNotifier {
	// PSGN billing item ids of the shop packs
	public static String QUABELIA_BIID_COINPACK_1 = "1001";
	public static String QUABELIA_BIID_COINPACK_2 = "1002";
	public static String QUABELIA_BIID_COINPACK_3 = "1003";
	public static String QUABELIA_BIID_COINPACK_4 = "1004";
	public static String QUABELIA_BIID_CHAR_1 = "1101";
	/** Key of the save's cookies, as quabeliaUploadUserCookie encodes them */
	private static final String COOKIE_KEY = "67059";

	/** 1 for the Amazon store build, 0 for Android Market */
	public int IAB_MODE = 0;
	/**
	 * versionCode and versionName from the package info; both keep their defaults (0 and null) if
	 * the lookup in onCreate throws.
	 */
	public int GAMEVERSION;
	public String gameVersion;
	public String fbId = "";
	public String fbName = "";
	public Player beintooPlayer = null;
	public SharedPreferences mPrefs;
	/**
	 * Maps a shop pack id to its coin amount, both as strings, filled from the event table's
	 * shop-pack reply; entries are only put and never removed, so packs missing from a later reply
	 * keep their old amounts.
	 */
	public Map<String, String> iabPacksAndCoins = new HashMap<String, String>();
	private SWEventManager eventManager = new SWEventManager();
	/**
	 * A single thread runs the event-manager requests one at a time, in the order the engine made
	 * them, and off the UI thread.
	 */
	private ExecutorService eventThread = Executors.newSingleThreadExecutor();
	/**
	 * Non-null only while the loading dialog is shown; it is read and written only inside
	 * runOnUiThread tasks, so start and stop never touch it at the same time.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPrefs = getSharedPreferences("Nosferatu", MODE_PRIVATE);
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			GAMEVERSION = info.versionCode;
			gameVersion = info.versionName;
		} catch (Exception e) {
			Log.d("Nosferatu", "No version: " + e);
		}
		// NativeFunctions and localization are set up before PSGN, and the engine hears
		// quabeliaPSGNDidInit only after PSGN.init has returned.
		NativeFunctions.Ini(this);
		SWLocalizationManager.Ini(this);
		PSGN.init(this, new ExampleBilling());
		NativeFunctions.quabeliaPSGNDidInit();
		// The event table's endpoint may be given with the start
		if (getIntent().hasExtra("SWAWS_ENDPOINT")) {
			eventManager.SWAWS_ENDPOINT = getIntent().getStringExtra("SWAWS_ENDPOINT");
		}
		// The endpoint override is applied before initWithNotifier, so the manager is set up with
		// the chosen endpoint.
		eventManager.initWithNotifier(this);
	}

	public boolean _isNetworkAvailable() {
		return Utils.isNetworkAvailable(this);
	}

	public void sendAsyncGetHttpRequest(String url) {
		PSGNServerUtils.asyncCurl(url);
	}

	/**
	 * Hands the save's cookies to the engine, from the server or from this device
	 */
	public boolean quabeliaDownloadPlayerData(boolean remote, boolean verifyDate) {
		// The local copy comes from the gData preference; a missing or malformed value becomes an
		// empty object, so local.optString("date") below yields an empty string.
		JSONObject local = toJSON(mPrefs.getString("gData", ""));
		// With remote, the profile is fetched from the URL that PSGNPlayer fills with its
		// variables; a failed or unparsable response also ends up as an empty object through
		// toJSON.
		JSONObject save = remote ? toJSON(Utils.curl(PSGNPlayer.getInstance().appendVariables(PSGNConstServer.LES_HOST + PSGNConstServer.GET_REMOTE_GAME_PROFILE))) : local;
		// No keys at all means there is nothing to restore, locally or remotely; the engine shows
		// its no-data window and receives no cookies.
		if (save.length() == 0) {
			NativeFunctions.showNoCloudDataFoundWindow();
			return false;
		}
		// Dates are compared as strings, which orders correctly for fixed-width digit stamps. For
		// example, a cloud date of 20000101000000 against a newer local date compares below zero,
		// so the older cloud save is refused and the engine shows its alert. A missing local date
		// is an empty string, so any cloud date passes.
		if (remote && verifyDate && save.optString("date").compareTo(local.optString("date")) < 0) {
			NativeFunctions.showCloudAlertWindow();
			return false;
		}
		@SuppressWarnings("unchecked")
		Iterator<String> keys = save.keys();
		// Every key except date must be a decimal cookie id, because Integer.parseInt throws on
		// anything else; each value is decoded with COOKIE_KEY before the engine gets it.
		while (keys.hasNext()) {
			String key = keys.next();
			if (!key.equals("date")) {
				NativeFunctions.quabeliaUserCookieDownloaded(Integer.parseInt(key), NativeFunctions.decodeStringWithKey(save.optString(key), COOKIE_KEY));
			}
		}
		// Sent after the loop, so the engine is told the save is loaded only once every cookie has
		// been handed over.
		NativeFunctions.savegameLoaded();
		return true;
	}

	/**
	 * Parses leniently: any failure, null or unparsable text included, yields an empty JSONObject
	 * instead of an exception, which callers detect with length() == 0.
	 */
	private static JSONObject toJSON(String json) {
		try {
			return new JSONObject(json);
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	// Progress indicator ***********************************************************
	public void startProgressIndicator() {
		runOnUiThread(new Runnable() {
			public void run() {
				// The guard means repeated starts show only one dialog, and this field is the only
				// handle that stopProgressIndicator can dismiss.
				if (progressDialog == null) {
					progressDialog = ProgressDialog.show(NosferatuAndroid.this, "", "Loading...", true);
				}
			}
		});
	}

	public void stopProgressIndicator() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					// Cleared so that a later start shows a fresh dialog instead of being blocked
					// by the guard.
					progressDialog = null;
				}
			}
		});
	}

	// w3i, RevMob, Chartboost ******************************************************
	private void showW3i(String screen) {
		// The engine is paused before the screen opens and resumed from the listener's closed
		// callback, so each close of a shown screen produces one resume.
		NativeFunctions.quabeliaPauseGameEngine();
		W3iPublisher.show(this, screen, new W3iPublisher.Listener() {
			public void closed(String screen) {
				NativeFunctions.quabeliaResumeGameEngine();
			}
		});
	}

	public void w3iOpenOfferWall() {
		showW3i("offerwall");
	}

	public void w3iOpenMoreGames() {
		showW3i("moregames");
	}

	public void w3iShowOfferAlert() {
		showW3i("offeralert");
	}

	public void w3iShowInterstitial() {
		showW3i("interstitial");
	}

	public void Revmob_showAd() {
		RevMob.showFullscreen(this, new RevMob.Listener() {
			public void adClicked() {
				NativeFunctions.RevmobDelegateOnRevmobAdClicked();
			}

			public void adDismissed() {
				NativeFunctions.RevmobDelegateOnRevmobAdDismissed();
			}

			public void adNotReceived(String reason) {
				NativeFunctions.RevmobDelegateOnRevmobAdNotReceived();
			}
		});
	}

	public void Chartboost_showAd() {
		Chartboost.showInterstitial(this, new Chartboost.Listener() {
			public void adClicked() {
				NativeFunctions.ChartboostDelegateOnChartboostAdClicked();
			}

			public void adDismissed() {
				NativeFunctions.ChartboostDelegateOnChartboostAdDismissed();
			}

			public void adNotReceived(String reason) {
				NativeFunctions.ChartboostDelegateOnChartboostAdNotReceived();
			}
		});
	}

	// Beintoo **********************************************************************
	public void Beintoo_startBeintoo() {
		// The returned player is kept on the activity; a null result is reported to the engine as
		// a failed login.
		beintooPlayer = Beintoo.start(this);
		NativeFunctions.BeintooPlayerLoggedIn(beintooPlayer != null);
	}

	public void Beintoo_reportScore(int score) {
		Beintoo.submitScore(score);
	}

	public void Beintoo_getReward() {
		Beintoo.getReward(this);
	}

	public void Beintoo_tryBeintoo() {
		Beintoo.tryBeintoo(this);
	}

	public void Beintoo_giveBedollars(int amount) {
		Beintoo.giveBedollars(amount);
	}

	public void Beintoo_requestAd() {
		Beintoo.requestAd(this);
	}

	// SW Event Manager: the table is read off the UI thread, in the engine's order *
	private void inBackground(Runnable task) {
		eventThread.execute(task);
	}

	public void SWEventManager_authenticateWithServer() {
		inBackground(new Runnable() {
			public void run() {
				eventManager.authenticateWithServer();
			}
		});
	}

	public void SWEventManager_getTeamHighscores() {
		inBackground(new Runnable() {
			public void run() {
				eventManager.getTeamHighscores();
			}
		});
	}

	public void SWEventManager_getMessage() {
		inBackground(new Runnable() {
			public void run() {
				eventManager.getMessage();
			}
		});
	}

	public void SWEventManager_getExternURL() {
		inBackground(new Runnable() {
			public void run() {
				eventManager.getExternURL();
			}
		});
	}

	public void SWEventManager_getShopPackAmounts() {
		inBackground(new Runnable() {
			public void run() {
				eventManager.getQuabeliaShopPackAmounts();
			}
		});
	}

	public void SWEventManager_addScoreToTeamA(final int score) {
		inBackground(new Runnable() {
			public void run() {
				eventManager.addValueToItemAttribute(score, eventManager.SWATTRIBUTE_TEAM_A);
			}
		});
	}

	public void SWEventManager_addScoreToTeamB(final int score) {
		inBackground(new Runnable() {
			public void run() {
				eventManager.addValueToItemAttribute(score, eventManager.SWATTRIBUTE_TEAM_B);
			}
		});
	}

	public void SWEventManager_setServerConnectIsEnabled(boolean isEnabled) {
		// Unlike the requests above, this is not queued on eventThread, so it does not wait behind
		// requests that are already pending.
		eventManager.isEnabled = isEnabled;
	}

	@Override
	public void eventManagerDidAuthenticateWithStatus(int status, JSONObject json) {
		// A null reply reaches the engine as an empty string, so the engine always receives a
		// String.
		NativeFunctions.SWEventManagerDidAuthenticateWithStatus(status, json == null ? "" : json.toString());
	}

	@Override
	public void eventManagerGatheredTeamScores(int status, long TeamARealScore, long TeamBRealScore) {
		// The long totals are handed to the engine as decimal strings.
		NativeFunctions.SWEventManagerGatheredTeamScores(status, String.valueOf(TeamARealScore), String.valueOf(TeamBRealScore));
	}

	@Override
	public void eventManagerGotURLString(String urlString) {
		NativeFunctions.SWEventManagerGotExternURL(urlString);
	}

	@Override
	public void eventManagerDidGetMessage(String message) {
		NativeFunctions.SWEventManagerDidGetMessage(message);
	}

	@Override
	public void eventManagerDidGetShopPackAmounts(JSONObject amountsJSON) {
		// A null reply leaves the pack amounts unchanged, but the engine is still told that the
		// shop has loaded.
		if (amountsJSON != null) {
			@SuppressWarnings("unchecked")
			Iterator<String> packs = amountsJSON.keys();
			while (packs.hasNext()) {
				String pack = packs.next();
				iabPacksAndCoins.put(pack, amountsJSON.optString(pack));
			}
		}
		NativeFunctions.quabeliaShopLoaded();
	}
}
