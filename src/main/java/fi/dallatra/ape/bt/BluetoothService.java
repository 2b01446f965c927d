/*
 * Runs a single RFCOMM connection at a time. start drops any old link and connects on a new
 * thread. While that connect runs, send buffers bytes in memory; once connected, the buffer is
 * written first and later sends go straight to the stream. All link state is guarded by one lock,
 * so buffered and new bytes keep their order.
 */
package fi.dallatra.ape.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * An RFCOMM link (serial port profile) to a Bluetooth device, such as the receipt printer.
 * start connects on a thread of its own; bytes sent while it connects wait for the link.
 */
public class BluetoothService {

	/**
	 * The service record the socket is created for; it is the standard serial-port UUID, which the
	 * device must offer.
	 */
	static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final Logger log;
	/**
	 * Guards waiting, connecting and out, and orders the flush of buffered bytes against new
	 * sends.
	 */
	private final Object lock = new Object();
	private final ByteArrayOutputStream waiting = new ByteArrayOutputStream();
	private boolean connecting = false;
	/**
	 * Volatile so that isEndPointConnected can read it without taking the lock.
	 */
	volatile BluetoothSocket socket;
	private OutputStream out;

	public BluetoothService(String name) {
		log = Logger.getLogger("BT." + name);
	}

	public void start(final String macAddress) {
		// Any earlier link is closed first, so its stream cannot take the new bytes.
		close();
		synchronized (lock) {
			connecting = true;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				connect(macAddress);
			}
		}, "bt-" + macAddress).start();
	}

	void connect(String macAddress) {
		BluetoothSocket s = null;
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			BluetoothDevice device = adapter.getRemoteDevice(macAddress);
			// Discovery is cancelled first, as the platform advises, because a running discovery
			// slows the connection.
			adapter.cancelDiscovery();
			s = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
			// Blocks until connected or failed, which is why this runs off the caller's thread.
			s.connect();
			synchronized (lock) {
				socket = s;
				out = s.getOutputStream();
				// The buffered bytes are written under the lock, so a send made meanwhile cannot
				// get ahead of them.
				out.write(waiting.toByteArray());
				out.flush();
			}
			log.info("Connected to " + macAddress);
		} catch (Exception e) {
			log.error("Connecting " + macAddress, e);
		} finally {
			// Whether the connect succeeded or failed, buffering ends; on failure the buffered
			// bytes are lost and later sends are dropped.
			synchronized (lock) {
				connecting = false;
				waiting.reset();
			}
		}
	}

	/** Writes the bytes to the device; with no link (and none coming) they are dropped, with a log line. */
	public void send(byte[] data) {
		synchronized (lock) {
			try {
				if (out != null) {
					out.write(data);
					out.flush();
				} else if (connecting) {
					waiting.write(data);
				} else {
					log.warn("Not connected, " + data.length + " bytes dropped");
				}
			} catch (IOException e) {
				log.error("Sending", e);
				// After a write error the link is closed, so later sends are dropped until start
				// is called again.
				close();
			}
		}
	}

	public void close() {
		BluetoothSocket s;
		// The socket is taken out under the lock but closed outside it, so a slow close never
		// holds up send.
		synchronized (lock) {
			s = socket;
			socket = null;
			out = null;
		}
		if (s != null) {
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
	}

	public boolean isEndPointConnected() {
		BluetoothSocket s = socket;
		return s != null && s.isConnected();
	}
}
