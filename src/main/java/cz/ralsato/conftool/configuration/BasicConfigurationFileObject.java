/*
 * Holds one configuration backup: a device's JSON data with its serial, model and name, a backup
 * name and a backup timestamp. One constructor stamps the current time. The other parses a
 * timestamp string in the same UTC pattern that getConfigurationFileName writes, so the time part
 * of a file name can rebuild the date. Both constructors also write the backup name into the JSON
 * data itself, under connection.metadata.
 */
package cz.ralsato.conftool.configuration;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.json.JSONObject;

public class BasicConfigurationFileObject implements ConfigurationFileObject {

    private JSONObject data;
    private Date backupDate;
    private String deviceSn;
    private String deviceModel;
    private String deviceName;
    private String backupName;
   /**
    * The T and Z are literals. withZone(UTC) is what lets format accept an Instant, which has no
    * calendar fields of its own. Field initialisers run before constructor bodies, so the parsing
    * constructor can already use it.
    */
   private DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone( ZoneId.from( ZoneOffset.UTC ) );


    public BasicConfigurationFileObject(JSONObject data, String deviceSn, String deviceModel, String deviceName, String backupName) {
        this.data = data;
        this.deviceSn = deviceSn;
        this.deviceModel = deviceModel;
        this.deviceName = deviceName;
        this.backupDate = new Date(System.currentTimeMillis());
        this.backupName = backupName;
        // Changes the caller's JSON object and throws JSONException if connection or metadata is
        // missing. setBackupName later changes only the field, not this stored copy.
        data.getJSONObject("connection").getJSONObject("metadata").put("backupName",backupName);
    }

    public BasicConfigurationFileObject(JSONObject data, String backupDate, String deviceSn, String deviceModel, String deviceName, String backupName) {
        this.data = data;
        // Because Z is a literal, the text parses to a zone-less LocalDateTime that is then read
        // as UTC. A string in any other shape throws DateTimeParseException.
        this.backupDate = Date.from(LocalDateTime.parse(backupDate,formatter).toInstant(ZoneOffset.UTC));
        this.deviceSn = deviceSn;
        this.deviceModel = deviceModel;
        this.deviceName = deviceName;
        this.backupName = backupName;
        data.getJSONObject("connection").getJSONObject("metadata").put("backupName",backupName);

    }

    @Override
    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    @Override
    public Long getBackupDate() {
        // Epoch milliseconds.
        return backupDate.getTime();
    }

    @Override
    public String getDeviceSn() {
        return deviceSn;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    @Override
    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String getConfigurationFileName() {
        // Gives model, serial and the UTC time to the second, joined by dots. Milliseconds from
        // the current-time constructor are dropped, so parsing the name back loses them.
        return deviceModel + "." + deviceSn + "." + formatter.format(backupDate.toInstant());
    }

    @Override
    public String getBackupName() {
        return backupName;
    }

    public void setBackupName(String backupName) {
        this.backupName = backupName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

}
