package com.eldatec.libs.core;

public interface EventListener {
    /**
     * @return true when the event was handled, which stops its delivery to later listeners
     */
    boolean onEventReceived(Object event);
}
