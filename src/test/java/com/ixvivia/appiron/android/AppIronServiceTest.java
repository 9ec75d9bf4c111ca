/*
 * Drives the service the way the host would, then counts listener results over wall-clock waits.
 * startService only records an intent, and runRecordedService turns that intent into a created and
 * started service. Results come back from the service's thread, so resultsAfter idles the main
 * looper, sleeps, and idles again before counting. Each test sets the service field, and the
 * @After method destroys it.
 */
package com.ixvivia.appiron.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Messenger;

import com.ixvivia.appiron.android.common.AppIronConst;
import com.ixvivia.appiron.android.common.AppIronEventListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AppIronServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled only by the listener, one entry per callback, in the order the callbacks arrive.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Records "sessionId token" on success, using the listener's own getters, or "fail" on
     * failure, so tests can check both the count and the content.
     */
    private final AppIronEventListener listener = new AppIronEventListener() {
        public void onSuccess() {
            results.add(getSessionId() + " " + getToken());
        }

        public void onFail() {
            results.add("fail");
        }
    };
    /**
     * Set by every test, either through runRecordedService or directly, because destroyService
     * dereferences it unconditionally.
     */
    private ServiceController<AppIronService> service;

    @After
    public void destroyService() {
        service.destroy();
    }

    /** Runs the service as the host would for the intent that startService recorded. */
    private void runRecordedService() {
        service = Robolectric.buildService(AppIronService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /** Delivers what is posted, waits, delivers what the thread sent and counts the results. */
    private int resultsAfter(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
        return results.size();
    }

    @Test
    public void registeredAppSucceeds() throws Exception {
        AppIron appiron = StubServer.install("1.0", 1, null);
        appiron.startService(StubServer.url(), 1, 60, listener);
        runRecordedService();

        // At least one result is required, not exactly one, because the service may report more
        // than once within 800 ms.
        assertTrue(resultsAfter(800) >= 1);
        assertEquals("0000", appiron.getSCode());
        // The first success carries the same values AppIron exposes through its S-prefixed
        // getters.
        assertEquals(appiron.getSSessionId() + " " + appiron.getSToken(), results.get(0));
        assertTrue(appiron.getSSessionId().matches("[0-9a-f]{32}"));
        // The encoded token is the UTF-8 URL-encoded form of the raw token.
        assertEquals(URLEncoder.encode(appiron.getSToken(), "UTF-8"), appiron.getEncodedSToken());
    }

    @Test
    public void unregisteredAppFails() throws Exception {
        // Version 0.9 is not accepted, so exactly one "fail" arrives within 800 ms, with code
        // "9001".
        AppIron appiron = StubServer.install("0.9", 1, null);
        appiron.startService(StubServer.url(), listener);
        runRecordedService();

        assertEquals(1, resultsAfter(800));
        assertEquals("fail", results.get(0));
        assertEquals("9001", appiron.getSCode());
    }

    @Test
    public void screenOffStopsAndScreenOnRestarts() throws Exception {
        AppIron appiron = StubServer.install("1.0", 1, null);
        appiron.startService(StubServer.url(), 1, 60, listener);
        runRecordedService();
        assertTrue(resultsAfter(800) >= 1);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The count is taken only after 1500 ms, once any report still in flight has landed. A
        // further 1500 ms must then add nothing.
        int afterOff = resultsAfter(1500);
        assertEquals(afterOff, resultsAfter(1500));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Screen on must restart reporting, so the count grows past its screen-off value.
        assertTrue(resultsAfter(800) > afterOff);
    }

    @Test
    public void directStartTakesDefaultInterval() throws Exception {
        StubServer.install("1.0", 1, null);
        // Starts the service directly with only a URL and a callback messenger and no interval
        // extras. Exactly one result is expected within 2000 ms.
        Intent intent = new Intent(app, AppIronService.class)
                .putExtra(AppIronConst.AuthService.PARAM_URL, StubServer.url())
                .putExtra(AppIronConst.AuthService.PARAM_CALLBACK_HANDLER, new Messenger(listener));
        app.startService(intent);
        runRecordedService();

        assertEquals(1, resultsAfter(2000));
    }

    @Test
    public void screenOnAfterRestartWithNullIntentDoesNotCrash() {
        // Creates the service without a recorded intent, then calls onStartCommand with a null
        // intent. The screen-on broadcast that follows must not throw, and the test passes if no
        // exception escapes.
        service = Robolectric.buildService(AppIronService.class).create();
        service.get().onStartCommand(null, 0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
