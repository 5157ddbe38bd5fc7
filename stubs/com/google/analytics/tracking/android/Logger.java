// Stand-in for the analytics library's Logger: logs nothing.
package com.google.analytics.tracking.android;

public class Logger {
    public enum LogLevel {
        INFO
    }

    Logger() {
    }

    public void setLogLevel(LogLevel level) {
    }
}
