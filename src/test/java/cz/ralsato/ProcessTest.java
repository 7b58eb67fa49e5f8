/*
 * Runs the service as a separate JVM process and drives it from outside. Service starts the main
 * class with the test classpath, user.home pointed at HOME and an HTTP port the server picks
 * itself, then blocks until that port shows in the process output. A daemon thread copies every
 * output line into Service.lines, which the constructor scans for the port and the tests scan for
 * echoed input. call sends JSON requests to that port, and quit ends the process through its
 * standard input. Both tests delete HOME first, and the restart test relies on the second process
 * reading what the first one left there.
 */
package cz.ralsato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.ralsato.sfindapi.SfindapiApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.springframework.util.FileSystemUtils;

/**
 * The service started as its users start it, through its main method in a JVM of its own (inside
 * the lab, like this one), with a home of its own.
 */
@Order(7)
class ProcessTest {

    /**
     * Relative to the working directory and passed as user.home, so whatever the service keeps
     * under the user's home lands here and outlives one process within a test.
     */
    private static final File HOME = new File("target/process-home");
    /**
     * With --server.port=0 the real port is known only from this log line; for "Tomcat started on
     * port(s): 41235 (http)" group 1 is 41235.
     */
    private static final Pattern STARTED = Pattern.compile("Tomcat started on port\\(s\\): (\\d+)");

    private final HttpClient http = HttpClient.newHttpClient();

    private static class Service {
        final Process process;
        /**
         * Filled by the reader thread while the constructor and the tests iterate it;
         * copy-on-write lets those loops run without a ConcurrentModificationException.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();
        final Writer console;
        int port;

        Service() throws Exception {
            // Maven Surefire sets this property to the test classpath; outside Surefire the
            // current JVM's own classpath is used.
            String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
            // Errors are merged into standard output so one reader sees both and a failed start
            // shows them in the assertion message.
            process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
                    "-Duser.home=" + HOME.getAbsolutePath(), SfindapiApplication.class.getName(),
                    "--server.port=0", "--broker.port=61617").redirectErrorStream(true).start();
            console = new java.io.OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            // Draining the output keeps the child from blocking on a full pipe; the thread is a
            // daemon and ends at end of stream when the child exits.
            Thread reader = new Thread(() -> out.lines().forEach(lines::add));
            reader.setDaemon(true);
            reader.start();
            // Up to 240 passes of 250 ms, about one minute; each pass rescans all lines, and the
            // loop stops once a port has been parsed.
            for (int i = 0; i < 240 && port == 0; i++) {
                for (String l : lines) {
                    Matcher m = STARTED.matcher(l);
                    if (m.find()) {
                        port = Integer.parseInt(m.group(1));
                    }
                }
                Thread.sleep(250);
            }
            assertTrue(port > 0, String.join("\n", lines));
        }

        /**
         * Each typed line and then "q" is sent newline-terminated, so quit("a", "b") writes
         * "a\nb\nq\n" and quit() writes "\nq\n"; it asserts the process exits within 60 seconds
         * and returns its exit status.
         */
        int quit(String... typed) throws Exception {
            console.write(String.join("\n", typed) + "\nq\n");
            console.flush();
            assertTrue(process.waitFor(60, TimeUnit.SECONDS));
            return process.exitValue();
        }
    }

    /**
     * The JSON content type is sent even with no body; only the response body is returned, and the
     * status is not checked.
     */
    private String call(Service s, String method, String path, Object body) throws IOException, InterruptedException {
        HttpRequest r = HttpRequest.newBuilder(URI.create("http://localhost:" + s.port + path))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        return http.send(r, HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void theConsoleEchoesEachLineAndQEndsTheServiceWithStatusOne() throws Exception {
        FileSystemUtils.deleteRecursively(HOME);
        Service s = new Service();
        // Typing q is expected to end the service with exit status 1, not 0.
        assertEquals(1, s.quit("first typed line", "second typed line"));
        assertTrue(s.lines.contains("first typed line"), String.join("\n", s.lines));
        assertTrue(s.lines.contains("second typed line"));
    }

    @Test
    void persistentConnectionsAndTheLastProfileSurviveARestart() throws Exception {
        FileSystemUtils.deleteRecursively(HOME);
        Service first = new Service();
        String serial = new JSONObject(call(first, "POST", "/api/connections", new JSONObject().put("type", "serial"))).getString("id");
        call(first, "PATCH", "/api/connections/" + serial, new JSONObject().put("name", "bus"));
        call(first, "POST", "/api/connections", new JSONObject().put("type", "network").put("address", "10.77.0.12"));
        call(first, "POST", "/api/profiles", new JSONObject().put("name", "Kept"));
        first.quit();

        // Same HOME as the first service, so the profile and connections it reports can only have
        // come from what the first one stored.
        Service second = new Service();
        try {
            assertEquals("Kept", new JSONObject(call(second, "GET", "/api/profile", null)).getString("name"));
            JSONArray connections = new JSONArray(call(second, "GET", "/api/connections", null));
            boolean bus = false, device = false;
            for (Object o : connections) {
                JSONObject c = (JSONObject) o;
                // Flags accumulate over every entry, so their order does not matter; the type
                // created as "serial" is expected back upper-case, and both entries must be marked
                // persistent.
                bus |= c.getString("type").equals("SERIAL") && c.getString("name").equals("bus") && c.getBoolean("persistent");
                device |= c.optString("address").equals("10.77.0.12") && c.getBoolean("persistent");
            }
            assertTrue(bus && device, connections.toString());
        } finally {
            second.quit();
        }
    }
}
