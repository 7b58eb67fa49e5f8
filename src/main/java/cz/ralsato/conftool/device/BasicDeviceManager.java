/*
 * Finds and manages devices that are reached over UDP multicast, over TCP sockets to known
 * addresses, and over serial ports with chains of slave devices, and keeps one shared registry of
 * them keyed by id and by serial number, with status, first-seen and last-seen times. A Sender
 * thread builds polling, screen and queued set requests for each transport and waits after each
 * send. Three receiver threads parse the JSON answers, create or amend devices, update pins
 * through configuration providers and wake the Sender. checkTimeouts0 moves devices from NEW to
 * OK, marks silent ones LOST and drops non-persistent ones. Setting changes made outside the
 * receivers reach the ChangeListener, which pushes them back to the device; events go to the JMS
 * destination "events" and to registered handlers.
 */
package cz.ralsato.conftool.device;

import com.fazecast.jSerialComm.SerialPort;

import cz.ralsato.conftool.ProfileManager;
import cz.ralsato.conftool.configuration.BasicConfigurationObjectProviderFactory;
import cz.ralsato.conftool.configuration.ConfigurationObject;
import cz.ralsato.conftool.configuration.ConfigurationObjectProvider;
import cz.ralsato.conftool.configuration.ConfigurationObjectProviderFactory;
import cz.ralsato.conftool.configuration.pins.PinFactory;
import cz.ralsato.conftool.configuration.pins.internal_pins.Pin;
import cz.ralsato.conftool.conftools.iptools.SearchInterface;
import cz.ralsato.conftool.iptools.JsonMulticast;
import cz.ralsato.conftool.iptools.JsonSocket;
import cz.ralsato.conftool.iptools.LinkedJSONObject;
import cz.ralsato.conftool.iptools.SerialPortCommunicator;
import cz.ralsato.conftool.iptools.SerialSimpleSocket;
import cz.ralsato.conftool.iptools.TcpLock;
import cz.ralsato.messaging.EventMessage;
import cz.ralsato.messaging.EventMethod;
import cz.ralsato.messaging.event_data.ConnectionPatchEventData;
import cz.ralsato.messaging.event_data.DeletePinEventData;
import cz.ralsato.messaging.event_data.EventData;
import cz.ralsato.messaging.event_data.NewPinEventData;
import cz.ralsato.messaging.event_data.PinPatchEventData;
import cz.ralsato.messaging.event_data.RemoveConnectionEventData;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;

import javax.management.InstanceNotFoundException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.jms.UncategorizedJmsException;
import org.springframework.jms.annotation.EnableJms;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.stereotype.Component;

/**
 * Spring builds a single shared instance through the autowired constructor, and that constructor
 * also starts the worker threads. From then on, the maps below are read and changed both by those
 * threads and by callers' threads.
 */
@Component
@Configuration
@EnableJms
@Scope(value = "singleton")
/**
 * Main device manager for handling all type of devices (Network and Serial).
 */
public class BasicDeviceManager implements DeviceManager {
	/**
	 * Strings used for communication over IP and serial.
	 */
	private static final String CMD_GET_CFG = "getCfg";
	/**
	 * Each command string goes into the "func" field of a packet's "head" object. Requests carry
	 * TYPE_REQUEST in "type", and the receivers act only on packets whose "type" equals
	 * TYPE_RESPONSE.
	 */
	private static final String CMD_SET_CFG = "setCfg";
	private static final String CMD_GET_NETCFG = "getNetCfg";
	private static final String CMD_SET_NETCFG = "setNetCfg";
	private static final String CMD_STORE_NETCFG = "storeNetCfg";
	/**
	 * Answers whose func is either of these two commands carry pin data, which the receivers turn
	 * into Pin objects. Request.isSet compares against CMD_SET_PORT to tell a queued set request
	 * from plain polling.
	 */
	private static final String CMD_GET_PORT = "getPort";
	private static final String CMD_SET_PORT = "setPort";
	private static final String TYPE_RESPONSE = "res";
	private static final String TYPE_REQUEST = "req";

	/**
	 * List of timeouts for device status, firing events and removing devices.
	 */
	private static final int LOST_TIMEOUT = 7000;
	/**
	 * All three values are milliseconds, compared with System.currentTimeMillis in checkTimeouts0.
	 * A NEW device turns OK 3000 ms after it was first seen, a device silent for more than 7000 ms
	 * turns LOST, and one silent for more than 30000 ms is removed unless persistent. Example: a
	 * device last seen at t=0 is LOST at a check at t=8000 and removed at t=31000.
	 */
	private static final int NEW_TIMEOUT = 3000;
	private static final int REMOVE_TIMEOUT = 30000;

	/**
	 * Types of events fired by the Device Manager.
	 */
	private static final int EVENT_TYPE_NEW = 1;
	/**
	 * fireEvent0 publishes only NEW and REMOVE to JMS, while the registered handlers receive all
	 * four types.
	 */
	private static final int EVENT_TYPE_REMOVE = 2;
	private static final int EVENT_TYPE_CHANGE = 3;
	private static final int EVENT_TYPE_STATUS_CHANGE = 4;

	/**
	 * These defaults are applied by addSerialConnection. NO_PORT marks a serial connection without
	 * a chosen port: the Sender skips such a connection, and closeInactiveCommunicators sets its
	 * communicator to null.
	 */
	private static final int DEFAULT_BAUDRATE = 9600;
	private static final int DEFAULT_PARITY = 0;
	private static final String NO_PORT = "---";
	/**
	 * addRemoteNetworkDevice builds a device from this data before any answer has come. Its
	 * address, mask and gateway are then overwritten by setters, and its other fields by amend
	 * once a TCP answer from that address arrives.
	 */
	private static final String DEFAULT_JSON_DATA = "{\"gw\":\"127.0.0.1\",\"ser\":\"\",\"ver\":\"0.0.0\",\"dev\":\"DEFDEV\",\"last\":false,\"iden\":false,\"name\":\"\",\"dns\":\"127.0.0.1\",\"sn\":\"255.255.255.0\",\"chan\":false,\"addr\":\"127.0.0.1\",\"dhcp\":\"dhcp\"}";

	/**
	 * TcpReceiver looks up the device stored under DEFAULT_SN. When that device has the same
	 * address as a device answering over TCP, the answer is merged into it.
	 */
	private static final String DEFAULT_SN = "";
	/**
	 * This is compared with InetAddress.toString(), which prints a leading slash when no host name
	 * is attached. A device whose address prints this way gets no TCP socket and is skipped by the
	 * Sender's TCP loop.
	 */
	private static final String DEFAULT_IP = "/127.0.0.1";

	/**
	 * Used for enabling/disabling TCP communication. Default value is true;
	 */
	private static final boolean tcpEnabled = true;

	/**
	 * Enabling/disabling automatic storing of changed network configuration.
	 */
	private boolean networkAutoStoreEnabled;

	/**
	 * List of handlers for sniffing devices.
	 */
	private final List<DeviceHandler> deviceHandlers = new ArrayList<>();
	/**
	 * Device factory used for creating new devices.
	 */
	private final DeviceFactory deviceFactory = new BasicDeviceFactory();

	/**
	 * Multicast socket used for sending queries via UDP protocol.
	 */
	private final JsonMulticast multiSocket;
	/**
	 * Packet number counters for multicast communication.
	 */
	private int multiSocketPacketNumber = 0;
	/**
	 * This field is final, so every packet built by createTcpCfgRequest and createTcpSlaveRequest
	 * carries num 0. Only multiSocketPacketNumber, which the Receiver advances, changes from
	 * packet to packet.
	 */
	private final int tcpPacketNumber = 0;

	/**
	 * Device connections by id.
	 */
	private final Map<String, Connection> connections = new LinkedHashMap<>();
	/**
	 * Map for getting devices via serial number.
	 */
	private final Map<String, Connection> serialNumbers = new LinkedHashMap<>();
	/**
	 * Map for storing last seen number in miliseconds for every connected device.
	 */
	private final Map<String, Long> lastSeen = new LinkedHashMap<>();
	/**
	 * Map for storing first seen number in miliseconds for every connected device.
	 */
	private final Map<String, Long> firstSeen = new LinkedHashMap<>();
	/**
	 * Map of device statuses.
	 */
	private final Map<String, Status> status = new LinkedHashMap<>();
	/**
	 * List of TCP sockets connected to devices.
	 */
	private final Map<Connection, JsonSocket> tcpSockets = new LinkedHashMap<>();

	/**
	 * Map of TCP locks used for locking only one TCP socket access at the time.
	 */
	private final Map<NetworkDevice, TcpLock> tcpLocks = new LinkedHashMap<>();
	/**
	 * List of communicators for serial connections.
	 */
	private final Map<SerialConnection, SerialPortCommunicator> serialCommunicators = new LinkedHashMap<>();
	/**
	 * List of serial sockets connected to serial connections.
	 */
	private final Map<SerialConnection, List<JsonSocket>> serialSockets = new LinkedHashMap<>();
	/**
	 * List of connection configuration object providers.
	 */
	private final Map<Connection, ConfigurationObjectProvider> configurationObjectProviders = new LinkedHashMap<>();

	/**
	 * Queues of requests for screens and IO.
	 */
	private final Deque<Sender.Request> serialScreenReqs = new LinkedList<>();
	/**
	 * The Sender's screen preparation appends to these deques, and sendTcpRequest and
	 * sendSerialRequest push set requests to their front from callers' threads. Every access
	 * therefore synchronizes on the deque itself.
	 */
	private final Deque<Sender.Request> tcpScreenReqs = new LinkedList<>();
	/**
	 * Change listener for device changes.
	 */
	private final ChangeListener changeListener = new ChangeListener();

	/**
	 * The thread fields also serve as monitors. The Sender notifies tcpReceiver and serialReceiver
	 * to wake them, and the ChangeListener compares them with the current thread to ignore changes
	 * made while answers are parsed. stop sets them to null so that start can create fresh
	 * threads.
	 */
	private Thread sender;
	/**
	 * The Sender waits on itself after each multicast or serial request and on tcpLocks after a TCP
	 * one; the receivers notify the one it waits on when an answer came.
	 */
	private final Sender senderTask = new Sender();
	private Thread receiver;
	private Thread tcpReceiver;
	private Thread serialReceiver;
	/**
	 * All four worker threads are created in this group, which is named after DeviceManager.
	 */
	private final ThreadGroup threadGroup;
	/**
	 * Thread local for controlling programmatic device changes.
	 */
	private final ThreadLocal<Object> selfModified = new ThreadLocal<>();
	/**
	 * getConfigurationProvider uses this factory to create a provider for a device the first time
	 * that device's provider is asked for.
	 */
	private final ConfigurationObjectProviderFactory configurationObjectProviderFactory = new BasicConfigurationObjectProviderFactory();
	/**
	 * All three receivers use this factory to build Pin objects from pin answer bodies, attaching
	 * changeListener, which returns at once for Pin sources.
	 */
	private final PinFactory pinFactory = new PinFactory();
	private JmsTemplate jmsTemplate;
	private ProfileManager profileManager;

	/**
	 * Returns all connections.
	 * @return connected network and serial devices. 
	 */
	@Override
	public List<Connection> getAllConnections() {
		// Returns a new list, so callers can iterate it while the map changes. The connection
		// objects themselves are the shared ones.
		return new ArrayList<>(connections.values());
	}

