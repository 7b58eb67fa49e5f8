/*
 * Shared factory that ignores the requested name and returns a fresh, empty BasicSlaveConfig on
 * every call.
 */
package cz.ralsato.conftool.dev;

public class BasicSlaveConfigFactory implements SlaveConfigFactory {
    public static final BasicSlaveConfigFactory INSTANCE = new BasicSlaveConfigFactory();

    @Override
    public SlaveConfig getSlaveConfig(String name) {
        return new BasicSlaveConfig();
    }
}
