package com.ly.enhance.threadpool.callback;

import java.util.Map;
import java.util.function.Function;

/**
 * 执行任务，并返回传入的类型<br>
 * 相当于lambda表达式<br>
 * <p>
 * param:param<br>
 */
public interface RunHandler<T> extends Function<Map<Object, Object>, T> {
}
