/*
 * Network config of a device that also supplies its Swing config window, its screen names, a
 * DeviceSync for packet exchange and registration of screen listeners.
 */
package cz.ralsato.conftool.dev;

import cz.ralsato.conftool.iptools.net.NetworkConfig;

import java.util.List;

import javax.swing.JFrame;

public interface DeviceConfig extends NetworkConfig {
    public JFrame createConfigFrame();

    public JFrame getConfigFrame();

    public String getScreenName();

    public void setScreenName(String name);

    public DeviceSync getDeviceSync();

    public List<String> getSreenNames();

    public void addScreenListener(ScreenListener l);
}
