package com.ly.enhance.threadpool.thread.interfaces;

import com.ly.enhance.threadpool.thread.taskstate.TaskState;

import java.util.Map;
import java.util.concurrent.Future;

/**
 * A Future that also exposes the task's state, error and parameters.
 */
public interface TaskFuture<T> extends Future<T> {
    /**
     * is task done
     * @return true means task execute completed/cancelled, false means task is execute
     */
    @Override
    default boolean isDone() {
        // An exceptional run counts as done only if isComplete reports it.
        return this.isComplete() || isCancelled();
    }

    /**
     * is task complete
     * @return true means task execute completed, false means task is execute
     */
    boolean isComplete();

    /**
     * is task run exception
     */
    boolean isException();

    /**
     * task state
     * @return task state
     */
    TaskState getState();
    Exception getError();
    Map<Object, Object> getParam();
}
