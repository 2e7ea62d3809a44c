/*
 * Base for the Robolectric tests. Before each test it points the three server hosts at a new local
 * PSGNServer and clears PSGN's static singletons. It binds a market billing service and a carrier
 * billing service, grants the phone permissions, builds an activity, and runs PSGN.init with a
 * billing interface that records every callback. It then waits until PSGN reports ready.
 * Subclasses trigger actions and then use await or awaitBilled, which pump the main looper, to
 * wait for asynchronous results.
 */
package com.quabelia.psgn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.quabelia.psgn.android.AndroidBillingConst;
import com.quabelia.psgn.server.PSGNConstServer;
import com.quabelia.psgn.server.PSGNIcon;
import com.quabelia.psgn.server.PSGNPlayer;
import com.quabelia.psgn.server.verizon.VZWPurchase;
import com.quabelia.psgn.server.verizon.VZWUserService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.market.MarketBillingService;
import stubs.psgn.PSGNServer;
import stubs.verizon.VerizonBillingService;

/**
 * Starts PSGN as the game does, on a fresh activity, against a fresh PSGN server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PSGNTestCase {
	protected PSGNServer server;
	protected Activity activity;
	protected MarketBillingService market;
	protected VerizonBillingService verizon;
	/** The billing interface's calls in order ("onSuccess" and the like), and the last values of each */
	protected final List<String> billedCalls = new ArrayList<String>();
	/**
	 * Keyed by callback name, so a second call of the same name replaces the first. Tests clear it
	 * between steps when they need to wait for a fresh call.
	 */
	protected final HashMap<String, HashMap<String, Object>> billed = new HashMap<String, HashMap<String, Object>>();

	@Before
	public void startPSGN() throws Exception {
		server = new PSGNServer();
		// All three hosts point at the one server, so every request a test causes lands on that
		// test's own server.
		PSGNConstServer.LES_HOST = PSGNConstServer.DVS_HOST = PSGNConstServer.HSS_HOST = server.url();
		// Static state survives between tests in the same JVM. Without these resets, init would
		// reuse the previous test's properties, player, icon or purchase.
		ReflectionHelpers.setStaticField(PSGN.class, "properties", null);
		ReflectionHelpers.setStaticField(PSGN.class, "ready", false);
		ReflectionHelpers.setStaticField(PSGNPlayer.class, "instance", null);
		ReflectionHelpers.setStaticField(PSGNIcon.class, "instance", null);
		ReflectionHelpers.setStaticField(VZWPurchase.class, "instance", null);
		Application application = RuntimeEnvironment.getApplication();
		application.getApplicationInfo().targetSdkVersion = 10; // as the game's manifest
		market = new MarketBillingService(application);
		// Robolectric binds only the intents registered here, so the intent must match the one the
		// billing code binds with, package included.
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(AndroidBillingConst.MARKET_BILLING_SERVICE_ACTION).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), market);
		verizon = new VerizonBillingService();
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(VZWUserService.class.getName()), new ComponentName("com.verizon.vzwavs", "VZWUserService"), verizon);
		// Granted so that reading the phone state and number does not fail during init or
		// purchase.
		shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		PSGN.init(activity, new PSGNBillingInterface() {
			public void onSuccess(HashMap<String, Object> values) { billed("onSuccess", values); }
			public void onFail(HashMap<String, Object> values) { billed("onFail", values); }
			public void onCancel(HashMap<String, Object> values) { billed("onCancel", values); }
			public void onRestore(HashMap<String, Object> values) { billed("onRestore", values); }
		});
		// init finishes in the background, and every test starts only after isPSGNReady turns
		// true; otherwise the setup fails after about ten seconds.
		await(new Callable<Boolean>() { public Boolean call() { return PSGN.isPSGNReady(); } });
	}

	private void billed(String call, HashMap<String, Object> values) {
		// Asserts that each billing callback is delivered on the main thread.
		assertTrue(Looper.getMainLooper().isCurrentThread());
		billedCalls.add(call);
		billed.put(call, values);
	}

	/** Waits for the billing interface's call and answers its values */
	protected HashMap<String, Object> awaitBilled(final String call) throws Exception {
		// After billed.clear() this waits for a new call, not a past one.
		await(new Callable<Boolean>() { public Boolean call() { return billed.containsKey(call); } });
		return billed.get(call);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds, failing after ten seconds */
	protected static void await(Callable<Boolean> condition) throws Exception {
		// 500 rounds of at most 20 ms sleep give the ten seconds. Idling first runs whatever
		// background work has posted to the main thread, so the condition sees it.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		// Reached only if all 500 checks fail.
		throw new AssertionError("timed out");
	}
}
