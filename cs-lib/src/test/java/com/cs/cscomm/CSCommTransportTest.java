package com.cs.cscomm;

import static org.junit.Assert.*;

import com.cs.cscomm.structs.CSCOMM_ALARM_SETTINGS;
import com.cs.cscomm.structs.CSCOMM_DEVICE_MESSAGE;
import com.cs.database.CSMDF;
import com.cs.database.NMeasurementRecordLine;
import com.cs.database.NProtocolHeader;
import com.cs.device.Device;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.InstrumentStandIn;

/** The CSComm family through its transports against the instrument stand-in. */
public class CSCommTransportTest {

	/** The stand-in's ports for all transport tests (the discovery settings are read once per run). */
	public static InstrumentStandIn startStandIn() throws Exception {
		// These are set before start() so the server and the transports under test use the same
		// ports, and a restart calls this again with the same values.
		System.setProperty("cs.tcp.port", "20502");
		System.setProperty("cs.tcp.gateway.port", "20503");
		System.setProperty("cs.usb.port", "20790");
		System.setProperty("cs.serial.basePort", "20800");
		System.setProperty("cs.discovery.port", "20880");
		System.setProperty("cs.discovery.address", "127.0.0.1");
		return InstrumentStandIn.start();
	}

	static InstrumentStandIn standIn;
	CSTCP_IP tcp = new CSTCP_IP();
	Device dev;

	@BeforeClass
	public static void start() throws Exception {
		standIn = startStandIn();
	}

	@AfterClass
	public static void stop() {
		standIn.stop();
	}

	@Before
	public void detect() {
		dev = tcp.detectDeviceByInputIdAddress("127.0.0.1").get(0);
	}

	@After
	public void close() {
		// This is reset here so that a test which splits replies leaves whole replies for the next
		// test.
		standIn.splitReplies = false;
		tcp.closePort("");
	}

	@Test
	public void findsDevicesOverUdpTcpBusAndUsb() {
		ArrayList<IPort> found = new DiscoverDevicesViaBroadcast("csbus").getIPortInfoList();
		// Discovery lists device numbers 35 and then 4 in that order, and the address keeps
		// InetAddress's leading slash.
		assertEquals(Arrays.asList(35, 4), Arrays.asList(found.get(0).getDeviceNumber(), found.get(1).getDeviceNumber()));
		assertEquals("/127.0.0.1", found.get(0).getIpAddr());
		assertEquals("Valid", dev.getDetectStatus());
		assertEquals("01234567", dev.getUUID());

		TCP_IP_RS485 gateway = new TCP_IP_RS485();
		ArrayList<Device> onGateway = gateway.autoDiscoverDevice(new ArrayList<Device>());
		gateway.closePort("");
		assertEquals("2", onGateway.get(1).getAddress());
		assertEquals("23456789", onGateway.get(1).getUUID());

		CSBus bus = new CSBus(1);
		ArrayList<Device> onBus = bus.autoDiscoverDevice(new ArrayList<Device>());
		bus.closePort("");
		assertEquals(2, onBus.size());

		USBDS300 usb = new USBDS300();
		Device usbDev = usb.autoDiscoverDevice(new ArrayList<Device>()).get(0);
		assertEquals(0, usb.getDeviceInformation(usbDev));
		usb.closePort("");
		assertEquals(4196, usbDev.getIdentification());
	}

	@Test
	public void readsChannelsAndLiveValues() {
		assertEquals(0, tcp.refreshChannelInformation(dev));
		assertEquals(3, dev.getChannelCount());
		assertEquals("Humidity", dev.getChannel(2).getDescription());
		assertEquals(0, tcp.retrieveAllMeasurementValues(dev));
		assertEquals(60.0, dev.getMeasurementValue(2), 10.0);
		assertEquals(0, tcp.retrieveMeasurementValueASCII(dev, 1));
		assertEquals(20.0, dev.getMeasurementValue(1), 2.0);
	}

