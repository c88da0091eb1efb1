/*
 * Keeps process-wide state that other code reaches through static getters. onCreate stores the
 * instance, builds the session core and the image loader, and registers lifecycle callbacks that
 * track the activity in front. The chat list is a plain public list: addMessage appends to it, and
 * other code can also read or clear it directly. Each static getter except getCurrentActivity goes
 * through the stored instance.
 */
package net.calrinex.support.livelet;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.calrinex.support.livelet.data.ChatMessage;
import net.calrinex.support.livelet.utils.ImageDownloader;

/**
 * Holds the app-wide state: the one session core, the shared chat list, the image loader and the
 * activity last resumed.
 */
public class LiveLetApplication extends Application {
    /**
     * Set in onCreate. getCore and getContext dereference it, so calling them before the
     * Application is created throws a NullPointerException.
     */
    private static LiveLetApplication instance;
    /**
     * Holds only the resumed activity. It is cleared only when that same activity pauses, so a
     * late pause of an earlier activity leaves the newer one in place.
     */
    private static Activity currentActivity;

    public final List<ChatMessage> messages = new ArrayList<>();
    private LiveLetCore core;
    private ImageDownloader imageDownloader;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The core reads the server URL and the package version name from this context while it is
        // being constructed.
        core = new LiveLetCore(this);
        // Built here, on the main thread, since its handler binds to the creating thread's looper.
        imageDownloader = new ImageDownloader();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (currentActivity == activity)
                    currentActivity = null;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static LiveLetApplication getInstance() {
        return instance;
    }

    public static LiveLetCore getCore() {
        return instance.core;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * True when an su binary is present in one of the usual system paths.
     */
    public static boolean hasRootPermission() {
        // Only existence is tested and none of these files is run, so a file named su at any of
        // these paths counts.
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/xbin/su", "/data/local/bin/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists())
                return true;
        }
        return false;
    }

    public void addMessage(ChatMessage message) {
        messages.add(message);
    }

    public ImageDownloader getImageDownloader() {
        return imageDownloader;
    }
}
