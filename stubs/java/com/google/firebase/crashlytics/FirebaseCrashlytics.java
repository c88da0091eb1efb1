// Stand-in for Firebase Crashlytics (a crash-report service, not served by any registry): keeps the log
// lines and the recorded throwables in memory instead of sending them.
package com.google.firebase.crashlytics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public final List<String> lines = new CopyOnWriteArrayList<>();
    public final List<Throwable> exceptions = new CopyOnWriteArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        lines.add(message);
    }

    /**
     * Keeps a null throwable; the real Crashlytics ignores it.
     */
    public void recordException(Throwable throwable) {
        exceptions.add(throwable);
    }
}
