/*
 * Robolectric tests of PSGNPlayer, the singleton that keeps the player's profile, signs requests,
 * sends or stores leaderboard scores and achievements, and reads device values and contacts. The
 * tests read outgoing calls from the inherited server stub: its await, requests and answer methods
 * show which PHP script was called with which query or form values, and can replace a script's
 * reply. Background work is waited for by handing await a condition. Where a test checks that
 * something did not happen, it first sleeps briefly so that a late request or save would have time
 * to show. Because PSGNPlayer keeps one shared instance, setUpNewPlayer drops it to show what a
 * fresh instance finds in storage.
 */
package com.quabelia.psgn.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.quabelia.psgn.C2DMReceiver;
import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.PSGNConst;
import com.quabelia.psgn.PSGNTestCase;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import stubs.psgn.PSGNServer;

public class PSGNPlayerTest extends PSGNTestCase {

	private PSGNPlayer player() {
		return PSGNPlayer.getInstance();
	}

	/**
	 * getFullProfile does not block; the condition handed to await is that the profile has gained
	 * a name, which the tests take as the sign that the server's profile has been merged in.
	 */
	private void loadProfile() throws Exception {
		player().getFullProfile();
		await(new Callable<Boolean>() { public Boolean call() { return player().getPlayerProfile().has("name"); } });
	}

