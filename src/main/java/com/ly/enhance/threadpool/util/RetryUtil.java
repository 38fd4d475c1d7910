package com.ly.enhance.threadpool.util;

import java.util.function.BooleanSupplier;

public class RetryUtil {

    /**
     * Calls action until it returns true, waiting intervalMillis between tries; ends early once stop
     * returns true or the caller is interrupted.
     */
    public static void loop(long intervalMillis, BooleanSupplier stop, BooleanSupplier action) {
        while (!stop.getAsBoolean() && !action.getAsBoolean()) {
            try {
                Thread.sleep(intervalMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
