/*
 * Represents a device reached through a master at a fixed integer address; both are set once in
 * the constructor. Its id joins the master's connection id and the address.
 */
package cz.ralsato.conftool.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import cz.ralsato.conftool.dev.ConnectionType;

import java.beans.PropertyChangeListener;
import java.util.Arrays;

import org.json.JSONObject;

@JsonIgnoreProperties("master")
public class BasicSlaveDevice extends BasicDevice implements SlaveDevice {

    private static final String[] TEMP_SN = {"0053D5F1A000"};

    private final int address;
    private final MasterDevice master;

    private ConnectionType type = ConnectionType.SLAVE;

    public BasicSlaveDevice(MasterDevice master, int address, JSONObject data, PropertyChangeListener l) {
        // Requires the master to be a BasicConnection, else ClassCastException; master id "ser1"
        // and address 3 give id "ser1|3".
        super(((BasicConnection)master).getId() + "|" + address, data, l);
        this.address = address;
        this.master = master;
    }

    @Override
    public int getAddress() {
        return address;
    }

    @Override
    public MasterDevice getMaster() {
        return this.master;
    }

    @Override
    public boolean isTempSn() {
        // Checks against this class's own TEMP_SN, which hides the array declared in Device.
        return Arrays.asList(TEMP_SN).contains(getSn());
    }


    @Override
    public boolean equals(Object obj) {
        boolean ret;
        if (obj instanceof SlaveDevice) {
            SlaveDevice device = (SlaveDevice) obj;
            ret = super.equals(obj);
            ret = ret && getAddress() == device.getAddress();
        } else {
            ret = false;
        }

        return ret;
    }

    @Override
    public ConnectionType getType() {
        return type;
    }
}
