package cz.ralsato.conftool.dev;

import cz.ralsato.conftool.iptools.net.NetworkConfig;
import cz.ralsato.conftool.iptools.net.NetworkConfigFactory;

public class DeviceFactory implements NetworkConfigFactory {
    public static final DeviceFactory INSTANCE = new DeviceFactory();

    /**
     * Loads the class named DeviceConfig from a subpackage named after the lowercased device; for
     * example "Foo" resolves to cz.ralsato.conftool.dev.foo.DeviceConfig. Returns null when the
     * class does not exist or cannot be instantiated, and only the second case is printed.
     */
    public DeviceConfig getDevice(String device) {
        DeviceConfig devConfig = null;

        String devPackageName = device.toLowerCase();
        Package parentPackage = DeviceFactory.class.getPackage();
        devPackageName = parentPackage.getName() + "." + devPackageName;

        try {
            devConfig = (DeviceConfig)Class.forName(devPackageName + "." + DeviceConfig.class.getSimpleName()).newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            // Not printed, an unknown device is an expected outcome
        }

        return devConfig;
    }

    @Override
    public NetworkConfig getNetworkConfig(String name) {
        return getDevice(name);
    }

    @Override
    public NetworkConfig getNetworkConfig(String name, NetworkConfigFactory parent) {
        // The parent factory is asked first. This factory is used only when the parent returns
        // null, so a parent result always wins.
        NetworkConfig cfg = parent.getNetworkConfig(name);
        if(cfg == null){
            cfg = getNetworkConfig(name);
        }
        return cfg;
    }
}
