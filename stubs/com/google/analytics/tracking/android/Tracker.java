// Stand-in for the analytics library's Tracker: accepts fields and hits, sends nothing.
package com.google.analytics.tracking.android;

import java.util.Map;

public class Tracker {
    Tracker() {
    }

    public void set(String key, String value) {
    }

    public void send(Map<String, String> params) {
    }
}
