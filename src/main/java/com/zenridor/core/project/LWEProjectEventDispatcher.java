/*
 * Holds one shared list of project listeners and passes each event given to firProjectEvent to all
 * of them in adding order, on the caller's thread. A listener that throws stops delivery to the
 * listeners after it.
 */
package com.zenridor.core.project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Tells its listeners what happened to the open projects.
 */
public class LWEProjectEventDispatcher {

    private static final LWEProjectEventDispatcher INSTANCE = new LWEProjectEventDispatcher();
    private final List<Consumer<LWEProjectEventType>> listeners = new CopyOnWriteArrayList<>();

    public static LWEProjectEventDispatcher getInstance() {
        return INSTANCE;
    }

    public void addProjectListener(Consumer<LWEProjectEventType> listener) {
        listeners.add(listener);
    }

    public void firProjectEvent(LWEProjectEventType type) {
        listeners.forEach(listener -> listener.accept(type));
    }
}
