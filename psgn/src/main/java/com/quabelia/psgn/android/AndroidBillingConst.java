/*
 * Constants of the Market's in-app billing protocol as BillingHelper uses it, with requests sent
 * as API version 1. They cover the bind action and the broadcast actions with the extras
 * BillingReceiver reads. They also cover request keys and method names, and response keys.
 * PurchaseState turns the numeric purchaseState of an order into an enum.
 */
package com.quabelia.psgn.android;

/**
 * 
 * AndroidBillingConst.java
 * 
 * Names and codes of the Android Market's in-app billing service.
 *
 */
public class AndroidBillingConst {
	/**
	 * Bound together with package com.android.vending; the test setup registers its service for
	 * this same action and package.
	 */
	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	/**
	 * Extras carried by the IN_APP_NOTIFY, PURCHASE_STATE_CHANGED and RESPONSE_CODE broadcasts.
	 */
	public static final String NOTIFICATION_ID = "notification_id";
	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	public static final String INAPP_SIGNATURE = "inapp_signature";
	public static final String INAPP_REQUEST_ID = "request_id";
	public static final String INAPP_RESPONSE_CODE = "response_code";
	
	// Request bundle keys
	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
	public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	public static final String BILLING_REQUEST_NONCE = "NONCE";
	public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
	
	// Requests
	public static final String CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
	public static final String REQUEST_PURCHASE = "REQUEST_PURCHASE";
	public static final String RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";
	public static final String GET_PURCHASE_INFORMATION = "GET_PURCHASE_INFORMATION";
	public static final String CONFIRM_NOTIFICATIONS = "CONFIRM_NOTIFICATIONS";
	
	// Response bundle keys
	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
	public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
	/**
	 * The success code. BillingHelper.ok reads a missing code as -1, which never equals this.
	 */
	public static final int RESULT_OK = 0;
	
	/**
	 * The state of an order, as its purchaseState number gives it
	 */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;
		
		/**
		 * Maps by ordinal: 0 PURCHASED, 1 CANCELED, 2 REFUNDED. Any number outside 0 to 2, e.g. 5
		 * or -1, falls back to CANCELED, so an unknown state is never taken as a purchase.
		 */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}
}
