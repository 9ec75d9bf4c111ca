/*
 * Checks that both bridge classes, from the bridge and common packages, answer authCheck by
 * loading a JavaScript callback into the WebView. Each test installs the app as version 1.0 code 1
 * and makes a new AppIron through StubServer, then builds two bridges on one shared WebView. The
 * first bridge passes an explicit package name and version, and the second uses the short
 * constructor. The test reads the WebView's last loaded URL after each call, so each assertion
 * sees only the newest callback.
 */
package com.ixvivia.appiron.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppIronBridgeTest {

    private final WebView webView = new WebView(RuntimeEnvironment.getApplication());

    private String loadedUrl() {
        // Runs everything posted to the main looper first, so a callback queued by authCheck has
        // loaded before the last URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void bridgeCallsBackWithSession() throws Exception {
        AppIron appiron = StubServer.install("1.0", 1, null);
        String url = StubServer.url();

        // With this explicit package name and "0.9-1" version, the expected callback carries two
        // empty strings in place of a session id and token.
        new com.ixvivia.appiron.android.bridge.AppIronBridge(RuntimeEnvironment.getApplication(), webView, url,
                "org.robolectric.default", "0.9-1").authCheck();
        assertEquals("javascript:appIronAuthCheckCallBack('','')", loadedUrl());

        new com.ixvivia.appiron.android.bridge.AppIronBridge(RuntimeEnvironment.getApplication(), webView, url).authCheck();
        // The expected callback quotes the session id and token that the freshly installed AppIron
        // instance holds once authCheck has run.
        assertEquals("javascript:appIronAuthCheckCallBack('" + appiron.getSessionId() + "','" + appiron.getToken() + "')", loadedUrl());
    }

    @Test
    public void commonBridgeCallsBackWithSession() throws Exception {
        AppIron appiron = StubServer.install("1.0", 1, null);
        String url = StubServer.url();

        // Same flow as the bridge test above, for the common package's bridge, with the same
        // expected callbacks.
        new com.ixvivia.appiron.android.common.AppIronBridge(RuntimeEnvironment.getApplication(), webView, url,
                "org.robolectric.default", "0.9-1").authCheck();
        assertEquals("javascript:appIronAuthCheckCallBack('','')", loadedUrl());

        new com.ixvivia.appiron.android.common.AppIronBridge(RuntimeEnvironment.getApplication(), webView, url).authCheck();
        assertEquals("javascript:appIronAuthCheckCallBack('" + appiron.getSessionId() + "','" + appiron.getToken() + "')", loadedUrl());
    }
}
