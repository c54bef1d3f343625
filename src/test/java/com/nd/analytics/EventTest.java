/*
 * Checks what the event calls store after the first session. tab_event rows get every field, and
 * over-long extensions and values are cut. In tab_eventacc, counted events merge into one row per
 * id, module and label.
 */
package com.nd.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.json.JSONObject;
import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EventTest extends HostTestBase {

    @Test
    public void eventsAreStoredWithEveryField() throws Exception {
        long before = System.currentTimeMillis();
        startFirstSession();
        // Set after the session has started, the uid still reaches events recorded later.
        NdAnalytics.setUid("user-3");
        Map<String, String> extensions = new LinkedHashMap<String, String>();
        // Twelve entries whose keys and values are longer than 20 characters, so both the entry
        // limit and the length limit come into play.
        for (int i = 0; i < 12; i++) {
            extensions.put("key-" + i + "-abcdefghijklmnopqrstuvwxyz", "value-" + i + "-abcdefghijklmnopqrstuvwxyz");
        }
        StringBuilder values = new StringBuilder();
        // Grows to exactly 250 characters, 25 copies, which is more than the 200-character cut.
        while (values.length() < 250) {
            values.append("0123456789");
        }

        NdAnalytics.onEvent(app, 11);
        NdAnalytics.onEvent(app, 12, "label-12");
        NdAnalytics.onEvent(app, 13, "label-13", extensions, values.toString());
        NdAnalytics.onSubModuleEvent(app, 5, 14);
        NdAnalytics.onSubModuleEvent(app, 5, 15, "label-15", null, "v");
        idle();
        long after = System.currentTimeMillis();

        List<ContentValues> events = rows("tab_event");
        assertEquals(5, events.size());
        ContentValues first = events.get(0);
        assertEquals(11, (int) first.getAsInteger("id"));
        assertEquals(0, (int) first.getAsInteger("module"));
        assertEquals("user-3", first.getAsString("uid"));
        assertEquals(10, (int) first.getAsInteger("netmode"));
        long millis = first.getAsLong("millis");
        long session = first.getAsLong("session");
        // The session start comes before the event, and both fall within the test's time window.
        assertTrue(before <= session && session <= millis && millis <= after);
        // An event with no label, extensions or values stores nulls, not empty strings.
        assertNull(first.getAsString("label"));
        assertNull(first.getAsString("params"));
        assertNull(first.getAsString("extentdata"));

        assertEquals("label-12", events.get(1).getAsString("label"));
        ContentValues full = events.get(2);
        JSONObject params = new JSONObject(full.getAsString("params"));
        // Only ten of the twelve entries are kept and key-0 is dropped; key-11 survives with its
        // key and value each cut to 20 characters, as "key-11-abcdefghijklm" shows.
        assertEquals(10, params.length());
        assertFalse(params.has("key-0-abcdefghijklmn"));
        assertEquals("value-11-abcdefghijk", params.getString("key-11-abcdefghijklm"));
        // The values string is cut to its first 200 characters.
        assertEquals(values.substring(0, 200), full.getAsString("extentdata"));
        // onSubModuleEvent takes the module first and the event id second.
        assertEquals(5, (int) events.get(3).getAsInteger("module"));
        assertEquals(14, (int) events.get(3).getAsInteger("id"));
        assertEquals("label-15", events.get(4).getAsString("label"));
        assertEquals("v", events.get(4).getAsString("extentdata"));
    }

    @Test
    public void countedEventsKeepOneRowPerIdModuleLabelAndDay() throws Exception {
        long before = System.currentTimeMillis();
        startFirstSession();
        for (int i = 0; i < 3; i++) {
            // Three identical calls add to one row, giving acc 3.
            NdAnalytics.onAccumulatedEvent(app, 21);
        }
        NdAnalytics.onAccumulatedEvent(app, 21, "a");
        NdAnalytics.onSubModuleAccumulatedEvent(app, 2, 21);
        NdAnalytics.onSubModuleAccumulatedEvent(app, 2, 21, "a");
        NdAnalytics.onSubModuleAccumulatedEvent(app, 2, 21, "a");
        idle();

        List<ContentValues> counters = rows("tab_eventacc");
        assertEquals(4, counters.size());
        // Rows in insertion order: no label in module 0, label "a" in module 0, no label in module
        // 2, and label "a" in module 2 counted twice.
        int[][] expected = { { 21, 0, 3 }, { 21, 0, 1 }, { 21, 2, 1 }, { 21, 2, 2 } };
        // A missing label is stored here as an empty string, unlike tab_event, where it stays
        // null.
        String[] labels = { "", "a", "", "a" };
        for (int i = 0; i < 4; i++) {
            ContentValues row = counters.get(i);
            assertEquals(expected[i][0], (int) row.getAsInteger("id"));
            assertEquals(expected[i][1], (int) row.getAsInteger("module"));
            assertEquals(expected[i][2], (int) row.getAsInteger("acc"));
            assertEquals(labels[i], row.getAsString("label"));
            assertTrue(row.getAsLong("millis") >= before);
        }
    }
}
