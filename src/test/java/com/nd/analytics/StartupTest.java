/*
 * Checks the login sent to AppConfig.appUseUrl at start-up: its fields, and how the server's
 * config answer is kept in the 91Analytics_Config preferences and reported back as revision. It
 * also covers a login stored while offline and sent later inside a funcStaticUrl report. The last
 * cases are the once-a-day limit on startup logins and a network whose info has no extra info.
 */
package com.nd.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nd.analytics.core.AppConfig;
import com.nd.analytics.stub.AnalyticsServerStub;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class StartupTest extends HostTestBase {

    @Test
    public void firstSessionStartSendsTheLoginAndStoresTheServersConfig() throws Exception {
        // Units as stored: the 60-minute interval becomes 3,600,000 ms (60 × 60,000), and the
        // 90-second delay becomes 90,000 ms.
        startServer(AnalyticsServerStub.config(3, 0, 60, 5, true, 90));
        startFirstSession();

        List<JSONObject> logins = reports(AppConfig.appUseUrl);
        assertEquals(1, logins.size());
        JSONObject login = logins.get(0);
        assertEquals("1.0", login.getString("appversion"));
        assertEquals("asset-channel", login.getString("channel"));
        assertEquals(NdAnalytics.getCUID(app), login.getString("cuid"));
        assertEquals(10, login.getInt("nettype"));
        // The first login reports revision 0 because no config has been stored yet; the login
        // after the restart reports the stored 3.
        assertEquals(0, login.getInt("revision"));
        assertEquals("V2.3", login.getString("version"));
        SharedPreferences config = app.getSharedPreferences("91Analytics_Config", Context.MODE_PRIVATE);
        assertEquals(3, config.getInt("Revision", -1));
        assertEquals(0, config.getInt("SendPolicy", -1));
        assertEquals(3600000L, config.getLong("Interval", -1));
        assertEquals(5, config.getInt("Switch", -1));
        assertEquals(true, config.getBoolean("Wifi", false));
        assertEquals(90000L, config.getLong("SendDelay", -1));

        // The next start of the app keeps the stored config and reports its revision.
        stopLibrary();
        startFirstSession();
        assertEquals(3, reports(AppConfig.appUseUrl).get(1).getInt("revision"));
    }

    @Test
    public void offlineLoginIsStoredAndReportedLater() throws Exception {
        setNetwork(ConnectivityManager.TYPE_WIFI, false);
        NdAnalytics.setUid("user-2");
        startFirstSession();
        assertEquals(1, rows("tab_login").size());
        assertEquals(0, server.received().size());

        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        // Back online, startup sends a fresh login to appUseUrl. The stored login travels inside
        // the funcStaticUrl report's logins array, with the uid set earlier and netmode 1, and its
        // row is then deleted.
        NdAnalytics.startup(app);
        idle();

        assertEquals(1, reports(AppConfig.appUseUrl).size());
        JSONObject stored = reports(AppConfig.funcStaticUrl).get(0).getJSONArray("logins").getJSONObject(0);
        assertEquals("user-2", stored.getString("uid"));
        assertEquals(1, stored.getInt("netmode"));
        assertEquals(0, rows("tab_login").size());
    }

    @Test
    public void startupSendsTheLoginOnceADayUnlessEveryCallIsAskedFor() throws Exception {
        initialize();
        NdAnalytics.startup(app);
        NdAnalytics.startup(app);
        idle();
        assertEquals(1, reports(AppConfig.appUseUrl).size());

        // Under the default limit, two startups in a row give one login. Lifting it lets both
        // further calls send, for 3 in all, and restoring it on the same day sends nothing more.
        NdAnalytics.setReportStartupOnlyOnceADay(false);
        NdAnalytics.startup(app);
        NdAnalytics.startup(app);
        idle();
        assertEquals(3, reports(AppConfig.appUseUrl).size());

        NdAnalytics.setReportStartupOnlyOnceADay(true);
        NdAnalytics.startup(app);
        idle();
        assertEquals(3, reports(AppConfig.appUseUrl).size());
    }

    @Test
    public void theLoginIsSentOnANetworkWithoutExtraInfo() throws Exception {
        setNetwork(ConnectivityManager.TYPE_ETHERNET, true);
        NetworkInfo ethernet = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // Gives the Ethernet network info a type name but null extra info; the login must still be
        // sent and no row kept.
        ReflectionHelpers.setField(ethernet, "mTypeName", "ETHERNET");
        shadowOf(ethernet).setExtraInfo(null);
        startFirstSession();

        assertEquals(1, reports(AppConfig.appUseUrl).size());
        assertEquals(0, rows("tab_login").size());
    }
}
