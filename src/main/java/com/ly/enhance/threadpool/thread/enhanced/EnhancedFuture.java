/*
 * A future whose life is driven by a StateMachine of TaskState transitions, each with an action
 * that runs the user callbacks and wakes waiters. execute moves NEW to RUN. The action for that
 * move runs the RunHandler, then goes through COMPLETING to NORMAL with the result or to
 * EXCEPTIONAL with the thrown exception. cancel tries NEW to CANCELLED first, and otherwise RUN to
 * INTERRUPTING to INTERRUPTED. Each of the four final transitions calls signalAll, waking callers
 * blocked in get; getResult then maps the state to a value, a CancellationException or an
 * ExecutionException.
 */
package com.ly.enhance.threadpool.thread.enhanced;

import com.ly.enhance.threadpool.callback.CancelHandler;
import com.ly.enhance.threadpool.callback.ExceptHandler;
import com.ly.enhance.threadpool.callback.RunHandler;
import com.ly.enhance.threadpool.callback.StopHandler;
import com.ly.enhance.threadpool.statemachine.StateMachine;
import com.ly.enhance.threadpool.thread.interfaces.TaskFuture;
import com.ly.enhance.threadpool.thread.taskstate.TaskState;

import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

public class EnhancedFuture<T> implements TaskFuture<T> {

    /**
     * Starts with no permits; get waits here until signalAll releases enough for every waiter.
     */
    private final Semaphore available;

    /**
     * Holds the exception from a failed run; getError returns it and getResult wraps it.
     */
    private final AtomicReference<Exception> error;

    private final AtomicReference<T> result;

    private final StateMachine<TaskState> stateMachine;

    private final Map<Object, Object> param;
    private final RunHandler<T> run;
    private final CancelHandler cancel;
    private final ExceptHandler exception;
    private final StopHandler stop;

    /**
     * The EnhancedThread that runs this future, set by setTask. cancel(true) goes through it. The
     * RUN, CANCELLED and INTERRUPTED actions clear it.
     */
    private final AtomicReference<EnhancedThread> currentThread;

