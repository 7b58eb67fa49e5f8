/*
 * Read-only view of a stored configuration backup; the raw data and the derived file name are left
 * out of Jackson serialisation.
 */
package cz.ralsato.conftool.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.json.JSONObject;

public interface ConfigurationFileObject {

    @JsonIgnore
    JSONObject getData();
    Long getBackupDate();
    String getDeviceModel();
    String getBackupName();
    String getDeviceSn();
    String getDeviceName();

    @JsonIgnore
    String getConfigurationFileName();
}
