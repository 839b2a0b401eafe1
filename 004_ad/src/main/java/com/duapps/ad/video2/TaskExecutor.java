/*
 * Shares one lazily created thread pool: the synchronized getInstance builds the single instance,
 * and execute hands runnables to a pool of 4 core threads growing to at most 15.
 */
package com.duapps.ad.video2;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class TaskExecutor {
    private static TaskExecutor sInstance;
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public final Thread newThread(Runnable r) {
            return new Thread(r, "TooboxThread #" + this.threadNumber.getAndIncrement());
        }
    };
    /**
     * Bounded to 120 waiting tasks; threads beyond the 4 core ones start only once this queue is
     * full, and when it is full with 15 threads busy the executor's default policy throws
     * RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> WORK_QUEUE = new LinkedBlockingQueue<>(120);
    /**
     * Threads above the core count end after 1 second idle.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 15, 1L, TimeUnit.SECONDS, WORK_QUEUE, THREAD_FACTORY);

    public static synchronized TaskExecutor getInstance() {
        if (sInstance == null) {
            sInstance = new TaskExecutor();
        }
        return sInstance;
    }

    private TaskExecutor() {
    }

    public final void execute(Runnable command) {
        this.executor.execute(command);
    }
}
