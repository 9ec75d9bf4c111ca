/*
 * Tests AppIron's synchronous jobs: local integrity checking, the device id, authApp with its
 * timeout range and session output, app-id forms with a release key, and device registration
 * codes. Each test first calls StubServer.install, which sets the package version and release key
 * and builds a fresh AppIron. The network calls then go to the one server process that StubServer
 * starts per JVM.
 */
package com.ixvivia.appiron.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixvivia.appiron.android.common.AppIronConst;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AppIronTest {

    @Test
    public void internalAuthAppDetectsTestKeys() {
        AppIron appiron = StubServer.install("1.0", 1, null);
        assertEquals("0000", appiron.internalAuthApp());

        // With the "test-keys" build tag set, the same instance now reports DETECT_ROOT_DEVICE
        // instead of "0000".
        ShadowBuild.setTags("test-keys");
        assertEquals(AppIronConst.AuthCheckReturnCode.DETECT_ROOT_DEVICE, appiron.internalAuthApp());
    }

    @Test
    public void deviceIdIsKept() {
        AppIron appiron = StubServer.install("1.0", 1, null);
        String id = appiron.getAppIronDeviceId();
        // The id must be 32 lowercase hex characters and must stay the same on a second call.
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        assertEquals(id, appiron.getAppIronDeviceId());
    }

    @Test
    public void authAppTimeoutMustBeOneToSixtySeconds() throws Exception {
        AppIron appiron = StubServer.install("1.0", 1, null);
        String url = StubServer.url();
        // Both bounds are checked: 0 and 61 throw with this message, and 60 is accepted.
        assertEquals("Invalid timeout value.", assertThrows(RuntimeException.class, () -> appiron.authApp(url, 0)).getMessage());
        assertEquals("Invalid timeout value.", assertThrows(RuntimeException.class, () -> appiron.authApp(url, 61)).getMessage());
        assertEquals("0000", appiron.authApp(url, 60));
    }

    @Test
    public void authAppGivesSessionAndToken() throws Exception {
        AppIron appiron = StubServer.install("1.0", 1, null);
        assertEquals("0000", appiron.authApp(StubServer.url()));
        String sessionId = appiron.getSessionId();
        String token = appiron.getToken();
        assertTrue(sessionId, sessionId.matches("[0-9a-f]{32}"));
        // The server's token is 16 random bytes in Base64, which is 5 full groups of 3 bytes plus
        // 1 leftover byte. That gives 20 characters, then 2 more and "==" of padding, 24 in all.
        assertTrue(token, token.endsWith("=="));
        assertEquals(URLEncoder.encode(token, "UTF-8"), appiron.getEncodedToken());
    }

    @Test
    public void releaseKeyIsPartOfAppId() throws Exception {
        // install also puts "releasekey" under APPIRON_RELEASE_KEY in the app's metadata before
        // AppIron is rebuilt.
        AppIron appiron = StubServer.install("2.0", 2, "releasekey");
        assertEquals("0000", appiron.authApp(StubServer.url()));
        // the deprecated form sends the plain package name, which lists no version 2.0-2
        assertEquals(AppIronConst.AuthCheckReturnCode.DETECT_FAKED_APP,
                appiron.authApp(StubServer.url(), "org.robolectric.default", "2.0-2"));
    }

    @Test
    public void registDevice() throws Exception {
        AppIron appiron = StubServer.install("1.0", 1, null);
        String url = StubServer.url();
        // The first registration in a fresh server process succeeds. The server keeps device ids
        // in memory, so repeating it gives DEVICE_ALREADY_EXIST.
        assertEquals("0000", appiron.registDevice("REGIST-KEY", url));
        assertEquals(AppIronConst.RegistryDeviceReturnCode.DEVICE_ALREADY_EXIST, appiron.registDevice("REGIST-KEY", url));
        // Keys missing from the server's registry give NOTFOUND_AUTHKEY, and keys past their last
        // valid day give EXPIRED_AUTHKEY.
        assertEquals(AppIronConst.RegistryDeviceReturnCode.NOTFOUND_AUTHKEY, appiron.registDevice("UNKNOWN-KEY", url));
        assertEquals(AppIronConst.RegistryDeviceReturnCode.EXPIRED_AUTHKEY, appiron.registDevice("EXPIRED-KEY", url));
    }
}
