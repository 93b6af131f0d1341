/*
 * Drives InstrumentMenu through its menu items and static helpers against an InstrumentStandIn
 * started once for the whole class on fixed local ports. Each test gets a new empty database,
 * which the menu reaches only through a supplier lambda, so a later newDatabase call redirects
 * every following read without rebuilding the menu. Results come back through MESSAGES, the texts
 * of shown message boxes. FILLERS holds code that is handed a shown option pane before it is
 * answered. waitFor and later poll for the asynchronous work the menu does. Each test that
 * connects through the menu clicks Disconnect before it ends.
 */
package com.cs.canalyzer.gui;

import static com.cs.canalyzer.UiTestSupport.FILLERS;
import static com.cs.canalyzer.UiTestSupport.MESSAGES;
import static com.cs.canalyzer.UiTestSupport.find;
import static com.cs.canalyzer.UiTestSupport.later;
import static com.cs.canalyzer.UiTestSupport.waitFor;
import static org.junit.Assert.*;

import com.cs.canalyzer.UiTestSupport;
import com.cs.canalyzer.gui.dialog.settings.SelectTimePeriodDialog;
import com.cs.cscomm.AHLBorn;
import com.cs.cscomm.CSComm;
import com.cs.cscomm.FlowProcessor;
import com.cs.cscomm310.CSCOMMExtend;
import com.cs.database.CSMDF;
import com.cs.database.NMeasurementRecordLine;
import com.cs.database.NProtocolHeader;
import com.cs.device.Device;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.jdesktop.swingx.JXDatePicker;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.InstrumentStandIn;

/**
 * The instrument menu against the instrument stand-in. Every message or confirm box is answered
 * with OK / Yes by the shared watcher, so the connect dialog takes its defaults: TCP/IP, CS-Bus,
 * 127.0.0.1.
 */
public class InstrumentMenuTest {

	/**
	 * Menu item texts are looked up by key in this bundle, so item() matches the labels the menu
	 * actually shows rather than the keys.
	 */
	static final ResourceBundle TEXTS = ResourceBundle.getBundle("com/cs/canalyzer/CAATexts");
	static InstrumentStandIn standIn;

	/**
	 * Owner frame for the menu; channels() searches only the windows this frame owns.
	 */
	final JFrame frame = new JFrame();
	/**
	 * Counts calls of the reload callback given to the menu; one logger read through the menu is
	 * expected to raise it to 1.
	 */
	final AtomicInteger reloads = new AtomicInteger();
	CSMDF db;
	InstrumentMenu menu;

	@BeforeClass
	public static void start() throws Exception {
		// Ports and the discovery address are set before standIn is started and are never reset,
		// so they hold for every test in the class.
		System.setProperty("cs.tcp.port", "20502");
		System.setProperty("cs.tcp.gateway.port", "20503");
		System.setProperty("cs.usb.port", "20790");
		System.setProperty("cs.serial.basePort", "20800");
		System.setProperty("cs.discovery.port", "20880");
		System.setProperty("cs.discovery.address", "127.0.0.1");
		standIn = InstrumentStandIn.start();
	}

	@AfterClass
	public static void stop() {
		standIn.stop();
	}

	@Before
	public void menu() throws Exception {
		// Both shared lists are cleared so messages or fillers left by an earlier test cannot
		// satisfy or answer this test's dialogs.
		MESSAGES.clear();
		FILLERS.clear();
		newDatabase();
		menu = new InstrumentMenu(frame, () -> db, reloads::incrementAndGet);
	}

	/** the menu reads into a new empty database from now on */
	void newDatabase() throws Exception {
		db = new CSMDF();
		// The open must succeed, or every later read would have no database to go into.
		assertTrue(db.openDatabase(UiTestSupport.tempDir("menu").getPath()));
	}

