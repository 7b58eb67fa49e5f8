/*
 * Sends and receives UDP datagrams on a multicast group through one socket per eligible interface.
 * openSockets0 lazily opens a socket on each non-loopback, up interface that has an IPv4 address
 * and that the interface list marks active, and starts a receiving thread for it. All threads push
 * datagrams into one shared queue, which recv drains using wait and notify. send transmits the
 * same datagram through every open socket. closeSockets0 closes and clears the sockets, so the
 * next send or recv reopens them with the current active flags.
 */
package cz.ralsato.conftool.iptools;

import cz.ralsato.conftool.conftools.iptools.SearchInterface;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;

import javax.management.InstanceNotFoundException;

public class Multicast implements SimpleSocket {
	
	private final InetAddress group;
	private final int port;
	/**
	 * Maps each open socket to its receiving thread. Volatile, so the map published by
	 * openSockets0 is seen by callers that test it without the lock.
	 */
	private volatile Map<MulticastSocket, Thread> sockets = null;
	private Queue<byte[]> rcvdBytes = new LinkedList<byte[]>();
	/**
	 * Must be loaded before sockets open, because getSearchInterfaceById iterates it.
	 */
	List<SearchInterface> interfaces; 

	public Multicast(InetAddress group, int port) {
		this.group = group;
		this.port = port;
	}
	
