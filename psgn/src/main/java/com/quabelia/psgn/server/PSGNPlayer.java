/*
 * Keeps the local player's state for a game network client in one shared instance. The player
 * profile and a separate per-game profile are cached as JSON in memory and persisted to shared
 * preferences, and server responses are merged into the profile by key. Every server request URL
 * is built by appendVariables, which signs the query with a SHA-1 verify value. Network calls
 * mostly run on new threads that call back into the singleton. setApplicationContext must be
 * called before any method that reads preferences, contacts or telephony, because
 * getApplicationContext only returns the stored field.
 */
package com.quabelia.psgn.server;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.PSGNConst;
import com.quabelia.psgn.Utils;
import com.quabelia.psgn.server.facebook.impl.Utility;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PSGNPlayer{
	
	/**
	 * Created on the first getInstance call and then reused for the life of the process.
	 */
	private static PSGNPlayer instance = null;
	private String appPlayerSerialized;
	private Context applicationContext;
	/**
	 * In-memory copy of the persisted profile; stays null until getPlayerProfile or
	 * getSmallProfile first reads preferences.
	 */
	private JSONObject playerProfile = null;
	/**
	 * Cached game profile, stored under its own preference key; every save of it also raises the
	 * needs-backup flag.
	 */
	private JSONObject playerGameProfile = null;
	private boolean configUpdate = true;
	/**
	 * Set after the first successful updateFriends, after which that method does nothing for the
	 * rest of this instance's life.
	 */
	private boolean friendsUpdated = false;
	/**
	 * Empty until getFbAppId resolves it from properties or the default, or setFbAppId assigns it.
	 */
	private String fbAppId = "";
	/**
	 * Filled by refreshDashboardCache under the keys notifications, games, myplay and
	 * credit_transactions; a failed fetch stores an empty JSON value under its key, so readers see
	 * an empty value rather than a missing key.
	 */
	private HashMap<String, Object> dashboardCache = new HashMap<String, Object>();

	public static PSGNPlayer getInstance(){
		if(instance == null){
			instance = new PSGNPlayer();
		}		
		return instance;
	}
	
	/**
	 * Returns at once; the fetch and the merge run on a new thread, so the lock here only covers
	 * starting that thread, and loadRemotePlayerProfile takes the lock again when the response
	 * arrives.
	 */
	public synchronized void getFullProfile(){
		new Thread(new Runnable(){
			public void run() {
				String player_profile = Utils.curl(getInstance().appendVariables(PSGNConstServer.LES_HOST+PSGNConstServer.GET_PROFILE_URL));
				getInstance().loadRemotePlayerProfile(player_profile);				
			}
		}).start();	
	}
	
	/**
	 * Shallow merge: each remote key overwrites the local one, and keys absent remotely are kept.
	 * For example, local {name:"A", guid:"x"} plus remote {name:"B"} gives {name:"B", guid:"x"}.
	 * The result is then persisted, which also fires PSGN_USER_UPDATED. If the response does not
	 * parse, for example an empty string, the exception is thrown before any key is copied and
	 * nothing is saved.
	 */
	public synchronized void loadRemotePlayerProfile(String json){
		try{
			playerProfile = getPlayerProfile();
			JSONObject remote_profile = new JSONObject(json);
			// fb_app_id is also stored as a property through setFbAppId, and the loop below still
			// copies it into the profile.
			if(remote_profile.has("fb_app_id")){
				setFbAppId(remote_profile.optString("fb_app_id"));
			}
			@SuppressWarnings("unchecked")
			Iterator<String> keys = remote_profile.keys();
			while(keys.hasNext()){
				String key = keys.next();
				playerProfile.put(key, remote_profile.get(key));
			}
			savePlayerProfile();
		}
		catch(Exception e){
			if(PSGN.getProperties().has("GXDEBUG")){
				e.printStackTrace();
			}
		}		
	}
		
	public boolean needsConfig(){
		return configUpdate;
	}	
	
	/**
	 * Loads the profile from preferences only once. A missing key gives an empty object, which is
	 * cached. If parsing fails, a fresh empty object is returned without being cached, so the next
	 * call reads preferences again and any changes made to that returned object are not kept.
	 */
	public synchronized JSONObject getPlayerProfile(){
		if (playerProfile == null) {
			try{
				SharedPreferences settings = getApplicationContext().getSharedPreferences(PSGNConstServer.PLAYER_PREFERENCES, 0);
				String json = settings.getString(PSGNConstServer.PLAYER_PROFILE, "");				
				if(json!=""){
					playerProfile = new JSONObject(json);
				}
				else{
					playerProfile = new JSONObject();
				}
			}
			catch(Exception e){
				if(PSGN.getProperties().has("GXDEBUG")){
					e.printStackTrace();
				}
				return new JSONObject();
			}			
		}
		return playerProfile;
	}
	
	/**
	 * Returns a copy of the profile with the four friend arrays removed, so callers get a small
	 * object and cannot change the cached profile. When the profile cannot be loaded from
	 * preferences, it returns an empty object.
	 */
	public synchronized JSONObject getSmallProfile(){
		JSONObject small_profile;
		if (playerProfile == null) {
			try{
				SharedPreferences settings = getApplicationContext().getSharedPreferences(PSGNConstServer.PLAYER_PREFERENCES, 0);
				String json = settings.getString(PSGNConstServer.PLAYER_PROFILE, "");				
				if(json!=""){
					playerProfile = new JSONObject(json);
				}
				else{
					playerProfile = new JSONObject();
				}
			}
			catch(Exception e){
				if(PSGN.getProperties().has("GXDEBUG")){
					e.printStackTrace();
				}
				small_profile = new JSONObject();
				return small_profile;
			}			
		}
		small_profile = new JSONObject();
		try{
			// The toString round trip produces a separate object, so the removals below never
			// touch the cached profile; if the copy fails, the empty object above is returned.
			small_profile =new JSONObject(playerProfile.toString());
		}
		catch(Exception e){
			if(PSGN.getProperties().has("GXDEBUG")){
				e.printStackTrace();
			}			
		}
		
		small_profile.remove("fb_friends");
		small_profile.remove("top_fb_friends");
		small_profile.remove("friends");
		small_profile.remove("top_friends");
		return small_profile;
	}
	
	// Gets only network friends
	public synchronized JSONArray getNetworkFriends(int friend_count){

	// Takes top_friends first, then friends, stopping once friend_count entries are collected. For
	// example, with a count of 3, two top friends and five friends, the result is both top friends
	// plus the first friend. The size check runs after each put, so a count of 0 or less still
	// returns one entry when any list has items.
	Utils.log("Friend Count "+friend_count);
	JSONArray friends = new JSONArray();
	JSONArray temp_friends = getPlayerProfile().optJSONArray("top_friends");
	if(temp_friends!=null){
		if(temp_friends.length()>0){
			for(int i = 0; i<temp_friends.length(); i++){
				friends.put(temp_friends.opt(i));
				Utils.log("adding top friend");
				if(friends.length()>=friend_count){
					return friends;
				}
			}
		}
	}
	temp_friends = getPlayerProfile().optJSONArray("friends");
	if(temp_friends!=null){
		if(temp_friends.length()>0){
			for(int i = 0; i<temp_friends.length(); i++){

				friends.put(temp_friends.opt(i));
				Utils.log("adding friend");
				if(friends.length()>=friend_count){
					return friends;
				}
			}
		}
	}
	
	Utils.log(friends.toString());
	return friends;
	}

	
	// Gets only external friends
	public synchronized JSONArray getExternalFriends(int friend_count){
		// Same fill order and limit check as getNetworkFriends, but over top_fb_friends and then
		// fb_friends, the arrays that updateFriends sends to the server.
		Utils.log("Friend Count "+friend_count);
		JSONArray friends = new JSONArray();
		JSONArray temp_friends = getPlayerProfile().optJSONArray("top_fb_friends");
		if(temp_friends!=null){
			if(temp_friends.length()>0){
				for(int i = 0; i<temp_friends.length(); i++){
					Utils.log("adding top fb friend");
					friends.put(temp_friends.opt(i));
					if(friends.length()>=friend_count){
						return friends;
					}
				}
			}
		}
		temp_friends = getPlayerProfile().optJSONArray("fb_friends");
		if(temp_friends!=null){
			if(temp_friends.length()>0){
				for(int i = 0; i<temp_friends.length(); i++){
					Utils.log("adding fb friend");
					friends.put(temp_friends.opt(i));
					if(friends.length()>=friend_count){
						return friends;
					}
				}
			}
		}
		Utils.log("no friends...");
		return friends;
	}
	
	// Gets network friends first, then external friends
	public synchronized JSONArray getFriends(int friend_count){
		// Concatenates the four lists in a fixed priority order: top_friends, friends,
		// top_fb_friends, fb_friends. It returns as soon as friend_count is reached, so later
		// lists are only read when the earlier ones run short.
		Utils.log("Friend Count "+friend_count);
		JSONArray friends = new JSONArray();
		JSONArray temp_friends = getPlayerProfile().optJSONArray("top_friends");
		if(temp_friends!=null){
			if(temp_friends.length()>0){
				for(int i = 0; i<temp_friends.length(); i++){
					friends.put(temp_friends.opt(i));
					Utils.log("adding top friend");
					if(friends.length()>=friend_count){
						return friends;
					}
				}
			}
		}
		temp_friends = getPlayerProfile().optJSONArray("friends");
		if(temp_friends!=null){
			if(temp_friends.length()>0){
				for(int i = 0; i<temp_friends.length(); i++){

					friends.put(temp_friends.opt(i));
					Utils.log("adding friend");
					if(friends.length()>=friend_count){
						return friends;
					}
				}
			}
		}
		
		temp_friends = getPlayerProfile().optJSONArray("top_fb_friends");
		if(temp_friends!=null){
			if(temp_friends.length()>0){
				for(int i = 0; i<temp_friends.length(); i++){
					Utils.log("adding top fb friend");
					friends.put(temp_friends.opt(i));
					if(friends.length()>=friend_count){
						return friends;
					}
				}
			}
		}
		temp_friends = getPlayerProfile().optJSONArray("fb_friends");
		if(temp_friends!=null){
			if(temp_friends.length()>0){
				for(int i = 0; i<temp_friends.length(); i++){
					Utils.log("adding fb friend");
					friends.put(temp_friends.opt(i));
					if(friends.length()>=friend_count){
						return friends;
					}
				}
			}
		}
		Utils.log("no friends...");
		return friends;
	}
	
	/**
	 * Unlike getPlayerProfile, this method is not synchronized. A missing key yields an empty
	 * string, which fails to parse, so the catch branch caches an empty object.
	 */
	public JSONObject getGamePlayerProfile(){
		if (playerGameProfile == null) {
			try{
				Utils.log("Loading profile");
				SharedPreferences settings = getApplicationContext().getSharedPreferences(PSGNConstServer.PLAYER_PREFERENCES, 0);
				String json = settings.getString(PSGNConstServer.PLAYER_GAME_PROFILE, "");
				playerGameProfile = new JSONObject(json);
				Utils.log("Loaded: "+playerGameProfile.toString());
			}
			catch(Exception e){
				if(PSGN.getProperties().has("GXDEBUG")){
					e.printStackTrace();
				}
				playerGameProfile = new JSONObject();
			}			
		}
		else{
			Utils.log("Existing: "+playerGameProfile.toString());
		}
		return playerGameProfile;
	}
	
	/**
	 * Stores the caller's object itself, so later changes the caller makes to it are visible
	 * through the cache; the save then raises the needs-backup flag.
	 */
	public void setGamePlayerProfile(JSONObject object){
		playerGameProfile = object;
		Utils.log("Set Game Profile"+playerGameProfile.toString());
		saveGamePlayerProfile();
	}
	
	/**
	 * Besides the full profile, the guid and guid key are written under their own keys, because
	 * getGUID and guidValid read those keys directly. commit writes synchronously before the
	 * update event is fired.
	 */
	public synchronized void savePlayerProfile(){
		SharedPreferences settings = getApplicationContext().getSharedPreferences(PSGNConstServer.PLAYER_PREFERENCES, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PSGNConstServer.PLAYER_PROFILE, getPlayerProfile().toString());
		editor.putString(PSGNConstServer.PLAYER_GUID, getPlayerProfile().optString(PSGNConstServer.PLAYER_GUID));
		editor.putString(PSGNConstServer.PLAYER_GUID_KEY, getPlayerProfile().optString(PSGNConstServer.PLAYER_GUID_KEY));
		editor.commit();
		PSGN.systemAction("PSGN_USER_UPDATED", new HashMap<>());
	}
	
	public synchronized void saveGamePlayerProfile(){
		SharedPreferences settings = getApplicationContext().getSharedPreferences(PSGNConstServer.PLAYER_PREFERENCES, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PSGNConstServer.PLAYER_GAME_PROFILE, playerGameProfile.toString());
		// This flag stays set until backedUp removes it; needsBackup reads it.
		editor.putBoolean(PSGNConstServer.PLAYER_NEEDS_BACKUP, true);
		editor.commit();
	}
	
	/**
	 * Returns null when no guid is stored or when guidValid rejects it; appendVariables then falls
	 * back to sending device details instead of the guid.
	 */
	public String getGUID(){		
		SharedPreferences settings = getApplicationContext().getSharedPreferences(PSGNConstServer.PLAYER_PREFERENCES, 0);
		String guid = settings.getString(PSGNConstServer.PLAYER_GUID, null);
		if(guid==null || !guidValid()) guid = null;
		return guid;
	}
	
	/**
	 * Copies fields from a social profile into the player profile: picture, name, and id stored as
	 * fbid. profile_picture is derived from picture by replacing every "_q" with "_n", so
	 * "a_q.jpg" becomes "a_n.jpg".
	 */
	public synchronized void updateProfile(JSONObject profile){
		Utils.log(profile.toString());
		try{

			// Flattens picture.data.url into a plain picture string. If either nested object is
			// missing, the NullPointerException is swallowed and picture is left as the caller
			// sent it.
			profile.put("picture", profile.optJSONObject("picture").optJSONObject("data").opt("url"));
		}
		catch(Exception e){
			
		}

		try{
			getPlayerProfile().put("picture", profile.optString("picture"));
			Utils.log(profile.toString());
			getPlayerProfile().put("name", profile.opt("name"));
			getPlayerProfile().put("fbid", profile.opt("id"));
			getPlayerProfile().put("profile_picture", getPlayerProfile().optString("picture").replace("_q","_n"));
			savePlayerProfile();
			
		}
		catch(Exception e){
			if(PSGN.getProperties().has("GXDEBUG")){
				e.printStackTrace();
			}
		}
		Utils.log(getPlayerProfile().toString());
	}
	
	/**
	 * Expects an array of named result sets. The set named "friends" (any case) supplies the
	 * friend list, and every set whose name contains "points" adds to popularity. Friends that
	 * appear in any points set become top friends, sorted by popularity. The rest stay normal
	 * friends. Both lists are sent to the server together with the player's identity fields.
	 */
	public synchronized void updateFriends(JSONArray friend_data){
		Utils.log("Friend data: "+friend_data.length());
		if(!friendsUpdated){
			try {
				JSONArray friends = new JSONArray();

				ArrayList<JSONArray> points = new ArrayList<JSONArray>();

				for(int i =0; i<friend_data.length(); i++){
					JSONObject friend_data_set = friend_data.getJSONObject(i);
					Utils.log(friend_data_set.toString());
					if(friend_data_set.getString("name").equalsIgnoreCase("friends")){
						friends = friend_data_set.getJSONArray("fql_result_set");
						Utils.log("Friends: "+friends.length());
					}
					else if(friend_data_set.getString("name").contains("points")){
						points.add(friend_data_set.getJSONArray("fql_result_set"));
						Utils.log(friend_data_set.getString("name")+" : "+friend_data_set.length());
					}
				}
				// Counts how many times each id appears as a value, across every key of every row
				// in all points sets. For example, if id "7" appears in three rows, its popularity
				// is 3.
				HashMap<String, Integer> popularity = new HashMap<String, Integer>();
				for(JSONArray point_array: points){

					for(int i = 0; i< point_array.length(); i++){
						JSONObject obj = point_array.getJSONObject(i);
						@SuppressWarnings("unchecked")
						Iterator<String> iter = obj.keys();
						while (iter.hasNext()) {
							String key = iter.next();
							// getString converts numeric values to strings, so ids stored as
							// numbers and as strings count under the same key.
							String fb_id = obj.getString(key);
							if(popularity.containsKey(fb_id)){
								popularity.put(fb_id,popularity.get(fb_id)+1);
							}
							else{
								popularity.put(fb_id,1);
							}
						}
					}
				}
				ArrayList<JSONObject> top_friends = new ArrayList<JSONObject>();
				JSONArray normal_friends = new JSONArray();
				JSONObject friend;
				// Renames uid to fbid and pic_square to picture, and derives profile_picture by
				// the same "_q" to "_n" replacement used in updateProfile.
				for(int i =0; i<friends.length(); i++){
					friend = friends.getJSONObject(i);
					friend.put("fbid", friend.opt("uid"));
					friend.remove("uid");
					friend.put("profile_picture", friend.opt("pic_square").toString().replace("_q","_n"));
					friend.put("picture", friend.opt("pic_square"));
					friend.remove("pic_square");
					// The fbid is compared through toString so that a numeric uid matches the
					// string keys built above.
					if(popularity.containsKey(friend.opt("fbid").toString())){
						friend.put("popularity", popularity.get(friend.get("fbid").toString()));
						top_friends.add(friend);
						Utils.log("Top Friend Found");
					}
					else{
						normal_friends.put(friend);
					}
				}
					
				// Sorts from highest popularity to lowest; Collections.sort is stable, so ties
				// keep their order from the friend list.
				Collections.sort(top_friends, new Comparator<JSONObject>() {
		            @Override
		            public int compare(JSONObject p1, JSONObject p2) {
		                return Integer.valueOf(p2.optInt("popularity")).compareTo(Integer.valueOf(p1.optInt("popularity")));
		            }
				});
				JSONArray top_friends_json = new JSONArray();
				JSONObject top_friend;
				for(int i =0; i<top_friends.size(); i++){

					top_friend = top_friends.get(i);
					Utils.log(top_friend.toString());
					top_friends_json.put(top_friend);
				}
				
				JSONObject final_friends = new JSONObject();
				final_friends.put("fb_friends", normal_friends);
				final_friends.put("top_fb_friends", top_friends_json);
				final_friends.put("fbid", getPlayerProfile().optString("fbid"));
				final_friends.put("name",  getPlayerProfile().optString("name"));
				final_friends.put("picture",  getPlayerProfile().optString("picture"));
				final_friends.put("profile_picture",getPlayerProfile().optString("profile_picture"));
				sendFriendsHome(final_friends);
				// Set once the upload thread is started, not when the server answers. If an
				// exception occurs first, the flag stays false and a later call rebuilds the
				// lists.
				friendsUpdated = true;
			}
			catch(Exception e) {
				if(PSGN.getProperties().has("GXDEBUG")){
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns the parsed server response when the network is available and the reply is JSON.
	 * Otherwise it stores the achievement under galaxy_achievement in the action preferences and
	 * returns null. That slot holds one entry, so a newer pending achievement replaces an older
	 * one.
	 */
	public JSONObject updateAchievement(HashMap<String,Object> values){
		String achievement_id;
		if(values.containsKey(PSGNConst.HASH_VALUES_ACHIEVEMENT_ID)){
			achievement_id = values.get(PSGNConst.HASH_VALUES_ACHIEVEMENT_ID).toString();
		}
		else{
			Log.d("PSGN", "Invalid params for achievement update");
			return null;
		}
		if(Utils.isNetworkAvailable(getApplicationContext())){
			String url = PSGNConstServer.LES_HOST+PSGNConstServer.UPDATE_ACHIEVEMENT_URL;				
			String response = Utils.curl(getInstance().appendVariables(url,"&achievement_id="+achievement_id));
			try{
				JSONObject response_obj = new JSONObject(response);
				return response_obj;
			}
			catch(Exception e){
				if(PSGN.getProperties().has("GXDEBUG")){
					e.printStackTrace();
				}
			}
		}
		SharedPreferences settings = getApplicationContext().getSharedPreferences(PSGNConstServer.ACTION_VALUES, 0);				
		SharedPreferences.Editor editor = settings.edit();
		try{
			JSONObject achievement_object = new JSONObject();
			achievement_object.put("achievement_id", achievement_id);
			editor.putString("galaxy_achievement", achievement_object.toString());
			editor.commit();
		}
		catch(Exception e){
			if(PSGN.getProperties().has("GXDEBUG")){
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Success is a response that parses to the integer 1. Any other reply, for example "0", an
	 * unparsable body or no network, stores the id and score as the single pending
	 * galaxy_leaderboard entry, replacing any earlier one.
	 */
	public void updateScore(HashMap<String,Object> values){
		String leaderboard_id;
		String leaderboard_score;
		if(values.containsKey(PSGNConst.HASH_VALUES_LEADERBOARD_ID) && values.containsKey(PSGNConst.HASH_VALUES_LEADERBOARD_SCORE)){
			leaderboard_id = values.get(PSGNConst.HASH_VALUES_LEADERBOARD_ID).toString();
			leaderboard_score = values.get(PSGNConst.HASH_VALUES_LEADERBOARD_SCORE).toString();
		}
		else{
			Log.d("PSGN", "Invalid params for leaderboard update");
			return;
		}
		if(Utils.isNetworkAvailable(getApplicationContext())){
			String url = PSGNConstServer.LES_HOST+PSGNConstServer.UPDATE_LEADERBOARD_URL;				
			String extra_params = "&leaderboard_id="+leaderboard_id;				
			extra_params+="&score="+leaderboard_score;				
			String response = Utils.curl(getInstance().appendVariables(url,extra_params));
			try{
				if(Integer.parseInt(response)==1){					
					return;
				}
			}
			catch(Exception e){
				if(PSGN.getProperties().has("GXDEBUG")){
					e.printStackTrace();
				}
			}
		}
		SharedPreferences settings = getApplicationContext().getSharedPreferences(PSGNConstServer.ACTION_VALUES, 0);				
		SharedPreferences.Editor editor = settings.edit();
		try{
			JSONObject score_object = new JSONObject();
			score_object.put("leaderboard_id", leaderboard_id);
			score_object.put("score", leaderboard_score);
			editor.putString("galaxy_leaderboard", score_object.toString());
			editor.commit();
		}
		catch(Exception e){
			if(PSGN.getProperties().has("GXDEBUG")){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs the request on the caller's thread; an unparsable or empty response yields an empty
	 * object.
	 */
	public JSONObject getFriendProfile(String id){
		String url = PSGNConstServer.LES_HOST+PSGNConstServer.GET_FRIEND_PROFILE_URL;				
		String extra_params = "&friend_guid="+id;				
		String results = Utils.curl(getInstance().appendVariables(url,extra_params));
		JSONObject profile;
		try{
			profile = new JSONObject(results);
		}
		catch(Exception e){
			if(PSGN.getProperties().has("GXDEBUG")){
				e.printStackTrace();
			}
			profile = new JSONObject();
		}
		return profile;
	}
	
	public String appendVariables(String url){
		return appendVariables(url,"");
	}
	
	/**
	 * The extra parameters come first, then either device details (no valid guid) or the guid,
	 * config version and package, then verify. If an exception occurs part way, the URL is
	 * returned with whatever parameters were appended so far and no verify value.
	 */
	public String appendVariables(String url, String extra_params){
		SharedPreferences settings = getApplicationContext().getSharedPreferences(PSGNConstServer.PLAYER_PREFERENCES, 0);
		
		String guid = getGUID();
		// Defaults to 0 when no config version has been stored.
		Integer config_version = settings.getInt(PSGNConstServer.PLAYER_CONFIG_VERSION,0);
		String params = extra_params;
		try{
			if(guid==null || guid.length()<1){
				params+="&did="+URLEncoder.encode(getAndroidId(),"UTF-8");
				params+="&pkg="+URLEncoder.encode(getPackageName(),"UTF-8");
				params+="&phone="+getPhoneNumber();
				params+="&ver="+Build.VERSION.RELEASE;
				params+="&vernum="+Build.VERSION.SDK_INT;
				params+="&device="+Build.DEVICE;
				// Local hour in 24-hour form, for example "07".
				params+="&hour="+new SimpleDateFormat("HH").format(new Date());
				params+="&imei="+getDeviceId();
				params+="&tp="+getPhoneType();
				params+="&netcn="+getNetworkCountryIso();
				params += "&sgn_pid="+ PSGN.getProperties().optString("sgn_pid", "");
				params += "&plat="+ PSGN.getProperties().optString(PSGNConst.PLATFORM_ID, "1");
				
			}
			else{
				params+="&uguid="+URLEncoder.encode(guid,"UTF-8");
				params+="&confv="+URLEncoder.encode(config_version.toString(),"UTF-8");
				params+="&pkg="+URLEncoder.encode(getPackageName(),"UTF-8");
				params += "&sgn_pid="+ PSGN.getProperties().optString("sgn_pid", "");
				params += "&plat="+ PSGN.getProperties().optString(PSGNConst.PLATFORM_ID, "1");
			}
		   
			// The hash covers exactly the params built so far plus the package name and the secret
			// property, so any parameter appended after this line would not be part of the
			// signature.
			params+="&verify="+URLEncoder.encode(generateSecurityKey(params,getPackageName()));
		}
		catch(Exception e){
			if(PSGN.getProperties().has("GXDEBUG")){
				e.printStackTrace();
			}
		}
		
		return url+params;
	}
	
	/**
	 * Strips characters that are not valid UTF-8 from the JSON before posting. The post runs on a
	 * new thread, and its response is merged into the profile through loadRemotePlayerProfile.
	 */
	private void sendFriendsHome(JSONObject friends){
		Utils.log("Sending friends home");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();	
		nameValuePairs.add(new BasicNameValuePair("galaxy_friends",Utility.removeNonUtf8CompliantCharacters(friends.toString())));
		final List<NameValuePair> final_nvps = nameValuePairs;
			
		new Thread( new Runnable(){
			public void run(){
				String response = PSGNServerUtils.post(getInstance().appendVariables(PSGNConstServer.LES_HOST+PSGNConstServer.FRIENDS_URL), final_nvps);				
				Utils.log("Home:Response: "+response);
				loadRemotePlayerProfile(response);	
			}
		}).start();
		
		
	}
	
	/**
	 * An empty params string sends nothing. The response is stored under "settings" and saved
	 * while holding the singleton's lock, so it does not interleave with the synchronized profile
	 * methods. Errors here print a stack trace whether or not GXDEBUG is set.
	 */
	public void updatePlayerSettings(String params){
		final String final_params = params;
		new Thread( new Runnable(){
			public void run(){
				if(final_params.length()>0){
					String settings_response = Utils.curl(getInstance().appendVariables(PSGNConstServer.LES_HOST+PSGNConstServer.UPDATE_SETTINGS_URL,final_params));
					try{
						JSONObject settings = new JSONObject(settings_response);
						synchronized (getInstance()) {
							getInstance().getPlayerProfile().put("settings",settings);
							getInstance().savePlayerProfile();
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}					
			}
		}).start();
	}
	
	/**
	 * Makes the four requests one after another on a single thread. Each is independent, so one
	 * failure stores an empty value for that key and the next request still runs.
	 */
	public void refreshDashboardCache(){
		new Thread( new Runnable(){
			public void run(){
				try{
					String notification_json = Utils.curl(getInstance().appendVariables(PSGNConstServer.LES_HOST+PSGNConstServer.NOTIFICATIONS_URL));
					JSONArray notifications = new JSONArray(notification_json);
					dashboardCache.put("notifications",notifications);
				}
				catch(Exception e){
					dashboardCache.put("notifications",new JSONArray());
				}
				try{
					String games_json = Utils.curl(getInstance().appendVariables(PSGNConstServer.LES_HOST+PSGNConstServer.GAMES_URL));
					JSONObject games = new JSONObject(games_json);
					dashboardCache.put("games",games);
				}
				catch(Exception e){
					dashboardCache.put("games",new JSONObject());
				}
				try{
					String myplay_json = Utils.curl(getInstance().appendVariables(PSGNConstServer.LES_HOST+PSGNConstServer.MY_PLAY_URL));
					JSONObject myplay = new JSONObject(myplay_json);
					dashboardCache.put("myplay",myplay);
				}
				catch(Exception e){
					dashboardCache.put("myplay",new JSONObject());
				}
				try{
					String credit_json = Utils.curl(getInstance().appendVariables(PSGNConstServer.LES_HOST+PSGNConstServer.CREDIT_TRANSACTIONS));
					JSONArray credit_transactions = new JSONArray(credit_json);
					dashboardCache.put("credit_transactions",credit_transactions);
				}
				catch(Exception e){
					dashboardCache.put("credit_transactions",new JSONArray());
				}
			}
		}).start();
	}	
	
	/**
	 * Builds one entry per email address, so a contact with two emails gives two entries, and
	 * contacts without an email give none. phone is the contact's first phone number, or "" if
	 * none. The queries run on the caller's thread.
	 */
	public ArrayList<HashMap<String,String>> getContacts(){
		ArrayList<HashMap<String,String>> contacts = new ArrayList<HashMap<String,String>>();
		ContentResolver cr = getApplicationContext().getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);		
		if (cur.getCount() > 0) {
		    while (cur.moveToNext()) {
		        String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));		      
		        Cursor cur1 = cr.query(
		                 ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
		                 null, 
		                 ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", 
		                 new String[]{id}, null); 
		        while (cur1.moveToNext()) {		        	
		        	HashMap<String,String> contact = new HashMap<String,String>();
		        	contact.put("name",cur1.getString(cur1.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME)));
		        	contact.put("email", cur1.getString(cur1.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
		        	Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
		        	contact.put("phone", phones.moveToFirst() ? phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) : "");
		        	phones.close();
		        	contacts.add(contact);
		        }
		        cur1.close();
		    }
		}
		cur.close();
		return contacts;
	}

	/**
	 * Skips the request when the stored c2dmregistered property already equals this key, ignoring
	 * case. The property is written only when the server answers "1", so a failed registration is
	 * tried again on the next call.
	 */
	public void registerPush(String registration_key) {
		
		if(!PSGN.getProperties(getApplicationContext()).optString("c2dmregistered","").equalsIgnoreCase(registration_key)){
			Utils.log("Registering c2dm With Server");
			final String final_registration_key = registration_key;
			new Thread(new Runnable() {
				public void run() {
					String response = Utils.curl(appendVariables(PSGNConstServer.LES_HOST+PSGNConstServer.PUSH_REGISTER, "&registration_id="+final_registration_key ));
					if(response.equalsIgnoreCase("1")){
						Utils.log("Successful registration");
						PSGN.setProperty("c2dmregistered",final_registration_key, getApplicationContext());
					}
					
				}
			}).start();	
		}
	}

	/**
	 * The server response is ignored.
	 */
	public void unregisterPush(){
		new Thread(new Runnable() {
			public void run() {
				Utils.curl(appendVariables(PSGNConstServer.LES_HOST+PSGNConstServer.PUSH_UNREGISTER ));					
			}
		}).start();
	}

	/**
	 * The GX_PKG_OVERRIDE property, when present, replaces the real package name both in requests
	 * and in the signature.
	 */
	public String getPackageName() {
		return PSGN.getProperties().has("GX_PKG_OVERRIDE") ? PSGN.getProperties().optString("GX_PKG_OVERRIDE","") : getApplicationContext().getPackageName();
		
	}
	
	/**
	 * SHA-1 over params, then the package name, then the secret property, concatenated in that
	 * order.
	 */
	private String generateSecurityKey(String params, String package_name){
		Utils.log(package_name);
		return Utils.sha1(params+package_name+PSGN.getProperties().optString(PSGNConst.PROPERTY_SECRET_KEY,""));		
	}
	
	/**
	 * A number longer than 10 characters loses its first character, so an 11-digit number starting
	 * with 1 becomes 10 digits; a null number becomes "".
	 */
	public String getPhoneNumber(){
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE); 
		String phone = mTelephonyMgr.getLine1Number();
		if(phone!=null && phone.length()>10){
			phone = phone.substring(1,phone.length());
		}
		else if(phone==null){
			phone = "";
		}
		return phone;
	}
	public String getAndroidId(){
		String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		if(android_id == null){
			android_id = "";
		}
		return android_id;		
	}
	public String getDeviceId(){
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE); 
		String device_id = mTelephonyMgr.getDeviceId();
		if(device_id==null){
			device_id = "";
		}
		return device_id;
	}
	
    /**
     * Returns the raw TelephonyManager phone-type constant, sent as tp.
     */
    public int getPhoneType() {
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        int phone_type = mTelephonyMgr.getPhoneType();
        return phone_type;
    }

    public String getNetworkCountryIso() {
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String country = mTelephonyMgr.getNetworkCountryIso();
        if (country == null) {
            country = "";
        }
        return country;
    }
	
	public String getAppPlayerSerialized() {
		return appPlayerSerialized;
	}

	public void setAppPlayerSerialized(String appPlayerSerialized) {
		this.appPlayerSerialized = appPlayerSerialized;
	}
	
	/**
	 * Reads the flag that saveGamePlayerProfile sets and backedUp removes; defaults to false.
	 */
	public boolean needsBackup(){
		SharedPreferences settings = getApplicationContext().getSharedPreferences(PSGNConstServer.PLAYER_PREFERENCES, 0);
		return settings.getBoolean(PSGNConstServer.PLAYER_NEEDS_BACKUP, false);
		
	}
	public void backedUp(){
		SharedPreferences settings = getApplicationContext().getSharedPreferences(PSGNConstServer.PLAYER_PREFERENCES, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(PSGNConstServer.PLAYER_NEEDS_BACKUP);
		editor.commit();
	}
	
	/**
	 * Returns null until setApplicationContext has been called.
	 */
	public Context getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(Context applicationContext) {
        this.applicationContext = applicationContext;
    }
    
    public int getNewNotificationCount(){
    	return getPlayerProfile().optInt("new_notifications", 0);
    }
    
    /**
     * Changes only the in-memory profile; the reset is persisted on the next savePlayerProfile.
     */
    public void resetNewNotificationCount(){
    	try {
			getPlayerProfile().put("new_notifications", 0);
		} catch (Exception e) {
			if(PSGN.getProperties().has("GXDEBUG")){
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Resolved once: the FB_APP_ID property if present, otherwise the default id.
     */
    public String getFbAppId() {
    	if(fbAppId == ""){	    			    	
	    	if(PSGN.getProperties().has("FB_APP_ID")){
	    		fbAppId = PSGN.getProperties().optString("FB_APP_ID");
	    	}
	    	else{
	    		fbAppId = PSGNConstServer.DEFAULT_APP_ID;
	    	}
    	}
    	return fbAppId;
    }
    
    /**
     * Persists the id as a property first, so getFbAppId still finds it after the in-memory field
     * is lost.
     */
    public void setFbAppId(String fb_app_id) {
    	PSGN.setProperty("FB_APP_ID", fb_app_id, getApplicationContext());
    	fbAppId = fb_app_id;
    }    

	public HashMap<String, Object> getDashboardCache() {
		return dashboardCache;
	}

	public void setDashboardCache(HashMap<String, Object> dashboardCache) {
		this.dashboardCache = dashboardCache;
	}
    
	/**
	 * Reads the guid and key from their own preference keys, falling back to the profile's fields.
	 * The guid is valid only when the key equals SHA-1 of guid + phone number + device id,
	 * ignoring case. A change of phone number or device id therefore invalidates it, and getGUID
	 * then returns null.
	 */
	public boolean guidValid(){		
		SharedPreferences settings = getApplicationContext().getSharedPreferences(PSGNConstServer.PLAYER_PREFERENCES, 0);
		String guid = settings.getString(PSGNConstServer.PLAYER_GUID, getPlayerProfile().optString(PSGNConstServer.PLAYER_GUID));
		String guid_key = settings.getString(PSGNConstServer.PLAYER_GUID_KEY, getPlayerProfile().optString(PSGNConstServer.PLAYER_GUID_KEY));
		boolean valid = false;
		if(!guid_key.equalsIgnoreCase(Utils.sha1(guid+getPhoneNumber()+getDeviceId()))){
			Utils.log("GUID DEAD KEY!!! "+guid_key+" VS "+ Utils.sha1(guid+getPhoneNumber()+getDeviceId()));			
		}
		else{			
			Utils.log("GUID LIVE KEY");
			valid = true;
		}
		return valid;
	}
}
