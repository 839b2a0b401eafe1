/*
 * Keeps one app-wide record of which activity is currently resumed and passes every activity
 * lifecycle event on to a set of registered listeners. The lifecycleCallback object is the single
 * entry point. Each of its methods first updates foregroundActivity where relevant, then calls the
 * same method on every non-null entry of lifecycleCallbacks. foregroundActivity is set on resume
 * and cleared on pause, so it is non-null only between those two events. The enum's single
 * constant makes the tracker a process-wide singleton.
 */
package com.duapps.ad.reward;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * Track the foreground activity state.
 */
public enum ActivityLifecycleTracker {
    // singleton
    instance;

    final static String TAG = ActivityLifecycleTracker.class.getSimpleName();
    /**
     * A HashSet, so registering the same listener object twice keeps one entry and each event
     * reaches it once; the order of dispatch is not the order of registration.
     */
    private final Set<Application.ActivityLifecycleCallbacks> lifecycleCallbacks = new HashSet<>();
    /**
     * Only read by getInstance here; while it is false, each getInstance call logs an error but
     * still returns the instance.
     */
    static boolean callbacksAvailable = false;
    /**
     * A weak reference, so the tracker does not keep a finished activity from being garbage
     * collected; callers must call get() and handle null, because the activity may already be gone
     * while this field is set.
     */
    public WeakReference<Activity> foregroundActivity = null;
    /**
     * The forwarder whose methods drive both the foreground tracking and the fan-out; registered
     * listeners receive events only through it.
     */
    final Application.ActivityLifecycleCallbacks lifecycleCallback =
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    for (Application.ActivityLifecycleCallbacks callback : lifecycleCallbacks) {
                        if (callback != null) {
                            callback.onActivityCreated(activity, savedInstanceState);
                        }
                    }
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    for (Application.ActivityLifecycleCallbacks callback : lifecycleCallbacks) {
                        if (callback != null) {
                            callback.onActivityStarted(activity);
                        }
                    }
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    // The old reference is cleared before it is replaced, so any code still
                    // holding that WeakReference object (the field is public) sees null rather
                    // than a stale activity.
                    if (foregroundActivity != null) {
                        foregroundActivity.clear();
                        foregroundActivity = null;
                    }
                    foregroundActivity = new WeakReference<>(activity);
                    for (Application.ActivityLifecycleCallbacks callback : lifecycleCallbacks) {
                        if (callback != null) {
                            callback.onActivityResumed(activity);
                        }
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    // After a pause no activity is in the foreground until the next resume, so the
                    // reference is dropped even when the paused activity is not the stored one.
                    if (foregroundActivity != null) {
                        foregroundActivity.clear();
                    }
                    foregroundActivity = null;
                    for (Application.ActivityLifecycleCallbacks callback : lifecycleCallbacks) {
                        if (callback != null) {
                            callback.onActivityPaused(activity);
                        }
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    for (Application.ActivityLifecycleCallbacks callback : lifecycleCallbacks) {
                        if (callback != null) {
                            callback.onActivityStopped(activity);
                        }
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    for (Application.ActivityLifecycleCallbacks callback : lifecycleCallbacks) {
                        if (callback != null) {
                            callback.onActivitySaveInstanceState(activity, outState);
                        }
                    }
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    for (Application.ActivityLifecycleCallbacks callback : lifecycleCallbacks) {
                        if (callback != null) {
                            callback.onActivityDestroyed(activity);
                        }
                    }
                }
            };

    public static ActivityLifecycleTracker getInstance() {
        if (!callbacksAvailable) {
            Log.e(TAG, "no life cycle callbacks available, malfunction of some mediation SDK may be found");
        }
        return instance;
    }

    /**
     * A null argument is stored, but every forwarding loop skips null entries, so a null
     * registration never receives events.
     */
    public final void registerCallbacks(Application.ActivityLifecycleCallbacks callbacks) {
        lifecycleCallbacks.add(callbacks);
    }
}
