/*
 * Walks through every public job in order against a running server at the URL given. It prints
 * each result instead of asserting. Robolectric supplies the package info, the service lifecycle
 * and the main looper. The steps depend on earlier ones: the session id and token print only after
 * authApp, and the service must be stopped before its controller is destroyed. Both bridges share
 * one WebView, and the main looper is idled before each last URL is read.
 */
package com.ixvivia.appiron.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.ixvivia.appiron.android.common.AppIronEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs every job against the server stand-in and prints what each returns. Start the server
 * (java stubs/server/AppIronServer.java), then: mvn -q test -Dtest=AppIronExample [-Dappiron.url=...]
 * Robolectric is the host: it gives the app's package info, runs the service and the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class AppIronExample {

    @Test
    public void run() throws Exception {
        // The default matches the server's default port 8090 and its /appiron context.
        String url = System.getProperty("appiron.url", "http://127.0.0.1:8090/appiron");
        Application app = RuntimeEnvironment.getApplication();
        // Sets the installed package to version 1.0 code 1, the values the tests use for runs that
        // authenticate. The new values must be set before AppIron.getInstance reads the package.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "1.0";
        info.versionCode = 1;

        AppIron appiron = AppIron.getInstance(app);
        System.out.println("getAppIronDeviceId: " + appiron.getAppIronDeviceId());
        System.out.println("internalAuthApp:    " + appiron.internalAuthApp());
        // The server keeps registered device ids in memory, so running this again against the same
        // server process prints the already-registered code instead of "0000".
        System.out.println("registDevice:       " + appiron.registDevice("REGIST-KEY", url));
        // A timeout of 10 lies inside the 1 to 60 range that authApp accepts.
        System.out.println("authApp:            " + appiron.authApp(url, 10));
        System.out.println("  getSessionId:     " + appiron.getSessionId());
        System.out.println("  getToken:         " + appiron.getToken());

        appiron.startService(url, 1, 60, new AppIronEventListener() {
            public void onSuccess() {
                System.out.println("listener onSuccess: " + getSessionId() + " " + getToken());
            }

            public void onFail() {
                System.out.println("listener onFail");
            }
        });
        // Under Robolectric, startService only records the intent. Building the service from that
        // recorded intent runs onCreate and onStartCommand as the host would.
        ServiceController<AppIronService> service =
                Robolectric.buildService(AppIronService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Real time lets the service's thread make its request. Idling the looper then delivers
        // what that thread sent to the listener.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("  getSCode:         " + appiron.getSCode());
        // The service is stopped through AppIron first, and only then is the Robolectric
        // controller destroyed.
        appiron.stopService();
        service.destroy();

        WebView webView = new WebView(app);
        new com.ixvivia.appiron.android.bridge.AppIronBridge(app, webView, url).authCheck();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("bridge.AppIronBridge: " + shadowOf(webView).getLastLoadedUrl());
        new com.ixvivia.appiron.android.common.AppIronBridge(app, webView, url).authCheck();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("common.AppIronBridge: " + shadowOf(webView).getLastLoadedUrl());
    }
}
