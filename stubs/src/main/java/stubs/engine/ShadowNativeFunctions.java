/*
 * Stands in for the game engine's JNI entry points under Robolectric, so Java code can call them
 * without the native library while each call is kept for tests to check.
 */
package stubs.engine;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's native engine: a Robolectric shadow of NativeFunctions' native
 * methods (registered in robolectric.properties) that records and logs each call, name and
 * arguments, in order. It answers no to w3iShouldShowFeaturedOffer.
 */
@Implements(className = "de.brireria.functions.NativeFunctions")
public class ShadowNativeFunctions {
	/** Each call as "name [arguments]", in order */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	private static synchronized void record(String name, Object... args) {
		String call = name + " " + Arrays.toString(args);
		calls.add(call);
		Log.d("Engine", call);
	}

	@Implementation
	protected static boolean w3iShouldShowFeaturedOffer() {
		record("w3iShouldShowFeaturedOffer");
		return false;
	}

	@Implementation
	protected static void SWEventManagerDidGetMessage(String message) {
		record("SWEventManagerDidGetMessage", message);
	}

	@Implementation
	protected static void SWEventManagerDidAuthenticateWithStatus(int status, String reason) {
		record("SWEventManagerDidAuthenticateWithStatus", status, reason);
	}

	@Implementation
	protected static void SWEventManagerGatheredTeamScores(int teamId, String teamName, String scores) {
		record("SWEventManagerGatheredTeamScores", teamId, teamName, scores);
	}

	@Implementation
	protected static void SWEventManagerGotExternURL(String url) {
		record("SWEventManagerGotExternURL", url);
	}

	@Implementation
	protected static void showCloudAlertWindow() {
		record("showCloudAlertWindow");
	}

	@Implementation
	protected static void showNoCloudDataFoundWindow() {
		record("showNoCloudDataFoundWindow");
	}

	@Implementation
	protected static String stringFromJNICPP() {
		record("stringFromJNICPP");
		return "Nosferatu engine stand-in";
	}

	@Implementation
	protected static void AdHasView() {
		record("AdHasView");
	}

	@Implementation
	protected static void TransitionSceneShowNextScene() {
		record("TransitionSceneShowNextScene");
	}

	@Implementation
	protected static void awardCredits(int credits) {
		record("awardCredits", credits);
	}

	@Implementation
	protected static void savegameLoaded() {
		record("savegameLoaded");
	}

	@Implementation
	protected static void setIsFirstStart() {
		record("setIsFirstStart");
	}

	@Implementation
	protected static void RevmobDelegateOnRevmobAdClicked() {
		record("RevmobDelegateOnRevmobAdClicked");
	}

	@Implementation
	protected static void RevmobDelegateOnRevmobAdDismissed() {
		record("RevmobDelegateOnRevmobAdDismissed");
	}

	@Implementation
	protected static void RevmobDelegateOnRevmobAdNotReceived() {
		record("RevmobDelegateOnRevmobAdNotReceived");
	}

	@Implementation
	protected static void ChartboostDelegateOnChartboostAdClicked() {
		record("ChartboostDelegateOnChartboostAdClicked");
	}

	@Implementation
	protected static void ChartboostDelegateOnChartboostAdDismissed() {
		record("ChartboostDelegateOnChartboostAdDismissed");
	}

	@Implementation
	protected static void ChartboostDelegateOnChartboostAdNotReceived() {
		record("ChartboostDelegateOnChartboostAdNotReceived");
	}

	@Implementation
	protected static void BeintooPlayerLoggedIn(boolean isLoggedIn) {
		record("BeintooPlayerLoggedIn", isLoggedIn);
	}

	@Implementation
	protected static void quabeliaPSGNDidInit() {
		record("quabeliaPSGNDidInit");
	}

	@Implementation
	protected static void quabeliaUserLoggedIn(int status) {
		record("quabeliaUserLoggedIn", status);
	}

	@Implementation
	protected static void quabeliaShopLoaded() {
		record("quabeliaShopLoaded");
	}

	@Implementation
	protected static void quabeliaPurchasedVItem(int itemID, int amount) {
		record("quabeliaPurchasedVItem", itemID, amount);
	}

	@Implementation
	protected static void quabeliaVItemUpdate(int itemId, int vItemCount, boolean isRealCurrency) {
		record("quabeliaVItemUpdate", itemId, vItemCount, isRealCurrency);
	}

	@Implementation
	protected static void quabeliaUserCookieDownloaded(int cookieId, String jsonData) {
		record("quabeliaUserCookieDownloaded", cookieId, jsonData);
	}

	@Implementation
	protected static void quabeliaPauseGameEngine() {
		record("quabeliaPauseGameEngine");
	}

	@Implementation
	protected static void quabeliaResumeGameEngine() {
		record("quabeliaResumeGameEngine");
	}
}
