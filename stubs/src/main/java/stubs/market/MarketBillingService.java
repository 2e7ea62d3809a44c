package stubs.market;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Android Market app's billing service, bound by the host in place of the
 * Market app. It answers unpaid: billing unavailable, until a test's own call of
 * setBillingSupported(true); then a purchase request answers a purchase screen intent. It signs
 * nothing, so no purchase of its own passes the SDK's signature check.
 */
public class MarketBillingService extends IMarketBillingService.Stub {
	public static final int RESULT_OK = 0;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;

	private final Context context;
	private boolean billingSupported = false;
	/** The BILLING_REQUEST of each request, in order */
	public final List<String> requests = new ArrayList<String>();

	public MarketBillingService(Context context) {
		this.context = context;
	}

	public void setBillingSupported(boolean supported) {
		billingSupported = supported;
	}

	@Override
	public synchronized Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		requests.add(method);
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", billingSupported ? RESULT_OK : RESULT_BILLING_UNAVAILABLE);
		response.putLong("REQUEST_ID", requests.size());
		if (billingSupported && "REQUEST_PURCHASE".equals(method)) {
			Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("ITEM_ID", request.getString("ITEM_ID"));
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(context, requests.size(), screen, PendingIntent.FLAG_IMMUTABLE));
		}
		return response;
	}
}
