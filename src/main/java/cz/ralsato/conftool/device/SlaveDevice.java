/*
 * A Device reached through a MasterDevice at an integer address.
 */
package cz.ralsato.conftool.device;

public interface SlaveDevice extends Device, Connection {
    String PROP_ADDRESS = "address";

    int getAddress();
    MasterDevice getMaster();
}
