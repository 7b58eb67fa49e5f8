/*
 * Holds slave devices keyed by an integer address, plus an expanded flag whose property name is
 * PROP_SLAVE_CHAIN_EXPANDED.
 */
package cz.ralsato.conftool.device;

import java.util.List;

public interface MasterDevice {
    String PROP_SLAVE_CHAIN_EXPANDED = "slaveChainExpanded";

    boolean isSlaveChainExpanded();
    void setSlaveChainExpanded(boolean newVal);

    void addSlave(SlaveDevice slave);
    void removeSlave(int addr);
    SlaveDevice getSlave(int address);
    SlaveDevice getLastSlave();
    List<SlaveDevice> getSlaves();
}
