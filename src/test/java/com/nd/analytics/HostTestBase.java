/*
 * Shared setup for the Robolectric tests. Before each test it resets the static AppConfig fields,
 * starts a fresh AnalyticsServerStub as the HTTP proxy and reports a connected Wi-Fi network.
 * After each test it quits the library's worker and clears its engine, so the next initialize
 * starts over. The helpers reach the worker Handler through reflection so that idle can run queued
 * work on the spot. They read results back from the library's database file and from the stub's
 * received reports.
 */
package com.nd.analytics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.nd.analytics.core.Analytics;
import com.nd.analytics.core.AppConfig;
import com.nd.analytics.stub.AnalyticsServerStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The host app under Robolectric: a fresh library, the server stand-in behind the proxy setting
 * and a connected Wi-Fi network.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    static final String APP_KEY = "TEST_APP_KEY";
    /**
     * The configuration string the stub starts with, unless a test calls startServer with another.
     */
    static final String DEFAULT_CONFIG = AnalyticsServerStub.config(1, 0, 1440, 7, false, 0);

    protected Application app;
    protected AnalyticsServerStub server;
    /**
     * Kept because starting a session replaces the process-wide default handler with the library's
     * crash handler.
     */
    private Thread.UncaughtExceptionHandler savedHandler;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        // These statics outlive a single test, so each is set back to its default or empty value.
        AppConfig.userId = null;
        AppConfig.paramBuilder = new CustomParamBuilder();
        AppConfig.reportStartupOnEveryCall = false;
        AppConfig.sessionTimeout = NdAnalytics.DEFAULT_CONTINUOUS_SESSION_MILLIS;
        AppConfig.channelId = "";
        startServer(DEFAULT_CONFIG);
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
    }

    @After
    public void stopHost() throws Exception {
        stopLibrary();
        server.stop();
        // Puts back the default handler the library may have replaced.
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
    }

    /** Ends the library as the end of the app's process does; the next initialize builds a new one. */
    protected void stopLibrary() throws Exception {
        Handler worker = worker();
        // worker is null when the test never initialized the library, and then there is nothing to
        // quit.
        if (worker != null) {
            // quitSafely still runs messages that are already due and drops delayed ones.
            worker.getLooper().quitSafely();
        }
        engineField().set(null, null);
    }

    protected void startServer(String config) throws Exception {
        // Stops any earlier stub before its replacement takes over the proxy setting.
        if (server != null) {
            server.stop();
        }
        server = new AnalyticsServerStub(APP_KEY, config);
        int port = server.start(0);
        // The proxy properties send every plain HttpURLConnection to the stub, whatever host the
        // library's URLs name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    protected void setNetwork(int type, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0,
                true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // A device's network names its type; Robolectric's leaves the names null.
        ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        ReflectionHelpers.setField(info, "mSubtypeName", "");
        shadowOf(info).setExtraInfo("internet");
        // Becomes the network ConnectivityManager reports as active, so a test can switch to
        // mobile or to disconnected.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    protected void initialize() {
        initialize(app, APP_KEY);
    }

    protected void initialize(Context context, String appKey) {
        NdAnalyticsSettings settings = new NdAnalyticsSettings();
        // App id 7; the key is a parameter so a test can initialize with a different one.
        settings.setAppId(7);
        settings.setAppKey(appKey);
        NdAnalytics.initialize(context, settings);
    }

    /** Initializes and starts the first session, whose login turns recording on. */
    protected void startFirstSession() {
        initialize();
        NdAnalytics.onStartSession(app);
        // Waits for the login to finish before the test records anything.
        idle();
    }

    /** Stops the session and waits past the shortest session timeout. */
    protected void stopSessionAndTimeOut() throws InterruptedException {
        // Lowers the timeout before stopping, so sleeping 100 ms past it is enough to end the
        // session.
        NdAnalytics.setContinuousSessionMillis(NdAnalytics.MIN_CONTINUOUS_SESSION_MILLIS);
        NdAnalytics.onStopSession(app);
        Thread.sleep(NdAnalytics.MIN_CONTINUOUS_SESSION_MILLIS + 100);
    }

    /** Waits until the library's worker thread has run every task posted so far. */
    protected void idle() {
        // Needs an initialized library, because worker() returns null without one.
        shadowOf(worker().getLooper()).idle();
    }

    protected List<ContentValues> rows(String table) {
        List<ContentValues> rows = new ArrayList<ContentValues>();
        // Opens the library's database file directly and read-only, not through the library's own
        // helper.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("91analytics_v3.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // Ordering by _id gives insertion order, which the tests rely on when they index rows.
        Cursor cursor = db.rawQuery("SELECT * FROM " + table + " ORDER BY _id", null);
        while (cursor.moveToNext()) {
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, row);
            rows.add(row);
        }
        cursor.close();
        db.close();
        return rows;
    }

    /** The decoded bodies of the reports that reached the stand-in at the given URL. */
    protected List<JSONObject> reports(String url) throws Exception {
        List<JSONObject> bodies = new ArrayList<JSONObject>();
        for (AnalyticsServerStub.Report report : server.received()) {
            // A prefix match, so a URL with anything appended after the base still counts.
            if (report.url.startsWith(url)) {
                // report.body holds the report's JSON text.
                bodies.add(new JSONObject(report.body));
            }
        }
        return bodies;
    }

    private static Field engineField() throws Exception {
        // engine is a private static field of NdAnalytics, read and cleared through reflection.
        Field field = NdAnalytics.class.getDeclaredField("engine");
        field.setAccessible(true);
        return field;
    }

    private static Handler worker() {
        try {
            Analytics engine = (Analytics) engineField().get(null);
            // There is no engine before initialize or after stopLibrary, so null is returned.
            if (engine == null) {
                return null;
            }
            // workHandler is the private Handler through which Analytics posts work to its worker
            // thread.
            Field field = Analytics.class.getDeclaredField("workHandler");
            field.setAccessible(true);
            return (Handler) field.get(engine);
        } catch (Exception e) {
            // Reflection failures come out as an unchecked exception so the helpers needn't
            // declare them.
            throw new IllegalStateException(e);
        }
    }
}
