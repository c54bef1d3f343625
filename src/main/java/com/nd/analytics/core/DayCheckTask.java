package com.nd.analytics.core;

import android.content.Context;

final class DayCheckTask implements Runnable {

    final Analytics owner;

    DayCheckTask(Analytics owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        long dayMillis = 0;

        long millis = System.currentTimeMillis();
        dayMillis = Analytics.toDayStart(millis);

        boolean sync = false;
        boolean sent = false;

        // The day boundary is in local time. lastDayMillis is updated only on a successful upload,
        // so each check retries until one succeeds.
        if (dayMillis != owner.lastDayMillis) {
            sync = true;
        }

        // Debug mode forces the login step on every check.
        if (sync || AppConfig.debugMode) {
            Context context = AppConfig.appContext;

            int sequence = DeviceInfo.getNetworkType();
            boolean reinstall = DeviceInfo.isFirstInstall();

            if (DeviceInfo.isNetworkConnected()) {
                LoginUploadTask userTask = new LoginUploadTask(context);
                userTask.setReinstall(reinstall);

                if (HttpSender.send(userTask)) {
                    owner.lastDayMillis = dayMillis;
                    sent = true;
                }
            }

            if (!sent) {
                // At most one local login record is stored per day, so failed checks that are
                // repeated don't add logins.
                if (owner.lastLoginDayMillis != dayMillis) {
                    if (owner.saveLogin(sequence, reinstall)) {
                        owner.lastLoginDayMillis = dayMillis;
                    }
                }
            }

            // Pending data is flushed only after the login was sent.
            if (sent) {
                if (owner.flushSession()) {
                    AnalyticsConfig.touchLastTick();
                }
            }
        }
    }
}
