/*
 * Frames outgoing data for numbered devices on one serial port and splits the incoming byte stream
 * back into per-device sockets. connect opens and configures the port and starts a reader thread
 * that polls the input and passes each chunk to addByteArrayToQueue0. That method walks
 * BYTES_TO_RCV as a small state machine to spot headers and hands payload bytes to the
 * SerialSimpleSocket registered for the current device number. send calls connect first, so
 * setters that only close the port take effect on the next send.
 */
package cz.ralsato.conftool.iptools;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

public class SerialPortCommunicator {

	private final Map<Integer, SerialSimpleSocket> serialSockets = new ConcurrentHashMap<>();

	private static final byte[] START_SEQUENCE_1 = { -56, 0 };
	private static final byte[] START_SEQUENCE_2 = { -56 };
	private static final byte[] START_SEQUENCE_3 = { -56, 1 };
	private static final byte[] DATA = {};

	private static final byte[] END_SEQUENCE_1 = { -2, 0 };
	private static final byte[] END_SEQUENCE_2 = { 1, -2 };
	private static final byte[] END_SEQUENCE_3 = { 1, -1 };

	/**
	 * The two empty DATA entries only hold positions 2 and 4, where send writes the device number
	 * and the payload instead.
	 */
	private static final List<byte[]> SEQUENCES = Arrays.asList(START_SEQUENCE_1, START_SEQUENCE_2, DATA,
			START_SEQUENCE_3, DATA, END_SEQUENCE_1,
			END_SEQUENCE_2, END_SEQUENCE_3);

	/**
	 * Entries are compared with Integer.toHexString output, which is lowercase and unpadded. The
	 * null at index 3 is never compared because that slot takes the device number, and index 6 is
	 * never reached because the index resets there.
	 */
	private static final String[] BYTES_TO_RCV = { "c8", "0", "c8", null, "c8", "1", null };

	/**
	 * A byte whose hex form is in this list is never delivered to a socket, even as payload.
	 */
	private static final List<String> ILLEGAL_CHARS = Arrays.asList("fe", "1", "0", "ff", "c8", "2", "3", "4", "5");
	private int expectedSequenceOnIndex = 0; // Index into BYTES_TO_RCV, represents the byte currently
												// expected
	private int currentDeviceNumberRcv = 0;
	private int oldDeviceNumberRcv = 0;
	private final List<byte[]> tempBytes = new ArrayList<>();

	private SerialPort serialPort;

	private int baudRate;
	private int stopBits;
	private int parity;

	private InputStream portInputStream;

	private final Queue<byte[]> rcvdBytes = new LinkedList<>();

	private Thread t;

	public SerialPortCommunicator(SerialPort serialPort, int baudRate, int stopBits, int parity) {
		this.baudRate = baudRate;
		this.stopBits = stopBits;
		this.parity = parity;
		this.serialPort = serialPort;
	}

	public void connect() {
		if (serialPort.isOpen()) {
			return;
		}

		serialPort.setComPortTimeouts(SerialPort.TIMEOUT_NONBLOCKING, 100, 0);
		serialPort.openPort(0, 0, 256);
		serialPort.setBaudRate(baudRate);
		serialPort.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
		serialPort.setNumStopBits(stopBits);
		serialPort.setParity(parity);
		
		final Runnable r = () -> {
			while (!Thread.currentThread().isInterrupted() && isConnected() && serialPort != null) {
				final byte[] buff = new byte[20];
				portInputStream = serialPort.getInputStream();
				try {
					if (portInputStream.available() > 0) {
						final int size = portInputStream.read(buff, 0, 10);
						if (size > 0) {
							addByteArrayToQueue0(Arrays.copyOf(buff, size));
						}
					} else {
						synchronized (this) {
							// The timed wait on the communicator's monitor works as a 300 ms pause
							// between polls, and an interrupt ends it early.
							wait(300);
						}
					}
				} catch (final IOException e) {
					e.printStackTrace();
				} catch (final InterruptedException e) {
					// Keeps the interrupt, so a reader stopped by close or connect ends here.
					Thread.currentThread().interrupt();
				}
			}
		};
		
		if (t != null) {
			t.interrupt();
			t = null;
		}
		
		t = new Thread(r);
		t.start();
	}

	public byte[] recv() {
		return null;
	}

