/*
 * Runs an AppIron check for a page shown in a WebView and hands the result to that page's script.
 * authCheck calls AppIron.authApp, passing an explicit id and version only when both are
 * non-empty; it keeps the session id and token on the success code. It then posts a call to
 * appIronAuthCheckCallBack through the Handler. sessionId and token start empty and keep their
 * last successful values after a failed check.
 */
package com.ixvivia.appiron.android.bridge;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;

import com.ixvivia.appiron.android.AppIron;
import com.ixvivia.appiron.android.common.AppIronConst;

public class AppIronBridge {

    private WebView webView;
    private String sessionId;
    private String token;
    private String appironUrl;
    private String appironId;
    private String appironVer;
    private Context context;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so the
     * script call runs on that thread.
     */
    private Handler handler = new Handler();

    @Deprecated
    public AppIronBridge(Context context, WebView webView, String appironUrl, String appironId, String appironVer) {
        this.webView = webView;
        this.context = context; 
        this.appironUrl = appironUrl;
        this.appironId = appironId;
        this.appironVer = appironVer;
        this.sessionId = "";
        this.token = "";
    }

    public AppIronBridge(Context context, WebView webView, String appironUrl) {
        this.webView = webView;
        this.context = context; 
        this.appironUrl = appironUrl;
        this.sessionId = "";
        this.token = "";
    }

    public void authCheck() {
        AppIron appiron = AppIron.getInstance(this.context);

        String appironResult="";

        if (this.appironId != null && !"".equals(this.appironId) && this.appironVer != null && !"".equals(this.appironVer)) {
            appironResult = appiron.authApp(this.appironUrl, this.appironId, this.appironVer); 
        } else {
            appironResult = appiron.authApp(this.appironUrl); 
        }

        // On any other code the fields are left unchanged, so the page may receive values from an
        // earlier success.
        if (AppIronConst.AuthCheckReturnCode.SUCCESS.equals(appironResult)) {
            this.sessionId = appiron.getSessionId();
            this.token = appiron.getToken();
        } 

        this.authCheckCallBack();
    }

    private void authCheckCallBack() {
        handler.post(new Runnable(){
            public void run() {
                callJavaScript(webView, "appIronAuthCheckCallBack", sessionId, token);
            }
        });
    }

    private void callJavaScript(WebView webView, String method, String... args) {
        final String LEFT_BRACKET = "(";
        final String RIGHT_BRACKET = ")";
        final String QUOTATION = "'";
        final String COMMA = ",";
        
        StringBuffer sb = new StringBuffer();
        sb.append("javascript:");
        sb.append(method).append(LEFT_BRACKET);
        
        // Each argument is single-quoted and comma-separated, so ("s1", "t'1") gives
        // javascript:appIronAuthCheckCallBack('s1','t\'1'). A null argument becomes 'null'.
        for(int i=0; i < args.length; i++) {
            // escape so an argument cannot break out of the JavaScript string literal
            String arg = args[i] == null ? null : args[i].replace("\\", "\\\\").replace("'", "\\'");
            sb.append(QUOTATION).append(arg).append(QUOTATION);
            
            if(i != args.length -1){
                sb.append(COMMA);
            }
        }
        
        sb.append(RIGHT_BRACKET);
        
        webView.loadUrl(sb.toString());
    }

}
