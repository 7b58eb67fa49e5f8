/*
 * Exchanges JSON packets over a multicast group. send wraps the caller's JSON object text as the
 * body, next to a head holding this host's MAC-based id, the destination, a type and a packet
 * number. recv waits for a packet whose head echoes the last number sent and is addressed to this
 * host. Sends are serialized on the instance and spaced at least MIN_REQ_SPACE milliseconds apart.
 * A destination set with markDst applies only to the calling thread's next send.
 */
package cz.ralsato.conftool.iptools;

import cz.ralsato.conftool.conftools.iptools.SearchInterface;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonMulticast implements SimpleSocket {

	private final Multicast multicast;
	private int packetNumber = 0;
	private final String myId;
	private String source = null;
	
	private static final int MIN_REQ_SPACE = 500;
	/**
	 * Starting one interval in the past lets the first send go out without waiting.
	 */
	private long lastSent = System.currentTimeMillis() - MIN_REQ_SPACE;
	/**
	 * Thread-local, so a destination marked by one thread never redirects another thread's send.
	 */
	private ThreadLocal<String> dst = new ThreadLocal<String>();
	
	public JsonMulticast(InetAddress group, int port) {
		multicast = new Multicast(group, port);
		myId = IpTools.getMyMacString(null);
		System.out.println(myId);
	}
	
	/**
	 * Returns source information when message was received.
	 */
	public String getSource() {
		return source;
	}
	
	/**
	 * Marks next sent packet destination.
	 * 
	 * @param dst Destination.
	 */
	public void markDst(String dst) {
		this.dst.set(dst);
	}

	@Override
	public void send(byte[] data) {
		try {
			synchronized (this) {
				// Example: last sent at 1000 ms and now 1200 ms gives a sleep of 1000 + 500 - 1200
				// = 300 ms.
				long sleep = this.lastSent + MIN_REQ_SPACE - System.currentTimeMillis();
				try {
					if (sleep > 0)
						Thread.sleep(sleep);
					
					// The number wraps from 65535 back to 0, and recv matches replies against this
					// value.
					packetNumber++;
					if (packetNumber > 65535)
						packetNumber = 0;
						
					JSONObject header = new LinkedJSONObject();
					header.put("src", myId);
					
					// Without a marked destination, the fixed all-F id is sent.
					if (dst.get() == null)
						header.put("dst", "FFFFFFFFFFFF");
					else
						header.put("dst", dst.get());
					
					header.put("type", "sin");
					header.put("num", packetNumber);
					
					// data must be JSON object text. A JSONException from parsing is unchecked and
					// leaves this method.
					JSONObject body = new LinkedJSONObject(new String(data, "US-ASCII"));
					
					JSONObject packet = new LinkedJSONObject();
					packet.put("head", header);
					packet.put("body", body);
					
					multicast.send(packet.toString().getBytes("US-ASCII"));
					lastSent = System.currentTimeMillis();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// Cleared after each send, including an interrupted one, so a mark lasts for one send
			// only.
			dst.set(null);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public byte[] recv() {
		byte[] buff = null;
		String buffString = null;
		// A datagram that cannot be parsed is skipped and the wait goes on, until an interrupt ends
		// it.
		while (!Thread.currentThread().isInterrupted()) {
			try {
				buff = multicast.recv();
				if (buff != null && buff.length > 0) {
					buffString = new String(buff, "US-ASCII");
				  if (buffString.startsWith(",")) //Remove comma on start
				    buffString = buffString.substring(1);
					
					JSONObject packet = new LinkedJSONObject(buffString);
					JSONObject header = packet.getJSONObject("head");
					buff = null;
					// source is updated for every parsed packet, including ones that are then
					// skipped.
					source = header.getString("src");
					// Example: with packetNumber 7, a reply needs num 7, a src other than myId and
					// a dst equal to myId. Otherwise the loop keeps waiting.
					if (header.getInt("num") == packetNumber
							&& !header.getString("src").equals(myId)
							&& header.getString("dst").equals(myId)) {
						buff = packet.getJSONObject("body").toString().getBytes("US-ASCII");
						break;
					}
				}
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				buff = null;
			} catch (JSONException e) {
				e.printStackTrace();
				System.err.println(buffString);
				System.err.flush();
				buff = null;
			}
		}
		return buff;
	}
	
	public List<SearchInterface> getInterfaces() {
		return multicast.getAllNetworkInterfaces();
	}
	
	public List<SearchInterface> loadInterfaces() {
		return multicast.loadAllNetworkInterfaces();
	}
	
	public void closeMulticastSockets() {
		multicast.closeSockets0();
	}
	
}
