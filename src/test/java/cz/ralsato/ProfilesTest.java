/*
 * Drives the profile endpoints through the inherited get and call helpers. The first test is one
 * sequence whose steps build on each other: create, validate, edit the active profile, rename,
 * switch and delete, checking files under user.home/SFind along the way, while a serial connection
 * made at its start must outlast each profile change. The second test makes a backup of a
 * connected device and renames and deletes it through the active profile's backup listing, where a
 * backup is addressed by device model, serial and backup date.
 */
package cz.ralsato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

@Order(6)
class ProfilesTest extends LabTest {

    /**
     * Values are sent lower-case and with spaces; the service reports them as constants, so "found
     * static" comes back as "FOUND_STATIC".
     */
    private static JSONObject prefs(String orderBy, String filterBy) {
        return new JSONObject().put("orderBy", orderBy).put("filterBy", filterBy);
    }

    /**
     * True if any listed connection has type SERIAL; used to show that the serial connection made
     * at the start survives profile creation and switching.
     */
    private boolean hasSerial() {
        for (Object o : get("/api/connections").array()) {
            if (((JSONObject) o).getString("type").equals("SERIAL")) {
                return true;
            }
        }
        return false;
    }

    @Test
    void profilesAreCreatedSwitchedRenamedAndDeleted() throws Exception {
        assertEquals(200, get("/api/profiles/Default").status);
        assertEquals(404, get("/api/profiles/Nope").status);
        // Made before any profile change so the later hasSerial checks have something to find.
        call("POST", "/api/connections", new JSONObject().put("type", "serial"));

        // Creating a profile also makes it the active one, as the next lines check.
        assertEquals(201, call("POST", "/api/profiles", new JSONObject().put("name", "Lab1").put("preferences", prefs("sn", "found static"))).status);
        JSONObject active = get("/api/profile").json();
        assertEquals("Lab1", active.getString("name"));
        assertEquals("FOUND_STATIC", active.getJSONObject("preferences").getString("filterBy"));
        // An orderBy value the service does not accept gives 400, while a request without a name
        // gives 422.
        assertEquals(400, call("POST", "/api/profiles", new JSONObject().put("name", "Bad").put("preferences", prefs("size", "all"))).status);
        assertEquals(422, call("POST", "/api/profiles", new JSONObject().put("preferences", prefs("name", "all"))).status);
        assertEquals(201, call("POST", "/api/profiles", new JSONObject().put("name", "Lab2")).status);
        // Lab2 was created without preferences, yet it reports orderBy SN, the value Lab1 was
        // given.
        assertEquals("SN", get("/api/profile").json().getJSONObject("preferences").getString("orderBy"));
        assertTrue(hasSerial());

        // PATCH on /api/profile edits the active profile, Lab2 here, which the read by name below
        // confirms.
        assertEquals(400, call("PATCH", "/api/profile", new JSONObject().put("preferences", prefs("size", "all"))).status);
        assertEquals(200, call("PATCH", "/api/profile", new JSONObject().put("preferences", prefs("name", "all"))).status);
        assertEquals("NAME", get("/api/profiles/Lab2").json().getJSONObject("preferences").getString("orderBy"));

        // After a rename the old name no longer resolves.
        assertEquals(200, call("PATCH", "/api/profiles/Lab1", new JSONObject().put("name", "Lab1b")).status);
        assertEquals(404, get("/api/profiles/Lab1").status);
        // Setting active to true switches profiles; the serial connection must still be listed
        // afterwards.
        assertEquals(200, call("PATCH", "/api/profiles/Lab1b", new JSONObject().put("active", true)).status);
        assertEquals("Lab1b", get("/api/profile").json().getString("name"));
        assertTrue(hasSerial());

        // Renaming the active profile keeps it active, and the last_profile file holds the new
        // name.
        assertEquals(200, call("PATCH", "/api/profile", new JSONObject().put("name", "Lab1c")).status);
        assertEquals("Lab1c", get("/api/profile").json().getString("name"));
        assertTrue(get("/api/profiles/Lab1c").json().getBoolean("active"));
        assertEquals("Lab1c", Files.readString(Path.of(System.getProperty("user.home"), "SFind", "last_profile")));

        // A configuration file placed directly in Lab2's folder shows that deleting the profile
        // removes its whole folder, including files the API did not create.
        Path configurations = Path.of(System.getProperty("user.home"), "SFind", "profiles", "Lab2", "configurations");
        Files.createDirectories(configurations);
        Files.writeString(configurations.resolve("IO16-S.0050C2010021.1.json"), "{}");
        assertEquals(200, call("DELETE", "/api/profiles/Lab2", null).status);
        assertFalse(Files.exists(configurations.getParent()));
        assertEquals(404, call("DELETE", "/api/profiles/Lab2", null).status);
        JSONArray all = get("/api/profiles").array();
        assertEquals(1, all.length());

        // The remaining steps are skipped, not failed, unless the default charset is UTF-8, since
        // the profile name has a non-ASCII letter.
        assumeTrue(Charset.defaultCharset().equals(StandardCharsets.UTF_8));
        assertEquals(201, call("POST", "/api/profiles", new JSONObject().put("name", "Dílna")).status);
        assertEquals("Dílna", get("/api/profile").json().getString("name"));
        assertEquals(200, call("PATCH", "/api/profiles/Lab1c", new JSONObject().put("active", true)).status);
        // The name travels percent-encoded as its UTF-8 bytes, í being C3 AD.
        assertEquals(200, call("DELETE", "/api/profiles/D%C3%ADlna", null).status);
    }

    /**
     * The first backup in the active profile's listing for device 0050C2010021, or null when there
     * is none, which is how deletion is checked.
     */
    private JSONObject backup() {
        for (Object o : get("/api/profile/backups").array()) {
            if (((JSONObject) o).getString("deviceSn").equals("0050C2010021")) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    @Test
    void backupsOfTheActiveProfileAreListedRenamedAndDeleted() {
        String id = awaitConnection("0050C2010021", "OK").getString("id");
        assertEquals(201, call("POST", "/api/connections/" + id + "/backup", null).status);
        JSONObject backup = backup();
        // A backup is addressed by model, serial and the backupDate number taken from the listing.
        String query = "?deviceModel=IO16-S&deviceSn=0050C2010021&backupDate=" + backup.getLong("backupDate");

        assertEquals(200, call("PATCH", "/api/profile/backups" + query, new JSONObject().put("backupName", "before")).status);
        assertEquals("before", backup().getString("backupName"));
        // Appending a digit changes backupDate, for example 123 to 1231, so no backup matches and
        // the rename gives 404.
        assertEquals(404, call("PATCH", "/api/profile/backups" + query + "1", new JSONObject().put("backupName", "x")).status);
        assertEquals(200, call("DELETE", "/api/profile/backups" + query, null).status);
        assertEquals(null, backup());
        // Deleting the same backup a second time gives 404.
        assertEquals(404, call("DELETE", "/api/profile/backups" + query, null).status);
    }
}
