/*
 * Turns a pin's JSON description into the matching Pin subclass and offers static checks that sort
 * existing pins into input, output, serial and temperature groups. createPin dispatches on the
 * lowercased "port" key. For input and output ports, the presence of a "neg" key selects a digital
 * pin over an analog one, and a "common" mode selects a base digital pin over an advanced one.
 * Each private create method only forwards the JSON, the live flag and the listener to that
 * class's JSON constructor.
 */
package cz.ralsato.conftool.configuration.pins;

import cz.ralsato.conftool.configuration.pins.internal_pins.Pin;

import java.beans.PropertyChangeListener;

import org.json.JSONObject;

public class PinFactory {

    /**
     * Example: {"port":"Output","neg":false,"mode":"Common"} lowercases to "output" and "common",
     * so it yields a BaseOutputDigitalPin. Any port value other than input, output, serial or
     * temperature leaves result null and ends in NoSuchFieldException.
     */
    public Pin createPin(JSONObject data, boolean live, PropertyChangeListener listener) throws NoSuchFieldException {

        Pin result = null;

        // The port type is matched case-insensitively because it is lowercased here. A missing
        // "port" key makes getString throw JSONException before any dispatch happens.
        String portType = data.getString("port").toLowerCase();

        if (portType.equals("input") || portType.equals("output")) {

            // Only the presence of "neg" is tested, not its value. A JSON object without it is
            // treated as an analog pin.
            if (data.has("neg")) {

                // For digital pins the mode key must exist, or getString throws. Lowercasing
                // affects only this dispatch, because the pin constructors read the raw mode
                // string again.
                String portMode = data.getString("mode").toLowerCase();

                if (portMode.equals("common")) {
                    if (portType.equals("input")) {
                        result = createBaseInputDigitalPin(data, live, listener);
                    } else if (portType.equals("output")) {
                        result = createBaseOutputDigitalPin(data, live, listener);
                    }
                } else {
                    if (portType.equals("input")) {
                        result = createAdvancedInputDigitalPin(data, live, listener);
                    } else if (portType.equals("output")) {
                        result = createAdvancedOutputDigitalPin(data, live, listener);
                    }
                }

            } else {

                // Within this branch portType is already known to be input or output, so one of
                // these two calls always runs.
                if (portType.equals("input")) {
                    result = createInputAnalogPin(data, live, listener);
                } else if (portType.equals("output")) {
                    result = createOutputAnalogPin(data, live, listener);
                }

            }

        } else if (portType.equals("serial")) {
            result = createSerialPin(data, live, listener);
        } else if (portType.equals("temperature")) {
            result = createTemperaturePin(data, live, listener);
        }

        // Input and output ports always set result above, so this only triggers for port types not
        // listed. The message includes the whole JSON to show what failed.
        if (result == null) {
            throw new NoSuchFieldException("No such pin type exists. " + data.toString());
        }

        return result;
    }

    private BaseInputDigitalPin createBaseInputDigitalPin(JSONObject data, boolean live, PropertyChangeListener listener) {
        return new BaseInputDigitalPin(data, live, listener);
    }

    private BaseOutputDigitalPin createBaseOutputDigitalPin(JSONObject data, boolean live, PropertyChangeListener listener) {
        return new BaseOutputDigitalPin(data, live, listener);
    }

    private AdvancedInputDigitalPin createAdvancedInputDigitalPin(JSONObject data, boolean live, PropertyChangeListener listener) {
        return new AdvancedInputDigitalPin(data, live, listener);
    }

    private AdvancedOutputDigitalPin createAdvancedOutputDigitalPin(JSONObject data, boolean live, PropertyChangeListener listener) {
        return new AdvancedOutputDigitalPin(data, live, listener);
    }

    private SerialPin createSerialPin(JSONObject data, boolean live, PropertyChangeListener listener) {
        return new SerialPin(data, live, listener);
    }

    private InputAnalogPin createInputAnalogPin(JSONObject data, boolean live, PropertyChangeListener listener) {
        return new InputAnalogPin(data, live, listener);
    }

    private OutputAnalogPin createOutputAnalogPin(JSONObject data, boolean live, PropertyChangeListener listener) {
        return new OutputAnalogPin(data, live, listener);
    }

    private TemperaturePin createTemperaturePin(JSONObject data, boolean live, PropertyChangeListener listener) {
        return new TemperaturePin(data, live, listener);
    }

    /**
     * Only the three input classes count here. Serial and temperature pins return false from both
     * this check and isOutputPin.
     */
    public static boolean isInputPin(Pin pin) {
        if (pin instanceof  BaseInputDigitalPin
                || pin instanceof  AdvancedInputDigitalPin
                || pin instanceof InputAnalogPin) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isOutputPin(Pin pin) {
        if (pin instanceof  BaseOutputDigitalPin
                || pin instanceof  AdvancedOutputDigitalPin
                || pin instanceof OutputAnalogPin) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isSerialPin(Pin pin) {
        if (pin instanceof  SerialPin) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isTemperaturePin(Pin pin) {
        if (pin instanceof  TemperaturePin) {
            return true;
        } else {
            return false;
        }
    }

}
