/*
 * Runs submitted Runnables on a fixed thread pool, feeding them through a dedicated Looper thread.
 * Each enqueue appends to a shared list and posts a message. The Looper thread handles messages
 * one at a time, takes a task from the list in the chosen order and hands it to the pool. A
 * semaphore holds enqueue back until the Looper thread has created its Handler. The singleton is
 * built with one worker and LIFO order.
 */
package com.tordetia.ebook.app.ad.xuli;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class TaskDispatcher {

    private static volatile TaskDispatcher instance = null;

    private ExecutorService executor;

    /**
     * Starts at the pool size. Each enqueue releases one permit before posting, and each handled
     * message acquires one after submitting its task.
     */
    private volatile Semaphore workerPermits;

    /**
     * Released once by the Looper thread after handler is set, so a first enqueue that finds no
     * handler blocks until that thread is ready.
     */
    private volatile Semaphore readySignal;

    private LinkedList<Runnable> taskQueue;

    private TaskOrder order = TaskOrder.FIFO;

    private Thread looperThread;

    private Handler handler;

    private TaskDispatcher() {
        readySignal = new Semaphore(0);
        init(1, TaskOrder.LIFO);
    }

    public static TaskDispatcher getInstance() {
        if (null == instance) {
            synchronized (TaskDispatcher.class) {
                if (null == instance) {
                    instance = new TaskDispatcher();
                }
            }
        }
        return instance;
    }

    /**
     * @param numThreads the number of threads inside the thread pool used to
     *                   execute tasks.
     * @param order      either FIFO or LIFO.
     */
    private void init(int numThreads, TaskOrder order) {
        // handleMessage ignores the message contents and removes one task per message. With LIFO
        // the latest pending task goes first: if A, B and C are queued before any message runs, C
        // is submitted first.
        looperThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        executor.execute(dequeueNext());
                        try {
                            workerPermits.acquire();
                        } catch (InterruptedException e) {
                        }
                    }
                };
                readySignal.release();
                Looper.loop();
            }
        };

        looperThread.start();
        executor = Executors.newFixedThreadPool(numThreads);
        workerPermits = new Semaphore(numThreads);
        taskQueue = new LinkedList<>();
        // A null order falls back to LIFO.
        this.order = order == null ? TaskOrder.LIFO : order;
    }

    public synchronized void enqueue(Runnable task) {
        try {
            if (handler == null)
                readySignal.acquire();
        } catch (InterruptedException e) {
        }
        taskQueue.add(task);
        workerPermits.release();
        handler.sendEmptyMessage(16 * 17);
    }

    /**
     * Shares the instance monitor with enqueue, so the Looper thread and callers never change the
     * list at the same time.
     */
    private synchronized Runnable dequeueNext() {
        if (order == TaskOrder.FIFO)
            return taskQueue.removeFirst();
        else if (order == TaskOrder.LIFO)
            return taskQueue.removeLast();
        return null;
    }

    public enum TaskOrder {
        FIFO, LIFO
    }
}
