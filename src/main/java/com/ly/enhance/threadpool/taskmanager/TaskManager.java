/*
 * Keeps one future per task name on an EnhancedThreadPool, in a concurrent map that is itself
 * wrapped in a LockObject. submit registers the pool's future under the map lock and wraps the
 * cancel and stop callbacks so that they also remove the name's entry, which lets the name be used
 * again. cancel and isAlive look futures up by name. shutdown shuts the pool down only once the
 * map is empty, while destroy shuts it down at once and clears the map.
 */
package com.ly.enhance.threadpool.taskmanager;

import com.ly.enhance.threadpool.callback.CancelHandler;
import com.ly.enhance.threadpool.callback.ExceptHandler;
import com.ly.enhance.threadpool.callback.RunHandler;
import com.ly.enhance.threadpool.callback.StopHandler;
import com.ly.enhance.threadpool.lock.LockObject;
import com.ly.enhance.threadpool.thread.enhanced.EnhancedThreadFactory;
import com.ly.enhance.threadpool.thread.enhanced.EnhancedThreadPool;
import com.ly.enhance.threadpool.thread.interfaces.TaskFuture;
import com.ly.enhance.threadpool.util.RetryUtil;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PreDestroy;

public class TaskManager implements IManager<TaskFuture<?>> {


    protected final EnhancedThreadPool threadPool;
    private final LockObject<Map<Object, TaskFuture<?>>> futureMap;

    public TaskManager(EnhancedThreadPool threadPool) {
        futureMap = new LockObject<>(new ConcurrentHashMap<>());
        this.threadPool = threadPool;
    }

    public static TaskManager newInstance() {
        return new TaskManager(new EnhancedThreadPool(new EnhancedThreadFactory(), Runtime.getRuntime().availableProcessors()));
    }

    public void start() {
        threadPool.start();
    }

    @Override
    public <T> TaskFuture<T> submit(Serializable name, Map<Object, Object> params, RunHandler<T> runnable, CancelHandler cancelHandler,
                                    ExceptHandler exceptHandler, StopHandler stopHandler) {
        if (runnable != null) {
            // compute runs inside the LockObject lock, so two submits with the same name cannot
            // both create a task. Example: calling submit("a") a second time while the first entry
            // is still present returns the first future, and the second runnable is never handed
            // to the pool.
            return (TaskFuture<T>) futureMap.lockReturn(map ->
                    map.compute(name,
                            (k, v) ->
                                    v != null
                                            ? v
                                            : threadPool.submit(params, runnable,
                                            s -> {
                                                // Each wrapper runs the caller's handler first and
                                                // then drops the entry. The removal bypasses the
                                                // LockObject lock, relying on the map being a
                                                // ConcurrentHashMap.
                                                if (cancelHandler != null) cancelHandler.accept(s);
                                                map.remove(name);
                                            }
                                            , exceptHandler
                                            , s -> {
                                                if (stopHandler != null) stopHandler.accept(s);
                                                map.remove(name);
                                            })));
        }
        // A null runnable registers nothing and gets null back.
        return null;
    }


    @Override
    public boolean cancel(String name) {
        return futureMap.lockReturn(map -> {
            // A name with no entry counts as already cancelled; the method returns true in every
            // case, so the result does not tell whether a task was stopped.
            if (!map.containsKey(name)) return true;
            TaskFuture<?> future = map.get(name);
            if (future != null) {
                future.cancel(true);
            }
            return true;
        });
    }

    @Override
    public boolean isAlive(String name) {
        return futureMap.lockReturn(map -> {
            // One read, as a finished task removes its entry without the map lock.
            TaskFuture<?> future = map.get(name);
            return future != null && !future.isDone();
        });
    }

    @Override
    public void shutdown() {
        // The polled function shuts the pool down and returns true only when no task entry is
        // left; while tasks remain it returns false and leaves the pool running.
        RetryUtil.loop(1000L, () -> false,
                () -> futureMap.lockReturn(map -> {
                    if (map.isEmpty()) {
                        threadPool.shutdown();
                        return true;
                    }
                    return false;
                }));
    }

    @PreDestroy
    @Override
    public void destroy() {
        // shutdownNow and clear run under the map lock, so a submit cannot add an entry between
        // the two steps.
        futureMap.lock(map -> {
            threadPool.shutdownNow();
            map.clear();
        });
    }

}
