/*
 * Keeps one lazily opened TCP connection. send opens it through openSocket0 when needed and then
 * writes, and a reader thread per connection queues each received chunk. recv polls that queue
 * without blocking and returns null when it is empty. close and the reader share the instance
 * monitor, so a failing old reader cannot close a newer connection.
 */
package cz.ralsato.conftool.iptools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

//Tøída, která pøijímá/pøeposílá pøíchozí/odchozí údaje z TCP spoje

public class TcpCommunicator implements StreamSocket {
	private volatile Socket socket = null;
	private InetAddress address;
	private int port;

	private Queue<byte[]> rcvdBytes = new LinkedList<>();

	Thread t;

	public TcpCommunicator(InetAddress address, int port) {
		this.address = address;
		this.port = port;
	}

	protected synchronized boolean openSocket0() throws Exception {
		// An unreachable host closes any existing connection and returns false, leaving socket
		// null so send skips the write.
		if (!address.isReachable(1000)) {
			System.out.println(address.toString() + " not reachable.");
			close();
			return false;
		}

		// A connection is created only when none exists, so repeated sends reuse it and its
		// reader.
		if (socket == null) {

			socket = new Socket(address, port);

			final Runnable r = new Runnable() {
				private final Socket lsocket = socket;

				@Override
				public void run() {
					// Reads its own socket, so the loop ends once close has closed it.
					while (!Thread.currentThread().isInterrupted() && !lsocket.isClosed()) {
						// Each read's chunk, up to 1500 bytes, is queued as it is, so chunk
						// boundaries follow the stream, not the sender's writes.
						final byte[] buff = new byte[1500];
						try {
							final InputStream is = lsocket.getInputStream();
							int size = is.read(buff);
							// At end of stream read returns -1, copyOf throws, and the catch
							// closes the connection, unless send has already opened a new one.
							addByteArrayToQueue0(Arrays.copyOf(buff, size));
						} catch (final Exception e) {
							e.printStackTrace();
							synchronized (TcpCommunicator.this) {
								if (socket == lsocket) {
									close();
								}
							}
						}

					}
				}
			};

			t = new Thread(r);
			t.start();
		}
		return true;
	}

	@Override
	public void send(final byte[] data) {
		try {
			openSocket0();
			if (socket != null) {
				OutputStream os = socket.getOutputStream();

				os.write(data);
				os.flush();
			}
		} catch (ConnectException ce) {
			System.err.println("Try to connect to " + address + ". Please wait.");
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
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
	public boolean isClosed() {
		// socket is null before the first send, after close and after a failed reachability check,
		// and each of these counts as closed.
		if (socket != null) {
			if (socket.isClosed()) {
				return true;
			}
		} else if (socket == null) {
			return true;
		}

		return false;
	}

	@Override
	public synchronized void close() {
		if (socket != null) {
			try {
				socket.close();
				t.interrupt();
			} catch (final IOException e) {
				e.printStackTrace();
			}
			socket = null;
			t = null;
		}
	}

	protected void addByteArrayToQueue0(byte[] array) {
		synchronized (rcvdBytes) {
			rcvdBytes.add(array);
		}
	}
}
