/*
 * Models a network-attached device on top of BasicDevice: IP address, subnet mask, gateway and DNS
 * as InetAddress values, a DHCP mode, and slave devices keyed by address. Each setter defined here
 * fires a property change through the inherited support. amend calls a setter only for fields that
 * differ, so listeners see just real changes. toJSONObject uses the short keys the first
 * constructor reads, and toPersistableJSONObject writes the metadata/data pair that the factory
 * passes by reflection to the second constructor. The prefix length is not stored; it is derived
 * from the mask in both directions.
 */
package cz.ralsato.conftool.device;

import cz.ralsato.conftool.dev.ConnectionType;

import java.beans.PropertyChangeListener;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicNetworkDevice extends BasicDevice implements NetworkDevice {
	
	private boolean changed;
	private InetAddress address;
	private InetAddress subnetMask;
	private InetAddress gateway;
	private InetAddress dns;
	private DhcpMode dhcpMode;
	private boolean slaveChainExpanded;
	private ConnectionType type;
	/**
	 * A TreeMap, so getSlaves lists slaves in ascending address order, and an added slave replaces
	 * any earlier one at the same address.
	 */
	private Map<Integer,SlaveDevice> slaves = new TreeMap<Integer,SlaveDevice>();

	/**
	 * Reads the short keys written by toJSONObject, and "dhcp" is upper-cased for
	 * DhcpMode.valueOf. A missing key or an unresolvable host throws IllegalArgumentException, so
	 * no device is built with settings left null.
	 */
	public BasicNetworkDevice(String id, JSONObject data, PropertyChangeListener listener){
		super(id, data, listener);
		try {
			this.type = ConnectionType.NETWORK;
			setId(id);
			setName(data.getString("name"));
			changed = data.getBoolean("chan");
			address = InetAddress.getByName(data.getString("addr"));
			subnetMask = InetAddress.getByName(data.getString("sn"));
			gateway = InetAddress.getByName(data.getString("gw"));
			dns = InetAddress.getByName(data.getString("dns"));
			dhcpMode = DhcpMode.valueOf(data.getString("dhcp").toUpperCase());
			
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		} catch (UnknownHostException e) {
			
			throw new IllegalArgumentException(e);
		}

	}
	
	/**
	 * Reads the keys written by toPersistableJSONObject, where "sn" is the serial number, not the
	 * subnet mask. subnetCidr is applied after subnetMask, so the stored prefix length wins and
	 * both change events fire. A missing key or an unresolvable host throws
	 * IllegalArgumentException, as in the packet constructor.
	 */
	public BasicNetworkDevice(String id, JSONObject data, String className, PropertyChangeListener listener) {
		super(id, className, data, listener);
		try {
			this.type = ConnectionType.NETWORK;
			setId(id);
			setName(data.getString("name"));
			setPersistent(data.getBoolean("persistent"));
			setVersion(new Version(data.getString("version")));
			setModel(data.getString("model"));
			setIdentified(data.getBoolean("identified"));
			setSn(data.getString("sn"));
			address = InetAddress.getByName(data.getString("address"));
			gateway = InetAddress.getByName(data.getString("gateway"));
			dns = InetAddress.getByName(data.getString("dns"));
			// Expects the exact constant name, without the upper-casing done in the packet
			// constructor.
			dhcpMode = DhcpMode.valueOf(data.getString("dhcpMode"));
			// Assigned directly, and before setSubnetCidr, because setSubnetMask reads the old
			// prefix length from the current mask and would throw NullPointerException while it is
			// still null.
			subnetMask = InetAddress.getByName(data.getString("subnetMask"));
			setSubnetCidr(data.getInt("subnetCidr"));
			
		} catch (JSONException | UnknownHostException e) {
			throw new IllegalArgumentException(e);
		}
		
	}
	
	/**
	 * The argument must be a BasicDevice, or the cast throws ClassCastException. A
	 * NullPointerException from any getter is only reported and leaves the remaining fields
	 * uncopied. The original's id is copied too, and deepCopy then replaces it.
	 */
	public BasicNetworkDevice(NetworkDevice that) {
		super((BasicDevice)that);
		try {
			this.type = ConnectionType.NETWORK;
			this.setAddress(that.getAddress());
			this.setChanged(that.isChanged());
			this.setChangeRequested(that.isChangeRequested());
			this.setDhcpMode(that.getDhcpMode());
			this.setDns(that.getDns());
			this.setGateway(that.getGateway());
			this.setIdentified(that.isIdentified());
			this.setSn(that.getSn());
			this.setLast(that.isLast());
			this.setModel(that.getModel());
			this.setName(that.getName());
			this.setPersistent(that.isPersistent());
			this.setSlaveChainExpanded(that.isSlaveChainExpanded());
			this.setVersion(that.getVersion());
			this.setId(that.getId());
			this.setStatus(that.getStatus());
			// Set directly for the same reason as in the persisted-data constructor: setSubnetMask
			// needs a non-null current mask.
			this.subnetMask = that.getSubnetMask();
			this.setSubnetCidr(that.getSubnetCidr());

			
		} catch (NullPointerException e) {
			System.err.println("Deep copying did not go really well.");
		}
	}
	
	@Override
	public boolean isChanged() {
		return changed;
	}

	@Override
	public void setChanged(boolean changed) {
		boolean old = this.changed;
		this.changed = changed;
		support.firePropertyChange("changed", old, changed);
	}

	@Override
	public InetAddress getAddress() {
		return address;
	}

	@Override
	public void setAddress(InetAddress address) {
		InetAddress old = this.address;
		this.address = address;
		support.firePropertyChange("address", old, address);
	}

	@Override
	public InetAddress getSubnetMask() {
		return subnetMask;
	}

	/**
	 * Also fires a subnetCidr event computed from the old and new mask, so listeners of the prefix
	 * length stay current. The current mask must not be null.
	 */
	@Override
	public void setSubnetMask(InetAddress subnetMask) {
		InetAddress old = this.subnetMask;
		int oldCidr = getSubnetCidr();
		this.subnetMask = subnetMask;
		support.firePropertyChange("subnetMask", old, subnetMask);
		support.firePropertyChange("subnetCidr", oldCidr, getSubnetCidr());
	}

	@Override
	public int getSubnetCidr() {
		int r = 0;
		
	    for(int i=0; i<4; i++) {
	        for(int m=7; m>=0; m--) {
	            if(((getSubnetMask().getAddress()[i] >> m) & 1) >0) {
	                r++;
	            } else {
	                return r;
	            }
	        }
	    }
	    return r;
	}

	@Override
	public void setSubnetCidr(int subnetCidr) {
		byte[] addr = {0,0,0,0};
		int r = 0;
		
	    for(int i=0; i<4; i++) {
	        for(int m=7; m>=0; m--) {
	        	if(subnetCidr>r){
	        		// Adding 128 as a byte wraps to -128, but each bit lands once in its own
	        		// position, so the final byte still holds the intended pattern.
	        		addr[i]+=(byte) (Math.pow(2, m));
	        		r++;
	        		}
	        	}
	    }

		try {
			setSubnetMask(InetAddress.getByAddress(addr));
		} catch (UnknownHostException e) {
			System.out.println("im in thiosa fcin shit");
		}
	}

	
	@Override
	public InetAddress getGateway() {
		return gateway;
	}

	@Override
	public void setGateway(InetAddress gateway) {
		InetAddress old = this.gateway;
		this.gateway = gateway;
		support.firePropertyChange("gateway", old, gateway);
	}

	@Override
	public InetAddress getDns() {
		return dns;
	}

	@Override
	public void setDns(InetAddress dns) {
		InetAddress old = this.dns;
		this.dns = dns;
		support.firePropertyChange("dns", old, dns);
	}

	@Override
	public DhcpMode getDhcpMode() {
		return dhcpMode;
	}

	@Override
	public void setDhcpMode(DhcpMode dhcpMode) {
		DhcpMode old = this.dhcpMode;
		this.dhcpMode = dhcpMode;
		support.firePropertyChange("dhcp", old, dhcpMode);
	}

	@Override
	public void addSlave(SlaveDevice slave) {
		slaves.put(slave.getAddress(), slave);		
	}
	
	@Override
	public void removeSlave(int addr) {
		slaves.remove(addr);		
	}
	
	@Override
	public SlaveDevice getSlave(int addr) {
		return slaves.get(addr);
	}
	

	/**
	 * Returns the slave with the highest address, or null when there are none.
	 */
	@Override
	public SlaveDevice getLastSlave() {
		SlaveDevice ret = null;
		if (!slaves.isEmpty()) {
			Integer addr = Collections.max(slaves.keySet());
			ret = getSlave(addr);
		}
		return ret;		
	}
	
	@Override
	public boolean isTempSn() {
		return Arrays.asList(TEMP_SN).contains(getSn());
	}	
	
	/**
	 * Returns a fresh list, so changing it does not alter the device's slaves.
	 */
	@Override
	public List<SlaveDevice> getSlaves() {
		List<SlaveDevice> ret = new ArrayList<SlaveDevice>();
		ret.addAll(slaves.values());
		return ret;
	}

	/**
	 * Network fields are compared only when the BasicDevice fields match. This device's address,
	 * mask, gateway and DNS must be non-null, while the other device's may be null.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean ret;
		if (obj instanceof NetworkDevice) {
			NetworkDevice device = (NetworkDevice)obj;
			// common items first
			ret = super.equals(obj);
			// now unique items
			ret = ret && (this.isChanged() == device.isChanged());
			ret = ret && this.getAddress().equals(device.getAddress());
			ret = ret && this.getSubnetMask().equals(device.getSubnetMask());
			ret = ret && this.getGateway().equals(device.getGateway());
			ret = ret && this.getDns().equals(device.getDns());
			ret = ret && (this.getDhcpMode() == device.getDhcpMode());
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Base fields are amended first; a device that is not a network device changes only those.
	 */
	@Override
	public void amend(Device device) {
		super.amend(device);
		if (device instanceof NetworkDevice) {
			NetworkDevice nDevice = (NetworkDevice)device;
			if (isChanged() != nDevice.isChanged())
				setChanged(nDevice.isChanged());
			if (!getAddress().equals(nDevice.getAddress()))
				setAddress(nDevice.getAddress());
			if (!getSubnetMask().equals(nDevice.getSubnetMask()))
				setSubnetMask(nDevice.getSubnetMask());
			if (!getGateway().equals(nDevice.getGateway()))
				setGateway(nDevice.getGateway());
			if (!getDns().equals(nDevice.getDns()))
				setDns(nDevice.getDns());
			if (getDhcpMode() != nDevice.getDhcpMode())
				setDhcpMode(nDevice.getDhcpMode());
		}
	}
	
	/**
	 * The first constructor reads these keys back; here "sn" is the subnet mask.
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject ret = super.toJSONObject();
		// Put DHCP mode
		ret.put("dhcp", getDhcpMode().getValue());
		// Put IP address
		ret.put("addr", getAddress().getHostAddress());
		// Put subnet mask
		ret.put("sn", getSubnetMask().getHostAddress());
		// Put gateway
		ret.put("gw", getGateway().getHostAddress());
		// Put DNS
		ret.put("dns", getDns().getHostAddress());
		return ret;
	}
	
	/**
	 * metadata.class holds the runtime class name that the factory instantiates on load. If a
	 * getter throws NullPointerException, the keys written so far are kept and the rest are
	 * missing. Loading that entry later then fails in the constructor, and the factory returns
	 * null for it.
	 */
	@Override
	public JSONObject toPersistableJSONObject() {
		JSONObject jo = new JSONObject();
		JSONObject metadata = new JSONObject();
		JSONObject data = new JSONObject();
		
		try {
			metadata.put("id", getId());
			metadata.put("class", this.getClass().getName());
					
			data.put("name", getName());
			data.put("persistent", isPersistent());
			data.put("version", getVersion().toString());
			data.put("model", getModel().toString());
			data.put("identified", isIdentified());
			data.put("sn", getSn());
			data.put("address", getAddress().getHostAddress());
			data.put("subnetCidr", getSubnetCidr());
			data.put("subnetMask", getSubnetMask().getHostAddress());
			data.put("gateway", getGateway().getHostAddress());
			data.put("dns", getDns().getHostAddress());
			data.put("dhcpMode", getDhcpMode());
		}
		catch(NullPointerException e){
			System.err.println("Persisting an incomplete instance of NetworkDevice.");
		}
		
		jo.put("metadata", metadata);
		jo.put("data", data);
		return jo;
	}	
	
	/**
	 * Names match the events fired by the setters; subnetCidr and slaveChainExpanded events do not
	 * count as settings.
	 */
	@Override
	public boolean isItSettingsProperty(String name) {
		return super.isItSettingsProperty(name) ||
			name.equals("address") ||
			name.equals("subnetMask")||
			name.equals("gateway")||
			name.equals("dns")||
			name.equals("dhcp")||
			name.equals("changed");
	}

	/**
	 * A network device reports none of the modbus, data, cfg or artnet links as connected.
	 */
	@Override
	public boolean isModbusConnected() {
		return false;
	}

	@Override
	public boolean isDataConnected() {
		return false;
	}

	@Override
	public boolean isCfgConnected() {
		return false;
	}

	@Override
	public boolean isArtnetConnected() {
		return false;
	}
	
	@Override
	public boolean isSlaveChainExpanded() {
		return slaveChainExpanded;
	}

	@Override
	public void setSlaveChainExpanded(boolean slaveChainExpanded) {
		boolean old = this.slaveChainExpanded;
		this.slaveChainExpanded = slaveChainExpanded;
		support.firePropertyChange("slaveChainExpanded", old, slaveChainExpanded);
	}

	/**
	 * Always NETWORK, since each constructor sets it.
	 */
	@Override
	public ConnectionType getType() {
		return type;
	}
	
	
}
