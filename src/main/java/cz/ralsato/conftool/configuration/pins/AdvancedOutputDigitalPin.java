/*
 * Models a digital output pin that adds an integer value, an integer period and an advanced output
 * mode to what DigitalPin holds, with its port type fixed to OUTPUT. It can be built from explicit
 * arguments or from a JSON object. Each setter fires a property change through the inherited
 * support object, carrying the old and the new value. amend copies differing settings from another
 * pin of the same class and returns the list of patch records for those changes.
 */
package cz.ralsato.conftool.configuration.pins;

import cz.ralsato.conftool.configuration.pins.internal_pins.AdvancedOutputPortMode;
import cz.ralsato.conftool.configuration.pins.internal_pins.DigitalPin;
import cz.ralsato.conftool.configuration.pins.internal_pins.Pin;
import cz.ralsato.conftool.configuration.pins.internal_pins.PortType;
import cz.ralsato.messaging.event_data.PinPatchEventData;

import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class AdvancedOutputDigitalPin extends DigitalPin {

    /**
     * These names label the change events and the patch records, and they match the JSON keys read
     * below. There is no filter property, unlike the input variant.
     */
    public static final String PROP_VALUE = "value";

    public static final String PROP_PERIOD = "period";

    public static final String PROP_PORT_MODE = "mode";

    /**
     * This is always OUTPUT, set by both constructors.
     */
    private final PortType portType;
    private int value;

    private int period;

    private AdvancedOutputPortMode mode;

    public AdvancedOutputDigitalPin(int pin, String name, boolean neg, int value, int period, AdvancedOutputPortMode portMode, boolean live, PropertyChangeListener listener) {
        super(pin, name, live, listener, neg);
        this.value = value;
        this.period = period;
        this.portType = PortType.OUTPUT;
        this.mode = portMode;
    }

    /**
     * The DigitalPin JSON constructor runs first, then value, period and mode are read. A missing
     * or mistyped key makes org.json throw JSONException.
     */
    public AdvancedOutputDigitalPin(JSONObject data, boolean live, PropertyChangeListener listener) {
        super(data, live, listener);
        this.portType = PortType.OUTPUT;
        this.value = data.getInt("value");
        this.period = data.getInt("period");
        this.mode = AdvancedOutputPortMode.fromString(data.getString("mode"));
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        // The previous value is kept so the fired event reports the change from old to new.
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

    public PortType getPortType() {
        return portType;
    }

    public AdvancedOutputPortMode getMode() {
        return mode;
    }

    public void setMode(AdvancedOutputPortMode mode) {
        AdvancedOutputPortMode old = this.mode;
        this.mode = mode;
        support.firePropertyChange(PROP_PORT_MODE, old, mode);
    }

    @Override
    public String getStringMode() {
        return this.mode.getText();
    }

    @Override
    public List<PinPatchEventData> amend(Pin pin) {
        // The list starts with the superclass patches. Period, mode and value are then checked in
        // that order, so patches appear in that sequence.
        List<PinPatchEventData> result = new LinkedList<>();
        result.addAll(super.amend(pin));

        // This branch runs only when pin is also an AdvancedOutputDigitalPin; any other pin class
        // adds nothing here.
        if (pin instanceof AdvancedOutputDigitalPin) {

            // The old and new values are written into the patch before setPeriod runs. Example:
            // this period 100 and pin period 250 give a patch from 100 to 250, and this period
            // becomes 250.
            if (this.getPeriod() != ((AdvancedOutputDigitalPin) pin).getPeriod()) {
                PinPatchEventData pped = new PinPatchEventData();
                pped.setPropertyName(PROP_PERIOD);
                pped.setOldValue(this.getPeriod());
                pped.setNewValue(((AdvancedOutputDigitalPin) pin).getPeriod());
                result.add(pped);
                this.setPeriod(((AdvancedOutputDigitalPin) pin).getPeriod());
            }

            // The modes are compared by reference, so two distinct mode objects always produce a
            // patch, even if their text is the same.
            if (this.getMode() != ((AdvancedOutputDigitalPin) pin).getMode()) {
                PinPatchEventData pped = new PinPatchEventData();
                pped.setPropertyName(PROP_PORT_MODE);
                pped.setOldValue(this.getMode());
                pped.setNewValue(((AdvancedOutputDigitalPin) pin).getMode());
                result.add(pped);
                this.setMode(((AdvancedOutputDigitalPin) pin).getMode());
            }

            if (this.getValue() != ((AdvancedOutputDigitalPin) pin).getValue()) {
                PinPatchEventData pped = new PinPatchEventData();
                pped.setPropertyName(PROP_VALUE);
                pped.setOldValue(this.getValue());
                pped.setNewValue(((AdvancedOutputDigitalPin) pin).getValue());
                result.add(pped);
                this.setValue(((AdvancedOutputDigitalPin) pin).getValue());
            }

        }

        return result;
    }

}
