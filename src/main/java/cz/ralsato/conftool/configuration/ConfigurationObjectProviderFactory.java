/*
 * Supplies the port-group provider for a device, throwing NoSuchProviderException when it has none
 * for that device.
 */
package cz.ralsato.conftool.configuration;

import cz.ralsato.conftool.device.Device;

import java.security.NoSuchProviderException;

public interface ConfigurationObjectProviderFactory {
    ConfigurationObjectProvider getConfigurationObjectProvider(Device device) throws NoSuchProviderException;
}
