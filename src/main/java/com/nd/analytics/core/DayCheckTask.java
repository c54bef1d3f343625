/*
 * Worker task that reports a login at most once per successful local day. It compares today's
 * start with owner.lastDayMillis. On a new day, or on every run when reportStartupOnEveryCall is
 * set, it tries to upload a login and stores one locally if the upload fails. After a successful
 * upload it flushes pending data.
 */
package com.nd.analytics.core;

import android.content.Context;

final class DayCheckTask implements Runnable {

    final Analytics owner;

    DayCheckTask(Analytics owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        long dayMillis = Analytics.toDayStart(System.currentTimeMillis());

        boolean sync = false;
        boolean sent = false;

        if (dayMillis != owner.lastDayMillis) {
            sync = true;
        }

        // Reporting on every call forces the login step on every check.
        if (sync || AppConfig.reportStartupOnEveryCall) {
            Context context = AppConfig.appContext;

            // Network type and reinstall state are read before the upload, so the fallback record
            // stores the values from this attempt.
            int networkType = DeviceInfo.getNetworkType();
            boolean reinstall = DeviceInfo.isReinstall();

            if (DeviceInfo.isNetworkConnected()) {
                LoginUploadTask loginTask = new LoginUploadTask(context);
                loginTask.setReinstall(reinstall);

                if (HttpSender.send(loginTask)) {
                    // lastDayMillis moves forward only after a successful upload, so a failed day
                    // is tried again on the next check.
                    owner.lastDayMillis = dayMillis;
                    sent = true;
                }
            }

            if (!sent) {
                // At most one local login record is stored per day, so failed checks that are
                // repeated don't add logins.
                if (owner.lastLoginDayMillis != dayMillis) {
                    if (owner.saveLogin(networkType, reinstall)) {
                        owner.lastLoginDayMillis = dayMillis;
                    }
                }
            }

            if (sent) {
                // Pending data is flushed only after the login upload succeeded; the last tick is
                // touched only if something was sent.
                if (owner.flushAfterLogin()) {
                    AnalyticsConfig.touchLastTick();
                }
            }
        }
    }
}
