/*
 * Defines what every pin shares: accessors for the number, name and live flag, a text mode,
 * merging through amend, and the property names used for change events.
 */
package cz.ralsato.conftool.configuration.pins.internal_pins;

import com.fasterxml.jackson.annotation.JsonIgnore;

import cz.ralsato.messaging.event_data.PinPatchEventData;

import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.List;

public interface Pin extends Serializable {
    String PROP_PIN = "pin";
    String PROP_NAME = "name";
    String PROP_LIVE = "live";

    boolean isLive();

    void setLive(boolean live);

    int getPin();

    void setPin(int pin);

    String getName();

    void setName(String name);

    @JsonIgnore
    String getStringMode();

    List<PinPatchEventData> amend(Pin pin);

    @JsonIgnore
    PropertyChangeListener[] getListener();
}
