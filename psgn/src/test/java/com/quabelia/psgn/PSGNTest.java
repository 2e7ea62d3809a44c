/*
 * Tests PSGN's top-level entry points on the activity and server that PSGNTestCase prepares. In
 * test mode an action becomes a toast. A server script maps action names to Java methods, which
 * are then called with merged values, and getData on the player returns a reduced profile.
 * ScriptTarget records each call in static fields, so every assertion reads what the most recent
 * doAction delivered.
 */
package com.quabelia.psgn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PSGNTest extends PSGNTestCase {

	/** A class that the server's script names */
	public static class ScriptTarget {
		/**
		 * Static, so the instance and the static entry point both record here; each call
		 * overwrites the previous one.
		 */
		static HashMap<String, Object> called;
		static String how;

		public void run(HashMap<String, Object> values) {
			how = "instance";
			called = values;
		}

		public static void runStatic(HashMap<String, Object> values) {
			how = "static";
			called = values;
		}
	}

	@Test
	public void testModeToastsEachAction() {
		// With TEST_MODE set, doAction is expected to toast the call in exactly the form asserted
		// below.
		PSGN.setProperty("TEST_MODE", "1", activity);
		PSGN.doAction(PSGNConst.PSGN_HIDE_ICON);
		assertEquals("TEST MODE::: doAction(PSGN_HIDE_ICON)", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serverScriptRunsTheNamedFunctionWithItsValues() throws Exception {
		String target = ScriptTarget.class.getName();
		// PSGN_PLAY names an instance method, so ScriptTarget must keep a public no-argument
		// constructor, while PSGN_LOGIN names a static one; each entry carries values of its own.
		server.answer("getScript.php", "{\"script\": {"
				+ "\"PSGN_PLAY\": {\"type\": \"FUNCTION\", \"class\": \"" + target + "\", \"method\": \"run\", \"values\": {\"pkg\": \"de.other\"}},"
				+ "\"PSGN_LOGIN\": {\"type\": \"STATIC_FUNCTION\", \"class\": \"" + target + "\", \"method\": \"runStatic\", \"values\": {\"page\": \"login\"}}}}");
		// The base setup has already finished init, so ready is reset. This makes init run again
		// against the new script, and the wait then means that script is loaded.
		ReflectionHelpers.setStaticField(PSGN.class, "ready", false);
		PSGN.init(activity, null);
		await(new Callable<Boolean>() { public Boolean call() { return PSGN.isPSGNReady(); } });

		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("score", 5);
		// One map must carry the script's pkg, the caller's score and the activity, which shows
		// the script values are merged into the caller's.
		PSGN.doAction("PSGN_PLAY", values);
		assertEquals("instance", ScriptTarget.how);
		assertEquals("de.other", ScriptTarget.called.get("pkg"));
		assertEquals(5, ScriptTarget.called.get("score"));
		assertEquals(activity, ScriptTarget.called.get(PSGNConst.HASH_VALUES_ACTIVITY));

		PSGN.doAction("PSGN_LOGIN");
		assertEquals("static", ScriptTarget.how);
		assertEquals("login", ScriptTarget.called.get("page"));

		// A class that only the activity's own class loader finds
		java.nio.file.Path plugins = java.nio.file.Files.createTempDirectory("plugins");
		java.nio.file.Path source = java.nio.file.Files.write(plugins.resolve("Plugin.java"),
				"public class Plugin { public static void run(java.util.HashMap<String, Object> values) { values.put(\"ran\", true); } }".getBytes());
		// getSystemJavaCompiler is null on a plain JRE, so this test needs a JDK.
		javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, source.toString());
		final ClassLoader loader = new java.net.URLClassLoader(new java.net.URL[] { plugins.toUri().toURL() }, getClass().getClassLoader());
		// The ContextWrapper returns the URLClassLoader that sees the temp directory, and that
		// loader is the only way to reach Plugin.
		com.quabelia.psgn.server.PSGNActions.callStaticFunction("Plugin", "run", values, new android.content.ContextWrapper(activity) {
			public ClassLoader getClassLoader() { return loader; }
		});
		assertEquals(true, values.get("ran"));
	}

	@Test
	public void playerDataIsTheSmallProfile() throws Exception {
		// A friends entry is seeded here so the test can show that PSGN_PLAYER data leaves it out.
		com.quabelia.psgn.server.PSGNPlayer.getInstance().getPlayerProfile().put("name", "Nina").put("friends", "[]");
		final HashMap<String, Object> got = new HashMap<String, Object>();
		PSGN.getData(PSGNConst.PSGN_PLAYER, new PSGNHandler() {
			public void onComplete(HashMap<String, Object> values) { got.putAll(values); }
			public void onFail(HashMap<String, Object> values) { got.put("failed", true); }
		});
		// The handler must already have run, since nothing waits for it; otherwise got is empty
		// and player is null.
		JSONObject player = (JSONObject) got.get(PSGNConst.HASH_VALUES_PLAYER_DATA);
		assertEquals("Nina", player.getString("name"));
		assertFalse(player.has("friends"));
	}
}
