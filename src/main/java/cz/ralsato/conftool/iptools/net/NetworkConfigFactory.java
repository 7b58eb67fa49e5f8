/*
 * Supplies network configs by name, optionally consulting a parent factory first.
 */
package cz.ralsato.conftool.iptools.net;

public interface NetworkConfigFactory {

    NetworkConfig getNetworkConfig(String name);
    NetworkConfig getNetworkConfig(String name, NetworkConfigFactory parent);

}
