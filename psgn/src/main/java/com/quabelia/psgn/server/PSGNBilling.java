/*
 * Runs in-app purchases and restores for the PSGN server and reports on them both to the server
 * and to the app. billUser asks the server, on a background thread, which billing provider applies
 * to an item. It merges the reply into the value map and passes control to the matching provider
 * method, on the UI thread for providers 1, 4 and 5 and on the worker thread for provider 6.
 * billAndroidMarket, billVZW and billAmazonMarket each send a status 0 trackBilling request first;
 * billAndroidMarket later sends 1 for a completed purchase and 2 for cancel or failure, while
 * outcomes reach the app through PSGN.systemAction. The BillingHelper paths register a completion
 * Handler before requesting, and that handler reads the static BillingHelper.latestPurchase when
 * it runs.
 */
package com.quabelia.psgn.server;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.PSGNConst;
import com.quabelia.psgn.PSGNHandler;
import com.quabelia.psgn.Utils;
import com.quabelia.psgn.android.AndroidBillingConst;
import com.quabelia.psgn.android.BillingHelper;
import com.quabelia.psgn.android.BillingSecurity;
import com.quabelia.psgn.server.verizon.VZWPurchase;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * PSGNBilling.java
 * 
 * Billing and purchase tracking for the PSGN Server.
 *
 */
public class PSGNBilling {

	/**
	 * Track billing
	 */
	public static void trackBilling(int status, HashMap<String, Object> values, String order_id, JSONObject receipt) {
		// The query string is built by plain concatenation; only the receipt is URL-encoded, and
		// order_id and the item id are appended as given.
		String url = PSGNConstServer.DVS_HOST + PSGNConstServer.BILLING_MARKET_ENDPOINT;
		String extra_params = "";
		extra_params += "&status=" + String.valueOf(status);
		extra_params += "&order_id=" + order_id;
		extra_params += "&" + PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID + "=" + values.get(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID);
		// The billing key is Utils.sha1 of the player GUID followed directly by the item id; for
		// example, GUID "abc" and item 42 hash the string "abc42".
		extra_params += "&" + PSGNConstServer.BILLING_KEY + "=" + Utils.sha1(PSGNPlayer.getInstance().getGUID() + values.get(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID));
		
		// Add Receipt
		try {
			// If encoding throws, extra_params is left unchanged, so the receipt parameter is
			// omitted and the request is still sent.
			extra_params += "&receipt=" + URLEncoder.encode(receipt.toString(), "UTF-8");
		} catch (Exception e) {
			if (PSGN.getProperties().has("GXDEBUG")) {
				e.printStackTrace();
			}
		}
		
		// No result of asyncCurl is used, so tracking does not alter the purchase flow.
		PSGNServerUtils.asyncCurl(PSGNPlayer.getInstance().appendVariables(url, extra_params));	
	}
	
