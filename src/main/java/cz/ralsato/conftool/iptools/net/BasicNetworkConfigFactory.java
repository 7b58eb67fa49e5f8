/*
 * Creates BasicNetworkConfig objects through the shared INSTANCE. The one-argument form ignores
 * the name and returns a new empty config. The two-argument form asks the parent first and builds
 * one with its device set to the name only when the parent returns null.
 */
package cz.ralsato.conftool.iptools.net;

public class BasicNetworkConfigFactory implements NetworkConfigFactory {

    public static final BasicNetworkConfigFactory INSTANCE = new BasicNetworkConfigFactory();

    @Override
    public NetworkConfig getNetworkConfig(String name) {
        return new BasicNetworkConfig();
    }

    @Override
    public NetworkConfig getNetworkConfig(String name, NetworkConfigFactory parent) {
        NetworkConfig cfg = parent.getNetworkConfig(name);
        if (cfg == null) {
            cfg = getNetworkConfig(name);
            cfg.setDevice(name);
        }
        return cfg;
    }

}
