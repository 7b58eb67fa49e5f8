package cz.ralsato.messaging.event_data;

/**
 * A pin, by number, that left a screen of a connection.
 */
public class DeletePinEventData implements EventData {

    private int pin;
    private String screenName;
    private String connectionId;

    public int getPin() {
        return pin;
    }

    public void setPin(int pin) {
        this.pin = pin;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }
}
