package com.ly.enhance.threadpool.statemachine;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Holds one state and the registered transitions between states. apply switches the state by
 * compare-and-set before the transition's action runs, so of two racing transitions from one state
 * only one wins.
 */
public class StateMachine<S> {

    private final AtomicReference<S> state;

    private final Map<S, Map<S, Transition>> transitions;

    public StateMachine(S initial) {
        this.state = new AtomicReference<>(initial);
        this.transitions = new HashMap<>();
    }

    /**
     * A null guard always holds; the action receives the arguments given to apply.
     */
    public void putState(S from, S to, Predicate<Object[]> guard, Consumer<Object[]> action) {
        transitions.computeIfAbsent(from, k -> new HashMap<>()).put(to, new Transition(guard, action));
    }

    public S getState() {
        return state.get();
    }

    /**
     * Returns false and changes nothing when no transition from the current state to the target
     * is registered, or its guard does not hold.
     */
    public boolean apply(S to, Object... args) {
        S from;
        Transition transition;
        do {
            from = state.get();
            transition = transitions.getOrDefault(from, Map.of()).get(to);
            if (transition == null || (transition.guard() != null && !transition.guard().test(args))) {
                return false;
            }
        } while (!state.compareAndSet(from, to));
        transition.action().accept(args);
        return true;
    }

    private record Transition(Predicate<Object[]> guard, Consumer<Object[]> action) {
    }
}
