// Stand-in for the host platform's thread pools: each task runs once on a pooled thread; the runner can wait
// until no task is running.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "faf-pool");
        thread.setDaemon(true);
        return thread;
    });

    private static final AtomicInteger RUNNING = new AtomicInteger();

    public static void executeOnce(String name, Runnable task) {
        RUNNING.incrementAndGet();
        POOL.execute(() -> {
            try {
                task.run();
            } finally {
                RUNNING.decrementAndGet();
            }
        });
    }

    /** Waits until no task is running (at most the given time). */
    public static void awaitIdle(long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (RUNNING.get() > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
    }
}
