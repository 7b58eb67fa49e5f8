/*
 * Checks that /api/ reports the build version and a URL on the test's port, and that stopping and
 * starting the injected DeviceManager ends and recreates exactly the four threads named in
 * DEVICE_THREADS.
 */
package cz.ralsato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.ralsato.conftool.device.DeviceManager;

import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.info.BuildProperties;

@Order(1)
class ServerInfoTest extends LabTest {

    @Autowired
    private BuildProperties build;

    @Autowired
    private DeviceManager manager;

    private static final Set<String> DEVICE_THREADS = Set.of("Sender", "Receiver", "TcpReceiver", "SerialReceiver");

    /**
     * Names of the live threads that are among the four; a set, so same-named threads count once.
     */
    private static Set<String> deviceThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(Thread::isAlive).map(Thread::getName)
                .filter(DEVICE_THREADS::contains).collect(Collectors.toSet());
    }

    @Test
    void answersTheBuildVersionAndTheServiceUrl() {
        JSONObject info = get("/api/").json();
        assertEquals(build.getVersion(), info.getString("version"));
        // The host must be a dotted numeric address followed by this test's port.
        assertTrue(info.getString("url").matches("http://[0-9.]+:" + port), info.toString());
    }

    @Test
    void stopEndsTheDeviceThreadsAndStartBringsThemBack() {
        assertEquals(DEVICE_THREADS, deviceThreads());
        manager.stop();
        // Waits until none of the four threads is alive, then expects all four back right after
        // start, without waiting.
        await(30, ServerInfoTest::deviceThreads, Set::isEmpty);
        manager.start();
        assertEquals(DEVICE_THREADS, deviceThreads());
    }
}
