/*
 * Holds the shared string keys, URLs and numbers the PSGN server code uses for requests and
 * lookups, plus three enums of action, data and command names. Server URLs are formed by joining a
 * host, which ends in a slash, with an endpoint, which ends in a question mark so query parameters
 * can follow directly. Every field is public static and not final, so any code may reassign it and
 * all readers then see the new value. PSGNDialog and PSGNIcon read the hosts and icon paths at the
 * moment they need them.
 */
package com.quabelia.psgn.server;

public class PSGNConstServer {
	//Hosts
	public static String DVS_HOST = "https://dvs.service.example/";
	/**
	 * Together with DVS_HOST and LES_HOST, this host is one of the prefixes PSGNDialog's web
	 * client lets load inside the dialog; a URL that starts with none of them and is not a local
	 * file is handed to an outside viewer, so changing a host changes which pages stay in the
	 * dialog.
	 */
	public static String HSS_HOST = "https://hss.service.example/";
	public static String LES_HOST = "https://les.service.example/";
	public static String PUSH_REGISTER = "pushRegister.php?";
	public static String PUSH_UNREGISTER = "pushUnregister.php?";
	
	//Endpoints ******************************************************
	public static String INSTALL_URL = "inst.php?";
	public static String OPEN_URL = "check.php?";
	public static String CONFIG_URL = "getScript.php?";
	public static String TRACK_URL = "track.php?";
	public static String FRIENDS_URL = "processFriends.php?";
	public static String GET_ITEM = "getItem.php?";
	public static String GAMES_URL = "getGames.php?";
	public static String MY_PLAY_URL = "myplay.php?";
	public static String CREDIT_TRANSACTIONS = "getCreditTransactions.php?";
	public static String NOTIFICATIONS_URL = "getNotifications.php?";
	public static String REMOVE_NOTIFICATION_URL = "removeNotification.php?";
	public static String UPDATE_LEADERBOARD_URL = "updateLeaderboard.php?";
	public static String UPDATE_ACHIEVEMENT_URL = "updateAchievement.php?";
	public static String GET_PROFILE_URL = "getFullProfile.php?";
	public static String UPDATE_SETTINGS_URL = "updateSettings.php?";
	public static String GET_FRIEND_PROFILE_URL = "getFriendProfile.php?";
	public static String INVITE_FRIEND_URL = "inviteFriend.php?";
	public static String REQUEST_FRIEND_URL = "requestFriend.php?";
	public static String ACCEPT_FRIEND_REQUEST = "acceptFriend.php?";
	public static String REMOVE_FRIEND = "removeFriend.php?";
	public static String GET_REMOTE_GAME_PROFILE = "getGameProfile.php?";
	public static String UPLOAD_REMOTE_GAME_PROFILE = "uploadGameProfile.php?";
	//String Defaults
	public static String DEFAULT_APP_ID = "YOUR_APP_ID";
	//HASH KEYS *****************************************************************
	public static String HASH_VALUES_SESSION_KEY = "ACTION_SESSION_KEY";
	/**
	 * These keys are plain strings: HASH_VALUES_PLAYER_GUID and PLAYER_GUID both equal "guid", and
	 * ASSET_ID and SCRIPT_RESPONSE_ID both equal "id", so each pair collides if used in the same
	 * map or store.
	 */
	public static String HASH_VALUES_JSCRIPT_ACTION_VALUES = "JSCRIPT_VALUES";
	public static String HASH_VALUES_ON_SUCCESS = "onSuccess";
	public static String HASH_VALUES_ON_FAIL = "onFail";
	public static String HASH_VALUES_MESSAGE = "message";
	public static String HASH_VALUES_ACTION_OBJECT = "gx_action_object";
	public static String HASH_VALUES_PLAYER_GUID = "guid";
	
	//Times *********************************************************************
	public static int SERVICE_RETRY_TIME = 300000;//5 minutes
	
	//Config Keys ***************************************************************
	public static String CONFIG_PREFS = "com.quabelia.psgn.Config";
	public static String LAST_CONFIG_CHECK = "last_config_check";
	public static String CONFIG_SETTINGS = "MP_CONFIG";
	public static String SCRIPT_TAG = "script";
	public static String SCRIPT_ACTION_TYPE = "type";
	public static String SCRIPT_CLASS = "class";
	public static String SCRIPT_METHOD = "method";
	public static String SCRIPT_NEEDS_PROXY  = "proxy";
	public static String SCRIPT_VALUES = "values";
	public static String SCRIPT_RESPONSE_ID = "id";
	public static String SCRIPT_RULES = "rules";
	
	//Asset keys ****************************************************************
	public static String ASSET_TAG ="assets";
	public static String ASSET_PREFS = "com.quabelia.psgn.Assets";
	public static String ASSET_ID = "id";
	public static String ASSET_VERSION = "version";
	public static String ASSET_URL = "url";
	public static String ASSET_DESTINATION = "destination";
	public static String ASSET_GET_NOW = "immediate";
	public static int DASHBOARD_ID = 514423123;

