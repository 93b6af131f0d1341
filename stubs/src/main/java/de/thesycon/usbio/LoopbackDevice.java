/*
 * Part of the stand-in for the USBIO Java API (de.thesycon.usbio): the one USB device it knows,
 * VID 0x16C0 PID 0x0640 with bulk pipes 0x01 (out) and 0x82 (in). The device is present while
 * 127.0.0.1 port Integer.getInteger("cs.usb.port", 4790) accepts a connection; all handles
 * opened on it share that one connection, which closes when the last handle closes.
 */
package de.thesycon.usbio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import de.thesycon.usbio.structs.USBIO_CONFIGURATION_INFO;
import de.thesycon.usbio.structs.USBIO_PIPE_CONFIGURATION_INFO;
import de.thesycon.usbio.structs.USBIO_SET_CONFIGURATION;

final class LoopbackDevice {

	static final int VENDOR_ID = 0x16C0;
	static final int PRODUCT_ID = 0x0640;
	private static final byte PIPE_OUT = 0x01;
	private static final byte PIPE_IN = (byte) 0x82;
	private static final int PIPE_TYPE_BULK = 2;
	/** A bulk IN transfer that has data ends when nothing more arrives for this long (ms), as a short packet would end it. */
	private static final int SHORT_PACKET_GAP = 50;

	private static LoopbackDevice current;

	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;
	private final Object readLock = new Object();
	private final Object writeLock = new Object();
	private int handles;
	private boolean configured;
	private volatile boolean gone;

	private LoopbackDevice(Socket socket) throws IOException {
		this.socket = socket;
		this.in = socket.getInputStream();
		this.out = socket.getOutputStream();
	}

	/** Opens a handle on the device, connecting first when there is no live connection. */
	static synchronized LoopbackDevice acquire() throws IOException {
		if (current == null || current.gone) {
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("cs.usb.port", 4790)), 1000);
				current = new LoopbackDevice(socket);
			} catch (IOException e) {
				socket.close();
				throw e;
			}
		}
		current.handles++;
		return current;
	}

	static synchronized void release(LoopbackDevice device) {
		if (--device.handles == 0) {
			device.disconnect();
			if (current == device) {
				current = null;
			}
		}
	}

	private void disconnect() {
		gone = true;
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}

	synchronized int setConfiguration(USBIO_SET_CONFIGURATION conf) {
		if (configured) {
			return UsbIo.USBIO_ERR_ALREADY_CONFIGURED;
		}
		if (conf.ConfigurationIndex != 0 || conf.NbOfInterfaces < 1 || conf.NbOfInterfaces > 2) {
			return UsbIo.USBIO_ERR_INVALID_PARAMETER;
		}
		configured = true;
		return UsbIo.USBIO_ERR_SUCCESS;
	}

	synchronized int getConfigurationInfo(USBIO_CONFIGURATION_INFO info) {
		if (!configured) {
			return UsbIo.USBIO_ERR_NOT_CONFIGURED;
		}
		info.NbOfPipes = 0;
		for (byte address : new byte[] {PIPE_OUT, PIPE_IN}) {
			USBIO_PIPE_CONFIGURATION_INFO pipe = new USBIO_PIPE_CONFIGURATION_INFO();
			pipe.EndpointAddress = address;
			pipe.PipeType = PIPE_TYPE_BULK;
			info.PipeInfo[info.NbOfPipes++] = pipe;
		}
		return UsbIo.USBIO_ERR_SUCCESS;
	}

	synchronized boolean isConfigured() {
		return configured;
	}

	static boolean hasPipe(byte endpointAddress) {
		return endpointAddress == PIPE_OUT || endpointAddress == PIPE_IN;
	}

	/** Returns the device to its unconfigured state and drops bytes not yet read. */
	int reset() {
		synchronized (this) {
			configured = false;
		}
		synchronized (readLock) {
			try {
				in.skip(in.available());
				return UsbIo.USBIO_ERR_SUCCESS;
			} catch (IOException e) {
				disconnect();
				return UsbIo.USBIO_ERR_DEVICE_GONE;
			}
		}
	}

	void write(byte[] b, int len) throws IOException {
		synchronized (writeLock) {
			try {
				out.write(b, 0, len);
				out.flush();
			} catch (IOException e) {
				disconnect();
				throw e;
			}
		}
	}

	/**
	 * Reads up to len bytes: returns when len bytes are in, when the timeout ends, or when bytes
	 * have come and then SHORT_PACKET_GAP ms pass without more. Returns 0 if none came in time.
	 */
	int read(byte[] b, int len, int timeout) throws IOException {
		synchronized (readLock) {
			long deadline = System.currentTimeMillis() + timeout;
			int received = 0;
			while (received < len) {
				long wait = deadline - System.currentTimeMillis();
				if (received > 0) {
					wait = Math.min(wait, SHORT_PACKET_GAP);
				}
				if (wait <= 0) {
					break;
				}
				int n;
				try {
					socket.setSoTimeout((int) wait);
					n = in.read(b, received, len - received);
				} catch (SocketTimeoutException e) {
					break;
				} catch (IOException e) {
					disconnect();
					throw e;
				}
				if (n < 0) {
					disconnect();
					if (received == 0) {
						throw new IOException("Device disconnected");
					}
					break;
				}
				received += n;
			}
			return received;
		}
	}
}
