/*
 * Drives the analytics library through one activity's lifecycle. onCreate configures the library,
 * initializes it and reports startup. onResume opens a session and records a plain event, an
 * accumulated event and a sub-module event. onPause closes the session. The custom parameters and
 * settings are all given before initialize runs.
 */
package com.nd.analytics.example;

import android.app.Activity;
import android.os.Bundle;

import com.nd.analytics.CustomParamBuilder;
import com.nd.analytics.NdAnalytics;
import com.nd.analytics.NdAnalyticsSettings;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The library's example: an app that reports its sessions, events and startup.
 */
public class ExampleActivity extends Activity {
    static final int APP_ID = 1001;
    static final String APP_KEY = "EXAMPLE_APP_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NdAnalyticsSettings settings = new NdAnalyticsSettings();
        settings.setAppId(APP_ID);
        settings.setAppKey(APP_KEY);
        NdAnalytics.setCustomParamBuilder(new CustomParamBuilder().setChannel("example-channel")
                .setModel("example-model").setPlatformType(CustomParamBuilder.PLATFORM_PHONE));
        NdAnalytics.initialize(this, settings);
        NdAnalytics.setUid("example-user");
        // Uses the shortest session timeout, so a return after a short pause counts as a new
        // session; ExampleHost sleeps just past it.
        NdAnalytics.setContinuousSessionMillis(NdAnalytics.MIN_CONTINUOUS_SESSION_MILLIS);
        NdAnalytics.startup(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NdAnalytics.onStartSession(this);

        Map<String, String> extensions = new LinkedHashMap<String, String>();
        extensions.put("screen", "main");
        extensions.put("from", "launcher");
        // Event id 1 with label "open". The LinkedHashMap keeps the extensions in insertion order,
        // and "1,2,3" is the values string; EventTest shows that only ten extensions and 200 value
        // characters are kept.
        NdAnalytics.onEvent(this, 1, "open", extensions, "1,2,3");
        NdAnalytics.onAccumulatedEvent(this, 2, "resume");
        // Module 10 comes first and event id 3 second, the same argument order EventTest uses.
        NdAnalytics.onSubModuleEvent(this, 10, 3);
    }

    @Override
    protected void onPause() {
        NdAnalytics.onStopSession(this);
        super.onPause();
    }
}
