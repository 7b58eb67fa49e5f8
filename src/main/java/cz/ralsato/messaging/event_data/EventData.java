package cz.ralsato.messaging.event_data;

import java.io.Serializable;

/**
 * Marker interface for EventMessage data
 */
public interface EventData extends Serializable {

    /**
     * EventMessage.toString prints this value; Object already supplies an implementation.
     */
    public String toString();
}
