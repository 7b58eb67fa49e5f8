package cz.ralsato.conftool.device;

import java.io.Serializable;

import org.json.JSONObject;

public interface Connection extends Serializable {
    /**
     * These constants are the property names used in change events.
     */
    String PROP_ID = "id";
    String PROP_LAST = "last";
    String PROP_PERSISTENT = "persistent";
    String PROP_NAME = "name";
    String PROP_STATUS = "status";

    String getId();
    void setId(String newVal);
    Status getStatus();
    String getName();
    void setStatus(Status newVal);

    void setName(String newVal);
    boolean isLast();

    boolean isPersistent();
    void setPersistent(boolean newVal);

    /**
     * Method for generating JSON serialized version of persistent data (only persistent ones)
     * @return JSON object
     */
    JSONObject toPersistableJSONObject();
}
