/*
 * Holds the settings of one serial connection (port name, baud rate, parity, stop bits) and the
 * slave devices reached through it. Each setter stores the new value and then passes the old and
 * new value to the inherited support object under the matching SerialConnection or MasterDevice
 * property name. Slaves sit in a TreeMap keyed by address, so lookups, the last slave and the
 * slave list all follow ascending address order. toPersistableJSONObject writes the same data keys
 * that the JSON constructor reads back.
 */
package cz.ralsato.conftool.device;

import cz.ralsato.conftool.dev.ConnectionType;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class BasicSerialConnection extends BasicConnection implements SerialConnection {

    private String port;
    private int baudRate;
    private int parity;
    private int stopBits;
    private boolean slaveChainExpanded;
    /**
     * Keyed by address; adding a slave whose address is already present replaces the earlier one.
     */
    private Map<Integer, SlaveDevice> slaves = new TreeMap<>();

    private ConnectionType type = ConnectionType.SERIAL;

    public BasicSerialConnection(String id, PropertyChangeListener listener) {
        super(listener);
        this.setId(id);
    }

    /**
     * Rebuilds a connection from the data object written by toPersistableJSONObject; each key must
     * be present with the right type, or org.json throws JSONException. The setters run after
     * super(l), so each loaded value goes through the same change notification as a later edit.
     */
    public BasicSerialConnection(String id, JSONObject data, String className, PropertyChangeListener l) {
        super(l);

        this.setId(id);
        this.setName(data.getString("name"));
        this.setPort(data.getString("port"));
        this.setBaudRate(data.getInt("baudRate"));
        this.setParity(data.getInt("parity"));
        this.setStopBits(data.getInt("stopBits"));
        this.setPersistent(data.getBoolean("persistent"));
    }

    /**
     * Copies settings, flags and status from another connection; slaves are not copied, so the new
     * object starts with an empty slave map.
     */
    public BasicSerialConnection(SerialConnection that) {
        this.setName(that.getName());
        this.setBaudRate(that.getBaudRate());
        this.setId(that.getId());
        this.setLast(that.isLast());
        this.setParity(that.getParity());
        this.setPersistent(that.isPersistent());
        this.setPort(that.getPort());
        this.setSlaveChainExpanded(that.isSlaveChainExpanded());
        this.setStopBits(that.getStopBits());
        this.setStatus(that.getStatus());
    }

    @Override
    public String getPort() {
        return port;
    }

    @Override
    public void setPort(String newVal) {
        final String oldVal = port;
        this.port = newVal;
        support.firePropertyChange(SerialConnection.PROP_PORT, oldVal, newVal);
    }

    @Override
    public int getBaudRate() {
        return baudRate;
    }

    @Override
    public void setBaudRate(int newVal) {
        final int oldVal = this.baudRate;
        this.baudRate = newVal;
        support.firePropertyChange(SerialConnection.PROP_BAUD_RATE, oldVal, newVal);
    }

    @Override
    public int getParity() {
        return parity;
    }

    @Override
    public void setParity(int newVal) {
        final int oldVal = this.parity;
        this.parity = newVal;
        support.firePropertyChange(SerialConnection.PROP_PARITY, oldVal, newVal);
    }

    @Override
    public int getStopBits() {
        return stopBits;
    }

    @Override
    public void setStopBits(int newVal) {
        final int oldVal = this.stopBits;
        this.stopBits = newVal;
        support.firePropertyChange(SerialConnection.PROP_STOPBITS, oldVal, newVal);
    }

    @Override
    public boolean isSlaveChainExpanded() {
        return slaveChainExpanded;
    }

    @Override
    public void setSlaveChainExpanded(boolean newVal) {
        final boolean oldVal = this.slaveChainExpanded;
        this.slaveChainExpanded = newVal;

        support.firePropertyChange(MasterDevice.PROP_SLAVE_CHAIN_EXPANDED, oldVal, newVal);
    }

    @Override
    public List<SerialConnection.SerialPort> getAllAvailablePorts() {
        // Builds a fresh list on each call from jSerialComm's current port enumeration; it is
        // empty when the system reports no ports. The system port name becomes the descriptor.
        List<SerialConnection.SerialPort> ports = new ArrayList<>();
        for (com.fazecast.jSerialComm.SerialPort port : com.fazecast.jSerialComm.SerialPort.getCommPorts()) {
            ports.add(new SerialConnection.SerialPort(
                    port.getSystemPortName(),
                    port.getPortDescription(),
                    port.getDescriptivePortName()));
        }

        return ports;
    }

    @Override
    public JSONObject toPersistableJSONObject() {
        final JSONObject jo = new JSONObject();
        final JSONObject metadata = new JSONObject();
        final JSONObject data = new JSONObject();

        metadata.put("id", getId());
        // Matches the className argument of DeviceFactory.createPersistedConnection.
        metadata.put("class", this.getClass().getName());

        // Only these six values are persisted; slaves, status, the last flag and the expanded flag
        // are not.
        data.put("port", getPort());
        data.put("baudRate", getBaudRate());
        data.put("parity", getParity());
        data.put("stopBits", getStopBits());
        data.put("name", getName());
        data.put("persistent", isPersistent());

        jo.put("metadata", metadata);
        jo.put("data", data);
        return jo;
    }

    @Override
    public void addSlave(SlaveDevice slave) {
        // A null slave throws NullPointerException, since its address is read first.
        slaves.put(slave.getAddress(), slave);
    }

    @Override
    public void removeSlave(int addr) {
        slaves.remove(addr);
    }

    @Override
    public SlaveDevice getSlave(int address) {
        return slaves.get(address);
    }

    @Override
    public SlaveDevice getLastSlave() {
        SlaveDevice ret = null;
        if (!slaves.isEmpty()) {
            // The highest key is the highest address: slaves at 1, 4 and 7 give the slave at 7. An
            // empty map returns null.
            Integer addr = Collections.max(slaves.keySet());
            ret = getSlave(addr);
        }
        return ret;
    }

    @Override
    public List<SlaveDevice> getSlaves() {
        // A new list, so callers can change it without touching the map; order is ascending
        // address.
        List<SlaveDevice> ret = new ArrayList<>();
        ret.addAll(slaves.values());
        return ret;
    }

    @Override
    public ConnectionType getType() {
        return type;
    }
}
