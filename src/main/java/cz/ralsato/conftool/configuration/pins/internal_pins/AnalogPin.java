/*
 * Models an analog pin that holds one integer value on top of the base pin fields, with the signal
 * type fixed to ANALOG. setValue notifies listeners, and amend adds a value comparison to the base
 * one.
 */
package cz.ralsato.conftool.configuration.pins.internal_pins;

import cz.ralsato.messaging.event_data.PinPatchEventData;

import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class AnalogPin extends BasicPin {
    public static final String PROP_VALUE = "value";

    private final SignalType signalType;
    private int value;

    public AnalogPin(int pin, String name, boolean live, PropertyChangeListener listener, int value) {
        super(pin, name, live, listener);

        this.value = value;
        signalType = SignalType.ANALOG;
    }

    /**
     * The JSON object must hold an integer under value, or getInt throws JSONException.
     */
    public AnalogPin(JSONObject data, boolean live, PropertyChangeListener listener) {
        super(data, live, listener);

        this.value = data.getInt(PROP_VALUE);
        signalType = SignalType.ANALOG;
    }

    public SignalType getSignalType() {
        return signalType;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        int old = this.value;
        this.value = value;
        support.firePropertyChange(PROP_VALUE, old, value);
    }

    /**
     * A differing value, say 100 here against 140 there, adds one record with old 100 and new 140
     * and is then copied. A pin of another class gets only the base comparison.
     */
    @Override
    public List<PinPatchEventData> amend(Pin pin) {
        List<PinPatchEventData> result = new LinkedList<>();
        result.addAll(super.amend(pin));

        if (pin instanceof AnalogPin) {
            if (value != ((AnalogPin) pin).getValue()) {
                PinPatchEventData pped = new PinPatchEventData();
                pped.setPropertyName(PROP_VALUE);
                pped.setOldValue(getValue());
                pped.setNewValue(((AnalogPin) pin).getValue());
                result.add(pped);
                setValue(((AnalogPin) pin).getValue());
            }
        }

        return result;
    }
}
