package cz.ralsato.conftool.dev;

import java.util.Objects;

/**
 * Plain holder of the Config fields.
 */
public class BasicConfig implements Config {
    private String device;
    private Version version;
    private boolean identified;
    private boolean last;
    private String name;
    private String id;
    private String newId;

    @Override
    public String getDevice() {
        return device;
    }

    @Override
    public void setDevice(String device) {
        this.device = device;
    }

    @Override
    public Version getVersion() {
        return version;
    }

    @Override
    public void setVersion(Version version) {
        this.version = version;
    }

    @Override
    public boolean isIdentified() {
        return identified;
    }

    @Override
    public void setIdentified(boolean identified) {
        this.identified = identified;
    }

    @Override
    public boolean isLast() {
        return last;
    }

    @Override
    public void setLast(boolean last) {
        this.last = last;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getNewId() {
        return newId;
    }

    @Override
    public void setNewId(String newId) {
        this.newId = newId;
    }

    /**
     * Compares device, version text, identified, last, name and id; newId plays no part.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Config))
            return false;
        Config cfg = (Config) o;
        return Objects.equals(getDevice(), cfg.getDevice())
                && Objects.equals(String.valueOf(getVersion()), String.valueOf(cfg.getVersion()))
                && isIdentified() == cfg.isIdentified()
                && isLast() == cfg.isLast()
                && Objects.equals(getName(), cfg.getName())
                && Objects.equals(getId(), cfg.getId());
    }
}
