package com.duapps.ad.reward;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds a shared thread pool.
 */
public final class ThreadPoolManager {
    /**
     * Names threads uniquely, in the form "TooboxThread #n".
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        // Atomic, since the pool may create threads concurrently; numbering starts at #1.
        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public final Thread newThread(final Runnable runnable) {
            return new Thread(runnable, "TooboxThread #" + counter.getAndIncrement());
        }
    };

    /**
     * Capacity 200 bounds pending tasks; threads beyond the 5 core start only once it is full.
     * With 50 threads busy and 200 queued, execute throws RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(200);


    /**
     * Shared executor: 5 core threads, at most 50, 1 second keep-alive.
     */
    public ThreadPoolExecutor executor;

    private ThreadPoolManager() {
        // The 1-second keep-alive retires only idle threads above the 5 core ones.
        executor = new ThreadPoolExecutor(5, 50, 1, TimeUnit.SECONDS, workQueue, threadFactory);
    }

    /**
     * Returns the singleton instance, creating it on first use.
     *
     * @return the shared instance
     */
    public static synchronized ThreadPoolManager getInstance() {
        if (instance == null) {
            instance = new ThreadPoolManager();
        }
        return instance;
    }

    /**
     * The singleton instance.
     */
    private static ThreadPoolManager instance;
}
