/*
 * Per-device receive end for the serial communicator. send frames data through the shared
 * communicator, and incoming bytes arrive one at a time from its reader thread. Those bytes are
 * packed into 30-byte chunks that recv hands out, blocking until notified.
 */
package cz.ralsato.conftool.iptools;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class SerialSimpleSocket implements StreamSocket {

	private int deviceNumber;
	private SerialPortCommunicator portCommunicator;

	private Queue<byte[]> rcvdBytes = new LinkedList<>();
	private List<Byte> tempByteArray = new ArrayList<>();

	public SerialSimpleSocket(SerialPortCommunicator portCommunicator, int deviceNumber) {
		this.portCommunicator = portCommunicator;
		this.deviceNumber = deviceNumber;
	}

	@Override
	public void send(byte[] data) {
		portCommunicator.send(data, deviceNumber);
	}

	@Override
	public byte[] recv() {
		try {
			synchronized (rcvdBytes) {
				if (rcvdBytes.isEmpty()) {
					// This uses if rather than a loop, and addBytesToQueue notifies on every byte,
					// so a wake-up before any chunk is packed returns null from poll.
					rcvdBytes.wait();
				}
				return rcvdBytes.poll();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void close() {}

	@Override
	public boolean isClosed() {
		return !portCommunicator.isConnected();
	}

	public int getDeviceNumber() {
		return deviceNumber;
	}

	public SerialPortCommunicator getPortCommunicator() {
		return portCommunicator;
	}
	
	public void addBytesToQueue(byte[] data) {
		synchronized (rcvdBytes) {
			// A chunk is queued only when a 31st byte arrives: the 30 held bytes are packed first,
			// then the new byte starts the next chunk. Only data[0] is kept.
			if (tempByteArray.size() == 30) {
				Byte[] bytes = new Byte[tempByteArray.size()];
				bytes = tempByteArray.toArray(bytes);
				rcvdBytes.add(toPrimitives(bytes));
				tempByteArray.clear();
			}
			tempByteArray.add(data[0]);
			rcvdBytes.notify();
		}
	}

	private byte[] toPrimitives(Byte[] oBytes)
	{
	    byte[] bytes = new byte[oBytes.length];

	    for(int i = 0; i < oBytes.length; i++) {
	        bytes[i] = oBytes[i];
	    }

	    return bytes;
	}

}
