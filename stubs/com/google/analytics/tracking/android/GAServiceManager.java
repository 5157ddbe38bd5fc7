// Stand-in for the analytics library's GAServiceManager: dispatches nothing.
package com.google.analytics.tracking.android;

public class GAServiceManager {
    private static final GAServiceManager INSTANCE = new GAServiceManager();

    private GAServiceManager() {
    }

    public static GAServiceManager getInstance() {
        return INSTANCE;
    }

    public void setLocalDispatchPeriod(int seconds) {
    }
}
