package com.cs.canalyzer.gui;

import static com.cs.canalyzer.UiTestSupport.MESSAGES;
import static com.cs.canalyzer.UiTestSupport.find;
import static com.cs.canalyzer.UiTestSupport.later;
import static com.cs.canalyzer.UiTestSupport.waitFor;
import static org.junit.Assert.*;

import com.cs.canalyzer.UiTestSupport;
import com.cs.canalyzer.gui.dialog.settings.SelectTimePeriodDialog;
import com.cs.cscomm.CSComm;
import com.cs.cscomm.FlowProcessor;
import com.cs.cscomm310.CSCOMMExtend;
import com.cs.database.CSMDF;
import com.cs.device.Device;

import java.awt.Window;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTable;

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

	static final ResourceBundle TEXTS = ResourceBundle.getBundle("com/cs/canalyzer/CAATexts");
	static InstrumentStandIn standIn;

	final JFrame frame = new JFrame();
	final AtomicInteger reloads = new AtomicInteger();
	CSMDF db;
	InstrumentMenu menu;

	@BeforeClass
	public static void start() throws Exception {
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
		MESSAGES.clear();
		db = new CSMDF();
		assertTrue(db.openDatabase(UiTestSupport.tempDir("menu").getPath()));
		menu = new InstrumentMenu(frame, () -> db, reloads::incrementAndGet);
	}

	/** clicks the menu item with the text of the key, as the user does */
	void click(String key) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			if (menu.getItem(i) != null && TEXTS.getString(key).equals(menu.getItem(i).getText())) {
				menu.getItem(i).doClick();
				return;
			}
		}
		fail(key);
	}

	void connect() throws Exception {
		click("Connect...");
		waitFor(() -> MESSAGES.contains("Connected to serial number 01234567, address 0, type 4196, version 0.36."));
	}

	/** the table of the showing channels window, or null */
	JTable channels() {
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
		assertTrue(MESSAGES.get(0).contains("127.0.0.1  MAC 0:0:23:-85:0:0:35  device number 35\n")
				&& MESSAGES.get(0).contains("127.0.0.1  MAC 0:0:23:-85:0:0:4  device number 4\n"));
		connect();
		click("Channels_and_live_values...");
		waitFor(() -> channels() != null && channels().getRowCount() == 3);
		assertEquals("°C", channels().getValueAt(0, 3));
		Object first = channels().getValueAt(0, 2);
		waitFor(() -> !first.equals(channels().getValueAt(0, 2)));
		click("Disconnect");
		waitFor(() -> channels() == null);
		assertFalse(menu.getItem(3).isEnabled());
	}

	@Test
	public void readsTheLoggerForThePeriodIntoTheDatabaseAndReloadsTheList() throws Exception {
		connect();
		later(() -> window() != null, () -> UiTestSupport.<JButton>field(window(), "jButtonOK").doClick());
		click("Read_logger_into_database...");
		waitFor(() -> MESSAGES.contains("2 record file(s) read into the database."));
		assertEquals(2, db.getProtocolHeaderList().size());
		assertEquals(1, reloads.get());
		click("Disconnect");
	}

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
		assertEquals(0, InstrumentMenu.setSettingDescription((CSCOMMExtend) usb, onUsb, 2, "Dew point"));
		assertEquals("Dew point", InstrumentMenu.settingDescription((CSCOMMExtend) usb, onUsb, 2));
		usb.closePort("");
	}

	@Test
	public void takesASerialSensorOnlyOnceItsChannelsAnswer() throws Exception {
		CSComm flow = InstrumentMenu.createTransport(6, false, 4);
		ArrayList<Device> found = InstrumentMenu.findDevices(flow, 6, null);
		assertEquals(String.valueOf(FlowProcessor.START_ADDRESS), found.get(0).getAddress());
		assertEquals(3, found.get(0).getChannelCount());
		flow.closePort("");
		CSComm fa300 = InstrumentMenu.createTransport(4, false, 1); // COM1 is the logger bus: no FA300 answers there
		assertTrue(InstrumentMenu.findDevices(fa300, 4, null).isEmpty());
		fa300.closePort("");
	}
}
