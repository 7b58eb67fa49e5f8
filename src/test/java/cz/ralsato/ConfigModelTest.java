package cz.ralsato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.ralsato.conftool.ConfigurationProvider;
import cz.ralsato.conftool.configuration.pins.internal_pins.BasicPin;
import cz.ralsato.conftool.dev.BasicSlaveConfigFactory;
import cz.ralsato.conftool.dev.Config;
import cz.ralsato.conftool.dev.ConnectionType;
import cz.ralsato.conftool.dev.ConnectionTypeFactory;
import cz.ralsato.conftool.dev.DeviceFactory;
import cz.ralsato.conftool.dev.SlaveConfig;
import cz.ralsato.conftool.device.BasicNetworkDevice;
import cz.ralsato.conftool.device.Version;
import cz.ralsato.conftool.iptools.IpTools;
import cz.ralsato.conftool.iptools.JsonSocket;
import cz.ralsato.conftool.iptools.net.BasicNetworkConfigFactory;
import cz.ralsato.conftool.iptools.net.NetworkConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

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

    @Test
    void devicesPinsAndVersionsParseTheirDataOrRefuseIt() {
        Version v = new Version("1.2.3rc1");
        assertEquals(3, v.revision);
        assertEquals("rc1", v.status);

        JSONObject packet = new JSONObject("{\"gw\":\"10.77.0.1\",\"ser\":\"0050C2010011\",\"ver\":\"1.0.0\",\"dev\":\"IO16-S\","
                + "\"iden\":false,\"name\":\"io16\",\"dns\":\"10.77.0.1\",\"sn\":\"255.255.255.0\",\"chan\":false,"
                + "\"addr\":\"10.77.0.11\",\"dhcp\":\"static\"}");
        JSONObject stored = new JSONObject(new BasicNetworkDevice("SAT7", packet, null).toPersistableJSONObject().toString())
                .getJSONObject("data");
        packet.remove("chan");
        assertThrows(IllegalArgumentException.class, () -> new BasicNetworkDevice("SAT8", packet, null));
        stored.remove("address");
        assertThrows(IllegalArgumentException.class,
                () -> new BasicNetworkDevice("SAT7", stored, BasicNetworkDevice.class.getName(), null));

        List<PropertyChangeEvent> events = new ArrayList<>();
        PropertyChangeListener listener = events::add;
        BasicPin pin = new BasicPin(new JSONObject().put("pin", 3), false, listener);
        pin.amend(new BasicPin(new JSONObject().put("pin", 3), false, listener));
        pin.amend(new BasicPin(new JSONObject().put("pin", 3), false, listener));
        pin.setLive(true);
        assertEquals(1, events.size());
    }

    @Test
    void theHostNetworkAndGatewayAreDottedAddresses() {
        byte[] network = IpTools.getMyNetwork(), gateway = IpTools.getMyGateway();
        assertArrayEquals(Arrays.copyOf(network, 3), Arrays.copyOf(gateway, 3));
        assertEquals((network[3] & 0xFF) + 1, gateway[3] & 0xFF);
        assertTrue(IpTools.getMyNetworkString().matches("\\d+(\\.\\d+){3}"), IpTools.getMyNetworkString());
        assertTrue(IpTools.getMyGatewayString().matches("\\d+(\\.\\d+){3}"), IpTools.getMyGatewayString());
    }

    @Test
    void tcpPacketsEndWhereTheirFirstBraceClosesOnTheGivenPort() throws Exception {
        InetAddress local = InetAddress.getLoopbackAddress();
        try (ServerSocket server = new ServerSocket(0, 1, local)) {
            server.setSoTimeout(10000);
            JsonSocket socket = new JsonSocket(local, server.getLocalPort());
            socket.send("{}".getBytes(StandardCharsets.US_ASCII));
            try (Socket device = server.accept()) {
                OutputStream out = device.getOutputStream();
                // The end of the first packet comes in a read of its own; the second nests objects.
                for (String chunk : new String[] {"{\"head\":{\"func\":\"getPort\"},\"body\":{\"pin\":1}", "}",
                        "{\"head\":{\"func\":\"getCfg\"},\"body\":{\"port\":{\"mode\":{\"on\":1}}}}"}) {
                    out.write(chunk.getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    Thread.sleep(300);
                }
                assertEquals(1, new JSONObject(new String(recv(socket))).getJSONObject("body").getInt("pin"));
                assertEquals(1, new JSONObject(new String(recv(socket))).getJSONObject("body")
                        .getJSONObject("port").getJSONObject("mode").getInt("on"));
            } finally {
                socket.close();
            }
        }
    }

    private static byte[] recv(JsonSocket socket) throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            byte[] data = socket.recv();
            if (data != null) {
                return data;
            }
            Thread.sleep(100);
        }
        return new byte[0];
    }
}
