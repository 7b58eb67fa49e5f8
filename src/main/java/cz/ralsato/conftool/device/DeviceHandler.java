package cz.ralsato.conftool.device;

public interface DeviceHandler {
    //New device discovered request
    void onNewDevice(Connection conn);
    //Device status changed
    void onChangeDevice(Connection conn);
    //Device is connected / disconnected
    void onStatusChange(Connection device);

    void onRemoveDevice(Connection device);
}
