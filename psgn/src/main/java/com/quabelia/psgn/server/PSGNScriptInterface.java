package com.quabelia.psgn.server;

import android.webkit.JavascriptInterface;

import com.quabelia.psgn.PSGN;

/**
 * 
 * PSGNScriptInterface.java
 * 
 * The bridge that a dialog's page calls as "PSGN" or "Galaxy".
 *
 */
public class PSGNScriptInterface {
	
	private PSGNDialog dialog;
	
	public PSGNScriptInterface(PSGNDialog dialog) {
		this.dialog = dialog;
	}
	
	@JavascriptInterface
	public void close() {
		dialog.getCurrentActivity().runOnUiThread(new Runnable() {
			public void run() {
				dialog.dismiss_dialog();
			}
		});
	}
	
	@JavascriptInterface
	public void loaded() {
		dialog.closeProgressDialog();
	}
	
	/**
	 * The purchase page's result: complete, cancel or anything else for a failure
	 */
	@JavascriptInterface
	public void purchaseResult(String result) {
		if (dialog.billing) {
			PSGNConstServer.PSGNActions action = PSGNConstServer.PSGNActions.PSGN_PURCHASE_FAIL;
			if ("complete".equalsIgnoreCase(result)) {
				action = PSGNConstServer.PSGNActions.PSGN_PURCHASE_COMPLETE;
			} else if ("cancel".equalsIgnoreCase(result)) {
				action = PSGNConstServer.PSGNActions.PSGN_PURCHASE_CANCEL;
			}
			PSGN.systemAction(action.name(), dialog.getValues());
			close();
		}
	}
}
