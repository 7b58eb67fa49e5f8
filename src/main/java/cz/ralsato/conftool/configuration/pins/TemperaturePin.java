/*
 * Models a temperature sensor pin that adds a sensor id, an integer reading and a sensor state to
 * the base pin fields. Setters fire property changes through the shared support under the private
 * keys id, value and state. amend first applies the base comparison, then copies the reading, the
 * state and the id from another TemperaturePin, returning a patch record for each field that
 * differed.
 */
package cz.ralsato.conftool.configuration.pins;

import cz.ralsato.conftool.configuration.pins.internal_pins.BasicPin;
import cz.ralsato.conftool.configuration.pins.internal_pins.Pin;
import cz.ralsato.conftool.configuration.pins.internal_pins.PortType;
import cz.ralsato.conftool.configuration.pins.internal_pins.TemperatureState;
import cz.ralsato.messaging.event_data.PinPatchEventData;

import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class TemperaturePin extends BasicPin {
    /**
     * These keys name the change events, and the same strings are the JSON fields that the JSON
     * constructor reads, where they are spelled out directly.
     */
    private final static String PROP_ID = "id";
    private final static String PROP_VALUE = "value";
    private final static String PROP_STATE = "state";

    private final PortType portType;
    private String id;
    private int value;
    private TemperatureState state;

    public TemperaturePin(int pin, String name, boolean live, PropertyChangeListener listener, String id, int value, TemperatureState state) {
        super(pin, name, live, listener);

        portType = PortType.TEMPERATURE;
        this.id = id;
        this.value = value;
        this.state = state;
    }

    /**
     * The id, value and state keys must all be present, or org.json throws JSONException. State
     * text that matches no constant becomes TemperatureState.UNKNOWN.
     */
    public TemperaturePin(JSONObject data, boolean live, PropertyChangeListener listener) {
        super(data, live, listener);

        portType = PortType.TEMPERATURE;
        id = data.getString("id");
        value = data.getInt("value");
        state = TemperatureState.fromString(data.getString("state"));
    }

    public PortType getPortType() {
        return portType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        String old = getId();
        this.id = id;
        support.firePropertyChange(PROP_ID, old, id);
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        int old = getValue();
        this.value = value;
        support.firePropertyChange(PROP_VALUE, old, value);
    }

    public TemperatureState getState() {
        return state;
    }

    public void setState(TemperatureState state) {
        TemperatureState old = getState();
        this.state = state;
        support.firePropertyChange(PROP_STATE, old, state);
    }

    /**
     * Old values are captured before each setter runs. So a reading of 215 amended from one of 230
     * records old 215 and new 230, then fires a value event.
     */
    @Override
    public List<PinPatchEventData> amend(Pin pin) {
        List<PinPatchEventData> result = new LinkedList<>();
        result.addAll(super.amend(pin));

        if (pin instanceof TemperaturePin) {
            if (getValue() != ((TemperaturePin) pin).getValue()) {
                PinPatchEventData pped = new PinPatchEventData();
                pped.setPropertyName(PROP_VALUE);
                pped.setOldValue(getValue());
                pped.setNewValue(((TemperaturePin) pin).getValue());
                result.add(pped);
                setValue(((TemperaturePin) pin).getValue());
            }
            if (getState() != ((TemperaturePin) pin).getState()) {
                PinPatchEventData pped = new PinPatchEventData();
                pped.setPropertyName(PROP_STATE);
                pped.setOldValue(getState());
                pped.setNewValue(((TemperaturePin) pin).getState());
                result.add(pped);
                setState(((TemperaturePin) pin).getState());
            }
            // The id may be null, so Objects.equals is used: a null id against a non-null one
            // counts as a change, and two nulls do not.
            if (!Objects.equals(getId(), ((TemperaturePin) pin).getId())) {
                PinPatchEventData pped = new PinPatchEventData();
                pped.setPropertyName(PROP_ID);
                pped.setOldValue(getId());
                pped.setNewValue(((TemperaturePin) pin).getId());
                result.add(pped);
                setId(((TemperaturePin) pin).getId());
            }
        }

        return result;
    }
}
