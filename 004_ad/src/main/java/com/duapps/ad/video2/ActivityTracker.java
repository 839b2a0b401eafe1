/*
 * Keeps one process-wide record of the app's activities by registering a single
 * ActivityLifecycleCallbacks on the Application in init. Each lifecycle event updates weak
 * references to the foreground activity and the last created activity. The event is then passed to
 * every non-null listener in lifecycleListeners. init must run once, with any Context, before
 * anything is tracked; getInstance works before that but logs an error.
 */
package com.duapps.ad.video2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public enum ActivityTracker {
    instance;
    static final String logTag = ActivityTracker.class.getSimpleName();
    /**
     * Listeners receive events only while they are in this set. A HashSet gives no dispatch order,
     * and adding the same listener twice keeps one copy.
     */
    public final Set<Application.ActivityLifecycleCallbacks> lifecycleListeners = new HashSet<>();
    /**
     * Static, so the registration guard in init holds for the whole process.
     */
    static boolean initialized = false;
    private WeakReference<Activity> foregroundRef = null;
    public WeakReference<Activity> lastActivityRef = null;

    final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public final void onActivityResumed(Activity activity) {
            if (null != foregroundRef) {
                foregroundRef.clear();
                foregroundRef = null;
            }
            foregroundRef = new WeakReference<Activity>(activity);

            for (Application.ActivityLifecycleCallbacks cb : lifecycleListeners) {
                if (null != cb) {
                    cb.onActivityResumed(activity);
                }
            }
        }

        @Override
        public final void onActivityPaused(Activity activity) {
            // The reference is dropped on any pause, whichever activity paused. Between one
            // activity's pause and the next one's resume, getForegroundActivity returns null.
            if (null != foregroundRef) {
                foregroundRef.clear();
            }
            foregroundRef = null;

            for (Application.ActivityLifecycleCallbacks cb : lifecycleListeners) {
                if (null != cb) {
                    cb.onActivityPaused(activity);
                }
            }
        }

        @Override
        public final void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
            if (null != lastActivityRef) {
                // lastActivityRef is public, so code that kept the old reference object sees null
                // once it is cleared here, not the previously created activity.
                lastActivityRef.clear();
                lastActivityRef = null;
            }
            // Replaced only on creation and left alone on destroy. It may therefore point at a
            // destroyed activity until it is collected or the next activity is created.
            lastActivityRef = new WeakReference<>(activity);

            for (Application.ActivityLifecycleCallbacks cb : lifecycleListeners) {
                if (null != cb) {
                    cb.onActivityCreated(activity, savedInstanceState);
                }
            }
        }

        @Override
        public final void onActivityStarted(Activity activity) {
            for (Application.ActivityLifecycleCallbacks cb : lifecycleListeners) {
                if (null != cb) {
                    cb.onActivityStarted(activity);
                }
            }
        }

        @Override
        public final void onActivityStopped(Activity activity) {
            for (Application.ActivityLifecycleCallbacks cb : lifecycleListeners) {
                if (null != cb) {
                    cb.onActivityStopped(activity);
                }
            }
        }

        @Override
        public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            for (Application.ActivityLifecycleCallbacks cb : lifecycleListeners) {
                if (null != cb) {
                    cb.onActivitySaveInstanceState(activity, outState);
                }
            }
        }

        @Override
        public final void onActivityDestroyed(Activity activity) {
            for (Application.ActivityLifecycleCallbacks cb : lifecycleListeners) {
                if (null != cb) {
                    cb.onActivityDestroyed(activity);
                }
            }
        }
    };

    public static ActivityTracker getInstance() {
        if (!initialized) {
            // Only logs; the instance is still returned, but no events reach listeners until init
            // runs.
            Log.e(logTag, "no life cycle callbacks available, malfunction of some mediation SDK may be found");
        }
        return instance;
    }

    public final void init(Context context) {
        if (!initialized) {
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(lifecycleCallbacks);
            initialized = true;
        }
    }

    final public Activity getForegroundActivity() {
        // Null before the first resume, after a pause, or once the activity has been collected.
        return foregroundRef == null ? null : foregroundRef.get();
    }
}
