/*
 * Checks initialization: the settings reach AppConfig, the default crash handler is replaced, and
 * stored error rows older than 30 days are dropped. It also checks that a missing version name
 * still lets the app report, and that bad arguments or a call before initialize are refused.
 */
package com.nd.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;

import com.nd.analytics.core.AppConfig;

import org.junit.Test;

public class SetupTest extends HostTestBase {

    @Test
    public void initializeRegistersCrashHandlerAndTrimsOldRows() throws Exception {
        initialize();
        idle();
        // The library is stopped so that the test can write rows into its database, as an earlier
        // run would have left them, and then initialize again.
        stopLibrary();
        // Rows left from the earlier run: one older than 30 days, one recent.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("91analytics_v3.db").getPath(), null, 0);
        long now = System.currentTimeMillis();
        // 31 days is 31 × 86,400,000 = 2,678,400,000 ms, past the 30-day limit, so only the 'new'
        // row must survive the second initialize.
        db.execSQL("INSERT INTO tab_error (log, millis) VALUES ('old', ?)", new Object[] { now - 31L * 86400000L });
        db.execSQL("INSERT INTO tab_error (log, millis) VALUES ('new', ?)", new Object[] { now });
        db.close();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

        initialize();
        idle();

        assertEquals(7, AppConfig.appId);
        assertEquals(APP_KEY, AppConfig.appKey);
        assertNotSame(before, Thread.getDefaultUncaughtExceptionHandler());
        assertEquals(1, rows("tab_error").size());
        assertEquals("new", rows("tab_error").get(0).getAsString("log"));
    }

    @Test
    public void anAppWithoutVersionNameStartsAndReportsTheDefaultVersion() throws Exception {
        // A null versionName must not stop the start; the login reports "0.0" instead.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = null;
        startFirstSession();

        assertEquals("0.0", reports(AppConfig.appUseUrl).get(0).getString("appversion"));
    }

    @Test
    public void emptyAppKeyAndNullContextAreRefused() {
        try {
            new NdAnalyticsSettings().setAppKey("");
            fail("empty app key accepted");
        } catch (IllegalArgumentException expected) {
        }
        try {
            NdAnalytics.initialize(null, new NdAnalyticsSettings());
            fail("null context accepted");
        } catch (NullPointerException expected) {
        }
        // No initialize has run in this test, so onStartSession must throw a NullPointerException
        // whose message mentions "initialized".
        try {
            NdAnalytics.onStartSession(app);
            fail("session started before initialize");
        } catch (NullPointerException expected) {
            assertTrue(expected.getMessage().contains("initialized"));
        }
    }
}
