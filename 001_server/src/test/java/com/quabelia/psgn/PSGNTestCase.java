package com.quabelia.psgn;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.quabelia.psgn.server.PSGNConstServer;
import com.quabelia.psgn.server.PSGNIcon;
import com.quabelia.psgn.server.PSGNPlayer;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.psgn.PSGNServer;

/**
 * Starts PSGN as the game does, on a fresh activity, against a fresh PSGN server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PSGNTestCase {
	protected PSGNServer server;
	protected Activity activity;
	/** The billing interface's calls: "onSuccess" and the like, with their values */
	protected final HashMap<String, HashMap<String, Object>> billed = new HashMap<String, HashMap<String, Object>>();

	@Before
	public void startPSGN() throws Exception {
		server = new PSGNServer();
		PSGNConstServer.LES_HOST = PSGNConstServer.DVS_HOST = PSGNConstServer.HSS_HOST = server.url();
		ReflectionHelpers.setStaticField(PSGN.class, "properties", null);
		ReflectionHelpers.setStaticField(PSGN.class, "ready", false);
		ReflectionHelpers.setStaticField(PSGNPlayer.class, "instance", null);
		ReflectionHelpers.setStaticField(PSGNIcon.class, "instance", null);
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		PSGN.init(activity, new PSGNBillingInterface() {
			public void onSuccess(HashMap<String, Object> values) { billed.put("onSuccess", values); }
			public void onFail(HashMap<String, Object> values) { billed.put("onFail", values); }
			public void onCancel(HashMap<String, Object> values) { billed.put("onCancel", values); }
			public void onRestore(HashMap<String, Object> values) { billed.put("onRestore", values); }
		});
		await(new Callable<Boolean>() { public Boolean call() { return PSGN.isPSGNReady(); } });
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds, failing after ten seconds */
	protected static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}
}
