package cern.nxcals.common.concurrent;

import java.util.concurrent.locks.Lock;

/**
 * Holds a lock for the scope of a try-with-resources block: acquired on creation, released on close.
 */
public final class AutoCloseableLock implements AutoCloseable {
    private final Lock lock;

    private AutoCloseableLock(Lock lock) {
        this.lock = lock;
        // Locked in the constructor. If lock() throws, no instance exists and nothing is unlocked.
        lock.lock();
    }

    public static AutoCloseableLock getFor(Lock lock) {
        return new AutoCloseableLock(lock);
    }

    @Override
    public void close() {
        // Close on the thread that created this; many Lock implementations refuse an unlock from
        // another thread.
        lock.unlock();
    }
}
