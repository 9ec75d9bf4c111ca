/*
 * Turns a Message into success or failure callbacks. A what of 0 means success, and obj must be a
 * String array of session id then token, cached before onSuccess. Any other what calls onFail and
 * keeps earlier values.
 */
package com.ixvivia.appiron.android.common;

import android.os.Handler;
import android.os.Message;

abstract public class AppIronEventListener extends Handler {
	private String sessionId;
	private String token;
	
	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 0) {
			this.sessionId = ((String[])msg.obj)[0];
			this.token = ((String[])msg.obj)[1];
			this.onSuccess();
		} else {
			this.onFail();
		}
		super.handleMessage(msg);
	}
	
	abstract public void onSuccess();

	abstract public void onFail();
	
	public String getSessionId() {
		return this.sessionId;
	}
	
	public String getToken() {
		return this.token;
	}
	

}