	/**
	 * The unsynchronized null check is repeated under the lock so that only one caller builds the
	 * socket map, which is published only once it is filled. The interface list is loaded first
	 * because the filter below looks interfaces up in it.
	 */
	protected void openSockets0() throws SocketException {
		if (sockets == null) {
			synchronized (this) {
				if (interfaces == null) {
					getAllNetworkInterfaces();
				}
				if (sockets == null) {
			
					Map<MulticastSocket, Thread> opened = new HashMap<MulticastSocket, Thread>();
					InetSocketAddress groupSocketAddress = new InetSocketAddress(group, port);
					
					Enumeration<NetworkInterface> ifcs = NetworkInterface.getNetworkInterfaces();
					while (ifcs.hasMoreElements()) {
						NetworkInterface ifc = ifcs.nextElement();
						try {
							// An interface that passes the first checks but is missing from the
							// list, e.g. one without a hardware address, makes
							// getSearchInterfaceById throw. The catch below then reports "Fail to
							// bind" and moves on.
							if (!ifc.isLoopback() && ifc.isUp() && hasIpv4Address(ifc)
									&& getSearchInterfaceById(ifc.getName()).isActive()) {
								final MulticastSocket lSocket = new MulticastSocket(port);
								try {
									lSocket.joinGroup(groupSocketAddress, ifc);
									lSocket.setNetworkInterface(ifc);
								} catch (Exception e) {
									// Closed before rethrowing so a socket that failed to join
									// does not stay open.
									lSocket.close();
									throw e;
								}
								
								Runnable r = new Runnable() {
									private final MulticastSocket socket = lSocket;
									@Override
									public void run() {
										// Receive errors are printed and the loop keeps going.
										// Only an interrupt ends it, which closeSockets0 sends
										// after closing the socket.
										while (!Thread.currentThread().isInterrupted()) {
											byte[] buff = new byte[1500];
											DatagramPacket packet = new DatagramPacket(buff, buff.length);
											try {
												socket.receive(packet);
												// The copy is trimmed to the datagram's actual
												// length.
												addByteArrayToQueue0(Arrays.copyOf(buff, packet.getLength()));
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								};
								Thread t = new Thread(r);
								opened.put(lSocket, t);
								t.start();
								System.out.println("Bound to: " + ifc.getDisplayName());
								Enumeration<InetAddress> addresses = ifc.getInetAddresses();
								while (addresses.hasMoreElements()) {
									InetAddress address = addresses.nextElement();
									if ((address instanceof Inet4Address)) {
										System.out.println("    " + address.getHostAddress());
									}
								}
							}
						} catch (Exception e) {
							System.out.println("Fail to bind to: " + ifc.getDisplayName());
							e.printStackTrace();
						}
					}
					// Published only once every interface has been tried. If none qualify the map
					// is empty, so send transmits nothing and recv waits.
					sockets = opened;
				}
			}
		}
	}
	
	
	/**
	 * Runs ipconfig /all and maps each physical address to the adapter header line above it, minus
	 * that line's last character. Indented lines are details and other non-empty lines are
	 * headers. The address is the text after the first colon, with whitespace removed.
	 */
	private Map<String, String> interfaceProcess(){
		String command = "ipconfig /all";
		Map <String, String> macNames = new HashMap<>(); 
		try {
			Process process = Runtime.getRuntime().exec(command);
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(),StandardCharsets.UTF_8));
			String line; String currentInterfaceName = "";
			while((line=reader.readLine())!=null){
			 if (line.startsWith(" ")) {
				 if (line.toLowerCase().contains("physical address")) {
					 String mac = line.replaceAll("\\s", "").split(":")[1];
					 macNames.put(mac, currentInterfaceName.substring(0, currentInterfaceName.length() - 1));
				 }
			 } else if (!line.equals("")){
				 currentInterfaceName = line;
			 }
			    
			}
			reader.close();
		} catch (Exception e) {
			System.err.println("Loading interface names failed.");
			e.printStackTrace();
		}
		
		return macNames;
	}
	
	protected void closeSockets0() {
		if (sockets != null) {
			synchronized (this) {				
				// Checked again under the lock, as in openSockets0, so two callers cannot close
				// the same map.
				if (sockets != null) {					
					for (Map.Entry<MulticastSocket, Thread> entry : sockets.entrySet()) {
						entry.getKey().close();
						entry.getValue().interrupt();
					}
					sockets.clear();
					sockets = null;
				}
			}
		}
	}
	
	protected void addByteArrayToQueue0(byte[] array) {
		synchronized (rcvdBytes) {
			rcvdBytes.add(array);
			// notify wakes one waiting recv, and each datagram is taken by exactly one caller.
			rcvdBytes.notify();
		}
	}
	
	@Override
	public void send(byte[] data) {
		DatagramPacket packet = new DatagramPacket(data, data.length, group, port);
		try {
		openSockets0();
		
		for (Map.Entry<MulticastSocket, Thread> entry : sockets.entrySet()) {
			entry.getKey().send(packet);
		}
		
		}
		 catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public byte[] recv() {
		try {
		openSockets0();
		
		byte[] buff;
		synchronized (rcvdBytes) {
			// The loop guards against spurious wakeups. recv blocks until a datagram arrives, and
			// an interrupt makes it return null with the thread still marked interrupted.
			while (rcvdBytes.isEmpty())
				rcvdBytes.wait();
			// The queue is first in, first out, so datagrams come back in arrival order across all
			// interfaces.
			buff = rcvdBytes.poll();
		}
		return buff;
		}
		 catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
		 catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private static boolean hasIpv4Address(NetworkInterface ifc) {
		boolean ret = false;
		Enumeration<InetAddress> addresses = ifc.getInetAddresses();
		while (addresses.hasMoreElements()) {
			InetAddress address = addresses.nextElement();
			if (address instanceof Inet4Address) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	
	/**
	 * Active flags are copied by interface id first, so a reload keeps earlier choices and new
	 * interfaces start active. Only non-loopback, non point-to-point interfaces that support
	 * multicast and have a hardware address are listed. winNames stays empty, so each entry takes
	 * its name from getDisplayName.
	 */
	List<SearchInterface> loadAllNetworkInterfaces(){
		Map<String, Boolean> copy = new HashMap<String, Boolean>();
		if (interfaces != null) {
			for (SearchInterface si: interfaces) {
				copy.put(si.getId(), si.isActive());
			}
		}
		Optional <Map<String, String>> winNames = Optional.empty();
		if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
		}
		
		synchronized (this) {
			// The field is replaced under the lock, and the list returned is that field, so
			// callers share it with openSockets0.
			interfaces = new ArrayList<SearchInterface>();
			try {
				Enumeration<NetworkInterface> ifcs = NetworkInterface.getNetworkInterfaces();
				while (ifcs.hasMoreElements()) {
				  NetworkInterface ifc = ifcs.nextElement();
				  
				  if (!ifc.isLoopback() && !ifc.isPointToPoint() && ifc.supportsMulticast() && ifc.getHardwareAddress() != null) {
				    boolean active = true;
				    if(copy.containsKey(ifc.getName())) {
						active = copy.get(ifc.getName());
				    }
				    if (winNames.isPresent()) {
				    	interfaces.add(new BasicSearchInterface(ifc.getName(), winNames.get().get(getInterfaceMac(ifc)), active, ifc.isUp()));
				    } else {
				    	interfaces.add(new BasicSearchInterface(ifc.getName(), ifc.getDisplayName(), active, ifc.isUp()));
				    }
				  }
	
				}
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}

		return interfaces;

		
	}
	
	/**
	 * Formats the hardware address as two-digit uppercase hex joined by dashes, e.g. bytes 0, 26,
	 * 43 become "00-1A-2B". Returns null when the interface has no hardware address.
	 */
	private String getInterfaceMac(NetworkInterface nif) throws SocketException {
		
		byte mac[] = nif.getHardwareAddress();
		if (mac != null) {
			String[] hexadecimalFormat = new String[mac.length];
			for (int i = 0; i < mac.length; i++) {
				hexadecimalFormat[i] = String.format("%02X", mac[i]);
			}
			
			return String.join("-", hexadecimalFormat);
		}
		

		return null;
	}
	
	/**
	 * Loads the list on the first call only. Later calls return the same list until
	 * loadAllNetworkInterfaces is called.
	 */
	List<SearchInterface> getAllNetworkInterfaces(){
		if (interfaces == null)
			return loadAllNetworkInterfaces();
		
		
		return interfaces;
	}
	
	/**
	 * Matches on display name and returns null when nothing matches, whereas the lookup by id
	 * throws.
	 */
	private SearchInterface getSearchInterfaceByDisplayName(String name) {
		for (SearchInterface si: interfaces) {
			if (si.getName().equals(name))
					return si;
		}
		return null;
	}
	private SearchInterface getSearchInterfaceById(String id) throws InstanceNotFoundException {
		for (SearchInterface si: interfaces) {
			if (si.getId().equals(id))
					return si;
		}
		throw new InstanceNotFoundException();
	}
	
	/**
	 * The active flag can be changed through setActive, but openSockets0 reads it only when
	 * sockets open. A change takes effect after closeSockets0 and the next send or recv.
	 */
	private class BasicSearchInterface implements SearchInterface {
		
		private final String id;
		private final String name;
		private boolean active;
		private boolean up;
		
		public BasicSearchInterface(String id, String name, boolean active, boolean up) {
			super();
			this.name = name;
			this.active = active;
			this.up = up;
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public boolean isActive() {
			return active;
		}
		
		public boolean isUp() {
			return this.up;
		}

		
		public void setActive(boolean active) {
			this.active = active;
		}
		
		public String getId() {
			return this.id;
		}

	}

}
