package com.quabelia.psgn.server.verizon;

/** The Verizon billing service, as VZWPurchase calls it */
interface VZWUserService {
	String initiatePurchase(int itemId, String packageName, String secretKey);
	int purchaseItem(String sessionToken, int itemId, String packageName, String secretKey);
	String confirmPurchase(String confirmationCode, int itemId, String packageName, String secretKey);
	boolean verifyPassword(String password, String packageName, String secretKey);
}
