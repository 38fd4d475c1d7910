/*
 * Tests EnhancedThread directly: a non-forever worker ends after its idle time and then refuses
 * tasks, stop ends a forever worker, a task set before start runs, cancel before start runs the
 * cancel callback, and EnhancedThreadFactory serves a standard executor.
 */
package com.ly.enhance.threadpool.thread.enhanced;

import com.ly.enhance.threadpool.thread.interfaces.TaskFuture;
import com.ly.enhance.threadpool.thread.taskstate.TaskState;
import org.junit.jupiter.api.Test;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

class EnhancedThreadTest {

    @Test
    void idleWorkerEndsUnlessForever() throws Exception {
        // 50 ms idle limit; with false the worker is expected to end when idle instead of waiting
        // forever.
        EnhancedThread thread = new EnhancedThread(50, MILLISECONDS, false);
        thread.start();
        thread.join(10_000);
        assertFalse(thread.isAlive());
        // Once the worker has ended, setTask refuses with null.
        assertNull(thread.setTask(null, p -> 1, null));
    }

    @Test
    void stopEndsForeverWorker() throws Exception {
        EnhancedThread thread = new EnhancedThread();
        thread.start();
        thread.stop();
        thread.join(10_000);
        assertFalse(thread.isAlive());
    }

    @Test
    void unstartedTaskGetIsInterruptibleAndCancelRunsCallback() {
        CountDownLatch cancelled = new CountDownLatch(1);
        TaskFuture<Integer> future = new EnhancedThread().setTask(null, p -> 1, p -> cancelled.countDown());
        // With the flag set, get on a task whose thread never starts must throw
        // InterruptedException instead of blocking forever.
        Thread.currentThread().interrupt();
        assertThrows(InterruptedException.class, future::get);
        // cancel(false) succeeds on the unstarted task, and the callback has already run when
        // cancel returns, as the zero count shows.
        assertTrue(future.cancel(false));
        assertEquals(0, cancelled.getCount());
        assertEquals(TaskState.CANCELLED, future.getState());
        assertThrows(CancellationException.class, future::get);
    }

    @Test
    void taskSetBeforeStartRunsAndCancelAfterFinishChangesNothing() throws Exception {
        EnhancedThread thread = new EnhancedThread();
        CountDownLatch stopped = new CountDownLatch(1);
        TaskFuture<Integer> future = thread.setTask(null, p -> 1, null, null, p -> stopped.countDown());
        thread.start();
        assertTrue(stopped.await(10, SECONDS));
        // Waiting for the stop callback ensures the task finished; cancel(true) then returns false
        // and the state stays NORMAL.
        assertFalse(future.cancel(true));
        assertEquals(TaskState.NORMAL, future.getState());
        assertEquals(1, future.get());
        thread.stop();
    }

    @Test
    void factoryServesExecutors() throws Exception {
        ExecutorService executor = Executors.newFixedThreadPool(2, new EnhancedThreadFactory());
        try {
            // The factory's threads run ordinary Callables submitted through Executors.
            assertEquals(42, executor.submit(() -> 42).get(10, SECONDS));
        } finally {
            executor.shutdownNow();
        }
    }
}
