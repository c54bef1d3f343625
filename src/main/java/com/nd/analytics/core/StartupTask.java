/*
 * Worker task for app startup. It tries to upload a login record when connected. If that succeeds
 * it flushes pending data; otherwise it stores the login locally. Unlike DayCheckTask, it keeps no
 * per-day state.
 */
package com.nd.analytics.core;

import android.content.Context;
import android.util.Log;

final class StartupTask implements Runnable {
    final Analytics owner;

    StartupTask(Analytics owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Context context = AppConfig.appContext;

        Log.d("9Analytics", context.getPackageName() + ": startup.");

        int networkType = DeviceInfo.getNetworkType();
        boolean reinstall = DeviceInfo.isReinstall();
        if (DeviceInfo.isNetworkConnected()) {
            LoginUploadTask loginTask = new LoginUploadTask(AppConfig.appContext);
            loginTask.setReinstall(reinstall);
            if (HttpSender.send(loginTask)) {
                if (owner.flushAfterLogin()) {
                    AnalyticsConfig.touchLastTick();
                }
                // After a successful upload, returning here skips the local login record.
                return;
            }
        }

        // Reached when offline or when the upload failed. No per-day guard applies, so each such
        // startup stores another login.
        owner.saveLogin(networkType, reinstall);
    }
}
