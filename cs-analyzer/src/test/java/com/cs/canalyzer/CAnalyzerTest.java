/*
 * Drives the analyzer's main window as a user would: the licence check on start and after the
 * trial, the record table, export to CSV and XLSX, and the menu items that open dialogs. Message
 * boxes are answered by UiTestSupport, whose MESSAGES list gathers their texts for the assertions.
 * Actions that must run once a window shows are queued with later before the click that opens it.
 * Before each test, user.home and the registry file property point into a new temporary folder;
 * after the class they are put back.
 */
package com.cs.canalyzer;

import static com.cs.canalyzer.UiTestSupport.MESSAGES;
import static com.cs.canalyzer.UiTestSupport.field;
import static com.cs.canalyzer.UiTestSupport.later;
import static com.cs.canalyzer.UiTestSupport.showing;
import static com.cs.canalyzer.UiTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cs.caa.registaer.RegistrationInfoDialog;
import com.cs.canalyzer.file.export.ExportDataOptionDialog;
import com.cs.canalyzer.gui.dialog.SelectDatabaseDialog;
import com.cs.canalyzer.gui.dialog.settings.SelectTimePeriodDialog;
import com.cs.canalyzer.gui.dialog.settings.ServiceCompanySettingDialog;
import com.cs.canalyzer.print.printing.NewWaitingDialog;
import com.cs.canalyzer.print.printing.PrintDetailGraphicPreviewDialog;
import com.cs.canalyzer.structs.BasicSetting;
import com.cs.canalyzer.structs.CommonValue;
import com.cs.canalyzer.structs.DatabaseInformation;
import com.cs.database.CSMDF;
import com.cs.license.CustLicenseDialog;
import com.cs.license.DeleteLicenseDialog;
import com.cs.license.ExpirationTypeLicense;
import com.cs.license.License;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/** The start: the licence check, the main window's record list and its menu items. */
public class CAnalyzerTest {

	/**
	 * Captured when the class loads, before any test changes user.home.
	 */
	private static final String HOME = System.getProperty("user.home");

	@AfterClass
	public static void realMachine() {
		System.setProperty("user.home", HOME);
		System.clearProperty("cs.registry.file");
	}

	/** a machine on which the program never ran: no licence file, no registry */
	@Before
	public void freshMachine() throws Exception {
		// A new folder for each test, so the licence files and service-company properties written
		// by one test are absent in the next.
		File home = UiTestSupport.tempDir("home");
		System.setProperty("user.home", home.getPath());
		System.setProperty("cs.registry.file", new File(home, "registry.properties").getPath());
		// Cleared so that each test's message assertions see only its own boxes.
		MESSAGES.clear();
	}

	private static CommonValue common(CSMDF db) {
		CommonValue common = new CommonValue();
		common.setDataBase(db);
		DatabaseInformation info = new DatabaseInformation();
		info.DatabasePath = new File(db.getDatabaseDirectory()).getPath();
		common.getDatabaseInformations().add(info);
		return common;
	}

	/**
	 * Searches the popup of each menu, its first sub-element, for an item whose text matches
	 * exactly; a missing item fails the test with that text.
	 */
	private static JMenuItem item(CAnalyzer analyzer, String text) {
		for (MenuElement menu : analyzer.getJMenuBar().getSubElements()) {
			for (MenuElement item : menu.getSubElements()[0].getSubElements()) {
				if (text.equals(((JMenuItem) item).getText())) {
					return (JMenuItem) item;
				}
			}
		}
		throw new AssertionError(text);
	}

	/** Clicks the item; once a window of the type shows, handles it on the event thread. */
	private static <W extends Window> void open(JMenuItem item, Class<W> type, Consumer<W> handle) {
		// The waiting action is queued before the click because the click may not return while the
		// modal window it opens is showing.
		later(() -> window(type) != null, () -> handle.accept(window(type)));
		item.doClick();
	}

	private static <W extends Window> W window(Class<W> type) {
		for (Window w : Window.getWindows()) {
			if (type.isInstance(w) && w.isShowing()) {
				return type.cast(w);
			}
		}
		return null;
	}

	private static void click(Object owner, String button) {
		UiTestSupport.<JButton>field(owner, button).doClick();
	}

