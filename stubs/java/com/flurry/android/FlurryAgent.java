/*
 * Stand-in for the Flurry Analytics SDK (FlurryAgent): the real SDK sends sessions and events to
 * the Flurry service, which can't be reached here. Everything it is given is written to the log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Analytics sessions and events.
 */
public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context) {
        Log.i(TAG, "onStartSession " + context.getClass().getName());
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "onEndSession " + context.getClass().getName());
    }

    public static void logEvent(String eventId) {
        Log.i(TAG, "logEvent " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "logEvent " + eventId + " " + (parameters != null ? new TreeMap<>(parameters) : "{}"));
    }

    /**
     * Sets up the agent for an API key.
     */
    public static class Builder {

        private boolean dataSaleOptOut;
        private boolean captureUncaughtExceptions;
        private boolean includeBackgroundSessionsInMetrics;
        private int logLevel = Log.WARN;
        private int performanceMetrics = FlurryPerformance.NONE;

        public Builder withDataSaleOptOut(boolean optOut) {
            dataSaleOptOut = optOut;
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            captureUncaughtExceptions = capture;
            return this;
        }

        public Builder withIncludeBackgroundSessionsInMetrics(boolean include) {
            includeBackgroundSessionsInMetrics = include;
            return this;
        }

        public Builder withLogLevel(int level) {
            logLevel = level;
            return this;
        }

        public Builder withPerformanceMetrics(int metrics) {
            performanceMetrics = metrics;
            return this;
        }

        /**
         * Only logs the settings in this stub. In the real Flurry SDK, build starts the agent with
         * the key, and sessions and events are sent to the Flurry service after that.
         */
        public void build(Context context, String apiKey) {
            Log.i(TAG, "build apiKey=" + apiKey + " dataSaleOptOut=" + dataSaleOptOut
                    + " captureUncaughtExceptions=" + captureUncaughtExceptions
                    + " includeBackgroundSessionsInMetrics=" + includeBackgroundSessionsInMetrics
                    + " logLevel=" + logLevel + " performanceMetrics=" + performanceMetrics);
        }
    }
}
