/*
 * Stand-in for javax.comm.CommPortIdentifier of the Java Communications API. The machine has the
 * serial ports COM1..COM8. Port COMn is a TCP connection to 127.0.0.1 port
 * Integer.getInteger("cs.serial.basePort", 4800) + n, made by open(); when nothing answers
 * there, open() returns null (the port cannot be opened).
 */
package javax.comm;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Unlike javax.comm, open returns SerialPort, not CommPort, and there is no getPortIdentifiers,
 * getPortType, getCurrentOwner or ownership listener.
 */
public class CommPortIdentifier {

	private static final CommPortIdentifier[] PORTS = new CommPortIdentifier[8];

	static {
		for (int i = 0; i < PORTS.length; i++) {
			PORTS[i] = new CommPortIdentifier(i + 1);
		}
	}

	private final int number;
	private String owner;

	private CommPortIdentifier(int number) {
		this.number = number;
	}

	public static CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException {
		for (CommPortIdentifier port : PORTS) {
			if (port.getName().equalsIgnoreCase(portName)) {
				return port;
			}
		}
		throw new NoSuchPortException(portName);
	}

	public String getName() {
		return "COM" + number;
	}

	/**
	 * Waits up to timeout ms for another owner to close the port, then connects to the port's TCP
	 * address. Returns null when the connection cannot be made.
	 */
	public synchronized SerialPort open(String appName, int timeout) throws PortInUseException {
		long deadline = System.currentTimeMillis() + timeout;
		while (owner != null) {
			long left = deadline - System.currentTimeMillis();
			if (left <= 0) {
				throw new PortInUseException(owner);
			}
			try {
				wait(left);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new PortInUseException(owner);
			}
		}
		Socket socket = new Socket();
		try {
			int port = Integer.getInteger("cs.serial.basePort", 4800) + number;
			socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), Math.max(timeout, 0));
			SerialPort serialPort = new SerialPort(this, socket);
			owner = appName;
			return serialPort;
		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			return null;
		}
	}

	synchronized void release() {
		owner = null;
		notifyAll();
	}
}
