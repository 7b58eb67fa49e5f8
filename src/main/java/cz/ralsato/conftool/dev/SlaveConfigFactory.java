/*
 * Creates a slave config for a given name.
 */
package cz.ralsato.conftool.dev;

public interface SlaveConfigFactory {
    public SlaveConfig getSlaveConfig(String name);
}
