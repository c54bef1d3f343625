/*
 * Runnable whose run hands all its work to AnalyticsStore.trimAllTables.
 */
package com.nd.analytics.core;

/**
 * 工作线程上的第一个任务：清理过多或过期的记录
 */
final class InitTask implements Runnable {
    final Analytics owner;

    InitTask(Analytics owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        AnalyticsStore.trimAllTables();
    }
}
