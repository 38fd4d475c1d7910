package com.ly.enhance.threadpool.callback;

import java.util.Map;
import java.util.function.BiConsumer;

/**
 * 将抛出的异常捕获并处理<br>
 * <p>
 * param:param<br>
 * param2:exception<br>
 */
public interface ExceptHandler extends BiConsumer<Map<Object, Object>, Throwable> {
}
