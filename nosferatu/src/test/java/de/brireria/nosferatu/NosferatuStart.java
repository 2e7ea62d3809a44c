/*
 * Base class for Robolectric game tests. Before each test it clears the SDK's static singletons
 * and state so nothing carries over from the previous test. It then starts a local PSGNServer and
 * DynamoDBServer and points the three host constants at the server's URL. Next it registers
 * billing services for the Market and VZWUserService bind intents, launches NosferatuAndroid with
 * the DynamoDB URL as an extra, and waits until PSGN reports ready. After each test both servers
 * are stopped. Subclasses use await and awaitEngine to poll the main looper for asynchronous
 * results.
 */
package de.brireria.nosferatu;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.android.AndroidBillingConst;
import com.quabelia.psgn.server.PSGNConstServer;
import com.quabelia.psgn.server.PSGNIcon;
import com.quabelia.psgn.server.PSGNPlayer;
import com.quabelia.psgn.server.facebook.PSGNFacebook;
import com.quabelia.psgn.server.verizon.VZWPurchase;
import com.quabelia.psgn.server.verizon.VZWUserService;

import de.brireria.functions.NativeFunctions;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.dynamodb.DynamoDBServer;
import stubs.engine.ShadowNativeFunctions;
import stubs.market.MarketBillingService;
import stubs.psgn.PSGNServer;
import stubs.verizon.VerizonBillingService;

/**
 * Starts the game under Robolectric as Android would: the stand-ins started, the host's
 * billing services bound to theirs, NosferatuAndroid launched and pointed at them.
 */
@RunWith(NosferatuRunner.class)
public abstract class NosferatuStart {
	protected PSGNServer server;
	protected DynamoDBServer dynamoDB;
	protected MarketBillingService market;
	protected NosferatuAndroid game;

	@Before
	public void startGame() throws Exception {
		// PSGN keeps properties and ready in static fields, so both must be reset. Otherwise
		// getProperties(Context) would reuse the last test's object and the readiness wait below
		// would pass at once.
		ReflectionHelpers.setStaticField(PSGN.class, "properties", null);
		ReflectionHelpers.setStaticField(PSGN.class, "ready", false);
		ReflectionHelpers.setStaticField(PSGNPlayer.class, "instance", null);
		ReflectionHelpers.setStaticField(PSGNIcon.class, "instance", null);
		ReflectionHelpers.setStaticField(VZWPurchase.class, "instance", null);
		ReflectionHelpers.setStaticField(PSGNFacebook.class, "facebook", null);
		NativeFunctions.playerDataMap.clear();
		ShadowNativeFunctions.calls.clear();
		server = new PSGNServer();
		// The chained assignment points all three hosts at the same local server URL.
		PSGNConstServer.LES_HOST = PSGNConstServer.DVS_HOST = PSGNConstServer.HSS_HOST = server.url();
		dynamoDB = new DynamoDBServer();
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
		market = new MarketBillingService(application);
		// The intent matches the action and package that BillingHelper.instantiateHelper binds
		// with, so that bindService reaches market.
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(AndroidBillingConst.MARKET_BILLING_SERVICE_ACTION).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), market);
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(VZWUserService.class.getName()),
				new ComponentName("com.verizon.vzwavs", "VZWUserService"), new VerizonBillingService());
		Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("SWAWS_ENDPOINT", dynamoDB.url());
		// setup() drives the activity through create, start and resume before returning the
		// instance.
		game = Robolectric.buildActivity(NosferatuAndroid.class, launch).setup().get();
		// ready is set by a background thread in PSGN.init, so setup() returning does not mean
		// PSGN is ready yet.
		await(new Callable<Boolean>() { public Boolean call() { return PSGN.isPSGNReady(); } });
	}

	@After
	public void stopStandIns() {
		// Stopped after every test so the next startGame begins with new servers.
		server.stop();
		dynamoDB.stop();
	}

	/** Runs the main looper until the condition holds, failing after ten seconds */
	protected static void await(Callable<Boolean> condition) throws Exception {
		// 500 rounds with a 20 ms sleep each give about ten seconds. Idling the main looper first
		// runs any posted UI-thread work, such as runOnUiThread callbacks, before each check.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** Waits for the engine to receive the call, e.g. "quabeliaShopLoaded []" */
	protected static void awaitEngine(final String call) throws Exception {
		// contains compares whole recorded strings, so the argument part must be written exactly
		// as the shadow records it.
		await(new Callable<Boolean>() { public Boolean call() { return ShadowNativeFunctions.calls.contains(call); } });
	}
}
