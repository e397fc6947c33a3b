// Stand-in for Firebase's FirebaseCrashlytics (firebase-crashlytics): recorded exceptions go to
// the log instead of a crash report server.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String LOG_TAG = FirebaseCrashlytics.class.getName();

    private static FirebaseCrashlytics instance;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void recordException(Throwable throwable) {
        Log.e(LOG_TAG, "recordException", throwable);
    }
}
