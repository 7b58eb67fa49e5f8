/*
 * Holds one network interface's settings on top of the fields inherited from BasicConfig: address,
 * subnet mask, gateway, DNS server, DHCP mode and a changed flag. It also keeps slave
 * configurations keyed by integer address. The mask is stored only as an InetAddress, and
 * getSubnetCidr and setSubnetCidr convert between it and a prefix length on each call.
 */
package cz.ralsato.conftool.iptools.net;

import cz.ralsato.conftool.dev.BasicConfig;
import cz.ralsato.conftool.dev.SlaveConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BasicNetworkConfig extends BasicConfig implements NetworkConfig {

    private boolean changed;
    private InetAddress address;
    private InetAddress subnetMask;
    private InetAddress gateway;
    private InetAddress dns;
    private NetworkConfig.DhcpMode dhcpMode;
    /**
     * Sorted by key, so getSlaves lists slaves by ascending address and getLastSlave can take the
     * largest key; a second put on the same key replaces the earlier slave.
     */
    private Map<Integer, SlaveConfig> slaves = new TreeMap<>();

    @Override
    public boolean isChanged() {
        return changed;
    }

    @Override
    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public InetAddress getAddress() {
        return address;
    }

    @Override
    public void setAddress(InetAddress address) {
        this.address = address;
    }

    @Override
    public InetAddress getSubnetMask() {
        return subnetMask;
    }

    @Override
    public void setSubnetMask(InetAddress subnetMask) {
        this.subnetMask = subnetMask;
    }

    @Override
    public InetAddress getGateway() {
        return gateway;
    }

    @Override
    public void setGateway(InetAddress gateway) {
        this.gateway = gateway;
    }

    @Override
    public InetAddress getDns() {
        return dns;
    }

    @Override
    public void setDns(InetAddress dns) {
        this.dns = dns;
    }

    @Override
    public NetworkConfig.DhcpMode getDhcpMode() {
        return dhcpMode;
    }

    @Override
    public void setDhcpMode(NetworkConfig.DhcpMode dhcpMode) {
        this.dhcpMode = dhcpMode;
    }

    @Override
    public String toString() {
        // Formats as "name (id,address)"; the address must be set, since getHostAddress is called
        // on it.
        return String.format("%s (%s,%s)", getName(), getId(), getAddress().getHostAddress());
    }

    @Override
    public boolean equals(Object o) {
        // Compares inherited fields first, then each network field. This object's address, mask,
        // gateway, DNS and DHCP mode must be non-null because equals is called on them. Slaves
        // take no part.
        if (!super.equals(o))
            return false;
        if (!(o instanceof NetworkConfig))
            return false;
        NetworkConfig cfg = (NetworkConfig) o;
        if (!getAddress().equals(cfg.getAddress()))
            return false;
        if (!getSubnetMask().equals(cfg.getSubnetMask()))
            return false;
        if (!getGateway().equals(cfg.getGateway()))
            return false;
        if (!getDns().equals(cfg.getDns()))
            return false;
        if (!getDhcpMode().equals(cfg.getDhcpMode()))
            return false;
        if (isChanged() != cfg.isChanged())
            return false;
        return true;
    }

    @Override
    public int getSubnetCidr() {
        int r = 0;
        for (int i = 0; i < 4; i++) {
            for (int m = 7; m >= 0; m--) {
                if (((getSubnetMask().getAddress()[i] >> m) & 1) > 0) {
                    r++;
                } else {
                    return r;
                }
            }
        }
        return r;
    }

    @Override
    public void setSubnetCidr(int subnetCidr) {
        byte[] addr = {0,0,0,0};
        int r = 0;
        for (int i = 0; i < 4; i++) {
            int m = 7;
            while (m >= 0 && subnetCidr > r) {
                addr[i] += Math.pow(2, m);
                r++;
                m--;
            }
        }
        // getByAddress throws only for an array of illegal length, and this one always has four
        // bytes.
        try {
            subnetMask = InetAddress.getByAddress(addr);
        } catch (UnknownHostException e) {
        }
    }

    @Override
    public void addSlave(int addr, SlaveConfig slave) {
        this.slaves.put(addr, slave);
    }

    @Override
    public void removeSlave(int addr) {
        this.slaves.remove(addr);
    }

    @Override
    public SlaveConfig getSlave(int addr) {
        return this.slaves.get(addr);
    }

    @Override
    public SlaveConfig getLastSlave() {
        // Null when there are no slaves, otherwise the slave with the highest address.
        SlaveConfig ret = null;
        if (!this.slaves.isEmpty()) {
            Integer addr = Collections.max(this.slaves.keySet());
            ret = getSlave(addr);
        }
        return ret;
    }

    @Override
    public List<SlaveConfig> getSlaves() {
        // A new list on each call, so changing it leaves the stored slaves untouched.
        List<SlaveConfig> ret = new ArrayList<>();
        ret.addAll(this.slaves.values());
        return ret;
    }

}
