/*
 * Checks the purchase routes end to end. buy sends PSGN_PURCHASE with a PSGN item id, and
 * provider.php's answer picks the route. The result must reach the game through the recorded
 * billing callbacks and, for the market route, through marketPurchase.php tracking requests.
 * Covered are Android Market billing with its signature check and restore, the server's error and
 * restore replies, the web purchase page in a PSGNDialog, and the VZW dialogs for PIN,
 * confirmation and result. Helpers walk a dialog's view tree to read its texts and press buttons
 * by label.
 */
package com.quabelia.psgn.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.PSGNConst;
import com.quabelia.psgn.PSGNTestCase;
import com.quabelia.psgn.server.PSGNBilling;
import com.quabelia.psgn.server.PSGNDialog;
import com.quabelia.psgn.server.PSGNScriptInterface;
import com.quabelia.psgn.server.verizon.VZWPurchaseDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.psgn.PSGNServer;

public class BillingTest extends PSGNTestCase {

	/**
	 * Sends only the PSGN item id; the provider.php answer decides which route the purchase takes.
	 */
	private void buy(int itemId) {
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID, itemId);
		PSGN.doAction(PSGNConst.PSGN_PURCHASE, values);
	}

	/** The tracking request with the status and order id, waiting for it */
	private PSGNServer.Request tracked(String status, String orderId) throws Exception {
		// Tracking requests arrive from background threads, so the lookup repeats until a match
		// appears.
		await(new Callable<Boolean>() { public Boolean call() { return track(status, orderId) != null; } });
		return track(status, orderId);
	}

	private PSGNServer.Request track(String status, String orderId) {
		for (PSGNServer.Request request : server.requests("marketPurchase.php")) {
			// status must be present in every tracking request, while order_id may be missing,
			// which is why the comparison calls equals on the expected orderId.
			if (request.query.get("status").equals(status) && orderId.equals(request.query.get("order_id"))) {
				return request;
			}
		}
		return null;
	}

	// Android Market ***************************************************************

	private void marketPurchaseEnds(final int purchases, AndroidBillingConst.PurchaseState state) throws Exception {
		// Counts REQUEST_PURCHASE calls so the verified purchase is sent only after this buy
		// reached the service; the second buy in a test passes 2.
		await(new Callable<Boolean>() { public Boolean call() { return java.util.Collections.frequency(market.requests, "REQUEST_PURCHASE") == purchases; } });
		// Puts a VerifiedPurchase straight into BillingHelper without any signature check; order
		// GPA.1 and this product id are what the assertions expect back.
		BillingHelper.purchaseVerified(new BillingSecurity.VerifiedPurchase(state, "n1", "de.brireria.nosferatu.coinpack1", "GPA.1", 1700000000L, null));
	}

	@Test
	public void marketPurchaseCompletesWithItsReceipt() throws Exception {
		market.setBillingSupported(true);
		buy(1001);
		// provider.php must be asked, with this item id, before the market purchase starts.
		PSGNServer.Request asked = server.await("provider.php");
		assertEquals("1001", asked.query.get("item_id"));
		assertEquals(PSGNServer.sha1(null + "1001"), asked.query.get("vk"));
		marketPurchaseEnds(1, AndroidBillingConst.PurchaseState.PURCHASED);
		// The market purchase is started as an activity with the billing PURCHASE action.
		assertEquals("com.android.vending.billing.PURCHASE", shadowOf(activity).getNextStartedActivity().getAction());
		HashMap<String, Object> values = awaitBilled("onSuccess");
		// The game gets game item 1 and quantity 500 rather than the PSGN id 1001, along with the
		// receipt JSON and the activity.
		assertEquals(1, values.get(PSGNConst.PURCHASE_GAME_ITEM_ID));
		assertEquals(500, values.get(PSGNConst.PURCHASE_ITEM_QUANTITY));
		assertEquals("GPA.1", ((JSONObject) values.get("purchase_receipt")).getString("orderId"));
		assertEquals(activity, values.get(PSGNConst.HASH_VALUES_ACTIVITY));
		// A success is tracked as status 1 with its order id and receipt. A further status 0
		// request with an empty order id must also be sent.
		PSGNServer.Request track = tracked("1", "GPA.1");
		assertEquals("1001", track.query.get("item_id"));
		assertEquals("de.brireria.nosferatu.coinpack1", new JSONObject(track.query.get("receipt")).getString("productId"));
		tracked("0", "");
	}

	@Test
	public void marketPurchaseCanceledOrRefundedOrUnsupportedOrWithoutKey() throws Exception {
		market.setBillingSupported(true);
		buy(1001);
		// A CANCELED state ends in onCancel and is tracked as status 2 with the order id.
		marketPurchaseEnds(1, AndroidBillingConst.PurchaseState.CANCELED);
		awaitBilled("onCancel");
		tracked("2", "GPA.1");

		buy(1001);
		// billed is not cleared here, but no onFail has happened yet, so this wait still sees the
		// REFUNDED purchase fail.
		marketPurchaseEnds(2, AndroidBillingConst.PurchaseState.REFUNDED);
		awaitBilled("onFail");

		billed.clear();
		// With billing unsupported, item 1002 fails without a market request (the count at the end
		// stays 2) and is tracked as status 2 with no order id.
		market.setBillingSupported(false);
		buy(1002);
		awaitBilled("onFail");
		tracked("2", "");

		billed.clear();
		// A provider 1 answer makes 1003 fail before any market request, so REQUEST_PURCHASE still
		// counts only the two buys above.
		server.answer("provider.php", "{\"provider\": 1, \"game_item_id\": 1}");
		buy(1003);
		awaitBilled("onFail");
		assertEquals(2, java.util.Collections.frequency(market.requests, "REQUEST_PURCHASE"));
	}

	@Test
	public void marketDataWithoutAValidSignatureIsRefused() throws Exception {
		// Cleared so that a non-null value afterwards could only come from this broadcast.
		BillingHelper.latestPurchase = null;
		// The nonce comes from generateNonce, so the refusal rests on the signature.
		String data = "{\"nonce\": " + BillingSecurity.generateNonce() + ", \"orders\": [{\"purchaseState\": 0, \"productId\": \"x\", \"purchaseTime\": 1}]}";
		new BillingReceiver().onReceive(activity, new Intent(AndroidBillingConst.ACTION_PURCHASE_STATE_CHANGED)
				.putExtra(AndroidBillingConst.INAPP_SIGNED_DATA, data).putExtra(AndroidBillingConst.INAPP_SIGNATURE, "c2lnbmF0dXJl"));
		assertNull(BillingHelper.latestPurchase);
	}

	@Test
	public void marketRestoreRestoresEachPurchasedOne() throws Exception {
		market.setBillingSupported(true);
		// Support was switched on after init, so restore waits until BillingHelper has seen it.
		await(new Callable<Boolean>() { public Boolean call() { return BillingHelper.isBillingSupported(); } });
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put(PSGNConst.HASH_VALUES_ACTIVITY, activity);
		PSGNBilling.restoreAndroidMarket(values);
		assertTrue(market.requests.contains("RESTORE_TRANSACTIONS"));
		// Of the two restored orders only the PURCHASED one reaches onRestore; the REFUNDED one
		// makes no callback, which the count of 1 proves.
		BillingHelper.purchaseVerified(new BillingSecurity.VerifiedPurchase(AndroidBillingConst.PurchaseState.REFUNDED, null, "a", "GPA.2", 1, null));
		BillingHelper.purchaseVerified(new BillingSecurity.VerifiedPurchase(AndroidBillingConst.PurchaseState.PURCHASED, null, "b", "GPA.3", 1, null));
		assertEquals("GPA.3", awaitBilled("onRestore").get("order_id"));
		assertEquals(1, billedCalls.size());
	}

	// PSGN server: provider, tracking, restore *************************************

	@Test
	public void providerErrorFailsAndAmazonOnlyTracks() throws Exception {
		// Item 9999 gets a provider answer that leads to onFail.
		buy(9999);
		awaitBilled("onFail");

		// A provider 5 answer sends exactly one tracking request, carrying the literal order id
		// checked below, and no billing callback; the one recorded call is still the 9999 failure.
		server.answer("provider.php", "{\"provider\": 5, \"game_item_id\": 1}");
		buy(1001);
		await(new Callable<Boolean>() { public Boolean call() { return server.requests("marketPurchase.php").size() == 1; } });
		assertEquals("order id here", server.requests("marketPurchase.php").get(0).query.get("order_id"));
		assertEquals(1, billedCalls.size());
	}

	@Test
	public void restoreSendsEachPurchasedItemToTheGame() throws Exception {
		// Each durable is restored on its own. billed keeps the last one's values (game item 1),
		// while billedCalls shows both calls.
		server.answer("getPurchasedDurables.php", "[{\"item_id\": 1101, \"game_item_id\": 2}, {\"item_id\": 1001, \"game_item_id\": 1}]");
		PSGN.doAction(PSGNConst.PSGN_RESTORE_PURCHASES);
		await(new Callable<Boolean>() { public Boolean call() { return billedCalls.size() == 2; } });
		assertEquals(1, billed.get("onRestore").get(PSGNConst.PURCHASE_GAME_ITEM_ID));
		assertEquals("[onRestore, onRestore]", billedCalls.toString());
	}

	// PSGN web billing *************************************************************

	@Test
	public void webBillingPageResultReachesTheGame() throws Exception {
		// Provider 4 opens the purchase page in a PSGNDialog; the loop runs that flow once for
		// each page result, with quantity 500 from this answer.
		server.answer("provider.php", "{\"provider\": 4, \"game_item_id\": 1, \"quantity\": 500}");
		String[] results = { "complete", "fail", "cancel" };
		String[] calls = { "onSuccess", "onFail", "onCancel" };
		for (int i = 0; i < 3; i++) {
			// The previous round's dialog is remembered so the wait catches the new dialog, not
			// the old one still closing.
			final Dialog before = ShadowDialog.getLatestDialog();
			buy(1001);
			await(new Callable<Boolean>() { public Boolean call() { return ShadowDialog.getLatestDialog() instanceof PSGNDialog && ShadowDialog.getLatestDialog() != before; } });
			PSGNDialog dialog = (PSGNDialog) ShadowDialog.getLatestDialog();
			WebView web = (WebView) dialog.getDialogContainer().getChildAt(0);
			String url = shadowOf(web).getLastLoadedUrl();
			// The url must start with the page, inapp, item_id and vk in that order, and must
			// carry a phone parameter somewhere.
			assertTrue(url, url.startsWith(server.url() + "purchase.php?&inapp=1&item_id=1001&vk=") && url.contains("&phone="));
			((PSGNScriptInterface) shadowOf(web).getJavascriptInterface("PSGN")).purchaseResult(results[i]);
			assertEquals(500, awaitBilled(calls[i]).get(PSGNConst.PURCHASE_ITEM_QUANTITY));
			// purchaseResult dismisses through runOnUiThread, so the next round starts only once
			// the dialog is gone.
			await(new Callable<Boolean>() { public Boolean call() { return !dialog.isShowing(); } });
		}
	}

	@Test
	public void webBillingWithoutAnItemIdShowsNoDialog() {
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put(PSGNConst.HASH_VALUES_ACTIVITY, activity);
		// Without PURCHASE_PSGN_ITEM_ID, billPSGN only logs under the PSGN tag and opens no
		// dialog.
		PSGNBilling.billPSGN(values);
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(ShadowLog.getLogsForTag("PSGN").toString().contains("PURCHASE_PSGN_ITEM_ID is required"));
	}

	// Verizon **********************************************************************

	private VZWPurchaseDialog awaitDialog(final String title) throws Exception {
		// One VZWPurchaseDialog class serves every step, so a dialog is matched by a text in its
		// view tree, and a dialog that is no longer showing is skipped.
		await(new Callable<Boolean>() { public Boolean call() {
			return ShadowDialog.getLatestDialog() instanceof VZWPurchaseDialog && ShadowDialog.getLatestDialog().isShowing()
					&& texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(title);
		} });
		return (VZWPurchaseDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Depth-first with parents before children; a Button is a TextView, so button labels are
	 * collected too.
	 */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}

	/**
	 * Clicks every Button with that label in the tree, not only the first one.
	 */
	private static void click(View view, String text) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
			view.performClick();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			click(((ViewGroup) view).getChildAt(i), text);
		}
	}

	private void enterPin(String pin) throws Exception {
		// Each prompt, including the retries after a bad PIN, is a new dialog that carries this
		// title.
		VZWPurchaseDialog dialog = awaitDialog("Please Enter Your PIN");
		((EditText) dialog.findViewById(1)).setText(pin);
		click(dialog.getWindow().getDecorView(), "Confirm");
	}

	private void verizonBuys(int itemId) {
		// Provider 6 routes the purchase through the VZW dialogs; each call registers the same
		// answer again.
		server.answer("provider.php", "{\"provider\": 6, \"game_item_id\": 2, \"quantity\": 1}");
		buy(itemId);
	}

	@Test
	public void verizonPurchaseWithPinAndConfirmation() throws Exception {
		verizon.answer(4);
		verizon.acceptPin("2468");
		verizonBuys(1101);
		// The item is fetched from getItem.php with the PSGN item id before any dialog shows.
		assertEquals("1101", server.await("getItem.php").query.get("item_id"));
		// A two-digit PIN gets the length message and 1357 gets Invalid PIN. Only 2468, the PIN
		// the service accepts, reaches the confirmation.
		enterPin("12");
		awaitDialog("PIN must be 4 numbers");
		enterPin("1357");
		awaitDialog("Invalid PIN");
		enterPin("2468");
		VZWPurchaseDialog confirm = awaitDialog("Count Orlok");
		// The confirmation must show the price line and the description exactly as asserted.
		assertTrue(texts(confirm.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("$1.99 Purchase Unlimited uses", "A new character")));
		click(confirm.getWindow().getDecorView(), "Yes, I Agree");
		click(awaitDialog("Purchase Completed").getWindow().getDecorView(), "Ok");
		// Success carries a receipt starting with VZW- and produces exactly one callback.
		assertTrue(awaitBilled("onSuccess").get("purchase_receipt").toString().startsWith("VZW-"));
		assertEquals(1, billedCalls.size());
	}

	@Test
	public void verizonFailures() throws Exception {
		// A getItem.php error shows its errorMessage in a dialog, and pressing Ok ends in onFail.
		server.answer("getItem.php", "{\"error\": 1, \"errorMessage\": \"No such item\"}");
		verizonBuys(1101);
		click(awaitDialog("No such item").getWindow().getDecorView(), "Ok");
		awaitBilled("onFail");
		// From here on the item is a free subscription, which the confirmation text checked at the
		// end depends on.
		server.answer("getItem.php", "{\"name\": \"Count Orlok\", \"price\": \"0\", \"subscription\": 1}");

		int[] answers = { 7, 10, 3 };
		String[] messages = { "Purchase Failed", "You have already purchased this item", "You must setup your PIN in the Games Portal" };
		// Each service answer shows its own message and ends in onFail; billed is cleared every
		// round so each wait needs a fresh onFail.
		for (int i = 0; i < answers.length; i++) {
			billed.clear();
			verizon.answer(answers[i]);
			verizonBuys(1101);
			click(awaitDialog(messages[i]).getWindow().getDecorView(), "Ok");
			awaitBilled("onFail");
		}

		billed.clear();
		verizon.answer(4);
		verizon.acceptPin("2468");
		verizonBuys(1101);
		enterPin("2468");
		VZWPurchaseDialog confirm = awaitDialog("Free Monthly Subscription Unlimited uses");
		// Cancel on the confirmation gives onCancel, and the assertion after it shows that no
		// onFail came along.
		click(confirm.getWindow().getDecorView(), "Cancel");
		awaitBilled("onCancel");
		assertFalse(billed.containsKey("onFail"));
	}
}
