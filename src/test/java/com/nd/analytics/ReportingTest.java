/*
 * Checks how data the library has stored is uploaded to the AnalyticsServerStub server at
 * AppConfig.funcStaticUrl and removed from the SQLite tables once it is accepted. Each test may
 * start the server with a chosen login answer built by AnalyticsServerStub.config. It then drives
 * NdAnalytics, waits with idle() for the background work, and compares the decoded reports with
 * the rows still stored.
 */
package com.nd.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.nd.analytics.core.AppConfig;
import com.nd.analytics.stub.AnalyticsServerStub;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;
import java.util.List;

public class ReportingTest extends HostTestBase {

    @Test
    public void storedDataReachesTheServerAndLeavesTheTables() throws Exception {
        // Puts a do-nothing handler in place before the library installs its own. If the library's
        // handler passes a crash on to the previous one, the made-up exception below ends there
        // instead of reaching the test runner.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        startFirstSession();
        NdAnalytics.setUid("user-4");
        NdAnalytics.onEvent(app, 31, "label-31", Collections.singletonMap("k", "v"), "values");
        NdAnalytics.onAccumulatedEvent(app, 32);
        idle();
        // Hands a made-up crash straight to the current default handler, which by now is the
        // library's; its text "boom" must later appear in an errors entry.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("boom"));
        stopSessionAndTimeOut();

        // This start, coming after the timeout, ends the old session and triggers the send.
        // Exactly one funcStaticUrl report must then hold the session, the event, the counter and
        // the crash together.
        NdAnalytics.onStartSession(app);
        idle();

        List<JSONObject> reports = reports(AppConfig.funcStaticUrl);
        assertEquals(1, reports.size());
        JSONObject report = reports.get(0);
        assertEquals("user-4", report.getJSONArray("sessions").getJSONObject(0).getString("uid"));
        JSONObject event = report.getJSONArray("events").getJSONObject(0);
        assertEquals(31, event.getInt("id"));
        assertEquals("user-4", event.getString("uid"));
        // params arrives as the map already turned into JSON text, a string field rather than a
        // nested object.
        assertEquals("{\"k\":\"v\"}", event.getString("params"));
        assertEquals("values", event.getString("extentdata"));
        JSONObject counter = report.getJSONArray("accevents").getJSONObject(0);
        assertEquals(32, counter.getInt("id"));
        assertEquals(1, counter.getInt("acc"));
        assertTrue(report.getJSONArray("errors").getJSONObject(0).getString("log").contains("boom"));
        // Every stored kind, logins included, must be deleted once the server accepts the report.
        for (String table : new String[] { "tab_session", "tab_event", "tab_eventacc", "tab_error", "tab_login" }) {
            assertEquals(table, 0, rows(table).size());
        }
    }

    @Test
    public void fullBatchesAreSentUntilNoneRemains() throws Exception {
        startFirstSession();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("91analytics_v3.db").getPath(), null, 0);
        for (int i = 0; i < 1001; i++) {
            db.execSQL("INSERT INTO tab_event (id, module, millis, session) VALUES (?, 0, ?, 0)",
                    new Object[] { i, System.currentTimeMillis() });
        }
        db.close();

        NdAnalytics.startup(app);
        idle();

        List<JSONObject> reports = reports(AppConfig.funcStaticUrl);
        // Worked case: 1001 rows give a first report of 1000 events (ids 0 to 999) and a second
        // one led by the last row, id 1000. So batches hold at most 1000 rows and are taken in
        // insertion order.
        assertEquals(2, reports.size());
        assertEquals(1000, reports.get(0).getJSONArray("events").length());
        assertEquals(1000, reports.get(1).getJSONArray("events").getJSONObject(0).getInt("id"));
        assertEquals(0, rows("tab_event").size());
    }

    @Test
    public void aWrongAppKeyIsRefusedAndTheDataStaysStored() throws Exception {
        // The stub server refuses a packet signed with any key but its own. So nothing is
        // recorded, and both logins, from onStartSession and startup, stay in tab_login.
        initialize(app, "WRONG_KEY");
        NdAnalytics.onStartSession(app);
        NdAnalytics.startup(app);
        idle();

        assertEquals(0, server.received().size());
        List<ContentValues> logins = rows("tab_login");
        assertEquals(2, logins.size());
        assertEquals(10, (int) logins.get(0).getAsInteger("netmode"));
    }

    @Test
    public void anUnreachableServerLeavesTheLoginStored() {
        // With the server stopped, startFirstSession must not throw, and its login must stay
        // stored.
        server.stop();
        startFirstSession();
        assertEquals(1, rows("tab_login").size());
    }

    @Test
    public void wifiOnlyHoldsDataBackOnAMobileNetwork() throws Exception {
        // The fifth argument switches wifi-only on. On a mobile network the two logins still reach
        // appUseUrl, but the event stays in tab_event.
        startServer(AnalyticsServerStub.config(1, 0, 1440, 7, true, 0));
        setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        startFirstSession();
        NdAnalytics.onEvent(app, 41);
        NdAnalytics.startup(app);
        idle();
        assertEquals(2, reports(AppConfig.appUseUrl).size());
        assertEquals(0, reports(AppConfig.funcStaticUrl).size());
        assertEquals(1, rows("tab_event").size());

        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        // Lifts the once-a-day limit that StartupTest shows holding back a repeated startup login,
        // so this second startup is not stopped by it.
        NdAnalytics.setReportStartupOnlyOnceADay(false);
        NdAnalytics.startup(app);
        idle();
        assertEquals(1, reports(AppConfig.funcStaticUrl).size());
        assertEquals(0, rows("tab_event").size());
    }

    @Test
    public void aSendDelayHoldsEventsBackUntilItHasPassed() throws Exception {
        // The last argument is a one-second send delay, which is kept as 1000 ms (StartupTest
        // shows 90 becoming 90000). The first event must not go out before the delay passes.
        startServer(AnalyticsServerStub.config(1, 0, 1440, 7, false, 1));
        startFirstSession();
        NdAnalytics.onEvent(app, 51);
        idle();
        assertEquals(0, reports(AppConfig.funcStaticUrl).size());

        // 1100 ms passes the 1000 ms delay by 100 ms; the next event then takes both stored events
        // out in one report.
        Thread.sleep(1100);
        NdAnalytics.onEvent(app, 52);
        idle();
        assertEquals(2, reports(AppConfig.funcStaticUrl).get(0).getJSONArray("events").length());
        assertEquals(0, rows("tab_event").size());
    }

    @Test
    public void theStrictPolicySendsOnlyOnceTheIntervalHasPassed() throws Exception {
        // Policy 1 with an interval of 1440 minutes, which is 86,400,000 ms. Event 61 is sent at
        // once, while 62, logged right after, must wait a full interval and stay stored.
        startServer(AnalyticsServerStub.config(1, 1, 1440, 7, false, 0));
        startFirstSession();
        NdAnalytics.onEvent(app, 61);
        NdAnalytics.onEvent(app, 62);
        idle();

        List<JSONObject> reports = reports(AppConfig.funcStaticUrl);
        assertEquals(1, reports.size());
        assertEquals(61, reports.get(0).getJSONArray("events").getJSONObject(0).getInt("id"));
        assertEquals(62, (int) rows("tab_event").get(0).getAsInteger("id"));
    }
}
