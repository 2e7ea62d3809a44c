/*
 * Exercises NosferatuAndroid and NativeFunctions under Robolectric the way the native engine does,
 * with one test per feature area. Calls into the engine are recorded as strings such as
 * "quabeliaShopLoaded []" in ShadowNativeFunctions.calls; the tests check them with engineGot or
 * wait for them with awaitEngine. Server traffic is checked through the server object inherited
 * from NosferatuStart, and event-table reads and writes through its dynamoDB object. Work on
 * background threads is waited for with await, while work posted to the main thread is flushed by
 * idling the main looper.
 */
package de.brireria.nosferatu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.beintoo.Beintoo;
import com.flurry.android.FlurryAgent;
import com.quabelia.psgn.server.PSGNDialog;
import com.quabelia.psgn.server.PSGNIcon;
import com.w3i.offerwall.W3iPublisher;

import de.brireria.functions.NativeFunctions;
import de.brireria.functions.SWLocalizationManager;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.engine.ShadowNativeFunctions;

public class GameTest extends NosferatuStart {

	/**
	 * An exact match on the recorded string, which is the method name followed by its arguments in
	 * brackets, e.g. "savegameLoaded []".
	 */
	private static boolean engineGot(String call) {
		return ShadowNativeFunctions.calls.contains(call);
	}

	/**
	 * A substring search over the rendered list of all log items for the tag, so the text can
	 * appear anywhere in any message.
	 */
	private static boolean logged(String tag, String text) {
		return ShadowLog.getLogsForTag(tag).toString().contains(text);
	}

	/**
	 * Pops the next activity start that Robolectric recorded, or null if none is left, so each
	 * call consumes one intent.
	 */
	private Intent started() {
		return shadowOf(game).getNextStartedActivity();
	}

	@Test
	public void startsEverythingTheGameUses() throws Exception {
		assertEquals(game, NativeFunctions.thisActivity);
		assertTrue(engineGot("quabeliaPSGNDidInit []"));
		// The versionCode and versionName that onCreate read from the package info.
		assertEquals(12, NativeFunctions.quabeliaGetGameVersion());
		assertEquals("1.2.0", NativeFunctions.getGameVersion());
		NativeFunctions.SWEventManagerAuthenticateWithServer();
		awaitEngine("SWEventManagerDidAuthenticateWithStatus [1, {\"EventStatus\":\"1\",\"EventName\":\"Vampires vs. Hunters\"}]");
		NativeFunctions.killGame();
		NativeFunctions.flushGarbageCollector();
		NativeFunctions.createExitView();
		assertTrue(logged("Nosferatu", "Kill Game"));
	}

	@Test
	public void localizedStrings() {
		assertEquals("No internet connection. Please try again later.", NativeFunctions.getLocalizedString("NoInternetConnection"));
		assertEquals("Play Nosferatu with me!", SWLocalizationManager.LocalizedString("messageBody1"));
		// An unknown key comes back as the key itself.
		assertEquals("UnknownKey", NativeFunctions.getLocalizedString("UnknownKey"));
		// Calls the two parsers by reflection: DeleteComments drops the // comment line, and
		// GetKeysAndValuesFromTableData fills the map from the remaining "key" = "value"; lines.
		// The help value must still contain its URL's double slash.
		Map<String, String> table = ReflectionHelpers.callStaticMethod(SWLocalizationManager.class, "GetKeysAndValuesFromTableData", ClassParameter.from(Map.class, new HashMap<String, String>()),
				ClassParameter.from(String.class, ReflectionHelpers.callStaticMethod(SWLocalizationManager.class, "DeleteComments",
						ClassParameter.from(String.class, "// Links\n\"help\" = \"http://example.com/help\";\n\"b\" = \"2\";\n"))));
		assertEquals("http://example.com/help", table.get("help"));
		try {
			// Ini reloads the table for the current default locale; German gets its own strings,
			// while French returns the English ones.
			Locale.setDefault(Locale.GERMAN);
			SWLocalizationManager.Ini(game);
			assertEquals("Keine Internetverbindung. Bitte versuche es spaeter noch einmal.", NativeFunctions.getLocalizedString("NoInternetConnection"));
			Locale.setDefault(Locale.FRENCH);
			SWLocalizationManager.Ini(game);
			assertEquals("Play Nosferatu with me!", NativeFunctions.getLocalizedString("messageBody1"));
		} finally {
			Locale.setDefault(Locale.US);
		}
	}

