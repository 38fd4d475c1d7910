/*
 * Contract for a manager that runs tasks keyed by an id, with callbacks for running, cancelling,
 * failure and stopping, and that can cancel, probe and shut tasks down; R is what submit returns.
 */
package com.ly.enhance.threadpool.taskmanager;

import com.ly.enhance.threadpool.callback.CancelHandler;
import com.ly.enhance.threadpool.callback.ExceptHandler;
import com.ly.enhance.threadpool.callback.RunHandler;
import com.ly.enhance.threadpool.callback.StopHandler;

import java.io.Serializable;
import java.util.Map;

import javax.annotation.PreDestroy;

public interface IManager<R> {

    <T> R submit(Serializable id, Map<Object, Object> param, RunHandler<T> run, CancelHandler cancel, ExceptHandler exception, StopHandler stop);

    /**
     * Submits with no exception handler and no stop handler.
     */
    default <T> R submit(Serializable id, Map<Object, Object> param, RunHandler<T> run, CancelHandler cancel) {
        return submit(id, param, run, cancel, null, null);
    }

    boolean cancel(String id);

    boolean isAlive(String id);

    void shutdown();

    @PreDestroy
    void destroy();
}
