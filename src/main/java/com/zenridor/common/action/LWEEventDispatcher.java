/*
 * Holds one shared list of save-status listeners and passes each fired event to all of them in the
 * order they were added, on the firing thread. The copy-on-write list lets a listener be added
 * during a delivery without disturbing it.
 */
package com.zenridor.common.action;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Tells its listeners that the save status of the open documents changed.
 */
public class LWEEventDispatcher {

    private static final LWEEventDispatcher INSTANCE = new LWEEventDispatcher();
    private final List<Consumer<LWESaveStatusEventType>> listeners = new CopyOnWriteArrayList<>();

    public static LWEEventDispatcher getInstance() {
        return INSTANCE;
    }

    public void addSaveStatusListener(Consumer<LWESaveStatusEventType> listener) {
        listeners.add(listener);
    }

    public void fireSaveStatusEvent(LWESaveStatusEventType type) {
        listeners.forEach(listener -> listener.accept(type));
    }
}
