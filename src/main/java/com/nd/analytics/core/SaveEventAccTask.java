/*
 * Worker task that stores one accumulated-event record, then tries an upload under the send
 * policy. It touches the last tick only when a batch was actually sent.
 */
package com.nd.analytics.core;

final class SaveEventAccTask implements Runnable {
    final Analytics owner;
    
    private SessionStat event;

    public SaveEventAccTask(Analytics owner, SessionStat evt) {
        this.owner = owner;
        this.event = evt;
    }
    
    @Override
    public void run() {
        AnalyticsStore.saveAccumulatedEvent(event);

        if (owner.flushBySendPolicy()) {
            AnalyticsConfig.touchLastTick();
        }
    }
}
