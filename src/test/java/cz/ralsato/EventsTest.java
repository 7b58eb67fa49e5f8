package cz.ralsato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

@Order(2)
class EventsTest extends LabTest {

    @Test
    void queuedEventsComeOneByOneThenAnEmptyAnswer() {
        String device = awaitConnection("0050C2010021", "OK").getString("id");
        call("PATCH", "/api/connections/" + device + "/screens/inputs", new JSONObject().put("active", true));
        call("PATCH", "/api/connections/" + device + "/screens/outputs", new JSONObject().put("active", true));
        call("PATCH", "/api/connections/" + device + "/screens/outputs", new JSONObject().put("active", false));
        String id = call("POST", "/api/connections", new JSONObject().put("type", "serial")).json().getString("id");
        assertEquals(200, call("DELETE", "/api/connections/" + id, null).status);

        Set<String> seen = new HashSet<>();
        Response r;
        for (int i = 0; i < 5000 && !(r = get("/api/events")).body.isEmpty(); i++) {
            JSONObject e = r.json();
            JSONObject data = e.getJSONObject("eventData");
            seen.add(e.getString("endpoint") + " " + e.getString("eventMethod") + " " + data.optString("id")
                    + (data.has("propertyName") ? " " + data.getString("propertyName") : "")
                    + (data.has("source") ? " " + data.getString("source") + " " + data.opt("oldValue") + "->" + data.opt("newValue") : ""));
        }
        assertTrue(seen.contains("connections NEW " + id), seen.toString());
        assertTrue(seen.contains("connections DELETE " + id), seen.toString());
        assertTrue(seen.stream().anyMatch(s -> s.matches("connections PATCH SAT\\d+ status")), seen.toString());
        // Activating outputs while inputs is active: outputs itself was inactive before.
        assertTrue(seen.contains("screens PATCH  active " + device + "/outputs false->true"), seen.toString());
        assertTrue(seen.contains("screens PATCH  active " + device + "/outputs true->false"), seen.toString());

        long start = System.currentTimeMillis();
        r = get("/api/events");
        assertEquals(200, r.status);
        assertEquals("", r.body);
        assertTrue(System.currentTimeMillis() - start < 10000);
    }
}
