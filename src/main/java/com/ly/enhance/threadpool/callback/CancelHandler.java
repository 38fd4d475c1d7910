/*
 * Receives a task's parameter map when that task is cancelled or interrupted.
 */
package com.ly.enhance.threadpool.callback;

import java.util.Map;
import java.util.function.Consumer;

public interface CancelHandler extends Consumer<Map<Object, Object>> {
}
