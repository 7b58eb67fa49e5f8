/*
 * Config of a slave unit, adding the network config of its master and an integer address.
 */
package cz.ralsato.conftool.dev;

import cz.ralsato.conftool.iptools.net.NetworkConfig;

public interface SlaveConfig extends Config {
    public NetworkConfig getMaster();
    public void setMaster(NetworkConfig master);
    public int getAddr();
    public void setAddr(int addr);
}
