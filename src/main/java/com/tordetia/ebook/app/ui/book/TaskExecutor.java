/*
 * A single lazily built pool runs background work on two to four low-priority threads. Every task
 * goes into one unbounded queue, and idle threads exit after thirty seconds.
 */
package com.tordetia.ebook.app.ui.book;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 后台任务的线程池；任务可以在运行中的任务里继续排队。
 */
public class TaskExecutor {

    private static TaskExecutor instance;

    private final ThreadPoolExecutor executor;

    private TaskExecutor() {
        // Clamps the core count to the range 2..4: 8 cores give min(8,4)=4, and 1 core gives
        // max(2,1)=2.
        int threads = Math.max(2, Math.min(Runtime.getRuntime().availableProcessors(), 4));
        // Core and maximum sizes are equal, and the queue has no bound, so the pool never grows
        // past threads and never rejects for lack of room.
        executor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "TaskExecutor-" + count.incrementAndGet());
                // One step below normal priority, so these threads get less scheduling preference
                // than the UI thread.
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            }
        });
        // Lets even core threads die when idle; the next execute creates them again.
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Synchronized so that racing first calls still build one pool.
     */
    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
