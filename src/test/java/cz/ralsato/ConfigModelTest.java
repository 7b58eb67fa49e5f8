package cz.ralsato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cz.ralsato.conftool.ConfigurationProvider;
import cz.ralsato.conftool.dev.BasicSlaveConfigFactory;
import cz.ralsato.conftool.dev.Config;
import cz.ralsato.conftool.dev.ConnectionType;
import cz.ralsato.conftool.dev.ConnectionTypeFactory;
import cz.ralsato.conftool.dev.DeviceFactory;
import cz.ralsato.conftool.dev.SlaveConfig;
import cz.ralsato.conftool.iptools.net.BasicNetworkConfigFactory;
import cz.ralsato.conftool.iptools.net.NetworkConfig;

import java.net.InetAddress;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

@Order(0)
class ConfigModelTest {

    private static NetworkConfig config(String name) throws Exception {
        NetworkConfig cfg = BasicNetworkConfigFactory.INSTANCE.getNetworkConfig("IO16-S", DeviceFactory.INSTANCE);
        cfg.setName(name);
        cfg.setVersion(new Config.Version("1.2.3"));
        cfg.setAddress(InetAddress.getByName("10.77.0.11"));
        cfg.setSubnetCidr(20);
        cfg.setGateway(InetAddress.getByName("10.77.0.1"));
        cfg.setDns(InetAddress.getByName("10.77.0.1"));
        cfg.setDhcpMode(NetworkConfig.DhcpMode.STATIC);
        SlaveConfig slave = BasicSlaveConfigFactory.INSTANCE.getSlaveConfig("DIOM16ES");
        slave.setMaster(cfg);
        slave.setAddr(2);
        slave.setDevice("DIOM16ES");
        cfg.addSlave(2, slave);
        return cfg;
    }

    @Test
    void networkConfigsWithSlavesCompareThroughTheirBaseAndConvertMasks() throws Exception {
        NetworkConfig a = config("io16"), b = config("io16");
        assertEquals("IO16-S", a.getDevice());
        assertEquals(a, b);
        assertEquals(a.getSlave(2), b.getSlave(2));
        b.getSlave(2).setDevice("DIM32ES");
        assertNotEquals(a.getSlave(2), b.getSlave(2));
        assertNotEquals(a, config("other"));
        b.setVersion(new Config.Version("1.2.4"));
        assertNotEquals(a, b);

        assertEquals("255.255.240.0", a.getSubnetMask().getHostAddress());
        a.setSubnetMask(InetAddress.getByName("255.255.255.128"));
        assertEquals(25, a.getSubnetCidr());
        assertEquals(a.getSlave(2), a.getLastSlave());
    }

    @Test
    void connectionTypesAndProperties() {
        assertEquals(ConnectionType.SERIAL, ConnectionTypeFactory.getConnectioTypeByName("Serial"));
        assertNull(ConnectionTypeFactory.getConnectioTypeByName("usb"));
        assertEquals("true", ConfigurationProvider.getInstance().getProperty(ConfigurationProvider.PROP_TCP_CONNECTION_ENABLED));
        assertNull(ConfigurationProvider.getInstance().getProperty("nothing"));
    }
}
