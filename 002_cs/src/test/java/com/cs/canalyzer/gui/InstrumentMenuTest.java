package com.cs.canalyzer.gui;

import static org.junit.Assert.*;

import com.cs.cscomm.CSComm;
import com.cs.cscomm310.CSCOMMExtend;
import com.cs.database.CSMDF;
import com.cs.device.Device;

import java.nio.file.Files;
import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.InstrumentStandIn;

/** What the instrument menu does once connected, against the instrument stand-in. */
public class InstrumentMenuTest {

	static InstrumentStandIn standIn;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("cs.tcp.port", "20502");
		System.setProperty("cs.tcp.gateway.port", "20503");
		System.setProperty("cs.usb.port", "20790");
		standIn = InstrumentStandIn.start();
	}

	@AfterClass
	public static void stop() {
		standIn.stop();
	}

	static CSMDF database() throws Exception {
		CSMDF db = new CSMDF();
		assertTrue(db.openDatabase(Files.createTempDirectory("menu").toString()));
		return db;
	}

	@Test
	public void readsEachFamilysLoggerOverItsTransportIntoTheDatabase() throws Exception {
		CSComm classic = InstrumentMenu.createTransport(0, false, 1);
		Device logger = InstrumentMenu.findDevices(classic, 0, "127.0.0.1").get(0);
		logger.setName("Logger");
		CSMDF db = database();
		assertEquals(2, InstrumentMenu.readProtocols(classic, logger, db, null, null));
		classic.closePort("");

		CSComm usb = InstrumentMenu.createTransport(3, true, 1);
		Device onUsb = InstrumentMenu.findDevices(usb, 3, null).get(0);
		assertEquals(2, InstrumentMenu.readFiles((CSCOMMExtend) usb, onUsb, db, null, null));
		usb.closePort("");
		assertEquals(4, db.getProtocolHeaderList().size());
	}

	@Test
	public void readsOnlyTheChosenPeriod() throws Exception {
		CSComm classic = InstrumentMenu.createTransport(0, false, 1);
		Device logger = InstrumentMenu.findDevices(classic, 0, "127.0.0.1").get(0);
		logger.setName("Logger");
		CSMDF db = database();
		// the first protocol samples every minute from two days ago; the period takes 30 minutes of it
		Calendar from = Calendar.getInstance();
		from.add(Calendar.DAY_OF_MONTH, -2);
		from.set(Calendar.SECOND, 0);
		from.add(Calendar.MINUTE, 30);
		Calendar to = (Calendar) from.clone();
		to.add(Calendar.MINUTE, 30);
		assertTrue(InstrumentMenu.readProtocols(classic, logger, db, from, to) >= 1);
		classic.closePort("");
		boolean period = false;
		for (com.cs.database.NProtocolHeader h : db.getProtocolHeaderList()) {
			period |= h.NumOfSamples >= 30 && h.NumOfSamples <= 32;
		}
		assertTrue(period);
	}
}
