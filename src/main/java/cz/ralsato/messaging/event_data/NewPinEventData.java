package cz.ralsato.messaging.event_data;

import cz.ralsato.conftool.configuration.pins.internal_pins.Pin;

/**
 * A pin that appeared on a screen of a connection.
 */
public class NewPinEventData implements EventData {

    private Pin pin;
    private String screenName;
    private String connectionId;

    public Pin getPin() {
        return pin;
    }

    public void setPin(Pin pin) {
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
