package cz.ralsato.conftool.device;

import cz.ralsato.conftool.dev.ConnectionType;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.json.JSONObject;

/**
 * Common state of every connection. Each setter fires its Connection.PROP_* event to the
 * registered listeners, with this connection as the source.
 */
public class BasicConnection implements Connection {
    protected final PropertyChangeSupport support = new PropertyChangeSupport(this);
    protected boolean last;

    private String id;
    private String name;
    private Status status;
    private boolean persistent;

    public BasicConnection() {
    }

    public BasicConnection(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    /**
     * Copies the common fields of another connection; its listeners are not copied.
     */
    public BasicConnection(Connection that) {
        this.id = that.getId();
        this.name = that.getName();
        this.status = that.getStatus();
        this.last = that.isLast();
        this.persistent = that.isPersistent();
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        support.removePropertyChangeListener(listener);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String newVal) {
        String old = this.id;
        this.id = newVal;
        support.firePropertyChange(PROP_ID, old, newVal);
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public void setStatus(Status newVal) {
        Status old = this.status;
        this.status = newVal;
        support.firePropertyChange(PROP_STATUS, old, newVal);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String newVal) {
        String old = this.name;
        this.name = newVal;
        support.firePropertyChange(PROP_NAME, old, newVal);
    }

    @Override
    public boolean isLast() {
        return last;
    }

    public void setLast(boolean newVal) {
        boolean old = this.last;
        this.last = newVal;
        support.firePropertyChange(PROP_LAST, old, newVal);
    }

    @Override
    public boolean isPersistent() {
        return persistent;
    }

    @Override
    public void setPersistent(boolean newVal) {
        boolean old = this.persistent;
        this.persistent = newVal;
        support.firePropertyChange(PROP_PERSISTENT, old, newVal);
    }

    public ConnectionType getType() {
        return null;
    }

    @Override
    public JSONObject toPersistableJSONObject() {
        JSONObject jo = new JSONObject();
        JSONObject metadata = new JSONObject();
        JSONObject data = new JSONObject();

        metadata.put("id", getId());
        metadata.put("class", this.getClass().getName());

        data.put("name", getName());
        data.put("persistent", isPersistent());

        jo.put("metadata", metadata);
        jo.put("data", data);
        return jo;
    }
}
