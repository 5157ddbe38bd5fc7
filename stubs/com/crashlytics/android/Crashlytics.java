// Stand-in for the crash-report library: reports nothing.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {
    private Crashlytics() {
    }

    public static void start(Context context) {
    }
}