	public void send(byte[] data, int deviceNumber) {
		connect();
		if (serialPort == null) {
			return;
		}

		final OutputStream portOutputStream = serialPort.getOutputStream();
		try {
			for (int i = 0; i < SEQUENCES.size(); i++)
				if (i == 2) {
					// Only the low 8 bits of deviceNumber are sent, e.g. 300 becomes 44.
					portOutputStream.write((byte) deviceNumber);
				} else if (i == 4) {
					portOutputStream.write(data);
				} else {
					for (int j = 0; j < SEQUENCES.get(i).length; j++) {
						portOutputStream.write(SEQUENCES.get(i)[j]);
					}
				}
			portOutputStream.flush();
		} catch (final IOException e) {
			System.out.println("Port might have been already opened by third party apps...");
			e.printStackTrace();
		}
	}

	/*
	 * 
	 * convert bArray to string+hex
	 * 
	 * select number sequence
	 * 
	 * rcvNumber protokol to protects interfering
	 * 
	 */

	protected void addByteArrayToQueue0(byte[] bArray) {
		synchronized (rcvdBytes) {
			for (final byte b : bArray) {
				final byte[] array = { b };
				try {
					final String hexValueArrived = Integer.toHexString(b & 0xff);

					// Index 3 takes any byte as the device number, e.g. 0x05 gives 5. The previous
					// device is kept in oldDeviceNumberRcv, or set to the new one when none was
					// known yet.
					if (expectedSequenceOnIndex == 3) {
						oldDeviceNumberRcv = currentDeviceNumberRcv;
						currentDeviceNumberRcv = Integer.decode("0x" + hexValueArrived);

						if (oldDeviceNumberRcv == 0) {
							oldDeviceNumberRcv = currentDeviceNumberRcv;
						}
						expectedSequenceOnIndex++;

					} else if (hexValueArrived.equals(BYTES_TO_RCV[expectedSequenceOnIndex])) {
						expectedSequenceOnIndex++;
						tempBytes.add(array);
					} else {
						// On a mismatch the buffered header bytes, minus illegal ones, go to
						// oldDeviceNumberRcv. If the device byte was already taken (index 4 or 5),
						// the current device reverts, so a broken header does not switch devices.
						for (final byte[] tempByte : tempBytes) {
							if (!ILLEGAL_CHARS.contains(Integer.toHexString(tempByte[0] & 0xff))) {
								serialSockets.get(oldDeviceNumberRcv).addBytesToQueue(tempByte);
							}
						}

						if (expectedSequenceOnIndex >= 3) {
							currentDeviceNumberRcv = oldDeviceNumberRcv;
						}

						expectedSequenceOnIndex = 0;
						tempBytes.clear();
					}
					// Payload goes to the current device only outside a header, so a byte that
					// starts a new header or is a device byte is not delivered. A failure for one
					// byte, such as no socket for that number, is printed and the next byte is
					// processed.
					if (currentDeviceNumberRcv != 0 && expectedSequenceOnIndex == 0
							&& !ILLEGAL_CHARS.contains(Integer.toHexString(array[0] & 0xff))) {
						serialSockets.get(currentDeviceNumberRcv).addBytesToQueue(array);
					}

					// A full header ends here: reaching 6 resets the walk, so the next byte is
					// checked against index 0 again.
					if (expectedSequenceOnIndex >= 6) {
						expectedSequenceOnIndex = 0;
						tempBytes.clear();
					}

				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public boolean isConnected() {
		return serialPort.isOpen();
	}

	public void close() {
		if (serialPort != null) {
			serialPort.closePort();
			if (t != null) {
				t.interrupt();
			}
		}
		t = null;
	}

	public SerialPort getSerialPort() {
		return serialPort;
	}

	public void setSerialPort(SerialPort serialPort) {
		close();
		this.serialPort = serialPort;
		connect();
	}

	public int getBaudRate() {
		return baudRate;
	}

	public void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
		// This only closes the port; the new rate is applied by the next connect, which send
		// calls.
		close();
		
	}

	public int getStopBits() {
		return stopBits;
	}

	public void setStopBits(int stopBits) {
		this.stopBits = stopBits;
		close();
	}

	public int getParity() {
		return parity;
	}

	public void setParity(int parity) {
		this.parity = parity;
		close();
	}

	public void addSocket(SerialSimpleSocket socket) {
		// Drops an earlier entry of this socket by its device number so that put leaves a single
		// entry; any other socket with the same number is replaced.
		if (serialSockets.containsValue(socket)) {
			removeSocket(socket);
		}
		serialSockets.put(socket.getDeviceNumber(), socket);
	}

	public SerialSimpleSocket getSocket(int deviceNumber) {
		return serialSockets.get(deviceNumber);
	}

	public void removeSocket(SerialSimpleSocket socket) {
		serialSockets.remove(socket.getDeviceNumber(), socket);
	}
}
