/*
 * Static client for the Market billing service. instantiateHelper binds it and keeps the context;
 * until onServiceConnected arrives, mService is null and every request ends in a logged null
 * response. Results arrive later as broadcasts: BillingReceiver calls getPurchaseInformation on a
 * notify and verifyPurchase on signed data. verifyPurchase confirms each notified order and posts
 * it to the completed handler. setCompletedHandler must be called before purchases arrive, or
 * verified purchases are dropped.
 */
package com.quabelia.psgn.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;
import com.quabelia.psgn.Utils;

import java.util.ArrayList;

/**
 * 
 * BillingHelper.java
 * 
 * Talks to the Market app's billing service; its answers arrive as broadcasts to BillingReceiver.
 *
 */
public class BillingHelper {
	
	/**
	 * Null until the bind completes, and null again after a disconnect.
	 */
	private static IMarketBillingService mService;
	private static Context mContext;
	private static Handler mCompletedHandler;
	/**
	 * Written on the completed handler's thread just before its message is dispatched, so the
	 * handler can read the current purchase here.
	 */
	public static BillingSecurity.VerifiedPurchase latestPurchase;
	
	private static ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			Utils.log("Market billing service connected");
			mService = IMarketBillingService.Stub.asInterface(service);
		}
		
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};
	
	/**
	 * Binds the Market's billing service
	 */
	public static void instantiateHelper(Context context) {
		mContext = context;
		Intent intent = new Intent(AndroidBillingConst.MARKET_BILLING_SERVICE_ACTION);
		intent.setPackage("com.android.vending");
		// A false return is only logged, and the helper stays without a service.
		if (!context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
			Utils.log("No Market billing service");
		}
	}
	
	public static void setCompletedHandler(Handler handler) {
		mCompletedHandler = handler;
	}
	
	private static Bundle request(String method, Bundle extras) {
		// Copies the caller's extras, then adds the method, API version and package name that
		// every request carries.
		Bundle request = new Bundle(extras);
		request.putString(AndroidBillingConst.BILLING_REQUEST_METHOD, method);
		request.putInt(AndroidBillingConst.BILLING_REQUEST_API_VERSION, 1);
		request.putString(AndroidBillingConst.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
		try {
			// With mService still null this throws, and the catch turns it into a null response
			// like any remote failure.
			return mService.sendBillingRequest(request);
		} catch (Exception e) {
			Utils.log("Billing request " + method + " failed: " + e);
			return null;
		}
	}
	
	private static boolean ok(Bundle response) {
		// A missing response code counts as -1, so only an explicit 0 passes.
		return response != null && response.getInt(AndroidBillingConst.BILLING_RESPONSE_RESPONSE_CODE, -1) == AndroidBillingConst.RESULT_OK;
	}
	
	public static boolean isBillingSupported() {
		// Checked for null first, so no request is attempted while unbound.
		return mService != null && ok(request(AndroidBillingConst.CHECK_BILLING_SUPPORTED, new Bundle()));
	}
	
	/**
	 * Starts the Market's purchase screen for the item from the activity
	 */
	public static void requestPurchase(Activity activity, String itemId) {
		Bundle extras = new Bundle();
		extras.putString(AndroidBillingConst.BILLING_REQUEST_ITEM_ID, itemId);
		Bundle response = request(AndroidBillingConst.REQUEST_PURCHASE, extras);
		if (!ok(response)) {
			Utils.log("Purchase request refused");
			return;
		}
		// The PendingIntent opens the Market's purchase screen; the outcome comes later as a
		// broadcast, not from this method.
		PendingIntent purchaseIntent = response.getParcelable(AndroidBillingConst.BILLING_RESPONSE_PURCHASE_INTENT);
		try {
			activity.startIntentSender(purchaseIntent.getIntentSender(), new Intent(), 0, 0, 0);
		} catch (Exception e) {
			Utils.log("Purchase screen failed: " + e);
		}
	}
	
	public static void restoreTransactionInformation() {
		Bundle extras = new Bundle();
		// Each nonce is registered in BillingSecurity, so the signed answer can be matched to this
		// request.
		extras.putLong(AndroidBillingConst.BILLING_REQUEST_NONCE, BillingSecurity.generateNonce());
		request(AndroidBillingConst.RESTORE_TRANSACTIONS, extras);
	}
	
	public static void getPurchaseInformation(String[] notifyIds) {
		Bundle extras = new Bundle();
		extras.putLong(AndroidBillingConst.BILLING_REQUEST_NONCE, BillingSecurity.generateNonce());
		extras.putStringArray(AndroidBillingConst.BILLING_REQUEST_NOTIFY_IDS, notifyIds);
		request(AndroidBillingConst.GET_PURCHASE_INFORMATION, extras);
	}
	
	public static void confirmTransaction(String[] notifyIds) {
		Bundle extras = new Bundle();
		extras.putStringArray(AndroidBillingConst.BILLING_REQUEST_NOTIFY_IDS, notifyIds);
		// Acknowledges the notification ids; this request carries no nonce.
		request(AndroidBillingConst.CONFIRM_NOTIFICATIONS, extras);
	}
	
	/**
	 * Checks the Market's purchase data; each verified order becomes the latest purchase
	 */
	public static void verifyPurchase(String signedData, String signature) {
		// Null means the signature or the nonce did not hold, and then nothing is confirmed.
		ArrayList<BillingSecurity.VerifiedPurchase> purchases = BillingSecurity.verifyPurchase(signedData, signature);
		if (purchases == null) {
			return;
		}
		for (BillingSecurity.VerifiedPurchase purchase : purchases) {
			// Orders without a notification id are not confirmed but are still handed on.
			if (purchase.notificationId != null) {
				confirmTransaction(new String[] { purchase.notificationId });
			}
			purchaseVerified(purchase);
		}
	}
	
	/**
	 * Makes the purchase the latest one while the completed handler handles it
	 */
	static void purchaseVerified(final BillingSecurity.VerifiedPurchase purchase) {
		// Read once, so the posted runnable uses the same handler that was checked.
		final Handler handler = mCompletedHandler;
		if (handler == null) {
			Utils.log("No completed handler");
			return;
		}
		handler.post(new Runnable() {
			public void run() {
				// Set on the handler's thread right before dispatch. dispatchMessage calls the
				// handler directly inside this runnable instead of queueing a second message, so
				// it sees this purchase.
				latestPurchase = purchase;
				handler.dispatchMessage(handler.obtainMessage());
			}
		});
	}
}
