/*
 * Serial device contract that adds an IP address and a port, with constants that give the property
 * names for those two values.
 */
package cz.ralsato.conftool.dev;

import cz.ralsato.conftool.device.AbstractSerialDevice;

import java.net.InetAddress;

public interface AbstractBridgedDevice extends AbstractSerialDevice {
    public static final String PROP_ADDRESS = "address";
    public static final String PROP_PORT = "port";

    public InetAddress getAddress();
    public void setAddress(InetAddress address);
    public int getPort();
    public void setPort(int port);
}
