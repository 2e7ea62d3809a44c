/*
 * Runs a short script of engine calls (a localized string, a score, the shop, a pack purchase and
 * the team event) and prints the results along with every call the engine received. The purchase
 * step waits for two marketPurchase.php requests and prints the status of the one that is not 0.
 */
package de.brireria.nosferatu;

import de.brireria.functions.NativeFunctions;

import java.util.concurrent.Callable;

import org.junit.Test;

import stubs.engine.ShadowNativeFunctions;

/**
 * The README's example: plays the engine's part with a few NativeFunctions calls, then prints
 * what the engine stand-in received.
 */
public class NosferatuExample extends NosferatuStart {

	@Test
	public void playTheEngine() throws Exception {
		System.out.println("Localized: " + NativeFunctions.getLocalizedString("NoInternetConnection"));
		NativeFunctions.quabeliaPostScore("1234", "highscore");
		NativeFunctions.quabeliaGetShopItems();
		awaitEngine("quabeliaShopLoaded []");
		System.out.println("Coins in pack 2: " + NativeFunctions.quabeliaGetAmountOfCoinsForShopPack(2));
		NativeFunctions.quabeliaPurchaseShopPack(1, 1);
		// Two tracking requests are expected for the purchase; if the first has status 0, the
		// second carries the outcome.
		await(new Callable<Boolean>() { public Boolean call() { return server.requests("marketPurchase.php").size() == 2; } });
		String status = server.requests("marketPurchase.php").get(0).query.get("status");
		if ("0".equals(status)) {
			status = server.requests("marketPurchase.php").get(1).query.get("status");
		}
		System.out.println("Pack 1 purchase tracked with status " + status + " (2: failed, the Market stand-in has no billing)");
		NativeFunctions.SWEventManagerAuthenticateWithServer();
		awaitEngine("SWEventManagerDidAuthenticateWithStatus [1, {\"EventStatus\":\"1\",\"EventName\":\"Vampires vs. Hunters\"}]");
		NativeFunctions.SWEventManagerGetTeamHighscores();
		awaitEngine("SWEventManagerGatheredTeamScores [1, 1200, 900]");
		System.out.println("The engine received:");
		// Lists every recorded engine call in the order it was made.
		for (String call : ShadowNativeFunctions.calls) {
			System.out.println("  " + call);
		}
	}
}
