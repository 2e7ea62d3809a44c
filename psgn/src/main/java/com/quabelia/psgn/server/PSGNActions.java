/*
 * Carries out actions requested by the PSGN server on the host app: toasts, web dialogs, launching
 * an installed app or opening a URL, status-bar notifications, and reflective calls into app
 * classes. Each method reads its inputs from a HashMap of values, in which the current Activity or
 * Context sits under the PSGNConst keys and the other keys come from the server. playApp and the
 * "play" action of showNotification both look for a matching installed package first and fall back
 * to viewing a URL. handlePush passes a push on to showNotification only when it carries the
 * PSGN_NOTIFICATION key. Reflection failures are swallowed and printed only when the GXDEBUG
 * property is set.
 */
package com.quabelia.psgn.server;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.PSGNConst;
import com.quabelia.psgn.Utils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * 
 * PSGNActions.java
 * 
 * Custom behaviour for QuabeLia SDE SDK is defined in actions callback from PSGN Server.
 *
 */
public class PSGNActions {

	/**
	 * Shows a toast naming the action in test mode
	 */
	public static void testMessage(String action, Activity activity) {
		// The toast text embeds the raw action name; for example, action "showToast" gives "TEST
		// MODE::: doAction(showToast)".
		Toast toaster = Toast.makeText(activity, "TEST MODE::: doAction("+ action+")", Toast.LENGTH_LONG);
	    toaster.show();
	}
	
	/**
	 * Displays a dialog
	 */
	public static void showDialog(HashMap<String, Object> values) {
		// Url
    	String url = values.get("url").toString();
    	
    	// Get the Specs
    	boolean opaque = false;
    	boolean full_screen = false;
    	boolean loading_screen = false;
    	int gravity = Gravity.CENTER;
    	
    	// Only the presence of these keys matters, not their values, so a map holding opaque=false
    	// still turns opaque on.
    	if (values.containsKey("opaque")) {
			opaque = true;
    	}
    	
    	if (values.containsKey("full_screen")) {
			full_screen = true;
    	}
    	
    	if (values.containsKey("loading_screen")) {
			loading_screen = true;
    	}
    	
    	// The gravity value is parsed from its string form, so an Integer or a numeric String both
    	// work; a non-numeric value throws NumberFormatException before any dialog is built.
    	if (values.containsKey("gravity")) {
    		gravity = Integer.valueOf(values.get("gravity").toString());
    	}
    	
    	// Get Activity
    	Activity activity = (Activity) values.get(PSGNConst.HASH_VALUES_ACTIVITY);
    	// Final copies let the anonymous Runnable below capture these values.
    	final HashMap<String, Object> final_values = values;
    	final Activity final_activity = activity;
    	final String final_url = url;
    	final boolean opaque_final = opaque;
    	final int final_gravity = gravity;
    	final boolean full_screen_final = full_screen;
    	final boolean loading_screen_final = loading_screen;
    	
    	// The opened event fires on the calling thread before the queued Runnable has shown
    	// anything.
    	PSGN.systemAction("PSGN_DIALOG_OPENED", new HashMap<String, Object>());
    	
    	// runOnUiThread runs the block at once when already on the UI thread and queues it
    	// otherwise, so values must hold an Activity under HASH_VALUES_ACTIVITY, not just a
    	// Context.
    	activity.runOnUiThread(new Runnable() {
    		@Override
                public void run() {
	    	    	// Show the Dialog
	    			PSGNDialog dialog = new PSGNDialog(final_activity, final_url, opaque_final, full_screen_final, loading_screen_final);
	    			dialog.setGravity(final_gravity);
	    			dialog.setValues(final_values);
	    			dialog.createView(0);
	    	    	dialog.show();
                }
    	});
	}
	
	/**
	 * Displays a Toast notification
	 */
	public static void showToast(HashMap<String, Object> values) {		
		Activity activity = (Activity) values.get(PSGNConst.HASH_VALUES_ACTIVITY);
   		// Both an Activity and a message are required; a missing message makes toString() throw
   		// NullPointerException.
   		String message = values.get(PSGNConstServer.HASH_VALUES_MESSAGE).toString();
   		
   		Toast toaster = Toast.makeText(activity, message, Toast.LENGTH_LONG);
	    toaster.show();
	}
	
