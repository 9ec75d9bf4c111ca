package com.ixvivia.appiron.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.robolectric.RuntimeEnvironment;

/** Runs the server stand-in as the README starts it, once for all tests, and installs the app. */
final class StubServer {

    /**
     * Set on first use and kept, so a single server process serves every test in the JVM.
     */
    private static String url;

    static synchronized String url() throws Exception {
        if (url == null) {
            int port;
            // Port 0 asks the system for a free port; the socket is closed again so the server can
            // bind it.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // The path is relative, so tests must run from the project root; launching a single
            // source file needs JDK 11 or later.
            Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/server/AppIronServer.java", String.valueOf(port)).redirectErrorStream(true).start();
            // Ends the server process when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // the server prints its address once it listens
            if (new BufferedReader(new InputStreamReader(server.getInputStream())).readLine() == null) {
                throw new IllegalStateException("AppIron server stand-in did not start");
            }
            url = "http://127.0.0.1:" + port + "/appiron";
        }
        return url;
    }

    /** Gives the installed app this version and release key, then makes AppIron anew for it. */
    static AppIron install(String versionName, int versionCode, String releaseKey) {
        Application app = RuntimeEnvironment.getApplication();
        // Changes the package info the package manager returns for this app, which AppIron reads
        // its version and metadata from.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = versionName;
        info.versionCode = versionCode;
        if (releaseKey != null) {
            info.applicationInfo.metaData = new Bundle();
            info.applicationInfo.metaData.putString("APPIRON_RELEASE_KEY", releaseKey);
        }
        // Clearing the instance makes getInstance build a new one for the package info just set.
        AppIron.instance = null;
        return AppIron.getInstance(app);
    }
}
