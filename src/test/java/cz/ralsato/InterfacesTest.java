package cz.ralsato;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

@Order(3)
class InterfacesTest extends LabTest {

    private JSONObject lab0() {
        for (Object o : get("/api/interfaces").array()) {
            if (((JSONObject) o).getString("id").equals("lab0")) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private JSONArray all(boolean active) {
        List<JSONObject> l = new ArrayList<>();
        for (Object o : get("/api/interfaces").array()) {
            l.add(new JSONObject().put("id", ((JSONObject) o).getString("id")).put("active", String.valueOf(active)));
        }
        return new JSONArray(l);
    }

    @Test
    void interfacesSwitchTheMulticastSearchOffAndOn() {
        assertEquals(true, lab0().getBoolean("up"));
        awaitConnection("0050C2010021", "OK");
        try {
            assertEquals(200, call("PATCH", "/api/interfaces/lab0", new JSONObject().put("active", "false")).status);
            assertEquals(false, lab0().getBoolean("active"));
            assertEquals(404, call("PATCH", "/api/interfaces/nope", new JSONObject().put("active", "true")).status);
            assertEquals(422, call("PATCH", "/api/interfaces/lab0", new JSONObject().put("color", "red")).status);

            assertEquals(200, call("PATCH", "/api/interfaces", all(false)).status);
            awaitConnection("0050C2010021", "LOST");
        } finally {
            assertEquals(200, call("PATCH", "/api/interfaces", all(true)).status);
        }
        awaitConnection("0050C2010021", "OK");
        assertEquals(true, lab0().getBoolean("active"));
    }
}
