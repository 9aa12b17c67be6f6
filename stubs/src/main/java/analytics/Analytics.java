/*
 * Every caller, through getInstance or with, gets one lazily made shared instance, and with
 * ignores its context.
 */
package analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the app's analytics/crash-reporting service (breadcrumb logs, named events and a
 * session start), which no package registry serves. It only writes what it is given to
 * android.util.Log; nothing is collected or sent anywhere.
 */
public class Analytics {

    private static final String TAG = "Analytics";
    private static Analytics instance;

    public static Analytics getInstance() {
        if (instance == null)
            instance = new Analytics();
        return instance;
    }

    public static Analytics with(Context context) {
        return getInstance();
    }

    public void startSession() {
        Log.i(TAG, "Session started");
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void logEvent(String name) {
        Log.i(TAG, "Event: " + name);
    }
}
