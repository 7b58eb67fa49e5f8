/*
 * Models a digital output pin with a boolean value and a common port mode on top of DigitalPin,
 * with its port type fixed to OUTPUT. It can be built from explicit arguments or from JSON. Both
 * setters fire property changes with the old and new values, and amend copies differing fields
 * from another BaseOutputDigitalPin while returning patch records that describe each change.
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

public class BaseOutputDigitalPin extends DigitalPin {

    public static final String PROP_VALUE = "value";

    public static final String PROP_PORT_MODE = "mode";

    /**
     * Both constructors set this to OUTPUT, and it has no setter.
     */
    private final PortType portType;

    private boolean value;

    private CommonPortMode mode;

    public BaseOutputDigitalPin(int pin, String name, boolean neg, boolean value, CommonPortMode mode, boolean live, PropertyChangeListener listener) {
        super(pin, name, live, listener, neg);
        this.value = value;
        this.portType = PortType.OUTPUT;
        this.mode = mode;
    }

    /**
     * After the DigitalPin JSON constructor, the "value" key is read as a boolean and "mode" goes
     * through CommonPortMode.fromString. JSONException is thrown if either key is missing or
     * mistyped.
     */
    public BaseOutputDigitalPin(JSONObject data, boolean live, PropertyChangeListener listener) {
        super(data, live, listener);
        this.portType = PortType.OUTPUT;
        this.value = data.getBoolean("value");
        this.mode = CommonPortMode.fromString(data.getString("mode"));
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        // The old value is captured first so the fired event describes the transition.
        boolean old = this.getValue();
        this.value = value;
        support.firePropertyChange(PROP_VALUE, old, value);
    }

    public CommonPortMode getMode() {
        return mode;
    }

    public PortType getPortType() {
        return portType;
    }

    @Override
    public String getStringMode() {
        return this.mode.getText();
    }

    public void setMode(CommonPortMode mode) {
        CommonPortMode old =  this.getMode();
        this.mode = mode;
        support.firePropertyChange(PROP_PORT_MODE, old, mode);
    }

    @Override
    public List<PinPatchEventData> amend(Pin pin) {
        // The result begins with the superclass patches. Value and then mode are compared only if
        // pin is also a BaseOutputDigitalPin.
        List<PinPatchEventData> result = new LinkedList<>();
        result.addAll(super.amend(pin));
        if (pin instanceof BaseOutputDigitalPin) {
            // Example: this value true and pin value false give a patch from true to false, and
            // then setValue(false) fires a value change.
            if (this.getValue() != ((BaseOutputDigitalPin) pin).getValue()) {
                PinPatchEventData pped = new PinPatchEventData();
                pped.setPropertyName(PROP_VALUE);
                pped.setOldValue(this.getValue());
                pped.setNewValue(((BaseOutputDigitalPin) pin).getValue());
                result.add(pped);
                this.setValue(((BaseOutputDigitalPin) pin).getValue());
            }
            // The modes are compared by reference, and the patch is recorded before setMode
            // replaces the current mode.
            if (this.getMode() != ((BaseOutputDigitalPin) pin).getMode()) {
                PinPatchEventData pped = new PinPatchEventData();
                pped.setPropertyName(PROP_PORT_MODE);
                pped.setOldValue(this.getMode());
                pped.setNewValue(((BaseOutputDigitalPin) pin).getMode());
                result.add(pped);
                this.setMode(((BaseOutputDigitalPin) pin).getMode());
            }
        }
        return result;
    }

}
