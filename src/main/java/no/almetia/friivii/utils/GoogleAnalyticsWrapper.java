/*
 * Sets up the analytics singleton and one tracker at construction, then hands the tracker out to
 * callers. Opt-out is bound to a boolean in the default shared preferences: it is read once at
 * setup and applied again by a listener each time that key changes.
 */
package no.almetia.friivii.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.Tracker;

public class GoogleAnalyticsWrapper {

    private static final String TRACKING_PREF_KEY = "trackingPreference";
    /**
     * Seconds between automatic dispatches of queued hits.
     */
    private static final int GA_DISPATCH_PERIOD = 30;
    /**
     * False, so hits are actually sent rather than only processed locally.
     */
    private static final boolean GA_IS_DRY_RUN = false;
    private static final Logger.LogLevel GA_LOG_VERBOSITY = Logger.LogLevel.INFO;

    private Tracker tracker;
    private GoogleAnalytics googleAnalytics;
    /**
     * Held here: the preferences hold their listeners only weakly.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener trackingPrefListener;

    public GoogleAnalyticsWrapper(Context ctx) {
        initializeGa(ctx);
    }

    private void initializeGa(final Context ctx) {
        googleAnalytics = GoogleAnalytics.getInstance(ctx);
        tracker = googleAnalytics.getTracker("UA-XXXXXXXX-X");

        GAServiceManager.getInstance().setLocalDispatchPeriod(GA_DISPATCH_PERIOD);
        googleAnalytics.setDryRun(GA_IS_DRY_RUN);
        googleAnalytics.getLogger().setLogLevel(GA_LOG_VERBOSITY);

        // A stored true means opted out; an absent key counts as false, so tracking is on by
        // default.
        SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        // Opt-out follows the stored preference now and whenever it changes.
        googleAnalytics.setAppOptOut(userPrefs.getBoolean(TRACKING_PREF_KEY, false));
        trackingPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Changes to other keys in the same default preferences file also reach this
                // callback and are ignored.
                if (key.equals(TRACKING_PREF_KEY)) {
                    // Looks the singleton up again rather than reading the googleAnalytics field.
                    GoogleAnalytics.getInstance(ctx.getApplicationContext()).setAppOptOut(sharedPreferences.getBoolean(key, false));
                }
            }
        };
        userPrefs.registerOnSharedPreferenceChangeListener(trackingPrefListener);
    }

    /**
     * Returns the tracker created in the constructor; the class never replaces it.
     */
    public Tracker getTracker() {
        return tracker;
    }
}
