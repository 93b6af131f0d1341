package com.cs.canalyzer.file.export;

import static com.cs.canalyzer.UiTestSupport.MESSAGES;
import static com.cs.canalyzer.UiTestSupport.field;
import static com.cs.canalyzer.UiTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cs.canalyzer.UiTestSupport;
import com.cs.database.CSMDF;
import com.cs.database.NProtocolHeader;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;

import jxl.Sheet;
import jxl.Workbook;

import org.jdesktop.swingx.JXDatePicker;

import org.junit.Test;

/**
 * Export of a record: the option dialog chooses all data or a period, the exporting window
 * writes the CSV or xls file.
 */
public class ExportTest {

	private static void export(CSMDF db, NProtocolHeader pheader, File target, int mode, int startID, int endID) throws Exception {
		MESSAGES.clear();
		ExportingDataDialog dlg = new ExportingDataDialog(db, pheader.Pref, target.getPath(), mode, startID, endID);
		dlg.setVisible(true);
		waitFor(() -> !dlg.isDisplayable());
		assertTrue(MESSAGES.toString(), MESSAGES.contains("Data exported."));
	}

	/** The option dialog with a period chosen by start and end hour, after OK. */
	private static ExportDataOptionDialog choosePeriod(NProtocolHeader pheader, CSMDF db, int startHour, int endHour) throws Exception {
		ExportDataOptionDialog option = new ExportDataOptionDialog(pheader, db);
		UiTestSupport.<JRadioButton>field(option, "jRadioSelectPeriod").doClick();
		UiTestSupport.<JXDatePicker>field(option, "jXDatePickerEnd").setDate(new Date(pheader.StartTime));
		UiTestSupport.<JSpinner>field(option, "jSpinnerStartHour").setValue(startHour);
		UiTestSupport.<JSpinner>field(option, "jSpinnerEndHour").setValue(endHour);
		UiTestSupport.<JButton>field(option, "jButtonOK").doClick();
		return option;
	}

	@Test
	public void exportsAllDataToCsvAndXls() throws Exception {
		CSMDF db = UiTestSupport.databaseWithRecord();
		NProtocolHeader pheader = db.getProtocolHeaderList().get(0);
		ExportDataOptionDialog option = new ExportDataOptionDialog(pheader, db);
		UiTestSupport.<JButton>field(option, "jButtonOK").doClick();
		assertEquals(ExportDataOptionDialog.SELECTION_SHRINK, option.getSelection());
		// closed by the window's close button instead
		option = new ExportDataOptionDialog(pheader, db);
		option.dispatchEvent(new WindowEvent(option, WindowEvent.WINDOW_CLOSING));
		assertEquals(ExportDataOptionDialog.SELECTION_CANCEL, option.getSelection());

		File dir = UiTestSupport.tempDir("export");
		File csv = new File(dir, "all.csv");
		Locale locale = Locale.getDefault();
		// a decimal comma in the default locale still gives dots in the CSV
		Locale.setDefault(Locale.GERMANY);
		try {
			export(db, pheader, csv, ExportingDataDialog.EXPORT_CSV_FILE, -1, -1);
		} finally {
			Locale.setDefault(locale);
		}
		List<String> lines = Files.readAllLines(csv.toPath());
		assertTrue(lines.contains("TIME,Flow(l/min),Half(l/min)"));
		assertTrue(lines.get(lines.size() - 1).endsWith(",179.0,89.5"));
		assertEquals(180, lines.size() - lines.indexOf("TIME,Flow(l/min),Half(l/min)") - 1);

		File xls = new File(dir, "all.xls");
		export(db, pheader, xls, ExportingDataDialog.EXPORT_EXCEL_FILE, -1, -1);
		Sheet sheet = Workbook.getWorkbook(xls).getSheet(0);
		assertEquals("Test record", sheet.getName());
		assertEquals("Flow(l/min)", sheet.getCell(1, sheet.getRows() - 181).getContents());
		assertEquals(89.5, ((jxl.NumberCell) sheet.getCell(2, sheet.getRows() - 1)).getValue(), 0);
	}

	@Test
	public void exportsAPeriodReplacingTheOldFileAfterConfirmation() throws Exception {
		CSMDF db = UiTestSupport.databaseWithRecord();
		NProtocolHeader pheader = db.getProtocolHeaderList().get(0);
		ExportDataOptionDialog option = choosePeriod(pheader, db, 11, 12);
		assertFalse(option.isDisplayable());
		assertEquals(ExportDataOptionDialog.SELECTION_SELECT_TIME_PERIOD, option.getSelection());

		File csv = new File(UiTestSupport.tempDir("export"), "period.csv");
		assertTrue(csv.createNewFile());
		export(db, pheader, csv, ExportingDataDialog.EXPORT_CSV_FILE, option.getStartID(), option.getEndID());
		assertTrue(MESSAGES.contains("The target file already exists. Do you want to replace it?"));
		// The hour from 11:00 to 12:00: samples 60 to 120, both ends included.
		List<String> lines = Files.readAllLines(csv.toPath());
		List<String> rows = lines.subList(lines.indexOf("TIME,Flow(l/min),Half(l/min)") + 1, lines.size());
		assertEquals(61, rows.size());
		assertTrue(rows.get(0), rows.get(0).matches(".* 11:00:00,60\\.0,.*"));
	}

