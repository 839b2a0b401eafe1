/*
 * Singleton event bus: listeners register per integer event id and are invoked either on the
 * caller's thread or on a shared single worker thread. Registration and snapshotting synchronize
 * on the instance, and dispatch iterates a copy, so listeners can be added during delivery. The
 * same worker and main-thread handler also run TaskChain steps, so async events and background
 * steps queue behind each other.
 */
package com.duapps.ad.video2;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public enum EventReporter {
    instance;

    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public ExecutorService executor = Executors.newFixedThreadPool(1);
    private Map<String, Object> extras = new ConcurrentHashMap<>();
    /**
     * One set per event id; the HashSet ignores a listener that is already registered for the same
     * event.
     */
    private SparseArray<HashSet<EventListener>> listeners = new SparseArray<>();

    EventReporter() {
    }

    public final synchronized void addListener(int event, EventListener listener) {
        HashSet<EventListener> set = listeners.get(event);
        if (set == null) {
            set = new HashSet<>();
            listeners.put(event, set);
        }
        set.add(listener);
    }

    private synchronized HashSet<EventListener> copyOf(int event) {
        HashSet<EventListener> set = listeners.get(event);
        // Returns a copy rather than the live set, or null when nothing was ever registered for
        // the event.
        return set == null ? null : new HashSet<>(set);
    }

    public final void notifyListeners(final int event, final String from, final Object extra) {
        HashSet<EventListener> set = copyOf(event);
        if (set == null || set.size() <= 0) {
            return;
        }

        for (EventListener listener : set) {
            // Runs on the calling thread. The boolean each listener returns is ignored, and a
            // thrown exception stops delivery to the remaining listeners.
            listener.onEvent(event, from, extra);
        }
    }

    // 请注意，监听器在后台线程池中回调，不在主线程
    public final void notifyListenersAsync(final int event, final String from, final Object extra) {
        // The snapshot is taken now, so a listener added before the task runs does not receive
        // this event.
        final HashSet<EventListener> set = copyOf(event);
        if (set == null || set.size() <= 0) {
            return;
        }

        executor.execute(new Runnable() {
            public final void run() {
                for (EventListener listener : set) {
                    listener.onEvent(event, from, extra);
                }
            }
        });
    }

    public interface EventListener {
        boolean onEvent(int event, String from, Object extra);
    }

    /**
     * 播放器事件 (1048563 + sid) 的内容
     */
    public static final class EventPayload {
        public Object target;
        public boolean autoPlay;
        public boolean fullscreen;
        public float progress;
        public int duration;
        public int position;
    }

    public static final class EventMessage {
        public boolean sticky;
        public boolean cancelable;
        public int what;
        public int arg1;
        public float progress;
        public Object tag;
        public Object payload;

        public EventMessage(boolean sticky, boolean cancelable, int what, int arg1, float progress, Object payload) {
            this.sticky = sticky;
            this.cancelable = cancelable;
            this.what = what;
            this.arg1 = arg1;
            this.progress = progress;
            this.payload = payload;
        }

        /**
         * This constructor leaves what, arg1 and progress at zero.
         */
        public EventMessage(boolean sticky, boolean cancelable, Object payload) {
            this.sticky = sticky;
            this.cancelable = cancelable;
            this.tag = null;
            this.payload = payload;
        }
    }
}