	/**
	 * Builds a map from alternating key and value arguments: values("a", 1, "b", 2) gives {a=1,
	 * b=2}. An odd count throws ArrayIndexOutOfBoundsException on the last key, a key that is not
	 * a String throws ClassCastException, and a repeated key keeps its later value. values() gives
	 * an empty map.
	 */
	private static HashMap<String, Object> values(Object... pairs) {
		HashMap<String, Object> values = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put((String) pairs[i], pairs[i + 1]);
		}
		return values;
	}

	/**
	 * Reads what PSGNPlayer stored under the given key for a later retry. It gives null when
	 * nothing is stored, which is how the tests show that a sent action was not kept.
	 */
	private String saved(String key) {
		return activity.getSharedPreferences(PSGNConstServer.ACTION_VALUES, 0).getString(key, null);
	}

	/**
	 * With no active network info on the Robolectric shadow, getActiveNetworkInfo returns null,
	 * which PSGNPlayer is expected to treat as having no connection.
	 */
	private void offline() {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(null);
	}

	/**
	 * One profile load is expected to have four effects: the name is merged in, FB_APP_ID lands
	 * among the PSGN properties, the profile is written to PLAYER_PREFERENCES, and
	 * PSGN_USER_UPDATED is logged under the PSGN tag. The small profile keeps the name but leaves
	 * out all four friend lists.
	 */
	@Test
	public void fullProfileIsMergedSavedAndAnnounced() throws Exception {
		loadProfile();
		assertEquals("Nina Night", player().getPlayerProfile().getString("name"));
		assertEquals("1234567890", PSGN.getProperties().getString("FB_APP_ID"));
		assertTrue(activity.getSharedPreferences(PSGNConstServer.PLAYER_PREFERENCES, 0).getString(PSGNConstServer.PLAYER_PROFILE, "").contains("Nina Night"));
		assertTrue(ShadowLog.getLogsForTag("PSGN").toString().contains("System action: PSGN_USER_UPDATED"));
		JSONObject small = player().getSmallProfile();
		assertEquals("Nina Night", small.getString("name"));
		assertFalse(small.has("friends") || small.has("top_friends") || small.has("fb_friends") || small.has("top_fb_friends"));
	}

	/**
	 * Without a GUID the signature covers the device parameters. Once the profile supplies a GUID,
	 * the exact string is checked. The GUID is dropped when the device id changes.
	 */
	@Test
	public void requestsAreSignedWithTheDeviceSetUntilTheGuidHoldsItsKey() throws Exception {
		PSGN.setProperty(PSGNConst.PROPERTY_SECRET_KEY, "s3cret", activity);
		String pkg = activity.getPackageName();
		String device = player().appendVariables("x?");
		assertTrue(device.contains("&did=") && device.contains("&imei=") && !device.contains("uguid"));
		// Skips the two characters of "x?" and stops before "&verify=", leaving only the appended
		// parameters that the signature covers.
		String params = device.substring(2, device.indexOf("&verify="));
		// The signature is sha1 of the appended parameters followed by the package name and the
		// secret key; the offset 8 is the length of "&verify=".
		assertEquals(PSGNServer.sha1(params + pkg + "s3cret"), device.substring(device.indexOf("&verify=") + 8));

		loadProfile();
		assertTrue(player().guidValid());
		String guid = player().appendVariables("x?", "&a=1");
		// Parameter order is fixed: caller's extra, uguid, confv, pkg, an empty sgn_pid, plat,
		// then verify. The sha1 input again ends with package and secret.
		assertEquals("x?&a=1&uguid=a1b2c3d4&confv=0&pkg=" + pkg + "&sgn_pid=&plat=1&verify="
				+ PSGNServer.sha1("&a=1&uguid=a1b2c3d4&confv=0&pkg=" + pkg + "&sgn_pid=&plat=1" + pkg + "s3cret"), guid);

		// Changing the IMEI after the GUID was issued makes guidValid false and getGUID null, so
		// the GUID counts only for the device it was obtained on.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("another-device");
		assertFalse(player().guidValid());
		assertNull(player().getGUID());
	}

	/**
	 * The id is an int and the score a long, yet both reach the query as plain decimal text. The
	 * sleep lets any background save finish before the test checks that a sent score was not kept.
	 */
	@Test
	public void leaderboardScoreReachesTheServer() throws Exception {
		PSGN.doAction(PSGNConst.PSGN_ADD_LEADERBOARD_SCORE, values(PSGNConst.HASH_VALUES_LEADERBOARD_ID, 75, PSGNConst.HASH_VALUES_LEADERBOARD_SCORE, 1234L));
		PSGNServer.Request request = server.await("updateLeaderboard.php");
		assertEquals("75", request.query.get("leaderboard_id"));
		assertEquals("1234", request.query.get("score"));
		Thread.sleep(200);
		assertNull(saved("galaxy_leaderboard"));
	}

	/**
	 * Only one pending score is stored, under galaxy_leaderboard, with its values as strings. The
	 * server's "0" counts as a refusal, so 75 is kept. Offline, 76 replaces it and no request is
	 * made, leaving the count at one. A call without an id sends nothing and leaves 76 in place.
	 */
	@Test
	public void leaderboardScoreIsKeptWhenRefusedOfflineOrIncomplete() throws Exception {
		server.answer("updateLeaderboard.php", "0");
		player().updateScore(values(PSGNConst.HASH_VALUES_LEADERBOARD_ID, 75, PSGNConst.HASH_VALUES_LEADERBOARD_SCORE, 10));
		assertEquals("{\"leaderboard_id\":\"75\",\"score\":\"10\"}", saved("galaxy_leaderboard"));

		offline();
		player().updateScore(values(PSGNConst.HASH_VALUES_LEADERBOARD_ID, 76, PSGNConst.HASH_VALUES_LEADERBOARD_SCORE, 20));
		assertEquals("{\"leaderboard_id\":\"76\",\"score\":\"20\"}", saved("galaxy_leaderboard"));
		assertEquals(1, server.requests("updateLeaderboard.php").size());

		player().updateScore(values(PSGNConst.HASH_VALUES_LEADERBOARD_SCORE, 30));
		assertTrue(saved("galaxy_leaderboard").contains("76"));
	}

	/**
	 * updateAchievement answers synchronously with the server's JSON, here unlocked = 1, and keeps
	 * nothing once the call succeeded.
	 */
	@Test
	public void achievementReachesTheServerAndReturnsItsAnswer() throws Exception {
		JSONObject answer = player().updateAchievement(values(PSGNConst.HASH_VALUES_ACHIEVEMENT_ID, 316));
		assertEquals(1, answer.getInt("unlocked"));
		assertEquals("316", server.await("updateAchievement.php").query.get("achievement_id"));
		assertNull(saved("galaxy_achievement"));
	}

	/**
	 * A reply that is not JSON ("error") and having no connection both give null and store the
	 * achievement, the second replacing the first. An empty map gives null without a request, so
	 * only the first call reached the server.
	 */
	@Test
	public void achievementIsKeptWhenFailedOfflineOrIncomplete() throws Exception {
		server.answer("updateAchievement.php", "error");
		assertNull(player().updateAchievement(values(PSGNConst.HASH_VALUES_ACHIEVEMENT_ID, 316)));
		assertEquals("{\"achievement_id\":\"316\"}", saved("galaxy_achievement"));

		offline();
		assertNull(player().updateAchievement(values(PSGNConst.HASH_VALUES_ACHIEVEMENT_ID, 317)));
		assertEquals("{\"achievement_id\":\"317\"}", saved("galaxy_achievement"));

		assertNull(player().updateAchievement(values()));
		assertEquals(1, server.requests("updateAchievement.php").size());
	}

	/**
	 * Lists keep the profile's order and are cut at the count: two of the network friends are
	 * asked for and two come back. Asking for five external friends gives only the two that exist.
	 * getFriends joins both kinds, five in all, and the fourth of four is Abe, the first external
	 * friend.
	 */
	@Test
	public void friendsComeInTheirOrderCutAtTheCount() throws Exception {
		loadProfile();
		assertEquals("[{\"guid\":\"f3\",\"name\":\"Mina\"},{\"guid\":\"f1\",\"name\":\"Bram\"}]", player().getNetworkFriends(2).toString());
		assertEquals("[{\"fbid\":\"502\",\"name\":\"Abe\"},{\"fbid\":\"501\",\"name\":\"Jon\"}]", player().getExternalFriends(5).toString());
		assertEquals(5, player().getFriends(10).length());
		assertEquals("Abe", player().getFriends(4).getJSONObject(3).getString("name"));
	}

	/**
	 * The save goes up as the game_profile form field. After needsBackup turns false a fresh
	 * PSGNPlayer still has it, so it was also kept on the device.
	 */
	@Test
	public void gameProfilePersistsAndIsBackedUp() throws Exception {
		JSONObject save = new JSONObject("{\"50\":\"abc\"}");
		PSGN.setGamePlayerData(save);
		assertEquals("{\"50\":\"abc\"}", server.await("uploadGameProfile.php").form.get("game_profile"));
		await(new Callable<Boolean>() { public Boolean call() { return !player().needsBackup(); } });
		setUpNewPlayer();
		assertEquals("abc", player().getGamePlayerProfile().getString("50"));
	}

	/**
	 * Clearing the static instance field makes the next getInstance build a new PSGNPlayer. That
	 * instance is given the application context at once, before any test code uses it.
	 */
	private void setUpNewPlayer() {
		org.robolectric.util.ReflectionHelpers.setStaticField(PSGNPlayer.class, "instance", null);
		player().setApplicationContext(activity.getApplicationContext());
	}

	/**
	 * getFriendProfile answers synchronously and sends friend_guid. A settings string is sent as
	 * query parameters and also merged into the profile's settings object.
	 */
	@Test
	public void friendProfileSettingsAndDashboardCache() throws Exception {
		assertEquals("Bram", player().getFriendProfile("f1").getString("name"));
		assertEquals("f1", server.await("getFriendProfile.php").query.get("friend_guid"));

		player().updatePlayerSettings("&sound=0");
		await(new Callable<Boolean>() { public Boolean call() { return player().getPlayerProfile().has("settings"); } });
		assertEquals("0", player().getPlayerProfile().getJSONObject("settings").getString("sound"));
		assertEquals("0", server.await("updateSettings.php").query.get("sound"));

		// With getGames.php answering "down", the dashboard cache still gets all four entries. Its
		// games entry is an empty object, while notifications, myplay and credit_transactions hold
		// the stub's data.
		server.answer("getGames.php", "down");
		player().refreshDashboardCache();
		await(new Callable<Boolean>() { public Boolean call() { return player().getDashboardCache().size() == 4; } });
		assertEquals("Bram sent you a gift", ((org.json.JSONArray) player().getDashboardCache().get("notifications")).getJSONObject(0).getString("text"));
		assertEquals(1234, ((JSONObject) player().getDashboardCache().get("myplay")).getJSONArray("played").getJSONObject(0).getInt("score"));
		assertEquals(100, ((org.json.JSONArray) player().getDashboardCache().get("credit_transactions")).getJSONObject(0).getInt("credits"));
		assertEquals(0, ((JSONObject) player().getDashboardCache().get("games")).length());
	}

	/**
	 * An 11-digit line number starting with 1 loses that digit (15551234567 gives 5551234567), and
	 * a 10-digit number is kept as it is. GX_PKG_OVERRIDE replaces the package name that
	 * getPackageName reports.
	 */
	@Test
	public void deviceValues() throws Exception {
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setLine1Number("15551234567");
		shadowOf(telephony).setDeviceId("356938035643809");
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		shadowOf(telephony).setNetworkCountryIso("de");
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a0d1");
		assertEquals("5551234567", player().getPhoneNumber());
		shadowOf(telephony).setLine1Number("5551234567");
		assertEquals("5551234567", player().getPhoneNumber());
		assertEquals("356938035643809", player().getDeviceId());
		assertEquals(TelephonyManager.PHONE_TYPE_CDMA, player().getPhoneType());
		assertEquals("de", player().getNetworkCountryIso());
		assertEquals("a0d1", player().getAndroidId());
		assertEquals(activity.getPackageName(), player().getPackageName());
		PSGN.setProperty("GX_PKG_OVERRIDE", "de.other.game", activity);
		assertEquals("de.other.game", player().getPackageName());
	}

	/**
	 * A registration id is sent once and then remembered in the c2dmregistered property, so a
	 * repeat of the same id makes no second request. The sleep gives any such request time to
	 * appear. A pushed message becomes a notification only with the PSGN_NOTIFICATION extra, which
	 * maps header to title, body to text and url to the intent's data.
	 */
	@Test
	public void pushRegistersOnceAndShowsOnlyPSGNNotifications() throws Exception {
		C2DMReceiver receiver = new C2DMReceiver();
		receiver.onReceive(activity, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
		assertEquals("reg-1", server.await("pushRegister.php").query.get("registration_id"));
		await(new Callable<Boolean>() { public Boolean call() { return "reg-1".equals(PSGN.getProperties().optString("c2dmregistered")); } });
		receiver.onReceive(activity, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
		Thread.sleep(200);
		assertEquals(1, server.requests("pushRegister.php").size());

		android.app.NotificationManager notifications = (android.app.NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		receiver.onReceive(activity, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("header", "Hi"));
		assertEquals(0, shadowOf(notifications).size());
		receiver.onReceive(activity, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("PSGN_NOTIFICATION", "1")
				.putExtra("header", "New game").putExtra("body", "Play it now").putExtra("url", "http://example.com/g").putExtra("action", "view"));
		assertEquals(1, shadowOf(notifications).size());
		android.app.Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("New game", shown.extras.getString(android.app.Notification.EXTRA_TITLE));
		assertEquals("Play it now", shown.extras.getString(android.app.Notification.EXTRA_TEXT));
		assertEquals("http://example.com/g", shadowOf(shown.contentIntent).getSavedIntent().getDataString());

		player().unregisterPush();
		server.await("pushUnregister.php");
	}

	/** The phone's contacts: two people, the first with two e-mail addresses and a phone number */
	public static class Contacts extends android.content.ContentProvider {
		/**
		 * Static so that the test can check, after getContacts returns, that the contact cursor
		 * was closed.
		 */
		static android.database.MatrixCursor people;
		public boolean onCreate() { return true; }
		public String getType(android.net.Uri uri) { return null; }
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
		public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
			if (uri.equals(android.provider.ContactsContract.Contacts.CONTENT_URI)) {
				people = new android.database.MatrixCursor(new String[] { "_id" });
				people.addRow(new Object[] { "1" });
				people.addRow(new Object[] { "2" });
				return people;
			}
			// Phone and e-mail queries are told apart by URI. args[0] is taken as the contact id,
			// so a query without selection arguments would throw here.
			if (uri.equals(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
				android.database.MatrixCursor phones = new android.database.MatrixCursor(new String[] { android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER });
				if (args[0].equals("1")) phones.addRow(new Object[] { "555-0101" });
				return phones;
			}
			// Any other URI is answered as an e-mail query. Contact 1 has two addresses and
			// contact 2 has one, which gives three rows in all.
			android.database.MatrixCursor mails = new android.database.MatrixCursor(new String[] { android.provider.ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, android.provider.ContactsContract.CommonDataKinds.Email.DATA });
			if (args[0].equals("1")) {
				mails.addRow(new Object[] { "Bram", "bram@example.com" });
				mails.addRow(new Object[] { "Bram", "bram@work.example.com" });
			} else {
				mails.addRow(new Object[] { "Lucy", "lucy@example.com" });
			}
			return mails;
		}
	}

	/**
	 * One entry is expected per e-mail address, not per person, so Bram appears twice, each time
	 * with his phone. A contact without a phone gets an empty string rather than null.
	 */
	@Test
	public void contactsGiveNameEmailAndPhoneOfEachAddress() {
		org.robolectric.Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
		java.util.ArrayList<HashMap<String, String>> contacts = player().getContacts();
		assertEquals(3, contacts.size());
		assertEquals("Bram", contacts.get(1).get("name"));
		assertEquals("bram@work.example.com", contacts.get(1).get("email"));
		assertEquals("lucy@example.com", contacts.get(2).get("email"));
		assertEquals("555-0101", contacts.get(1).get("phone"));
		assertEquals("", contacts.get(2).get("phone"));
		assertTrue(Contacts.people.isClosed());
	}

	/**
	 * Each like or comment from a friend adds one to that friend's popularity: C has two likes and
	 * one comment, making 3, and B has one like, making 1. A, with no points, is left out of
	 * top_fb_friends. The comment from 9, who is not a friend, is dropped. profile_picture turns
	 * the "_q" picture name into "_n", so c_q.jpg becomes c_n.jpg. The own name and the friends in
	 * input order also go into the uploaded galaxy_friends form field.
	 */
	@Test
	public void friendsWithPointsRankHighestFirst() throws Exception {
		player().getPlayerProfile().put("name", "Nina").put("fbid", "500");
		player().updateFriends(new org.json.JSONArray("[{\"name\": \"friends\", \"fql_result_set\": ["
				+ "{\"uid\": \"1\", \"name\": \"A\", \"pic_square\": \"a_q.jpg\"}, {\"uid\": \"2\", \"name\": \"B\", \"pic_square\": \"b_q.jpg\"},"
				+ "{\"uid\": \"3\", \"name\": \"C\", \"pic_square\": \"c_q.jpg\"}]},"
				+ "{\"name\": \"points_likes\", \"fql_result_set\": [{\"user_id\": \"2\"}, {\"user_id\": \"3\"}, {\"user_id\": \"3\"}]},"
				+ "{\"name\": \"points_comments\", \"fql_result_set\": [{\"fromid\": \"3\"}, {\"fromid\": \"9\"}]}]"));
		JSONObject home = new JSONObject(server.await("processFriends.php").form.get("galaxy_friends"));
		assertEquals("[{\"name\":\"C\",\"fbid\":\"3\",\"profile_picture\":\"c_n.jpg\",\"picture\":\"c_q.jpg\",\"popularity\":3},"
				+ "{\"name\":\"B\",\"fbid\":\"2\",\"profile_picture\":\"b_n.jpg\",\"picture\":\"b_q.jpg\",\"popularity\":1}]", home.getJSONArray("top_fb_friends").toString());
		assertEquals("A", home.getJSONArray("fb_friends").getJSONObject(0).getString("name"));
		assertEquals("Nina", home.getString("name"));
	}
}
