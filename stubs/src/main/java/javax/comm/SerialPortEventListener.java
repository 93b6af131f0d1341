/*
 * Stand-in for javax.comm.SerialPortEventListener of the Java Communications API.
 */
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {

	void serialEvent(SerialPortEvent event);
}
