/*
 * Drives the TestDialog window end to end against a loopback server whose port is passed through
 * the cs.usb.port system property. echo acts as the device: it records each frame's payload and
 * answers with that payload after '>'. The test clicks the buttons, checks the resulting texts and
 * recorded payloads, then disposes the window and waits for echo to reach end of stream.
 */
package com.cs.cscomm;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Frame;
import java.io.DataInputStream;
import java.io.EOFException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class TestDialogTest {

	/** frames received by the loopback USB device, which answers each one with its payload */
	final List<String> payloads = new ArrayList<>();
	/**
	 * Written by the echo thread and polled by the test thread, hence volatile.
	 */
	volatile boolean disconnected;

	@Test
	public void windowOpensTheUsbDeviceSendsBytesAndRunsTheTestCommands() throws Exception {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		System.setProperty("cs.usb.port", String.valueOf(server.getLocalPort()));
		new Thread(() -> echo(server)).start();
		TestDialog.main(null);
		TestDialog dialog = null;
		// Polls up to 100 times at 50 ms, about 5 s, for a showing TestDialog frame.
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(50);
			for (Frame f : Frame.getFrames())
				if (f instanceof TestDialog && f.isShowing())
					dialog = (TestDialog) f;
		}
		assertNotNull(dialog);
		Component[] c = dialog.getContentPane().getComponents();
		// invokeAndWait runs the clicks on the event thread and returns only after they finish, so
		// the texts read next are already set.
		SwingUtilities.invokeAndWait(() -> {
			find(c, "Initialize").doClick();
			((JTextField) c[2]).setText("HELLO");
			find(c, "Send").doClick();
		});
		assertEquals("device initialized", ((JLabel) c[5]).getText());
		assertEquals("48 45 4C 4C 4F ", ((JTextField) c[6]).getText());
		SwingUtilities.invokeAndWait(() -> find(c, "Test Commands").doClick());
		// Locked because echo appends from its own thread.
		synchronized (payloads) {
			assertTrue(payloads.contains("A"));	// device information
			assertTrue(payloads.contains("C"));	// channel count
		}
		SwingUtilities.invokeAndWait(dialog::dispose);
		server.close();
		// Waits up to about 2 s; closing the server socket stops new connections only, so
		// disconnected depends on the accepted connection ending.
		for (int i = 0; i < 40 && !disconnected; i++)
			Thread.sleep(50);
		assertTrue(disconnected);
	}

	static AbstractButton find(Component[] c, String text) {
		for (Component b : c)
			if (b instanceof AbstractButton && text.equals(((AbstractButton) b).getText()))
				return (AbstractButton) b;
		throw new AssertionError(text);
	}

	/** frame: address, length of the whole frame, payload, checksum, 0; the answer carries '>' before the payload */
	void echo(ServerSocket server) {
		try (Socket s = server.accept()) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				int address = in.readUnsignedByte();
				// The second byte is the whole frame's length, so a 5-byte frame for payload "A"
				// leaves slots 0 and 1 empty and fills 2..4.
				byte[] f = new byte[in.readUnsignedByte()];
				in.readFully(f, 2, f.length - 2);
				synchronized (payloads) {
					payloads.add(new String(f, 2, f.length - 4, "ISO-8859-1"));
				}
				// The reply is one byte longer to fit '>', so a 5-byte request gets a 6-byte
				// reply.
				byte[] r = new byte[f.length + 1];
				r[0] = (byte) address;
				r[1] = (byte) r.length;
				r[2] = '>';
				System.arraycopy(f, 2, r, 3, f.length - 4);
				int sum = 0;
				for (int i = 0; i < r.length - 2; i++)
					sum += r[i];
				// The checksum negates the byte sum before it, so address through checksum sums to
				// 0 modulo 256, and the last byte stays 0.
				r[r.length - 2] = (byte) -sum;
				s.getOutputStream().write(r);
			}
		} catch (EOFException e) {
			disconnected = true;
		} catch (Exception e) {
		}
	}
}
