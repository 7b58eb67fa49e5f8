/*
 * Tests the screens of device connections: which screens a model offers and which requests are
 * refused, how activating a screen fills its pins and carries pin writes to the device, and how a
 * backup taken over TCP is restored. Requests go through the inherited get, call and
 * awaitConnection helpers, pin state on the device side is read through STAND_IN.pin, and await
 * polls a value until a condition holds or its limit runs out. Screens activated in the second
 * test are switched off again before it ends.
 */
package cz.ralsato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

@Order(5)
class ScreensTest extends LabTest {

    /**
     * In DeviceStandIn this device lies outside the lab subnet and is reached only over multicast;
     * its connection is awaited in state OK.
     */
    private static final String AHR8_FAR = "0050C2010022";
    /**
     * In DeviceStandIn this device has its own TCP listener; its connection is awaited in state
     * REMOTE.
     */
    private static final String AHR8_TCP = "0050C2010012";

    /**
     * The connection's screen with that name, or null when it has none.
     */
    private JSONObject screen(String id, String name) {
        for (Object o : get("/api/connections/" + id + "/screens").array()) {
            if (((JSONObject) o).getString("name").equals(name)) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /**
     * True when every pin reports live, and also for a screen with no pins.
     */
    private boolean allLive(JSONObject screen) {
        for (Object p : screen.getJSONArray("pins")) {
            if (!((JSONObject) p).getBoolean("live")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the status is returned; screen changes answer 202 when accepted and fill in later.
     */
    private int patch(String id, String screen, Object body) {
        return call("PATCH", "/api/connections/" + id + "/screens/" + screen, body).status;
    }

    /**
     * Wraps the pin maps as {"pins": [...]}; each map is one pin's change, keyed by its pin
     * number.
     */
    private static JSONObject pins(Map<?, ?>... pins) {
        return new JSONObject().put("pins", new JSONArray(List.of(pins)));
    }

    @Test
    void screensOfAModelAndTheirErrors() {
        String id = awaitConnection(AHR8_FAR, "OK").getString("id");
        JSONArray screens = get("/api/connections/" + id + "/screens").array();
        // This model has four screens; the third, temperature, has eight pins, one per temperature
        // pin 25 to 32 of the device.
        assertEquals(4, screens.length());
        assertEquals("temperature", screens.getJSONObject(2).getString("name"));
        assertEquals(8, screens.getJSONObject(2).getJSONArray("pins").length());
        assertEquals(404, get("/api/connections/NOPE2/screens").status);

        // A serial connection with no device behind it has no screens, so 404; it is deleted again
        // afterwards.
        String serial = call("POST", "/api/connections", new JSONObject().put("type", "serial")).json().getString("id");
        assertEquals(404, get("/api/connections/" + serial + "/screens").status);
        call("DELETE", "/api/connections/" + serial, null);

        // No device holds this address, and its screens answer 501 instead of 404.
        String unknown = call("POST", "/api/connections", new JSONObject().put("type", "network").put("address", "10.77.0.99")).json().getString("id");
        assertEquals(501, get("/api/connections/" + unknown + "/screens").status);
        call("DELETE", "/api/connections/" + unknown, null);
    }

    @Test
    void anActiveScreenFillsAndItsPinsReachTheDevice() {
        // Two active screens over TCP as well: each TCP request must end when its answer is read,
        // or a pass takes so long that the multicast-only device is dropped before its screen fills.
        String tcp = awaitConnection("0050C2010011", "REMOTE").getString("id");
        assertEquals(202, patch(tcp, "outputs", new JSONObject().put("active", true)));
        String tcp2 = awaitConnection(AHR8_TCP, "REMOTE").getString("id");
        assertEquals(202, patch(tcp2, "temperature", new JSONObject().put("active", true)));
        String id = awaitConnection(AHR8_FAR, "OK").getString("id");
        assertEquals(202, patch(id, "temperature", new JSONObject().put("active", true)));
        // The returned screen is the one whose pins all turned live, and its first value is
        // compared below.
        JSONObject temperature = await(60, () -> screen(id, "temperature"), this::allLive);
        await(60, () -> screen(tcp, "outputs"), this::allLive);
        await(60, () -> screen(tcp2, "temperature"), this::allLive);
        // Pin 25 of an AHR8-E in DeviceStandIn starts at 200 + 25 = 225, so the screen must show
        // the device's own value.
        assertEquals(STAND_IN.pin(AHR8_FAR, "temperature", 25).getInt("value"),
                temperature.getJSONArray("pins").getJSONObject(0).getInt("value"));

        assertEquals(202, patch(id, "outputs", new JSONObject().put("active", true)));
        assertEquals(202, patch(id, "outputs", pins(Map.of("pin", 3, "value", true),
                Map.of("pin", 4, "mode", "pwm", "value", 50, "period", 100))));
        assertTrue(STAND_IN.pin(AHR8_FAR, "output", 3).getBoolean("value"));
        assertEquals("pwm", STAND_IN.pin(AHR8_FAR, "output", 4).getString("mode"));
        // Index 3 is the fourth pin, the one just set to pwm; the service reports the mode
        // upper-case.
        await(60, () -> screen(id, "outputs").getJSONArray("pins").getJSONObject(3), p -> p.getString("mode").equals("PWM"));

        // A neg change on inputs and an unknown output mode give 422, a pin entry without a pin
        // number gives 400, and a screen name the model lacks gives 422.
        assertEquals(422, patch(id, "inputs", pins(Map.of("pin", 1, "neg", true))));
        assertEquals(422, patch(id, "outputs", pins(Map.of("pin", 1, "mode", "dim"))));
        assertEquals(400, patch(id, "outputs", pins(Map.of("value", true))));
        assertEquals(422, patch(id, "lights", new JSONObject().put("active", true)));
        assertEquals(202, patch(id, "outputs", new JSONObject().put("active", false)));
        assertEquals(202, patch(tcp, "outputs", new JSONObject().put("active", false)));
        assertEquals(202, patch(tcp2, "temperature", new JSONObject().put("active", false)));
    }

    @Test
    void aBackupOverTcpIsListedAndRestoredOntoTheDevice() {
        String id = awaitConnection(AHR8_TCP, "REMOTE").getString("id");
        // The backup is made before the pins change, so the restore below can be seen undoing
        // those changes.
        assertEquals(201, call("POST", "/api/connections/" + id + "/backup", null).status);
        JSONArray backups = get("/api/connections/" + id + "/backup").array();
        assertEquals(1, backups.length());
        assertEquals(AHR8_TCP, backups.getJSONObject(0).getString("deviceSn"));
        // With snCare=false the listing still holds exactly this one backup.
        assertEquals(1, get("/api/connections/" + id + "/backup?snCare=false").array().length());
        long date = backups.getJSONObject(0).getLong("backupDate");

        assertEquals(202, patch(id, "outputs", new JSONObject().put("active", true)));
        assertEquals(202, patch(id, "outputs", pins(Map.of("pin", 5, "value", true), Map.of("pin", 6, "mode", "pulse"))));
        await(60, () -> STAND_IN.pin(AHR8_TCP, "output", 6), p -> p.getString("mode").equals("pulse"));
        assertEquals(202, patch(id, "serial", new JSONObject().put("active", true)));
        assertEquals(202, patch(id, "serial", pins(Map.of("pin", 34, "speed", 19200))));
        // The serial pin's speed is moved away from 9600, the value it had when the backup was
        // taken.
        await(60, () -> STAND_IN.pin(AHR8_TCP, "serial", 34), p -> p.getInt("speed") == 19200);

        JSONObject restore = new JSONObject().put("deviceModel", "AHR8-E").put("deviceSn", AHR8_TCP);
        // backupDate is sent as a string; after a restore, pin 34 returns to 9600, pin 6 to common
        // and pin 5 to false.
        assertEquals(200, call("POST", "/api/connections/" + id + "/restore", restore.put("backupDate", String.valueOf(date))).status);
        await(60, () -> STAND_IN.pin(AHR8_TCP, "serial", 34), p -> p.getInt("speed") == 9600);
        await(60, () -> STAND_IN.pin(AHR8_TCP, "output", 6), p -> p.getString("mode").equals("common"));
        assertEquals(false, STAND_IN.pin(AHR8_TCP, "output", 5).getBoolean("value"));
        // put changes the same restore object; a backupDate that matches no backup gives 404.
        assertEquals(404, call("POST", "/api/connections/" + id + "/restore", restore.put("backupDate", "1000")).status);
    }
}
