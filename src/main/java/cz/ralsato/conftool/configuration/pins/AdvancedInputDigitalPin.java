/*
 * Models a digital input pin that adds an integer filter, an integer value, an integer period and
 * an advanced input mode to what DigitalPin holds. It is built either from explicit arguments or
 * from a JSON object, and both constructors fix its port type to INPUT. Each setter stores the new
 * value and then fires a property change through the inherited support object, so listeners get
 * both the old and the new value. amend merges another pin's settings into this one and returns
 * one patch record for each field that differed.
 */
package cz.ralsato.conftool.configuration.pins;

import cz.ralsato.conftool.configuration.pins.internal_pins.AdvancedInputPortMode;
import cz.ralsato.conftool.configuration.pins.internal_pins.DigitalPin;
import cz.ralsato.conftool.configuration.pins.internal_pins.Pin;
import cz.ralsato.conftool.configuration.pins.internal_pins.PortType;
import cz.ralsato.messaging.event_data.PinPatchEventData;

import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class AdvancedInputDigitalPin extends DigitalPin {

    /**
     * These property names label both the fired change events and the patch records, and they
     * equal the JSON keys that the JSON constructor reads.
     */
    public static final String PROP_FILTER = "filter";

    public static final String PROP_VALUE = "value";

    public static final String PROP_PERIOD = "period";

    public static final String PROP_PORT_MODE = "mode";

    /**
     * Both constructors set this to INPUT and nothing changes it later, which is why it has no
     * setter.
     */
    private final PortType portType;

    private int filter;

    private int value;

    private int period;

    private AdvancedInputPortMode mode;

    public AdvancedInputDigitalPin(int pin, String name, boolean neg, int filter, int value, int period, AdvancedInputPortMode mode, boolean live, PropertyChangeListener listener) {
        super(pin, name, live, listener, neg);
        this.filter = filter;
        this.value = value;
        this.period = period;
        this.mode = mode;
        this.portType = PortType.INPUT;
    }

    /**
     * The DigitalPin JSON constructor runs first; then filter, value and period are read with
     * getInt and the mode text goes through AdvancedInputPortMode.fromString. org.json throws
     * JSONException if any of these keys is missing or has the wrong type.
     */
    public AdvancedInputDigitalPin(JSONObject data, boolean live, PropertyChangeListener listener) {
        super(data, live, listener);
        this.portType = PortType.INPUT;
        this.filter = data.getInt("filter");
        this.value = data.getInt("value");
        this.period = data.getInt("period");
        this.mode = AdvancedInputPortMode.fromString(data.getString("mode"));
    }

    public PortType getPortType() {
        return portType;
    }

    public int getFilter() {
        return filter;
    }

    public void setFilter(int filter) {
        // The old value is saved before the assignment so the event can carry both values; every
        // setter in this class follows the same pattern.
        int old = this.filter;
        this.filter = filter;
        support.firePropertyChange(PROP_FILTER, old, filter);
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        int old = this.value;
        this.value = value;
        support.firePropertyChange(PROP_VALUE, old, value);
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        int old = this.period;
        this.period = period;
        support.firePropertyChange(PROP_PERIOD, old, period);
    }

    public AdvancedInputPortMode getMode() {
        return mode;
    }

    public void setMode(AdvancedInputPortMode mode) {
        AdvancedInputPortMode old = this.mode;
        this.mode = mode;
        support.firePropertyChange(PROP_PORT_MODE, old, mode);
    }

    @Override
    public String getStringMode() {
        // This needs mode to be non-null, since it calls getText on it directly.
        return this.mode.getText();
    }

    @Override
    public List<PinPatchEventData> amend(Pin pin) {

        // The superclass patches for the shared DigitalPin fields come first in the list, followed
        // by any patches added below.
        List<PinPatchEventData> result = new LinkedList<>();
        result.addAll(super.amend(pin));

        // A pin of any other class adds no patches here, so the result then holds only the
        // superclass patches.
        if (pin instanceof  AdvancedInputDigitalPin) {

            // The patch records this pin's current value as old before the setter overwrites it.
            // Example: this filter 10 and pin filter 20 give one patch from 10 to 20, after which
            // this filter is 20 and a filter change event has been fired.
            if (this.getFilter() != ((AdvancedInputDigitalPin) pin).getFilter()) {
                PinPatchEventData pped = new PinPatchEventData();
                pped.setPropertyName(PROP_FILTER);
                pped.setOldValue(this.getFilter());
                pped.setNewValue(((AdvancedInputDigitalPin) pin).getFilter());
                result.add(pped);
                this.setFilter(((AdvancedInputDigitalPin) pin).getFilter());
            }

            // The two modes are compared by reference with !=, so a patch is made whenever the
            // mode objects are not the same instance.
            if (this.getMode() != ((AdvancedInputDigitalPin) pin).getMode()) {
                PinPatchEventData pped = new PinPatchEventData();
                pped.setPropertyName(PROP_PORT_MODE);
                pped.setOldValue(this.getMode());
                pped.setNewValue(((AdvancedInputDigitalPin) pin).getMode());
                result.add(pped);
                this.setMode(((AdvancedInputDigitalPin) pin).getMode());
            }

            if (this.getPeriod() != ((AdvancedInputDigitalPin) pin).getPeriod()) {
                PinPatchEventData pped = new PinPatchEventData();
                pped.setPropertyName(PROP_PERIOD);
                pped.setOldValue(this.getPeriod());
                pped.setNewValue(((AdvancedInputDigitalPin) pin).getPeriod());
                result.add(pped);
                this.setPeriod(((AdvancedInputDigitalPin) pin).getPeriod());
            }

            if (this.getValue() != ((AdvancedInputDigitalPin) pin).getValue()) {
                PinPatchEventData pped = new PinPatchEventData();
                pped.setPropertyName(PROP_VALUE);
                pped.setOldValue(this.getValue());
                pped.setNewValue(((AdvancedInputDigitalPin) pin).getValue());
                result.add(pped);
                this.setValue(((AdvancedInputDigitalPin) pin).getValue());
            }

        }

        return result;
    }
}
