package fi.dallatra.ape.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * An RFCOMM link (serial port profile) to a Bluetooth device, such as the receipt printer.
 * start connects on a thread of its own; send writes when the link is up.
 */
public class BluetoothService {

	static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final Logger log;
	volatile BluetoothSocket socket;
	private volatile OutputStream out;

	public BluetoothService(String name) {
		log = Logger.getLogger("BT." + name);
	}

	public void start(final String macAddress) {
		close();
		new Thread(new Runnable() {
			@Override
			public void run() {
				connect(macAddress);
			}
		}, "bt-" + macAddress).start();
	}

	synchronized void connect(String macAddress) {
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			BluetoothDevice device = adapter.getRemoteDevice(macAddress);
			adapter.cancelDiscovery();
			BluetoothSocket s = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
			s.connect();
			socket = s;
			out = s.getOutputStream();
			log.info("Connected to " + macAddress);
		} catch (Exception e) {
			log.error("Connecting " + macAddress, e);
		}
	}

	/** Writes the bytes to the device; they are dropped, with a log line, when the link is down. */
	public void send(byte[] data) {
		OutputStream o = out;
		if (o == null) {
			log.warn("Not connected, " + data.length + " bytes dropped");
			return;
		}
		try {
			o.write(data);
			o.flush();
		} catch (IOException e) {
			log.error("Sending", e);
			close();
		}
	}

	public void close() {
		BluetoothSocket s = socket;
		socket = null;
		out = null;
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