	/**
	 * Play game, search market etc
	 */
	public static void playApp(HashMap<String, Object> values) {
		
		// Package and url
		if (values.containsKey("pkg") || values.containsKey("url")) {
			
			// Get text string
			final String target_package = (String) values.get("pkg");
			final String target_url = (String) values.get("url");
			final Activity activity = (Activity) values.get(PSGNConst.HASH_VALUES_ACTIVITY);
			
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			
			PackageManager pm = activity.getPackageManager();
			
			// Package names are matched case-insensitively. When pkg is absent, target_package is
			// null and equalsIgnoreCase(null) returns false, so nothing matches and the url
			// fallback below applies.
			List<ApplicationInfo> packages =
			        pm.getInstalledApplications(PackageManager.GET_META_DATA);
	
			boolean foundPackage = false;
			for (ApplicationInfo packageInfo : packages) {

				if (packageInfo.packageName.equalsIgnoreCase(target_package)) {
				    activity.startActivity(pm.getLaunchIntentForPackage(packageInfo.packageName));
				    foundPackage = true;
				    break;
				}
			}
			
			// App was not found on the users phone, lets send them to the market
			if (!foundPackage && target_url != null) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(target_url));
				activity.startActivity(i);
			}
		}
		
		
	}
	
	/**
	 * Show push notifications
	 */
	public static void handlePush(HashMap<String, Object> values) {
		// Pushes without the PSGN_NOTIFICATION key are only logged.
		if (values.containsKey("PSGN_NOTIFICATION")) {
			Utils.log("Showing notification");
			showNotification(values);
		} else {
			Utils.log("Not mine");
		}
	}
	
	/**
     * Display a notification in the notification bar.
     */
    public static void showNotification(HashMap<String, Object> values) {
    	// Needs a Context under HASH_VALUES_CONTEXT plus header, body, url and action keys, and
    	// pkg when action is play; a missing key throws on toString().
    	Context context = (Context) values.get(PSGNConst.HASH_VALUES_CONTEXT);
    	
    	NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

    	// getIdentifier returns 0 when the app has no drawable named quabelia_notification_icon,
    	// which triggers the built-in star icon below.
    	int image_id = context.getResources().getIdentifier("quabelia_notification_icon", "drawable", context.getPackageName()); 
    	
    	if (image_id == 0) {
    		image_id = android.R.drawable.star_on;
    	}
    	
        int icon = image_id;
        
        String header = values.get("header").toString();
        String body = values.get("body").toString();
        String url = values.get("url").toString();
        
        CharSequence tickerText = header;
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);
        // FLAG_AUTO_CANCEL removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        // Set the intent to either play or view url
        Intent intent = null;
        // action is compared case-insensitively, so "Play" also takes the launch path; every other
        // action simply views url.
        if (values.get("action").toString().equalsIgnoreCase("play")) {
        	
        	// Launcher
        	final String target_package = values.get("pkg").toString();
			
			PackageManager pm = context.getPackageManager();
			
			List<ApplicationInfo> packages =
			        pm.getInstalledApplications(PackageManager.GET_META_DATA);
	
			for (ApplicationInfo packageInfo : packages) {
			    if (packageInfo.packageName.equalsIgnoreCase(target_package)) {
			    	
				    intent = pm.getLaunchIntentForPackage(packageInfo.packageName);
				    break;
				}
			}
			
			// App was not found on the users phone, lets send them to the market
			if (intent == null) {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
			}
        	
        } else {
        	intent = new Intent(Intent.ACTION_VIEW);
        	intent.setData(Uri.parse(url));
        }
        
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
        		intent, 0);

        notification.setLatestEventInfo(context, header, body, contentIntent);

        // A random id for each call means a new notification normally sits beside earlier ones
        // instead of replacing them.
        notificationManager.notify(new Random().nextInt(), notification);
    }
	
	/**
     * Calls a function
     */
    public static void callFunction(String class_name, String method, HashMap<String, Object> values, Context context) {
    	try {
    		// The target must be a public method taking exactly one HashMap parameter; getMethod
    		// also finds inherited public methods.
    		Class<?> partypes[] = new Class[1];
    		partypes[0] = Class.forName("java.util.HashMap");
    	    	
    		// Try to load from the default classloader
	    	Object instance = null;
	    	
	    	// The object returned by Utils.loadClass supplies both the class for the method lookup
	    	// and the receiver for the call.
	    	instance = Utils.loadClass(class_name, "PSGN", context);
			
			Class<?> c = instance.getClass();
			Method m = c.getMethod(method, partypes);
			
			Object arglist[] = new Object[1];
			arglist[0]=values;
			m.invoke(instance, arglist); 	
			
    	} catch (Exception e) {
    		// Every failure is swallowed here, from class loading to exceptions thrown inside the
    		// invoked method, and the trace is printed only with GXDEBUG set.
    		if (PSGN.getProperties().has("GXDEBUG")) {
				e.printStackTrace();
    		}
		}
    	
    }
    
    
    /**
     * Calls a static function
     */
    public static void callStaticFunction(String class_name, String method, HashMap<String, Object> values, Context context) {
    	try {
    		Class<?> partypes[] = new Class[1];
    		partypes[0] = Class.forName("java.util.HashMap");
    	    	
    		// Try to load from the default classloader
	    	Object instance = Utils.loadClass(class_name, "PSGN", context);
			
			// An instance is loaded only so that its class can be found; the method itself is
			// invoked with a null receiver.
			Class<?> c = instance.getClass();
			Method m = c.getMethod(method, partypes);
			
			Object arglist[] = new Object[1];
			arglist[0]=values;
			// Method.invoke ignores the receiver for static methods; for a non-static method the
			// null receiver raises NullPointerException, which the catch below swallows.
			m.invoke(null, arglist); 	
			
    	} catch (Exception e) {
    		if (PSGN.getProperties().has("GXDEBUG")) {
				e.printStackTrace();
    		}
		}
    	
    }
 
}
