package cz.ralsato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

@Order(4)
class ConnectionsTest extends LabTest {

    private List<String> sns(JSONArray connections) {
        List<String> l = new ArrayList<>();
        for (Object o : connections) {
            l.add(((JSONObject) o).optString("sn"));
        }
        return l;
    }

    @Test
    void devicesFoundByMulticastStayOkWhileTheyAnswer() throws InterruptedException {
        awaitConnection("0050C2010021", "OK");
        for (int i = 0; i < 40; i++) {
            assertEquals("OK", connectionBySn("0050C2010021").getString("status"));
            Thread.sleep(250);
        }
    }

    @Test
    void connectionsAreFilteredOrderedAndFoundById() {
        awaitConnection("0050C2010021", "OK");
        awaitConnection("0050C2010022", "OK");
        JSONArray found = get("/api/connections?filter_by=found%20static").array();
        assertTrue(sns(found).contains("0050C2010021"));
        assertFalse(sns(found).contains("0050C2010022"));
        found.forEach(c -> assertEquals("STATIC", ((JSONObject) c).getString("dhcpMode")));
        assertEquals(sns(found), sns(get("/api/connections?filter_by=found_static").array()));

        List<String> bySn = sns(get("/api/connections?order_by=sn").array());
        List<String> sorted = new ArrayList<>(bySn);
        sorted.sort(null);
        assertEquals(sorted, bySn);

        String near = call("POST", "/api/connections", new JSONObject().put("type", "network").put("address", "10.77.0.9")).json().getString("id");
        List<Long> byIp = new ArrayList<>();
        for (Object o : get("/api/connections?order_by=ip_address").array()) {
            if (((JSONObject) o).getString("type").equals("NETWORK")) {
                String[] octets = ((JSONObject) o).getString("address").replaceAll(".*/", "").split("\\.");
                byIp.add(Long.parseLong(octets[0]) << 24 | Long.parseLong(octets[1]) << 16 | Long.parseLong(octets[2]) << 8 | Long.parseLong(octets[3]));
            }
        }
        List<Long> sortedIps = new ArrayList<>(byIp);
        sortedIps.sort(null);
        assertEquals(sortedIps, byIp);
        assertTrue(byIp.size() >= 3, byIp.toString());
        call("DELETE", "/api/connections/" + near, null);

        String id = connectionBySn("0050C2010022").getString("id");
        assertEquals("0050C2010022", get("/api/connections/" + id).json().getString("sn"));
        assertEquals(404, get("/api/connections/NOPE1").status);
    }

    @Test
    void aDeviceAddedByAddressBecomesThatDeviceAndCanBeDeleted() throws InterruptedException {
        Response added = call("POST", "/api/connections", new JSONObject().put("type", "network").put("address", "10.77.0.11"));
        assertEquals(200, added.status);
        String id = added.json().getString("id");
        JSONObject device = await(30, () -> get("/api/connections/" + id).json(),
                c -> c.getString("sn").equals("0050C2010011") && c.getString("status").equals("REMOTE"));
        assertEquals("IO16-S", device.getString("model"));
        assertTrue(device.getBoolean("persistent"));
        assertEquals(400, call("POST", "/api/connections", new JSONObject().put("type", "network").put("address", "no-such-host.invalid")).status);
        assertEquals(400, call("POST", "/api/connections", new JSONObject().put("type", "usb")).status);

        assertEquals(200, call("DELETE", "/api/connections/" + id, null).status);
        Thread.sleep(8000);
        assertEquals(404, get("/api/connections/" + id).status);
        // The device still answers, so it may be found again, once, but never as a phantom.
        JSONArray all = get("/api/connections").array();
        assertTrue(sns(all).stream().filter("0050C2010011"::equals).count() <= 2, all.toString());
        all.forEach(c -> assertFalse(((JSONObject) c).isNull("status"), all.toString()));
        assertEquals(404, call("DELETE", "/api/connections/" + id, null).status);
    }

    @Test
    void aSerialConnectionFindsTheSlaveOnItsBus() throws Exception {
        String id = call("POST", "/api/connections", new JSONObject().put("type", "serial")).json().getString("id");
        JSONObject patch = new JSONObject().put("port", pty()).put("stopBits", "1").put("baudRate", "9600")
                .put("slaveChainExpanded", "true");
        assertEquals(200, call("PATCH", "/api/connections/" + id, patch).status);
        JSONObject slave = await(60, () -> get("/api/connections/" + id + "%7C1"), r -> r.status == 200).json();
        assertEquals("0050C2030001", slave.getString("sn"));
        assertEquals("DIM32ES", slave.getString("model"));
        assertEquals(400, call("PATCH", "/api/connections/" + id, new JSONObject().put("speed", "1")).status);
    }

    @Test
    void changesOfANetworkDeviceReachTheDevice() {
        String id = awaitConnection("0050C2010021", "OK").getString("id");
        JSONObject patch = new JSONObject().put("name", "far-away").put("gateway", "10.78.0.1");
        assertEquals(200, call("PATCH", "/api/connections/" + id, patch).status);
        JSONObject cfg = await(30, () -> STAND_IN.netCfg("0050C2010021"),
                c -> c.getString("name").equals("far-away") && c.getString("gw").equals("10.78.0.1"));
        await(30, () -> STAND_IN.netCfg("0050C2010021"), c -> !c.getBoolean("chan"));
        assertEquals("static", cfg.getString("dhcp"));
        assertEquals(400, call("PATCH", "/api/connections/" + id, new JSONObject().put("colour", "red")).status);
        assertEquals(422, call("PATCH", "/api/connections/" + id, new JSONObject().put("dhcpMode", "auto")).status);
        assertEquals(422, call("PATCH", "/api/connections/" + id, new JSONObject().put("address", "no-such-host.invalid")).status);

        String master = awaitConnection("0050C2010011", "REMOTE").getString("id");
        assertEquals(200, call("PATCH", "/api/connections/" + master, new JSONObject().put("slaveChainExpanded", "true")).status);
        JSONObject slave = await(60, () -> get("/api/connections/" + master + "%7C2"), r -> r.status == 200).json();
        assertEquals("0050C2020002", slave.getString("sn"));
    }
}