	/**
	 * A record with a gap (lines 3..5 lost): a range of IDs exports, as CSV and as xls, the lines
	 * whose IDs fall inside it, up to the last line.
	 */
	@Test
	public void exportsTheLinesOfARangeOfIdsOnARecordWithAGap() throws Exception {
		CSMDF db = UiTestSupport.databaseWithRecord(0, 1, 2, 6, 7, 8, 9);
		NProtocolHeader pheader = db.getProtocolHeaderList().get(0);
		File dir = UiTestSupport.tempDir("export");
		int[][] cases = { { 1, 4, 1, 2 }, { 4, 8, 6, 7, 8 }, { 7, 9, 7, 8, 9 }, { 2, 9, 2, 6, 7, 8, 9 } };
		for (int[] c : cases) {
			String expected = Arrays.toString(Arrays.copyOfRange(c, 2, c.length));
			File csv = new File(dir, c[0] + "-" + c[1] + ".csv");
			export(db, pheader, csv, ExportingDataDialog.EXPORT_CSV_FILE, c[0], c[1]);
			List<String> lines = Files.readAllLines(csv.toPath());
			List<Integer> ids = new ArrayList<>();
			for (String row : lines.subList(lines.indexOf("TIME,Flow(l/min),Half(l/min)") + 1, lines.size()))
				ids.add((int) Double.parseDouble(row.split(",")[1]));
			assertEquals("CSV " + c[0] + ".." + c[1], expected, ids.toString());

			File xls = new File(dir, c[0] + "-" + c[1] + ".xls");
			export(db, pheader, xls, ExportingDataDialog.EXPORT_EXCEL_FILE, c[0], c[1]);
			Sheet sheet = Workbook.getWorkbook(xls).getSheet(0);
			ids.clear();
			for (int r = sheet.findCell("TIME").getRow() + 1; r < sheet.getRows(); r++)
				ids.add((int) ((jxl.NumberCell) sheet.getCell(1, r)).getValue());
			assertEquals("xls " + c[0] + ".." + c[1], expected, ids.toString());
		}
	}

	/** An xls export too long for one file goes on in a "-1" file, whose afternoon times stay on the 24-hour clock. */
	@Test
	public void longXlsExportGoesOnInAContinuationFile() throws Exception {
		CSMDF db = UiTestSupport.databaseWithRecord(IntStream.range(0, 40600).toArray());
		File xls = new File(UiTestSupport.tempDir("export"), "long.xls");
		export(db, db.getProtocolHeaderList().get(0), xls, ExportingDataDialog.EXPORT_EXCEL_FILE, -1, -1);
		// the lines from 04:31 to 14:39, 27 days after the start
		Sheet sheet = Workbook.getWorkbook(new File(xls.getParent(), "long-1.xls")).getSheet(0);
		int first = sheet.findCell("TIME").getRow() + 1;
		assertEquals(609, sheet.getRows() - first);
		for (int r = first; r < sheet.getRows(); r++) {
			long time = UiTestSupport.start() + 60000L * (int) ((jxl.NumberCell) sheet.getCell(1, r)).getValue();
			assertTrue(sheet.getCell(0, r).getContents().endsWith(String.format(" %tT", time)));
		}
	}

	@Test
	public void refusesAPeriodEndingAfterTheRecord() throws Exception {
		CSMDF db = UiTestSupport.databaseWithRecord();
		MESSAGES.clear();
		ExportDataOptionDialog option = choosePeriod(db.getProtocolHeaderList().get(0), db, 11, 15);
		assertTrue(option.isDisplayable());
		assertTrue(MESSAGES.toString(), MESSAGES.get(MESSAGES.size() - 1).endsWith("the selected end time is out of this range."));
	}

	/**
	 * A record without a stop time ends, by estimate, 64000 intervals after its start: about 44
	 * days at one sample a minute. Building the dialog raises no error, and a period within the
	 * estimate is accepted.
	 */
	@Test
	public void acceptsAPeriodWithinTheEstimatedEnd() throws Exception {
		NProtocolHeader pheader = new NProtocolHeader();
		pheader.StartTime = UiTestSupport.start();
		pheader.SampleRate = 60;
		pheader.SampleRateFactor = 1000;
		MESSAGES.clear();
		ExportDataOptionDialog option = choosePeriod(pheader, null, 11, 12);
		assertEquals("[]", MESSAGES.toString());
		assertFalse(option.isDisplayable());
		assertEquals(120, option.getEndID());
	}
}
