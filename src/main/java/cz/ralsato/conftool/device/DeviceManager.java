package cz.ralsato.conftool.device;

import cz.ralsato.conftool.conftools.iptools.SearchInterface;

import java.beans.PropertyChangeListener;
import java.net.InetAddress;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Registered with Spring under the bean name "DeviceManager".
 */
@Repository("DeviceManager")
public interface DeviceManager {

    void registerDeviceHandler(DeviceHandler deviceHandler);
    void unregisterDeviceHandler(DeviceHandler deviceHandler);

    void registerConnectionChangeListener(Connection device, PropertyChangeListener eventListener);
    void unregisterConnectionChangeListener(Connection device, PropertyChangeListener eventListener);

    void start();
    void stop();

    /**
     * Returns the newly created serial connection.
     */
    Connection addSerialConnection();

    Connection addRemoteNetworkDevice(InetAddress address);

    void persistNetworkDevice(NetworkDevice device);

    /**
     *
     * @return List of configured devices in system
     */
    List<Connection> getAllConnections();

    boolean deleteConnection(String id);

    /**
     *
     * @return List of Network interfaces in system, which can be used to connect to remote devices.
     */
    List<SearchInterface> getInterfaces();
    List<SearchInterface> loadInterfaces();

    /**
     * Returns copies of the persistent connections, separate from the instances returned by
     * getAllConnections.
     */
    List<Connection> deepCopyPersistentConnections();
}
