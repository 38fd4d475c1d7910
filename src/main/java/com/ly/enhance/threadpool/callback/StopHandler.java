package com.ly.enhance.threadpool.callback;

import java.util.Map;
import java.util.function.Consumer;

/**
 * 无论任务是否出现异常最后一步执行的函数<br>
 */
public interface StopHandler extends Consumer<Map<Object, Object>> {
}
