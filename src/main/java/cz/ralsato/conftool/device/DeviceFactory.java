/*
 * Creates every kind of connection the package uses: network devices, serial connections, slaves
 * bound to a master and address, and connections restored from persisted JSON. Each creation
 * method takes a PropertyChangeListener alongside its input, and lookups return existing
 * connections by id or all of them.
 */
package cz.ralsato.conftool.device;

import java.beans.PropertyChangeListener;
import java.util.List;

import org.json.JSONObject;

public interface DeviceFactory {

    NetworkDevice createNetworkDevice(JSONObject data, PropertyChangeListener listener);

    public SlaveDevice createSlaveDevice(MasterDevice master, int address, JSONObject data, PropertyChangeListener listener);

    SerialConnection createSerialConnection(PropertyChangeListener propertyChangeListener);

    Connection getConnection(String id);

    List<Connection> getAllConnections(PropertyChangeListener listener);

    /**
     * Arguments mirror the metadata class and id and the data object written by
     * toPersistableJSONObject.
     */
    Connection createPersistedConnection(String className, String id, JSONObject data, PropertyChangeListener listener);
}