	//PLayer Keys ***************************************************************
	public static String PLAYER_PREFERENCES = "com.quabelia.psgn.Player";
	public static String PLAYER_GUID = "guid";
	public static String PLAYER_GUID_KEY = "uguid_key";
	public static String PLAYER_PROFILE = "player";
	public static String PLAYER_GAME_PROFILE = "player_game";
	public static String PLAYER_NEEDS_BACKUP = "needs_backup";
	public static String PLAYER_CONFIG_VERSION = "CONFIG_VERSION";
	public static String PLAYER_FRIENDS = "friends";
	
	//Action Values Keys *************************************************************
	public static String ACTION_VALUES = "PSGN_ACTION_VALUES";
	
	//Install Keys, Session Keys***************************
	public static String INSTALL_PREFERENCES ="PSGN_INSTALL_PREFS";
	public static String INSTALLED_KEY = "INSTALLED";
	public static String SESSION_VALUES = "PSGN_SESSION_VALUES";//Session values
	public static String SESSION_START = "session_start";
	public static String SESSION_END = "session_end";
	public static int SESSION_FLOAT_TIME = 10;
	
	//Billing Keys**************************************************
	public static String BILLING_CHECK = "provider.php?";
	/**
	 * Billing endpoints have the same trailing question mark as the endpoints above, so they are
	 * joined to a host the same way.
	 */
	public static String BILLING_ENDPOINT = "purchase.php?";
	public static String BILLING_RESTORE = "getPurchasedDurables.php?";
	public static String BILLING_MARKET_ENDPOINT = "marketPurchase.php?";
	public static String BILLING_PLAYER_ID = "uguid";
	public static String BILLING_ITEM_ID = "item_id";
	public static String BILLING_APP = "pkg";
	public static String BILLING_KEY = "vk";
	public static String BILLING_PROVIDER = "provider";
	
	
	//Rule Keys**********************************************
	public static String RULE_PREFS = "PSGN_RULES";
	public static String RULE_INSTALL_TIME = "install_time";
	public static String RULE_FREQUENCY = "frequency";
	public static String RULE_COMPLETIONS = "completions";
	public static String RULE_DELAY = "delay";

	/**
	 * The trailing comma after STATIC_FUNCTION is legal Java and adds no constant, so ActionTypes
	 * has exactly two values.
	 */
	public static enum ActionTypes{
		FUNCTION,
		STATIC_FUNCTION,
		
	}
	public static enum PSGNDataTypes{
		PSGN_PLAYER,
		PSGN_FRIENDS,
		PSGN_GUID
		
	}
	
	/**
	 * PSGNDialog passes the literal string "PSGN_DIALOG_CLOSED" rather than this enum's constant,
	 * so renaming that constant here must be matched there by hand to keep the two spellings
	 * equal.
	 */
	public static enum PSGNActions{
		PSGN_DASHBOARD,
		PSGN_DASHBOARD_FRIENDS,
		PSGN_DASHBOARD_PROFILE,
		PSGN_DASHBOARD_GAMES,
		PSGN_DASHBOARD_NOTIFICATIONS,
		PSGN_DASHBOARD_MYPLAY,
		PSGN_DASHBOARD_EARN,
		PSGN_DASHBOARD_CREDITS,
		PSGN_PLAY,
		PSGN_LOGIN,
		PSGN_ADD_LEADERBOARD_SCORE,
		PSGN_ADD_ACHIEVEMENT,
		PSGN_SHOW_ICON,
		PSGN_HIDE_ICON,
		PSGN_SEND_BACK,
		PSGN_OPEN_BROWSER,
		PSGN_FACEBOOK_LOGIN,
		PSGN_FACEBOOK_LOGOUT,
		PSGN_FACEBOOK_MASS_INVITE,
		PSGN_FACEBOOK_INVITE_ONE,
		PSGN_FACEBOOK_UPDATE_STREAM,
		PSGN_FACEBOOK_UPDATE_GRAPH,
		PSGN_UPDATE_FACEBOOK,
		PSGN_FACEBOOK_AUTHORIZE_CALLBACK,
		PSGN_RESTORE_PURCHASES,
		PSGN_PURCHASE,
		PSGN_PURCHASE_COMPLETE,
		PSGN_PURCHASE_FAIL,
		PSGN_PURCHASE_CANCEL,
		PSGN_PURCHASE_RESTORED,
		PSGN_REGISTER_NOTIFICATION,
		PSGN_UNREGISTER_NOTIFICATION,
		PSGN_HANDLE_NOTIFICATION,
		PSGN_USER_UPDATED,
		PSGN_DIALOG_OPENED,
		PSGN_DIALOG_CLOSED
		
	}

	//Generic Dashboard Paths
	public static String PSGN_ICON_REMOTE_IMAGE_URL = "http://les.assets.example/assets/dashboard/images/btn-p.png";
	public static String PSGN_ICON_IMAGE_URL = "/dashboard/images/btn-p.png";
	public static String PSGN_ICON_NOTIFICATION_REMOTE_IMAGE_URL = "http://les.assets.example/assets/dashboard/images/btn-p-notification.png";
	public static String PSGN_ICON_NOTIFICATION_IMAGE_URL = "/dashboard/images/btn-p-notification.png";
	public static String PSGN_NOTIFICATION_BG_REMOTE_IMAGE_URL = "http://les.assets.example/assets/dashboard/images/notification_bg.png";
	public static String PSGN_NOTIFICATION_BG_IMAGE_URL = "/dashboard/images/notification_bg.png";
	
}
