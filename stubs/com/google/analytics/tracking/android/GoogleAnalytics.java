// Stand-in for the analytics library's GoogleAnalytics: sends nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    private final Logger mLogger = new Logger();

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * This stub makes a new Tracker on each call, whereas the library gives back the same tracker
     * for a tracking id it has already made.
     */
    public Tracker getTracker(String trackingId) {
        return new Tracker();
    }

    public void setDryRun(boolean dryRun) {
    }

    public void setAppOptOut(boolean optOut) {
    }

    public Logger getLogger() {
        return mLogger;
    }
}
