/*
 * String constants shared by the game and the SDK. They include action names that PSGN.doAction
 * compares with equals, and the PSGN_PLAYER type that getData answers. They also include keys of
 * the values maps, item keys of purchase answers, and property names looked up in
 * PSGN.getProperties. A caller must pass these exact strings, since matching is by string
 * equality.
 */
package com.quabelia.psgn;

/**
 * 
 * PSGNConst.java
 * 
 * Names that the game and the SDK pass to PSGN: actions, data types, value keys and properties.
 *
 */
public class PSGNConst {
	//Actions (the names of PSGNConstServer.PSGNActions) *************************
	public static String PSGN_DASHBOARD = "PSGN_DASHBOARD";
	public static String PSGN_DASHBOARD_MYPLAY = "PSGN_DASHBOARD_MYPLAY";
	/**
	 * The score and achievement actions read their input under the leaderboard_id, score and
	 * achievement_id keys below.
	 */
	public static String PSGN_ADD_LEADERBOARD_SCORE = "PSGN_ADD_LEADERBOARD_SCORE";
	public static String PSGN_ADD_ACHIEVEMENT = "PSGN_ADD_ACHIEVEMENT";
	public static String PSGN_SHOW_ICON = "PSGN_SHOW_ICON";
	public static String PSGN_HIDE_ICON = "PSGN_HIDE_ICON";
	public static String PSGN_FACEBOOK_LOGIN = "PSGN_FACEBOOK_LOGIN";
	public static String PSGN_FACEBOOK_MASS_INVITE = "PSGN_FACEBOOK_MASS_INVITE";
	public static String PSGN_FACEBOOK_UPDATE_STREAM = "PSGN_FACEBOOK_UPDATE_STREAM";
	public static String PSGN_RESTORE_PURCHASES = "PSGN_RESTORE_PURCHASES";
	/**
	 * systemAction checks for the prefix PSGN_PURCHASE_ with a trailing underscore, so this
	 * request name itself never reaches the billing interface; only outcome names do.
	 */
	public static String PSGN_PURCHASE = "PSGN_PURCHASE";
	
	//Data types (the names of PSGNConstServer.PSGNDataTypes) ********************
	public static String PSGN_PLAYER = "PSGN_PLAYER";
	
	//Value keys ******************************************************************
	public static String HASH_VALUES_ACTIVITY = "activity";
	/**
	 * PSGN.doAction puts activity and context into every values map, overwriting anything the
	 * caller stored under these keys.
	 */
	public static String HASH_VALUES_CONTEXT = "context";
	/**
	 * The key under which getData hands over PSGNPlayer's small profile.
	 */
	public static String HASH_VALUES_PLAYER_DATA = "player_data";
	public static String HASH_VALUES_LEADERBOARD_ID = "leaderboard_id";
	public static String HASH_VALUES_LEADERBOARD_SCORE = "score";
	public static String HASH_VALUES_ACHIEVEMENT_ID = "achievement_id";
	public static String HASH_VALUES_PURCHASE_PSGN_ITEM_ID = "item_id";
	public static String HASH_VALUES_FACEBOOK_STREAM_LINK = "link";
	public static String HASH_VALUES_FACEBOOK_STREAM_NAME = "name";
	public static String HASH_VALUES_FACEBOOK_STREAM_DESCRIPTION = "description";
	public static String HASH_VALUES_FACEBOOK_STREAM_PICTURE = "picture";
	public static String HASH_VALUES_FACEBOOK_STREAM_CAPTION = "caption";
	
	//Keys of the item that provider.php and getPurchasedDurables.php answer ******
	public static String PURCHASE_GAME_ITEM_ID = "game_item_id";
	public static String PURCHASE_ITEM_QUANTITY = "quantity";
	
	//Properties (psgn.properties) ************************************************
	public static String PROPERTY_SECRET_KEY = "SECRET_KEY";
	/**
	 * These are keys of the JSON object that PSGN.getProperties builds from psgn.properties and
	 * from values saved by setProperty.
	 */
	public static String PLATFORM_ID = "PLATFORM_ID";
	public static String PROPERTY_ICON = "icon";
	/**
	 * A value of the icon property rather than a key.
	 */
	public static String PROPERTY_VALUE_ICON_SHOW = "show";
	public static String PROPERTY_ICON_GRAVITY = "icon_gravity";
}