	@Test
	public void startsInTheTrialAndListsTheRecords() throws Exception {
		// The pattern accepts 29 or 30, so the assertion does not depend on exactly how the days
		// left are counted.
		assertTrue(CAnalyzer.checkLicense(new ExpirationTypeLicense(new License())));
		assertTrue(MESSAGES.toString(), MESSAGES.get(0).matches("This is a trial version: (29|30) day\\(s\\) left\\."));

		// the library's default: "data" in the working folder, once no other folder was opened
		Field opened = CSMDF.class.getDeclaredField("myDirectory");
		// Resetting the library's static folder makes openDefaultDatabase act as if no folder had
		// been opened yet in this run.
		opened.setAccessible(true);
		opened.set(null, "");
		CommonValue defaults = CAnalyzer.openDefaultDatabase();
		assertEquals(new File("data").getAbsolutePath(), defaults.getDatabaseInformations().get(0).DatabasePath);

		CAnalyzer analyzer = new CAnalyzer(common(UiTestSupport.databaseWithRecord()), null);
		JTable table = field(analyzer, "recordTable");
		assertEquals(1, table.getRowCount());
		assertEquals("Test record", table.getValueAt(0, 0));
		// 180 is the number of lines databaseWithRecord writes, IDs 0 to 179.
		assertEquals(180, table.getValueAt(0, 3));
	}

	@Test
	public void endsAfterTheTrialUnlessAValidLicenseIsEntered() throws Exception {
		ExpirationTypeLicense license = new ExpirationTypeLicense(new License());
		License expired = new License();
		// An installation date 31 days back, written to both the licence file and the registry,
		// puts the program past its trial.
		expired.getInstallationDate().add(Calendar.DAY_OF_MONTH, -31);
		license.writeLicenseFile(expired);
		license.createLicenseRegistry(expired);
		// Queued first because checkLicense may block while the licence dialog is open; the key
		// typed is one the program rejects.
		later(() -> window(CustLicenseDialog.class) != null, () -> {
			UiTestSupport.<JTextField>field(window(CustLicenseDialog.class), "jTextLicenseKey").setText("1234-5678");
			click(window(CustLicenseDialog.class), "jButtonRegister");
		});
		assertFalse(CAnalyzer.checkLicense(license));
		// Two boxes in order: the end-of-trial notice, then the rejected key.
		assertEquals("[The trial period is over. Please enter a license., The license key was not accepted.]", MESSAGES.toString());
	}

	@Test
	public void exportsTheSelectedRecordAsCsvAndXlsx() throws Exception {
		CSMDF db = UiTestSupport.databaseWithRecord();
		CAnalyzer analyzer = new CAnalyzer(common(db), null);
		File target = new File(UiTestSupport.tempDir("out"), "record");

		// With no row selected, the export only reports that a record must be chosen.
		item(analyzer, "Export data...").doClick();
		assertEquals("[Please select a record first.]", MESSAGES.toString());

		// all data, into "record" of the first file type offered: CSV
		UiTestSupport.<JTable>field(analyzer, "recordTable").setRowSelectionInterval(0, 0);
		// The chooser gets a path without an extension; the export adds .csv to it, as the size
		// check below shows.
		later(() -> showing(JFileChooser.class) != null, () -> {
			showing(JFileChooser.class).setSelectedFile(target);
			showing(JFileChooser.class).approveSelection();
		});
		open(item(analyzer, "Export data..."), ExportDataOptionDialog.class, dlg -> click(dlg, "jButtonOK"));
		// The export finishes off the test thread, so the test waits for its completion box.
		waitFor(() -> MESSAGES.contains("Data exported."));
		assertTrue(new File(target.getPath() + ".csv").length() > 0);

		// xlsx files are written by the database while the waiting box shows
		MESSAGES.clear();
		File xlsx = new File(target.getPath() + ".xlsx");
		// started on the event thread, as the menu does, so the waiting window is seen before the export ends
		AtomicBoolean waiting = new AtomicBoolean();
		SwingUtilities.invokeAndWait(() -> {
			analyzer.export(db.getProtocolHeaderList().get(0), xlsx.getPath(), -1, -1);
			// Checked right after export returns on the event thread, when the waiting window must
			// already be showing.
			waiting.set(window(NewWaitingDialog.class) != null);
		});
		assertTrue(waiting.get());
		waitFor(() -> MESSAGES.contains("Data exported."));
		// Row 2, cell 1 of the first sheet is expected to hold the record's description.
		assertEquals("Test record", new XSSFWorkbook(xlsx).getSheetAt(0).getRow(2).getCell(1).getStringCellValue());
	}

