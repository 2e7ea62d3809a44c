/*
 * Every nonce that generateNonce hands out is remembered in a set. verifyPurchase accepts signed
 * data only when the SHA1withRSA check passes and the nonce is in that set, and it removes the
 * nonce so the same answer is accepted only once. Accepted data becomes one VerifiedPurchase per
 * order. Both methods are synchronized on the class, so the set is touched only under that lock.
 */
package com.quabelia.psgn.android;

import android.util.Base64;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.Utils;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * BillingSecurity.java
 * 
 * Checks the Market's signature on its purchase data with the public key from the
 * properties (MARKET_PUBLIC_KEY) and the nonce that the request carried.
 *
 */
public class BillingSecurity {
	
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Grows with each request; an entry leaves only when data carrying that nonce is accepted.
	 */
	private static HashSet<Long> knownNonces = new HashSet<Long>();
	
	/**
	 * One order of the Market's purchase data, after its signature was checked
	 */
	public static class VerifiedPurchase {
		public AndroidBillingConst.PurchaseState purchaseState;
		public String notificationId;
		public String productId;
		public String orderId;
		public long purchaseTime;
		public String developerPayload;
		
		public VerifiedPurchase(AndroidBillingConst.PurchaseState purchaseState, String notificationId, String productId, String orderId, long purchaseTime, String developerPayload) {
			this.purchaseState = purchaseState;
			this.notificationId = notificationId;
			this.productId = productId;
			this.orderId = orderId;
			this.purchaseTime = purchaseTime;
			this.developerPayload = developerPayload;
		}
		
		public boolean isPurchased() {
			return purchaseState == AndroidBillingConst.PurchaseState.PURCHASED;
		}
	}
	
	public static synchronized long generateNonce() {
		// A random 64-bit value; the set stores a repeated value only once.
		long nonce = RANDOM.nextLong();
		knownNonces.add(nonce);
		return nonce;
	}
	
	/**
	 * The orders of the signed data, or null when the signature or the nonce does not hold
	 */
	public static synchronized ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
		// Null data or signature, or a failed check, rejects the data before any parsing.
		if (signedData == null || signature == null || !verify(PSGN.getProperties().optString("MARKET_PUBLIC_KEY", ""), signedData, signature)) {
			Utils.log("Purchase signature does not verify");
			return null;
		}
		ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
		try {
			JSONObject data = new JSONObject(signedData);
			// remove returns false when the nonce is unknown or already used; a missing nonce
			// field reads as 0.
			if (!knownNonces.remove(data.optLong("nonce"))) {
				Utils.log("Unknown nonce");
				return null;
			}
			JSONArray orders = data.optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				// purchaseState, productId and purchaseTime are required. Any missing one throws
				// into the catch and rejects the whole batch. notificationId and developerPayload
				// default to null and orderId to an empty string.
				purchases.add(new VerifiedPurchase(AndroidBillingConst.PurchaseState.valueOf(order.getInt("purchaseState")),
						order.optString("notificationId", null), order.getString("productId"), order.optString("orderId", ""),
						order.getLong("purchaseTime"), order.optString("developerPayload", null)));
			}
		} catch (Exception e) {
			if (PSGN.getProperties().has("GXDEBUG")) {
				e.printStackTrace();
			}
			return null;
		}
		return purchases;
	}
	
	private static boolean verify(String base64PublicKey, String signedData, String signature) {
		try {
			// The key is Base64-encoded X.509. Any decoding or signature error returns false
			// instead of throwing.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}
}
