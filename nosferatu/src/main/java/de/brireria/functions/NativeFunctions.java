/*
 * Connects a native game engine with the Android activity. Its static entry points open intents,
 * log analytics events, talk to the PSGN service for social posts, leaderboards, purchases and
 * save data, and forward ad, event and progress calls to the host activity. The native
 * declarations let Java call back into the engine. Ini must run first, because nearly every method
 * reaches the host through thisActivity and most cast it to NosferatuAndroid. Save data builds up
 * in playerDataMap: each uploaded cookie is key-shifted and stored there, and cookie 50 stamps a
 * date and pushes the whole map to PSGN and to shared preferences.
 */
package de.brireria.functions;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.beintoo.wrappers.Player;
import com.flurry.android.FlurryAgent;
import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.PSGNConst;
import com.quabelia.psgn.PSGNHandler;

import de.brireria.nosferatu.NosferatuAndroid;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeFunctions {
	/**
	 * Host activity shared by every method; it stays null until Ini runs, and most callers cast it
	 * to NosferatuAndroid, so any other Activity type makes those calls throw ClassCastException.
	 */
	public static Activity thisActivity;
	/**
	 * Created in the static initializer, so it is bound to the Looper of whichever thread first
	 * loads this class, and runnables posted to it run on that thread; a thread without a Looper
	 * makes class loading fail.
	 */
	private static Handler mHandler = new Handler();
	/**
	 * Holds encoded save cookies keyed by the decimal string of their ID, plus a "date" entry
	 * added when cookie 50 arrives; a repeated ID overwrites the earlier value, and the map is
	 * never cleared here.
	 */
	public static Map<String, String> playerDataMap = new HashMap<String, String>();
	
	/**
	 * Must be called before any other method, since openLink, the Quabelia helpers and all the
	 * wrappers dereference thisActivity.
	 */
	public static void Ini(Activity mActivity) {
		thisActivity = mActivity;
	}
	
	//******************************************************************************
	//**** System
	//******************************************************************************
	public static void flushGarbageCollector() {
		// Only a hint to the runtime; the collector may or may not run.
		System.gc();
	}
	
	public static String getLocalizedString(String sourceString) {
		// Looks the key up in the table named "Localizable", as opposed to LocalizedString, which
		// sendInviteSMS uses without a table name.
		return SWLocalizationManager.LocalizedStringFromTable(sourceString, "Localizable");
	}
	
	public static void sendInviteEmail(String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/html");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// Html.fromHtml turns the markup into styled text, so mail apps that read rich extras keep
		// formatting such as links.
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
		// Asks for a new task so the chooser can open even if the stored activity is not in the
		// foreground.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		thisActivity.startActivity(Intent.createChooser(intent, "Send mail..."));
	}
	
	public static void sendInviteSMS() {
		PackageManager pm = thisActivity.getPackageManager();
		// On devices without telephony the method returns silently and shows no message.
		if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
            // This legacy MIME type opens the messaging app's compose screen, with sms_body
            // prefilling the text.
            intent.setType("vnd.android-dir/mms-sms");
            intent.putExtra("sms_body", SWLocalizationManager.LocalizedString("messageBody1") + " ---> http://tinyurl.com/swnosdroid");
            thisActivity.startActivity(intent);
		}
	}
	
	//******************************************************************************
	//**** Flurry
	//******************************************************************************
	public static void flurryLogEvent(String eventName) {
		FlurryAgent.logEvent(eventName);
	}
	
	/**
	 * Parses parameters written as "key,value;key,value" and sends them as Flurry event
	 * parameters.
	 */
	public static void flurryLogEventWithParameters(String eventName, String parameters) {
		Map<String, String> dict = new HashMap<String, String>();
		// For "level, 3; mode ,hard" the loop trims and yields {level=3, mode=hard}; a repeated
		// key keeps its last value, and anything after a second comma in a pair is dropped.
		String[] KeyAndValuePairs = parameters.split(";");
		for (int i = 0; i < KeyAndValuePairs.length; i++) {
			// A segment without a comma, including the single empty segment from an empty
			// parameters string, leaves the array with one element, so reading index 1 throws
			// ArrayIndexOutOfBoundsException.
			String[] keyAndValue = KeyAndValuePairs[i].split(",");
			keyAndValue[0] = keyAndValue[0].trim();
			keyAndValue[1] = keyAndValue[1].trim();
			dict.put(keyAndValue[0], keyAndValue[1]);
		}
		FlurryAgent.logEvent(eventName, dict);
	}
	
	
	//******************************************************************************
	//**** Facebook connect
	//******************************************************************************
	public static void facebookPostScore(String scoreString, String suffixNameString, String descriptionString, String linkString, String pictureString) {
		// The anonymous handler can only capture final locals, hence these copies.
		final String fscoreString = scoreString;
		final String fnameString = suffixNameString;
		final String fdescriptionString = descriptionString;
		final String flinkString = linkString;
		final String fpictureString = pictureString;
		
		// The player lookup completes asynchronously, so this method returns before anything is
		// posted; in onFail nothing is posted at all.
		PSGN.getData(PSGNConst.PSGN_PLAYER, new PSGNHandler() {
			@Override
			public void onComplete(HashMap<String, Object> data) {
				JSONObject playerData =(JSONObject) data.get(PSGNConst.HASH_VALUES_PLAYER_DATA);
				String Name;
				try {
					// The posted name is the player's name followed by the suffix, for example
					// "Anna" plus " scored" gives "Anna scored"; "NA" replaces the name when the
					// field is missing.
					Name = playerData.getString("name");
				} catch (JSONException e) {
					Name = "NA";
					e.printStackTrace();
				}
				
				Name = Name+fnameString;
				
				HashMap<String, Object> values = new HashMap<String, Object>();
				values.put(PSGNConst.HASH_VALUES_ACTIVITY, thisActivity);
				values.put(PSGNConst.HASH_VALUES_FACEBOOK_STREAM_LINK, flinkString);
				values.put(PSGNConst.HASH_VALUES_FACEBOOK_STREAM_NAME, Name);
				values.put(PSGNConst.HASH_VALUES_FACEBOOK_STREAM_DESCRIPTION, fdescriptionString);
				values.put(PSGNConst.HASH_VALUES_FACEBOOK_STREAM_PICTURE, fpictureString);
				// The score string is shown as the caption of the stream post.
				values.put(PSGNConst.HASH_VALUES_FACEBOOK_STREAM_CAPTION, fscoreString);
				PSGN.doAction(PSGNConst.PSGN_FACEBOOK_UPDATE_STREAM, values);
			}

			@Override
			public void onFail(HashMap<String, Object> data) {
				//No action
			}});
	}
	
	public static void facebookPostLevel(String levelString, String newLevelString, String descriptionString, String linkString, String pictureString) {
		final String flStr = levelString;
		final String fnlStr = newLevelString;
		final String fdStr = descriptionString;
		final String flinkStr = linkString;
		final String fpicStr = pictureString;
		
		// Same asynchronous flow as facebookPostScore, but the post's name is newLevelString and
		// its caption is levelString.
		PSGN.getData(PSGNConst.PSGN_PLAYER, new PSGNHandler() {
			@Override
			public void onComplete(HashMap<String, Object> data) {
				JSONObject playerData =(JSONObject) data.get(PSGNConst.HASH_VALUES_PLAYER_DATA);
				String Name;
				try {
					Name = playerData.getString("name");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				HashMap<String, Object> values = new HashMap<String, Object>();
				values.put(PSGNConst.HASH_VALUES_ACTIVITY, thisActivity);
				values.put(PSGNConst.HASH_VALUES_FACEBOOK_STREAM_LINK, flinkStr);
				values.put(PSGNConst.HASH_VALUES_FACEBOOK_STREAM_NAME, fnlStr);
				values.put(PSGNConst.HASH_VALUES_FACEBOOK_STREAM_DESCRIPTION, fdStr);
				values.put(PSGNConst.HASH_VALUES_FACEBOOK_STREAM_PICTURE, fpicStr);
				values.put(PSGNConst.HASH_VALUES_FACEBOOK_STREAM_CAPTION, flStr);
				PSGN.doAction(PSGNConst.PSGN_FACEBOOK_UPDATE_STREAM, values);
			}

			@Override
			public void onFail(HashMap<String, Object> data) {
				//No action
			}});
	}
	
	public static void facebookInviteFriends(String inviteMessage, String notification, String link) {
		// Only starts the service's mass invite; the three arguments are not passed on.
		PSGN.doAction(PSGNConst.PSGN_FACEBOOK_MASS_INVITE);
	}
	
	public static void facebookAuthorize(){
	}
	
	//******************************************************************************
	//**** Web
	//******************************************************************************
	public static void openLink(String url){
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Uri.parse does not validate the text, so a URL no installed app can handle makes
		// startActivity throw ActivityNotFoundException.
		i.setData(Uri.parse(url));
		thisActivity.startActivity(i);
	}
	
	//******************************************************************************
	//**** Quabelia
	//******************************************************************************
	public static void openRatingsLink() {
		String link = "";
		// IAB_MODE 1 selects the web store page; any other value uses a market: URI that the
		// device's app store resolves.
		if (((NosferatuAndroid)thisActivity).IAB_MODE == 1) {
			link = "http://www.amazon.com/gp/mas/dl/android?p=de.brireria.nosferatu";
		} else {
			link = "market://details?id=de.brireria.nosferatu";
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(link));
		thisActivity.startActivity(i);
	}

	public static void quabeliaPostScore(final String score, String leaderboardID) {
		// Parsing happens on the calling thread, so a non-numeric score throws
		// NumberFormatException here, before anything is posted.
		final long highscore = Long.parseLong(score);
		// The service call runs on mHandler's thread; the leaderboard ID written to the map is the
		// fixed literal 75.
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				HashMap<String, Object> values = new HashMap<String, Object>();
				values.put(PSGNConst.HASH_VALUES_LEADERBOARD_ID, 75);
				values.put(PSGNConst.HASH_VALUES_LEADERBOARD_SCORE, highscore);
				PSGN.doAction(PSGNConst.PSGN_ADD_LEADERBOARD_SCORE, values);
			}
		});

	}
	
	/**
	 * Shows or hides the QuabeLia icon
	 * @param show - TRUE or FALSE
	 */
	public static void quabeliaShowButton(boolean show){
		// When the service is not ready, the call does nothing; it is not queued for later.
		if (PSGN.isPSGNReady()){
			if (show) {
				PSGN.doAction(PSGNConst.PSGN_SHOW_ICON);	
			} else {
				PSGN.doAction(PSGNConst.PSGN_HIDE_ICON);	
			}
		}
	}
	    
	/**
	 * Opens the QuabeLia leaderboard
	 */
	public static void quabeliaOpenLeaderboard(){
		PSGN.doAction(PSGNConst.PSGN_DASHBOARD_MYPLAY);
	}

	public static void quabeliaExecAppCommand(String name, String param){
		// The command runs only while the network is up; an unrecognized name does nothing.
		if (((NosferatuAndroid)thisActivity)._isNetworkAvailable()) {
			if (name.contentEquals("openDashboard")) {
				PSGN.doAction(PSGNConst.PSGN_DASHBOARD);
			} else if (name.contentEquals("openFBLogin")) {
				PSGN.doAction(PSGNConst.PSGN_FACEBOOK_LOGIN);
			} else if (name.contentEquals("restorePurchases")) {
				PSGN.doAction(PSGNConst.PSGN_RESTORE_PURCHASES);
			}
		} else {
			((NosferatuAndroid)thisActivity).runOnUiThread(new Runnable() {
		        		public void run() {
		        			String message = SWLocalizationManager.LocalizedString("NoInternetConnection");
		        			Toast toaster = Toast.makeText(thisActivity, message, Toast.LENGTH_LONG);
		        	        toaster.show();
		        		}
			});
		}
	}
	
	public static void quabeliaUnlockAchievement(int achId) {
		// The game's local ID is offset before it is sent, so 1 becomes 312 and 0 becomes 311.
		final int achievementId = achId+311;
		
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				HashMap<String, Object> values = new HashMap<String, Object>();
				values.put(PSGNConst.HASH_VALUES_ACHIEVEMENT_ID, achievementId);
				PSGN.doAction(PSGNConst.PSGN_ADD_ACHIEVEMENT, values);
			}
		});
		return;
	}

	public static void quabeliaUpdateOnlineVItemInventory(int itemId, String strLastOnlineBalance, String strCurBalance) {
	}

	public static int quabeliaGetAmountOfCoinsForShopPack(int id) {
		// Pack IDs are looked up as strings, so 3 matches the key "3".
		String coins = ((NosferatuAndroid)thisActivity).iabPacksAndCoins.get(String.valueOf(id));
		// An unknown pack gives 0; a stored value that is not an integer throws
		// NumberFormatException.
		if (coins != null) {
			return Integer.parseInt(coins);
		} else {
			return 0;
		}
	}
	
	/**
	 * Only asks the host to fetch pack amounts and returns an empty string at once, so the return
	 * value carries no data.
	 */
	public static String quabeliaGetShopItems() {
		((NosferatuAndroid)thisActivity).SWEventManager_getShopPackAmounts();
		return "";
	}

	public static void quabeliaPurchaseShopPack(final int packId, int amount) {
		((NosferatuAndroid)thisActivity).runOnUiThread(new Runnable() {
	        public void run() {
	        	HashMap<String, Object> values = new HashMap<String, Object>();
	        	// IDs 1 to 4 and 101 map to service item IDs parsed from the host's constants; any
	        	// other packId leaves the map empty, and the purchase action is still sent with
	        	// it.
	        	if (packId == 1) {
	        		values.put(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID, Integer.parseInt(NosferatuAndroid.QUABELIA_BIID_COINPACK_1));
	        	} else if (packId == 2) {
	        		values.put(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID, Integer.parseInt(NosferatuAndroid.QUABELIA_BIID_COINPACK_2));
	        	} else if (packId == 3) {
	        		values.put(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID, Integer.parseInt(NosferatuAndroid.QUABELIA_BIID_COINPACK_3));
	        	} else if (packId == 4) {
	        		values.put(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID, Integer.parseInt(NosferatuAndroid.QUABELIA_BIID_COINPACK_4));
	        	} else if (packId == 101) {
	        		values.put(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID, Integer.parseInt(NosferatuAndroid.QUABELIA_BIID_CHAR_1));
	        	}
				PSGN.doAction(PSGNConst.PSGN_PURCHASE, values);
	    	}
		});
	}

	/**
	 * Uploads user cookie data
	 * @param cookieID - Cookie to upload
	 * @param data - Cookie data
	 */
	public static void quabeliaUploadUserCookie(int cookieID, String data){
		// The data is character-shifted with encodeStringWithKey before it is stored; reading it
		// back needs decodeStringWithKey with the same key.
		String encodedData = encodeStringWithKey(data, "67059");
		playerDataMap.put(String.valueOf(cookieID), encodedData);
		
		// Cookie 50 works as the commit step: cookies uploaded earlier are in the map and go out
		// with it, and later ones wait for the next commit or quabeliaSaveData.
		if (cookieID == 50) {
			//Add the save date, then store the data
			String curDate = (String) DateFormat.format("yyyyMMddkkmmss", new Date());
			playerDataMap.put("date", curDate);
			// The same JSON object goes to the service first and is then written locally on
			// mHandler's thread under the preference key "gData".
			final JSONObject playerDataJSON = new JSONObject(playerDataMap);
			PSGN.setGamePlayerData(playerDataJSON);
			
			final JSONObject jsonData = playerDataJSON;
			mHandler.post(new Runnable(){
				public void run() {
					SharedPreferences.Editor editor = ((NosferatuAndroid) thisActivity).mPrefs.edit();
					editor.putString("gData", jsonData.toString());
					// commit writes synchronously, which is one reason the write is posted rather
					// than done inline.
					editor.commit();
				}
			});
		}
	}
	
	public static void quabeliaDownloadUserCookie(int cookieID){
		return;
	}
	
	public static void quabeliaSaveData() {
		// Sends the current map to the service without adding a date and without writing the local
		// preference copy.
		final JSONObject playerDataJSON = new JSONObject(playerDataMap);
		PSGN.setGamePlayerData(playerDataJSON);
	}
	
	public static boolean quabeliaLoadPlayerData(boolean remote, boolean verifyDate) {
		// Both flags go unchanged to the host activity, and its boolean result is returned.
		return ((NosferatuAndroid) thisActivity).quabeliaDownloadPlayerData(remote, verifyDate);
	}
	
	public static int quabeliaGetGameVersion(){
		return ((NosferatuAndroid) thisActivity).GAMEVERSION;
	}
	
	//******************************************************************************
	//**** Tapjoy
	//******************************************************************************
	public static void tapjoyOpenOfferWall() {
	}
	
	public static void tapjoyShowFeaturedApp() {
	}
	
	//******************************************************************************
	//**** W3i
	//******************************************************************************
	public static void w3iOpenOfferWall(){
		((NosferatuAndroid) thisActivity).w3iOpenOfferWall();
	}
	
	public static void w3iOpenMoreGames(){
		((NosferatuAndroid) thisActivity).w3iOpenMoreGames();
	}
	
	public static void w3iShowOfferAlert(){
		((NosferatuAndroid) thisActivity).w3iShowOfferAlert();
	}
	
	public static void w3iShowInterstitial(){
		((NosferatuAndroid) thisActivity).w3iShowInterstitial();
	}
	
	public native static boolean w3iShouldShowFeaturedOffer();
	
	//******************************************************************************
	//**** Time and Date
	//******************************************************************************
	public static int getCurrentDate(){
	   // The eight-digit yyyyMMdd string becomes an int whose value grows with the date and stays
	   // well inside int range.
	   String curDate = (String) DateFormat.format("yyyyMMdd", new Date());
	   int iDate = Integer.parseInt(curDate);
	   return iDate;
	}
	
	public static int getCurrentTime(){
	   // Gives hours times 100 plus minutes, and parseInt drops a leading zero, so 09:05 is
	   // returned as 905.
	   String curTime = (String) DateFormat.format("kkmm", new Date());
	   int iTime = Integer.parseInt(curTime);
	   return iTime;
	}
	   
	public static int getDaysBetweenDates(String minDateString, String maxDateString){
		int difference  = 0;
	    // Both strings are read as UTC midnights, so their difference is always a whole number of
	    // days, unaffected by daylight saving.
	    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
	    dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	    
	    Date minDate = null;
	    Date maxDate = null;
	    
		try
			{
			minDate = dateFormatter.parse(minDateString);
			}
		catch (ParseException e)
			{e.printStackTrace();}
	   
		try
			{
			maxDate = dateFormatter.parse(maxDateString);
			}
		catch (ParseException e)
			{
			e.printStackTrace();
			}
	  
		//Stop if error, return 0
		if ((minDate == null) || (maxDate == null) ){
			return difference;
		}
	  
		// The Calendar round trip does not change the milliseconds, which come straight from the
		// parsed dates.
		Calendar minCal = Calendar.getInstance();
		minCal.setTime(minDate);
	  
		Calendar maxCal = Calendar.getInstance();
		maxCal.setTime(maxDate);
	  
		// Dividing by 86,400,000 ms gives days; dates ten days apart give 10, and swapping the
		// arguments gives -10.
		difference = (int) ((maxCal.getTimeInMillis() - minCal.getTimeInMillis()) / (24 * 60 * 60 * 1000));
		return difference;
	}
	
	//******************************************************************************
	//**** Revmob
	//******************************************************************************
	public static void Revmob_showAd() {
		((NosferatuAndroid) thisActivity).Revmob_showAd();
	}
	
	//******************************************************************************
	//**** Chartboost
	//******************************************************************************
	public static void Chartboost_showAd() {
		((NosferatuAndroid) thisActivity).Chartboost_showAd();
	}
	
	//******************************************************************************
	//**** Beintoo
	//******************************************************************************
	public static void Beintoo_startBeintoo() {
		((NosferatuAndroid) thisActivity).Beintoo_startBeintoo();
	}
	
	public static void Beintoo_reportScore(int score) {
		((NosferatuAndroid) thisActivity).Beintoo_reportScore(score);
	}
	
	public static void Beintoo_getReward() {
		((NosferatuAndroid) thisActivity).Beintoo_getReward();
	}
	
	public static void Beintoo_tryBeintoo() {
		((NosferatuAndroid) thisActivity).Beintoo_tryBeintoo();
	}
	
	public static void Beintoo_giveBedollars(int amount) {
		((NosferatuAndroid) thisActivity).Beintoo_giveBedollars(amount);
	}
	
	public static void Beintoo_requestAd() {
		((NosferatuAndroid) thisActivity).Beintoo_requestAd();
	}
	
	//******************************************************************************
	//**** Letang
	//******************************************************************************
	public static void Letang_showTopBanner() {
	}
	
	public static void Letang_showBottomBanner() {
	}
	
	public static void Letang_closeBanner() {
	}
	
	public static void Letang_showInterstitial(String location) {
		((NosferatuAndroid) thisActivity).runOnUiThread(new Runnable() {
    		   public void run() {
    	   		}
		});
	}
	
	//******************************************************************************
	//**** SW Server
	//******************************************************************************
	public static void SWServer_playerDidTryToCheatOnEvent(String eventData) {
		// Builds a plain-text report of the event data, game version, Facebook ID and name, and
		// Beintoo user details when present, then sends it as a query parameter in a GET request.
		StringBuilder content = new StringBuilder();
		content.append("Nosferatu(ExampleStudio) ");
		content.append("Data:");
		content.append(eventData);
		content.append(" Version:");
		content.append(((NosferatuAndroid) thisActivity).gameVersion);
		content.append(" fbId:");
		content.append(((NosferatuAndroid) thisActivity).fbId);
		content.append(" Name:");
		content.append(((NosferatuAndroid) thisActivity).fbName);
		// The Beintoo part is added only when both the player and its user are non-null.
		if (((NosferatuAndroid) thisActivity).beintooPlayer != null) {
			Player bPlayer = ((NosferatuAndroid) thisActivity).beintooPlayer;
			if (bPlayer.getUser() != null) {
				content.append(" Beintoo: ");
				content.append(bPlayer.getUser().getNickname());
				content.append(" (");
				content.append(bPlayer.getUser().getName());
				content.append(" ,");
				content.append(bPlayer.getUser().getCountry());
				content.append(")");
			}
		}
		
		String url = "";
		try {
			// URL-encoding lets spaces, brackets and commas travel inside the query string; if the
			// encoding is rejected, url stays empty and the request is still sent without the
			// report text.
			url = URLEncoder.encode(content.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		String urlString = "http://studio-mailer.example/mailer.php?code=YOUR_MAILER_CODE&header=Nosferatu(ExampleStudio)Cheater&string="+ url;
		((NosferatuAndroid) thisActivity).sendAsyncGetHttpRequest(urlString);
	}
	
	//******************************************************************************
	//**** Helpers
	//******************************************************************************
	// Shifts each character by the matching key character, cycling through the key
	public static String encodeStringWithKey(String tString, String key) {
		char[] encodedString = tString.toCharArray();
		char[] charKey = key.toCharArray();
		int keyIndex = 0;
		
		for (int index = 0; index < encodedString.length; index++) {
			encodedString[index] = (char) (encodedString[index]+charKey[keyIndex]);
			
			keyIndex++;
			// Restarting at 0 reuses the key cyclically, so position 3 with a three-char key uses
			// key index 0 again.
			if (keyIndex >= charKey.length) {
				keyIndex = 0;
			}
				
		}
		
		return String.valueOf(encodedString);
	}
	
	/**
	 * Reverses encodeStringWithKey by subtracting the same key chars in the same cyclic order; the
	 * 16-bit wrap of the cast undoes any overflow from encoding, so decoding with the same key
	 * returns the input exactly.
	 */
	public static String decodeStringWithKey(String tString, String key) {
		char[] decodedString = tString.toCharArray();
		char[] charKey = key.toCharArray();
		int keyIndex = 0;
		
		for (int index = 0; index < decodedString.length; index++) {
			decodedString[index] = (char) (decodedString[index]-charKey[keyIndex]);
			
			keyIndex++;
			if (keyIndex >= charKey.length) {
				keyIndex = 0;
			}
		}
		
		return String.valueOf(decodedString);
	}
	
	public static String getGameVersion() {
		return ((NosferatuAndroid) thisActivity).gameVersion;
	}
	
	public static void killGame() {
		// Only logs; the process and activity keep running.
		Log.d("Nosferatu", "Kill Game");
	}
	
	static LinearLayout exitView = null;
	public static void createExitView() {
	}
	
	//******************************************************************************
	//**** SW Event Manager
	//******************************************************************************
	public native static void SWEventManagerDidGetMessage(String message);
	/**
	 * Implemented in the native library; calling any native method before that library is loaded
	 * throws UnsatisfiedLinkError.
	 */
	public native static void SWEventManagerDidAuthenticateWithStatus(int status, String reason);
	public native static void SWEventManagerGatheredTeamScores(int teamId, String teamName, String scores);
	public native static void SWEventManagerGotExternURL(String url);
	
	public static boolean SWEventManagerIsGermanSpeakingRegion() {
		// Checks only the language code of the default locale, so German in any country returns
		// true, and any other language returns false.
		if (Locale.getDefault().getLanguage().contentEquals("de")) {
			return true;
		} else {
			return false;
		}
	}
	
	public static void SWEventManagerAuthenticateWithServer() {
		((NosferatuAndroid) thisActivity).SWEventManager_authenticateWithServer();
	}
	
	public static void SWEventManagerGetTeamHighscores() {
		((NosferatuAndroid) thisActivity).runOnUiThread(new Runnable() {
		   public void run() {
			   ((NosferatuAndroid) thisActivity).SWEventManager_getTeamHighscores();
	   		}
		});
	}
	
	public static void SWEventManagerGetMessage() {
		((NosferatuAndroid) thisActivity).runOnUiThread(new Runnable() {
		   public void run() {
			   ((NosferatuAndroid) thisActivity).SWEventManager_getMessage();
	   		}
		});
	}
	
	public static void SWEventManager_addScoreToTeamA(int score) {
		// Copied into a final local so the anonymous Runnable can capture it.
		final int fScore = score;
		((NosferatuAndroid) thisActivity).runOnUiThread(new Runnable() {
		   public void run() {
			   ((NosferatuAndroid) thisActivity).SWEventManager_addScoreToTeamA(fScore);
	   		}
		});
	}
	
	public static void SWEventManager_addScoreToTeamB(int score) {
		final int fScore = score;
		((NosferatuAndroid) thisActivity).runOnUiThread(new Runnable() {
		   public void run() {
			   ((NosferatuAndroid) thisActivity).SWEventManager_addScoreToTeamB(fScore);
	   		}
		});
	}
	
	public static void SWEventManager_setServerConnectIsEnabled(boolean isEnabled) {
		final boolean fIsEnabled = isEnabled;
		((NosferatuAndroid) thisActivity).runOnUiThread(new Runnable() {
		   public void run() {
			   ((NosferatuAndroid) thisActivity).SWEventManager_setServerConnectIsEnabled(fIsEnabled);
	   		}
		});
	}
	
	public static void SWEventManagerGetExternURL() {
		((NosferatuAndroid) thisActivity).runOnUiThread(new Runnable() {
		   public void run() {
			   ((NosferatuAndroid) thisActivity).SWEventManager_getExternURL();
	   		}
		});
	}
	
	//******************************************************************************
	//**** Progress indicator
	//******************************************************************************
	public native static void showCloudAlertWindow();
	/**
	 * Native callbacks into the engine; the Java side only declares them and must keep these
	 * signatures matching the native implementations.
	 */
	public native static void showNoCloudDataFoundWindow();
	
	public static void stopProgressIndicator(){
		((NosferatuAndroid)thisActivity).stopProgressIndicator();
	}
	
	public static void startProgressIndicator(){
		((NosferatuAndroid)thisActivity).startProgressIndicator();
	}
	
	//******************************************************************************
	//**** JNI
	//******************************************************************************
	public native static String stringFromJNICPP();
	/**
	 * Entry points implemented in native code for ad views, scene transitions, credits and save
	 * state; the Java side only declares them.
	 */
	public native static void AdHasView();
	public native static void TransitionSceneShowNextScene();
	public native static void awardCredits(int credits);
	public native static void savegameLoaded();
	public native static void setIsFirstStart();
	
	//******************************************************************************
	//**** Revmob callbacks
	//******************************************************************************
	public native static void RevmobDelegateOnRevmobAdClicked();
	/**
	 * Ad lifecycle callbacks into the engine; the Java side only declares their signatures.
	 */
	public native static void RevmobDelegateOnRevmobAdDismissed();
	public native static void RevmobDelegateOnRevmobAdNotReceived();
	
	//******************************************************************************
	//**** Chartboost callbacks
	//******************************************************************************
	public native static void ChartboostDelegateOnChartboostAdClicked();
	public native static void ChartboostDelegateOnChartboostAdDismissed();
	public native static void ChartboostDelegateOnChartboostAdNotReceived();
	
	//******************************************************************************
	//**** Beintoo callbacks
	//******************************************************************************
	public native static void BeintooPlayerLoggedIn(boolean isLoggedIn);
	
	//******************************************************************************
	//**** Quabelia callbacks
	//******************************************************************************
	public native static void quabeliaPSGNDidInit();
	/**
	 * Service callbacks into the engine for login, shop, purchase, cookie and pause events; a
	 * downloaded cookie arrives as a JSON string paired with its ID.
	 */
	public native static void quabeliaUserLoggedIn(int status);
	public native static void quabeliaShopLoaded();
	public native static void quabeliaPurchasedVItem(int itemID, int amount);
	public native static void quabeliaVItemUpdate(int itemId, int vItemCount, boolean isRealCurrency);
	public native static void quabeliaUserCookieDownloaded(int cookieId, String jsonData);
	public native static void quabeliaPauseGameEngine();
	public native static void quabeliaResumeGameEngine();
}
