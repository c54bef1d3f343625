/*
 * Runs ExampleActivity twice under Robolectric against AnalyticsServerStub, then waits for an
 * event upload to arrive. main runs the test method through JUnitCore. run starts the stub, routes
 * HTTP through it with the proxy properties and reports a connected Wi-Fi network. It then plays
 * two activity lifecycles separated by a sleep past the session timeout. Finally it polls the
 * stub's received reports until one reaches the event-upload URL or the wait runs out.
 */
package com.nd.analytics.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nd.analytics.NdAnalytics;
import com.nd.analytics.core.AppConfig;
import com.nd.analytics.stub.AnalyticsServerStub;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host for the example: runs ExampleActivity in the library's host, Robolectric, against the
 * analytics server stand-in, which prints each report it accepts. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    private static final long WAIT_MILLIS = 10000;

    public static void main(String[] args) {
        // JUnitCore runs this class as a test so the Robolectric runner supplies the Android
        // environment; any failure prints its trace and makes the exit status 1.
        Result result = new JUnitCore().run(ExampleHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AnalyticsServerStub server = new AnalyticsServerStub(ExampleActivity.APP_KEY,
                AnalyticsServerStub.config(1, 0, 1440, 7, false, 0));
        // The port the stub returns becomes the HTTP proxy port, so the library's requests reach
        // the stub whatever host their URLs name.
        int port = server.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));

        Application app = RuntimeEnvironment.getApplication();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Gives the network the type name "WIFI", which Robolectric's NetworkInfo leaves null.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);

        // The first visit, then a second one past the session timeout, which reports the first.
        Robolectric.buildActivity(ExampleActivity.class).setup().pause().stop().destroy();
        // ExampleActivity has set the timeout to MIN_CONTINUOUS_SESSION_MILLIS, so waiting 500 ms
        // beyond it ends the first session.
        Thread.sleep(NdAnalytics.MIN_CONTINUOUS_SESSION_MILLIS + 500);
        Robolectric.buildActivity(ExampleActivity.class).setup().pause().stop().destroy();

        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        // Polls every 100 ms and stops at the first report for AppConfig.funcStaticUrl, the base
        // URL of EventUploadTask, or at the ten-second deadline; either way nothing is asserted.
        while (!reported(server) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        server.stop();
        System.out.println("channel: " + NdAnalytics.getChannel(app));
        System.out.println("CUID: " + NdAnalytics.getCUID(app));
        System.out.println("version: " + NdAnalytics.getVersion());
    }

    /**
     * True once any received report went to the event-upload URL; login reports go to appUseUrl
     * and don't count.
     */
    private static boolean reported(AnalyticsServerStub server) {
        for (AnalyticsServerStub.Report report : server.received()) {
            if (report.url.startsWith(AppConfig.funcStaticUrl)) {
                return true;
            }
        }
        return false;
    }
}
