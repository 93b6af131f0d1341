package com.cs.cscomm;

import static org.junit.Assert.*;

import com.cs.device.Device;

import java.net.ServerSocket;

import org.junit.Test;

public class VA300Test {

	@Test
	public void readsFlowValuesAndFollowsAUnitSettingWrittenToTheSensor() throws Exception {
		FA300.RESET_INTERVAL = 0;
		ServerSocket server = FA300Test.line("VA300", 3);
		VA300 va = new VA300(3);
		try {
			Device dev = va.autoDiscoverDevice(new java.util.ArrayList<Device>()).get(0);
			assertEquals("VA300", dev.getName());
			assertEquals(0, va.refreshChannelInformation(dev));
			assertEquals("m/s", dev.getMeasurementUnit(1));
			assertEquals("m\u00B3/h", dev.getMeasurementUnit(2));
			assertEquals("m\u00B3", dev.getMeasurementUnit(3));
			for (int ch = 1; ch <= 3; ch++)
				assertEquals(0, va.retrieveMeasurementValue(dev, ch));
			assertEquals(8, dev.getMeasurementValue(1), 2.1);
			// volume flow of the 53.1 mm pipe: velocity * area * 3600
			assertEquals(dev.getMeasurementValue(1) * 7.97, dev.getMeasurementValue(2), 2);

			// the unit setting written to the EEPROM is read back and used by the next refresh
			byte[] control = new byte[1];
			assertEquals(0, va.writeEEPROM(new byte[] { VA300.UNIT_L_MIN }, VA300.EEPROM_CONTROL, 1));
			assertEquals(0, va.readEEPROM(VA300.EEPROM_CONTROL, control, 1));
			assertEquals(VA300.UNIT_L_MIN, control[0]);
			assertEquals(0, va.refreshChannelInformation(dev));
			assertEquals("l/min", dev.getMeasurementUnit(2));
			assertEquals("l", dev.getMeasurementUnit(3));
			assertEquals(0, va.retrieveMeasurementValue(dev, 2));
			assertEquals(8 * 7.97 * 1000 / 60, dev.getMeasurementValue(2), 2.1 * 7.97 * 1000 / 60);
			// the counter in litres, then in m³ again: a counter that went down is shown once it holds
			for (int i = 0; i < 2; i++)
				assertEquals(0, va.retrieveMeasurementValue(dev, 3));
			assertTrue(dev.getMeasurementValue(3) > 1000000);
			assertEquals(0, va.writeEEPROM(new byte[] { 0 }, VA300.EEPROM_CONTROL, 1));
			for (int i = 0; i < 2; i++)
				assertEquals(0, va.retrieveMeasurementValue(dev, 3));
			assertEquals(1520, dev.getMeasurementValue(3), 100);
		} finally {
			va.closePort("");
			server.close();
		}
	}
}
