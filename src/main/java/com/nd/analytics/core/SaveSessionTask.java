/*
 * Worker task that logs a session's bounds to the debug log, stores the session, then tries an
 * upload under the send policy. It touches the last tick only when something was sent.
 */
package com.nd.analytics.core;

final class SaveSessionTask implements Runnable {
    final Analytics owner;
    
    private SessionRecord session;

    public SaveSessionTask(Analytics owner, SessionRecord session) {
        this.owner = owner;
        this.session = session;
    }
    
    @Override
    public void run() {
        DebugLog.debugLog("9Analytics", "Time out session:");
        DebugLog.debugLog("9Analytics", session.beginTimeMillis + " - " + session.endTimeMillis);
        // Storing comes before the flush, so this session can be part of the upload.
        AnalyticsStore.insertSessionRecord(session);

        if (owner.flushBySendPolicy()) {
            AnalyticsConfig.touchLastTick();
        }
    }
}
