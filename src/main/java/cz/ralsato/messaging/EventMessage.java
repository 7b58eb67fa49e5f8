/*
 * Serializable message that pairs an endpoint name with an EventMethod and a payload object.
 * ConnectionsService builds one with endpoint "screens", PATCH and screen patch data, then hands
 * it to the device manager's sendEvent.
 */
package cz.ralsato.messaging;

import cz.ralsato.messaging.event_data.EventData;

import java.io.Serializable;

public class EventMessage implements Serializable {

    private String endpoint;
    private EventMethod eventMethod;
    private Object eventData;

    /**
     * The no-argument constructor leaves all three fields null.
     */
    public EventMessage() {
    }

    public EventMessage(String endpoint, EventMethod eventMethod, Object eventData) {
        this.endpoint = endpoint;
        this.eventMethod = eventMethod;
        this.eventData = eventData;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public EventMethod getEventMethod() {
        return eventMethod;
    }

    public void setEventMethod(EventMethod eventMethod) {
        this.eventMethod = eventMethod;
    }

    public Object getEventData() {
        return eventData;
    }

    public void setEventData(EventData eventData) {
        this.eventData = eventData;
    }

    @Override
    public String toString() {
        // eventData must be set before calling this, because its toString is called; the three
        // values are printed on separate lines.
        return "endpoint: " + endpoint +
                "\n eventMethod: " + eventMethod +
                "\n eventData: " + eventData.toString();
    }
}
