/*
 * Worker contract: setTask hands the thread one task with cancel, exception and stop handlers and
 * returns its TaskFuture, alongside Thread-like lifecycle methods. EnhancedThreadPool treats a
 * null result from setTask as a refusal and retries the task on another thread.
 */
package com.ly.enhance.threadpool.thread.interfaces;

import com.ly.enhance.threadpool.callback.CancelHandler;
import com.ly.enhance.threadpool.callback.ExceptHandler;
import com.ly.enhance.threadpool.callback.RunHandler;
import com.ly.enhance.threadpool.callback.StopHandler;

import java.util.Map;

public interface TaskThread {

    <T> TaskFuture<T> setTask(Map<Object, Object> param, RunHandler<T> runnable, CancelHandler cancelHandler,
                              ExceptHandler exceptHandler, StopHandler stopHandler);
    /**
     * Passes null for the exception and stop handlers.
     */
    default <T> TaskFuture<T> setTask(Map<Object, Object> param, RunHandler<T> runnable,
                                      CancelHandler cancelHandler) {
        return setTask(param, runnable, cancelHandler, null, null);
    }
    boolean isAlive();
    void run();
    void start();
    void stop();
    void cancel();
    boolean isIdle();
    void setDaemon(boolean daemon);
    <T> TaskFuture<T> getFuture();
}