    public EnhancedFuture(Map<Object, Object> param, RunHandler<T> run, CancelHandler cancel, ExceptHandler exception, StopHandler stop) {

        this.available = new Semaphore(0);

        this.error = new AtomicReference<>();

        this.result = new AtomicReference<>();

        this.stateMachine = new StateMachine<>(TaskState.NEW);

        this.param = param;
        this.run = run;
        this.cancel = cancel;
        this.exception = exception;
        this.stop = stop;

        this.currentThread = new AtomicReference<>();

        // The RUN action runs the whole task on the calling thread, including the nested
        // COMPLETING and final transitions, and only then clears the thread reference.
        stateMachine.putState(TaskState.NEW, TaskState.RUN, null, args -> {
            runHandler();
            currentThread.set(null);
        });
        stateMachine.putState(TaskState.RUN, TaskState.COMPLETING, null,
                args -> {
                });
        stateMachine.putState(TaskState.COMPLETING, TaskState.NORMAL, null, args -> {
            // args[0] is the value that runHandler got back from the RunHandler.
            result.set((T) args[0]);
            stopHandler();
            signalAll();
        });
        stateMachine.putState(TaskState.COMPLETING, TaskState.EXCEPTIONAL, null, args -> {
            // The exception handler runs before the error is stored and before waiters wake; a
            // failing one is printed, so both still happen.
            try {
                if (this.exception != null) this.exception.accept(this.param, (Throwable) args[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            error.set((Exception) args[0]);
            stopHandler();
            signalAll();
        });
        // A cancel before the task starts runs the cancel handler but not the stop handler.
        stateMachine.putState(TaskState.NEW, TaskState.CANCELLED, null, args -> {
            // The cancel callback runs before waiters wake, so a get that returns after a cancel
            // sees the handler's effects.
            cancelHandler();
            currentThread.set(null);
            signalAll();
        });
        stateMachine.putState(TaskState.RUN, TaskState.INTERRUPTING, null,
                args -> {
                });
        stateMachine.putState(TaskState.INTERRUPTING, TaskState.INTERRUPTED, null, args -> {
            cancelHandler();
            stopHandler();
            currentThread.set(null);
            signalAll();
        });
    }

    @Override
    public boolean isComplete() {
        return TaskState.match(getState(), TaskState.COMPLETING);
    }

    @Override
    public boolean isException() {
        return TaskState.match(getState(), TaskState.EXCEPTIONAL);
    }

    @Override
    public TaskState getState() {
        return stateMachine.getState();
    }

    @Override
    public Exception getError() {
        return error.get();
    }

    @Override
    public Map<Object, Object> getParam() {
        return param;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Does nothing once the task is done. With no running thread, or when interrupting is not
        // allowed, the state machine is moved directly. Otherwise the owning EnhancedThread is
        // cancelled; its thread catches the resulting ThreadDeath and calls cancel() on this
        // future.
        if (!isDone()) {
            EnhancedThread thread = currentThread.get();
            if (thread == null || !mayInterruptIfRunning) cancel();
            else thread.cancel();
        }
        return isCancelled();
    }

    @Override
    public boolean isCancelled() {
        return TaskState.match(getState(), TaskState.INTERRUPTING) ||
                TaskState.match(getState(), TaskState.CANCELLED);
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        if (!isDone()) {
            // One permit is enough, because signalAll releases Integer.MAX_VALUE of them, so every
            // blocked caller gets one. The isDone check skips the wait when the task has already
            // ended.
            available.acquire();
        }
        return getResult();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws CancellationException, InterruptedException, ExecutionException, TimeoutException {
        if (!isDone()) {
            // tryAcquire returns false when the timeout passes without a signal. Example: get(100,
            // MILLISECONDS) on a task still running after 100 ms throws TimeoutException.
            if (!available.tryAcquire(timeout, unit)) {
                throw new TimeoutException();
            }
        }
        return getResult();
    }

    public void setCurrentThread(EnhancedThread thread) {
        currentThread.set(thread);
    }

    T getResult() throws ExecutionException {
        // Cancellation is checked first, so a task in a cancelled state throws
        // CancellationException even if an error was stored.
        if (isCancelled()) throw new CancellationException("task is cancelled");
        else if (isException()) throw new ExecutionException(error.get());
        return result.get();
    }

    void execute() {
        stateMachine.apply(TaskState.RUN);
    }

    void cancel() {
        // If the task has already left NEW, it moves RUN to INTERRUPTING and, only if that
        // succeeds, on to INTERRUPTED, which runs the cancel and stop callbacks.
        if (!stateMachine.apply(TaskState.CANCELLED)) {
            if (stateMachine.apply(TaskState.INTERRUPTING)) stateMachine.apply(TaskState.INTERRUPTED);
        }
    }

    void signalAll() {
        available.release(Integer.MAX_VALUE);
    }

    private void runHandler() {
        try {
            T t = null;
            if (run != null) t = run.apply(param);
            // COMPLETING is applied first and the final state only if that succeeds, so a result
            // or error is dropped when the state has already moved elsewhere. A null RunHandler
            // completes normally with a null result.
            if (stateMachine.apply(TaskState.COMPLETING)) {
                stateMachine.apply(TaskState.NORMAL, t);
            }

        } catch (Exception exception) {
            // Only Exception is caught. An Error, such as the ThreadDeath raised when the owning
            // thread is cancelled, passes through to EnhancedThread.run.
            if (stateMachine.apply(TaskState.COMPLETING)) {
                stateMachine.apply(TaskState.EXCEPTIONAL, exception);
            }
        }
    }

    private void cancelHandler() {
        try {
            // A failing cancel callback is printed and swallowed, so the transition still clears
            // the thread and wakes waiters.
            if (this.cancel != null) this.cancel.accept(this.param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopHandler() {
        // The stop callback runs only when the state matches COMPLETING by TaskState.match, and a
        // failure is printed so that signalAll still follows.
        if (isComplete() && stop != null) {
            try {
                stop.accept(param);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
