/*
 * Models one group of device ports of a single kind (inputs, outputs, serial or temperature) as a
 * map from pin number to Pin, and builds the JSON getPort and setPort packets for that group. The
 * group name picks both the Pin subclass used to prefill default pins and the port value written
 * into each packet body. The fixed list of pin numbers given at construction decides which pins
 * are queried and what getPinCount reports. The pin map can be cleared and refilled through setPin
 * as data arrives. Each packet is a head with func and type plus a body with port and pin; the
 * slave variants put an addr field in the head.
 */
package cz.ralsato.conftool.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;

import cz.ralsato.conftool.configuration.pins.BaseInputDigitalPin;
import cz.ralsato.conftool.configuration.pins.BaseOutputDigitalPin;
import cz.ralsato.conftool.configuration.pins.SerialPin;
import cz.ralsato.conftool.configuration.pins.TemperaturePin;
import cz.ralsato.conftool.configuration.pins.internal_pins.CommonPortMode;
import cz.ralsato.conftool.configuration.pins.internal_pins.Parity;
import cz.ralsato.conftool.configuration.pins.internal_pins.Pin;
import cz.ralsato.conftool.configuration.pins.internal_pins.SerialPortMode;
import cz.ralsato.conftool.configuration.pins.internal_pins.TemperatureState;
import cz.ralsato.conftool.iptools.LinkedJSONObject;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BasicConfigurationObject implements ConfigurationObject {

    private String name;
    /**
     * Keyed by pin number. Both constructors create a LinkedHashMap, so iteration follows
     * insertion order.
     */
    private Map<Integer,Pin> pins;
    private boolean active;
    /**
     * Fixed set of pin numbers for this group. Unlike the pin map it is never cleared, so it keeps
     * the full range after clearPins.
     */
    private final List<Integer> pinNumbers4Requests;
    private final String portParam4Requests;
    /**
     * Initialised before any constructor body runs, so every default pin created there receives
     * this listener.
     */
    private PropertyChangeListener changeListener = evt -> System.out.println("change registered by default listener");


    //inputs, outputs, serial, temperature
    public BasicConfigurationObject(String name, boolean active, List<Integer> pinNumbers4Requests){

        // The number list is stored as given, not copied.
        this.name = name;
        this.pinNumbers4Requests = pinNumbers4Requests;
        pins = new LinkedHashMap<>();
        this.active = active;

        // Each of the four known group names fills every listed pin number with a default pin of
        // the matching kind. Any other name creates no pins and uses the name itself as the port
        // value in requests.
        if (name.equals(ConfigurationObjectProvider.CONFIGURATION_OBJECT_INPUTS_NAME)){
            portParam4Requests = PORT_PARAM_INPUT;
            for (Integer i: pinNumbers4Requests){
                pins.put(i,new BaseInputDigitalPin(i,"Default",false,false, CommonPortMode.UNKNOWN,0,false,changeListener));
            }
        } else if (name.equals(ConfigurationObjectProvider.CONFIGURATION_OBJECT_OUTPUTS_NAME)){
            portParam4Requests = PORT_PARAM_OUTPUT;
            for (Integer i: pinNumbers4Requests){
                pins.put(i,new BaseOutputDigitalPin(i,"Default",false,false, CommonPortMode.UNKNOWN,false,changeListener));
            }
        } else if (name.equals(ConfigurationObjectProvider.CONFIGURATION_OBJECT_SERIAL_NAME)){
            portParam4Requests = PORT_PARAM_SERIAL;
            for (Integer i: pinNumbers4Requests){
                pins.put(i, new SerialPin(i,"Default",false,changeListener, 0, 0, Parity.NONE, SerialPortMode.UNKNOWN));
            }
        } else if (name.equals(ConfigurationObjectProvider.CONFIGURATION_OBJECT_TEMPERATURE_NAME)){
            portParam4Requests = PORT_PARAM_TEMPERATURE;
            for (Integer i: pinNumbers4Requests){
                pins.put(i, new TemperaturePin(i,"Default",false,changeListener, "id", 0, TemperatureState.UNKNOWN));
            }
        } else{
            this.portParam4Requests = name;
        }
    }

    public BasicConfigurationObject(String name, boolean active, int lower_pin, int upper_pin){
        this.name = name;
        this.active = active;
        pins = new LinkedHashMap<>();
        pinNumbers4Requests = new LinkedList<>();

        // Inclusive range: 33 to 37 gives the five pins 33, 34, 35, 36 and 37. A lower bound above
        // the upper one gives no pins at all.
        for (int i = lower_pin; i<=upper_pin; i++){
            pinNumbers4Requests.add(i);
        }

        if (name.equals(ConfigurationObjectProvider.CONFIGURATION_OBJECT_INPUTS_NAME)){
            portParam4Requests = PORT_PARAM_INPUT;
            for (Integer i: pinNumbers4Requests){
                pins.put(i,new BaseInputDigitalPin(i,"Default",false,false, CommonPortMode.UNKNOWN,0,false,changeListener));
            }
        } else if (name.equals(ConfigurationObjectProvider.CONFIGURATION_OBJECT_OUTPUTS_NAME)){
            portParam4Requests = PORT_PARAM_OUTPUT;
            for (Integer i: pinNumbers4Requests){
                pins.put(i,new BaseOutputDigitalPin(i,"Default",false,false, CommonPortMode.UNKNOWN,false,changeListener));
            }
        } else if (name.equals(ConfigurationObjectProvider.CONFIGURATION_OBJECT_SERIAL_NAME)){
            portParam4Requests = PORT_PARAM_SERIAL;
            for (Integer i: pinNumbers4Requests){
                pins.put(i, new SerialPin(i,"Default",false,changeListener, 0, 0, Parity.NONE, SerialPortMode.UNKNOWN));
            }
        } else if (name.equals(ConfigurationObjectProvider.CONFIGURATION_OBJECT_TEMPERATURE_NAME)){
            portParam4Requests = PORT_PARAM_TEMPERATURE;
            for (Integer i: pinNumbers4Requests){
                pins.put(i, new TemperaturePin(i,"Default",false,changeListener, "id", 0, TemperatureState.UNKNOWN));
            }
        } else{
            this.portParam4Requests = name;
        }

    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    //"getPort" packets
    @Override
    public List<JSONObject> getPortRequests(){

        // Known pins are left out only when the map size differs from the number list size. With
        // 16 numbers and an empty map after clearPins, nothing is removed and 16 packets are
        // built. With pins 1 to 3 stored, 13 packets cover pins 4 to 16. With all 16 stored, the
        // sizes match and all 16 are requested again.
        List<Integer> numbers = new ArrayList<>();
        numbers.addAll(pinNumbers4Requests);
        if (pins.keySet().size() != pinNumbers4Requests.size()){
            numbers.removeAll(pins.keySet());
        }

        List<JSONObject> requests = new ArrayList<>();
        for (Integer i: numbers){
            JSONObject packet = new LinkedJSONObject();
            JSONObject head = new JSONObject();
            head.put("func",CMD_GET_PORT);
            head.put("type",TYPE_REQUEST);
            // The head here always carries this same num value. The slave variant carries addr
            // instead.
            head.put("num",69);
            JSONObject body = new JSONObject();
            body.put("port",portParam4Requests);
            body.put("pin", i);
            packet.put("head",head);
            packet.put("body",body);
            requests.add(packet);
        }
        // Copying through the first packet's text means that removing pin affects only the copy.
        // The copy is a plain JSONObject. At least one packet is needed, since an empty number
        // list makes get(0) throw IndexOutOfBoundsException. The same copy object is inserted at
        // index 0 twice, so the list starts with the pinless request twice, followed by the
        // per-pin packets.
        JSONObject genReq = new JSONObject(requests.get(0).toString());
        genReq.getJSONObject("body").remove("pin");
        requests.add(0,genReq);
        requests.add(0,genReq);

        return requests;
    }

    //"getPort" packets
    @Override
    public List<JSONObject> getSlavePortRequests(int addr){

        // Selects pin numbers exactly as getPortRequests does, but adds no pinless request, so an
        // empty selection returns an empty list.
        List<Integer> numbers = new ArrayList<>();
        numbers.addAll(pinNumbers4Requests);
        if (pins.keySet().size() != pinNumbers4Requests.size()){
            numbers.removeAll(pins.keySet());
        }

        List<JSONObject> requests = new ArrayList<>();
        for (Integer i: numbers){
            JSONObject packet = new LinkedJSONObject();
            JSONObject head = new JSONObject();
            head.put("func",CMD_GET_PORT);
            head.put("type",TYPE_REQUEST);
            head.put("addr",addr);
            JSONObject body = new JSONObject();
            body.put("port",portParam4Requests);
            body.put("pin", i);
            packet.put("head",head);
            packet.put("body",body);
            requests.add(packet);
        }
        return requests;
    }

    @Override
    @JsonIgnore
    public Map<Integer,Pin> getPinMap(){
        // Returns the live map, so changes through it, including setPin, act on this object
        // directly.
        return pins;
    }

    //setPort with one property
    @Override
    public JSONObject getSetRequest(String property, Object value, int pin){
        // The property is written after port and pin, so a property named port or pin replaces
        // those values.
        JSONObject request = new LinkedJSONObject();

        JSONObject head = new JSONObject();
        head.put("func", CMD_SET_PORT);
        head.put("type", TYPE_REQUEST);

        JSONObject body = new JSONObject();
        body.put("port", portParam4Requests);
        body.put("pin",pin);
        body.put(property, value);
        request.put("head", head);
        request.put("body", body);

        return request;
    }

    //setPort with one property
    @Override
    public JSONObject getSlaveSetRequest(String property, Object value, int pin, int addr){
        // Same packet as the single-property getSetRequest, with addr added to the head.
        JSONObject request = new LinkedJSONObject();

        JSONObject head = new JSONObject();
        head.put("func", CMD_SET_PORT);
        head.put("type", TYPE_REQUEST);
        head.put("addr",addr);

        JSONObject body = new JSONObject();
        body.put("port", portParam4Requests);
        body.put("pin",pin);
        body.put(property, value);
        request.put("head", head);
        request.put("body", body);

        return request;
    }
    //setPort with more properties
    @Override
    public JSONObject getSetRequest(Map<String,Object> values, int pin){
        JSONObject request = new LinkedJSONObject();

        JSONObject head = new JSONObject();
        head.put("func", CMD_SET_PORT);
        head.put("type", TYPE_REQUEST);

        JSONObject body = new JSONObject();
        body.put("port", portParam4Requests);
        body.put("pin",pin);
        // Entries are copied in the map's iteration order. A key of port or pin overwrites the
        // values set just above, and an empty map yields a body with only port and pin.
        for (Map.Entry<String,Object> entry: values.entrySet()){
            body.put(entry.getKey(),entry.getValue());
        }
        request.put("head", head);
        request.put("body", body);

        return request;
    }

    //setPort with more properties
    @Override
    public JSONObject getSlaveSetRequest(Map<String,Object> values, int pin, int addr){
        JSONObject request = new LinkedJSONObject();

        JSONObject head = new JSONObject();
        head.put("func", CMD_SET_PORT);
        head.put("type", TYPE_REQUEST);
        head.put("addr",addr);

        JSONObject body = new JSONObject();
        body.put("port", portParam4Requests);
        body.put("pin",pin);
        // Same merge rules as the master variant; only the addr in the head differs.
        for (Map.Entry<String,Object> entry: values.entrySet()){
            body.put(entry.getKey(),entry.getValue());
        }
        request.put("head", head);
        request.put("body", body);

        return request;
    }

    @Override
    public int getPinCount() {
        // Counts the requested pin numbers, not the stored pins, so the count is unchanged after
        // clearPins or a partial fill.
        return pinNumbers4Requests.size();
    }

    public List<Pin> getPins(){
        // A new list built from the map values. Adding to it or removing from it leaves the map
        // alone, but the Pin objects are shared.
        return new ArrayList<>(pins.values());
    }

    public void setPins(Map<Integer,Pin> pins) {
        // Replaces the map wholesale; setPin, getPins and getPortRequests then work on this map
        // and its iteration order.
        this.pins = pins;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActive(boolean active){
        this.active = active;
    }

    @Override
    public void makePinsNotAlive() {
        // Only flags each stored pin as not live; no pin is removed from the map.
        for (Pin p: pins.values()){
            p.setLive(false);
        }
    }

    @Override
    public void setPin(Pin pin) {
        // Keyed by the pin's own number, so a pin with a stored number replaces the old entry. A
        // number outside the request list is still added.
        pins.put(pin.getPin(),pin);
    }

    @Override
    public void clearPins() {
        pins.clear();
    }


}
