/*
 * Tests EnhancedThreadPool built with one premade worker: tasks reuse that worker in turn, get can
 * time out while a task runs, and submit returns null after shutdownNow until start is called. The
 * pool field is read directly to find the premade worker.
 */
package com.ly.enhance.threadpool.thread.enhanced;

import com.ly.enhance.threadpool.thread.interfaces.TaskFuture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Deque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeoutException;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

class EnhancedThreadPoolTest {

    private final EnhancedThreadPool pool = new EnhancedThreadPool(new EnhancedThreadFactory(), 1);

    @AfterEach
    void shutdown() {
        pool.shutdownNow();
    }

    /**
     * Runs a task that returns its worker; the task ends only once the caller waits in get, which
     * returns after the stop callback has freed the worker.
     */
    private Thread runOnWorker() throws Exception {
        Thread caller = Thread.currentThread();
        TaskFuture<Thread> future = pool.submit(null, p -> {
            // Spins until the caller is in TIMED_WAITING, the state of a timed get, so the task
            // completes only while a waiter is present.
            while (caller.getState() != Thread.State.TIMED_WAITING) {
                Thread.yield();
            }
            return Thread.currentThread();
        }, null);
        return future.get(10, SECONDS);
    }

    @Test
    void premadeWorkerRunsTasksInTurn() throws Exception {
        // peek returns the idle worker without taking it out of the deque.
        Thread premade = ((EnhancedThread) pool.pool.lockReturn(Deque::peek)).getThread();
        assertSame(premade, runOnWorker());
        assertSame(premade, runOnWorker());
    }

    @Test
    void getTimesOutOnRunningTask() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        TaskFuture<Boolean> future = pool.submit(null, p -> {
            try {
                return release.await(60, SECONDS);
            } catch (InterruptedException e) {
                return false;
            }
        }, null);
        // The task is still blocked on the latch, so a 100 ms get must time out; after release the
        // same future yields true.
        assertThrows(TimeoutException.class, () -> future.get(100, MILLISECONDS));
        release.countDown();
        assertTrue(future.get(10, SECONDS));
    }

    @Test
    void shutdownNowRefusesUntilStart() throws Exception {
        pool.shutdownNow();
        assertNull(pool.submit(null, p -> 1, null));
        pool.start();
        assertNotNull(runOnWorker());
    }
}
