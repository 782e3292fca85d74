// Stand-in for the host platform's distributed lock: in-process, across threads. A key held by one DLock
// is refused to every other DLock until its holder unlocks it.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {
    private static final Map<String, DLock> HELD = new HashMap<>();

    private final String key;
    private final String description;

    private DLock(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public static DLock create(String key) {
        return new DLock(key, key);
    }

    public static DLock create(String key, String description) {
        return new DLock(key, description);
    }

    public boolean tryLock(long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (HELD) {
            while (true) {
                DLock holder = HELD.get(key);
                if (holder == null || holder == this) {
                    HELD.put(key, this);
                    return true;
                }
                long remain = deadline - System.currentTimeMillis();
                if (remain <= 0) {
                    return false;
                }
                try {
                    HELD.wait(remain);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    public void unlock() {
        synchronized (HELD) {
            if (HELD.get(key) == this) {
                HELD.remove(key);
                HELD.notifyAll();
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }

    public static Map<String, String> getAllLockInfo() {
        synchronized (HELD) {
            Map<String, String> info = new HashMap<>();
            HELD.forEach((key, holder) -> info.put(key, holder.description));
            return info;
        }
    }
}
