// Stand-in for the analytics library's field names.
package com.google.analytics.tracking.android;

public class Fields {
    public static final String SCREEN_NAME = "&cd";

    private Fields() {
    }
}
