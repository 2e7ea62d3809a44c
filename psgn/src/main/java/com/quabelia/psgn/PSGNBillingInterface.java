package com.quabelia.psgn;

import java.util.HashMap;

/**
 * The game's side of billing: PSGN calls it on the UI thread with the purchase's values.
 */
public interface PSGNBillingInterface {
	public void onSuccess(HashMap<String, Object> values);
	public void onFail(HashMap<String, Object> values);
	public void onCancel(HashMap<String, Object> values);
	public void onRestore(HashMap<String, Object> values);
}