	@Test
	public void writesSettingsAndReadsThemBack() {
		// texts go out one byte a character and come back the same
		assertEquals(0, tcp.setChannelDescription(dev, 3, "Inlet °C"));
		assertEquals("Inlet °C", tcp.getChannelDescription(dev, 3));
		assertEquals(0, tcp.setChannelCustomUnit(dev, 1, "l/min"));
		assertEquals("l/min", tcp.getChannelCustomUnit(dev, 1));
		assertEquals(0, tcp.setChannelCustomUnit(dev, 2, "m³/h"));
		assertEquals("m³/h", tcp.getChannelCustomUnit(dev, 2));

		Calendar set = Calendar.getInstance();
		set.set(2023, Calendar.MAY, 6, 7, 8, 9);
		Calendar got = Calendar.getInstance();
		assertEquals(0, tcp.setDeviceTime(dev, set));
		assertEquals(0, tcp.getDeviceTime(dev, got));
		// set() leaves the current milliseconds in place, so the two times are compared in whole
		// 10-second units rather than exactly.
		assertEquals(set.getTimeInMillis() / 10000, got.getTimeInMillis() / 10000);

		// the set point goes out in the byte order the get reads, and the get hands it back
		CSCOMM_ALARM_SETTINGS alarm = new CSCOMM_ALARM_SETTINGS();
		assertEquals(0, tcp.setLoggerProtocolAlarmSetting(dev, 1, 2, 12.75, 1));
		assertEquals(0, tcp.getLoggerProtocolAlarmSetting(dev, (short) 1, 1, alarm));
		// 12.75 is exact in binary floating point, so a delta of 0 checks that the value survives
		// the round trip unchanged.
		assertEquals(12.75, alarm.SetPoint, 0);
		assertEquals(2, alarm.LogicalChannelNum);
	}

	@Test
	public void talksAgainAfterTheInstrumentDroppedTheConnection() throws Exception {
		assertEquals(0, tcp.getLoggerStatus(dev));
		// Restarting drops the open connection, and reassigning standIn lets stop() after the
		// class stop the new server.
		standIn.stop();
		standIn = startStandIn();
		int reply = -1;
		// Up to three tries are allowed, since a try on the dropped connection may fail before the
		// port reconnects.
		for (int i = 0; i < 3 && reply != 0; i++)
			reply = tcp.getLoggerStatus(dev);
		assertEquals(0, reply);
	}

