package cz.ralsato.messaging.event_data;

/**
 * One changed property of a screen; the source is "connection id/screen name".
 */
public class ScreenPatchEventData implements EventData {

    private final String source;
    private final String propertyName;
    private final Object oldValue;
    private final Object newValue;

    public ScreenPatchEventData(String source, String propertyName, Object oldValue, Object newValue) {
        this.source = source;
        this.propertyName = propertyName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getSource() {
        return source;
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
