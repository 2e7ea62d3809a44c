/*
 * Routes the Market's billing broadcasts. A purchase state change passes signed data and signature
 * to BillingHelper.verifyPurchase. A notify asks for the purchase information of its single
 * notification id. A response code, and any other action, is only logged.
 */
package com.quabelia.psgn.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quabelia.psgn.Utils;

/**
 * 
 * BillingReceiver.java
 * 
 * Receives the Market's billing broadcasts and hands them to BillingHelper.
 *
 */
public class BillingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Utils.log("Billing broadcast: " + action);
		if (AndroidBillingConst.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			BillingHelper.verifyPurchase(intent.getStringExtra(AndroidBillingConst.INAPP_SIGNED_DATA), intent.getStringExtra(AndroidBillingConst.INAPP_SIGNATURE));
		} else if (AndroidBillingConst.ACTION_NOTIFY.equals(action)) {
			BillingHelper.getPurchaseInformation(new String[] { intent.getStringExtra(AndroidBillingConst.NOTIFICATION_ID) });
		} else if (AndroidBillingConst.ACTION_RESPONSE_CODE.equals(action)) {
			// -1 is printed for either extra when it is absent.
			Utils.log("Request " + intent.getLongExtra(AndroidBillingConst.INAPP_REQUEST_ID, -1) + ": " + intent.getIntExtra(AndroidBillingConst.INAPP_RESPONSE_CODE, -1));
		}
	}
}