	@Test
	public void menuItemsOpenTheirDialogs() throws Exception {
		String withRecord = new File(UiTestSupport.databaseWithRecord().getDatabaseDirectory()).getPath();
		CSMDF db = new CSMDF();
		db.openDatabase(UiTestSupport.tempDir("empty").getPath());
		// The window opens on an empty database, with the folder holding the record as a second
		// connection, so the table starts empty.
		CommonValue common = common(db);
		DatabaseInformation second = new DatabaseInformation();
		second.DatabasePath = withRecord;
		common.getDatabaseInformations().add(second);
		CAnalyzer analyzer = new CAnalyzer(common, new ExpirationTypeLicense(new License()));
		JTable table = field(analyzer, "recordTable");
		assertEquals(0, table.getRowCount());

		// the database chosen in the database window is listed once it closes
		open(item(analyzer, "Database..."), SelectDatabaseDialog.class, dlg -> {
			// Row 1 is the second connection, the one holding the record.
			UiTestSupport.<JTable>field(dlg, "jTableMain").setRowSelectionInterval(1, 1);
			click(dlg, "jButtonSelectDB");
		});
		// The table may refill after the dialog's click returns, so the test waits for it.
		waitFor(() -> table.getRowCount() == 1);

		// kept across starts, the logo path too
		UiTestSupport.<BasicSetting>field(analyzer, "basicSetting").ServiceLogoFilePath = "/logo.png";
		open(item(analyzer, "Service company..."), ServiceCompanySettingDialog.class, dlg -> {
			UiTestSupport.<JTextField>field(dlg, "jTextName").setText("Service Ltd");
			click(dlg, "jButtonOK");
		});
		// A second window reads back what the first stored in the home folder: the name typed and
		// the logo path set before the dialog opened.
		BasicSetting kept = field(new CAnalyzer(common, null), "basicSetting");
		assertEquals("Service Ltd /logo.png", kept.ServiceCompanyName + " " + kept.ServiceLogoFilePath);

		// a period from 12:00 leaves out the record started at 10:00
		open(item(analyzer, "Select time period..."), SelectTimePeriodDialog.class, dlg -> {
			UiTestSupport.<JSpinner>field(dlg, "jSpinnerStartHour").setValue(12);
			UiTestSupport.<JSpinner>field(dlg, "jSpinnerEndHour").setValue(13);
			click(dlg, "jButtonOK");
		});
		assertEquals(0, table.getRowCount());
		// Lifting the period brings the one record back.
		item(analyzer, "Show all records").doClick();
		assertEquals(1, table.getRowCount());

		// the preview shows the selected record's lines: time, then the values at their resolution
		item(analyzer, "Print preview...").doClick();
		table.setRowSelectionInterval(0, 0);
		item(analyzer, "Print preview...").doClick();
		waitFor(() -> window(PrintDetailGraphicPreviewDialog.class) != null);
		JTable preview = UiTestSupport.find(window(PrintDetailGraphicPreviewDialog.class), JTable.class);
		waitFor(() -> preview.isShowing() && preview.getWidth() > 0);
		assertEquals(180, preview.getRowCount());
		// The last row is sample 179: 10:00 plus 179 minutes gives 12:59, channel 1 holds 179 and
		// channel 2 holds half of it, 89.5.
		assertEquals("10.03.2020 12:59:00 179.0 89.5", preview.getValueAt(179, 0) + " " + preview.getValueAt(179, 1) + " " + preview.getValueAt(179, 2));
		window(PrintDetailGraphicPreviewDialog.class).dispose();

		open(item(analyzer, "Registration info"), RegistrationInfoDialog.class, Window::dispose);
		// Submitted without typing a key, so the dialog reports the key as not accepted.
		open(item(analyzer, "Enter license..."), CustLicenseDialog.class, dlg -> click(dlg, "jButtonRegister"));
		open(item(analyzer, "Delete license..."), DeleteLicenseDialog.class, Window::dispose);
		// Only the boxes answered in this test appear, in the order they showed.
		assertEquals("[Database opened successfully., Please select a record first., The license key was not accepted.]", MESSAGES.toString());
	}
}
