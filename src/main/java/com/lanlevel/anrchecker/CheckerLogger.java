/*
 * Writes messages under one fixed log tag. Info messages are filtered by a minimum level chosen at
 * construction, while errors and thread dumps always go out.
 */
package com.lanlevel.anrchecker;

import android.text.TextUtils;
import android.util.Log;

public class CheckerLogger {
    private static final String TAG = "AnrChecker";
    private final LogLevel mLogLevel;

    public CheckerLogger(LogLevel logLevel) {
        mLogLevel = logLevel;
    }

    public void log(LogLevel level, String message) {
        // Enum order decides this: with the minimum set to Production, Debug messages (ordinal 0)
        // are dropped and Production ones are kept.
        if (level.compareTo(mLogLevel) >= 0) {
            Log.i(TAG, message);
        }
    }

    public void logError(String message) {
        Log.e(TAG, message);
    }

    public void logThreadsState() {
        Thread.getAllStackTraces().forEach((thread, stack) -> logError(thread.getName() + ": "
                + thread.getState() + "\n    at " + TextUtils.join("\n    at ", stack)));
    }
}
