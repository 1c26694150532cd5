package com.eldatec.libs.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-process event bus: an event goes to the listeners in registration order until one handles it.
 */
public final class EventManager {
    private static final EventManager INSTANCE = new EventManager();
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    public static EventManager get() {
        return INSTANCE;
    }

    public void register(EventListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes every listener of the given class.
     */
    public void unregister(Class<? extends EventListener> listenerClass) {
        for (EventListener listener : listeners) {
            if (listenerClass.isInstance(listener)) listeners.remove(listener);
        }
    }

    public boolean post(Object event) {
        for (EventListener listener : listeners) {
            if (listener.onEventReceived(event)) return true;
        }
        return false;
    }

    private EventManager() {
    }
}