	/** the menu item with the text of the key */
	JMenuItem item(String key) {
		// getItem gives null for entries that are not menu items, such as separators, so those are
		// skipped; no match ends the test with the key as message.
		for (int i = 0; i < menu.getItemCount(); i++) {
			if (menu.getItem(i) != null && TEXTS.getString(key).equals(menu.getItem(i).getText())) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError(key);
	}

	/** clicks the menu item with the text of the key, as the user does */
	void click(String key) {
		item(key).doClick();
	}

	/** connects with the connection kind, device family and serial port chosen in the connect dialog */
	void connect(int kind, int family, int port) throws Exception {
		MESSAGES.clear();
		// The filler sets components 1, 3 and 7 of the connect form, which are the kind combo,
		// family combo and port spinner; any change to that form's layout shifts these indices.
		FILLERS.add(pane -> {
			JPanel form = (JPanel) pane.getMessage();
			((JComboBox<?>) form.getComponent(1)).setSelectedIndex(kind);
			((JComboBox<?>) form.getComponent(3)).setSelectedIndex(family);
			((JSpinner) form.getComponent(7)).setValue(port);
		});
		click("Connect...");
		// Any "Connected to" message is enough here, since the device answering depends on the
		// chosen kind, family and port.
		waitFor(() -> MESSAGES.stream().anyMatch(m -> m.startsWith("Connected to")));
	}

	void connect() throws Exception {
		// No filler is queued, so the connect dialog keeps its defaults and only the one default
		// device is expected, down to its serial number and version.
		click("Connect...");
		waitFor(() -> MESSAGES.contains("Connected to serial number 01234567, address 0, type 4196, version 0.36."));
	}

	/** the table of the showing channels window, or null */
	JTable channels() {
		// Returns the first showing owned window's table; after Disconnect it gives null, which is
		// how the closing of the channels window is observed.
		for (Window w : frame.getOwnedWindows()) {
			if (w.isShowing()) {
				return find(w, JTable.class);
			}
		}
		return null;
	}

	@Test
	public void findsConnectsAndShowsLiveValuesUntilDisconnected() throws Exception {
		click("Find_devices_on_the_network");
		waitFor(() -> MESSAGES.size() == 1);
		// One message lists both devices found, each with address, MAC and device number.
		assertTrue(MESSAGES.get(0).contains("127.0.0.1  MAC 0:0:23:-85:0:0:35  device number 35\n")
				&& MESSAGES.get(0).contains("127.0.0.1  MAC 0:0:23:-85:0:0:4  device number 4\n"));
		connect();
		click("Channels_and_live_values...");
		waitFor(() -> channels() != null && channels().getRowCount() == 3);
		assertEquals("°C", channels().getValueAt(0, 3));
		// The value in row 0, column 2 must change on its own, which shows the table keeps
		// receiving live values.
		Object first = channels().getValueAt(0, 2);
		waitFor(() -> !first.equals(channels().getValueAt(0, 2)));
		click("Disconnect");
		waitFor(() -> channels() == null);
		// Checked by position: the fourth menu item is disabled once disconnected.
		assertFalse(menu.getItem(3).isEnabled());
	}

	@Test
	public void readsTheLoggerForThePeriodIntoTheDatabaseAndReloadsTheList() throws Exception {
		connect();
		// Queued before the click because the period dialog only appears after it; OK keeps the
		// dialog's default period, which reads both record files.
		later(() -> window() != null, () -> UiTestSupport.<JButton>field(window(), "jButtonOK").doClick());
		click("Read_logger_into_database...");
		waitFor(() -> MESSAGES.contains("2 record file(s) read into the database."));
		assertEquals(2, db.getProtocolHeaderList().size());
		assertEquals(1, reloads.get());
		click("Disconnect");
	}

	/**
	 * Searches every window, not just those owned by frame, and takes the first showing
	 * SelectTimePeriodDialog.
	 */
	static SelectTimePeriodDialog window() {
		for (Window w : Window.getWindows()) {
			if (w instanceof SelectTimePeriodDialog && w.isShowing()) {
				return (SelectTimePeriodDialog) w;
			}
		}
		return null;
	}

	@Test
	public void readsTheExtendedAndTheCS2390LoggerEachItsOwnWay() throws Exception {
		// The helpers are called without the menu; the usb transport is cast to CSCOMMExtend for
		// readFiles, while the CS2390 logger is read with readProtocols, and the two counts add up
		// to the three headers.
		CSComm usb = InstrumentMenu.createTransport(3, true, 1);
		Device onUsb = InstrumentMenu.findDevices(usb, 3, null).get(0);
		assertEquals(2, InstrumentMenu.readFiles((CSCOMMExtend) usb, onUsb, db, null, null));
		usb.closePort("");
		CSComm cs2390 = InstrumentMenu.createTransport(7, false, 5);
		Device logger = InstrumentMenu.findDevices(cs2390, 7, null).get(0);
		assertEquals(1, InstrumentMenu.readProtocols(cs2390, logger, db, null, null));
		assertEquals(3, db.getProtocolHeaderList().size());
	}

	@Test
	public void writesTheExtendedChannelDescriptionIntoTheChannelSetting() throws Exception {
		CSComm usb = InstrumentMenu.createTransport(3, true, 1);
		Device onUsb = InstrumentMenu.findDevices(usb, 3, null).get(0);
		// The test expects 0 from the write; reading the description back must then give the
		// written text.
		assertEquals(0, InstrumentMenu.setSettingDescription((CSCOMMExtend) usb, onUsb, 2, "Dew point"));
		assertEquals("Dew point", InstrumentMenu.settingDescription((CSCOMMExtend) usb, onUsb, 2));
		usb.closePort("");
	}

	@Test
	public void takesASerialSensorOnlyOnceItsChannelsAnswer() throws Exception {
		CSComm flow = InstrumentMenu.createTransport(6, false, 4);
		ArrayList<Device> found = InstrumentMenu.findDevices(flow, 6, null);
		// The found device's address is the processor's start address and it reports three
		// channels.
		assertEquals(String.valueOf(FlowProcessor.START_ADDRESS), found.get(0).getAddress());
		assertEquals(3, found.get(0).getChannelCount());
		flow.closePort("");
		CSComm fa300 = InstrumentMenu.createTransport(4, false, 1); // COM1 is the logger bus: no FA300 answers there
		assertTrue(InstrumentMenu.findDevices(fa300, 4, null).isEmpty());
		fa300.closePort("");
	}

	@Test
	public void leavesOutTheSensorsDescriptionAndClockAndSetsTheCS2390Clock() throws Exception {
		connect(4, 0, 2); // FA300
		assertFalse(item("Channel_description...").isEnabled() || item("Set_device_clock_to_computer_time").isEnabled());
		// The CS2390 date is first set directly through AHLBorn on port 5, so the menu action
		// later has something to overwrite.
		AHLBorn cs2390 = new AHLBorn(5);
		cs2390.initiatePort("");
		assertEquals(0, cs2390.configDevice(AHLBorn.PARAMETER_SET_DATE, "010120"));
		cs2390.closePort("");
		connect(7, 0, 5); // CS2390
		assertFalse(item("Channel_description...").isEnabled());
		click("Set_device_clock_to_computer_time");
		String today = new Date().toString();
		// Only the first ten characters of Date.toString (weekday, month, day) and its last four
		// (the year) are compared; the time of day in between may differ by the time the message
		// arrives.
		waitFor(() -> MESSAGES.stream()
				.anyMatch(m -> m.startsWith("Device time: " + today.substring(0, 10)) && m.endsWith(today.substring(today.length() - 4))));
		click("Disconnect");
	}

	@Test
	public void readsOfEachProtocolOnlyItsSamplesInThePeriodOnBothFamilies() throws Exception {
		for (int family = 0; family < 2; family++) {
			connect(0, family, 1);
			newDatabase();
			read(2);
			TreeMap<Long, TreeMap<Long, Double>> whole = records();
			Calendar from = Calendar.getInstance(), to = Calendar.getInstance(), now = Calendar.getInstance();
			// Integer division truncates to the hour: a first start at 9000 s gives 9000 / 3600 =
			// 2, so 7 200 000 ms.
			from.setTimeInMillis(whole.firstKey() / 3600 * 3600000); // the hour of the first start
			to.setTimeInMillis(whole.lastEntry().getValue().lastKey() / 3600 * 3600000 + 3600000); // the hour after the last sample
			newDatabase();
			read(2, from, to);
			assertEquals(whole, records());
			from.setTimeInMillis(whole.firstKey() / 3600 * 3600000 + 3600000); // the hour after its start, inside its two hours
			to.setTimeInMillis(from.getTimeInMillis() + 3600000);
			// Both ends are inclusive, matching a read that keeps a sample lying exactly on either
			// hour.
			TreeMap<Long, Double> expected = new TreeMap<>(whole.firstEntry().getValue().subMap(from.getTimeInMillis() / 1000, true,
					to.getTimeInMillis() / 1000, true));
			newDatabase();
			read(1, from, to);
			assertEquals(expected, samples(db.getProtocolHeaderList().get(0)));
			// The database keeps its single record, so a period after all data adds none.
			read(0, now, now); // this hour, after all data
			assertEquals(1, db.getProtocolHeaderList().size());
			click("Disconnect");
		}
	}

	/** reads the logger through the menu into the database: for the period between the given whole hours, or all of it if none */
	void read(int files, Calendar... period) throws Exception {
		MESSAGES.clear();
		if (period.length > 0) {
			// With a period, the start and end pickers and hour spinners are filled from period[0]
			// and period[1], then OK is clicked.
			later(() -> window() != null, () -> {
				for (int i = 0; i < 2; i++) {
					String end = i == 0 ? "Start" : "End";
					UiTestSupport.<JXDatePicker>field(window(), "jXDatePicker" + end).setDate(period[i].getTime());
					// Only HOUR_OF_DAY is taken, since the spinners hold whole hours; minutes of
					// the Calendar are dropped.
					UiTestSupport.<JSpinner>field(window(), "jSpinner" + end + "Hour").setValue(period[i].get(Calendar.HOUR_OF_DAY));
				}
				UiTestSupport.<JButton>field(window(), "jButtonOK").doClick();
			});
		} else {
			// Without a period the pane is answered with NO_OPTION instead of the watcher's
			// default Yes.
			FILLERS.add(pane -> pane.setValue(JOptionPane.NO_OPTION));
		}
		click("Read_logger_into_database...");
		waitFor(() -> MESSAGES.contains(files + " record file(s) read into the database."));
	}

	/** the first channel's samples of each record by their time in seconds, the records by their start second */
	TreeMap<Long, TreeMap<Long, Double>> records() {
		TreeMap<Long, TreeMap<Long, Double>> records = new TreeMap<>();
		for (NProtocolHeader h : db.getProtocolHeaderList()) {
			// Keyed by start second; two records starting in the same second would leave only the
			// last one in the map.
			records.put(h.StartTime / 1000, samples(h));
		}
		return records;
	}

	/** the first channel's samples of a record by their time in seconds */
	static TreeMap<Long, Double> samples(NProtocolHeader h) {
		TreeMap<Long, Double> samples = new TreeMap<>();
		for (NMeasurementRecordLine line : CSMDF.readAllMeasurementRecordLines(h)) {
			// Time = start second + ID × SampleRate: start 1000 s, ID 5, rate 60 gives 1300 s. IDs
			// missing from the record simply leave no key.
			samples.put(h.StartTime / 1000 + (long) line.ID * h.SampleRate, line.Values[0]);
		}
		return samples;
	}

	@Test
	public void reportsADescriptionForAChannelTheLoggerLacksAsFailedOnBothFamilies() throws Exception {
		for (int family = 0; family < 2; family++) {
			connect(0, family, 1);
			// Channel 9 and the text "Outlet" are set in the description form; the write must be
			// reported as failed on both families.
			FILLERS.add(pane -> {
				((JSpinner) ((JPanel) pane.getMessage()).getComponent(1)).setValue(9);
				((JTextField) ((JPanel) pane.getMessage()).getComponent(3)).setText("Outlet");
			});
			click("Channel_description...");
			waitFor(() -> MESSAGES.stream().anyMatch(m -> m.startsWith("Writing failed")));
			click("Disconnect");
		}
	}
}