	@Test
	public void readsLoggerIntoDatabaseAndContinuesADownload() throws Exception {
		CSMDF db = new CSMDF();
		assertTrue(db.openDatabase(Files.createTempDirectory("cslogger").toString()));
		dev.setName("Logger");
		assertEquals(0, tcp.getLoggerStatus(dev));

		ArrayList<NProtocolHeader> read = tcp.readLoggedData(dev, db);
		assertEquals(2, read.size());
		assertTrue(tcp.readLoggedDataSuccessful(dev));
		NProtocolHeader first = read.get(0);
		assertEquals("4567_Compressor room", first.getDescription());
		assertEquals(120, first.NumOfSamples);
		ArrayList<NMeasurementRecordLine> lines = db.queryMeasurementRecord(first.Pref, null, -1, -1);
		assertEquals(120, lines.size());
		assertEquals(20.0, lines.get(0).Values[0], 2.0);

		// a serial number below 10,000,000 is zero-padded in the UUID and still continues the file;
		// a file that holds the first 60 samples gets the other 60 appended
		File file = CSMDF.findRecordFile(first.Pref);
		try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(file, "rw")) {
			// Cuts the last 60 records off the file, each 4 bytes plus 8 per channel; with three
			// channels that is 60 × 28 = 1680 bytes.
			raf.setLength(raf.length() - 60L * (4 + 8 * first.NumOfChannels));
		}
		NProtocolHeader earlier = db.readProtocolHeader(file);
		earlier.NumOfSamples = 60;
		// The 60th sample lies 59 intervals after the first, an interval being SampleRate ×
		// SampleRateFactor.
		earlier.StopTime = earlier.StartTime + 59L * earlier.SampleRate * earlier.SampleRateFactor;
		assertEquals(0, db.updateProtocolHeader(earlier, file));
		// Continues the shortened file, which afterwards holds 120 lines again with IDs running up
		// to 119.
		assertNotNull(tcp.readLoggedData(dev, db, 1, file, false));
		lines = db.queryMeasurementRecord(first.Pref, null, -1, -1);
		assertEquals(120, lines.size());
		assertEquals(119, lines.get(119).ID);
	}

	@Test
	public void writesTwoDeviceFilesAndReadsThemBack() {
		byte[] content = new byte[600];
		for (int i = 0; i < content.length; i++) {
			// A repeating byte pattern of i × 7 cut to a byte makes misplaced or dropped bytes
			// show in the comparison; index 37, for example, holds 259 & 0xFF = 3.
			content[i] = (byte) (i * 7);
		}
		byte[] second = "second file".getBytes();
		assertEquals(0, tcp.writeFileToDevice(dev, "alpha.cfg", content));
		assertEquals(0, tcp.writeFileToDevice(dev, "beta.txt", second));
		ByteBuffer back = tcp.readFileFromDevice(dev, 1);
		// The buffer's position marks how much was read, so only the bytes up to it are compared.
		// Files are numbered from 1 in the order they were written.
		assertArrayEquals(content, Arrays.copyOf(back.array(), back.position()));
		back = tcp.readFileFromDevice(dev, 2);
		assertArrayEquals(second, Arrays.copyOf(back.array(), back.position()));
		assertEquals("alpha.cfg", tcp.file_GetFileName(dev, 1));
		assertEquals("beta.txt", tcp.file_GetFileName(dev, 2));
	}

	@Test
	public void reportsTheDeviceErrorFrame() {
		byte[] response = new byte[512];
		// A log header index the device rejects and an unknown command each come back through
		// sendCommand as the device's error code.
		assertEquals(CSCOMM_DEVICE_MESSAGE.RC_LOG_INVALID_PROTOCOL_HEADER_INDEX, tcp.sendCommand(dev, new byte[] { 'L', 'G', 8, 9, 0 }, response));
		assertEquals(CSCOMM_DEVICE_MESSAGE.RC_INVALID_CMD, tcp.sendCommand(dev, new byte[] { 'Q', 'Q', 1 }, response));
	}

	@Test
	public void reportsAChecksumErrorOfTheRequest() {
		CSTCP_IP corrupting = new CSTCP_IP() {
			@Override
			protected byte[] packPacket(Device d, byte[] data) {
				byte[] packet = super.packPacket(d, data);
				// Bumps the checksum byte, which sits second to last before the closing zero, so
				// the instrument rejects the request.
				packet[packet.length - 2]++;
				return packet;
			}
		};
		assertEquals(CSComm.COMM_SEND_CHECKSUM_ERROR, corrupting.getDeviceInformation(dev));
		// This instance opened its own connection, which close() after the test does not reach.
		corrupting.closePort("");
	}

	@Test
	public void joinsARepliesPieces() {
		standIn.splitReplies = true;
		byte[] response = new byte[512];
		// With replies split into pieces, the whole 12-byte payload, Temperature with its
		// terminating zero, is still returned as one length.
		assertEquals("Temperature\0".length(), tcp.sendCommand(dev, new byte[] { 'X', 'C', 0, 1 }, response));
		assertEquals("Temperature", tcp.getChannelDescription(dev, 1));

		CSBus bus = new CSBus(1);
		Device onBus = bus.autoDiscoverDevice(new ArrayList<Device>()).get(1);
		assertEquals("Humidity", bus.getChannelDescription(onBus, 2));
		bus.closePort("");
	}
}
