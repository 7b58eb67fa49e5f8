package cz.ralsato.conftool;

import cz.ralsato.conftool.dev.Preferences;

/**
 * A named profile: its preferences, the search interfaces it keeps active, and whether it is the
 * active one.
 */
public class Profile {
    private String name;
    private boolean active;
    private Preferences preferences;
    private String[] interfaces;

    public Profile(String name, boolean active, Preferences preferences, String[] interfaces) {
        this.name = name;
        this.active = active;
        this.preferences = preferences;
        this.interfaces = interfaces;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public void setPreferences(Preferences preferences) {
        this.preferences = preferences;
    }

    public String[] getInterfaces() {
        return interfaces;
    }
}
