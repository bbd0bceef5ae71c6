// Stand-in for the in-app billing sample's Security: only the VerifiedPurchase data class. There
// is no key and nothing verifies a purchase.
package com.welratro.free.billing;

/**
 * Purchase data holder.
 */
public class Security {

	/** One purchase as the billing service reported it. */
	public static class VerifiedPurchase {
		public Consts.PurchaseState purchaseState;
		public String notificationId;
		public String productId;
		public String orderId;
		public long purchaseTime;
		public String developerPayload;

		public VerifiedPurchase(Consts.PurchaseState purchaseState, String notificationId,
				String productId, String orderId, long purchaseTime, String developerPayload) {
			this.purchaseState = purchaseState;
			this.notificationId = notificationId;
			this.productId = productId;
			this.orderId = orderId;
			this.purchaseTime = purchaseTime;
			this.developerPayload = developerPayload;
		}
	}
}
