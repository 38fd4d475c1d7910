/*
 * Extends ThreadFactory with a no-argument method that creates TaskThread workers.
 */
package com.ly.enhance.threadpool.thread.interfaces;

import java.util.concurrent.ThreadFactory;

public interface TaskThreadFactory extends ThreadFactory {
    /**
     * create TaskThread
     * @return TaskThread
     */
    TaskThread newThread();
}
