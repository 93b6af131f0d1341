/*
 * Tests the FA300 driver against a simulated sensor reached over loopback TCP instead of a real
 * serial line. line() opens a server socket and sets the base-port property so that COMn lands on
 * it, and every accepted connection is served by SensorStandIn on its own thread. Each test
 * assigns server before using fa, and close() shuts the port and then the server after every test.
 * The first test covers discovery, reading values and the EEPROM control byte before and after
 * closing. The second serves the VA300 kind and has a helper thread dismiss the resulting dialog.
 */
package com.cs.cscomm;

import static org.junit.Assert.*;

import com.cs.ModalLoop;
import com.cs.device.Device;

import java.awt.Window;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JDialog;

import org.junit.After;
import org.junit.Test;

import standin.SensorStandIn;

public class FA300Test {

	/** Serves serial port COMn as a sensor of the given kind, on a free loopback port. */
	static ServerSocket line(String kind, int n) throws Exception {
		// Port 0 lets the system pick a free port, and binding to loopback keeps it off the
		// network.
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		// The base is the server's port minus n, so base plus n hits the server: a server on 50002
		// with n = 2 gives base 50000.
		System.setProperty("cs.serial.basePort", String.valueOf(server.getLocalPort() - n));
		Thread t = new Thread(() -> {
			try {
				while (true) {
					// accept throws once close() shuts the server, which ends this loop through
					// the catch.
					Socket s = server.accept();
					new Thread(() -> {
						try {
							SensorStandIn.serve(kind, s);
						} catch (Exception e) {
						}
					}).start();
				}
			} catch (Exception e) {
				// server closed
			}
		});
		// Daemon, so a test that fails before close() does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return server;
	}

	ServerSocket server;
	/**
	 * Port number 2 matches the n the tests pass to line().
	 */
	FA300 fa = new FA300(2);

	@After
	public void close() throws Exception {
		fa.closePort("");
		server.close();
	}

	@Test
	public void findsSensorReadsValuesAndRestoresAutoTransmit() throws Exception {
		// The field is static, so the value stays for every later test in the same JVM, VA300Test
		// included.
		FA300.RESET_INTERVAL = 0;
		server = line("FA300", 2);
		Device dev = fa.autoDiscoverDevice(new ArrayList<Device>()).get(0);
		// A second discovery that already knows the device answers null rather than listing it
		// again.
		assertNull(fa.autoDiscoverDevice(new ArrayList<Device>(java.util.List.of(dev))));
		assertEquals(0, fa.refreshChannelInformation(dev));
		assertEquals("35", dev.getSoftwareVersion());
		assertEquals("\u00B0C", dev.getMeasurementUnit(1));
		assertEquals("\u00B0Ctd", dev.getMeasurementUnit(3));
		for (int ch = 1; ch <= 3; ch++)
			assertEquals(0, fa.retrieveMeasurementValue(dev, ch));
		// The delta allows 18.9 to 25.1 °C.
		assertEquals(22, dev.getMeasurementValue(1), 3.1);
		assertEquals(45, dev.getMeasurementValue(2), 10.1);
		assertTrue(dev.getMeasurementValue(3) < dev.getMeasurementValue(1));

		// refreshing switched auto transmit off in the sensor's EEPROM, closing switches it on again
		byte[] control = new byte[1];
		assertEquals(0, fa.readEEPROM(FA300.EEPROM_MUF_CONTROL, control, 1));
		assertEquals(FA300.DEWPOINT_MASK, control[0]);
		// Closing is what writes the master-mode bit back, so the byte must be read again after
		// it.
		fa.closePort("");
		assertEquals(0, fa.readEEPROM(FA300.EEPROM_MUF_CONTROL, control, 1));
		assertEquals(FA300.DEWPOINT_MASK | FA300.MASTER_MODE_MASK, control[0]);
	}

	@Test
	public void wrongDeviceTypeIsRefused() throws Exception {
		assertEquals("Incorrect device type.", ResourceBundle.getBundle("com/cs/Main/eng").getString("Incorrect_device_type."));
		server = line("VA300", 2);
		// Captured here, because inside the lambda currentThread would be the helper thread.
		Thread shower = Thread.currentThread();
		Thread closer = new Thread(() -> {
			// Polls up to 100 times, 50 ms apart, about 5 s. A dialog is disposed only once the
			// test thread sits in its modal loop (see ModalLoop.entered).
			for (int i = 0; i < 100; i++) {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && ModalLoop.entered(shower))
						w.dispose();
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		closer.setDaemon(true);
		closer.start();
		Device dev = new Device();
		assertEquals(-255, fa.refreshChannelInformation(dev));
		// Interrupting ends the helper at its next sleep if it is still polling.
		closer.interrupt();
		assertEquals(FA300.TYPE_VA, fa.type);
	}
}
