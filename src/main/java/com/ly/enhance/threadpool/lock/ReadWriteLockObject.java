/*
 * Guards one value with a ReentrantReadWriteLock. Readers run their function under the shared read
 * lock, so several can run at once, while writers run under the exclusive write lock. Each public
 * method hands off to a private executor that takes the lock, applies the function to the value
 * and releases the lock in finally. The Consumer overloads wrap the consumer in a function that
 * returns null. The Interrupted variants acquire with lockInterruptibly, so a thread interrupted
 * while it waits gets InterruptedException instead of blocking on.
 */
package com.ly.enhance.threadpool.lock;

import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Function;

public class ReadWriteLockObject<T> {

    private final ReentrantReadWriteLock lock;
    private final ReentrantReadWriteLock.WriteLock writeLock;
    private final ReentrantReadWriteLock.ReadLock readLock;
    private final T t;

    public ReadWriteLockObject(T t) {
        lock = new ReentrantReadWriteLock();
        writeLock = lock.writeLock();
        readLock = lock.readLock();

        this.t = t;
    }

    public <K> K read(Function<T, K> read) {
        return executeRead(read);
    }

    public <K> K write(Function<T, K> write) {
        return executeWrite(write);
    }

    public void write(Consumer<T> write) {
        executeWrite(t -> {
            write.accept(t);
            return null;
        });
    }

    public <K> K readInterrupted(Function<T, K> read) throws InterruptedException {
        return executeReadInterrupted(read);
    }

    public <K> K writeInterrupted(Function<T, K> write) throws InterruptedException {
        return executeWriteInterrupted(write);
    }

    public void writeInterrupted(Consumer<T> write) throws InterruptedException {
        executeWriteInterrupted(t -> {
            write.accept(t);
            return null;
        });
    }

    /**
     * Unlike LockObject, an exception from the function reaches the caller after the read lock is
     * released; nothing is caught here.
     */
    private <K> K executeRead(Function<T, K> read) {
        try {
            readLock.lock();
            return read.apply(t);
        } finally {
            readLock.unlock();
        }
    }

    private <K> K executeWrite(Function<T, K> write) {
        try {
            writeLock.lock();
            return write.apply(t);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * The lock is taken before the try, so if lockInterruptibly throws, finally does not unlock a
     * lock this thread never acquired.
     */
    private <K> K executeReadInterrupted(Function<T, K> function) throws InterruptedException {
        readLock.lockInterruptibly();
        try {
            return function.apply(t);
        } finally {
            readLock.unlock();
        }
    }

    private <K> K executeWriteInterrupted(Function<T, K> function) throws InterruptedException {
        writeLock.lockInterruptibly();
        try {
            return function.apply(t);
        } finally {
            writeLock.unlock();
        }
    }

}
