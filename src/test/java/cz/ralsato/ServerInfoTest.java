package cz.ralsato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.info.BuildProperties;

@Order(1)
class ServerInfoTest extends LabTest {

    @Autowired
    private BuildProperties build;

    @Test
    void answersTheBuildVersionAndTheServiceUrl() {
        JSONObject info = get("/api/").json();
        assertEquals(build.getVersion(), info.getString("version"));
        assertTrue(info.getString("url").matches("http://[0-9.]+:" + port), info.toString());
    }
}