	/**
	 * Removes Connection from program.
	 * @param id id of connection to be removed.
	 * @return true if Connection has been found and removed.
	 */
	@Override
	public boolean deleteConnection(String id) {
		Connection c = connections.get(id);
		if (c == null) {
			return false;
		}
		// The REMOVE event fires before the connection leaves the map, because fireEvent0 hands
		// handlers connections.get(id), which would be null afterwards.
		fireEvent0(c.getId(), EVENT_TYPE_REMOVE);

		connections.remove(c.getId());
		configurationObjectProviders.remove(c);
		status.remove(c.getId());
		lastSeen.remove(c.getId());
		firstSeen.remove(c.getId());
		// Any exception from this socket and port cleanup is caught and ignored, and the method
		// still returns true.
		try {
			if (c instanceof Device) {
				// forgetSerialNumber removes the serial-number entry only when it points to this
				// very object.
				forgetSerialNumber((Device) c);
			}
			if (c instanceof NetworkDevice) {
				tcpLocks.remove(c);
				// Without closing the socket, the next checkTcpSockets or TcpReceiver pass could
				// still read from it.
				closeTcpSocket(c);
			} else if (c instanceof SerialConnection) {
				SerialPortCommunicator spc = serialCommunicators.remove(c);
				if (spc != null) {
					spc.close();
				}
			}
		} catch (Exception e) {
		}
		return true;
	}

	public List<ConfigurationObject> getConnectionScreens(String id)
			throws NoSuchProviderException,
			InstanceNotFoundException {
		ConfigurationObjectProvider confProvider = getConfigurationProvider(id);
		return confProvider.getConfigurationObjects();
	}

	/**
	 * Creates providers lazily and caches one per connection in configurationObjectProviders. A
	 * serial connection never gets a provider, and an unknown id throws InstanceNotFoundException.
	 * Example: the first call for a network device creates its provider, and later calls return
	 * the same one.
	 */
	public ConfigurationObjectProvider getConfigurationProvider(String id) throws NoSuchProviderException,
			InstanceNotFoundException {
		Connection c = connections.get(id);
		if (c instanceof SerialConnection) {
			throw new InstanceNotFoundException();
		}
		if (c != null) {
			ConfigurationObjectProvider confProvider;
			if (configurationObjectProviders.containsKey(c)) {
				confProvider = configurationObjectProviders.get(c);
			} else {
				if (c instanceof SlaveDevice) {
					if (((SlaveDevice) c).getMaster() instanceof SerialConnection) {
						c = connections.get(c.getId());
					}
				}
				// Any connection that reaches this point and is not a SerialConnection is cast to
				// Device for the factory.
				confProvider = configurationObjectProviderFactory
						.getConfigurationObjectProvider((Device) c);
				configurationObjectProviders.put(c, confProvider);
			}
			return confProvider;
		}
		throw new InstanceNotFoundException();
	}

	/* JMS template for sending messages/events to ActiveMQ */
	public void sendEvent(EventMessage msg) {
		// Uses the same "events" destination as fireEvent0, the ChangeListener and the receivers.
		jmsTemplate.convertAndSend("events", msg);
	}

	/**
	 * Private Constructor that sets auto-storing and creates multicast socket for UDP
	 * communication.
	 * @param networkAutoStoreEnabled enables automatic storing of changed network configuration
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	private BasicDeviceManager(boolean networkAutoStoreEnabled)
			throws InvocationTargetException, NoSuchMethodException,
			InstantiationException, IllegalAccessException {
		this.networkAutoStoreEnabled = networkAutoStoreEnabled;
		threadGroup = new ThreadGroup(DeviceManager.class.getSimpleName());
		// If the group literal cannot be resolved, the exception is ignored and group stays null
		// when the multicast socket is built.
		InetAddress group = null;
		try {
			group = InetAddress.getByName("228.5.6.7");
		} catch (UnknownHostException e) {
		}
		// Port 1002 is also the port that checkTcpSockets uses when it opens each TCP socket.
		multiSocket = new JsonMulticast(group, 1002);
	}

	/**
	 * Constructor used by Spring.
	 * @param profileManager  manages profiles
	 * @param jmsTemplate  template for sending messages/events to ActiveMQ
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	@Autowired
	public BasicDeviceManager(@Lazy ProfileManager profileManager, @Lazy JmsTemplate jmsTemplate)
			throws InvocationTargetException, NoSuchMethodException,
			InstantiationException, IllegalAccessException {

		// Network auto-store starts enabled. Both collaborators are assigned before start, because
		// start launches threads that can reach fireEvent0, which needs jmsTemplate.
		this(true);
		this.profileManager = profileManager;
		this.jmsTemplate = jmsTemplate;
		this.start();
	}

	public boolean isNetworkAutoStoreEnabled() {
		return networkAutoStoreEnabled;
	}

	public void setNetworkAutoStoreEnabled(boolean networkAutoStoreEnabled) {
		this.networkAutoStoreEnabled = networkAutoStoreEnabled;
	}

	@Override
	public void registerDeviceHandler(DeviceHandler deviceHandler) {
		// deviceHandlers is a plain list that fireEvent0 iterates on the receiver threads.
		deviceHandlers.add(deviceHandler);
	}

	@Override
	public void unregisterDeviceHandler(DeviceHandler deviceHandler) {
		deviceHandlers.remove(deviceHandler);
	}

	@Override
	public void registerConnectionChangeListener(Connection connection,
												 PropertyChangeListener listener) {
		// Only the Basic implementations can hold listeners; for any other Connection type the
		// call does nothing.
		if (connection instanceof BasicDevice) {
			((BasicDevice) connection).addPropertyChangeListener(listener);
		} else if (connection instanceof BasicSerialConnection) {
			((BasicSerialConnection) connection).addPropertyChangeListener(listener);
		}
	}

	@Override
	public void unregisterConnectionChangeListener(Connection connection,
												   PropertyChangeListener listener) {
		// Mirrors the registration above: any other Connection type is left unchanged.
		if (connection instanceof BasicDevice) {
			((BasicDevice) connection).removePropertyChangeListener(listener);
		} else if (connection instanceof BasicSerialConnection) {
			((BasicSerialConnection) connection).removePropertyChangeListener(listener);
		}

	}

	/**
	 * Starts communication for all network and serial devices. 
	 */
	@Override
	public void start() {
		// Asks the multicast socket for its interfaces before any worker starts; the returned list
		// is not kept.
		getInterfaces();
		// Each thread is created only while its field is null, so a second start does not
		// duplicate workers. The daemon flag lets the JVM exit while they still run.
		if (receiver == null) {
			receiver = new Thread(threadGroup, new Receiver(),
					Receiver.class.getSimpleName());
			receiver.setDaemon(true);
			receiver.start();
		}
		if (tcpReceiver == null) {
			tcpReceiver = new Thread(threadGroup, new TcpReceiver(),
					TcpReceiver.class.getSimpleName());
			tcpReceiver.setDaemon(true);
			tcpReceiver.start();
		}
		if (serialReceiver == null) {
			serialReceiver = new Thread(threadGroup, new SerialReceiver(),
					SerialReceiver.class.getSimpleName());
			serialReceiver.setDaemon(true);
			serialReceiver.start();
		}
		// The Sender starts last, after the receiver thread fields are set. It synchronizes on
		// tcpReceiver and serialReceiver, and synchronizing on a null field would throw.
		if (sender == null) {
			sender = new Thread(threadGroup, senderTask,
					Sender.class.getSimpleName());
			sender.setDaemon(true);
			sender.start();
		}
	}

	/**
	 * Stops communication with all network and serial devices. 
	 */
	@Override
	public void stop() {
		// Each thread is interrupted and forgotten. The loops end once they see the interrupt
		// flag, and the sockets stay open until closeMulticastSockets.
		if (sender != null) {
			sender.interrupt();
			sender = null;
		}
		if (receiver != null) {
			receiver.interrupt();
			receiver = null;
		}
		if (tcpReceiver != null) {
			tcpReceiver.interrupt();
			tcpReceiver = null;
		}
		if (serialReceiver != null) {
			serialReceiver.interrupt();
			serialReceiver = null;
		}
	}

	/**
	 * Fires events for device changes.
	 * @param id id of the device
	 * @param eventType of the fired event
	 */
	private void fireEvent0(String id, int eventType) {
		try {

			// For NEW, the connection object itself is the event payload; for REMOVE, only its id
			// is sent.
			switch (eventType) {
				case EVENT_TYPE_NEW:
					jmsTemplate.convertAndSend("events", new EventMessage("connections", EventMethod.NEW, connections.get(id)));
					break;
				case EVENT_TYPE_REMOVE:
					EventData eventDataR = new RemoveConnectionEventData(id);
					jmsTemplate.convertAndSend("events", new EventMessage("connections", EventMethod.DELETE, eventDataR));
					break;
				default:
					break;
			}
		} catch (UncategorizedJmsException e) {
			System.err.println("ActiveMQ Connection has not been established.");
		}
		// Every handler gets connections.get(id), so callers must fire while the connection is
		// still registered.
		for (DeviceHandler deviceHandler : deviceHandlers) {
			switch (eventType) {
				case EVENT_TYPE_NEW:
					deviceHandler.onNewDevice(connections.get(id));
					break;
				case EVENT_TYPE_REMOVE:
					deviceHandler.onRemoveDevice(connections.get(id));
					break;
				case EVENT_TYPE_CHANGE:
					deviceHandler.onChangeDevice(connections.get(id));
					break;
				case EVENT_TYPE_STATUS_CHANGE:
					deviceHandler.onStatusChange(connections.get(id));
					break;
			}
		}
	}

	/**
	 * Updates statuses of connections by their last response and removes those
	 * not seen for too long.
	 */
	protected synchronized void checkTimeouts0() {
		// Synchronized on the manager, the same monitor the receivers hold while registering
		// devices. Example with firstSeen=1000 and lastSeen=1000: a NEW device turns OK at a check
		// after 4000, turns LOST after 8000, and is removed after 31000.
		List<String> remove = new ArrayList<String>();
		for (String id : lastSeen.keySet()) {
			long lLastSeen = lastSeen.get(id);
			// Only a NEW device is promoted here. Devices first found over TCP start as REMOTE, so
			// this step does not apply to them.
			if (status.get(id) == Status.NEW
					&& System.currentTimeMillis() > firstSeen.get(id)
					+ NEW_TIMEOUT) {
				status.put(id, Status.OK);
				connections.get(id).setStatus(Status.OK);
				fireEvent0(id, EVENT_TYPE_STATUS_CHANGE);
			}

			// The removal branch takes precedence over the LOST branch. A persistent connection
			// that lands here stays registered with its earlier status and takes this branch again
			// at every later check.
			if (System.currentTimeMillis() > lLastSeen + REMOVE_TIMEOUT) {
				Connection connection = connections.get(id);
				System.out.println("Removing connection " + connection.toString() + " id: " + id + ", sn: "
						+ (connection instanceof Device ? ((Device) connection).getSn() : ""));
				if (!connection.isPersistent()) {
					fireEvent0(id, EVENT_TYPE_REMOVE);
					configurationObjectProviders.remove(connections.get(id));
					connections.remove(id);
					// Ids are collected and removed from lastSeen only after the loop, because
					// removing keys from the keySet being iterated would throw a
					// ConcurrentModificationException.
					remove.add(id);
				}
				{
					// A slave is unlinked from its master and its serial number forgotten whether
					// or not it is persistent. A network device forgets its serial number only
					// when it is not persistent.
					if (connection instanceof Device) {
						Device device = (Device) connection;
						if (device instanceof SlaveDevice) {
							SlaveDevice slaveDevice = (SlaveDevice) device;
							if (slaveDevice.getMaster() != null) {
								MasterDevice masterDevice = slaveDevice.getMaster();
								masterDevice.removeSlave(slaveDevice
										.getAddress());
								forgetSerialNumber(slaveDevice);
							}
						} else {
							if (device instanceof NetworkDevice) {
								if(!device.isPersistent()) {
									forgetSerialNumber(device);
								}
							}
						}
					}
				}
			}
			else if (System.currentTimeMillis() > lLastSeen + LOST_TIMEOUT) {
				// This branch runs at every check while the silence lasts between LOST_TIMEOUT and
				// REMOVE_TIMEOUT, so the status change is set and fired again each time.
				Connection connection = connections.get(id);
				// A non-persistent serial connection also gets a REMOVE event here, while it stays
				// in all the maps.
				if (!connection.isPersistent() && connection instanceof SerialConnection) {
					fireEvent0(id, EVENT_TYPE_REMOVE);
				}
				status.put(id, Status.LOST);
				connections.get(id).setStatus(Status.LOST);
				// The pins of the active screen are marked not alive; the receivers mark a pin
				// live again when an answer for it arrives.
				if (configurationObjectProviders.containsKey(connection)
						&& configurationObjectProviders.get(connection).getActiveConfigurationObject().isPresent()) {
					configurationObjectProviders.get(connection).getActiveConfigurationObject().get().makePinsNotAlive();
				}
				fireEvent0(id, EVENT_TYPE_STATUS_CHANGE);
			}
		}
		for (String id : remove) {
			lastSeen.remove(id);
		}
	}

