/*
 * Stand-in for javax.comm.SerialPortEvent of the Java Communications API. The loopback serial port
 * only ever fires DATA_AVAILABLE; the other event types exist because listeners switch on them.
 */
package javax.comm;

import java.util.EventObject;

public class SerialPortEvent extends EventObject {

	public static final int DATA_AVAILABLE = 1;
	public static final int OUTPUT_BUFFER_EMPTY = 2;
	public static final int CTS = 3;
	public static final int DSR = 4;
	public static final int RI = 5;
	public static final int CD = 6;
	public static final int OE = 7;
	public static final int PE = 8;
	public static final int FE = 9;
	public static final int BI = 10;

	private final int eventType;

	/**
	 * No old or new value, unlike javax.comm.
	 */
	public SerialPortEvent(SerialPort source, int eventType) {
		super(source);
		this.eventType = eventType;
	}

	public int getEventType() {
		return eventType;
	}
}
