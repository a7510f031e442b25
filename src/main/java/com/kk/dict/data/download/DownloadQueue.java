/*
 * Holds one process-wide queue that runs tasks in order on a single thread. It counts the tasks
 * queued or running so that isBusy can report them.
 */
package com.kk.dict.data.download;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Runs package downloads one at a time on a single worker. */
public class DownloadQueue {
    private static final DownloadQueue INSTANCE = new DownloadQueue();

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AtomicInteger tasks = new AtomicInteger();

    public static DownloadQueue getInstance() {
        return INSTANCE;
    }

    public void add(final Runnable task) {
        // The count rises before submission and falls in finally, so a task that throws still
        // lowers it.
        tasks.incrementAndGet();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    tasks.decrementAndGet();
                }
            }
        });
    }

    /** True while any task runs or waits. */
    public boolean isBusy() {
        return tasks.get() > 0;
    }
}
