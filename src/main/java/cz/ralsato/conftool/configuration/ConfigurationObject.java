/*
 * Describes one port group of a device: its pins, whether it is the active group, and builders for
 * the JSON getPort and setPort packets. Those packets go to the device itself or, when an address
 * is given, to a slave. The shared constants supply the func, type and port values written into
 * the packets. Methods returning packets or the pin map carry @JsonIgnore, so Jackson
 * serialisation of a group leaves them out.
 */
package cz.ralsato.conftool.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;

import cz.ralsato.conftool.configuration.pins.internal_pins.Pin;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Data model class describing one graphic representation of configuration objects.
 */


public interface ConfigurationObject extends Serializable {

    List<String> PORT_MODES = Arrays.asList(
            "counter","pwm","pulse","off","common", "generator"
    );

    /**
     * Written into the head of every packet as type and func.
     */
    String TYPE_REQUEST = "req";
    String CMD_GET_PORT = "getPort";
    String CMD_SET_PORT = "setPort";

    /**
     * Written into the body as port, one value per group kind.
     */
    String PORT_PARAM_INPUT = "input";
    String PORT_PARAM_OUTPUT = "output";
    String PORT_PARAM_SERIAL = "serial";
    String PORT_PARAM_TEMPERATURE = "temperature";
    String PORT_PARAM_UNDEF = "undefined";


    @JsonIgnore
    List<JSONObject> getPortRequests();
    @JsonIgnore
    List<JSONObject> getSlavePortRequests(int addr);
    @JsonIgnore
    Map<Integer, Pin> getPinMap();

    //setPort with one property
    @JsonIgnore
    JSONObject getSetRequest(String property, Object value, int pin);
    //slave setPort with one property
    @JsonIgnore
    JSONObject getSlaveSetRequest(String property, Object value, int pin, int addr);

    //setPort with more properties
    @JsonIgnore
    JSONObject getSetRequest(Map<String, Object> values, int pin);
    //slave setPort with more properties
    @JsonIgnore
    JSONObject getSlaveSetRequest(Map<String, Object> values, int pin, int addr);



    int getPinCount();
    String getName();
    void setActive(boolean active);
    void makePinsNotAlive();
    boolean isActive();
    void setPin(Pin pin);
    void clearPins();


}
