// Stand-in for the Facebook Android SDK's DialogError: the sign-in could not reach the (stand-in)
// Facebook server.
package com.welratro.free.facebook.api;

/**
 * A sign-in failure that is not a Facebook error, e.g. the server could not be reached.
 */
public class FacebookDialogError extends Exception {

	/**
	 * Only a message; the SDK's DialogError also carries an error code and a failing URL.
	 */
	public FacebookDialogError(String message) {
		super(message);
	}
}
