/*
 * Searchable entry contract: an id, a name, an up state and an active flag that callers can set.
 */
package cz.ralsato.conftool.conftools.iptools;

public interface SearchInterface {
    String getId();

    String getName();

    boolean isActive();

    boolean isUp();

    void setActive(boolean active);
}
