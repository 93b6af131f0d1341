/*
 * Runs AHLBorn against a local socket server. Each test opens a fresh record database in a
 * temporary folder and assigns server, and after each test the logger's port and that server are
 * closed. The tests cover finding the logger and its channels, the device time and the sample-rate
 * setting, and reading a stored dump into record files, including a dump that never sends its end
 * byte.
 */
package com.cs.cscomm;

import static org.junit.Assert.*;

import com.cs.database.CSMDF;
import com.cs.database.NProtocolHeader;
import com.cs.device.Device;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AHLBornTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ServerSocket server;
	AHLBorn logger = new AHLBorn(5);
	CSMDF db;

	@Before
	public void openDatabase() {
		db = new CSMDF();
		assertTrue(db.openDatabase(new File(tmp.getRoot(), "db").getPath()));
	}

	@After
	public void close() throws Exception {
		// Each test must have assigned server before this runs.
		logger.closePort("");
		server.close();
	}

	@Test
	public void findsLoggerWithItsChannelsTimeAndSampleRate() throws Exception {
		server = FA300Test.line("CS2390", 5);
		Device dev = logger.autoDiscoverDevice(new ArrayList<Device>()).get(0);
		assertEquals(0, logger.refreshChannelInformation(dev));
		assertEquals(4, dev.getChannelCount());
		assertEquals("\u00BAC", dev.getMeasurementUnit(1));
		assertEquals("%", dev.getMeasurementUnit(2));
		// a flow in m³/h gets a consumption channel after it
		assertEquals("m\u00B3/h", dev.getMeasurementUnit(3));
		assertEquals("m\u00B3", dev.getMeasurementUnit(4));
		assertEquals(22, dev.getMeasurementValue(1), 3.1);
		Timestamp time = logger.getDeviceTime();
		assertEquals(System.currentTimeMillis(), time.getTime(), 3000);
		// A rate of 20 is accepted and read back, 6000 is refused with -255, and the last call
		// sets 10 again.
		assertEquals(0, logger.configDevice(AHLBorn.PARAMETER_SAMPLE_RATE, "000020"));
		assertEquals(20, logger.getSampleRate());
		assertEquals(-255, logger.configDevice(AHLBorn.PARAMETER_SAMPLE_RATE, "006000"));
		assertEquals(0, logger.configDevice(AHLBorn.PARAMETER_SAMPLE_RATE, "000010"));
	}

	@Test
	public void readsStoredRecordsIntoARecordFile() throws Exception {
		server = FA300Test.line("CS2390", 5);
		ArrayList<NProtocolHeader> read = logger.readCS2390LoggedData(new Device(), db);
		assertEquals(1, read.size());
		ArrayList<NProtocolHeader> listed = db.getProtocolHeaderList();
		assertEquals(1, listed.size());
		NProtocolHeader ph = listed.get(0);
		assertEquals(read.get(0).Pref, ph.Pref);
		assertTrue(ph.getDescription().startsWith("CS2390 4CH"));
		assertEquals(4, ph.NumOfChannels);
		assertTrue(ph.NumOfSamples >= 30);
		assertEquals(10, ph.SampleRate);
	}

	@Test
	public void dumpWithoutEndByteEndsAfterTheHandlersTimeout() throws Exception {
		// This is an ephemeral loopback port. The base port is set five below it, the same 5 the
		// logger was constructed with, so the logger's connection reaches this server.
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		System.setProperty("cs.serial.basePort", String.valueOf(server.getLocalPort() - 5));
		new Thread(() -> {
			try (Socket s = server.accept()) {
				// The server takes the 3-byte request, sends two records with no end byte, then
				// blocks reading until the logger closes the socket, so only the logger's own
				// timeout can end the dump.
				s.getInputStream().read(new byte[3]);
				s.getOutputStream().write(("MEMORY 2 RECORDS\r\nDATE      01.02.24\r\n12:00:00 00:    20.0 C  T\r\n"
						+ "12:00:10 00:    21.0 C  T\r\n").getBytes(StandardCharsets.ISO_8859_1));
				s.getInputStream().read();
			} catch (Exception e) {
			}
		}).start();
		long start = System.currentTimeMillis();
		ArrayList<NProtocolHeader> read = logger.readCS2390LoggedData(new Device(), db);
		assertTrue(System.currentTimeMillis() - start < 4000);
		assertEquals(1, read.size());
		NProtocolHeader ph = db.getProtocolHeaderList().get(0);
		assertEquals(2, ph.NumOfSamples);
		// DATE 01.02.24 reads as day, month and year, giving 1 February 2024 at the first record's
		// 12:00:00, checked to within a second.
		assertEquals(Timestamp.valueOf("2024-02-01 12:00:00").getTime(), ph.StartTime, 999);
		// rising readings still set the channel's minimum
		assertEquals(20.0, CSMDF.findChannelHeaders(ph.Pref).get(0).Min, 0);
		assertEquals(21.0, CSMDF.findChannelHeaders(ph.Pref).get(0).Max, 0);
	}
}
