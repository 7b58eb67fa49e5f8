/*
 * Models a digital input pin with a boolean value, a common port mode and an integer filter on top
 * of DigitalPin, with its port type fixed to INPUT. It is built from explicit arguments or from a
 * JSON object. Every setter reads the old value through its getter, assigns the new one and then
 * fires a property change on the inherited support object. amend applies another pin's differing
 * fields to this pin and returns a patch record for each one.
 */
package cz.ralsato.conftool.configuration.pins;

import cz.ralsato.conftool.configuration.pins.internal_pins.CommonPortMode;
import cz.ralsato.conftool.configuration.pins.internal_pins.DigitalPin;
import cz.ralsato.conftool.configuration.pins.internal_pins.Pin;
import cz.ralsato.conftool.configuration.pins.internal_pins.PortType;
import cz.ralsato.messaging.event_data.PinPatchEventData;

import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class BaseInputDigitalPin extends DigitalPin {

    public static final String PROP_VALUE = "value";

    public static final String PROP_FILTER = "filter";

    public static final String PROP_PORT_MODE = "mode";

    /**
     * Here the value is a boolean, while the advanced pins store an int.
     */
    private boolean value;
    private CommonPortMode mode;
    /**
     * Both constructors set this to INPUT.
     */
    private final PortType portType;
    private int filter;

    public BaseInputDigitalPin(int pin, String name, boolean neg, boolean value, CommonPortMode mode, int filter, boolean live, PropertyChangeListener listener) {
        super(pin, name, live, listener, neg);
        this.value = value;
        this.mode = mode;
        this.portType = PortType.INPUT;
        this.filter = filter;
    }

    /**
     * After the DigitalPin JSON constructor, value is read with getBoolean, mode with
     * CommonPortMode.fromString and filter with getInt. A missing key makes org.json throw
     * JSONException.
     */
    public BaseInputDigitalPin(JSONObject data, boolean live, PropertyChangeListener listener) {
        super(data, live, listener);
        this.portType = PortType.INPUT;
        this.value = data.getBoolean("value");
        this.mode = CommonPortMode.fromString(data.getString("mode"));
        this.filter = data.getInt("filter");
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        // The old value is taken through the getter before the assignment, so the event carries
        // the prior state.
        boolean old = this.getValue();
        this.value = value;
        support.firePropertyChange(PROP_VALUE, old, value);
    }

    public CommonPortMode getMode() {
        return mode;
    }

    public void setMode(CommonPortMode mode) {
        CommonPortMode old = this.getMode();
        this.mode = mode;
        support.firePropertyChange(PROP_PORT_MODE, old, mode);
    }

    public int getFilter() {
        return filter;
    }

    public void setFilter(int filter) {
        int old = this.getFilter();
        this.filter = filter;
        support.firePropertyChange(PROP_FILTER, old, filter);
    }

    public PortType getPortType() {
        return portType;
    }

    @Override
    public String getStringMode() {
        return this.mode.getText();
    }

    @Override
    public List<PinPatchEventData> amend(Pin pin) {

        // The superclass patches come first, then value, mode and filter in that order, but only
        // when pin is also a BaseInputDigitalPin.
        List<PinPatchEventData> result = new LinkedList<>();
        result.addAll(super.amend(pin));

        if (pin instanceof BaseInputDigitalPin) {

            // Example: this value false and pin value true give a patch from false to true, then
            // setValue(true) fires a value change event.
            if (this.getValue() != ((BaseInputDigitalPin) pin).getValue()) {
                PinPatchEventData pped = new PinPatchEventData();
                pped.setPropertyName(PROP_VALUE);
                pped.setOldValue(this.getValue());
                pped.setNewValue(((BaseInputDigitalPin) pin).getValue());
                result.add(pped);
                this.setValue(((BaseInputDigitalPin) pin).getValue());
            }

            // This is a reference comparison, so a patch is made whenever the two mode objects are
            // different instances.
            if (this.getMode() != ((BaseInputDigitalPin) pin).getMode()) {
                PinPatchEventData pped = new PinPatchEventData();
                pped.setPropertyName(PROP_PORT_MODE);
                pped.setOldValue(this.getMode());
                pped.setNewValue(((BaseInputDigitalPin) pin).getMode());
                result.add(pped);
                this.setMode(((BaseInputDigitalPin) pin).getMode());
            }

            // The filter patch is recorded before setFilter so that its old value is the one that
            // was replaced.
            if (this.getFilter() != ((BaseInputDigitalPin) pin).getFilter()) {
                PinPatchEventData pped = new PinPatchEventData();
                pped.setPropertyName(PROP_FILTER);
                pped.setOldValue(this.getFilter());
                pped.setNewValue(((BaseInputDigitalPin) pin).getFilter());
                result.add(pped);
                this.setFilter(((BaseInputDigitalPin) pin).getFilter());
            }

        }

        return result;

    }

}
