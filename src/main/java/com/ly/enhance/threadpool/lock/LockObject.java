/*
 * Wraps one value behind a ReentrantLock, so callers reach it only inside a function that runs
 * while the lock is held. Both public methods go through executeLock, and the consumer form just
 * returns null.
 */
package com.ly.enhance.threadpool.lock;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Function;

public class LockObject<T> {

    private final Lock lock;
    private final T t;

    public LockObject(T t) {
        this.t = t;
        lock = new ReentrantLock();
    }

    public <K> K lockReturn(Function<T, K> function) {
        return executeLock(function);
    }

    public void lock(Consumer<T> consumer) {
        executeLock(t -> {
            consumer.accept(t);
            return null;
        });
    }

    /**
     * Any Exception from the function is printed and turned into a null result, and the lock is
     * released either way.
     */
    private <K> K executeLock(Function<T, K> function) {
        try {
            lock.lock();
            return function.apply(t);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            lock.unlock();
        }
    }

}
