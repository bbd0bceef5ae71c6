// Stand-in for the Facebook Android SDK's FacebookError: an error reported by the (stand-in)
// Facebook server, carrying its message.
package com.welratro.free.facebook.api;

/**
 * An error message sent by the Facebook server.
 */
public class FacebookError extends Exception {

	/**
	 * Only a message; the SDK's FacebookError can also carry an error type and code.
	 */
	public FacebookError(String message) {
		super(message);
	}
}
