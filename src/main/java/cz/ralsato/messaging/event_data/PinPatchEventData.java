package cz.ralsato.messaging.event_data;

/**
 * One changed property of a pin; the source is "connection id/screen name/pin".
 */
public class PinPatchEventData implements EventData {

    private String source;
    private String propertyName;
    private Object oldValue;
    private Object newValue;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public void setOldValue(Object oldValue) {
        this.oldValue = oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }
}
