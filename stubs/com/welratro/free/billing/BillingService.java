// Stand-in for the in-app billing service (Android Market billing): billing is never supported
// here, so every request answers false and the app stays unpaid.
package com.welratro.free.billing;

import android.content.Context;
import android.util.Log;

/**
 * Billing service that reports billing as unavailable.
 */
public class BillingService {
	static final String TAG = "BillingService";

	private Context context;

	/** A purchase request for one product. */
	public static class RequestPurchase {
		public final String mProductId;

		public RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	/** A request to restore the user's earlier purchases. */
	public static class RestoreTransactions {
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/** Always false: there is no billing service. */
	public boolean checkBillingSupported() {
		Log.v(TAG, "checkBillingSupported: billing not available");
		return false;
	}

	/** Always false: the request cannot be sent. */
	public boolean requestPurchase(String productId, String developerPayload) {
		Log.v(TAG, "requestPurchase " + productId + ": billing not available");
		return false;
	}

	/** Always false: the request cannot be sent. */
	public boolean restoreTransactions() {
		Log.v(TAG, "restoreTransactions: billing not available");
		return false;
	}
}
