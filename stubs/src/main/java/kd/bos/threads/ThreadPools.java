// Stand-in for the host platform's thread pools: each task runs once on a pooled thread.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPools {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "faf-pool");
        thread.setDaemon(true);
        return thread;
    });

    public static void executeOnce(String name, Runnable task) {
        POOL.execute(task);
    }
}
