/*
 * Basic configuration of a slave unit, adding the network config of its master and a numeric
 * address to the fields inherited from BasicConfig.
 */
package cz.ralsato.conftool.dev;

import cz.ralsato.conftool.iptools.net.NetworkConfig;

public class BasicSlaveConfig extends BasicConfig implements SlaveConfig {
    private NetworkConfig master;
    private int addr;

    public BasicSlaveConfig(){}

    @Override
    public NetworkConfig getMaster(){
        return master;
    }

    @Override
    public void setMaster(NetworkConfig master){
        this.master = master;
    }

    @Override
    public int getAddr() {
        return addr;
    }

    @Override
    public void setAddr(int addr) {
        this.addr = addr;
    }

    /**
     * Equal only when the inherited BasicConfig check passes, o is a SlaveConfig with the same
     * address, and both masters are non-null and equal; a null master on either side makes the
     * result false.
     */
    @Override
    public boolean equals(Object o) {
        if(!super.equals(o))
            return false;

        if(!(o instanceof SlaveConfig))
            return false;

        SlaveConfig cfg = (SlaveConfig)o;
        if(getAddr() != cfg.getAddr())
            return false;

        if(getMaster() == null || cfg.getMaster() == null)
            return false;
        else{
            if(!getMaster().equals(cfg.getMaster()))
                return false;
        }

        return true;
    }
}
