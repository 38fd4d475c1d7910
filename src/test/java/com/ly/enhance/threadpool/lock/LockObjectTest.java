/*
 * Checks the lock wrappers: LockObject.lockReturn hands the guarded value to a callback and
 * returns its result, and ReadWriteLockObject runs read and write callbacks on the guarded value.
 * Most tests then use the lock again, often from another thread, to show it was released after a
 * callback threw or a wait was interrupted.
 */
package com.ly.enhance.threadpool.lock;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

class LockObjectTest {

    /**
     * Bounded wait, so a broken lock fails the test after ten seconds instead of hanging; an
     * interrupt counts as failure.
     */
    private static boolean await(CountDownLatch latch) {
        try {
            return latch.await(10, SECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }

    @Test
    void lockReturnGivesValueAndThrowingCallbackFreesLock() throws Exception {
        LockObject<List<Integer>> lock = new LockObject<>(new ArrayList<>(List.of(1, 2)));
        assertEquals(2, (int) lock.lockReturn(List::size));
        // get(5) on a two-element list throws, and lockReturn is expected to give null rather than
        // pass the exception on.
        assertNull(lock.lockReturn(list -> list.get(5)));
        // Taking the lock again from another thread shows the throwing callback left it free.
        assertEquals(2, (int) CompletableFuture.supplyAsync(() -> lock.lockReturn(List::size)).get(10, SECONDS));
    }

    @Test
    void readCallbacksRunTogether() throws Exception {
        ReadWriteLockObject<CountDownLatch> lock = new ReadWriteLockObject<>(new CountDownLatch(2));
        // The latch starts at 2, and each reader counts down and then waits for the other, so both
        // return true only if two read callbacks hold the lock at once.
        Function<CountDownLatch, Boolean> meet = latch -> {
            latch.countDown();
            return await(latch);
        };
        CompletableFuture<Boolean> other = CompletableFuture.supplyAsync(() -> lock.read(meet));
        assertTrue(lock.read(meet));
        assertTrue(other.get(10, SECONDS));
    }

    @Test
    void readExceptionReachesCallerAndReleasesLock() throws Exception {
        ReadWriteLockObject<List<Integer>> lock = new ReadWriteLockObject<>(new ArrayList<>());
        // Unlike lockReturn, read is expected to pass the callback's exception on to the caller.
        assertThrows(IndexOutOfBoundsException.class, () -> lock.read(list -> list.get(0)));
        CompletableFuture.runAsync(() -> lock.write(list -> {
            list.add(1);
        })).get(10, SECONDS);
    }

    @Test
    void interruptedReadWaitThrowsAndLeavesLockUsable() throws Exception {
        ReadWriteLockObject<List<Integer>> lock = new ReadWriteLockObject<>(new ArrayList<>());
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        CompletableFuture<Void> writer = CompletableFuture.runAsync(() -> lock.write(list -> {
            held.countDown();
            await(release);
        }));
        assertTrue(held.await(10, SECONDS));
        // The flag is set while the writer holds the lock, so readInterrupted must throw
        // InterruptedException instead of waiting.
        Thread.currentThread().interrupt();
        assertThrows(InterruptedException.class, () -> lock.readInterrupted(List::size));
        release.countDown();
        writer.get(10, SECONDS);
        // Once the writer finishes, a second readInterrupted succeeds, showing the failed wait
        // took no lock.
        assertEquals(0, (int) lock.readInterrupted(List::size));
    }
}
