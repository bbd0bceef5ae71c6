/*
 * Common contract for sharing services: authorize, access token, sign-out and uploading images
 * with a comment.
 */
package com.welratro.free.sharing;

import android.os.Handler;

public interface SharingIntf {
	public void authorize(Handler handler);
	public String getAccessToken();
	public void setAccessToken(String accessToken);
	public void signOut();
	public void startUpload(String comments);	
}
