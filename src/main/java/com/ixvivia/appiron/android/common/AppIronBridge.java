/*
 * Runs an AppIron app-authentication check and passes the resulting session id and token to a
 * JavaScript function in a WebView. authCheck picks an authApp overload and keeps the session id
 * and token only on the success code. It then posts the callback through the Handler, so loadUrl
 * runs on the Handler's thread. On failure the callback still runs, with empty strings or an
 * earlier success's values.
 */
package com.ixvivia.appiron.android.common;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;

import com.ixvivia.appiron.android.AppIron;

public class AppIronBridge {
	private WebView webView;
	private Handler handler;
	private Context context;
	private String appironUrl;
	private String appironId;
	private String appironVer;
	private String sessionId;
	private String token;
	
	public AppIronBridge(Context context, WebView webView, String appironUrl) {
		// new Handler() binds to the calling thread's Looper, so the callback later runs on the
		// thread that built this object.
		this.handler = new Handler();
		this.webView = webView;
		this.context = context;
		this.appironUrl = appironUrl;
		// Empty strings, not null, are what JavaScript receives if no check has succeeded yet.
		this.sessionId = "";
		this.token = "";
	}
	
	@Deprecated
	public AppIronBridge(Context context, WebView webView, String appironUrl, String appironId, String appironVer) {
		this.handler = new Handler();
		this.webView = webView;
		this.context = context;
		this.appironUrl = appironUrl;
		this.appironId = appironId;
		this.appironVer = appironVer;
		this.sessionId = "";
		this.token = "";
	}
	
	public void authCheck() {
		AppIron appiron = AppIron.getInstance(context);
		String appironResult = "";
		
		// The three-argument overload is used only when both id and version are non-null and
		// non-empty, which never holds after the three-argument constructor.
		if ((appironId != null && !"".equals(appironId)) && (appironVer != null && !"".equals(appironVer))) {
			appironResult = appiron.authApp(appironUrl, appironId, appironVer);
		} else {
			appironResult = appiron.authApp(appironUrl);
		}
		
		// Putting the constant first means a null result counts as failure instead of throwing.
		if (AppIronConst.AuthCheckReturnCode.SUCCESS.equals(appironResult)) {
			sessionId = appiron.getSessionId();
			token = appiron.getToken();
		}
		
		authCheckCallBack();
	}
	
	private void authCheckCallBack() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callJavaScript(webView, "appIronAuthCheckCallBack", sessionId, token);
			}
		});
	}
	
	private void callJavaScript(WebView webView, String methodName, String...params) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("javascript:");
		buffer.append(methodName);
		buffer.append("(");
		
		// For params "a" and "b" this builds javascript:appIronAuthCheckCallBack('a','b'), with
		// commas only between arguments.
		for (int i = 0; i < params.length; ++i) {
			buffer.append("'").append(params[i]).append("'");
			
			if (i != params.length - 1) {
				buffer.append(",");
			}
		}
		
		buffer.append(")");
		webView.loadUrl(buffer.toString());
	}
}
