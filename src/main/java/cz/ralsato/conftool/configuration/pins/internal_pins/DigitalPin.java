/*
 * Models a digital pin that holds a neg flag on top of the base pin fields, with the signal type
 * fixed to DIGITAL. setNeg notifies listeners, and amend extends the base comparison with the
 * flag.
 */
package cz.ralsato.conftool.configuration.pins.internal_pins;

import cz.ralsato.messaging.event_data.PinPatchEventData;

import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class DigitalPin extends BasicPin {
    public static final String PROP_NEG = "neg";

    private boolean neg;
    private final SignalType signalType;

    public DigitalPin(int pin, String name, boolean live, PropertyChangeListener listener, boolean neg) {
        super(pin, name, live, listener);

        this.neg = neg;
        signalType = SignalType.DIGITAL;
    }

    /**
     * The neg key must be present, or getBoolean throws JSONException.
     */
    public DigitalPin(JSONObject data, boolean live, PropertyChangeListener listener) {
        super(data, live, listener);

        this.neg = data.getBoolean(PROP_NEG);
        signalType = SignalType.DIGITAL;
    }

    public boolean isNeg() {
        return neg;
    }

    public void setNeg(boolean neg) {
        boolean old = this.neg;
        this.neg = neg;
        support.firePropertyChange(PROP_NEG, old, neg);
    }

    public SignalType getSignalType() {
        return signalType;
    }

    /**
     * A flag that is false here and true on the other DigitalPin gives one record with old false
     * and new true, then setNeg fires. Other pin classes get only the base fields compared.
     */
    @Override
    public List<PinPatchEventData> amend(Pin pin) {
        List<PinPatchEventData> result = new LinkedList<>();
        result.addAll(super.amend(pin));

        if (pin instanceof DigitalPin) {
            if (neg != ((DigitalPin) pin).isNeg()) {
                PinPatchEventData pped = new PinPatchEventData();
                pped.setPropertyName(PROP_NEG);
                pped.setOldValue(isNeg());
                pped.setNewValue(((DigitalPin) pin).isNeg());
                result.add(pped);
                setNeg(((DigitalPin) pin).isNeg());
            }
        }

        return result;
    }
}
