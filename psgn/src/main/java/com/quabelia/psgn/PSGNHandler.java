package com.quabelia.psgn;

import java.util.HashMap;

/**
 * Receives the outcome of a PSGN request.
 */
public interface PSGNHandler {
	public void onComplete(HashMap<String, Object> values);
	public void onFail(HashMap<String, Object> values);
}
