// Stand-in for the in-app billing sample's ResponseHandler: keeps the registered purchase observer
// and forwards purchase state changes to it. Nothing in the stand-in billing calls
// purchaseResponse; only a test does.
package com.welratro.free.billing;

import android.util.Log;

/**
 * Forwards billing responses to the registered PurchaseObserver.
 */
public class ResponseHandler {
	static final String TAG = "ResponseHandler";

	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	/** Forwards a purchase state change (quantity 1) to the registered observer's handler. */
	public static synchronized void purchaseResponse(Consts.PurchaseState purchaseState,
			String productId, long purchaseTime, String developerPayload) {
		Log.v(TAG, "purchaseResponse " + productId + " " + purchaseState);
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, 1, purchaseTime,
					developerPayload);
		}
	}
}
