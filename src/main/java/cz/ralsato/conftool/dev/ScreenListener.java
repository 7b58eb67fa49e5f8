/*
 * Callback that receives the config whenever its screen or its data changes.
 */
package cz.ralsato.conftool.dev;

public interface ScreenListener {
    public void onScreenChange(DeviceConfig config);

    public void onDataChange(DeviceConfig config);
}
