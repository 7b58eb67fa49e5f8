/*
 * Marks an AnalogPin as an input by fixing its port type to INPUT. It adds no other state, and its
 * JSON constructor reads nothing beyond what AnalogPin reads.
 */
package cz.ralsato.conftool.configuration.pins;

import cz.ralsato.conftool.configuration.pins.internal_pins.AnalogPin;
import cz.ralsato.conftool.configuration.pins.internal_pins.PortType;

import java.beans.PropertyChangeListener;

import org.json.JSONObject;

public class InputAnalogPin extends AnalogPin {

    /**
     * Both constructors set this to INPUT.
     */
    private final PortType portType;

    public InputAnalogPin(int pin, String name, boolean live, PropertyChangeListener listener, int value) {
        super(pin, name, live, listener, value);
        this.portType = PortType.INPUT;
    }

    public InputAnalogPin(JSONObject data, boolean live, PropertyChangeListener listener) {
        super(data, live, listener);
        this.portType = PortType.INPUT;
    }

    public PortType getPortType() {
        return portType;
    }

}
