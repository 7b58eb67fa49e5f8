/*
 * Models a serial pin that adds speed, data bits, parity and mode to the base pin fields, built
 * either from explicit values or from a JSON object. Each setter stores the new value and reports
 * the old and new value to the shared PropertyChangeSupport, so registered listeners learn of the
 * change. amend copies differing fields from another pin into this one and returns one patch
 * record per changed field: base fields first, then parity, data bits, speed and mode.
 */
package cz.ralsato.conftool.configuration.pins;

import cz.ralsato.conftool.configuration.pins.internal_pins.BasicPin;
import cz.ralsato.conftool.configuration.pins.internal_pins.Parity;
import cz.ralsato.conftool.configuration.pins.internal_pins.Pin;
import cz.ralsato.conftool.configuration.pins.internal_pins.PortType;
import cz.ralsato.conftool.configuration.pins.internal_pins.SerialPortMode;
import cz.ralsato.messaging.event_data.PinPatchEventData;

import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class SerialPin extends BasicPin {
    public static final String PROP_SPEED = "speed";
    public static final String PROP_DATABITS = "databits";
    public static final String PROP_PARITY = "parity";
    public static final String PROP_PORT_MODE = "mode";

    private int speed;
    private int databits;
    private Parity parity;
    private SerialPortMode mode;
    /**
     * Always SERIAL; both constructors set it and nothing changes it afterwards.
     */
    private final PortType portType;

    public SerialPin(int pin, String name, boolean live, PropertyChangeListener listener, int speed, int databits, Parity parity, SerialPortMode mode) {
        super(pin, name, live, listener);
        this.speed = speed;
        this.databits = databits;
        this.parity = parity;
        portType = PortType.SERIAL;
        this.mode = mode;
    }

    /**
     * All four serial keys must be present, since getInt and getString throw JSONException for a
     * missing key. Parity text that matches no constant throws IllegalArgumentException, while
     * mode text that matches none becomes SerialPortMode.UNKNOWN.
     */
    public SerialPin(JSONObject data, boolean live, PropertyChangeListener listener) {
        super(data, live, listener);
        this.speed = data.getInt(PROP_SPEED);
        this.databits = data.getInt(PROP_DATABITS);
        this.parity = Parity.fromString(data.getString(PROP_PARITY));
        this.mode = SerialPortMode.fromString(data.getString(PROP_PORT_MODE));
        portType = PortType.SERIAL;
    }

    public PortType getPortType() {
        return portType;
    }

    public int getSpeed() {
        return speed;
    }

    /**
     * PropertyChangeSupport sends no event when the old and new values are equal, so setting speed
     * 9600 on a pin already at 9600 notifies nobody.
     */
    public void setSpeed(int speed) {
        int old = this.speed;
        this.speed = speed;
        support.firePropertyChange(PROP_SPEED, old, speed);
    }

    public int getDatabits() {
        return databits;
    }

    public void setDatabits(int databits) {
        int old = this.databits;
        this.databits = databits;
        support.firePropertyChange(PROP_DATABITS, old, databits);
    }

    public Parity getParity() {
        return parity;
    }

    public void setParity(Parity parity) {
        Parity old = this.parity;
        this.parity = parity;
        support.firePropertyChange(PROP_PARITY, old, parity);
    }

    public cz.ralsato.conftool.configuration.pins.internal_pins.SerialPortMode getMode() {
        return mode;
    }

    @Override
    public String getStringMode() {
        return mode.getText();
    }

    public void setMode(SerialPortMode mode) {
        SerialPortMode old = getMode();
        this.mode = mode;
        support.firePropertyChange(PROP_PORT_MODE, old, mode);
    }

    /**
     * Each patch record takes its old value before the matching setter runs. For example, parity
     * NONE amended from a pin with EVEN yields one record with old NONE and new EVEN, followed by
     * a change event from setParity.
     */
    @Override
    public List<PinPatchEventData> amend(Pin pin) {
        List<PinPatchEventData> result = new LinkedList<>();
        result.addAll(super.amend(pin));

        // When the other pin is not a SerialPin, only the base fields are compared and copied.
        if (pin instanceof SerialPin) {
            if (parity != ((SerialPin) pin).getParity()) {
                PinPatchEventData pped = new PinPatchEventData();
                pped.setPropertyName(PROP_PARITY);
                pped.setOldValue(getParity());
                pped.setNewValue(((SerialPin) pin).getParity());
                result.add(pped);
                setParity(((SerialPin) pin).getParity());
            }
            if (databits != ((SerialPin) pin).getDatabits()) {
                PinPatchEventData pped = new PinPatchEventData();
                pped.setPropertyName(PROP_DATABITS);
                pped.setOldValue(getDatabits());
                pped.setNewValue(((SerialPin) pin).getDatabits());
                result.add(pped);
                setDatabits(((SerialPin) pin).getDatabits());
            }
            if (speed != ((SerialPin) pin).getSpeed()) {
                PinPatchEventData pped = new PinPatchEventData();
                pped.setPropertyName(PROP_SPEED);
                pped.setOldValue(getSpeed());
                pped.setNewValue(((SerialPin) pin).getSpeed());
                result.add(pped);
                setSpeed(((SerialPin) pin).getSpeed());
            }
            // Enum constants are compared by identity, which for enums gives the same result as
            // equals.
            if (getMode() != ((SerialPin) pin).getMode()) {
                PinPatchEventData pped = new PinPatchEventData();
                pped.setPropertyName(PROP_PORT_MODE);
                pped.setOldValue(getMode());
                pped.setNewValue(((SerialPin) pin).getMode());
                result.add(pped);
                setMode(((SerialPin) pin).getMode());
            }
        }

        return result;
    }
}