	/**
	 * Configures the device object via multicasting.
	 * @param device device to configure
	 */
	protected void configureDevice0(BasicDevice device) {
		// The flag is set before sending, so the Receiver treats the next answer from this device
		// only as the end of the request and does not let it undo the change.
		device.setChangeRequested(true);
		JSONObject packet = new LinkedJSONObject();
		JSONObject head = new LinkedJSONObject();
		// The packet carries the current multicast counter, which the Receiver advances after each
		// configuration answer.
		head.put("num", multiSocketPacketNumber);
		head.put("type", TYPE_REQUEST);
		// A network device gets setNetCfg addressed to its own serial number. A slave gets setCfg
		// with its address, addressed to its master's serial number; the master is cast to
		// NetworkDevice, because the ChangeListener routes slaves of serial masters elsewhere.
		if (device instanceof NetworkDevice) {
			head.put("func", CMD_SET_NETCFG);
			multiSocket.markDst(device.getSn());
		} else if (device instanceof SlaveDevice) {
			head.put("func", CMD_SET_CFG);
			head.put("addr", ((SlaveDevice) device).getAddress());
			multiSocket.markDst(((NetworkDevice) ((SlaveDevice) device)
					.getMaster()).getSn());
		}
		packet.put("head", head);
		JSONObject body = device.toJSONObject();

		packet.put("body", body);
		// noForward is copied from the device's chain only when both the chain and its value are
		// present.
		if (device.getChain() != null && device.getChain().getNoForward() != null) {
			packet.put("noForward", device.getChain().getNoForward());
		}
		multiSocket.send(packet.toString().getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Configures the device object via TCP connection.
	 * @param device device to configure
	 */
	protected void configureDeviceViaTcp0(BasicDevice device) {
		device.setChangeRequested(true);
		JSONObject packet = new LinkedJSONObject();
		JSONObject head = new LinkedJSONObject();
		// Network set requests carry no num. Slave set requests carry the fixed value 318, taken
		// from a local variable.
		head.put("type", TYPE_REQUEST);
		if (device instanceof NetworkDevice) {
			head.put("func", CMD_SET_NETCFG);
		} else if (device instanceof SlaveDevice) {
			int tcpPacketNumber = 318;
			head.put("num", tcpPacketNumber);
			head.put("func", CMD_SET_CFG);
			head.put("addr", ((SlaveDevice) device).getAddress());
		}
		packet.put("head", head);
		JSONObject body = device.toJSONObject();

		packet.put("body", body);
		if (device.getChain() != null && device.getChain().getNoForward() != null) {
			packet.put("noForward", device.getChain().getNoForward());
		}
		try {
			// The loop checks the TcpLock of the device, or of its master for a slave, until
			// checkLock reports it free, then sends once and leaves. No lock is taken after this
			// send.
			while (true) {
				if (device instanceof NetworkDevice) {
					if (tcpLocks.get(device).checkLock()) {
						tcpSockets.get(device).send(
								packet.toString()
										.getBytes(StandardCharsets.US_ASCII));
						break;
					}
				} else if (device instanceof SlaveDevice) {
					if (tcpLocks.get(((SlaveDevice) device).getMaster())
							.checkLock()) {
						tcpSockets.get(((SlaveDevice) device).getMaster())
								.send(packet.toString().getBytes(
										StandardCharsets.US_ASCII));
						break;
					}
				}
			}
		} catch (Exception e) {
			System.err.println("Error configuring device via TCP.");
			e.printStackTrace();
		}
	}

	/**
	 * Configures the device object via Serial connection.
	 * @param device device to configure
	 * @param serialConnection serial connection the device is attached to
	 */
	protected void configureDeviceViaSerialPort0(BasicDevice device,
												 SerialConnection serialConnection) {
		device.setChangeRequested(true);
		JSONObject packet = new LinkedJSONObject();
		JSONObject head = new LinkedJSONObject();
		head.put("type", TYPE_REQUEST);
		// Serial set requests carry no num; only setCfg with the slave's address is built.
		if (device instanceof SlaveDevice) {
			head.put("func", CMD_SET_CFG);
			head.put("addr", ((SlaveDevice) device).getAddress());
		}
		packet.put("head", head);
		JSONObject body = device.toJSONObject();

		packet.put("body", body);
		if (device.getChain() != null && device.getChain().getNoForward() != null) {
			packet.put("noForward", device.getChain().getNoForward());
		}

		// The device is cast to SlaveDevice. Under the serialSockets lock, which the Sender and
		// SerialReceiver also use, the packet goes to each socket of the port whose device number
		// equals the slave's address.
		SlaveDevice slave = (SlaveDevice) device;
		synchronized (serialSockets) {
			for (JsonSocket jSocket : serialSockets.get(serialConnection)) {
				if (slave.getAddress() == ((SerialSimpleSocket) (jSocket
						.getSocket())).getDeviceNumber()) {
					jSocket.send(
							packet.toString()
									.getBytes(StandardCharsets.US_ASCII));
				}
			}
		}
	}

	/**
	 * Stores network config over multicast.
	 * @param device device whose configuration is stored
	 */
	public void storeNetworkConfig(NetworkDevice device) {
		// The body stays empty. The packet carries the current multicast counter and is addressed
		// to the device's serial number.
		JSONObject packet = new LinkedJSONObject();
		JSONObject body = new LinkedJSONObject();
		JSONObject head = new LinkedJSONObject();
		head.put("num", multiSocketPacketNumber);
		head.put("func", CMD_STORE_NETCFG);
		head.put("type", TYPE_REQUEST);

		packet.put("head", head);
		packet.put("body", body);

		multiSocket.markDst(device.getSn());
		multiSocket.send(packet.toString().getBytes(StandardCharsets.US_ASCII));

	}

	/**
	 * Stores network config over TCP.
	 * @param device device whose configuration is stored
	 */
	public void storeNetworkConfigViaTcp(NetworkDevice device) {
		// The store request is sent at once, without checking or taking the device's TcpLock; a
		// missing socket is only printed.
		JSONObject packet = new LinkedJSONObject();
		JSONObject body = new LinkedJSONObject();
		JSONObject head = new LinkedJSONObject();
		head.put("func", CMD_STORE_NETCFG);
		head.put("type", TYPE_REQUEST);
		packet.put("head", head);
		packet.put("body", body);
		try {
			tcpSockets.get(device).send(packet.toString().getBytes(StandardCharsets.US_ASCII));
		} catch (Exception e) {
			System.err.println("Error storing configuration via TCP");
			e.printStackTrace();
		}
	}

	/**
	 * Change listener class.
	 */
	private class ChangeListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Pin changes are ignored here.
			if (evt.getSource() instanceof Pin) {
				return;
			}
			// A PATCH event goes out for every property change with a non-null old value, before
			// any other filter, so changes made by the receivers are published too.
			if(evt.getOldValue() != null) {
				EventData eventData = new ConnectionPatchEventData(((Connection) evt.getSource()).getId(),
						evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
				jmsTemplate.convertAndSend("events", new EventMessage("connections", EventMethod.PATCH, eventData));


			}
			// Serial port settings are applied directly to the live communicator when one exists;
			// otherwise they take effect when the Sender builds the next communicator from the
			// connection.
			if (evt.getSource() instanceof SerialConnection) {
				if (serialCommunicators.get(evt.getSource()) == null) {
					return;
				}
				if (evt.getPropertyName().equals("baudRate")) {
					serialCommunicators.get(evt.getSource()).setBaudRate((Integer) evt.getNewValue());
				} else if (evt.getPropertyName().equals("stopbits")) {
					serialCommunicators.get(evt.getSource()).setStopBits((Integer) evt.getNewValue());
				} else if (evt.getPropertyName().equals("parity")) {
					serialCommunicators.get(evt.getSource()).setParity((Integer) evt.getNewValue());
				} else if (evt.getPropertyName().equals("port")) {
					// A port change rebinds the communicator to SerialPort.getCommPort for the
					// connection's new port name.
					serialCommunicators.get(evt.getSource()).setSerialPort(SerialPort.getCommPort(((SerialConnection) evt.getSource()).getPort()));
				}
				return;
			}

			// Every remaining source is assumed to be a BasicDevice.
			BasicDevice device = (BasicDevice) evt.getSource();
			// A device without a serial number cannot be addressed, so nothing is sent.
			if (device.getSn() == null || device.getSn().equals("")) {
				return;
			}
			// Changes flagged through selfModified, or made on a receiver thread while an answer
			// is amended into a device, are not sent back to the device, so an answer never echoes
			// as a set request.
			if (selfModified.get() != null || receiver == Thread.currentThread() || 
					tcpReceiver == Thread.currentThread()|| serialReceiver == Thread.currentThread()) {
				return;
			}
			// Only properties that the device reports as settings lead to a configuration packet.
			if (!device.isItSettingsProperty(evt.getPropertyName())) {
				return;
			}
			try {
				// For a network device with a TCP socket: REMOTE sends over TCP only, OK or NEW
				// over multicast only, and LOST over both. A network device without a socket
				// always goes over multicast.
				if (device instanceof NetworkDevice) {
					if (tcpSockets.containsKey(device) && device.getStatus() == Status.REMOTE) {
						configureDeviceViaTcp0(device);
					} else if (tcpSockets.containsKey(device) && (device.getStatus() == Status.OK || device.getStatus() == Status.NEW)) {
						configureDevice0(device);
					} else if (tcpSockets.containsKey(device) && device.getStatus() == Status.LOST) {
						configureDevice0(device);
						configureDeviceViaTcp0(device);
					} else {
						configureDevice0(device);
					}
				} else if (device instanceof SlaveDevice) {
					// A slave of a serial connection is configured through that port's sockets; a
					// slave whose master has a TCP socket goes over TCP, and any other over
					// multicast.
					if (((SlaveDevice) device).getMaster() instanceof SerialConnection) {
						SerialConnection sc = (SerialConnection) ((SlaveDevice) device)
								.getMaster();
						configureDeviceViaSerialPort0(device, sc);
					} else if (tcpSockets.containsKey(((SlaveDevice) device)
							.getMaster())) {
						configureDeviceViaTcp0(device);
					} else {
						configureDevice0(device);
					}
				}
				// The device had a temporary serial number, drop its old entry
				if (evt.getPropertyName().equals("sn") && Arrays.asList(Device.TEMP_SN).contains(evt.getOldValue())) {
					fireEvent0(device.getId(), EVENT_TYPE_REMOVE);
					connections.remove(device.getId());
					configurationObjectProviders.remove(device);
					serialNumbers.remove(evt.getOldValue());
					status.remove(device.getId());
					lastSeen.remove(device.getId());
					firstSeen.remove(device.getId());
					try {
						if (device instanceof NetworkDevice) {
							tcpLocks.remove(device);
						}
					} catch (Exception e) {
					}
				}
			} catch (RuntimeException e) {
				throw e;
			} finally {
				// Clearing the flag in finally keeps a mark set for one change from suppressing
				// later changes on the same thread.
				selfModified.set(null);
			}
		}
	}

	/**
	 * Class for sending periodic requests to the devices over multicast, TCP and
	 * serial ports.
	 */
	private class Sender implements Runnable {
		/**
		 * destination holds a serial number for multicast and TCP; null means a multicast send
		 * without markDst. For serial requests it holds the slave address as text.
		 */
		class Request {
			public String destination;
			public JSONObject packet;
			/** The serial connection whose bus a request for a serial slave goes out on. */
			public SerialConnection port;

			/**
			 * A packet counts as a set request when its head func equals CMD_SET_PORT; every other
			 * packet counts as polling.
			 */
			boolean isSet() {
				return CMD_SET_PORT.equals(packet.getJSONObject("head").optString("func"));
			}
		}

		@Override
		public void run() {
			// Each round prepares the multicast lists, then serves every TCP socket, then every
			// serial port, and finally sends the multicast requests. Every send is followed by a
			// wait that the receivers can cut short.
			while (!Thread.currentThread().isInterrupted()) {
				try {
					List<Request> reqs = prepareRequests();
					List<Request> screenReqs = prepareScreenRequests();
					String originalScreenName = null;
					ConfigurationObject multicastCO = null;
					// When any screen requests exist, the loop keeps the screen of the last
					// provider that has an active one. Multicast screen sending stops once that
					// screen is no longer active or has been renamed.
					if (!screenReqs.isEmpty()) {
						for (ConfigurationObjectProvider cop : configurationObjectProviders.values()) {
							if (cop.getActiveConfigurationObject().isPresent()) {

								originalScreenName = cop.
										getActiveConfigurationObject().get().getName();
								multicastCO = cop.
										getActiveConfigurationObject().get();
							}
						}
					}

					// Opens or closes sockets before the loop, so the entries iterated below match
					// the current connections.
					checkTcpSockets();
					for (Entry<Connection, JsonSocket> entry : tcpSockets
							.entrySet()) {
						// Devices whose address prints as DEFAULT_IP have no socket and are
						// skipped.
						if(!((NetworkDevice)entry.getKey()).getAddress().toString().equals(DEFAULT_IP)) {
							Queue<Request> tcpRequestQueue = new LinkedList<>();
							List<Request> tcpReqs = prepareRequestsForTcpSocket((NetworkDevice) entry
									.getKey());
							tcpRequestQueue.addAll(tcpReqs);
							try {
								// Getter requests go out one at a time. A busy lock makes this
								// loop try again, and after each send the device's lock is taken,
								// tcpReceiver is woken, and the Sender waits on tcpLocks in 100 ms
								// slices until TcpReceiver releases the lock.
								while (!tcpRequestQueue.isEmpty()) {
									synchronized (tcpLocks) {
										if (tcpLocks.get(entry.getKey())
												.checkLock()) {
											// If the socket vanished meanwhile, the remaining
											// getter requests for this device are abandoned.
											if (tcpSockets.get(entry.getKey()) == null) {
												break;
											}
											String packetStr = tcpRequestQueue.poll().packet.toString();

											tcpSockets.get(entry.getKey()).send(
													packetStr.getBytes(
															StandardCharsets.US_ASCII));
											tcpLocks.get(entry.getKey())
													.lockLock();
											if (!tcpSockets.get(entry.getKey()).isClosed()) {
												synchronized (tcpReceiver) {
													tcpReceiver.notify();
												}
												// Waiting on tcpLocks frees it, so the answer can release
												// this device's lock; otherwise the lock expires.
												while (!tcpLocks.get(entry.getKey()).checkLock()) {
													tcpLocks.wait(100);
												}
											}
										}
									}
								}
								// This device's screen requests are appended to the shared queue,
								// behind any set requests already pushed to its front.
								synchronized (tcpScreenReqs) {
									tcpScreenReqs.addAll(prepareScreenRequestsForTcpSocket((NetworkDevice) entry
											.getKey()));
								}
								String tcpScreenName = null;
								ConfigurationObject tcpCO = null;
								// The device's own active screen is used when present; otherwise
								// the last of its slaves with an active screen is used.
								if (!tcpScreenReqs.isEmpty()) {
									if (configurationObjectProviders.containsKey(entry.getKey()) &&
											configurationObjectProviders.get(entry.getKey()).
													getActiveConfigurationObject().isPresent()) {
										tcpScreenName = configurationObjectProviders.get(entry.getKey()).
												getActiveConfigurationObject().get().getName();
										tcpCO = configurationObjectProviders.get(entry.getKey()).
												getActiveConfigurationObject().get();
									} else {
										for (SlaveDevice slaveDevice : ((NetworkDevice) entry.getKey()).getSlaves()) {
											if (configurationObjectProviders.containsKey(slaveDevice) &&
													configurationObjectProviders.get(slaveDevice).
													getActiveConfigurationObject().isPresent()) {
												tcpScreenName = configurationObjectProviders.get(slaveDevice).
														getActiveConfigurationObject().get().getName();

												tcpCO = configurationObjectProviders.get(slaveDevice).
														getActiveConfigurationObject().get();
											}
										}
									}
								}
								// Only this device's requests are sent. A requested change waits in the
								// queue until the lock is free, while polling skips a locked turn. When
								// the screen is no longer active, its polling stops, but requested
								// changes still go out.
								final String sn = ((NetworkDevice) entry.getKey()).getSn();
								while (true) {

									Request request;
									synchronized (tcpScreenReqs) {
										// Only the first queued request addressed to this device's
										// serial number is taken, so other devices' requests wait
										// for their own turn.
										request = tcpScreenReqs.stream().filter(r -> sn.equals(r.destination)).findFirst().orElse(null);
									}
									if (request == null) {
										break;
									}
									synchronized (tcpLocks) {
										boolean isSet = request.isSet();
										// Once the remembered screen is gone, inactive or renamed,
										// all of this device's polling requests are dropped, while
										// a set request still proceeds.
										if (tcpCO == null || !tcpCO.isActive() || !tcpCO.getName().equals(tcpScreenName)) {
											synchronized (tcpScreenReqs) {
												tcpScreenReqs.removeIf(r -> sn.equals(r.destination) && !r.isSet());
											}
											if (!isSet) {
												continue;
											}
										}
										// Example: with the lock busy, a polling request is
										// dropped and the loop moves on, while a set request stays
										// queued and is tried again on the next pass.
										if (!tcpLocks.get(entry.getKey()).checkLock()) {
											if (!isSet) {
												synchronized (tcpScreenReqs) {
													tcpScreenReqs.remove(request);
												}
											}
											continue;

										}
										if (tcpSockets.get(entry.getKey()) == null) {
											break;
										}
										// The request is removed before sending, so it cannot go
										// out twice.
										synchronized (tcpScreenReqs) {
											tcpScreenReqs.remove(request);
										}
										String packetStr = request.packet.toString();
										System.out.println("tcp_snt: " + packetStr);
										tcpSockets.get(entry.getKey()).send(
												packetStr.getBytes(
														StandardCharsets.US_ASCII));
										// The same lock handshake as in the getter loop: take the
										// lock, wake TcpReceiver, and wait until the answer
										// releases it.
										tcpLocks.get(entry.getKey()).lockLock();
										if (!tcpSockets.get(entry.getKey()).isClosed()) {
											synchronized (tcpReceiver) {
												tcpReceiver.notify();
											}
											while (!tcpLocks.get(entry.getKey()).checkLock()) {
												tcpLocks.wait(100);
											}
										}
									}
								}
							} catch (NullPointerException e) {
								e.printStackTrace();
								System.err
										.print("Uncreated tcpLock for id: "
												+ entry.getKey().getId() + ".");
							}
						}
					}
					// Replacing a value for an existing key does not change the map's structure,
					// so closeInactiveCommunicators and the put below can run during this
					// iteration.
					for (Entry<SerialConnection, SerialPortCommunicator> entry : serialCommunicators
							.entrySet()) {
						closeInactiveCommunicators();
						// Only ports that have been chosen and whose slave chain is expanded are
						// polled.
						if (!entry.getKey().getPort().equals(NO_PORT)
								&& entry.getKey().isSlaveChainExpanded()) {
							// A missing communicator is built from the connection's current port,
							// baud rate, stop bits and parity.
							if (entry.getValue() == null) {
								SerialPortCommunicator spc = new SerialPortCommunicator(
										SerialPort.getCommPort(entry.getKey()
												.getPort()), entry.getKey()
										.getBaudRate(), entry.getKey()
										.getStopBits(), entry.getKey()
										.getParity());
								serialCommunicators.put(entry.getKey(), spc);
							}
							List<Request> serialReqs = prepareRequestsForPort(entry.getKey());

							synchronized (serialSockets) {
								for (Request request : serialReqs) {
									// When the communicator has no socket for the request's
									// address, a new JsonSocket for that address is created and
									// added to serialSockets, the list that SerialReceiver reads.
									if (serialCommunicators
											.get(entry.getKey())
											.getSocket(
													Integer.parseInt(request.destination)) == null) {
										JsonSocket jSocket = new JsonSocket(serialCommunicators.get(entry.getKey()),
												Integer.parseInt(request.destination));
										serialSockets.get(entry.getKey()).add(jSocket);
									}
									serialCommunicators
											.get(entry.getKey())
											.getSocket(
													Integer.parseInt(request.destination))
											.send(request.packet.toString().
													getBytes(StandardCharsets.US_ASCII));

									// SerialReceiver is woken after each send, and the Sender then
									// waits up to 1000 ms on itself. The notify that
									// SerialReceiver sends after a packet ends the wait early.
									synchronized (serialReceiver) {
										serialReceiver.notify();
									}
									synchronized (this) {
										wait(1000);
									}
								}
							}
							// This port's screen requests are appended, behind any set requests
							// that sendSerialRequest pushed to the front.
							synchronized (serialScreenReqs) {
								serialScreenReqs.addAll(prepareScreenRequestsForSerialPort(entry.getKey()));
							}

							String screenName = null;
							SlaveDevice screenSlave = null;
							// If several slaves have an active screen, the last one in the chain
							// is remembered.
							for (SlaveDevice slave : entry.getKey().getSlaves()) {
								if (configurationObjectProviders.containsKey(slave) &&
										configurationObjectProviders.get(slave).
												getActiveConfigurationObject().isPresent()) {
									screenSlave = slave;
									screenName = configurationObjectProviders.get(slave).
											getActiveConfigurationObject().get().getName();
								}
							}
							// Only this port's requests go out through its communicator.
							while (true) {
								Request request;
								synchronized (serialScreenReqs) {
									// The request is picked and removed under the same lock, so no
									// other thread can take it meanwhile.
									request = serialScreenReqs.stream().filter(r -> r.port == entry.getKey()).findFirst().orElse(null);
									serialScreenReqs.remove(request);
								}
								if (request == null) {
									break;
								}
								synchronized (serialSockets) {
									// Once the remembered slave's screen is gone or renamed, every
									// queued request for this port is dropped, set requests
									// included, and the loop ends.
									if (!configurationObjectProviders.get(screenSlave).
											getActiveConfigurationObject().isPresent() ||
											!configurationObjectProviders.get(screenSlave).
													getActiveConfigurationObject().get().getName().equals(screenName)) {
										synchronized (serialScreenReqs) {
											serialScreenReqs.removeIf(r -> r.port == entry.getKey());
										}
										break;
									}
									serialCommunicators
											.get(entry.getKey())
											.getSocket(Integer.parseInt(request.destination))
											.send(request.packet.toString().getBytes(StandardCharsets.US_ASCII));
									synchronized (serialReceiver) {
										serialReceiver.notify();
									}
									synchronized (this) {
										wait(1000);
									}
								}
							}
						}
					}
					// Example: a request with a serial number as destination is sent with markDst
					// first, while the request with null destination is sent without it.
					// checkTimeouts0 runs after every send, so timeouts are checked at the pace of
					// these waits.
					for (Request req : reqs) {
						if (req.destination == null) {
							multiSocket.send(req.packet.toString().getBytes(StandardCharsets.US_ASCII));

						} else {
							multiSocket.markDst(req.destination);
							multiSocket.send(req.packet.toString().getBytes(StandardCharsets.US_ASCII));
						}
						checkTimeouts0();
						synchronized (this) {
							wait(1000);
						}
					}

					// The first screen request addressed to a device ends the loop once the
					// remembered multicast screen has changed.
					for (Request req : screenReqs) {
						if (req.destination == null) {
							multiSocket.send(req.packet.toString().getBytes(StandardCharsets.US_ASCII));

						} else {
							if(!multicastCO.isActive() || !multicastCO.getName().equals(originalScreenName)) {
								break;
							}
							multiSocket.markDst(req.destination);
							multiSocket.send(req.packet.toString().getBytes(StandardCharsets.US_ASCII));
						}
						checkTimeouts0();
						synchronized (this) {
							wait(1000);
						}
					}
				} catch (InterruptedException e) {
					// stop() interrupts the Sender; the kept flag ends the loop.
					Thread.currentThread().interrupt();
				} catch (Exception e) {
					// Any other exception abandons the rest of the round, and the next round
					// starts from the beginning.
					continue;
				}
			}

		}

		/**
		 * Example: a network device whose active screen yields port requests p1 and p2 gives [p1,
		 * refresh, p2, refresh], where refresh is a getNetCfg with null destination. Devices with
		 * REMOTE status, connections that are not devices, and slaves of serial masters add
		 * nothing.
		 */
		private List<Request> prepareScreenRequests() {
			List<Request> list = new LinkedList<>();
			for (Entry<Connection, ConfigurationObjectProvider> entry : configurationObjectProviders.entrySet()) {
				if (!entry.getValue().getActiveConfigurationObject().isPresent()
				|| (entry.getKey() instanceof Device && status.get(entry.getKey().getId()) == Status.REMOTE)
				|| !(entry.getKey() instanceof Device)) {
					continue;
				}
				System.out.println("adding request for screen over multicast");
				Request deviceRefreshRequest = new Request();
				List<JSONObject> screenReqs = new LinkedList<>();
				if (entry.getKey() instanceof NetworkDevice) {
					deviceRefreshRequest.packet = createNetCfgRequest();
					screenReqs = entry.getValue().getActiveConfigurationObject().get().getPortRequests();

				} else if (entry.getKey() instanceof SlaveDevice) {
					if (!(((SlaveDevice) entry.getKey()).getMaster() instanceof SerialConnection)) {
						deviceRefreshRequest.packet = createSlaveCfgRequest(((SlaveDevice) entry.getKey()).getAddress());
						deviceRefreshRequest.destination = ((Device) ((SlaveDevice) entry.getKey()).getMaster()).getSn();
						screenReqs = entry.getValue().getActiveConfigurationObject().get().getSlavePortRequests(((SlaveDevice) entry.getKey()).getAddress());
					}
				}
				for (JSONObject data : screenReqs) {
					Request req = new Request();
					if(entry.getKey() instanceof SlaveDevice) {
						req.destination = ((Device) ((SlaveDevice) entry.getKey()).getMaster()).getSn();
					} else {
						req.destination = ((Device) entry.getKey()).getSn();
					}
					req.packet = data;
					list.add(req);
					list.add(deviceRefreshRequest);
				}

			}
			return list;
		}

		private List<Request> prepareRequests() {
			List<Request> list = new LinkedList<Request>();
			List<Connection> connections;
			// The connections are copied under the manager's monitor, the same one held by
			// checkTimeouts0 and by the receivers while they register devices.
			synchronized (BasicDeviceManager.this) {
				connections = new ArrayList<>(BasicDeviceManager.this.connections.values());
			}
			for (Connection connection : connections) {
				if (connection instanceof SerialConnection) {
					continue;
				}
				Device listDevice = (Device) connection;
				if (listDevice instanceof NetworkDevice) {
					NetworkDevice device = (NetworkDevice) listDevice;
					// Example: for a network device whose last known slave has address 4 and is
					// not marked last, requests for addresses 2, 3, 4 and 5 are added. With no
					// slave known yet, only address 2 is asked for.
					if (!device.isLast() && device.isSlaveChainExpanded()) {
						SlaveDevice last = device.getLastSlave();
						if (last != null) {
							for (int addr = 2; addr <= last.getAddress(); addr++) {
								Request req = new Request();
								req.destination = device.getSn();
								req.packet = createSlaveCfgRequest(addr);
								list.add(req);
							}
							if (!last.isLast()) {
								Request req = new Request();
								req.destination = device.getSn();
								req.packet = createSlaveCfgRequest(last.getAddress() + 1);
								list.add(req);
							}
						} else {
							Request req = new Request();
							req.destination = device.getSn();
							req.packet = createSlaveCfgRequest(2);
							list.add(req);
						}
					}
				}
			}
			// A single getNetCfg with null destination closes the list, so the multicast polling
			// always includes one broadcast search.
			Request req = new Request();
			req.packet = createNetCfgRequest();
			list.add(req);
			return list;
		}

		private List<Request> prepareRequestsForPort(
				SerialConnection serialConnection) {
			List<Request> reqs = new LinkedList<Request>();
			// Example: a collapsed chain yields nothing; a last slave at address 3 marked last
			// yields 1, 2 and 3. Serial addresses start at 1, where network chains start at 2.
			if (!serialConnection.isSlaveChainExpanded()) {
				return reqs;
			} else {
				SlaveDevice last = serialConnection.getLastSlave();
				if (last != null) {
					for (int addr = 1; addr <= last.getAddress(); addr++) {
						reqs.add(prepareRequestForSerialSlave(addr));
					}
					if (!last.isLast()) {
						reqs.add(prepareRequestForSerialSlave(last.getAddress() + 1));
					}
				} else {
					reqs.add(prepareRequestForSerialSlave(1));
				}
			}
			return reqs;

		}

		private List<Request> prepareScreenRequestsForSerialPort(
				SerialConnection serialConnection) {
			List<Request> reqs = new LinkedList<>();

			// Each port request of a slave's active screen is followed by a config refresh for
			// that slave. Both requests carry this port, so the Sender's per-port filter finds
			// them.
			for (SlaveDevice slave : serialConnection.getSlaves()) {
				if (configurationObjectProviders.containsKey(slave) &&
					configurationObjectProviders.get(slave).getActiveConfigurationObject().isPresent()) {
					Request refreshRequest = prepareRequestForSerialSlave(slave.getAddress());
					refreshRequest.port = serialConnection;
					for (JSONObject jo : configurationObjectProviders.get(slave).
							getActiveConfigurationObject().get().getSlavePortRequests(slave.getAddress())) {
						Request sReq = new Request();
						sReq.destination = Integer.toString(slave.getAddress());
						sReq.packet = jo;
						sReq.port = serialConnection;
						reqs.add(sReq);
						reqs.add(refreshRequest);
					}
				}
			}
			return reqs;
		}

		/**
		 * Built like prepareRequests, but with TCP packets, and always ending with a getNetCfg for
		 * this device.
		 */
		private List<Request> prepareRequestsForTcpSocket(NetworkDevice device) {
			List<Request> reqs = new LinkedList<Request>();
			if (!device.isLast() && device.isSlaveChainExpanded()) {
				SlaveDevice last = device.getLastSlave();
				if (last != null) {
					for (int addr = 2; addr <= last.getAddress(); addr++) {
						Request req = new Request();
						req.destination = device.getSn();
						req.packet = createTcpSlaveRequest(addr);
						reqs.add(req);
					}
					if (!last.isLast()) {
						Request req = new Request();
						req.packet = createTcpSlaveRequest(last.getAddress() + 1);
						req.destination = device.getSn();
						reqs.add(req);
					}
				} else {
					Request req = new Request();
					req.packet = createTcpSlaveRequest(2);
					req.destination = device.getSn();
					reqs.add(req);
				}
			}
			Request req = new Request();
			req.packet = createTcpCfgRequest();
			req.destination = device.getSn();
			reqs.add(req);
			return reqs;
		}

		private List<Request> prepareScreenRequestsForTcpSocket(
				NetworkDevice device) {
			List<Request> reqs = new LinkedList<>();
			Request req = new Request();
			req.packet = createTcpCfgRequest();
			req.destination = device.getSn();

			// The device's own screen requests each get the same getNetCfg refresh after them. Its
			// slaves' screen requests each get a getCfg refresh for that slave, and all of them
			// are addressed to the device's serial number.
			if (configurationObjectProviders.containsKey(device) &&
				configurationObjectProviders.get(device).getActiveConfigurationObject().isPresent()) {
				for (JSONObject jo : configurationObjectProviders.get(device).
						getActiveConfigurationObject().get().getPortRequests()) {
					Request sReq = new Request();
					sReq.destination = device.getSn();
					sReq.packet = jo;
					reqs.add(sReq);
					reqs.add(req);
				}
			}
			for (SlaveDevice slave : device.getSlaves()) {
				if (configurationObjectProviders.containsKey(slave)
					&& configurationObjectProviders.get(slave).getActiveConfigurationObject().isPresent()) {
						Request refreshReq = new Request();
						refreshReq.packet = createTcpSlaveRequest(slave.getAddress());
						refreshReq.destination = device.getSn();
					for (JSONObject jo : configurationObjectProviders.get(slave).getActiveConfigurationObject().get().getSlavePortRequests(slave.getAddress())) {
						Request sReq = new Request();
						sReq.destination = device.getSn();
						sReq.packet = jo;
						reqs.add(sReq);
						reqs.add(refreshReq);
					}
				}
			}
			return reqs;
		}

		private Request prepareRequestForSerialSlave(int addr) {
			Request req = new Request();
			// The slave address as text serves as the request's destination; the serial loop
			// parses it back to pick the socket.
			req.destination = Integer.toString(addr);
			req.packet = createSerialCfgRequest(addr);
			return req;
		}

		/**
		 * Every network device whose address is not DEFAULT_IP is collected first, outside the
		 * tcpSockets lock.
		 */
		private void checkTcpSockets() {
			List<NetworkDevice> netDevices = new ArrayList<NetworkDevice>();
			for (Entry<String, Connection> entry : connections.entrySet()) {
				if(entry.getValue() instanceof NetworkDevice
				&& !((NetworkDevice)entry.getValue()).getAddress().toString().equals(DEFAULT_IP)) {
					netDevices.add((NetworkDevice) entry.getValue());
				}
			}
			synchronized (tcpSockets) {
				for (Entry<Connection, JsonSocket> entry : tcpSockets.entrySet()) {
					// Under the tcpSockets lock, sockets of connections that are no longer
					// registered are closed, and null or closed entries are removed. A socket
					// closed this way, or by the device, is therefore reopened on port 1002 in the
					// next round, with a TcpLock created if none exists.
					if (!connections.containsKey(entry.getKey().getId())
							&& entry.getValue() != null) {
						tcpSockets.get(entry.getKey()).close();
					}
				}
				tcpSockets.entrySet().removeIf(entry -> entry.getValue() == null || entry.getValue().isClosed());
				for (NetworkDevice nd : netDevices) {
					if(tcpSockets.get(nd) == null
					&& !nd.getAddress().toString().equals(DEFAULT_IP)) {
							JsonSocket jTcp = new JsonSocket(nd.getAddress(), 1002);
							tcpSockets.put(nd, jTcp);
							if (tcpLocks.get(nd) == null) {
								tcpLocks.put(nd, new TcpLock());
							}
					}
				}
			}
		}

		private void closeInactiveCommunicators() {
			for (Entry<SerialConnection, SerialPortCommunicator> entry : serialCommunicators
					.entrySet()) {
				if (entry.getValue() != null) {
					// A communicator is closed when its chain is collapsed. It is set to null, not
					// removed, when the port is NO_PORT or disconnected, so the serial loop can
					// build a new one later.
					if (!entry.getKey().isSlaveChainExpanded()) {
						entry.getValue().close();
					}
					if (entry.getKey().getPort().equals(NO_PORT)
							|| !entry.getValue().isConnected()) {
						serialCommunicators.put(entry.getKey(), null);
					}
				}
			}
		}

		private JSONObject createNetCfgRequest() {
			JSONObject packet = new LinkedJSONObject();
			JSONObject head = new JSONObject();
			// The counter value is read when the packet is built, so a request carries the number
			// current at preparation time.
			head.put("num", multiSocketPacketNumber);
			head.put("func", CMD_GET_NETCFG);
			head.put("type", TYPE_REQUEST);
			JSONObject body = new JSONObject();
			packet.put("head", head);
			packet.put("body", body);
			return packet;
		}

		private JSONObject createSlaveCfgRequest(int addr) {
			JSONObject packet = new LinkedJSONObject();
			JSONObject head = new JSONObject();
			head.put("num", multiSocketPacketNumber);
			head.put("func", CMD_GET_CFG);
			head.put("type", TYPE_REQUEST);
			head.put("addr", addr);
			JSONObject body = new JSONObject();
			packet.put("head", head);
			packet.put("body", body);
			return packet;
		}
	}

	private JSONObject createTcpCfgRequest() {
		JSONObject packet = new LinkedJSONObject();
		JSONObject head = new JSONObject();
		head.put("num", tcpPacketNumber);
		head.put("func", CMD_GET_NETCFG);
		head.put("type", TYPE_REQUEST);
		JSONObject body = new JSONObject();
		packet.put("head", head);
		packet.put("body", body);
		return packet;
	}

	private JSONObject createTcpSlaveRequest(int addr) {
		JSONObject packet = new LinkedJSONObject();
		JSONObject head = new JSONObject();
		head.put("num", tcpPacketNumber);
		head.put("func", CMD_GET_CFG);
		head.put("type", TYPE_REQUEST);
		head.put("addr", addr);
		JSONObject body = new JSONObject();
		packet.put("head", head);
		packet.put("body", body);
		return packet;
	}

	private JSONObject createSerialCfgRequest(int addr) {
		JSONObject packet = new LinkedJSONObject();
		JSONObject head = new JSONObject();
		// Every serial getter packet carries num 0.
		int serialPacketNumber = 0;
		head.put("num", serialPacketNumber);
		head.put("func", CMD_GET_CFG);
		head.put("type", TYPE_REQUEST);
		head.put("addr", addr);
		JSONObject body = new JSONObject();
		packet.put("head", head);
		packet.put("body", body);
		return packet;
	}

	/**
	 * Takes config property for the Device or Slave Device and generates appropriate request. It
	 * calls the generated request to the sendRequest(request, c) method.
	 * @param property key of the property to be set.
	 * @param value to be set.
	 * @param pin which is modified.
	 * @param id  of the device whose property will be modified.
	 */
	public void configurePort(String property, Object value, int pin, String id) {
		// The connection must have a provider with an active screen; otherwise Optional.get throws
		// NoSuchElementException. The targeted pin is marked not live until an answer for it
		// arrives, which sets it live again.
		Connection c = connections.get(id);
		JSONObject request;
		if (c instanceof SlaveDevice) {
			request = configurationObjectProviders.get(c).getActiveConfigurationObject().get().
					getSlaveSetRequest(property, value, pin, ((SlaveDevice) c).getAddress());
			if (configurationObjectProviders.get(c)
					.getActiveConfigurationObject().get().getPinMap().containsKey(pin)) {
				configurationObjectProviders.get(c)
						.getActiveConfigurationObject().get().getPinMap().get(pin).
						setLive(false);
			}
		} else {
			request = configurationObjectProviders.get(c).getActiveConfigurationObject().get().
					getSetRequest(property, value, pin);
			if (configurationObjectProviders.get(c)
					.getActiveConfigurationObject().get().getPinMap().containsKey(pin)) {
				configurationObjectProviders.get(c)
						.getActiveConfigurationObject().get().getPinMap().get(pin).
						setLive(false);
			}
		}
		sendRequest(request, c);
	}

	/**
	 * Takes config properties for the Device or Slave Device and generates appropriate request. It
	 * calls the generated request to the sendRequest(request, c) method.
	 * @param values properties to be set.
	 * @param pin which is modified.
	 * @param id  of the device whose property will be modified.
	 */
	public void configurePort(Map<String, Object> values, int pin, String id) {
		// Works like the single-property overload, but the active screen builds one request from
		// all the given values.
		Connection c = connections.get(id);
		JSONObject request;
		if (c instanceof SlaveDevice) {
			request = configurationObjectProviders.get(c).getActiveConfigurationObject().get().
					getSlaveSetRequest(values, pin, ((SlaveDevice) c).getAddress());
			if (configurationObjectProviders.get(c)
					.getActiveConfigurationObject().get().getPinMap().containsKey(pin)) {
				configurationObjectProviders.get(c)
						.getActiveConfigurationObject().get().getPinMap().get(pin).
						setLive(false);
			}
		} else {
			request = configurationObjectProviders.get(c).getActiveConfigurationObject().get().
					getSetRequest(values, pin);
			if (configurationObjectProviders.get(c)
					.getActiveConfigurationObject().get().getPinMap().containsKey(pin)) {
				configurationObjectProviders.get(c)
						.getActiveConfigurationObject().get().getPinMap().get(pin).
						setLive(false);
			}
		}
		sendRequest(request, c);
	}

	/**
	 * Takes config request for the Device and (based on the type of connection) calls
	 * one of the sendTcpRequest(request, c), sendSerialRequest(request, serialConnection),
	 * sendMulticastRequest(request, c) methods.
	 * @param request of the device whose property will be modified.
	 * @param connection of the device.
	 */
	private void sendRequest(JSONObject request, Connection connection) {
		// Example: a REMOTE device's request is queued for the Sender's TCP loop, and a serial
		// slave's request for the serial loop. Anything else is sent by multicast on the caller's
		// own thread.
		if (status.get(connection.getId()) == Status.REMOTE) {
			sendTcpRequest(request, connection);
		} else if (connection instanceof SlaveDevice &&
				   ((SlaveDevice) connection).getMaster() instanceof SerialConnection) {
			sendSerialRequest(request, (SerialConnection) ((SlaveDevice) connection).getMaster());
		} else {
			sendMulticastRequest(request, connection);
		}
	}

	/**
	 * sends request via multicast, marks destination with the device's serial number.
	 */
	private void sendMulticastRequest(JSONObject request, Connection connection) {
		// A null connection sends nothing. Otherwise the caller's thread is blocked for 1000 ms
		// after the send, and an interrupt during that pause is rethrown as a RuntimeException.
		if (connection != null) {
			if (connection instanceof SlaveDevice) {
				multiSocket.markDst(((Device) ((SlaveDevice) connection)
						.getMaster()).getSn());
			} else {
				multiSocket.markDst(((Device) connection)
						.getSn());
			}
			multiSocket.send(request.toString().getBytes(StandardCharsets.US_ASCII));
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * adds request to tcpScreenReqs. tcpScreenReqs is sent by Sender for processing.
	 */
	private void sendTcpRequest(JSONObject request, Connection connection) {
		// Request is an inner class of Sender, so a Sender instance is created only to construct
		// it and is never run. The request is pushed to the front so it goes out before queued
		// polling; a slave's request is addressed to its master.
		Sender.Request req = new Sender().new Request();
		req.packet = request;
		req.destination = ((Device) (connection instanceof SlaveDevice
				? ((SlaveDevice) connection).getMaster() : connection)).getSn();
		synchronized (tcpScreenReqs) {
			tcpScreenReqs.addFirst(req);
		}
	}

	/**
	 * adds request to serialScreenReqs. serialScreenReqs is sent by Sender for processing.
	 */
	private void sendSerialRequest(JSONObject request,
								   SerialConnection connection) {
		Sender.Request req = new Sender().new Request();
		req.packet = request;
		// The destination is read from head.addr, so the packet must carry one. port lets the
		// Sender's loop for that connection pick the request up.
		req.destination = Integer.toString(request.getJSONObject("head")
				.getInt("addr"));
		req.port = connection;
		synchronized (serialScreenReqs) {
			serialScreenReqs.addFirst(req);
		}
	}

	/**
	 * Class for processing incoming UDP packets from other devices;
	 * It runs in a separate thread.
	 */
	private class Receiver implements Runnable {
		@Override
		public void run() {
			while (!Thread.currentThread().isInterrupted()) {
				try {
					byte[] data = multiSocket.recv();
					if (data == null) {
					} else {
						// source serves as the serial-number key in serialNumbers for the device
						// that sent this packet.
						String source = multiSocket.getSource();
						String dataString = new String(data, StandardCharsets.US_ASCII);
						JSONObject packet = new JSONObject(dataString);
						JSONObject head = packet.getJSONObject("head");
						if (head.getString("type").equals(TYPE_RESPONSE)) {
							if (head.getString("func").equals(CMD_GET_NETCFG)
									|| head.getString("func").equals(CMD_GET_CFG)) {
								JSONObject body = packet.getJSONObject("body");
								Device device;
								if (head.getString("func").equals(CMD_GET_NETCFG)) {
									// An unknown source leads to a new network device. For a known
									// one, the answer is parsed into a temporary device and
									// compared with the stored one: a pending change request only
									// clears its flag, and otherwise any difference is amended in
									// and fires a CHANGE event.
									if (serialNumbers.get(source) == null) {
										device = deviceFactory
												.createNetworkDevice(body,
														changeListener);
									} else {
										Device temp = deviceFactory
												.createNetworkDevice(body,
														changeListener);
										device = (Device) serialNumbers.get(source);
										// The first answer after a requested change may predate it: it
										// only ends the request, so it cannot undo the change.
										if (device.isChangeRequested()) {
											((BasicDevice) device).setChangeRequested(false);
										} else if (!temp.equals(device)) {
											device.amend(temp);
											fireEvent0(device.getId(),
													EVENT_TYPE_CHANGE);
										}

									}
								} else {
									// Each slave answer creates a new slave object that is added
									// to its master. The serial-number lookup below then decides
									// whether that object is registered or merged into an existing
									// one.
									BasicNetworkDevice master = (BasicNetworkDevice) serialNumbers.get(source);
									device = deviceFactory.createSlaveDevice(
											master, head.getInt("addr"), body,
											changeListener);
									master.addSlave((BasicSlaveDevice) device);
								}
								String id = device.getId();
								synchronized (BasicDeviceManager.this) {
									Device old = (Device) serialNumbers.get(device.getSn());
									// A new device starts as NEW, with firstSeen set so
									// checkTimeouts0 can promote it to OK after NEW_TIMEOUT;
									// lastSeen is set after the event fires.
									if (old == null) {
										System.out.println("New device with id: " + id + ", sn: " + device.getSn() + " came over MULTICAST.");
										connections.put(id, device);
										serialNumbers.put(device.getSn(), device);
										status.put(id, Status.NEW);
										device.setStatus(Status.NEW);
										firstSeen.put(id, System.currentTimeMillis());
										fireEvent0(id, EVENT_TYPE_NEW);
										lastSeen.put(id, System.currentTimeMillis());
									} else {
										id = old.getId();
										// A device that answers again while LOST returns to OK,
										// and its active screen's pins are marked not alive until
										// fresh pin answers arrive.
										if (status.get(id) == Status.LOST) {
											status.put(id, Status.OK);
											if (old instanceof SlaveDevice) {
												old.setStatus(Status.OK);
											} else {
												device.setStatus(Status.OK);
											}
											if (configurationObjectProviders.containsKey(device) &&
												configurationObjectProviders.get(device).
													getActiveConfigurationObject().isPresent()) {
												configurationObjectProviders.get(device).
														getActiveConfigurationObject().get().makePinsNotAlive();
											}
											fireEvent0(id, EVENT_TYPE_STATUS_CHANGE);
										}
										lastSeen.put(id, System.currentTimeMillis());
										// Differences between the stored and the parsed device are
										// amended into the stored one. The stored object then
										// stays the one referred to in all maps.
										if (!old.equals(device)) {
											old.amend(device);
											device = old;
											fireEvent0(id, EVENT_TYPE_CHANGE);
										}
									}
									// With auto-store on, a network device that reports changes
									// gets a storeNetCfg request over multicast.
									if (isNetworkAutoStoreEnabled()
											&& device instanceof NetworkDevice) {
										NetworkDevice networkDevice = (NetworkDevice) device;
										if (networkDevice.isChanged()) {
											storeNetworkConfig(networkDevice);
										}
									}
									// The counter advances after every configuration answer and
									// wraps: 65535 becomes 65536 and is reset to 0.
									multiSocketPacketNumber++;
									if (multiSocketPacketNumber > 65535) {
										multiSocketPacketNumber = 0;
									}
								}
							} else if (head.getString("func").equals(CMD_GET_PORT)
									   || head.getString("func").equals(CMD_SET_PORT)) {
								// Pin answers refresh lastSeen for the master and, when head.addr
								// is nonzero, for that slave. The provider's setPin result is
								// published to "pins" as NEW, DELETE or PATCH; a PATCH source has
								// the form id/screen name/pin number.
								JSONObject body = packet.getJSONObject("body");
								Pin pin = pinFactory.createPin(body, true, changeListener);
								pin.setLive(true);
								Connection c = serialNumbers.get(source);
								lastSeen.put(c.getId(), System.currentTimeMillis());
								if (head.optInt("addr") != 0) {
									c = ((NetworkDevice) c).getSlave(head.getInt("addr"));
									lastSeen.put(c.getId(), System.currentTimeMillis());
								}
								ConfigurationObjectProvider cop = getConfigurationProvider(c.getId());

								List<EventData> eDatas = cop.setPin(pin);
								for (EventData ed : eDatas) {
									if (ed instanceof NewPinEventData) {
										NewPinEventData evtData = (NewPinEventData) ed;
										evtData.setConnectionId(c.getId());
										jmsTemplate.convertAndSend("events", new EventMessage("pins", EventMethod.NEW, evtData));
									} else if (ed instanceof DeletePinEventData) {
										DeletePinEventData evtData = (DeletePinEventData) ed;
										evtData.setConnectionId(c.getId());
										jmsTemplate.convertAndSend("events", new EventMessage("pins", EventMethod.DELETE, evtData));
									} else if (ed instanceof PinPatchEventData) {
										PinPatchEventData evtData = (PinPatchEventData) ed;
										evtData.setSource(c.getId() + "/" + cop.getActiveConfigurationObject().get().getName() + "/" + pin.getPin());
										jmsTemplate.convertAndSend("events", new EventMessage("pins", EventMethod.PATCH, evtData));
									}
								}
							}
						}
						// The Sender is woken after every packet, so its 1000 ms wait ends as soon
						// as any answer arrives.
						synchronized (senderTask) {
							senderTask.notify();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					System.err.println("Warning: No active screen for the incoming packet.");
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Receiver class for processing serial port responses in a separate thread.
	 */
	private class SerialReceiver implements Runnable {
		@Override
		public void run() {
			while (!Thread.currentThread().isInterrupted()) {
				try {
					// The wait has no timeout, so this thread reads only after the Sender notifies
					// it following a serial send. It then reads each socket of every port once.
					synchronized (BasicDeviceManager.this.serialReceiver) {
						BasicDeviceManager.this.serialReceiver.wait();
					}
					for (Entry<SerialConnection, List<JsonSocket>> entry : serialSockets
							.entrySet()) {
						for (JsonSocket jSocket : entry.getValue()) {
							byte[] data = jSocket.recv();
							if (data == null) {
							} else {
								String dataString = new String(
										data, StandardCharsets.US_ASCII);
								JSONObject packet = new JSONObject(dataString);
								JSONObject head = packet.getJSONObject("head");
								if (head.getString("type").equals(TYPE_RESPONSE)) {
									if (head.getString("func").equals(CMD_GET_CFG)) {
										JSONObject body = packet.getJSONObject("body");
										MasterDevice master = entry.getKey();
										BasicSlaveDevice device = (BasicSlaveDevice) deviceFactory
												.createSlaveDevice(master,
														head.getInt("addr"),
														body, changeListener);
										// The new object's status is copied from the status map,
										// where it may be absent. Any configuration answer marks
										// its serial connection OK.
										String id = device.getId();
										device.setStatus(status.get(id));
										((SerialConnection) master)
												.setStatus(Status.OK);
										status.put(((SerialConnection) master)
												.getId(), Status.OK);

										synchronized (BasicDeviceManager.this) {
											Device old = (Device) serialNumbers
													.get(device.getSn());
											// A new slave is added to its port's chain and starts
											// as NEW.
											if (old == null) {
												connections.put(id, device);
												entry.getKey().addSlave(device);
												serialNumbers.put(device.getSn(), device);
												status.put(id, Status.NEW);
												device.setStatus(Status.NEW);
												firstSeen.put(id, System.currentTimeMillis());
												fireEvent0(id, EVENT_TYPE_NEW);
											} else {
												// A LOST slave returns to OK, and differences are
												// amended into the stored object, as in the
												// multicast Receiver.
												id = old.getId();
												if (status.get(id) == Status.LOST) {
													status.put(id, Status.OK);
													device.setStatus(Status.OK);
													old.setStatus(Status.OK);
													fireEvent0(id, EVENT_TYPE_STATUS_CHANGE);
												}
												if (!old.equals(device)) {
													old.amend(device);
													device = (BasicSlaveDevice) old;
													fireEvent0(id,
															EVENT_TYPE_CHANGE);
												}
											}
											if (isNetworkAutoStoreEnabled()
													&& device instanceof NetworkDevice) {
												NetworkDevice networkDevice = (NetworkDevice) device;
												if (networkDevice.isChanged()) {
													storeNetworkConfigViaTcp(networkDevice);
												}
											}
											// lastSeen is refreshed under the slave's registered
											// id, which keeps it from turning LOST.
											lastSeen.put(id,
													System.currentTimeMillis());
										}
									} else if (head.getString("func").equals(CMD_GET_PORT)
											   || head.getString("func").equals(CMD_SET_PORT)) {
										JSONObject body = packet.getJSONObject("body");
										Pin pin = pinFactory.createPin(body, true, changeListener);
										pin.setLive(true);
										// An answer for an address with no known slave is ignored.
										Connection c = (entry.getKey()).getSlave(head.getInt("addr"));
										if (c != null) {
											lastSeen.put(c.getId(), System.currentTimeMillis());
											ConfigurationObjectProvider cop = getConfigurationProvider(c.getId());
											List<EventData> eDatas = cop.setPin(pin);
											for (EventData ed : eDatas) {
												if (ed instanceof NewPinEventData) {
													NewPinEventData evtData = (NewPinEventData) ed;
													evtData.setConnectionId(c.getId());
													jmsTemplate.convertAndSend("events", new EventMessage("pins", EventMethod.NEW, evtData));
												} else if (ed instanceof DeletePinEventData) {
													DeletePinEventData evtData = (DeletePinEventData) ed;
													evtData.setConnectionId(c.getId());
													jmsTemplate.convertAndSend("events", new EventMessage("pins", EventMethod.DELETE, evtData));
												} else if (ed instanceof PinPatchEventData) {
													PinPatchEventData evtData = (PinPatchEventData) ed;
													evtData.setSource(c.getId() + "/" + cop.getActiveConfigurationObject().get().getName() + "/" + pin.getPin());
													jmsTemplate.convertAndSend("events", new EventMessage("pins", EventMethod.PATCH, evtData));
												}
											}
										}
									}
								}
								// The Sender is notified so its 1000 ms wait after the serial send
								// ends early.
								synchronized (senderTask) {
									senderTask.notify();
								}
							}

						}
					}
				} catch (InterruptedException e) {
					// stop() interrupts this thread; the kept flag ends the loop.
					Thread.currentThread().interrupt();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Receiver class for processing TCP responses in a separate thread.
	 */
	private class TcpReceiver implements Runnable {
		@Override
		public void run() {
			while (!Thread.currentThread().isInterrupted()) {
				try {
					// Wakes at least every 100 ms, or sooner when the Sender notifies it. The
					// entries are copied under the tcpSockets lock, so the Sender and
					// closeTcpSocket can change the map while answers are read.
					synchronized (tcpReceiver) {
						tcpReceiver.wait(100);
					}
					Object[] oArray;
					synchronized (tcpSockets) {
						oArray = tcpSockets.entrySet().toArray();
					}
					for (Object ob : oArray) {
						Entry<Connection, JsonSocket> entry = (Entry<Connection, JsonSocket>) ob;
						if (entry.getValue() == null) {
						} else {
							byte[] data = entry.getValue().recv();
							if (data == null) {
							} else {
								String dataString = new String(
										data, StandardCharsets.US_ASCII);
								JSONObject packet = new JSONObject(dataString);
								JSONObject head = packet.getJSONObject("head");
								if (head.getString("type").equals(TYPE_RESPONSE)) {
									if (head.getString("func").equals(
											CMD_GET_NETCFG)
											|| head.getString("func").equals(
											CMD_GET_CFG)) {
										JSONObject body = packet
												.getJSONObject("body");
										Device device;
										if (head.getString("func").equals(
												CMD_GET_NETCFG)) {
											device = deviceFactory
													.createNetworkDevice(body,
															changeListener);
											NetworkDevice nd = (NetworkDevice) device;
											// When the device stored under DEFAULT_SN has the
											// answering address, the answer is amended into that
											// stored device, and its entry is moved to the real
											// serial number.
											if (serialNumbers.get(DEFAULT_SN) != null
													&& ((NetworkDevice) serialNumbers
													.get(DEFAULT_SN))
													.getAddress().equals(
															nd.getAddress())) {
												NetworkDevice defaultDevice = (NetworkDevice) serialNumbers
														.get(DEFAULT_SN);
												defaultDevice.amend(device);
												device = defaultDevice;
												fireEvent0(device.getId(),
														EVENT_TYPE_CHANGE);
												serialNumbers.remove(DEFAULT_SN);
												serialNumbers.put(device.getSn(), device);
											}
											// Releasing this socket's lock lets the Sender's wait
											// on tcpLocks end and send the next request.
											synchronized (tcpLocks) {
												tcpLocks.get(entry.getKey()).releaseLock();
											}
										} else {
											// For slave answers the master is the socket's own
											// device, and its lock is released before the slave is
											// parsed.
											BasicNetworkDevice master = (BasicNetworkDevice) entry.getKey();
											synchronized (tcpLocks) {
												tcpLocks.get(master)
														.releaseLock();
											}
											device = deviceFactory
													.createSlaveDevice(master,
															head.getInt("addr"),
															body, changeListener);
										}
										String id = device.getId();
										synchronized (BasicDeviceManager.this) {
											Device old = (Device) serialNumbers
													.get(device.getSn());
											// Devices first found over TCP start as REMOTE, and a
											// TCP slave is added to the socket's device.
											if (old == null) {
												System.out.println("New device with id: " + id + ", sn: " + device.getSn()
														+ "came over TCP.");
												connections.put(id, device);
												if (device instanceof SlaveDevice) {
													((NetworkDevice) entry.getKey())
															.addSlave(
																	(BasicSlaveDevice) device);
												}
												serialNumbers.put(device.getSn(), device);
												status.put(id, Status.REMOTE);
												device.setStatus(Status.REMOTE);
												firstSeen.put(id, System.currentTimeMillis());
												fireEvent0(id, EVENT_TYPE_NEW);
											} else {
												id = old.getId();
												// A TCP answer turns LOST, OK or NEW into REMOTE, so
												// sendRequest and the ChangeListener then route this
												// device over TCP.
												if (status.get(id) == Status.LOST) {
													status.put(id, Status.REMOTE);
													device.setStatus(Status.REMOTE);
													old.setStatus(Status.REMOTE);
													fireEvent0(id,
															EVENT_TYPE_STATUS_CHANGE);
												}
												if (status.get(old.getId()) == Status.OK
														|| status.get(old.getId()) == Status.NEW) {
													status.put(old.getId(),
															Status.REMOTE);
													old.setStatus(Status.REMOTE);
													fireEvent0(id, EVENT_TYPE_STATUS_CHANGE);
												}
												// As over multicast, the first answer after a requested change
												// only ends the request.
												if (old.isChangeRequested()) {
													((BasicDevice) old).setChangeRequested(false);
												} else if (!old.equals(device)) {
													old.amend(device);
													device = old;
													fireEvent0(id,EVENT_TYPE_CHANGE);
												}
											}
											if (isNetworkAutoStoreEnabled()
													&& device instanceof NetworkDevice) {
												NetworkDevice networkDevice = (NetworkDevice) device;
												if (networkDevice.isChanged()) {
													storeNetworkConfigViaTcp(networkDevice);
												}
											}
											// For a slave, the text of its id before '|' is also
											// refreshed. Example: the id "A|2" refreshes lastSeen
											// of "A".
											lastSeen.put(id, System.currentTimeMillis());
											if (connections.get(id) instanceof SlaveDevice) {
												lastSeen.put(
														id.substring(0, id.indexOf('|')),
														System.currentTimeMillis());
											}
										}
									} else if (head.getString("func").equals(CMD_GET_PORT)
											   || head.getString("func").equals(CMD_SET_PORT)) {
										// The body may hold a single pin object or an array of
										// pins, so both are turned into an array. The socket's
										// lock is released for each pin.
										JSONArray pins = new JSONArray();
										if (packet.get("body") instanceof JSONArray) {
											pins = packet.getJSONArray("body");
										} else {
											pins.put(packet.getJSONObject("body"));
										}
										for (int i = 0; i < pins.length(); i++) {
											JSONObject body = pins.getJSONObject(i);
											Pin pin = pinFactory.createPin(body, true, changeListener);
											pin.setLive(true);
											Connection c = entry.getKey();
											tcpLocks.get(c).releaseLock();
											lastSeen.put(c.getId(), System.currentTimeMillis());
											if (head.optInt("addr") != 0) {
												c = ((NetworkDevice) c).getSlave(head.getInt("addr"));
												lastSeen.put(c.getId(), System.currentTimeMillis());
											}
											ConfigurationObjectProvider cop = getConfigurationProvider(c.getId());
											List<EventData> eDatas = cop.setPin(pin);
											for (EventData ed : eDatas) {
												if (ed instanceof NewPinEventData) {
													NewPinEventData evtData = (NewPinEventData) ed;
													evtData.setConnectionId(c.getId());
													jmsTemplate.convertAndSend("events", new EventMessage("pins", EventMethod.NEW, evtData));
												} else if (ed instanceof DeletePinEventData) {
													DeletePinEventData evtData = (DeletePinEventData) ed;
													evtData.setConnectionId(c.getId());
													jmsTemplate.convertAndSend("events", new EventMessage("pins", EventMethod.DELETE, evtData));
												} else if (ed instanceof PinPatchEventData) {
													PinPatchEventData evtData = (PinPatchEventData) ed;
													evtData.setSource(c.getId() + "/" + cop.getActiveConfigurationObject().get().getName() + "/" + pin.getPin());
													jmsTemplate.convertAndSend("events", new EventMessage("pins", EventMethod.PATCH, evtData));
												}
											}
										}
									}
								}
								// tcpLocks is notified after every packet, so the Sender checks
								// the lock again without waiting out its 100 ms slice.
								synchronized (tcpLocks) {

									tcpLocks.notify();
								}
							}
						}
					}
				} catch (InterruptedException e) {
					// stop() interrupts this thread; the kept flag ends the loop.
					Thread.currentThread().interrupt();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Adds a new Serial Connection and sets default properties.
	 * @return serialconnection that was added.
	 */
	@Override
	public Connection addSerialConnection() {
		// The connection is persistent and gets no communicator until the Sender builds one, once
		// a port is chosen and the slave chain is expanded.
		SerialConnection serialConnection = deviceFactory.createSerialConnection(changeListener);
		String id = serialConnection.getId();
		serialConnection.setPersistent(true);
		serialConnection.setBaudRate(DEFAULT_BAUDRATE);
		serialConnection.setParity(DEFAULT_PARITY);
		serialConnection.setPort(NO_PORT);
		serialConnection.setName("");
		serialCommunicators.put(serialConnection, null);
		serialSockets.put(serialConnection, new ArrayList<>());
		connections.put(id, serialConnection);
		status.put(id, Status.OK);
		// lastSeen is backdated by LOST_TIMEOUT, so the next timeout check already counts the
		// connection as silent for that long.
		lastSeen.put(serialConnection.getId(), System.currentTimeMillis() - LOST_TIMEOUT);
		serialConnection.setStatus(Status.OK);
		fireEvent0(id, EVENT_TYPE_NEW);
		// The container is initialized and registered as a property change listener of the
		// connection, and the connection then joins the current profile.
		BasicConnectionPersisterContainer bcp = new BasicConnectionPersisterContainer(serialConnection);
		bcp.initialize();
		registerConnectionChangeListener(serialConnection, bcp);
		profileManager.addConnectionToCurrentProfile(serialConnection);
		return serialConnection;
	}

	/**
	 * Persists the network device.
	 * @param device device to persist
	 */
	@Override
	public void persistNetworkDevice(NetworkDevice device) {
		// Only initializes a container for the device; no listener is registered and no profile is
		// changed.
		BasicConnectionPersisterContainer bcp = new BasicConnectionPersisterContainer(device);
		bcp.initialize();
	}

	/**
	 * Adds a new Network Device and sets default properties and persistency.
	 * @param address address of the device
	 * @return the newly added NetworkDevice.
	 */
	@Override
	public Connection addRemoteNetworkDevice(InetAddress address) {
		// The device starts as persistent and REMOTE, with lastSeen backdated, a TcpLock, and an
		// entry under its default serial number. checkTcpSockets opens its socket in the next
		// Sender round unless its address prints as DEFAULT_IP.
		JSONObject data = new JSONObject(DEFAULT_JSON_DATA);
		NetworkDevice networkDevice = deviceFactory
				.createNetworkDevice(data, changeListener);
		networkDevice.setStatus(Status.REMOTE);
		networkDevice.setPersistent(true);
		networkDevice.setSubnetCidr(24);
		networkDevice.setAddress(address);
		try {
			networkDevice.setSubnetMask(InetAddress.getByName("255.255.255.0"));
			networkDevice.setGateway(InetAddress.getByName("127.0.0.1"));
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		connections.put(networkDevice.getId(), networkDevice);
		status.put(networkDevice.getId(), Status.REMOTE);
		firstSeen.put(networkDevice.getId(), System.currentTimeMillis());
		lastSeen.put(networkDevice.getId(), System.currentTimeMillis() - LOST_TIMEOUT);
		serialNumbers.put(networkDevice.getSn(), networkDevice);
		tcpLocks.put(networkDevice, new TcpLock());
		fireEvent0(networkDevice.getId(), EVENT_TYPE_NEW);
		BasicConnectionPersisterContainer bcp = new BasicConnectionPersisterContainer(networkDevice);
		bcp.initialize();
		registerConnectionChangeListener(networkDevice, bcp);
		profileManager.addConnectionToCurrentProfile(networkDevice);
		return networkDevice;
	}

	@Override
	public List<SearchInterface> getInterfaces() {
		return multiSocket.getInterfaces();
	}

	@Override
	public List<SearchInterface> loadInterfaces() {
		return multiSocket.loadInterfaces();
	}

	/**
	 * Copies and returns all the devices and properties marked 'persistent'.
	 * @return copies of the persistent connections
	 */
	@Override
	public List<Connection> deepCopyPersistentConnections() {
		// Only persistent network devices and serial connections are copied; persistent slaves are
		// not.
		List<Connection> cons = new ArrayList<Connection>();
		for (Entry<String, Connection> entry : connections.entrySet()) {
			if (entry.getValue().isPersistent()) {
				if (entry.getValue() instanceof NetworkDevice) {
					cons.add(BasicDeviceFactory.deepCopy(entry.getValue()));
				} else if (entry.getValue() instanceof SerialConnection) {
					cons.add(BasicDeviceFactory.deepCopy(entry.getValue()));
				}
			}
		}
		return cons;

	}

	public synchronized void removeAllCurrentPersistentConnection() {
		// Persistent connections are collected first, because removing them while iterating
		// connections would throw.
		List<Connection> cons = new ArrayList<Connection>();
		for (Entry<String, Connection> entry : connections.entrySet()) {
			if (entry.getValue().isPersistent()) {
				cons.add(entry.getValue());
			}
		}
		for (Connection c : cons) {
			fireEvent0(c.getId(), EVENT_TYPE_REMOVE);
			connections.remove(c.getId());
			configurationObjectProviders.remove(c);
			if (c instanceof Device) {
				forgetSerialNumber((Device) c);
			}
			status.remove(c.getId());
			lastSeen.remove(c.getId());
			firstSeen.remove(c.getId());
			try {
				if (c instanceof NetworkDevice) {
					tcpLocks.remove(c);
					closeTcpSocket(c);
				} else if (c instanceof SerialConnection) {
					// The serial communicator is removed from the map here without being closed.
					serialCommunicators.remove(c);
				}
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Forgets a removed device's serial number, unless it already stands for another connection of
	 * the same device (one added by address, say), which keeps it.
	 */
	private void forgetSerialNumber(Device device) {
		// The identity check keeps an entry that another object holds under the same serial
		// number.
		if (serialNumbers.get(device.getSn()) == device) {
			serialNumbers.remove(device.getSn());
		}
	}

	/**
	 * Drops and closes the TCP socket of a removed device, so that no late answer on it brings the
	 * device back as a new one.
	 */
	private void closeTcpSocket(Connection c) {
		// Removal and close happen under the tcpSockets lock that checkTcpSockets and TcpReceiver
		// use.
		synchronized (tcpSockets) {
			JsonSocket socket = tcpSockets.remove(c);
			if (socket != null) {
				socket.close();
			}
		}
	}

	public void addPersistentConnections(List<Connection> cons, boolean triggerEvents) {
		for (Connection c : cons) {
			if (c instanceof SerialConnection) {
				// A restored serial connection starts OK with lastSeen backdated, no communicator,
				// and an empty socket list.
				SerialConnection serialConnection = (BasicSerialConnection) c;
				connections.put(serialConnection.getId(), serialConnection);
				status.put(serialConnection.getId(), Status.OK);
				lastSeen.put(serialConnection.getId(), System.currentTimeMillis() - LOST_TIMEOUT);
				serialCommunicators.put(serialConnection, null);
				serialSockets.put(serialConnection, new ArrayList<JsonSocket>());
				serialConnection.setStatus(Status.OK);
				if (triggerEvents) {
					fireEvent0(serialConnection.getId(), EVENT_TYPE_NEW);
				}
			} else if (c instanceof NetworkDevice) {
				NetworkDevice device = (BasicNetworkDevice) c;
				// A network device already known under the same serial number is deleted first,
				// which fires its REMOVE event. The restored device then starts as LOST with a
				// fresh TcpLock until an answer arrives.
				if (serialNumbers.containsKey(device.getSn())) {
					deleteConnection(serialNumbers.get(device.getSn()).getId());
				}
				connections.put(device.getId(), device);
				status.put(device.getId(), Status.LOST);
				firstSeen.put(device.getId(), System.currentTimeMillis());
				lastSeen.put(device.getId(), System.currentTimeMillis() - LOST_TIMEOUT);
				tcpLocks.put(device, new TcpLock());
				serialNumbers.put(device.getSn(), device);
				device.setStatus(Status.LOST);
				if (triggerEvents) {
					fireEvent0(device.getId(), EVENT_TYPE_NEW);
				}
			}

			// Attaching changeListener makes later setting changes go out to the device and be
			// published as PATCH events.
			registerConnectionChangeListener(c, changeListener);

		}
	}

	/**
	 * Closes all the sockets and interfaces.
	 */
	public void closeMulticastSockets() {
		// Closes only the multicast sockets; the TCP sockets and serial communicators stay as they
		// are.
		multiSocket.closeMulticastSockets();
	}
}
