/*
 * Checks FlowProcessor against the server socket that FA300Test.line opens for port 4. A refresh
 * of channel information fills in the Device's identity, software version, channel count and
 * units, and repeated retrieveMeasurementValue calls show the median and one-poll-late behaviour.
 * The processor's port and the server are closed in finally, so a failed assertion leaves neither
 * open.
 */
package com.cs.cscomm;

import static org.junit.Assert.*;

import com.cs.device.Device;

import java.net.ServerSocket;

import org.junit.Test;

public class FlowProcessorTest {

	@Test
	public void findsTheDevicesChannelsAndShowsTheMedianOfItsReadings() throws Exception {
		ServerSocket server = FA300Test.line("FLOW", 4);
		FlowProcessor fp = new FlowProcessor(4);
		try {
			Device dev = new Device();
			dev.setAddress(String.valueOf(FlowProcessor.START_ADDRESS));
			assertEquals(0, fp.refreshChannelInformation(dev));
			assertEquals("21050001", dev.getUUID());
			assertEquals("1.12", dev.getSoftwareVersion());
			assertEquals(3, dev.getChannelCount());
			assertEquals("m\u00B3/h", dev.getMeasurementUnit(1));
			assertEquals("\u00B0C", dev.getMeasurementUnit(3));
			// the first reading counts as 0 in the median of three, the second one is shown
			assertEquals(0, dev.getMeasurementValue(1), 0);
			assertEquals(0, fp.retrieveMeasurementValue(dev, 1));
			assertEquals(0, fp.retrieveMeasurementValue(dev, 1));
			// Expects about 8 times the factor 7.97, with a tolerance of 2.1 on that 8.
			assertEquals(8 * 7.97, dev.getMeasurementValue(1), 2.1 * 7.97);
			// a consumption reading is shown one poll late
			assertEquals(0, fp.retrieveMeasurementValue(dev, 2));
			assertEquals("m\u00B3", dev.getMeasurementUnit(2));
			assertTrue(dev.getMeasurementValue(2) >= 0);
		} finally {
			fp.closePort("");
			server.close();
		}
	}
}
