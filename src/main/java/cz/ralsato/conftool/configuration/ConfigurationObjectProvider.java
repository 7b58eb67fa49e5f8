/*
 * Holds a device's list of port groups and tracks which one is active.
 * setActiveConfigurationObject selects the group. setPin then checks an incoming pin against that
 * group's kind, merges it into the group's pin map and returns events describing the change. It
 * returns patch events when the pin is amended, a delete plus a new event when its mode changed,
 * and a new event when the pin was absent. setPin needs an active group first.
 */
package cz.ralsato.conftool.configuration;

import cz.ralsato.conftool.configuration.pins.PinFactory;
import cz.ralsato.conftool.configuration.pins.internal_pins.Pin;
import cz.ralsato.messaging.event_data.DeletePinEventData;
import cz.ralsato.messaging.event_data.EventData;
import cz.ralsato.messaging.event_data.NewPinEventData;
import cz.ralsato.messaging.event_data.PinPatchEventData;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.naming.directory.InvalidAttributeValueException;

/**
 * Data structure storing configuration objects but also supplying the underlying
 * structure, as well as operations over its contents.
 */

public class ConfigurationObjectProvider {

    /**
     * Group names that BasicConfigurationObject matches to pick pin kinds and that setPin matches
     * to check them.
     */
    protected static final String CONFIGURATION_OBJECT_INPUTS_NAME = "inputs";
    protected static final String CONFIGURATION_OBJECT_OUTPUTS_NAME = "outputs";
    protected static final String CONFIGURATION_OBJECT_SERIAL_NAME = "serial";
    protected static final String CONFIGURATION_OBJECT_TEMPERATURE_NAME = "temperature";

    /**
     * List order decides which group getActiveConfigurationObject returns when several are active.
     */
    private List<ConfigurationObject> configurationObjects;

    public ConfigurationObjectProvider(List<ConfigurationObject> configurationObjects) {
        this.configurationObjects = configurationObjects;
    }

    public List<ConfigurationObject> getConfigurationObjects(){
        return configurationObjects;
    }

    public void setConfigurationObjects(List<ConfigurationObject> configurationObjects) {
        this.configurationObjects = configurationObjects;
    }

    public void setActiveConfigurationObject(String configurationObjectName, boolean active) throws InvalidAttributeValueException {
        System.out.println("SETTING " + configurationObjectName + " CONFIGURATION OBJECT TO " + active);
        synchronized (this){
            // This first pass only checks that the name exists, so an unknown name throws before
            // any group is changed.
            boolean exists = false;
            for (ConfigurationObject co: this.configurationObjects){
                if (co.getName().equals(configurationObjectName)){
                    exists = true;
                    break;
                }
            }

            if (!exists){
                throw new InvalidAttributeValueException("No such screen name exists.");
            }

            // The named group gets the requested state and every other group is turned off, so
            // passing false leaves no group active. Groups sharing the name all get the state.
            for (ConfigurationObject co: this.configurationObjects){
                if (co.getName().equals(configurationObjectName)){
                    co.setActive(active);
                } else {
                    co.setActive(false);
                }
            }
        }
    }

    public Optional<ConfigurationObject> getActiveConfigurationObject(){

        // Returns the first active group in list order, or empty if none. It does not take the
        // lock used by setActiveConfigurationObject.
        for (ConfigurationObject co: this.configurationObjects){
            if (co.isActive()){
                return Optional.of(co);
            }
        }

        return Optional.empty();
    }


    public List<EventData> setPin(Pin pin){

        List<EventData> result = new LinkedList<>();

        Optional<ConfigurationObject> activeCO = this.getActiveConfigurationObject();
        if (activeCO.isPresent()){
            ConfigurationObject co = activeCO.get();

            // The pin kind must match the active group's kind. A group whose name is none of the
            // four accepts any pin.
            if (co.getName().equals(CONFIGURATION_OBJECT_INPUTS_NAME)){
                if (!PinFactory.isInputPin(pin)) throw new IllegalArgumentException();
            } else if (co.getName().equals(CONFIGURATION_OBJECT_OUTPUTS_NAME)){
                if (!PinFactory.isOutputPin(pin)) throw new IllegalArgumentException();
            } else if (co.getName().equals(CONFIGURATION_OBJECT_SERIAL_NAME)){
                if (!PinFactory.isSerialPin(pin)) throw new IllegalArgumentException();
            }else if (co.getName().equals(CONFIGURATION_OBJECT_TEMPERATURE_NAME)){
                if (!PinFactory.isTemperaturePin(pin)) throw new IllegalArgumentException();
            }

            if (co.getPinMap().containsKey(pin.getPin())){
                Pin old = co.getPinMap().get(pin.getPin());

                // Same mode, or no mode on either: the existing pin is amended in place and only
                // patch events are returned.
                if (Objects.equals(old.getStringMode(), pin.getStringMode())){
                    List<PinPatchEventData> eventDatas = old.amend(pin);
                    result.addAll(eventDatas);
                } else {
                    // The new pin replaces the old one. The delete event is added before the new
                    // event, so a consumer removes the old pin first.
                    co.setPin(pin);
                    DeletePinEventData dped = new DeletePinEventData();
                    dped.setScreenName(co.getName());
                    dped.setPin(pin.getPin());
                    NewPinEventData nped = new NewPinEventData();
                    nped.setPin(pin);
                    nped.setScreenName(co.getName());
                    result.add(dped);
                    result.add(nped);
                }

            } else {
                co.setPin(pin);
                NewPinEventData nped = new NewPinEventData();
                nped.setPin(pin);
                nped.setScreenName(co.getName());
                result.add(nped);
            }

            return result;

        } else {
            // Without an active group there is nothing to place the pin into.
            throw new IllegalArgumentException();
        }

    }


}
