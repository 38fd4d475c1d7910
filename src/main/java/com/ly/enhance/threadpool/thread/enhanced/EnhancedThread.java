/*
 * Wraps a platform Thread whose loop runs one EnhancedFuture at a time, handed over through
 * setTask. The loop and setTask share the current slot, the ended flag and a ReentrantLock with a
 * condition. setTask fills the slot and signals. When the slot is empty, the loop waits on the
 * condition for up to ttl milliseconds. A thread that is not forever ends after an idle wait that
 * brings no task; a forever thread waits again. stop and cancel both end work with Thread.stop.
 * cancel also sets a flag, so the loop catches the ThreadDeath, cancels the current future and
 * carries on, while after a plain stop the ThreadDeath is rethrown and ends the thread.
 */
package com.ly.enhance.threadpool.thread.enhanced;

import com.ly.enhance.threadpool.callback.CancelHandler;
import com.ly.enhance.threadpool.callback.ExceptHandler;
import com.ly.enhance.threadpool.callback.RunHandler;
import com.ly.enhance.threadpool.callback.StopHandler;
import com.ly.enhance.threadpool.thread.interfaces.TaskFuture;
import com.ly.enhance.threadpool.thread.interfaces.TaskThread;

import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class EnhancedThread implements TaskThread {

    /**
     * Set by cancel before it stops the thread; run consumes it with compareAndSet to tell a
     * cancel from a plain stop.
     */
    private final AtomicBoolean cancel;

    private final Thread thread;

    private final AtomicReference<EnhancedFuture<?>> current;

    private final ReentrantLock threadLock;
    private final Condition available;
    /**
     * One permit, so only one stop or cancel at a time can stop the thread. It is taken before
     * Thread.stop and given back by the ThreadDeath handler in run, or directly when the thread
     * has already died.
     */
    private final Semaphore stopPermit;
    /**
     * Idle wait in milliseconds, converted from the constructor's unit; example: 1 MINUTES becomes
     * 60000.
     */
    private final long ttl;
    private final boolean forever;
    /**
     * Set under the lock when the loop ends on its idle wait, so setTask refuses a task it would
     * never run.
     */
    private boolean ended;


    public EnhancedThread(long ttl, TimeUnit unit) {
        this(ttl, unit, false);
    }

    /**
     * The no-argument thread is forever, waiting again in rounds of one minute.
     */
    public EnhancedThread() {
        this(1, TimeUnit.MINUTES, true);
    }

    public EnhancedThread(long ttl, TimeUnit unit, boolean forever) {
        super();
        cancel = new AtomicBoolean(false);
        this.forever = forever;
        current = new AtomicReference<>();
        threadLock = new ReentrantLock();
        available = threadLock.newCondition();
        stopPermit = new Semaphore(1);
        thread = new Thread(this::run);
        this.ttl = unit.toMillis(ttl);
    }

    public static boolean interrupted() {
        return Thread.interrupted();
    }

    public static void yield() {
        Thread.yield();
    }

    public static void setDefaultUncaughtExceptionHandler(java.lang.Thread.UncaughtExceptionHandler eh) {
        Thread.setDefaultUncaughtExceptionHandler(eh);
    }

    @Override
    public <T> TaskFuture<T> setTask(Map<Object, Object> param, RunHandler<T> run, CancelHandler cancel,
                                     ExceptHandler exception, StopHandler stop) {
        // Wraps the callbacks in a new EnhancedFuture; the acceptance rules of
        // setTask(EnhancedFuture) apply, so this can return null.
        return setTask(new EnhancedFuture<>(param, run, cancel, exception, stop));
    }

    @Override
    public <T> TaskFuture<T> setTask(Map<Object, Object> param, RunHandler<T> run, CancelHandler cancel) {
        return setTask(param, run, cancel, null, null);
    }


    @Override
    public boolean isAlive() {
        return thread.isAlive();
    }

    @Override
    public void run() {
        boolean flag = true;
        while (flag) {
            try {
                threadLock();
                if (current.get() == null) {
                    try {
                        // For a thread that is not forever, flag is cleared before the wait. If a
                        // task is there after the wait, the branch below sets flag again;
                        // otherwise the loop ends.
                        if (!forever) {
                            flag = false;
                        }
                        // A timeout falls through to the same slot check below, and an interrupt
                        // during the wait is ignored.
                        available.await(ttl, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException ignored) {
                    }
                }
                if (current.get() != null) {
                    flag = true;
                    // The lock is released while the task runs, so stop and cancel can take it in
                    // the meantime.
                    threadUnlock();
                    current.get().execute();
                    threadLock();
                    try {
                        // Empties the slot only if the future finished; an unfinished future stays
                        // there and setTask keeps refusing new tasks.
                        current.updateAndGet(enhancedFuture -> {
                            if (enhancedFuture.isDone()) return null;
                            return enhancedFuture;
                        });
                    } finally {
                        threadUnlock();
                    }
                } else {
                    // ended becomes true only when the loop is about to exit. It is written under
                    // the lock, so setTask sees it before accepting a task.
                    ended = !flag;
                    threadUnlock();
                }
            } catch (ThreadDeath threadDeath) {
                threadLock();
                // The permit is returned first, so the next stop or cancel can go ahead once this
                // handler releases the lock.
                stopPermit.release();
                // A set flag means this ThreadDeath came from cancel: the interrupt status is
                // cleared, the current future is cancelled and dropped from the slot if done, and
                // the loop goes on. Without the flag, the error is rethrown and the thread ends.
                if (cancel.compareAndSet(true, false)) {
                    if (isInterrupted()) EnhancedThread.interrupted();
                    if (current.get() != null) {
                        current.get().cancel();
                        current.updateAndGet(enhancedFuture -> {
                            if (enhancedFuture.isDone()) return null;
                            return enhancedFuture;
                        });
                    }
                    threadUnlock();
                } else {
                    threadUnlock();
                    throw threadDeath;
                }
            }
        }
    }

    @Override
    public void start() {
        threadLock();
        try {
            thread.start();
        } finally {
            threadUnlock();
        }
    }

    @Override
    public void stop() {
        if (thread.isAlive()) {
            stopPermit.acquireUninterruptibly();
            threadLock();
            try {
                // isAlive is checked again under the lock, since the thread may have died while
                // this caller waited for the permit. In that case the permit is handed back here,
                // because no ThreadDeath handler will run.
                if (thread.isAlive()) thread.stop();
                else stopPermit.release();
            } finally {
                threadUnlock();
            }
        }
    }

    @Override
    public void cancel() {
        if (thread.isAlive()) {
            stopPermit.acquireUninterruptibly();
            threadLock();
            try {
                // The flag is set before stopping, so the handler in run treats the coming
                // ThreadDeath as a cancel.
                cancel.set(true);
                if (thread.isAlive()) thread.stop();
                else stopPermit.release();
            } finally {
                threadUnlock();
            }
        }
    }

    @Override
    public boolean isIdle() {
        return current.get() == null;
    }

    public Thread getThread() {
        return thread;
    }

    /**
     * Accepts the future only if the slot is empty or holds a finished future; otherwise returns
     * null and leaves the busy task running. Once the loop has ended idle it also returns null.
     */
    public <T> TaskFuture<T> setTask(EnhancedFuture<T> runnableFuture) {
        threadLock();
        try {
            // updateAndGet returns whichever future ends up in the slot, so comparing it with
            // runnableFuture by identity is how acceptance is detected.
            if (ended || current.updateAndGet(enhancedFuture -> {
                if (enhancedFuture == null || enhancedFuture.isDone()) {
                    return runnableFuture;
                }
                return enhancedFuture;
            }) != runnableFuture) return null;
            runnableFuture.setCurrentThread(this);
            // Signalling under the lock wakes the loop from its idle wait. A loop that is not yet
            // waiting checks the slot under the same lock before it awaits, so it cannot miss the
            // task.
            available.signalAll();
            return runnableFuture;
        } finally {
            threadUnlock();
        }
    }

    public boolean isInterrupted() {
        return thread.isInterrupted();
    }

    public void join(long millis) throws InterruptedException {
        thread.join(millis);
    }

    public void join(long millis, int nanos) throws InterruptedException {
        thread.join(millis, nanos);
    }

    public void join() throws InterruptedException {
        thread.join();
    }

    public StackTraceElement[] getStackTrace() {
        return thread.getStackTrace();
    }

    public long getId() {
        return thread.getId();
    }

    public Thread.State getState() {
        return thread.getState();
    }

    public int getPriority() {
        return thread.getPriority();
    }

    public boolean isDaemon() {
        return thread.isDaemon();
    }

    @Override
    public void setDaemon(boolean on) {
        thread.setDaemon(on);
    }

    public void setUncaughtExceptionHandler(Thread.UncaughtExceptionHandler eh) {
        thread.setUncaughtExceptionHandler(eh);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> TaskFuture<T> getFuture() {
        return (TaskFuture<T>) current.get();
    }

    private void threadLock() {
        // Locking only when the lock is not already held keeps the hold count at one, so a single
        // threadUnlock fully releases it. run relies on this when it locks again in the
        // ThreadDeath handler.
        if (!threadLock.isHeldByCurrentThread()) threadLock.lock();
    }

    private void threadUnlock() {
        // Unlocking only when held lets run and its handler call this without tracking whether the
        // lock is currently taken.
        if (threadLock.isHeldByCurrentThread()) threadLock.unlock();
    }
}
