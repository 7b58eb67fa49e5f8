/*
 * Models an analog output pin that adds an analog port mode and an integer period to AnalogPin,
 * with its port type fixed to OUTPUT. It is built from explicit arguments, including the value
 * passed to AnalogPin, or from JSON. Setters fire property changes through the inherited support
 * object, and amend copies differing period and mode values from another OutputAnalogPin,
 * returning a patch record for each change.
 */
package cz.ralsato.conftool.configuration.pins;

import cz.ralsato.conftool.configuration.pins.internal_pins.AnalogPin;
import cz.ralsato.conftool.configuration.pins.internal_pins.AnalogPortMode;
import cz.ralsato.conftool.configuration.pins.internal_pins.Pin;
import cz.ralsato.conftool.configuration.pins.internal_pins.PortType;
import cz.ralsato.messaging.event_data.PinPatchEventData;

import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class OutputAnalogPin extends AnalogPin {

    /**
     * These names are private to this class and label both the change events and the patch
     * records. They equal the JSON keys that the JSON constructor reads.
     */
    private static final String PROP_MODE = "mode";
    private static final String PROP_PERIOD = "period";
    private final PortType portType;
    private AnalogPortMode mode;
    private int period;

    public OutputAnalogPin(int pin, String name, boolean live, PropertyChangeListener listener, int value, AnalogPortMode mode, int period) {
        super(pin, name, live, listener, value);
        this.portType = PortType.OUTPUT;
        this.mode = mode;
        this.period = period;
    }

    /**
     * Only period and mode are read here. Any other fields are left to the AnalogPin JSON
     * constructor, and a missing key makes org.json throw JSONException.
     */
    public OutputAnalogPin(JSONObject data, boolean live, PropertyChangeListener listener) {
        super(data, live, listener);
        this.portType = PortType.OUTPUT;
        this.period = data.getInt("period");
        this.mode = AnalogPortMode.fromString(data.getString("mode"));
    }

    public AnalogPortMode getMode() {
        return mode;
    }

    public void setMode(AnalogPortMode mode) {
        // The old mode is read first so that the event reports both the old and the new mode.
        AnalogPortMode old =  this.getMode();
        this.mode = mode;
        support.firePropertyChange(PROP_MODE, old, mode);
    }

    public PortType getPortType() {
        return portType;
    }

    @Override
    public String getStringMode() {
        // This requires mode to be non-null, because getText is called on it directly.
        return this.mode.getText();
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        int old =  this.getPeriod();
        this.period = period;
        support.firePropertyChange(PROP_PERIOD, old, period);
    }

    @Override
    public List<PinPatchEventData> amend(Pin pin) {
        // The superclass patches come first. Period and then mode are compared only when pin is
        // also an OutputAnalogPin.
        List<PinPatchEventData> result = new LinkedList<>();
        result.addAll(super.amend(pin));
        if (pin instanceof OutputAnalogPin) {
            // Example: this period 50 and pin period 80 give a patch from 50 to 80, and then
            // setPeriod(80) fires a period change.
            if (this.getPeriod() != ((OutputAnalogPin) pin).getPeriod()) {
                PinPatchEventData pped = new PinPatchEventData();
                pped.setPropertyName(PROP_PERIOD);
                pped.setOldValue(this.getPeriod());
                pped.setNewValue(((OutputAnalogPin) pin).getPeriod());
                result.add(pped);
                this.setPeriod(((OutputAnalogPin) pin).getPeriod());
            }
            // The modes are compared by reference, so distinct mode instances always produce a
            // patch.
            if (this.getMode() != ((OutputAnalogPin) pin).getMode()) {
                PinPatchEventData pped = new PinPatchEventData();
                pped.setPropertyName(PROP_MODE);
                pped.setOldValue(this.getMode());
                pped.setNewValue(((OutputAnalogPin) pin).getMode());
                result.add(pped);
                this.setMode(((OutputAnalogPin) pin).getMode());
            }
        }
        return result;
    }

}