	/**
	 * Restore Purchases
	 */
	public static void restoreBilling(HashMap<String, Object> values) {
		
		// Get url
		final HashMap<String, Object> final_values = values;
		// The network work runs on its own thread, so restoreBilling returns at once and restore
		// events arrive later from that thread.
		Thread billing_thread = new Thread(new Runnable() { 
			public void run() { 
				String url = PSGNConstServer.DVS_HOST + PSGNConstServer.BILLING_RESTORE;
				
				// Append the standard parameters from the server
				String response = Utils.curl(PSGNPlayer.getInstance().appendVariables(url));
				try {
					// The reply must be a JSON array; anything else throws into the catch and no
					// restore event fires. An empty array also fires none.
					JSONArray items = new JSONArray(response);
					
					for (int x = 0; x < items.length(); x++) {
						
						JSONObject item = items.getJSONObject(x);
						
						// Each item's fields are combined with the caller's values by mergeValues,
						// giving one PSGN_PURCHASE_RESTORED event per entry; for example, three
						// entries produce three events.
						PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_PURCHASE_RESTORED.name(), PSGNServerUtils.mergeValues(final_values, item));
					}
				} catch (Exception e) {
					if (PSGN.getProperties().has("GXDEBUG")) {
						e.printStackTrace();
					}
				}
			} 
		});    
		billing_thread.start(); 	
		
	}
    
	/**
	 * Bill the User
	 */
	public static void billUser(HashMap<String, Object> values) {
		
		// Request Purchase
		final HashMap<String, Object> final_values = values;
		
		// ProgressDialog.show needs an Activity and must run on the UI thread; the dialog is
		// passed along so the path that ends the check can dismiss it.
		final Dialog progressDialog = ProgressDialog.show((Activity) final_values.get(PSGNConst.HASH_VALUES_ACTIVITY), "", "Loading...", true, true);
		
		Thread billing_thread = new Thread(new Runnable() { 
			public void run() {
				Activity activity = (Activity) final_values.get(PSGNConst.HASH_VALUES_ACTIVITY);
				String url = PSGNConstServer.DVS_HOST + PSGNConstServer.BILLING_CHECK;
				String extra_params = "";
				// Append our allowed parameter
				extra_params += "&" + PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID + "=" + final_values.get(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID);
				extra_params += "&" + PSGNConstServer.BILLING_KEY + "=" + Utils.sha1(PSGNPlayer.getInstance().getGUID() + final_values.get(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID));
				
				// Append the standard parameters from the server
				String response = Utils.curl(PSGNPlayer.getInstance().appendVariables(url, extra_params));
				// Starting from an empty object means an unparseable reply has no "error" key, so
				// it falls through to the default provider 1.
				JSONObject response_json = new JSONObject();
				try {
					response_json = new JSONObject(response);
				} catch (Exception e) {
					if (PSGN.getProperties().has("GXDEBUG")) {
						e.printStackTrace();
					}
				}
				
				
				
				// Error
				if (response_json.has("error")) {
					// A server error dismisses the spinner and reports PSGN_PURCHASE_FAIL with the
					// original, unmerged values.
					Utils.log(response_json.optString("error", ""));
					progressDialog.dismiss();
					// Purchase Fail
					PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_PURCHASE_FAIL.name(), final_values);
				} else {
					// The merged map lets the provider method see the fields the server returned.
					final HashMap<String, Object> updated_final_values = PSGNServerUtils.mergeValues(final_values, response_json);
					
					// Bill the User
					int billing_provider = response_json.optInt(PSGNConstServer.BILLING_PROVIDER, 1);
					
					// The provider defaults to 1 when the reply lacks the field; a value other
					// than 1, 4, 5 or 6 matches no case and nothing further runs.
					switch (billing_provider) {
					
						// Billing Provider #1 - Android Market
						case 1:
							// Providers that show UI are moved onto the UI thread, and the spinner
							// is dismissed there before billing starts.
							activity.runOnUiThread(new Runnable() { 
					            public void run() {
									progressDialog.dismiss();
									billAndroidMarket(updated_final_values);
					            } 
					        }); 
						break;
						
						// Billing Provider #4 - QuabeLia Billing
						case 4:
							// Set Billing Activity
							activity.runOnUiThread(new Runnable() { 
					            public void run() {
									progressDialog.dismiss();
									billPSGN(updated_final_values);
					            } 
					        }); 
						break;
						
						// Billing Provider #5 - Amazon Market
						case 5:
							
							// Set Billing Activity
							activity.runOnUiThread(new Runnable() { 
					            public void run() {
									progressDialog.dismiss();
									billAmazonMarket(updated_final_values);
					            } 
					        }); 
						break;
						
						// Billing Provider #6 - VZW
						case 6:
						    // Provider 6 runs on this worker thread and keeps the spinner open,
						    // handing it to VZWPurchase through billVZW.
						    billVZW(updated_final_values, progressDialog); 
					    break;
						
					}
				}
				
			} 
		});    
		billing_thread.start(); 	
	}

	/**
	 * Bill VZW
	 * 
	 */
	public static void billVZW(HashMap<String, Object> values, Dialog progressDialog) {
		
		// The item id is required because it is parsed into the integer passed to
		// threadSafePurchase; without it only a debug log is written.
		if (!values.containsKey(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID)) {
			Log.d("PSGN", "PSGNConst.PURCHASE_PSGN_ITEM_ID is required");
			
		} else {

			// Send initial tracking message
			trackBilling(0, values, "", new JSONObject());

			final Activity activity = (Activity) values.get(PSGNConst.HASH_VALUES_ACTIVITY);
			final HashMap<String, Object> finalValues = values;

			// The handler turns the purchase result into VZWPurchase callbacks; onComplete also
			// stores transaction_id as purchase_receipt in the shared values map before reporting
			// success.
			PSGNHandler handler = new PSGNHandler() {

				@Override
				public void onFail(HashMap<String, Object> values) {
					Utils.log("Billing Error: " + values.get("error"));
					VZWPurchase.getInstance().threadSafePurchaseFailed(activity, String.valueOf(values.get("error")), values);
				}

				@Override
				public void onComplete(HashMap<String, Object> values) {
					String transactionId = String.valueOf(values.get("transaction_id"));
					finalValues.put("purchase_receipt", transactionId);
					VZWPurchase.getInstance().threadSafePurchaseSucceeded(activity, values);
				}
			};

			// The VZWPurchase singleton receives the handler, activity, values and dialog before
			// threadSafePurchase is called.
			VZWPurchase.getInstance().setPurchaseHandler(handler);
			VZWPurchase.getInstance().setCurrentActivity(activity);
			VZWPurchase.getInstance().setValues(finalValues);
			VZWPurchase.getInstance().setLoadingDialog(progressDialog);
			// The item id is parsed from its string form, so "12" and Integer 12 both give 12; a
			// non-numeric id throws NumberFormatException.
			VZWPurchase.getInstance().threadSafePurchase(Integer.parseInt(String.valueOf(values.get(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID))));
		}
	}
	
	/**
	 * Bill using the QuabeLia Billing System
	 * 
	 */
	public static void billPSGN(HashMap<String, Object> values) {
		
		if (!values.containsKey(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID)) {
			Log.d("PSGN", "PSGNConst.PURCHASE_PSGN_ITEM_ID is required");
			
		} else {
		
			// Current Activity
			Activity activity = (Activity) values.get(PSGNConst.HASH_VALUES_ACTIVITY);
			
			// Get url
			String url = PSGNConstServer.DVS_HOST + PSGNConstServer.BILLING_ENDPOINT;
			String extra_params = "";
			
			// Check for a step parameter
			if (values.containsKey("gxstep")) {
				// The optional gxstep value is forwarded as the step parameter.
				extra_params += "&step=" + values.get("gxstep");
			}
			
	        // inapp=1 is sent on every request from this method.
	        extra_params += "&inapp=1";
	        
	        // Make sure to submit the item id
			extra_params += "&" + PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID + "=" + values.get(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID);
			extra_params += "&" + PSGNConstServer.BILLING_KEY + "=" + Utils.sha1(PSGNPlayer.getInstance().getGUID() + values.get(PSGNConstServer.BILLING_ITEM_ID));
			extra_params += "&phone=" + PSGNPlayer.getInstance().getPhoneNumber();
	        		
			// The assembled extra_params is handed to appendVariables, which returns the final URL
			// loaded by the dialog.
			url = PSGNPlayer.getInstance().appendVariables(url, extra_params);	
			
			Utils.log("Billing URL: " + url);
			
			// Show the Dialog
			PSGNDialog dialog = new PSGNDialog(activity, url, true, true, false);
			dialog.billing = true;
			dialog.setValues(values);
			dialog.createView(0);
	    	dialog.show();
		}
	}
	
	/**
	 * Bill using the Amazon Market
	 * 
	 */
	public static void billAmazonMarket(HashMap<String, Object> values) {
		
		// Current Activity
		Activity activity = (Activity) values.get(PSGNConst.HASH_VALUES_ACTIVITY);
		
		// Send initial tracking message
		trackBilling(0, values, "order id here", new JSONObject());
		
	}
	
	/**
	 * Restore Android Market Purchases
	 * 
	 */
	@SuppressWarnings("unused")
	public static void restoreAndroidMarket(HashMap<String, Object> values) {
		
		// Current Activity
		Activity activity = (Activity) values.get(PSGNConst.HASH_VALUES_ACTIVITY);
		
		final HashMap<String, Object> final_values = values; 
		
		// The handler reads the static BillingHelper.latestPurchase rather than the Message, so it
		// reports whatever purchase was stored last when it runs.
		Handler mTransactionHandler = new Handler() {
    		@Override
    		public void handleMessage(Message message) {
    			
    			Utils.log("Transaction restored");
    				Utils.log("Transaction status: " + BillingHelper.latestPurchase.purchaseState);
    				Utils.log("Item purchased is: " + BillingHelper.latestPurchase.productId);
    				
    				// order_id is written into the same map for every message, so each restore
    				// event carries the newest order id and overwrites the previous one.
    				final_values.put("order_id", BillingHelper.latestPurchase.orderId);
    				
    				// Make sure purchase was success
        			if (BillingHelper.latestPurchase.isPurchased()) {
	        			PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_PURCHASE_RESTORED.name(), final_values);
	        			
        			} 
    		}
    	};   
    	// The handler is set before restoreTransactionInformation so that restored transactions
    	// have a handler to reach.
    	BillingHelper.setCompletedHandler(mTransactionHandler);
		
		// When billing is unsupported the restore only logs and no event fires.
		if (BillingHelper.isBillingSupported()) {
			Utils.log("Restoring");
			BillingHelper.restoreTransactionInformation();
		} else {
			Utils.log("I cant restore");
		}
		
	} 
		 
	
	/**
	 * Bill using the Android Market
	 * 
	 */
	public static void billAndroidMarket(HashMap<String, Object> values) {
		
		// Current Activity
		Activity activity = (Activity) values.get(PSGNConst.HASH_VALUES_ACTIVITY);
		
		// Bill here
    	final HashMap<String, Object> final_values = values;
   
    	
    	// Send initial tracking message
    	trackBilling(0, values, "", new JSONObject());
    	
    	// Maps the final purchase state to tracking and events: purchased gives status 1 and
    	// PSGN_PURCHASE_COMPLETE, canceled gives 2 and PSGN_PURCHASE_CANCEL, and anything else
    	// gives 2 and PSGN_PURCHASE_FAIL.
    	Handler mTransactionHandler = new Handler() {
    		@Override
    		public void handleMessage(Message message) {
    			
    			Utils.log("Transaction complete");
    				Utils.log("Transaction status: " + BillingHelper.latestPurchase.purchaseState);
    				Utils.log("Item purchased is: " + BillingHelper.latestPurchase.productId);
    				
    				// The receipt is stored under purchase_receipt before branching, so every
    				// outcome event carries it.
    				JSONObject receipt = androidReceiptToJSON(BillingHelper.latestPurchase);
    				final_values.put("purchase_receipt", receipt);
    				
    				// Make sure purchase was success
        			if (BillingHelper.latestPurchase.isPurchased()) {
	        			
        				// Send tracking message
	        	    	trackBilling(1, final_values, BillingHelper.latestPurchase.orderId, receipt);
	        			
	        			// Everything went fine, make the purchase
	        			PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_PURCHASE_COMPLETE.name(), final_values);
	        			
        			} else {
        				
        				// Canceled
        				if (BillingHelper.latestPurchase.purchaseState == AndroidBillingConst.PurchaseState.CANCELED) {
        					
        					// Send tracking message
                	    	trackBilling(2, final_values, BillingHelper.latestPurchase.orderId, receipt);
                	    	
                	    	// Cancel
	        				PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_PURCHASE_CANCEL.name(), final_values);
                	    	
        				} else {
        					// Send tracking message
                	    	trackBilling(2, final_values, BillingHelper.latestPurchase.orderId, receipt);
                	    	
                	    	// Fail
	        				PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_PURCHASE_FAIL.name(), final_values);
        				}
        			}
    		}
    	};   
    	// The handler is registered before requestPurchase below is called.
    	BillingHelper.setCompletedHandler(mTransactionHandler);
    	
    	// If we don't have the item key then we be best not go ahead
    	if (!values.containsKey("item_key")) {
    		// A missing item_key fails at once with no status 2 tracking, after the status 0
    		// request has already gone out.
    		Utils.log("Item key not setup correctly");
    		// Fail
			PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_PURCHASE_FAIL.name(), final_values);
    		
    	} else {
	    	
	    	// Request Purchase
			if (BillingHelper.isBillingSupported()) {
				Utils.log("Purchasing: " + values.get("item_key").toString());
				
				String item_key = values.get("item_key").toString();
				// When TEST_BILLING is set the real key is replaced; for example, TEST_BILLING
				// "purchased" gives "android.test.purchased".
				if (!PSGN.getProperties().isNull("TEST_BILLING")) {
					item_key = "android.test." + PSGN.getProperties().optString("TEST_BILLING", "purchased");
				}
				
				BillingHelper.requestPurchase(activity, item_key);
				
				
			} else {
				// Unsupported billing sends status 2 with an empty order id and receipt before
				// reporting failure.
				Utils.log("I cant purchase");
				
				// Send tracking message
    	    	trackBilling(2, final_values, "", new JSONObject());
    	    	
				// Fail
				PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_PURCHASE_FAIL.name(), final_values);
			}
			
    	}
		
	}
	
	/**
	 * Converts a verified purchase to a json object
	 */
	private static JSONObject androidReceiptToJSON(BillingSecurity.VerifiedPurchase purchase) {
		// If a put throws, the fields added so far are kept and the partly filled object is
		// returned.
		JSONObject response = new JSONObject();
		
		try {
			response.put("notificationId", purchase.notificationId);
			response.put("purchaseTime", purchase.purchaseTime);
			response.put("developerPayload", purchase.developerPayload);
			response.put("orderId", purchase.orderId);
			response.put("productId", purchase.productId);
			
		} catch (Exception e) {
			if (PSGN.getProperties().has("GXDEBUG")) {
				e.printStackTrace();
			}
		}
		
		return response;
	}
	
	
}
