// Stand-in: the Market app's billing service interface, as the SDK's BillingHelper calls it
package com.android.vending.billing;

import android.os.Bundle;

interface IMarketBillingService {
    /** Takes a request bundle (BILLING_REQUEST and its values), answers RESPONSE_CODE and its values */
    Bundle sendBillingRequest(in Bundle bundle);
}
