package com.ly.enhance.threadpool.thread.taskstate;

/**
 * States of a task; NORMAL and EXCEPTIONAL are final states under COMPLETING, INTERRUPTED is the
 * final state under INTERRUPTING.
 */
public enum TaskState {
    NEW, RUN, COMPLETING, NORMAL, EXCEPTIONAL, CANCELLED, INTERRUPTING, INTERRUPTED;

    /**
     * True when state is target, or a final state under target.
     */
    public static boolean match(TaskState state, TaskState target) {
        return state == target
                || target == COMPLETING && (state == NORMAL || state == EXCEPTIONAL)
                || target == INTERRUPTING && state == INTERRUPTED;
    }
}
