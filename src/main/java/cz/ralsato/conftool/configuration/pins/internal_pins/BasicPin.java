/*
 * Holds the fields common to every pin: its number, an optional name and the live flag. It also
 * owns the PropertyChangeSupport that all subclasses fire through. Each setter records the old
 * value, stores the new one and fires a change event keyed by the Pin property names. amend merges
 * another pin's state into this one, returns the list of changes it made and finally adopts the
 * other pin's listeners.
 */
package cz.ralsato.conftool.configuration.pins.internal_pins;

import cz.ralsato.messaging.event_data.PinPatchEventData;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicPin implements Pin {
    private int pin;
    @Nullable
    private String name;
    private boolean live;

    /**
     * Protected so that subclass setters fire their own properties through the same listener list;
     * the event source is this pin.
     */
    protected final PropertyChangeSupport support = new PropertyChangeSupport(this);

    public BasicPin(int pin, String name, boolean live, PropertyChangeListener listener) {
        this.pin = pin;
        this.name = name;
        this.live = live;

        support.addPropertyChangeListener(listener);
    }

    /**
     * The pin key is required, but if getString rejects the name key, the exception is caught and
     * the name stays null.
     */
    public BasicPin(JSONObject data, boolean live, PropertyChangeListener listener) {
        this.pin = data.getInt(PROP_PIN);
        try {
            this.name = data.getString(PROP_NAME);
        } catch (JSONException e) {
            this.name = null;
        }
        this.live = live;

        support.addPropertyChangeListener(listener);
    }

    @Override
    public int getPin() {
        return pin;
    }

    @Override
    public void setPin(int pin) {
        int old = this.pin;
        this.pin = pin;
        support.firePropertyChange(PROP_PIN, old, pin);
    }

    @Override
    public boolean isLive() {
        return live;
    }

    @Override
    public void setLive(boolean live) {
        boolean old = this.live;
        this.live = live;
        support.firePropertyChange(PROP_LIVE, old, live);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        String old = this.name;
        this.name = name;
        support.firePropertyChange(PROP_NAME, old, name);
    }

    @Override
    public String getStringMode() {
        return null;
    }

    @Override
    public List<PinPatchEventData> amend(Pin pin) {
        List<PinPatchEventData> result = new LinkedList<>();

        // A name change applies only when both names are non-null, so a null name on either side
        // leaves this name as it is. "Kitchen" against "Hall" records the change and sets Hall.
        if (getName() != null && pin.getName() != null && !getName().equals(pin.getName())) {
            PinPatchEventData pped = new PinPatchEventData();
            pped.setPropertyName(PROP_NAME);
            pped.setOldValue(getName());
            pped.setNewValue(pin.getName());
            result.add(pped);
            setName(pin.getName());
        }
        if (isLive() != pin.isLive()) {
            PinPatchEventData pped = new PinPatchEventData();
            pped.setPropertyName(PROP_LIVE);
            pped.setOldValue(isLive());
            pped.setNewValue(pin.isLive());
            result.add(pped);
            setLive(pin.isLive());
        }
        // Differing pin numbers are printed to standard output, yet are still recorded and copied
        // like any other field.
        if (getPin() != pin.getPin()) {
            System.out.println("Something is terribly wrong.");
            PinPatchEventData pped = new PinPatchEventData();
            pped.setPropertyName(PROP_PIN);
            pped.setOldValue(getPin());
            pped.setNewValue(pin.getPin());
            result.add(pped);
            setPin(pin.getPin());
        }

        // The other pin's listeners are added only after the setters above have fired, so they get
        // no events from this call. One already registered is not added again.
        for (PropertyChangeListener pl: pin.getListener()) {
            if (!Arrays.asList(getListener()).contains(pl)) {
                support.addPropertyChangeListener(pl);
            }
        }

        return result;
    }

    /**
     * Returns every listener registered on the support; amend uses it to skip listeners that are
     * already present.
     */
    @Override
    public PropertyChangeListener[] getListener() {
        return support.getPropertyChangeListeners();
    }
}
