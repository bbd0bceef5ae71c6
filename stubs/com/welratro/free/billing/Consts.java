// Stand-in for the in-app billing sample's Consts: the purchase states and response codes the
// app's purchase observers receive.
package com.welratro.free.billing;

/**
 * Billing constants.
 */
public class Consts {

	/** State of an item's purchase. */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED
	}

	/** Answer of the billing service to a request. */
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR
	}
}
