/*
 * Sends framed data to a device over a TCP connection. The connection is opened on the first
 * framed send, and only if the host answers a reachability check within one second. With the
 * connection, a background thread starts that reads chunks of up to 1500 bytes and appends each
 * byte to a queue guarded by its own lock. A frame is a six-byte start sequence with the device
 * number in its fourth slot, then the payload, then a six-byte end sequence. close shuts the
 * socket, interrupts the reader and clears both, so the next send reconnects.
 */
package cz.ralsato.conftool.iptools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

public class BridgedCommunicator implements StreamSocket {
	
	/**
	 * The null entry is the slot that send fills with the device number. send writes this array
	 * element by element and skips that index, so the null is never unboxed.
	 */
	private static final Byte[] START_SEQUENCE = {(byte) 0xc8, 0x00, (byte) 0xc8, null, (byte) 0xc8, 0x01};
	/**
	 * Written whole through toPrimitives, so every entry must be non-null or unboxing throws a
	 * NullPointerException.
	 */
	private static final Byte[] END_SEQUENCE = {(byte) 0xfe, 0x00, 0x01, (byte) 0xfe, 0x01, (byte) 0xff};
	private Socket socket = null;
	private InetAddress address;
	private int port;

	private Queue <Byte> rcvdBytes = new LinkedList<Byte>();
	Thread t;
	
	public BridgedCommunicator(InetAddress address, int port) {
		this.address = address;
		this.port = port;
	}
	
	protected void openSocket0() throws Exception {
		// When the host does not answer, socket stays null, so send skips writing and returns
		// false.
		if (!address.isReachable(1000)){
			System.out.println(address.toString() + " not reachable.");
			close();
			return ;
		}
		// Only the first call after close creates the socket and its reader thread. Later calls
		// reuse them.
		if (socket == null) {
			socket = new Socket(address, port);
			Runnable r = new Runnable() {
				@Override
				public void run() {
					while (!Thread.currentThread().isInterrupted() && !socket.isClosed() && socket != null) {
						byte[] buff = new byte[1500];
						try {
							InputStream is = socket.getInputStream();
							// At end of stream read returns -1, Arrays.copyOf then throws, and the
							// catch closes the connection.
							int size = is.read(buff);
							addByteArrayToQueue0(Arrays.copyOf(buff, size));
						} catch (Exception e) {
							e.printStackTrace();
							close();
						}
					}
				}
			};
			t = new Thread(r);
			t.start();
		}
	}
	
	@Override
	public boolean isClosed() {
		return false;
	}

	protected void addByteArrayToQueue0(byte[] array) {
		synchronized (rcvdBytes) {
			for (byte b: array) {
				rcvdBytes.add(b);
			}
		}
	}

	@Override
	public void send(byte[] data) {
		
	}
	
	/**
	 * @return true once the frame has been written, false when the host is unreachable or the
	 *         write fails.
	 */
	public boolean send(byte[] data, int deviceNumber) {
		try {
			openSocket0();
			if (socket != null) {
				OutputStream os = socket.getOutputStream();
				os.write(START_SEQUENCE[0]);
				os.write(START_SEQUENCE[1]);
				os.write(START_SEQUENCE[2]);
				// Only the low eight bits of the device number are sent, e.g. 258 goes out as 2.
				os.write((byte) deviceNumber);
				os.write(START_SEQUENCE[4]);
				os.write(START_SEQUENCE[5]);
				
				os.write(data);
				os.write(toPrimitives(END_SEQUENCE)); 
				os.flush();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public byte[] recv() {
		return null;
	}
	
	private byte[] toPrimitives(Byte[] oBytes)
	{
		byte[] bytes = new byte[oBytes.length];

		for(int i = 0; i < oBytes.length; i++) {
		    bytes[i] = oBytes[i];
		}

		return bytes;
	}

	@Override
	public void close() {
		// Closing the socket makes the reader's blocking read throw. Clearing the fields lets
		// openSocket0 build a new connection.
		if (socket != null) {
			try {
				socket.close();
				t.interrupt();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
			t = null;
		}
	}

}
