/*
 * Drives the Facebook flows through NativeFunctions the way the engine does and checks what
 * reaches the PSGN server and the recording Facebook class. The login test reads the
 * galaxy_friends form field sent to processFriends.php, then waits until the PSGN player profile
 * gains fb_connected. The posting and invite tests clear the static Facebook.posts and
 * Facebook.requests lists first, because they are shared between tests.
 */
package de.brireria.nosferatu;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.facebook.Facebook;
import com.quabelia.psgn.server.PSGNPlayer;

import de.brireria.functions.NativeFunctions;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

public class FacebookTest extends NosferatuStart {

	@Test
	public void loginSendsProfileAndFriendsHome() throws Exception {
		NativeFunctions.quabeliaExecAppCommand("openFBLogin", "");
		JSONObject friends = new JSONObject(server.await("processFriends.php").form.get("galaxy_friends"));
		assertEquals("Nina Night", friends.getString("name"));
		assertEquals("500", friends.getString("fbid"));
		assertEquals("http://graph.example/500/picture_n.jpg", friends.getString("profile_picture"));
		assertEquals(3, friends.getJSONArray("top_fb_friends").length());
		assertEquals("Jon", friends.getJSONArray("fb_friends").getJSONObject(0).getString("name"));
		await(new Callable<Boolean>() { public Boolean call() { return PSGNPlayer.getInstance().getPlayerProfile().has("fb_connected"); } });
		assertEquals("500", PSGNPlayer.getInstance().getPlayerProfile().getString("fbid"));
	}

	/**
	 * Waits until exactly count posts have been recorded and returns the newest one; count 1
	 * returns the first post and count 2 the second.
	 */
	private Bundle awaitPost(final int count) throws Exception {
		await(new Callable<Boolean>() { public Boolean call() { return Facebook.posts.size() == count; } });
		return Facebook.posts.get(count - 1);
	}

	@Test
	public void scoreAndLevelPostsReachTheStream() throws Exception {
		Facebook.posts.clear();
		// The player name is set so the score post's title can be checked: it is the name followed
		// by the text argument.
		PSGNPlayer.getInstance().getPlayerProfile().put("name", "Nina Night");
		NativeFunctions.facebookPostScore("1234", " scored 1234 points", "Can you beat it?", "http://nosferatu.example", "http://nosferatu.example/score.png");
		Bundle post = awaitPost(1);
		assertEquals("Nina Night scored 1234 points", post.getString("name"));
		assertEquals("1234", post.getString("caption"));
		assertEquals("Can you beat it?", post.getString("description"));
		assertEquals("http://nosferatu.example", post.getString("link"));
		assertEquals("http://nosferatu.example/score.png", post.getString("picture"));
		NativeFunctions.facebookPostLevel("Level 5", " reached level 5", "Onwards", "http://nosferatu.example/5", "http://nosferatu.example/5.png");
		post = awaitPost(2);
		// The level post's name is the text argument alone, leading space included, whereas the
		// score post prefixes the player name.
		assertEquals(" reached level 5", post.getString("name"));
		assertEquals("Level 5", post.getString("caption"));
		assertEquals("http://nosferatu.example/5", post.getString("link"));
	}

	@Test
	public void inviteOpensTheRequestDialog() {
		Facebook.requests.clear();
		NativeFunctions.facebookInviteFriends("Play with me", "invite", "http://nosferatu.example");
		// The request is recorded before facebookInviteFriends returns, so the test needs no wait.
		assertEquals(1, Facebook.requests.size());
	}
}
