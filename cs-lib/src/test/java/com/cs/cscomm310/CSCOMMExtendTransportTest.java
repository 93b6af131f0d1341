package com.cs.cscomm310;

import static org.junit.Assert.*;

import com.cs.cscomm.CSCommTransportTest;
import com.cs.cscomm.structs.CSCOMM_DEVICE_MESSAGE;
import com.cs.cscomm.structs.CSCOMM_LOGGER_FILE_INFO_DS310;
import com.cs.cscomm.structs.CSCOMM_LOGGER_HEADER_SETTING;
import com.cs.cscomm.structs.CSCOMM_LOGGER_STATUS;
import com.cs.cscomm.structs.CSCOMM_S331_ALARM_SETTING;
import com.cs.database.CSMDF;
import com.cs.database.NMeasurementRecordLine;
import com.cs.database.NProtocolHeader;
import com.cs.device.Device;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.InstrumentStandIn;

/** The CSCOMMExtend family through its transports against the instrument stand-in. */
public class CSCOMMExtendTransportTest {

	/**
	 * Shared by all tests; the only setting a test changes is splitReplies, which close resets.
	 */
	static InstrumentStandIn standIn;
	/**
	 * JUnit makes a new test instance per method, so each test has its own transport.
	 */
	CSEthernet310 eth = new CSEthernet310();
	Device dev;

	@BeforeClass
	public static void start() throws Exception {
		standIn = CSCommTransportTest.startStandIn();
	}

	@AfterClass
	public static void stop() {
		standIn.stop();
	}

	@Before
	public void detect() {
		// get(0) throws if no device answers, which fails every test at setup.
		dev = eth.detectDeviceByInputIdAddress("127.0.0.1").get(0);
	}

	@After
	public void close() {
		standIn.splitReplies = false;
		eth.closePort("");
	}

	@Test
	public void findsDevicesOverTcpGatewayBusAndUsb() {
		assertEquals("1", dev.getAddress());
		assertEquals("01234567", dev.getUUID());

		// the discovery reply arrives in two reads; the count of received bytes must stay the data's
		standIn.splitReplies = true;
		CSEthernetToCSBus gateway = new CSEthernetToCSBus();
		gateway.SOCKET_SO_TIME_OUT = 1000;
		ArrayList<Device> onGateway = gateway.detectDeviceByInputIdAddress("127.0.0.1");
		gateway.closePort("");
		// Both devices must be found even though the reply came in two parts.
		assertEquals(2, onGateway.size());
		standIn.splitReplies = false;

		CSBus310 bus = new CSBus310(1, 115200);
		// Address 2 answers with a UUID different from the Ethernet device's.
		Device onBus = bus.detectDeviceByDeviceAddress("2");
		bus.closePort("");
		assertEquals("23456789", onBus.getUUID());

		CSUSB310 usb = new CSUSB310();
		Device usbDev = usb.autoDiscoverDevice(new ArrayList<Device>()).get(0);
		usb.closePort("");
		assertEquals("1", usbDev.getAddress());
	}

	@Test
	public void readsChannelsAndLiveValues() {
		assertEquals(0, eth.refreshChannelInformation(dev));
		assertEquals(3, dev.getMaxChannelCount());
		assertEquals("4&1&2&2:Humidity", dev.getChannel(2).getDescription());
		assertEquals(0, eth.retrieveAllMeasurementValues(dev));
		assertEquals(20.0, dev.getMeasurementValue(1), 2.0);
		assertEquals(0, dev.getChannel(3).getMeasurementValueStatus());
	}

