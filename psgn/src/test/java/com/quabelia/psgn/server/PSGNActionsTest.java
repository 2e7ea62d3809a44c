/*
 * Tests the actions that show UI: the dashboard PSGNDialog with its WebView, bridge and link
 * handling, and a dialog for a missing page. It also covers a toast, launching or viewing another
 * app, and the floating icon with its notification badge. Helpers wait for the newest PSGNDialog,
 * take its WebView, and search the PSGN log tag, where system actions such as dialog opened and
 * closed are logged.
 */
package com.quabelia.psgn.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.PSGNConst;
import com.quabelia.psgn.PSGNTestCase;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class PSGNActionsTest extends PSGNTestCase {

	private PSGNDialog openedDialog() throws Exception {
		// Any PSGNDialog matches, an older one too, which is why the myplay check first waits for
		// a dialog different from the dashboard's.
		await(new Callable<Boolean>() { public Boolean call() { return ShadowDialog.getLatestDialog() instanceof PSGNDialog; } });
		return (PSGNDialog) ShadowDialog.getLatestDialog();
	}

	private static WebView webView(PSGNDialog dialog) {
		// Relies on the dialog placing its WebView as the container's first child.
		return (WebView) dialog.getDialogContainer().getChildAt(0);
	}

	private static boolean logged(String text) {
		return ShadowLog.getLogsForTag("PSGN").toString().contains(text);
	}

	@Test
	public void dashboardOpensTheScriptsPageAndItsBridgeWorks() throws Exception {
		// With the icon set to show, closing the dashboard should bring the icon popup back, as
		// checked after close.
		PSGN.setProperty(PSGNConst.PROPERTY_ICON, PSGNConst.PROPERTY_VALUE_ICON_SHOW, activity);
		PSGN.doAction(PSGNConst.PSGN_DASHBOARD);
		PSGNDialog dialog = openedDialog();
		assertTrue(dialog.isShowing() && logged("System action: PSGN_DIALOG_OPENED"));
		WebView web = webView(dialog);
		// The dashboard loads from the app's files directory, and its WebView stays GONE until the
		// page calls loaded.
		assertEquals("file:///" + activity.getFilesDir() + "/dashboard/index.html", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, web.getVisibility());

		// A JavaScript alert becomes a native alert dialog with the same message.
		shadowOf(web).getWebChromeClient().onJsAlert(web, "", "Hello from the page", null);
		assertEquals("Hello from the page", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		PSGNScriptInterface bridge = (PSGNScriptInterface) shadowOf(web).getJavascriptInterface("Galaxy");
		// loaded makes the WebView visible, and close dismisses the dialog on the UI thread, so
		// each call is followed by a wait.
		bridge.loaded();
		await(new Callable<Boolean>() { public Boolean call() { return web.getVisibility() == View.VISIBLE; } });
		bridge.close();
		await(new Callable<Boolean>() { public Boolean call() { return !dialog.isShowing(); } });
		assertTrue(logged("System action: PSGN_DIALOG_CLOSED"));
		await(new Callable<Boolean>() { public Boolean call() { return PSGNIcon.getInstance().getPopup() != null && PSGNIcon.getInstance().getPopup().isShowing(); } });

		android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
		// Urls under the server's dashboard stay in the WebView, and any other url starts an
		// activity with that url as its data.
		assertFalse(client.shouldOverrideUrlLoading(web, server.url() + "dashboard/index.html?page=games"));
		assertTrue(client.shouldOverrideUrlLoading(web, "http://elsewhere.example/page"));
		assertEquals("http://elsewhere.example/page", shadowOf(activity).getNextStartedActivity().getDataString());

		// The myplay page loads from the server url with page=myplay, not from the local file.
		PSGN.doAction(PSGNConst.PSGN_DASHBOARD_MYPLAY);
		await(new Callable<Boolean>() { public Boolean call() { return ShadowDialog.getLatestDialog() != dialog; } });
		assertEquals(server.url() + "dashboard/index.html?page=myplay", shadowOf(webView(openedDialog())).getLastLoadedUrl());
	}

	/** An activity that hosts only the dialog */
	public static class PSGNProxyActivity extends android.app.Activity {}

	@Test
	public void aMissingPageShowsNothingAndCloses() throws Exception {
		// The dialog closes at once for a missing page, and the activity passed in values is
		// finished along with it.
		PSGNProxyActivity proxy = org.robolectric.Robolectric.buildActivity(PSGNProxyActivity.class).setup().get();
		HashMap<String, Object> values = new HashMap<String, Object>();
		// Paths starting with / resolve under the files directory, and missing.html is never
		// written there.
		values.put("url", "/dashboard/missing.html");
		values.put(PSGNConst.HASH_VALUES_ACTIVITY, proxy);
		PSGNActions.showDialog(values);
		await(new Callable<Boolean>() { public Boolean call() { return logged("System action: PSGN_DIALOG_CLOSED"); } });
		// Either no dialog ever showed, or the one that did is hidden again; both are accepted.
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(proxy.isFinishing());
	}

	@Test
	public void toast() {
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put(PSGNConst.HASH_VALUES_ACTIVITY, activity);
		values.put(PSGNConstServer.HASH_VALUES_MESSAGE, "Welcome back");
		PSGNActions.showToast(values);
		assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playAppLaunchesTheInstalledAppElseViewsTheUrl() {
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put(PSGNConst.HASH_VALUES_ACTIVITY, activity);
		values.put("pkg", "de.other.game");
		// With no installed package and no url, nothing starts. Once url is set, the url is
		// viewed. Once the package has a launcher activity, that activity starts even though url
		// is still set.
		PSGNActions.playApp(values);
		assertNull(shadowOf(activity).getNextStartedActivity());
		values.put("url", "market://details?id=de.other.game");
		PSGNActions.playApp(values);
		assertEquals("market://details?id=de.other.game", shadowOf(activity).getNextStartedActivity().getDataString());

		PackageInfo info = new PackageInfo();
		info.packageName = "de.other.game";
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = "de.other.game";
		// The package needs both an install entry and a MAIN/LAUNCHER filter before its activity
		// is found as the launch target.
		shadowOf(activity.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName("de.other.game", "de.other.game.Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, filter);
		PSGNActions.playApp(values);
		assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
	}

	@Test
	public void iconShowsTheBadgeOpensTheDashboardAndHides() throws Exception {
		// Three new notifications show as the text of the popup's third child; the first child is
		// the icon image, whose bitmap must have loaded.
		PSGNPlayer.getInstance().getPlayerProfile().put("new_notifications", 3);
		PSGN.doAction(PSGNConst.PSGN_SHOW_ICON);
		await(new Callable<Boolean>() { public Boolean call() { return PSGNIcon.getInstance().getPopup().isShowing(); } });
		RelativeLayout content = (RelativeLayout) PSGNIcon.getInstance().getPopup().getContentView();
		assertEquals(3, content.getChildCount());
		assertEquals("3", ((TextView) content.getChildAt(2)).getText().toString());
		assertTrue(((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) content.getChildAt(0)).getDrawable()).getBitmap() != null);

		long now = SystemClock.uptimeMillis();
		// An ACTION_UP on the popup's root opens the dashboard dialog.
		content.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		assertTrue(openedDialog().isShowing());

		// Hiding clears the popup reference, and because PSGN_HIDE_ICON is a known action, no 'No
		// action for' line is logged.
		PSGN.doAction(PSGNConst.PSGN_HIDE_ICON);
		assertNull(PSGNIcon.getInstance().getPopup());
		assertFalse(logged("No action for PSGN_HIDE_ICON"));
	}
}
