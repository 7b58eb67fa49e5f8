package cz.ralsato.conftool.dev;

import org.json.JSONObject;

/**
 * Device-specific side of the JSON exchange: handles incoming packets by command ID and builds
 * outgoing set packets.
 */
public interface DeviceSync {
    /**
     * Handles received data from the device
     * @param id a cmd ID, specified at the start of a received packet
     * @param data json object containing sent data
     * @return true, if data was accepted
     */
    public Boolean onResponse(String id, JSONObject data);

    /**
     * Creates device specific data packet
     * @param id a cmd ID, specified by a caller
     * @return JSON packet ready to be sent
     */
    public JSONObject createSetPacket(String id);
}
