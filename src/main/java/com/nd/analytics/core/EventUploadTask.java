/*
 * Builds one upload of everything AnalyticsStore has cached and, once the server accepts it,
 * deletes what was sent. buildBody loads five batches into fields and turns them into a single
 * JSON body. onReceived later deletes each type's rows through its batch's lastId, so it depends
 * on buildBody having run on the same instance. isLastBatch then tells the caller whether another
 * upload should follow.
 */
package com.nd.analytics.core;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * 上报一批缓存的会话、事件、累计事件、崩溃与启动记录；服务器接受后删除已发送的记录
 */
public class EventUploadTask extends BaseRequest {
    /**
     * Action code written into the packet header; the login report uses 1.
     */
    static final int ACTION_UPLOAD = 2;

    private Batch<SessionRecord> sessions;
    private Batch<EventRecord> events;
    private Batch<SessionStat> accumulated;
    private Batch<CrashRecord> errors;
    private Batch<LoginRecord> logins;

    public EventUploadTask(Context context) {
        super(context);
        baseUrl = AppConfig.funcStaticUrl;
        action = ACTION_UPLOAD;
        // Shares LoginUploadTask's protocol version number.
        protocolVersion = LoginUploadTask.PROTOCOL_VERSION;
    }

    /**
     * @return 报文；没有任何记录时返回null
     */
    @Override
    protected String buildBody() {
        sessions = AnalyticsStore.loadSessionRecords();
        events = AnalyticsStore.loadEventRecords();
        accumulated = AnalyticsStore.loadAccumulatedEvents();
        errors = AnalyticsStore.loadErrorRecords();
        logins = AnalyticsStore.loadLoginRecords();
        // When all five batches are empty there is nothing to send, and the null body says so.
        if (items(sessions).isEmpty() && items(events).isEmpty() && items(accumulated).isEmpty()
                && items(errors).isEmpty() && items(logins).isEmpty()) {
            return null;
        }
        try {
            JSONArray sessionArray = new JSONArray();
            for (SessionRecord r : items(sessions)) {
                sessionArray.put(new JSONObject().put("begintime", r.beginTimeMillis).put("endtime", r.endTimeMillis)
                        .put("uid", r.uid));
            }
            JSONArray eventArray = new JSONArray();
            for (EventRecord r : items(events)) {
                // The server's field names differ from the record's: valuesList goes out as
                // "extentdata", and "session" is the start time of the session the event belongs
                // to.
                eventArray.put(new JSONObject().put("id", r.eventId).put("module", r.moduleId).put("uid", r.uid)
                        .put("netmode", r.netMode).put("millis", r.timeMillis).put("session", r.sessionStartMillis)
                        .put("label", r.label).put("params", r.params).put("extentdata", r.valuesList));
            }
            JSONArray accArray = new JSONArray();
            for (SessionStat r : items(accumulated)) {
                // One row per counted event: firstTime goes out as "millis" and the count total as
                // "acc".
                accArray.put(new JSONObject().put("id", r.eventId).put("module", r.moduleId).put("label", r.label)
                        .put("millis", r.firstTime).put("acc", r.total));
            }
            JSONArray errorArray = new JSONArray();
            for (CrashRecord r : items(errors)) {
                errorArray.put(new JSONObject().put("log", r.log).put("millis", r.timeMillis)
                        .put("versionname", r.versionName));
            }
            JSONArray loginArray = new JSONArray();
            for (LoginRecord r : items(logins)) {
                // The reinstall flag is sent under the name "recall".
                loginArray.put(new JSONObject().put("millis", r.timeMillis).put("uid", r.uid).put("netmode", r.netMode)
                        .put("recall", r.reinstall));
            }
            return new JSONObject().put("sessions", sessionArray).put("events", eventArray)
                    .put("accevents", accArray).put("errors", errorArray).put("logins", loginArray).toString();
        } catch (JSONException e) {
            // A JSON failure drops the whole body, so no report is built and the stored rows stay
            // in place.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onReceived(String responseData) {
        // Deletes the rows of each batch that buildBody loaded, located by that batch's lastId.
        AnalyticsStore.deleteSessionRecords(sessions.lastId);
        AnalyticsStore.deleteEventRecords(events.lastId);
        AnalyticsStore.deleteAccumulatedEvents(accumulated.lastId);
        AnalyticsStore.deleteErrorRecords(errors.lastId);
        AnalyticsStore.deleteLoginRecords(logins.lastId);
    }

    /**
     * @return 本批之后不再有剩余记录（没有一类记录装满一批）时返回true
     */
    public boolean isLastBatch() {
        // A batch that reached its limit may have left rows behind, so this is the last batch only
        // when every type came back short. For example, exactly MAX_SESSION_EVENT_ROWS events
        // loaded means another upload may be needed, while one fewer means none is. Crash records
        // use their own limit, MAX_ERROR_ROWS.
        return items(sessions).size() < AnalyticsStore.MAX_SESSION_EVENT_ROWS
                && items(events).size() < AnalyticsStore.MAX_SESSION_EVENT_ROWS
                && items(accumulated).size() < AnalyticsStore.MAX_SESSION_EVENT_ROWS
                && items(errors).size() < AnalyticsStore.MAX_ERROR_ROWS
                && items(logins).size() < AnalyticsStore.MAX_SESSION_EVENT_ROWS;
    }

    /**
     * A failed load leaves the batch without items.
     */
    private static <T> List<T> items(Batch<T> batch) {
        return batch.items == null ? Collections.<T>emptyList() : batch.items;
    }
}
