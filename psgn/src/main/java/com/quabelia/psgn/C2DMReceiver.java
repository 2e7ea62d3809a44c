/*
 * Handles cloud-to-device broadcasts. A REGISTRATION intent carrying registration_id passes that
 * id to PSGNPlayer.registerPush. A RECEIVE intent has all its extras copied into a map, which
 * PSGN.doAction runs as PSGN_HANDLE_NOTIFICATION. Other actions are ignored.
 */
package com.quabelia.psgn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quabelia.psgn.server.PSGNConstServer;
import com.quabelia.psgn.server.PSGNPlayer;

import java.util.HashMap;

/**
 * 
 * C2DMReceiver.java
 * 
 * Cloud to device messages: the registration id goes to the server, a push to PSGN.
 *
 */
public class C2DMReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The receiver may run before anything has set a context on PSGNPlayer, so it supplies the
		// application context itself; an existing context is kept.
		if (PSGNPlayer.getInstance().getApplicationContext() == null) {
			PSGNPlayer.getInstance().setApplicationContext(context.getApplicationContext());
		}
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			if (intent.getStringExtra("registration_id") != null) {
				PSGNPlayer.getInstance().registerPush(intent.getStringExtra("registration_id"));
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			HashMap<String, Object> values = new HashMap<String, Object>();
			Bundle extras = intent.getExtras();
			for (String key : extras.keySet()) {
				// Every extra is copied as is; doAction then adds activity and context to this
				// same map.
				values.put(key, extras.get(key));
			}
			PSGN.doAction(PSGNConstServer.PSGNActions.PSGN_HANDLE_NOTIFICATION.name(), values);
		}
	}
}
