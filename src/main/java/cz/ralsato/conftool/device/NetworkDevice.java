/*
 * A device reached over IP that also acts as master to slaves; it exposes its address, subnet as
 * both mask and CIDR prefix length, gateway, DNS and DHCP mode, a changed flag, and four
 * connection-state queries.
 */
package cz.ralsato.conftool.device;

import java.net.InetAddress;

public interface NetworkDevice extends Device, MasterDevice {
    /**
     * Shares the text "id" with Connection.PROP_ID, so the two constants name the same property.
     */
    String PROP_NEW_ID = "id";
    String PROP_CHANGED = "changed";
    String PROP_ADDRESS = "address";
    String PROP_SUBNET_MASK = "subnetMask";
    String PROP_SUBNET_CIDR = "subnetCidr";
    String PROP_GATEWAY = "gateway";
    String PROP_DNS = "dns";
    String PROP_DHCP_MODE = "dhcp";

    boolean isChanged();
    void setChanged(boolean newVal);
    InetAddress getAddress();
    void setAddress(InetAddress newVal);
    InetAddress getSubnetMask();
    void setSubnetMask(InetAddress newVal);
    int getSubnetCidr();
    void setSubnetCidr(int newVal);
    InetAddress getGateway();
    void setGateway(InetAddress newVal);
    InetAddress getDns();
    void setDns(InetAddress newVal);

    DhcpMode getDhcpMode();
    void setDhcpMode(DhcpMode newVal);

    boolean isModbusConnected();
    boolean isDataConnected();
    boolean isCfgConnected();
    boolean isArtnetConnected();
}
