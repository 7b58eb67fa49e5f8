/*
 * Device-numbered view over a shared TcpCommunicator. send forwards data unchanged and ignores the
 * device number. recv polls a separate queue that callers fill through addByteArrayToQueue0, and
 * returns null when it is empty.
 */
package cz.ralsato.conftool.iptools;

import java.util.LinkedList;
import java.util.Queue;

public class TcpSimpleSocket implements StreamSocket {
	
	private int deviceNumber;
	private TcpCommunicator tcpCommunicator;

	private Queue<byte[]> rcvdBytes = new LinkedList<>();

	public TcpSimpleSocket(TcpCommunicator tcpCommunicator, int deviceNumber) {
		this.tcpCommunicator = tcpCommunicator;
		this.deviceNumber = deviceNumber;
	}

	@Override
	public void send(byte[] data) {
		tcpCommunicator.send(data);
	}

	@Override
	public byte[] recv() {
		try {
			synchronized (rcvdBytes) {
				if (rcvdBytes.isEmpty()) {
					return null;
				}

				return rcvdBytes.poll();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void close() {
		// no usage
	}

	@Override
	public boolean isClosed() {
		// Reports closed whenever the shared connection is closed or not yet opened.
		return tcpCommunicator.isClosed();
	}

	public int getDeviceNumber() {
		return deviceNumber;
	}
	
	public void addByteArrayToQueue0(byte[] array) {
		synchronized (rcvdBytes) {
			rcvdBytes.add(array);
		}
	}

}
