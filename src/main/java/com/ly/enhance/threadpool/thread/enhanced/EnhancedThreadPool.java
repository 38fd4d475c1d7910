/*
 * Runs tasks on reusable TaskThread workers, keeping idle ones in a deque and busy ones in a set,
 * each guarded by its own LockObject. submit takes a live idle thread or makes one from the
 * factory, records it as active, and hands it the task with cancel and stop callbacks. Those
 * callbacks move the thread from the active set back to the head of the deque. The stop flag gates
 * submit, and shutdown cancels the active threads' tasks, stops every thread and empties both
 * collections.
 */
package com.ly.enhance.threadpool.thread.enhanced;

import com.ly.enhance.threadpool.callback.CancelHandler;
import com.ly.enhance.threadpool.callback.ExceptHandler;
import com.ly.enhance.threadpool.callback.RunHandler;
import com.ly.enhance.threadpool.callback.StopHandler;
import com.ly.enhance.threadpool.lock.LockObject;
import com.ly.enhance.threadpool.thread.interfaces.TaskFuture;
import com.ly.enhance.threadpool.thread.interfaces.TaskThread;
import com.ly.enhance.threadpool.thread.interfaces.TaskThreadFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class EnhancedThreadPool {
    protected final TaskThreadFactory factory;
    protected final LockObject<Set<TaskThread>> active = new LockObject<>(new HashSet<>());
    protected final LockObject<Deque<TaskThread>> pool = new LockObject<>(new LinkedList<>());
    /**
     * Volatile because submit reads it without holding the monitor that start and shutdownHelper
     * take.
     */
    protected volatile boolean stop;

    public EnhancedThreadPool(TaskThreadFactory factory, int initNum) {
        this.factory = factory;
        this.pool.lock(deque -> {
            for (int i = 0; i < initNum; i++) {
                TaskThread taskThread = this.factory.newThread();
                if (taskThread != null) {
                    // Started here, as submit discards a pooled thread that is not alive.
                    taskThread.start();
                    deque.offer(taskThread);
                }
            }
        });
        this.stop = false;
    }

    public synchronized void start() {
        this.stop = false;
    }

    public <T> TaskFuture<T> submit(Map<Object, Object> params, RunHandler<T> runnable, CancelHandler cancelHandler) {
        return submit(params, runnable, cancelHandler, null, null);
    }

    public <T> TaskFuture<T> submit(Map<Object, Object> params, RunHandler<T> runnable, CancelHandler cancelHandler,
    ExceptHandler exceptHandler, StopHandler stopHandler) {
        if (!this.stop) {
            TaskThread thread;
            // reuse a pooled thread, discarding any that are no longer alive
            do {
                // poll takes from the head, where push returns freed threads, so the most recently
                // freed thread is reused first.
                thread = pool.lockReturn(Deque::poll);
            } while (thread != null && !thread.isAlive());
            if (thread == null) {
                thread = factory.newThread();
            }
            // A pooled thread that passed the loop is already alive, so only a thread newly made
            // by the factory is started here.
            if (!thread.isAlive()) {
                thread.start();
            }
            // An effectively final copy is needed because the callbacks below capture the thread,
            // while the local thread was reassigned in the loop.
            TaskThread finalThread = thread;
            active.lock(set -> set.add(finalThread));
            TaskFuture<T> future = thread.setTask(params, runnable, param -> {
                if (cancelHandler != null) {
                    cancelHandler.accept(param);
                }
                active.lock(set -> set.remove(finalThread));
                pool.lock(deque -> deque.push(finalThread));
            }, exceptHandler, param -> {
                if (stopHandler != null) {
                    stopHandler.accept(param);
                }
                active.lock(set -> set.remove(finalThread));
                pool.lock(deque -> deque.push(finalThread));
            });
            if (future == null) {
                // The thread ended idle after the alive check, so another one takes the task.
                active.lock(set -> set.remove(finalThread));
                // The retry rechecks stop, so a shutdown begun in the meantime makes it return
                // null.
                return submit(params, runnable, cancelHandler, exceptHandler, stopHandler);
            }
            return future;
        }
        // Once the pool is stopped, callers get null instead of a future.
        return null;
    }

    public void shutdown() {
        shutdownHelper(false);
    }

    public void shutdownNow() {
        shutdownHelper(true);
    }

    private synchronized void shutdownHelper(boolean mayInterruptIfRunning) {
        this.stop = true;
        // Copying under the lock lets the loop run while cancel callbacks remove threads from the
        // set.
        List<TaskThread> threads = active.lockReturn(ArrayList::new);
        for (TaskThread taskThread : threads) {
            TaskFuture<Object> future = taskThread.getFuture();
            if (future != null) {
                future.cancel(mayInterruptIfRunning);
                try {
                    // A zero timeout returns only if the task has already finished, and every
                    // failure, including the resulting timeout, is ignored.
                    future.get(0, TimeUnit.MINUTES);
                } catch (InterruptedException | ExecutionException | TimeoutException | CancellationException e) {
                    // ignore
                }
            }
        }
        // Threads are stopped only after every active task has been asked to cancel.
        for (TaskThread taskThread : threads) {
            if (taskThread.isAlive()) {
                taskThread.stop();
            }
        }
        // Taken after the cancels, so threads that cancel or stop callbacks have already pushed
        // back are stopped too.
        List<TaskThread> taskThreadDeque = pool.lockReturn(ArrayList::new);
        for (TaskThread taskThread : taskThreadDeque) {
            if (taskThread.isAlive()) {
                taskThread.stop();
            }
        }
        // Both collections are emptied, so after a later start, submit creates fresh threads from
        // the factory.
        active.lock(Set::clear);
        pool.lock(Collection::clear);
    }
}
