/*
 * Stand-in for javax.comm.PortInUseException of the Java Communications API: thrown by
 * CommPortIdentifier.open when another owner in this JVM keeps the port past the timeout.
 */
package javax.comm;

public class PortInUseException extends Exception {

	/**
	 * Unlike javax.comm, no public currentOwner field is set.
	 */
	public PortInUseException(String currentOwner) {
		super("Port currently owned by " + currentOwner);
	}
}