	@Test
	public void writesSettingsInLongFramesAndReadsThemBack() {
		Calendar set = Calendar.getInstance();
		set.set(2024, Calendar.FEBRUARY, 3, 4, 5, 6);
		Calendar got = Calendar.getInstance();
		assertTrue(eth.setDeviceTime(dev, set) > 0);
		assertTrue(eth.getDeviceTime(dev, got) > 0);
		// Dividing by 10000 compares the times in 10-second steps, so a few seconds of difference
		// inside one step still pass; times on either side of a step boundary would not.
		assertEquals(set.getTimeInMillis() / 10000, got.getTimeInMillis() / 10000);

		// 14 alarms make a request and a reply longer than one frame
		List<CSCOMM_S331_ALARM_SETTING> alarms = new ArrayList<>();
		// Thresholds run from 10 to 23, so the entry at index 13 reads back as 23.
		for (int i = 0; i < 14; i++) {
			CSCOMM_S331_ALARM_SETTING a = new CSCOMM_S331_ALARM_SETTING();
			a.Threshold = 10 + i;
			a.Lcn = 1;
			alarms.add(a);
		}
		assertEquals(0, eth.setS331AlarmSettings(dev, alarms));
		assertEquals(23.0, eth.getS331AlarmSettings(dev, 0, 14).get(13).Threshold, 0);

		// the protocol settings given are the ones sent
		CSCOMM_LOGGER_HEADER_SETTING header = new CSCOMM_LOGGER_HEADER_SETTING();
		header.ChannelSetting = 0x00030003;
		header.SampleRate = 30;
		assertEquals(0, eth.setLoggerProtocolHeaderSetting(dev, header));
		// Each call gets a new 2-byte buffer, and the sample rate and channel count must match
		// what was written.
		assertEquals(30, eth.getLoggerSettingNew(dev, new byte[2]).sampleRate);
		assertEquals(2, eth.getLoggerSettingNew(dev, new byte[2]).numberOfChannel);
	}

	@Test
	public void runsTheLoggerAndReadsItsFilesIntoTheDatabase() throws Exception {
		CSMDF db = new CSMDF();
		assertTrue(db.openDatabase(Files.createTempDirectory("cslogger310").toString()));
		// This count sets how many file entries are listed, and it is compared again after the
		// logger run adds one header.
		int count = eth.getLoggerNumberOfProtocolHeader(dev);
		CSCOMM_LOGGER_FILE_INFO_DS310 info = eth.getLoggerFileList(dev, count, 0).get(0);
		String name = new String(info.fileName).trim();
		assertEquals("LOG00001.CSD", name);

		// nanoTime keeps the target name unique within the database folder.
		String target = "read-" + System.nanoTime() + ".csd";
		// The size passed is 3586 plus 918 per channel; for example, 3 channels give 6340.
		assertTrue(eth.readLoggerCSDFileHeader(dev, name, db.getDatabaseDirectory(), 1, 3586 + 918 * info.numOfChannel, target, db) > 0);
		assertTrue(eth.readSingleLoggerCSDSample(db, dev, target, db.getDatabaseDirectory(), 1, info) > 0);
		NProtocolHeader read = db.readProtocolHeader(new File(db.getDatabaseDirectory() + target));
		assertEquals("Compressor room", read.getDescription());
		assertEquals(120, read.NumOfSamples);
		ArrayList<NMeasurementRecordLine> lines = db.queryMeasurementRecord(read.Pref, null, -1, -1);
		assertEquals(120, lines.size());
		assertEquals(20.0, lines.get(5).Values[0], 2.0);

		CSCOMM_LOGGER_STATUS status = new CSCOMM_LOGGER_STATUS();
		// startLogger must return a positive value, while stopLogger needs only a non-negative
		// one.
		assertTrue(eth.startLogger(dev) > 0);
		eth.getLoggerStatus(dev, status);
		assertTrue(status.LOG_STATE_RUN);
		assertTrue(eth.stopLogger(dev) >= 0);
		assertEquals(count + 1, eth.getLoggerNumberOfProtocolHeader(dev));
	}

	@Test
	public void transfersTheConfigurationFileAndFirmware() {
		byte[] config = new byte[500];
		// A repeating 0..90 pattern over 500 bytes, so a shifted or lost chunk fails the array
		// comparison.
		for (int i = 0; i < config.length; i++) {
			config[i] = (byte) (i % 91);
		}
		assertEquals(0, eth.setConfigFile(dev, config));
		assertEquals(500, eth.getConfigFileSize(dev));
		assertArrayEquals(config, eth.getConfigFile(dev, 500));

		// Sends 200 zero bytes in one chunk from offset 0, after which the progress must read 100.
		assertTrue(eth.startTransferUpgradeFile(dev, 200) >= 0);
		assertTrue(eth.transferUpgradeFile(dev, 0, 200, new byte[200]) >= 0);
		assertTrue(eth.transferUpgradeFileFinished(dev, 1) >= 0);
		assertEquals(100, eth.readUpgradeProgress(dev));
	}

	@Test
	public void reportsTheDeviceErrorFrame() {
		// Opening an unknown file returns the code from the device's error frame.
		assertEquals(CSCOMM_DEVICE_MESSAGE.RC_FS_NOT_EXIST, eth.readLoggerOpenFile(dev, "NONE.CSD", 1));
	}
}
