/*
 * Declares what a network interface config exposes beyond Config: addresses as InetAddress, a
 * subnet mask also readable as a prefix length, DHCP mode, a changed flag, and slave configs
 * addressed by integer.
 */
package cz.ralsato.conftool.iptools.net;

import cz.ralsato.conftool.dev.Config;
import cz.ralsato.conftool.dev.SlaveConfig;

import java.net.InetAddress;
import java.util.List;

public interface NetworkConfig extends Config {

    /**
     * Each mode carries a lowercase text form returned by getValue, e.g. STATIC gives "static".
     */
    public static enum DhcpMode {
        STATIC("static"),
        DHCP("dhcp");

        private final String value;

        DhcpMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    };

    boolean isChanged();
    void setChanged(boolean changed);

    InetAddress getAddress();
    void setAddress(InetAddress address);

    InetAddress getSubnetMask();
    void setSubnetMask(InetAddress subnetMask);
    int getSubnetCidr();
    void setSubnetCidr(int subnetCidr);

    InetAddress getGateway();
    void setGateway(InetAddress gateway);

    InetAddress getDns();
    void setDns(InetAddress dns);

    NetworkConfig.DhcpMode getDhcpMode();
    void setDhcpMode(NetworkConfig.DhcpMode dhcpMode);

    void addSlave(int addr, SlaveConfig slave);
    void removeSlave(int addr);
    SlaveConfig getSlave(int addr);
    SlaveConfig getLastSlave();
    List<SlaveConfig> getSlaves();

}
