package cz.ralsato.conftool.iptools;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * Tools for obtain IP information, like subnet mask or IPv4 address.
 *
 */
public class IpTools {
	
	/**
	 * Gets host IP address.
	 * 
	 * @return byte[4] with IPv4 address.
	 */
	public static byte[] getMyIp() {
		try {
			return InetAddress.getLocalHost().getAddress();
		}
		catch (UnknownHostException e) {
			// Loopback is the fallback when the local host name cannot be resolved.
			return new byte[] {127,0,0,1};
		}
	}
	
	/**
	 * Gets host IP address. Splited by dots.
	 * 
	 * @return String in format %1$d.%2$d.%3$d.%4$d
	 */
	public static String getMyIpString() {
		byte[] myIp = getMyIp();
		int[] myIpInt = new int[4];
		for (int i = 0; i < 4; i++) {
			// Java bytes are signed, so an octet of 0xC0 reads as -64; adding 256 gives 192.
			if (myIp[i] < 0)
				myIpInt[i] = 256 + myIp[i];
			else
				myIpInt[i] = myIp[i];
		}
		
		return String.format("%1$d.%2$d.%3$d.%4$d", myIpInt[0], myIpInt[1], myIpInt[2], myIpInt[3]);
	}
	
	/**
	 * Get host Mac Address.
	 * 
	 * @return byte[6] with Mac Address
	 */
	public static byte[] getMyMac() {
		try {
			// The interface owning the local IP is preferred. Otherwise the first interface that
			// reports any hardware address is used.
			NetworkInterface myNetwork = NetworkInterface.getByInetAddress(InetAddress.getByName(getMyIpString()));
			if (myNetwork != null && myNetwork.getHardwareAddress() != null)
				return myNetwork.getHardwareAddress();
			else {
				System.out.println("No mac address found on interface");
				Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
				while(networks.hasMoreElements())
				{
					NetworkInterface element = networks.nextElement();
					byte[] mac = element.getHardwareAddress();
					if (mac != null) {
						System.out.println("Using " + element.getName() + " s mac address.");
						return mac;
					}
				}
				// Reached only when no interface reports a MAC. The result is then null, either
				// directly or through the catch below.
				return myNetwork.getHardwareAddress();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Get host Mac Address as hexadecimal string.
	 * 
	 * @param	delim			mac fields delimiter, if desired.
	 * @return 	String with Mac Address
	 */
	public static String getMyMacString(String delim) {
		// getMyMac can return null, and indexing it then throws NullPointerException.
		byte[] myMac = getMyMac();
		// %02X prints a negative Byte as its unsigned value, so -1 becomes "FF". With ":" this
		// gives e.g. "AA:BB:CC:DD:EE:FF".
		if (delim != null)
			return String.format("%1$02X%7$s%2$02X%7$s%3$02X%7$s%4$02X%7$s%5$02X%7$s%6$02X",
					myMac[0], myMac[1], myMac[2], myMac[3], myMac[4], myMac[5], delim);
		else
			return String.format("%1$02X%2$02X%3$02X%4$02X%5$02X%6$02X",
					myMac[0], myMac[1], myMac[2], myMac[3], myMac[4], myMac[5]);
	}
	
	/**
	 * Get network mask in prefix notation
	 * @return	Network mask prefix
	 */
	public static int getMyMask() {
		try {
			InetAddress localHost = InetAddress.getLocalHost();
			NetworkInterface networkInterface =
			        NetworkInterface.getByInetAddress(localHost);
			// The prefix of the interface address that is the local host's own. Any failure yields
			// a prefix of 32.
			for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
				if (interfaceAddress.getAddress().equals(localHost))
					return  interfaceAddress.getNetworkPrefixLength();
			}
			return 32;
		} catch (Exception e) {
			return 32;
		}
	}
	
	/**
	* Get display name of host network interface.
	* 
	* @return 	Interface display name
	*/
	public static String getMyName() {
		try {
			NetworkInterface myNetwork = NetworkInterface.getByInetAddress(InetAddress.getByName(getMyIpString()));
			return myNetwork.getDisplayName();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Gets gateway IP address, the first one of the host network.
	 * 
	 * @return byte[4] with gateway IP address.
	 */
	public static byte[] getMyGateway() {
		byte[] netIp = getMyNetwork();
		netIp[3] += 1;
		
		return netIp;		
	}
	
	/**
	 * Gets gateway IP address in string format
	 * @return String in format: %1$d.%2$d.%3$d.%4$d
	 */
	public static String getMyGatewayString() {
		byte[] myIp = getMyGateway();

		// Bytes are signed, so each octet is masked to its unsigned value, e.g. 192 and not -64.
		return String.format("%1$d.%2$d.%3$d.%4$d", myIp[0] & 0xFF, myIp[1] & 0xFF, myIp[2] & 0xFF, myIp[3] & 0xFF);
	}

	/**
	 * Gets host network address.
	 * 
	 * @return byte[4] with network address.
	 */
	public static byte[] getMyNetwork() {
		byte[] netIp = getMyIp();
		int mask = getMyMask();
		int index = mask / 8;
		// For prefix 20, index is 2 and the shift gives 0xFF0, whose low byte 0xF0 keeps the top 4
		// bits of octet 2; octet 3 is then zeroed. For prefix 32, index is 4 and nothing changes.
		int byteMask = 0xFF << (8 - (mask % 8));
		
		if (index < 4)
			netIp[index] = (byte)(netIp[index] & byteMask);
		
		for (index++; index < 4; index++)
			netIp[index] = 0;
		
		return netIp;
	}
	
	/**
	 * Gets host network address.
	 * 
	 * @return String in format: %1$d.%2$d.%3$d.%4$d
	 */
	public static String getMyNetworkString() {
		byte[] myIp = getMyNetwork();
		
		return String.format("%1$d.%2$d.%3$d.%4$d", myIp[0] & 0xFF, myIp[1] & 0xFF, myIp[2] & 0xFF, myIp[3] & 0xFF);
	}
}