	@Test
	public void invitesByEmailAndSms() {
		NativeFunctions.sendInviteEmail("Join me", "<b>Play</b> Nosferatu");
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Join me", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The HTML body arrives as styled text whose plain string has the tags removed.
		assertEquals("Play Nosferatu", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

		// SMS invites depend on the telephony feature: with it, an intent carrying the body is
		// started; without it, no activity is started.
		shadowOf(game.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		NativeFunctions.sendInviteSMS();
		assertEquals("Play Nosferatu with me! ---> http://tinyurl.com/swnosdroid", started().getStringExtra("sms_body"));
		shadowOf(game.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		NativeFunctions.sendInviteSMS();
		assertNull(started());
	}

	@Test
	public void flurryEvents() {
		FlurryAgent.events.clear();
		NativeFunctions.flurryLogEvent("LevelStarted");
		NativeFunctions.flurryLogEventWithParameters("Bought", "item, coins; amount ,500");
		assertEquals("LevelStarted", FlurryAgent.events.get(0));
		// Pairs are split on ";" and key from value on ",", with spaces trimmed; the regex accepts
		// either order because the map's iteration order is not fixed.
		assertTrue(FlurryAgent.events.get(1).matches("Bought \\{(item=coins, amount=500|amount=500, item=coins)\\}"));
	}

	@Test
	public void linksAndRatings() {
		NativeFunctions.openLink("http://nosferatu.example");
		assertEquals("http://nosferatu.example", started().getDataString());
		NativeFunctions.openRatingsLink();
		assertEquals("market://details?id=de.brireria.nosferatu", started().getDataString());
		// Setting IAB_MODE to 1 switches the ratings link from the market scheme to the Amazon
		// store address.
		game.IAB_MODE = 1;
		NativeFunctions.openRatingsLink();
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=de.brireria.nosferatu", started().getDataString());
	}

	@Test
	public void scoreAndAchievementReachTheServer() throws Exception {
		NativeFunctions.quabeliaPostScore("1234", "highscore");
		NativeFunctions.quabeliaUnlockAchievement(5);
		// Both requests are sent off the test thread, so the test waits until each endpoint has
		// been hit at least once.
		await(new Callable<Boolean>() { public Boolean call() { return !server.requests("updateLeaderboard.php").isEmpty() && !server.requests("updateAchievement.php").isEmpty(); } });
		// NativeFunctions turns the name highscore into leaderboard_id 75 and achievement 5 into
		// achievement_id 316.
		assertEquals("75", server.requests("updateLeaderboard.php").get(0).query.get("leaderboard_id"));
		assertEquals("1234", server.requests("updateLeaderboard.php").get(0).query.get("score"));
		assertEquals("316", server.requests("updateAchievement.php").get(0).query.get("achievement_id"));
	}

	@Test
	public void iconLeaderboardAndDashboard() throws Exception {
		NativeFunctions.quabeliaShowButton(true);
		await(new Callable<Boolean>() { public Boolean call() { return PSGNIcon.getInstance().getPopup() != null && PSGNIcon.getInstance().getPopup().isShowing(); } });
		NativeFunctions.quabeliaShowButton(false);
		// Hiding the button clears the popup reference, not just the dialog.
		assertNull(PSGNIcon.getInstance().getPopup());

		assertTrue(dialogUrl(new Runnable() { public void run() { NativeFunctions.quabeliaOpenLeaderboard(); } }).endsWith("dashboard/index.html?page=myplay"));
		assertTrue(dialogUrl(new Runnable() { public void run() { NativeFunctions.quabeliaExecAppCommand("openDashboard", ""); } }).endsWith(game.getFilesDir() + "/dashboard/index.html"));
	}

	/** The url of the dialog that the call opens */
	private String dialogUrl(Runnable call) throws Exception {
		// The dialog open before the call is remembered so the wait can tell a newly opened
		// PSGNDialog from an older one.
		final android.app.Dialog before = ShadowDialog.getLatestDialog();
		call.run();
		await(new Callable<Boolean>() { public Boolean call() { return ShadowDialog.getLatestDialog() instanceof PSGNDialog && ShadowDialog.getLatestDialog() != before; } });
		// The page address is read from the WebView, which is the first child of the dialog's
		// container.
		return shadowOf(webView()).getLastLoadedUrl();
	}

	private static android.webkit.WebView webView() {
		return (android.webkit.WebView) ((PSGNDialog) ShadowDialog.getLatestDialog()).getDialogContainer().getChildAt(0);
	}

	@Test
	public void withoutNetworkAppCommandsToastInstead() {
		// A null active network makes the app treat the device as offline, so the command shows a
		// toast and sends no request.
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		NativeFunctions.quabeliaExecAppCommand("restorePurchases", "");
		// The toast is posted to the main looper, so the looper is idled before checking it.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("No internet connection. Please try again later.", ShadowToast.getTextOfLatestToast());
		assertTrue(server.requests("getPurchasedDurables.php").isEmpty());
	}

	@Test
	public void shopPacksFromTheEventTable() throws Exception {
		NativeFunctions.quabeliaGetShopItems();
		awaitEngine("quabeliaShopLoaded []");
		// Amounts come from the shop-pack reply stored in iabPacksAndCoins; an unknown pack such
		// as 9 yields 0.
		assertEquals(1200, NativeFunctions.quabeliaGetAmountOfCoinsForShopPack(2));
		assertEquals(6000, NativeFunctions.quabeliaGetAmountOfCoinsForShopPack(4));
		assertEquals(0, NativeFunctions.quabeliaGetAmountOfCoinsForShopPack(9));
	}

	private void buyPack(final int pack, String provider) throws Exception {
		server.answer("provider.php", provider);
		assertTrue(dialogUrl(new Runnable() { public void run() { NativeFunctions.quabeliaPurchaseShopPack(pack, 1); } }).contains("purchase.php?"));
	}

	private void pageSays(String result) {
		((com.quabelia.psgn.server.PSGNScriptInterface) shadowOf(webView()).getJavascriptInterface("PSGN")).purchaseResult(result);
	}

	@Test
	public void shopPackPurchasesReachTheEngine() throws Exception {
		// Packs 1 to 4 become item ids 1001 to 1004, and pack 101 becomes 1101, matching the
		// QUABELIA_BIID constants.
		int[] packs = { 1, 2, 3, 4, 101 };
		String[] items = { "1001", "1002", "1003", "1004", "1101" };
		for (int i = 0; i < packs.length; i++) {
			NativeFunctions.quabeliaPurchaseShopPack(packs[i], 1);
			final int asked = i + 1;
			await(new Callable<Boolean>() { public Boolean call() { return server.requests("provider.php").size() == asked; } });
			assertEquals(items[i], server.requests("provider.php").get(i).query.get("item_id"));
		}
		// Each of the five purchases writes one BILLING log line, and at least one of them reports
		// a failure.
		await(new Callable<Boolean>() { public Boolean call() { return ShadowLog.getLogsForTag("BILLING").size() == 5; } });
		assertTrue(logged("BILLING", "PURCHASE failed"));

		// With provider 4, the purchase opens a PSGNDialog on purchase.php, and the page's result
		// decides the outcome: complete credits the pack with its quantity in the engine, while
		// cancel only logs.
		buyPack(1, "{\"provider\": 4, \"game_item_id\": 1, \"quantity\": 500}");
		pageSays("complete");
		awaitEngine("quabeliaPurchasedVItem [1, 500]");
		assertEquals("Thank you! Your purchase was successful.", ShadowToast.getTextOfLatestToast());
		buyPack(101, "{\"provider\": 4, \"game_item_id\": 2, \"quantity\": 1}");
		pageSays("complete");
		awaitEngine("quabeliaPurchasedVItem [101, 1]");
		buyPack(101, "{\"provider\": 4, \"game_item_id\": 2, \"quantity\": 1}");
		pageSays("cancel");
		await(new Callable<Boolean>() { public Boolean call() { return logged("BILLING", "PURCHASE canceled"); } });
	}

	@Test
	public void restoredPurchasesReachTheEngine() throws Exception {
		// The restored item 1101 reaches the engine as pack 101 with its quantity.
		server.answer("getPurchasedDurables.php", "[{\"item_id\": 1101, \"game_item_id\": 2, \"quantity\": 1}]");
		NativeFunctions.quabeliaExecAppCommand("restorePurchases", "");
		awaitEngine("quabeliaPurchasedVItem [101, 1]");
		assertTrue(logged("BILLING", "PURCHASE restored"));
	}

	@Test
	public void savesUploadAndLoadBack() throws Exception {
		NativeFunctions.quabeliaUploadUserCookie(1, "{\"level\":3}");
		NativeFunctions.quabeliaUploadUserCookie(50, "{\"coins\":120}");
		// The uploaded profile holds each cookie under its id, encoded with the same key as
		// COOKIE_KEY, plus a 14-character date.
		JSONObject uploaded = new JSONObject(server.await("uploadGameProfile.php").form.get("game_profile"));
		assertEquals(NativeFunctions.encodeStringWithKey("{\"coins\":120}", "67059"), uploaded.getString("50"));
		assertEquals(14, uploaded.getString("date").length());
		// Waits for the local gData copy that the local load below reads.
		await(new Callable<Boolean>() { public Boolean call() { return game.mPrefs.contains("gData"); } });
		NativeFunctions.quabeliaSaveData();
		await(new Callable<Boolean>() { public Boolean call() { return server.requests("uploadGameProfile.php").size() == 2; } });

		assertTrue(NativeFunctions.quabeliaLoadPlayerData(false, false));
		assertTrue(engineGot("quabeliaUserCookieDownloaded [1, {\"level\":3}]"));
		assertTrue(engineGot("quabeliaUserCookieDownloaded [50, {\"coins\":120}]"));
		assertTrue(engineGot("savegameLoaded []"));
		ShadowNativeFunctions.calls.clear();
		// The remote profile carries the uploaded date, which is not older than the local one, so
		// the date check lets it load.
		assertTrue(NativeFunctions.quabeliaLoadPlayerData(true, true));
		assertTrue(engineGot("quabeliaUserCookieDownloaded [1, {\"level\":3}]"));

		// A cloud date of 20000101000000 sorts below the local date, so the load is refused with
		// the alert; an empty reply parses to no keys and shows the no-data window instead.
		server.answer("getGameProfile.php", uploaded.put("date", "20000101000000").toString());
		assertFalse(NativeFunctions.quabeliaLoadPlayerData(true, true));
		assertTrue(engineGot("showCloudAlertWindow []"));
		server.answer("getGameProfile.php", "");
		assertFalse(NativeFunctions.quabeliaLoadPlayerData(true, false));
		assertTrue(engineGot("showNoCloudDataFoundWindow []"));
	}

	@Test
	public void adsAndOffersTellTheEngineTheirOutcome() {
		W3iPublisher.shown.clear();
		NativeFunctions.w3iOpenOfferWall();
		NativeFunctions.w3iOpenMoreGames();
		NativeFunctions.w3iShowOfferAlert();
		NativeFunctions.w3iShowInterstitial();
		assertEquals("[offerwall, moregames, offeralert, interstitial]", W3iPublisher.shown.toString());
		// The four screens must produce four resumes, one for each closed callback.
		assertEquals(4, java.util.Collections.frequency(ShadowNativeFunctions.calls, "quabeliaResumeGameEngine []"));
		NativeFunctions.Revmob_showAd();
		NativeFunctions.Chartboost_showAd();
		// Neither ad network delivers an ad in this run, so both report that no ad was received.
		assertTrue(engineGot("RevmobDelegateOnRevmobAdNotReceived []") && engineGot("ChartboostDelegateOnChartboostAdNotReceived []"));
	}

	@Test
	public void beintoo() {
		Beintoo.calls.clear();
		NativeFunctions.Beintoo_startBeintoo();
		assertTrue(engineGot("BeintooPlayerLoggedIn [true]"));
		// Beintoo_startBeintoo keeps the returned player on the activity, where its user can be
		// read.
		assertEquals("nightowl", game.beintooPlayer.getUser().getNickname());
		NativeFunctions.Beintoo_reportScore(300);
		NativeFunctions.Beintoo_getReward();
		NativeFunctions.Beintoo_tryBeintoo();
		NativeFunctions.Beintoo_giveBedollars(5);
		NativeFunctions.Beintoo_requestAd();
		assertEquals("[start, submitScore 300, getReward, tryBeintoo, giveBedollars 5, requestAd]", Beintoo.calls.toString());
	}

	@Test
	public void datesAndTimes() {
		assertEquals(new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()), String.valueOf(NativeFunctions.getCurrentDate()));
		assertTrue(NativeFunctions.getCurrentTime() <= 2400);
		// Day counts are signed: 1 January to 11 January 2024 gives 10, and 1 March back to 30
		// January 2024 gives -31, since February has 29 days that year. An unparsable date gives
		// 0.
		assertEquals(10, NativeFunctions.getDaysBetweenDates("20240101", "20240111"));
		assertEquals(-31, NativeFunctions.getDaysBetweenDates("20240301", "20240130"));
		assertEquals(0, NativeFunctions.getDaysBetweenDates("someday", "20240111"));
	}

	@Test
	public void cheatReportGoesToTheMailer() throws Exception {
		game.fbId = "501";
		game.fbName = "Jon";
		// Beintoo is started so the report can include the player's nickname and profile.
		NativeFunctions.Beintoo_startBeintoo();
		NativeFunctions.SWServer_playerDidTryToCheatOnEvent("score=99999");
		await(new Callable<Boolean>() { public Boolean call() { return logged("PSGN", "curl http://studio-mailer.example/mailer.php"); } });
		String url = "";
		// The last mailer request logged under PSGN is used; its string parameter is URL-decoded
		// and compared in full.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PSGN")) {
			url = item.msg.startsWith("curl http://studio-mailer.example/") ? item.msg : url;
		}
		String sent = URLDecoder.decode(url.substring(url.indexOf("&string=") + 8), "UTF-8");
		assertEquals("Nosferatu(ExampleStudio) Data:score=99999 Version:1.2.0 fbId:501 Name:Jon Beintoo: nightowl (Nina Night ,DE)", sent);
	}

	@Test
	public void saveKeyEncodingRoundTrips() {
		// Encoding must change the text, and decoding with the same key must restore it exactly.
		String encoded = NativeFunctions.encodeStringWithKey("{\"gold\":42}", "67059");
		assertFalse(encoded.equals("{\"gold\":42}"));
		assertEquals("{\"gold\":42}", NativeFunctions.decodeStringWithKey(encoded, "67059"));
	}

	@Test
	public void teamEvent() throws Exception {
		// With the default US locale, the region is not German-speaking.
		assertFalse(NativeFunctions.SWEventManagerIsGermanSpeakingRegion());
		NativeFunctions.SWEventManagerGetTeamHighscores();
		awaitEngine("SWEventManagerGatheredTeamScores [1, 15000, 14000]");
		NativeFunctions.SWEventManagerAuthenticateWithServer();
		awaitEngine("SWEventManagerDidAuthenticateWithStatus [1, {\"EventStatus\":\"1\",\"EventName\":\"Vampires vs. Hunters\"}]");
		// After 5 is added to team A and 7 to team B, both the engine's report and the table's
		// TeamAScore and TeamBScore show 1205 and 907.
		NativeFunctions.SWEventManager_addScoreToTeamA(5);
		NativeFunctions.SWEventManager_addScoreToTeamB(7);
		NativeFunctions.SWEventManagerGetTeamHighscores();
		awaitEngine("SWEventManagerGatheredTeamScores [1, 1205, 907]");
		assertEquals("1205", dynamoDB.value("TeamAScore").getString("N"));
		assertEquals("907", dynamoDB.value("TeamBScore").getString("N"));
		NativeFunctions.SWEventManagerGetExternURL();
		awaitEngine("SWEventManagerGotExternURL [http://event.example/nosferatu]");
		NativeFunctions.SWEventManagerGetMessage();
		awaitEngine("SWEventManagerDidGetMessage [{\"title\":\"The hunt is on\",\"text\":\"Join a team!\"}]");
		try {
			Locale.setDefault(Locale.GERMAN);
			assertTrue(NativeFunctions.SWEventManagerIsGermanSpeakingRegion());
			// A fresh activity is built under the German locale, and the next message request then
			// returns the German text.
			org.robolectric.Robolectric.buildActivity(NosferatuAndroid.class, game.getIntent()).setup();
			NativeFunctions.SWEventManagerGetMessage();
			awaitEngine("SWEventManagerDidGetMessage [{\"title\":\"Die Jagd beginnt\",\"text\":\"Tritt einem Team bei!\"}]");
		} finally {
			Locale.setDefault(Locale.US);
		}
	}

	@Test
	public void teamEventWithMissingItemsOrNoConnection() throws Exception {
		// With the setup item, team B's final score, the URL and the English message removed,
		// every request still answers the engine, with status 0, zero scores or null.
		for (String key : new String[] { "NosferatuSetupAnd", "TeamBFinalScore", "ExternURL", "Message_en" }) {
			dynamoDB.remove(key);
		}
		NativeFunctions.SWEventManagerAuthenticateWithServer();
		NativeFunctions.SWEventManagerGetTeamHighscores();
		awaitEngine("SWEventManagerGatheredTeamScores [0, 0, 0]");
		dynamoDB.remove("TeamAFinalScore");
		NativeFunctions.SWEventManagerGetTeamHighscores();
		NativeFunctions.SWEventManagerGetExternURL();
		NativeFunctions.SWEventManagerGetMessage();
		awaitEngine("SWEventManagerDidGetMessage [null]");
		// The SWEventManager calls appear in request order because the single event thread runs
		// them one after another.
		assertEquals("[SWEventManagerDidAuthenticateWithStatus [0, ], SWEventManagerGatheredTeamScores [0, 0, 0], SWEventManagerGatheredTeamScores [0, 0, 0], "
				+ "SWEventManagerGotExternURL [null], SWEventManagerDidGetMessage [null]]", ShadowNativeFunctions.calls.stream().filter(call -> call.startsWith("SWEventManager")).collect(java.util.stream.Collectors.toList()).toString());

		dynamoDB.stop();
		ShadowNativeFunctions.calls.clear();
		// no connection, and no retries to wait for
		((com.amazonaws.AmazonWebServiceClient) ReflectionHelpers.getField(ReflectionHelpers.getField(game, "eventManager"), "ddb")).setConfiguration(new com.amazonaws.ClientConfiguration().withMaxErrorRetry(0));
		NativeFunctions.SWEventManagerGetMessage();
		awaitEngine("SWEventManagerDidGetMessage [null]");
	}

	@Test
	public void teamEventWithServerConnectSwitchedOff() throws Exception {
		// When switched off, no request reaches the table, yet each one still answers the engine
		// with empty results, and the shop still loads.
		NativeFunctions.SWEventManager_setServerConnectIsEnabled(false);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		NativeFunctions.SWEventManagerAuthenticateWithServer();
		NativeFunctions.SWEventManagerGetTeamHighscores();
		NativeFunctions.SWEventManagerGetExternURL();
		NativeFunctions.SWEventManagerGetMessage();
		NativeFunctions.SWEventManager_addScoreToTeamA(5);
		NativeFunctions.quabeliaGetShopItems();
		awaitEngine("quabeliaShopLoaded []");
		awaitEngine("SWEventManagerDidAuthenticateWithStatus [0, {}]");
		awaitEngine("SWEventManagerGatheredTeamScores [0, 0, 0]");
		awaitEngine("SWEventManagerGotExternURL [null]");
		awaitEngine("SWEventManagerDidGetMessage []");
		assertTrue(dynamoDB.requests.isEmpty());
	}

	@Test
	public void progressIndicator() {
		// A second start while a dialog is shown adds no dialog, and stop dismisses the shown one;
		// the looper is idled because both go through runOnUiThread.
		NativeFunctions.startProgressIndicator();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
		NativeFunctions.startProgressIndicator();
		NativeFunctions.stopProgressIndicator();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
	}
}
