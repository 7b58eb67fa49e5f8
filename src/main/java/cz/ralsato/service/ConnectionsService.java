/*
 * Service layer between callers and the device and profile managers. It lists connections with
 * optional filtering and ordering, and patches connection properties from string maps, answering
 * with HTTP-style status codes. It also patches screens: "active" switches the active screen and
 * emits a PATCH event on "screens", while "pins" configures ports of the active screen only.
 * Backup activates each screen in turn, waits until its pin map is full, and saves the connection
 * JSON and every screen's pins to the current profile. Restore replays such a file through
 * patchScreen and patchConnection.
 */
package cz.ralsato.service;

import cz.ralsato.conftool.ProfileManager;
import cz.ralsato.conftool.configuration.BasicConfigurationFileObject;
import cz.ralsato.conftool.configuration.ConfigurationFileObject;
import cz.ralsato.conftool.configuration.ConfigurationObject;
import cz.ralsato.conftool.configuration.ConfigurationObjectProvider;
import cz.ralsato.conftool.device.BasicDeviceManager;
import cz.ralsato.conftool.device.Chain;
import cz.ralsato.conftool.device.Connection;
import cz.ralsato.conftool.device.Device;
import cz.ralsato.conftool.device.DhcpMode;
import cz.ralsato.conftool.device.NetworkDevice;
import cz.ralsato.conftool.device.SerialConnection;
import cz.ralsato.conftool.device.SlaveDevice;
import cz.ralsato.conftool.iptools.LinkedJSONObject;
import cz.ralsato.messaging.EventMessage;
import cz.ralsato.messaging.EventMethod;
import cz.ralsato.messaging.event_data.ScreenPatchEventData;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.el.PropertyNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.naming.directory.InvalidAttributeValueException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class ConnectionsService {

    private final BasicDeviceManager manager;
    private final ProfileManager profileManager;

    @Autowired
    public ConnectionsService(@Lazy BasicDeviceManager manager, @Lazy ProfileManager profileManager) {
        this.profileManager = profileManager;
        this.manager = manager;
    }

    /**
     * Получить список экранов подключения по его id
     * @param id Идентификатор подключения
     * @return Список всех экранов подключения
     * @throws InstanceNotFoundException Подключение не было найдено в текущем списке
     */
    public List<ConfigurationObject> getScreens(String id) throws InstanceNotFoundException, NoSuchProviderException {
        // A null list from the manager becomes InstanceNotFoundException, so callers never get
        // null; an empty list is returned as it is.
        List<ConfigurationObject> configurationObjects = manager.getConnectionScreens(id);
        if (configurationObjects == null) {
            throw new InstanceNotFoundException("No such connection with given id found.");
        }
        return configurationObjects;
    }

    /**
     * Изменить экран подключения
     * @param id Идентификатор подключения
     * @param screenName Название экрана в этом подключении
     * @throws InstanceNotFoundException Если на то, что указаны неправильные id или screenName
     */
    public void patchScreen(String id, String screenName, Map<String, Object> patchValues) throws InstanceNotFoundException, NoSuchProviderException, InvalidAttributeValueException {
        // The provider is looked up once and used by both branches, so the pins check below sees
        // an activation made earlier in the same call.
        ConfigurationObjectProvider configurationProvider = manager.getConfigurationProvider(id);
        System.out.println(id);
        // "active" is handled before "pins", so a map holding both, as restoreConfiguration sends,
        // first activates screenName and then passes the active-screen check for the pins.
        if (patchValues.containsKey("active")) {
            // The value must be a Boolean: null fails on unboxing and any other type throws
            // ClassCastException, before anything is changed.
            boolean act = (boolean) patchValues.get("active");
            // old stays null when no screen is active; otherwise it tells whether screenName was
            // the active one.
            Boolean old = null;
            if (configurationProvider.getActiveConfigurationObject().isPresent()) {
                old = configurationProvider.getActiveConfigurationObject().get().isActive()
                        && configurationProvider.getActiveConfigurationObject().get().getName().equals(screenName);
            }
            configurationProvider.setActiveConfigurationObject(screenName, act);
            // The payload names the target as connection id and screen name joined by "/", e.g.
            // "c1/main", plus the attribute, the old flag and the requested one; the event is sent
            // even when the value does not change.
            EventMessage evtMsg = new EventMessage("screens", EventMethod.PATCH, new ScreenPatchEventData(id + "/" + screenName, "active", old, act));
            manager.sendEvent(evtMsg);
        }
        if (patchValues.containsKey("pins")) {
            // Pins may be patched only on the screen that is currently active; with no screen
            // active, or another one active, the call fails before any pin is touched.
            if (!configurationProvider.getActiveConfigurationObject().isPresent() || !configurationProvider.getActiveConfigurationObject().get().getName().equals(screenName)) {
                throw new InvalidAttributeValueException("Attempted PATCHing pin on an inactive screen.");
            }
            /* Each value consists of:
            * - pin (mandatory)
            * - state (optional)
            * - mode (optional)
            * - name (optional)
            * */

            var vals = (List<Map<String, Object>>)patchValues.get("pins");
            // Entries are applied one after another, so a failing entry leaves the earlier ones
            // already configured.
            for (var pinValues : vals) {
                // A non-Integer pin value throws ClassCastException; a missing one stops the loop
                // with PropertyNotFoundException.
                Integer pin = (Integer)pinValues.get("pin"); // get pin number
                if (pin == null) {
                    throw new PropertyNotFoundException();
                }
                if (pinValues.containsKey("mode")) {
                    // Lowercases the mode in place in the caller's map, so "Abc" is looked up as
                    // "abc" in PORT_MODES and the same lowercased value later reaches the full
                    // configurePort call.
                    pinValues.put("mode", pinValues.get("mode").toString().toLowerCase());
                    if (!ConfigurationObject.PORT_MODES.contains(pinValues.get("mode"))) {
                        throw new InvalidAttributeValueException("No such mode exists.");
                    } else {
                        // The mode is sent on its own first; the whole entry map, still holding
                        // "pin" and "mode", follows below.
                        manager.configurePort("mode", pinValues.get("mode"), pin, id);
                    }
                }
                // Runs for every entry, whether or not it has a mode.
                manager.configurePort(pinValues, pin, id);
            }
        }
    }


    /**
     * Filtering runs before ordering, and with no filter the sort works directly on the list the
     * manager returned; an unknown filter or order name leaves the list unchanged.
     */
    public List<Connection> getAllConnections(String filterBy, String orderBy) {
        List<Connection> connections = manager.getAllConnections();
        if (filterBy != null) {
            connections = filterConnections(connections, filterBy);
        }
        if (orderBy != null) {
            connections = orderConnections(connections, orderBy);
        }
        // Slave devices are dropped last, so the slaves that the filter helpers add after each
        // master never reach the result; only top-level connections are returned.
        connections.removeIf(c -> c instanceof SlaveDevice);
        return connections;
    }

    public Connection getConnectionById(String id) throws InstanceNotFoundException {

        // Linear scan of the manager's full, unfiltered list; the first equal id wins, and an
        // unknown id throws with the id as the message.
        for (Connection c : manager.getAllConnections()) {
            if (c.getId().equals(id)) {
                return c;
            }
        }
        throw new InstanceNotFoundException(id);
    }

    public void backupConfiguration(String id, String backupName) throws InstanceNotFoundException, NoSuchProviderException, InvalidAttributeValueException, IOException {

        JSONObject jsonConfiguration = new LinkedJSONObject();
        // The connection has to be a Device, or the cast fails before any screen is changed.
        Device device = (Device)getConnectionById(id);
        // This is stored under "connection"; restoreConfiguration later reads its "data" object to
        // patch the connection.
        JSONObject jsonConnection = device.toPersistableJSONObject();

        ConfigurationObjectProvider configurationObjectProvider = manager.getConfigurationProvider(id);

        // вырубаем все экраны
        for (var co : configurationObjectProvider.getConfigurationObjects()) {
            // Clearing each pin map here makes the wait below count only pins reported after
            // activation, not values cached from before.
            co.setActive(false);
            co.clearPins();
        }

        JSONArray jsonScreens = new JSONArray();
        for (var co : configurationObjectProvider.getConfigurationObjects()) {
            // Screens are activated one at a time in provider order, and each is read completely
            // before the next one is activated.
            configurationObjectProvider.setActiveConfigurationObject(co.getName(), true);

            // Polls every 3 s until every pin has an entry; there is no upper bound, but an
            // interrupt ends the wait and the backup.
            while (co.getPinCount() != co.getPinMap().size()) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Backup interrupted.");
                }
            }

            JSONObject jsonScreen = new LinkedJSONObject();
            // The pin map values are wrapped as JSON objects; the loop renames "stringMode" to
            // "mode" (absent for pins without a mode) and drops "portType", the shape
            // patchScreen's "pins" accepts on restore.
            JSONArray jsonScreenPins = new JSONArray(co.getPinMap().values());
            for (int i = 0; i < jsonScreenPins.length(); ++i) {
                jsonScreenPins.getJSONObject(i).put("mode", jsonScreenPins.getJSONObject(i).opt("stringMode"));
                jsonScreenPins.getJSONObject(i).remove("stringMode");
                jsonScreenPins.getJSONObject(i).remove("portType");
            }
            // Each screen becomes an object with name and pins, which restoreConfiguration turns
            // into a map for patchScreen; e.g. screens of 8 and 4 pins give two entries whose pins
            // arrays hold 8 and 4 objects.
            jsonScreen.put("name", co.getName());
            jsonScreen.put("pins", jsonScreenPins);
            jsonScreens.put(jsonScreen);
        }

        jsonConfiguration.put("connection", jsonConnection);
        jsonConfiguration.put("screens", jsonScreens);

        // The backup file is described by the device's sn, model and name, plus backupName.
        ConfigurationFileObject cfo = new BasicConfigurationFileObject(
                jsonConfiguration,
                device.getSn(),
                device.getModel(),
                device.getName(),
                backupName
        );

        // вырубаем все экраны и сохраняем данные
        for (var co : configurationObjectProvider.getConfigurationObjects()) {
            co.setActive(false);
            co.clearPins();
        }
        // The file is saved only after every screen has been read; an interrupt or exception
        // earlier saves nothing and can leave a screen active with its pins filled.
        profileManager.saveDeviceConfigurationToCurrentProfile(cfo);
    }

    public List<ConfigurationFileObject> getConfigurationBackups(String model, boolean snCare, String sn) {
        // Delegates with a fixed true as the first argument; model, snCare and sn pass through
        // unchanged.
        return profileManager.getDeviceConfigurationInCurrentProfile(true, model, snCare, sn);
    }

    public void restoreConfiguration(String connectionId, String deviceModel, String sn, Date backupDate) throws InstanceNotFoundException, NoSuchProviderException, InvalidAttributeValueException {
        // The backup is found by model, serial number and date, independent of connectionId, so
        // its screens are written to whichever connection is given.
        ConfigurationFileObject cfo = profileManager.getDeviceConfiguration(deviceModel, sn, backupDate);
        JSONObject backupData = cfo.getData();
        // A backup without a "screens" array throws JSONException before anything on the device
        // changes.
        JSONArray screens = backupData.getJSONArray("screens");
        ConfigurationObjectProvider configurationObjectProvider = manager.getConfigurationProvider(connectionId);
        // вырубаем все экраны объекта, куда засовываем бэкап
        for (var co : configurationObjectProvider.getConfigurationObjects()) {
            co.setActive(false);
            co.clearPins();
        }

        // проходимся по экранам и восстанавливаем их данные
        for (int i = 0; i < screens.length(); ++i) {
            // toMap turns the screen into plain maps and lists, so "pins" arrives as a list of
            // maps, the shape patchScreen casts it to.
            Map<String, Object> screenMap = screens.getJSONObject(i).toMap();
            // Forcing active=true makes patchScreen activate the screen before applying its pins,
            // which it accepts only on the active screen; the extra "name" key is not read there.
            screenMap.put("active", true);
            patchScreen(connectionId, screenMap.get("name").toString(), screenMap);
            // Relies on the activation just made being present; an empty result throws
            // NoSuchElementException.
            ConfigurationObject co = configurationObjectProvider.getActiveConfigurationObject().get();
            // Same unbounded 3 s poll as in backupConfiguration; an interrupt ends the restore.
            while (co.getPinCount() != co.getPinMap().size()) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Restore interrupted.", e);
                }
            }
        }

        // Afterwards every screen is switched off, but unlike backupConfiguration the pin maps are
        // not cleared.
        for (var co : configurationObjectProvider.getConfigurationObjects()) {
            co.setActive(false);
        }

        // вызываем патч на подключении, чтоб восстановить пользовательское имя и другие данные
        this.patchConnection(backupData.getJSONObject("connection").getJSONObject("data").toMap().
                    entrySet().
                    stream().
                    filter(entry -> entry.getValue() != null).
                    collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().toString())),
            getConnectionById(connectionId)
        );
    }

    /**
     * Удалить подключение с указанным id
     * @param id Идентификатор подключения
     * @return Было ли удалено подключение?
     */
    public boolean deleteConnection(String id) {
        // Returns the manager's result unchanged.
        if (manager.deleteConnection(id))
            return true;
        else return false;
    }

    /**
     * Returns 200 after a NetworkDevice or SerialConnection patch, 0 after a SlaveDevice patch,
     * 400 for an unknown key or connection type, and 422 for an unresolvable address or unknown
     * dhcpMode. Keys are applied in map order, and the first bad key returns at once, leaving
     * earlier keys applied and skipping the profile step.
     */
    public int patchConnection(Map<String, String> patchValues, Connection c) {

        // Captured before any change, so only a false-to-true change of persistent adds the
        // connection to the current profile; a true-to-false change removes nothing.
        boolean wasPersistent = c.isPersistent();

        if (c instanceof NetworkDevice) {
            for (String key : patchValues.keySet()) {
                switch (key) {
                    case "name":
                        c.setName(patchValues.get(key));
                        break;
                    case "persistent":
                        // Boolean.valueOf gives true only for "true" in any case; any other text,
                        // null included, gives false.
                        c.setPersistent(Boolean.valueOf(patchValues.get(key)));
                        break;
                    case "identified":
                        ((NetworkDevice) c).setIdentified(Boolean.valueOf(patchValues.get(key)));
                        break;
                    case "sn":
                        ((NetworkDevice) c).setSn(patchValues.get(key));
                        break;
                    case "chain":
                        ((NetworkDevice) c).setChain(Chain.fromString(patchValues.get(key)));
                        break;
                    case "changed":
                        ((NetworkDevice) c).setChanged(Boolean.valueOf(patchValues.get(key)));
                        break;
                    case "address":
                        // getByName accepts a literal address or resolves a host name. An unknown
                        // host returns 422, as for the other address keys.
                        try {
                            ((NetworkDevice) c).setAddress(InetAddress.getByName(patchValues.get(key)));
                        } catch (UnknownHostException | JSONException e) {
                            e.printStackTrace();
                            return 422;
                        }
                        break;
                    case "subnetMask":
                        try {
                            ((NetworkDevice) c).setSubnetMask(InetAddress.getByName(patchValues.get(key)));
                        } catch (UnknownHostException | JSONException e) {
                            e.printStackTrace();
                            return 422;
                        }
                        break;
                    case "gateway":
                        try {
                            ((NetworkDevice) c).setGateway(InetAddress.getByName(patchValues.get(key)));
                        } catch (UnknownHostException | JSONException e) {
                            e.printStackTrace();
                            return 422;
                        }
                        break;
                    case "dns":
                        try {
                            ((NetworkDevice) c).setDns(InetAddress.getByName(patchValues.get(key)));
                        } catch (UnknownHostException | JSONException e) {
                            e.printStackTrace();
                            return 422;
                        }
                        break;
                    case "dhcpMode":
                        // The text must match exactly: "DHCP" and "STATIC" pass, while "dhcp"
                        // returns 422; a null value throws NullPointerException.
                        String m = patchValues.get(key);
                        if (m.equals("DHCP")) {
                            ((NetworkDevice) c).setDhcpMode(DhcpMode.DHCP);
                        } else if (m.equals("STATIC")) {
                            ((NetworkDevice) c).setDhcpMode(DhcpMode.STATIC);
                        } else {
                            return 422;
                        }
                        break;
                    case "slaveChainExpanded":
                        ((NetworkDevice) c).setSlaveChainExpanded(Boolean.valueOf(patchValues.get(key)));
                        break;
                    case "subnetCidr":
                        ((NetworkDevice) c).setSubnetCidr(Integer.parseInt(patchValues.get(key)));
                        break;
                    default:
                        return 400;
                }
            }
            if (c.isPersistent() && !wasPersistent) {
                profileManager.addConnectionToCurrentProfile(c);
            }
            return 200;
        } else if (c instanceof SerialConnection) {
            for (String key : patchValues.keySet()) {
                switch (key) {
                    case "name":
                        c.setName(patchValues.get(key));
                        break;
                    case "persistent":
                        c.setPersistent(Boolean.valueOf(patchValues.get(key)));
                        break;
                    case "slaveChainExpanded":
                        ((SerialConnection) c).setSlaveChainExpanded(Boolean.valueOf(patchValues.get(key)));
                        break;
                    case "port":
                        ((SerialConnection) c).setPort(patchValues.get(key));
                        break;
                    case "baudRate":
                        ((SerialConnection) c).setBaudRate(Integer.parseInt(patchValues.get(key)));
                        break;
                    case "parity":
                        ((SerialConnection) c).setParity(Integer.parseInt(patchValues.get(key)));
                        break;
                    case "stopBits":
                        ((SerialConnection) c).setStopBits(Integer.parseInt(patchValues.get(key)));
                        break;
                    default:
                        return 400;
                }
            }
            if (c.isPersistent() && !wasPersistent) {
                profileManager.addConnectionToCurrentProfile(c);
            }
            return 200;
        } else if (c instanceof SlaveDevice) {
            // Slave devices accept only name, identified, sn and chain, have no persistence step,
            // and report success as 0 instead of 200.
            for (String key : patchValues.keySet()) {
                switch (key) {
                    case "name":
                        c.setName(patchValues.get(key));
                        break;
                    case "identified":
                        ((SlaveDevice) c).setIdentified(Boolean.valueOf(patchValues.get(key)));
                        break;
                    case "sn":
                        ((SlaveDevice) c).setSn(patchValues.get(key));
                        break;
                    case "chain":
                        ((SlaveDevice) c).setChain(Chain.fromString(patchValues.get(key)));
                        break;
                    default:
                        return 400;
                }
            }
            return 0;
        } else {
            // Any other connection type is left unchanged.
            return 400;
        }
    }

    public Connection addSerialConnection() {
        return manager.addSerialConnection();
    }

    public Connection addTcpConnection(String address) throws UnknownHostException {
        // getByName also resolves host names; an unknown host is thrown to the caller and no
        // connection is added.
        InetAddress ip = InetAddress.getByName(address);
        return manager.addRemoteNetworkDevice(ip);
    }


    private List<Connection> filterConnections(List<Connection> input, String filterBy) {
        // Matching ignores case and accepts both space and underscore forms, so "Found_DHCP" and
        // "found dhcp" both select filterDhcp; "all", "found" and unknown names return the input
        // list itself.
        switch (filterBy.toLowerCase()) {
            case "all":
                return input;
            case "manual ip":
                return filterIp(input);
            case "manual rs232":
                return filterRS232(input);
            case "found":
                return input;
            case "found dhcp":
                return filterDhcp(input);
            case "found static":
                return filterStatic(input);
            case "found_dhcp":
                return filterDhcp(input);
            case "found_static":
                return filterStatic(input);
            case "manual_ip":
                return filterIp(input);
            case "manual_rs232":
                return filterRS232(input);
            default:
                return input;
        }
    }


    /**
     * Sorts the given list in place and returns it; unknown names leave it as it is.
     */
    private List<Connection> orderConnections(List<Connection> input, String orderBy) {
        switch (orderBy.toLowerCase()) {
            case "name":
                input.sort(Comparator.comparing(Connection::getName));
                return input;
            case "ip_address":
                input.sort(ipAddressComparator);
                return input;
            case "sn":
                input.sort(snComparator);
                return input;
            case "pn_name":
                // Two stable sorts: the second key decides the order and model only breaks its
                // ties, e.g. two connections named "X" with models "B" and "A" end up as "A", "B".
                input.sort(pnComparator);
                input.sort(Comparator.comparing(Connection::getName));
                return input;
            case "pn_ip":
                input.sort(pnComparator);
                input.sort(ipAddressComparator);
                return input;
            case "pn_sn":
                input.sort(pnComparator);
                input.sort(snComparator);
                return input;
            default:
                return input;
        }
    }

    /**
     * Builds a new list of network devices in DHCP mode, each followed directly by its slaves,
     * keeping input order.
     */
    private List<Connection> filterDhcp(List<Connection> input) {
        List<Connection> result = new ArrayList<>();
        for (Connection c : input) {
            if (c instanceof NetworkDevice && ((NetworkDevice) c).getDhcpMode() == DhcpMode.DHCP) {
                result.add(c);
                for (SlaveDevice s : ((NetworkDevice) c).getSlaves()) {
                    result.add(s);
                }
            }
        }
        return result;
    }

    /**
     * Same shape as filterDhcp, but keeps every NetworkDevice whatever its mode.
     */
    private List<Connection> filterIp(List<Connection> input) {
        List<Connection> result = new ArrayList<>();
        for (Connection c : input) {
            if (c instanceof NetworkDevice) {
                result.add(c);
                for (SlaveDevice s : ((NetworkDevice) c).getSlaves()) {
                    result.add(s);
                }
            }
        }
        return result;
    }

    /**
     * Keeps serial connections, each followed directly by its slaves.
     */
    private List<Connection> filterRS232(List<Connection> input) {
        List<Connection> result = new ArrayList<>();
        for (Connection c : input) {
            if (c instanceof SerialConnection) {
                result.add(c);
                for (SlaveDevice s : ((SerialConnection) c).getSlaves()) {
                    result.add(s);
                }
            }
        }
        return result;
    }

    /**
     * Same shape as filterDhcp, for STATIC mode.
     */
    private List<Connection> filterStatic(List<Connection> input) {
        List<Connection> result = new ArrayList<>();
        for (Connection c : input) {
            if (c instanceof NetworkDevice && ((NetworkDevice) c).getDhcpMode() == DhcpMode.STATIC) {
                result.add(c);
                for (SlaveDevice s : ((NetworkDevice) c).getSlaves()) {
                    result.add(s);
                }
            }
        }
        return result;
    }

    Comparator<Connection> ipAddressComparator = new Comparator<Connection>() {
        public int compare(Connection o1, Connection o2) {
            if (o1 instanceof NetworkDevice && o2 instanceof NetworkDevice) {
                return Arrays.compareUnsigned(((NetworkDevice) o1).getAddress().getAddress(), ((NetworkDevice) o2).getAddress().getAddress());
            } else if (o1 instanceof NetworkDevice && !(o2 instanceof NetworkDevice)) {
                return 1;
            } else if (!(o1 instanceof NetworkDevice) && o2 instanceof NetworkDevice) {
                return -1;
            } else {
                return 0;
            }

        }
    };

    /**
     * Serial connections sort before every other connection and tie among themselves. The rest
     * compare serial numbers as case-sensitive text, so "A10" precedes "A9", and a connection of
     * none of the three types counts as an empty serial number.
     */
    Comparator<Connection> snComparator = new Comparator<Connection>() {
        public int compare(Connection o1, Connection o2) {
            String sn1 = "";
            String sn2 = "";
            if (o1 instanceof NetworkDevice) {
                sn1 = ((NetworkDevice) o1).getSn();
            } else if (o1 instanceof SlaveDevice) {
                sn1 = ((SlaveDevice) o1).getSn();
            } else if (o1 instanceof SerialConnection) {
                return o2 instanceof SerialConnection ? 0 : -1;
            }
            if (o2 instanceof NetworkDevice) {
                sn2 = ((NetworkDevice) o2).getSn();
            } else if (o2 instanceof SlaveDevice) {
                sn2 = ((SlaveDevice) o2).getSn();
            } else if (o2 instanceof SerialConnection) {
                return 1;
            }
            return sn1.compareTo(sn2);
        }
    };


    // compares connections by their model (part number)
    Comparator<Connection> pnComparator = new Comparator<Connection>() {
        // Same scheme as snComparator, applied to getModel: serial connections first, then models
        // compared as text.
        public int compare(Connection o1, Connection o2) {
            String pn1 = "";
            String pn2 = "";
            if (o1 instanceof NetworkDevice) {
                pn1 = ((NetworkDevice) o1).getModel();
            } else if (o1 instanceof SlaveDevice) {
                pn1 = ((SlaveDevice) o1).getModel();
            } else if (o1 instanceof SerialConnection) {
                return o2 instanceof SerialConnection ? 0 : -1;
            }
            if (o2 instanceof NetworkDevice) {
                pn2 = ((NetworkDevice) o2).getModel();
            } else if (o2 instanceof SlaveDevice) {
                pn2 = ((SlaveDevice) o2).getModel();
            } else if (o2 instanceof SerialConnection) {
                return 1;
            }
            return pn1.compareTo(pn2);

        }
    };

}
