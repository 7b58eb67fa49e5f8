/*
 * Base device model built from JSON that publishes each setter change through the inherited
 * property-change support. One constructor reads the short keys a device sends, and the other
 * reads the longer keys of a stored entry. amend() pulls changed values from another Device
 * through the setters, equals() compares the reported fields, and toJSONObject() writes back the
 * three settable ones named by isItSettingsProperty().
 */
package cz.ralsato.conftool.device;

import cz.ralsato.conftool.iptools.LinkedJSONObject;

import java.beans.PropertyChangeListener;

import org.json.JSONObject;

public abstract class BasicDevice extends BasicConnection implements Device {
    /**
     * Local flag for a pending change; it starts false and amend() copies it from the other
     * device.
     */
    private boolean changeRequested;
    private Version version;
    private String model;
    private boolean identified;
    private String sn;
    private Chain chain;
    /**
     * Tri-state: null when the source JSON had no abus key, while setAbus only stores true or
     * false.
     */
    private Boolean abus;

    /**
     * Reads the device keys name, ver, dev, iden and ser, each required; getString and getBoolean
     * throw JSONException when one is absent.
     */
    public BasicDevice(String id, JSONObject data, PropertyChangeListener listener) {
        super(listener);
        this.changeRequested = false;
        setId(id);
        setName(data.getString("name"));
        this.version = new Version(data.getString("ver"));
        this.model = data.getString("dev");
        this.identified = data.getBoolean("iden");
        this.sn = data.getString("ser");

        if(data.has("abus"))
            this.abus = data.getBoolean("abus");
        else
            this.abus = null;

        // isNull is true for an absent key as well as for a JSON null, so both cases leave last
        // true.
        if(!data.isNull("last"))
            this.last = data.getBoolean("last");
        else
            this.last = true;

        if(data.has("noForward")) // noForward takes precedence over chain
            this.chain = Chain.fromBoolean(data.getBoolean("noForward"));
        else if(data.has("chain"))
            this.chain = Chain.fromString(data.getString("chain"));
        else
            this.chain = null;
    }

    /**
     * Reads the stored keys version, model, identified and sn instead; last is not read here, and
     * changeRequested keeps its default of false.
     */
    public BasicDevice(String id, String className, JSONObject data, PropertyChangeListener listener){
        super(listener);
        setId(id);
        setName(data.getString("name"));

        this.version = new Version(data.getString("version"));
        this.model = data.getString("model");
        this.identified = data.getBoolean("identified");
        this.sn = data.getString("sn");

        if(data.has("abus"))
            this.abus = data.getBoolean("abus");
        else
            this.abus = null;


        if(data.has("noForward")) // noForward takes precedence over chain
            this.chain = Chain.fromBoolean(data.getBoolean("noForward"));
        else if(data.has("chain"))
            this.chain = Chain.fromString(data.getString("chain"));
        else
            this.chain = null;
    }

    public BasicDevice(BasicDevice that) {
        setId(that.getId());
    }

    @Override
    public boolean isChangeRequested() {
        return changeRequested;
    }

    /**
     * Fires with the getter's value; PropertyChangeSupport fires nothing when the old and new
     * values are equal.
     */
    public void setChangeRequested(boolean changeRequested) {
        boolean old = this.changeRequested;
        this.changeRequested = changeRequested;
        support.firePropertyChange("changeRequested", old, isChangeRequested());
    }

    @Override
    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        Version old = this.version;
        this.version = version;
        support.firePropertyChange("version", old, version);
    }

    @Override
    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        String old = this.model;
        this.model = model;
        support.firePropertyChange("model", old, model);
    }

    @Override
    public boolean isIdentified() {
        return identified;
    }

    @Override
    public void setIdentified(boolean identified) {
        boolean old = this.identified;
        this.identified = identified;
        support.firePropertyChange("identified", old, identified);
    }

    @Override
    public Boolean getAbus() {
        return abus;
    }

    /**
     * Boxing the argument means an earlier null is reported as the old value, so the first call
     * always fires.
     */
    @Override
    public void setAbus(boolean abus) {
        Boolean old = this.abus;
        this.abus = abus;
        support.firePropertyChange("abus", old, this.abus);
    }

    @Override
    public Chain getChain() {
        return chain;
    }

    @Override
    public void setChain(Chain chain) {
        Chain old = this.chain;
        this.chain = chain;
        support.firePropertyChange("chain", old, chain);
    }

    @Override
    public String getSn() {
        return sn;
    }

    @Override
    public void setSn(String sn) {
        String old = this.sn;
        this.sn = sn;
        support.firePropertyChange("sn", old, sn);
    }

    /**
     * Compares name, model, version text, identified, sn and last, with versions matched by their
     * formatted string; id, status, chain and abus are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        boolean ret = false;

        if(obj instanceof Device){
            Device device = (Device)obj;

            ret = getName().equals(device.getName());
            ret = ret && getModel().equals(device.getModel());
            ret = ret && getVersion().toString().equals(device.getVersion().toString());
            ret = ret && isIdentified() == device.isIdentified();
            ret = ret && getSn().equals(device.getSn());
            ret = ret && isLast() == device.isLast();
        }

        return ret;
    }

    /**
     * Copies each differing field from device through its setter, so only changed fields raise
     * events; status is compared by reference and copied only when non-null, and chain and abus
     * are left untouched.
     */
    @Override
    public void amend(Device device) {
        if(isChangeRequested() != device.isChangeRequested()){
            setChangeRequested(device.isChangeRequested());
        }

        if(getStatus() != device.getStatus() && device.getStatus() != null)
            setStatus(device.getStatus());
        if(!getName().equals(device.getName()))
            setName(device.getName());
        if(!getModel().equals(device.getModel()))
            setModel(device.getModel());
        if(!getVersion().toString().equals(device.getVersion().toString()))
            setVersion(device.getVersion());
        if(isIdentified() != device.isIdentified())
            setIdentified(device.isIdentified());
        if(!getSn().equals(device.getSn()))
            setSn(device.getSn());
        if(isLast() != device.isLast())
            setLast(device.isLast());
    }

    /**
     * Writes the same short keys, name, iden and ser, that the first constructor reads.
     */
    public JSONObject toJSONObject() {
        JSONObject body = new LinkedJSONObject();

        body.put("name", getName());
        body.put("iden", isIdentified());
        body.put("ser", getSn());

        return body;
    }

    /**
     * True for the property names whose values toJSONObject() sends: identified, name and sn.
     */
    public boolean isItSettingsProperty(String name){
        return name.equals("identified") || name.equals("name") || name.equals("sn");
    }
}
