/*
 * Checks session boundaries: a stop followed by a start within the timeout resumes the same
 * session. A start after the timeout instead stores the ended session in tab_session with its
 * times and uid.
 */
package com.nd.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.ConnectivityManager;

import com.nd.analytics.core.AppConfig;

import org.junit.Test;

import java.util.List;

public class SessionTest extends HostTestBase {

    @Test
    public void stopKeepsTheSessionAndAStartWithinTheTimeoutResumesIt() throws Exception {
        long before = System.currentTimeMillis();
        startFirstSession();
        long after = System.currentTimeMillis();
        NdAnalytics.onStopSession(app);

        NdAnalytics.onStartSession(app);
        NdAnalytics.onEvent(app, 1);
        idle();

        assertEquals(1, reports(AppConfig.appUseUrl).size());
        long session = rows("tab_event").get(0).getAsLong("session");
        // The event's session column holds the first session's start time in milliseconds, which
        // lies between before and after, so the resumed session kept its id.
        assertTrue(session >= before && session <= after);
        assertEquals(0, rows("tab_session").size());
    }

    @Test
    public void aStartPastTheTimeoutStoresTheEndedSession() throws Exception {
        long before = System.currentTimeMillis();
        startFirstSession();
        NdAnalytics.setUid("user-1");
        stopSessionAndTimeOut();
        long stopped = System.currentTimeMillis();

        // With the network down, the ended session is not uploaded and can be read back from
        // tab_session.
        setNetwork(ConnectivityManager.TYPE_WIFI, false);
        NdAnalytics.onStartSession(app);
        idle();

        List<ContentValues> sessions = rows("tab_session");
        assertEquals(1, sessions.size());
        assertTrue(sessions.get(0).getAsLong("begintime") >= before);
        long end = sessions.get(0).getAsLong("endtime");
        // endtime falls before stopped, so the recorded end is the stop inside
        // stopSessionAndTimeOut, not the later start.
        assertTrue(end > sessions.get(0).getAsLong("begintime") && end < stopped);
        assertEquals("user-1", sessions.get(0).getAsString("uid"));
    }
}
