/*
 * Stand-in for javax.comm.NoSuchPortException of the Java Communications API: thrown by
 * CommPortIdentifier.getPortIdentifier for a name that is not one of the serial ports COM1..COM8.
 */
package javax.comm;

public class NoSuchPortException extends Exception {

	public NoSuchPortException(String portName) {
		super("No such port: " + portName);
	}
}
