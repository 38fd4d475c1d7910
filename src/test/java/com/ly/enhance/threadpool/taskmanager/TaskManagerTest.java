/*
 * Drives TaskManager through named tasks whose body, block, signals started and then waits on
 * release before summing a and b from the shared param map. Tests check the result, which
 * callbacks receive the map, that a name is reusable after its task ends, that duplicate names
 * share one future, and the behaviour of cancel, exceptions, shutdown and destroy. After each
 * test, destroy counts release down first, so no blocked body keeps a worker waiting.
 */
package com.ly.enhance.threadpool.taskmanager;

import com.ly.enhance.threadpool.thread.interfaces.TaskFuture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

class TaskManagerTest {

    private final TaskManager manager = TaskManager.newInstance();
    /**
     * assertSame checks compare the callbacks' argument against this instance; 20 + 22 gives the
     * expected 42.
     */
    private final Map<Object, Object> param = new HashMap<>(Map.of("a", 20, "b", 22));
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);

    @AfterEach
    void destroy() {
        // Released before destroy so a body still inside block can finish instead of waiting out
        // its 60 seconds.
        release.countDown();
        manager.destroy();
    }

    /**
     * Task body: waits for release, then sums the param map.
     */
    private Integer block(Map<Object, Object> p) {
        started.countDown();
        try {
            release.await(60, SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return (Integer) p.get("a") + (Integer) p.get("b");
    }

    /**
     * Calls get on a new thread and returns once that thread waits in it.
     */
    private static FutureTask<Object> waitOn(Future<?> future) throws InterruptedException {
        FutureTask<Object> waiter = new FutureTask<>(future::get);
        Thread thread = new Thread(waiter);
        thread.start();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        // Polls for up to ten seconds until the thread parks in WAITING, the state of an untimed
        // get, and returns even if the deadline passes.
        while (thread.getState() != Thread.State.WAITING && System.nanoTime() < deadline) {
            Thread.sleep(5);
        }
        return waiter;
    }

    /**
     * Shows a name was released: it must not be alive, and a new task under it must actually run
     * its own body.
     */
    private void assertNameFree(String name) throws InterruptedException {
        assertFalse(manager.isAlive(name));
        CountDownLatch ran = new CountDownLatch(1);
        manager.submit(name, param, p -> {
            ran.countDown();
            return null;
        }, null);
        assertTrue(ran.await(10, SECONDS));
    }

    @Test
    void submitComputesFromParamAndFreesName() throws Exception {
        AtomicReference<Map<Object, Object>> stopped = new AtomicReference<>();
        TaskFuture<Integer> future = manager.submit("job", param, this::block, null, null, stopped::set);
        // The waiter is already inside get before release, so this checks that completion wakes a
        // waiting get.
        FutureTask<Object> waiter = waitOn(future);
        release.countDown();
        assertEquals(42, waiter.get(10, SECONDS));
        assertEquals(42, future.get());
        // The stop callback receives the very map passed to submit.
        assertSame(param, stopped.get());
        assertNameFree("job");
    }

    @Test
    void sameNameWhileRunningSharesFutureAndWakesEveryWaiter() throws Exception {
        TaskFuture<?> first = manager.submit("job", param, this::block, null);
        assertTrue(started.await(10, SECONDS));
        AtomicBoolean secondRan = new AtomicBoolean();
        TaskFuture<?> second = manager.submit("job", param, p -> {
            secondRan.set(true);
            return 0;
        }, null);
        // A second submit under a running name returns the first future, and its own body never
        // runs, as the check on secondRan below confirms.
        assertSame(first, second);
        assertTrue(manager.isAlive("job"));
        // Two separate waiters on one future must both be woken by the single completion.
        FutureTask<Object> one = waitOn(first);
        FutureTask<Object> two = waitOn(first);
        release.countDown();
        assertEquals(42, one.get(10, SECONDS));
        assertEquals(42, two.get(10, SECONDS));
        assertFalse(secondRan.get());
    }

    @Test
    void cancelByNameRunsCancelCallbackAndFreesName() throws Exception {
        AtomicReference<Map<Object, Object>> cancelled = new AtomicReference<>();
        TaskFuture<?> future = manager.submit("job", param, this::block, cancelled::set);
        assertTrue(started.await(10, SECONDS));
        FutureTask<Object> waiter = waitOn(future);
        // The waiter's get fails with ExecutionException because FutureTask wraps the
        // CancellationException thrown inside it.
        assertTrue(manager.cancel("job"));
        assertInstanceOf(CancellationException.class,
                assertThrows(ExecutionException.class, () -> waiter.get(10, SECONDS)).getCause());
        assertThrows(CancellationException.class, future::get);
        assertSame(param, cancelled.get());
        assertNameFree("job");
    }

    @Test
    void throwingTaskAndHandlerStillReachStopAndGet() throws Exception {
        IllegalStateException boom = new IllegalStateException("boom");
        AtomicReference<Map<Object, Object>> excepted = new AtomicReference<>();
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        AtomicReference<Map<Object, Object>> stopped = new AtomicReference<>();
        TaskFuture<Integer> future = manager.submit("job", param, p -> {
            block(p);
            throw boom;
        }, null, (p, e) -> {
            excepted.set(p);
            thrown.set(e);
            throw new IllegalArgumentException("handler fails too");
        }, stopped::set);
        FutureTask<Object> waiter = waitOn(future);
        release.countDown();
        assertThrows(ExecutionException.class, () -> waiter.get(10, SECONDS));
        assertSame(param, excepted.get());
        assertSame(boom, thrown.get());
        assertSame(param, stopped.get());
        assertTrue(future.isException());
        // get wraps the body's exception, boom, not the handler's.
        assertSame(boom, assertThrows(ExecutionException.class, future::get).getCause());
    }

    @Test
    void shutdownWaitsForRunningTaskThenRefuses() throws Exception {
        manager.submit("job", param, this::block, null);
        assertTrue(started.await(10, SECONDS));
        Thread shutdown = new Thread(manager::shutdown);
        shutdown.start();
        // After 1.5 seconds shutdown must still be waiting, because the task holds until release.
        shutdown.join(1500);
        assertTrue(shutdown.isAlive());
        release.countDown();
        shutdown.join(10_000);
        assertFalse(shutdown.isAlive());
        // Once shutdown returns, submit is refused with null.
        assertNull(manager.submit("next", param, p -> 1, null));
    }

    @Test
    void destroyCancelsRunningTask() throws Exception {
        TaskFuture<?> future = manager.submit("job", param, this::block, null);
        assertTrue(started.await(10, SECONDS));
        manager.destroy();
        // destroy is expected to cancel the running task's future rather than wait for it.
        assertThrows(CancellationException.class, () -> future.get(10, SECONDS));
    }
}
