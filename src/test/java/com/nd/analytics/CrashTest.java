/*
 * Checks the crash path: the handler installed by the first session writes a tab_error row and
 * hands the exception to the handler that was the default before it.
 */
package com.nd.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class CrashTest extends HostTestBase {

    @Test
    public void anUncaughtExceptionIsStoredAndHandedOn() {
        List<Throwable> handedOn = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler previous = (t, e) -> handedOn.add(e);
        Thread.setDefaultUncaughtExceptionHandler(previous);
        startFirstSession();
        IllegalStateException crash = new IllegalStateException("boom");

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertEquals(1, handedOn.size());
        assertSame(crash, handedOn.get(0));
        // After handing the exception on, the earlier handler is the default again.
        assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
        List<ContentValues> errors = rows("tab_error");
        assertEquals(1, errors.size());
        // The stored log starts with the exception's toString, and the version name comes from the
        // host app.
        assertTrue(errors.get(0).getAsString("log").startsWith("java.lang.IllegalStateException: boom"));
        assertEquals("1.0", errors.get(0).getAsString("versionname"));
    }
}
