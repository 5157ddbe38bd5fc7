// Stand-in for the analytics library's MapBuilder: builds the hit as a plain map, sends nothing.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> mMap = new HashMap<String, String>();

    private MapBuilder() {
    }

    public static MapBuilder createAppView() {
        MapBuilder builder = new MapBuilder();
        builder.mMap.put("&t", "appview");
        return builder;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(mMap);
    }
}
