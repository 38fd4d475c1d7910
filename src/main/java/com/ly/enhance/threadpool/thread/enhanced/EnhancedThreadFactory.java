/*
 * Creates EnhancedThread instances with a configurable idle time to live and forever flag. The
 * defaults are one minute and not forever, and the setters affect only threads created afterwards.
 */
package com.ly.enhance.threadpool.thread.enhanced;

import com.ly.enhance.threadpool.thread.interfaces.TaskThread;
import com.ly.enhance.threadpool.thread.interfaces.TaskThreadFactory;

import java.util.concurrent.TimeUnit;

public class EnhancedThreadFactory implements TaskThreadFactory {

	private long ttl;
	private TimeUnit unit;
	private boolean forever;

	public EnhancedThreadFactory() {
		this(1, TimeUnit.MINUTES, false);
	}

	public EnhancedThreadFactory(long ttl, TimeUnit unit, boolean forever) {
		super();
		this.ttl = ttl;
		this.unit = unit;
		this.forever = forever;
	}

	@Override
	public TaskThread newThread() {
		return new EnhancedThread(ttl, unit, forever);
	}

	public void setTtl(long ttl) {
		this.ttl = ttl;
	}

	public void setUnit(TimeUnit unit) {
		this.unit = unit;
	}

	public void setForever(boolean forever) {
		this.forever = forever;
	}

	@Override
	public Thread newThread(Runnable r) {
		// The Runnable becomes the new thread's first task before the raw Thread is returned, so
		// it runs once the caller starts that Thread; the EnhancedThread then waits for further
		// tasks as configured.
		EnhancedThread thread = new EnhancedThread(ttl, unit, forever);
		thread.setTask(null, p -> {
			r.run();
			return null;
		}, null);
		return thread.getThread();
	}

}
