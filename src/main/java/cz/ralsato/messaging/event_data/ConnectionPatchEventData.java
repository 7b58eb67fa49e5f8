package cz.ralsato.messaging.event_data;

/**
 * One changed property of a connection.
 */
public class ConnectionPatchEventData implements EventData {

    private final String id;
    private final String propertyName;
    private final Object oldValue;
    private final Object newValue;

    public ConnectionPatchEventData(String id, String propertyName, Object oldValue, Object newValue) {
        this.id = id;
        this.propertyName = propertyName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getId() {
        return id;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
