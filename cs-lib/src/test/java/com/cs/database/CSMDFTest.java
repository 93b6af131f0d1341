package com.cs.database;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CSMDFTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final long START = 1700000000000L; // whole seconds: stored times keep no millis

	CSMDF db;

	static TimeZone zone;

	/** A zone where START is 13:13:20, so exported times run through the afternoon and past midnight. */
	@BeforeClass
	public static void afternoonZone() {
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT-09:00"));
	}

	@AfterClass
	public static void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** A new CSMDF opens the folder already set, else "data" in the working folder: set the temp folder first. */
	static CSMDF newDatabase(File dir) {
		PHeaderCSMDF.setMyDirectory(dir.getPath());
		return new CSMDF();
	}

	@Before
	public void openDatabase() {
		db = newDatabase(tmp.getRoot());
		assertTrue(db.openDatabase(new File(tmp.getRoot(), "db").getPath()));
		db = new CSMDF(); // a second instance keeps the same folder
		assertEquals(new File(tmp.getRoot(), "db").getPath() + File.separator, db.getDatabaseDirectory());
	}

	/** Creates a record of 2 channels (1 s apart) and appends lines with the given IDs, values id+0.25 and -id. */
	static NProtocolHeader createRecord(CSMDF db, String name, int... ids) {
		NProtocolHeader ph = new NProtocolHeader();
		ph.setDescription(name);
		ph.NumOfDevices = 1;
		ph.NumOfChannels = 2;
		ph.SampleRate = 1;
		ph.StartTime = START;
		ph.VersionOfLoggerFirmware = 0x0102;
		ArrayList<NChannelHeader> chs = new ArrayList<>();
		for (int c = 0; c < 2; c++) {
			NChannelHeader ch = new NChannelHeader();
			ch.setDescription("ch" + c);
			ch.setUnitText("V");
			ch.Resolution = 2;
			chs.add(ch);
		}
		assertEquals(0, db.createRecordFile(name, ph, chs));
		ArrayList<NMeasurementRecordLine> lines = new ArrayList<>();
		for (int id : ids)
			lines.add(new NMeasurementRecordLine(id, new double[] { id + 0.25, -id }));
		assertEquals(0, db.addMeasurementRecordLines(CSMDF.findRecordFile(ph.Pref), lines));
		return ph;
	}

	static final int[] GAP = { 0, 1, 2, 6, 7, 8, 9 }; // lines 3..5 lost

	static int[] range(int n) {
		int[] ids = new int[n];
		for (int i = 0; i < n; i++)
			ids[i] = i;
		return ids;
	}

	@Test
	public void recordIsCreatedListedReadRenamedAndDeleted() {
		NProtocolHeader ph = createRecord(db, "Dev/1", range(10));
		File file = CSMDF.findRecordFile(ph.Pref);
		assertEquals(new File(db.getDatabaseDirectory()), file.getParentFile());

		assertEquals(1, db.getRecordFileList().size());
		ArrayList<NProtocolHeader> list = db.getProtocolHeaderList();
		assertEquals(1, list.size());
		NProtocolHeader read = list.get(0);
		assertEquals(ph.Pref, read.Pref);
		assertEquals(10, read.NumOfSamples);
		assertEquals("Dev/1", read.getDescription());
		assertEquals(0x0102, read.VersionOfLoggerFirmware);
		assertEquals(0, db.updateProtocolHeader(read, file)); // each write and read keeps it
		assertEquals(0x0102, db.readProtocolHeader(file).VersionOfLoggerFirmware);
		assertEquals(START + 9000, CSMDF.calculateEndTime(ph.Pref) / 1000 * 1000); // stored in whole seconds
		assertEquals(9.25, CSMDF.readChannelHeaders(file.getName()).get(0).Max, 0);

		// whole file, by line numbers
		ArrayList<NMeasurementRecordLine> all = db.queryMeasurementRecord(ph.Pref, null, -1, -1);
		assertEquals(10, all.size());
		assertEquals(9, all.get(9).ID);
		assertArrayEquals(new double[] { 9.25, -9 }, all.get(9).Values, 0);
		// by record ID, channel 1 only
		ArrayList<NMeasurementRecordLine> byId = db.queryMeasurementRecordByRecordID(ph.Pref, new int[] { 1 }, 3, 5);
		assertEquals(3, byId.size());
		assertEquals(3, byId.get(0).ID);
		assertArrayEquals(new double[] { -5 }, byId.get(2).Values, 0);
		// by time period: the whole period up to the stored end time, and a count within 2 s..6 s
		assertEquals(10, db.queryMeasurementRecordByRecordID(ph.Pref, null, -1, -1).size());
		assertEquals(4, db.recordsPerChannelWithinCertainPeriod(ph.Pref, START + 2000, START + 6000));

		// error answers: unknown record, period outside the record
		assertNull(db.queryMeasurementRecordByRecordID(12345L, null, 0, 5));
		assertEquals(-7, db.exportPHeaderToCSV(12345L, tmp.getRoot() + "/x", -1, -1, false, true));
		assertEquals(-1, db.recordsPerChannelWithinCertainPeriod(12345L, START, START + 1000));
		assertEquals(-1, db.recordsPerChannelWithinCertainPeriod(ph.Pref, START + 100000, START + 200000));

		assertEquals(0, db.changeRecordFileName(file, "Renamed"));
		File renamed = new File(db.getDatabaseDirectory() + "Renamed." + CSMDF.FILE_EXTENSION);
		assertTrue(renamed.exists());
		assertEquals(renamed, CSMDF.findRecordFile(ph.Pref));
		assertEquals(-5, db.changeRecordFileName(renamed, "Renamed"));

		assertEquals(0, db.deleteRecordFile(renamed.getName()));
		assertNull(CSMDF.findRecordFile(ph.Pref));
		assertEquals(-7, db.deleteRecordFile(renamed));
	}

	@Test
	public void periodCountsAppendAndLineRangeReachTheLastLine() {
		NProtocolHeader ph = createRecord(db, "Whole", range(10));
		// a period counts its lines from its start up to its end, also past the last line and over a gap
		assertEquals(6, db.recordsPerChannelWithinCertainPeriod(ph.Pref, START + 4000, START + 60000));
		assertEquals(2, db.recordsPerChannelWithinCertainPeriod(createRecord(db, "Gap", GAP).Pref, START + 1000, START + 4000));

		assertEquals(0, db.addMeasurementRecords(CSMDF.findRecordFile(ph.Pref), 10, new double[] { 10.25, -10 }));
		assertEquals(11, db.queryMeasurementRecordByRecordID(ph.Pref, null, -1, -1).size());
		// the end line of a line range is not read: a range up to the number of lines ends on the last line
		ArrayList<NMeasurementRecordLine> tail = db.queryMeasurementRecord(ph.Pref, null, 8, 11);
		assertEquals(3, tail.size());
		assertEquals(10, tail.get(2).ID);
	}

	@Test
	public void rangeExportsHoldTheLinesOfTheirIdsUpToTheLastLine() throws Exception {
		long pref = createRecord(db, "Gap", GAP).Pref;
		// before the gap, starting in it, starting after it, and ending after the last line
		Object[][] ranges = { { 1, 4, List.of(1, 2) }, { 4, 8, List.of(6, 7, 8) }, { 7, 9, List.of(7, 8, 9) }, { 2, 30, List.of(2, 6, 7, 8, 9) } };
		for (Object[] r : ranges)
			for (File f : exportRange(pref, (int) r[0], (int) r[1]))
				assertEquals(f.getName(), r[2], exportedIds(f));
	}

	/** Exports IDs from..to with each range exporter of CSMDF (CSV, xls, big xls, xlsx) and of PHeaderCSMDF (CSV, xls). */
	File[] exportRange(long pref, int from, int to) {
		String base = tmp.getRoot() + "/r" + from;
		File[] files = { new File(base + ".csv"), new File(base + ".xls"), new File(base + "big.xls"), new File(base + ".xlsx"),
				new File(base + "p.csv"), new File(base + "p.xls") };
		assertEquals(0, db.exportPHeaderToCSV(pref, files[0].getPath(), from, to, false, true));
		assertEquals(0, db.exportPHeaderToExcel(pref, files[1].getPath(), from, to, false, true));
		assertEquals(0, db.exportBigPHeaderToExcel(pref, files[2].getPath(), from, to, false, true));
		assertEquals(0, db.exportToExcel(pref, files[3].getPath(), from, to, false, true));
		assertEquals(0, new PHeaderCSMDF(pref).exportPHeaderToCSV(pref, files[4].getPath(), from, to, false, true));
		assertEquals(0, new PHeaderCSMDF(pref).exportBigPHeaderToExcel(pref, files[5].getPath(), from, to, false, true));
		return files;
	}

	/** The IDs of the lines an export holds, from its first channel's values (ID + 0.25). */
	static List<Integer> exportedIds(File f) throws Exception {
		List<Integer> ids = new ArrayList<>();
		if (f.getName().endsWith(".csv")) {
			List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
			for (String line : lines.subList(lines.indexOf("TIME,ch0(V),ch1(V)") + 1, lines.size()))
				ids.add((int) Double.parseDouble(line.split(",")[1]));
		} else if (f.getName().endsWith(".xls")) {
			jxl.Workbook book = jxl.Workbook.getWorkbook(f);
			jxl.Sheet s = book.getSheet(0);
			for (int r = s.findCell("TIME").getRow() + 1; r < s.getRows(); r++) {
				int id = (int) value(s, 1, r);
				ids.add(id);
				// the line's time, on the 24-hour clock
				assertTrue(s.getCell(0, r).getContents().endsWith(String.format(" %tT", START + 1000L * id)));
			}
			book.close();
		} else
			try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(f))) {
				boolean data = false;
				for (Row row : wb.getSheetAt(0)) {
					if (data)
						ids.add((int) row.getCell(1).getNumericCellValue());
					data |= "TIME".equals(String.valueOf(row.getCell(0)));
				}
			}
		return ids;
	}

	@Test
	public void openDatabaseAnswersFalseWhenTheFolderCannotBeMade() throws Exception {
		File plain = tmp.newFile("plain");
		assertFalse(db.openDatabase(new File(plain, "db").getPath()));
		assertFalse(db.openDatabase(plain.getPath()));
	}

	@Test
	public void recordIsExportedToCsvXlsAndXlsx() throws Exception {
		NProtocolHeader ph = createRecord(db, "Export", range(10));

		File csv = new File(tmp.getRoot(), "out.csv");
		assertEquals(0, db.exportPHeaderToCSV(ph.Pref, csv.getPath(), -1, -1, false, true));
		List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
		int title = lines.indexOf("TIME,ch0(V),ch1(V)");
		assertTrue(title > 0);
		assertEquals(title + 11, lines.size());
		assertEquals(CSMDF.DEFAULT_DATE_AND_TIME_FORMAT(START + 3000) + ",3.25,-3.00", lines.get(title + 4));
		assertEquals(-5, db.exportPHeaderToCSV(ph.Pref, csv.getPath(), -1, -1, false, false));

		File xls = new File(tmp.getRoot(), "out.xls");
		assertEquals(0, db.exportBigPHeaderToExcel(ph.Pref, xls.getPath(), -1, -1, false, true));
		jxl.Workbook book = jxl.Workbook.getWorkbook(xls);
		jxl.Sheet sheet = book.getSheet(0);
		assertEquals("TIME", sheet.getCell(0, 8).getContents());
		assertEquals(19, sheet.getRows());
		assertEquals(9.25, value(sheet, 1, 18), 0);
		assertEquals(-9, value(sheet, 2, 18), 0);
		book.close();

		File xlsx = new File(tmp.getRoot(), "out.xlsx");
		assertEquals(0, db.exportToExcel(ph.Pref, xlsx.getPath(), -1, -1, false, true));
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(xlsx))) {
			Sheet s = wb.getSheetAt(0);
			Row last = s.getRow(s.getLastRowNum());
			assertEquals("TIME", s.getRow(s.getLastRowNum() - 10).getCell(0).getStringCellValue());
			assertEquals(CSMDF.DEFAULT_DATE_AND_TIME_FORMAT(START + 9000), last.getCell(0).getStringCellValue());
			assertEquals(9.25, last.getCell(1).getNumericCellValue(), 0);
			assertEquals(-9, last.getCell(2).getNumericCellValue(), 0);
		}
		// averaged (whole record, shrinkData): the value cells hold numbers in a number style
		assertEquals(0, db.exportToExcel(ph.Pref, xlsx.getPath(), -1, -1, true, true));
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(xlsx))) {
			Sheet s = wb.getSheetAt(0);
			Cell value = s.getRow(s.getLastRowNum()).getCell(1);
			assertEquals(9.25, value.getNumericCellValue(), 0);
			assertFalse(DateUtil.isCellDateFormatted(value));
		}
	}

	static double value(jxl.Sheet s, int col, int row) {
		return ((jxl.NumberCell) s.getCell(col, row)).getValue();
	}

	@Test
	public void longXlsExportIsSplitIntoNumberedFiles() throws Exception {
		NProtocolHeader ph = createRecord(db, "Long", range(40000)); // 2 channels: 40000 rows a file
		File xls = new File(tmp.getRoot(), "long.xls");
		assertEquals(0, db.exportBigPHeaderToExcel(ph.Pref, xls.getPath(), -1, -1, false, true));

		// 9 header rows in each file, so the first holds lines 0..39990 and "-1" the other 9
		jxl.Workbook first = jxl.Workbook.getWorkbook(xls);
		jxl.Sheet s = first.getSheet(0);
		assertEquals("TIME", s.getCell(0, 8).getContents());
		assertEquals(40000, s.getRows());
		assertEquals(0.25, value(s, 1, 9), 0);
		assertEquals(39990.25, value(s, 1, 39999), 0);
		first.close();
		jxl.Workbook second = jxl.Workbook.getWorkbook(new File(tmp.getRoot(), "long-1.xls"));
		s = second.getSheet(0);
		assertEquals("TIME", s.getCell(0, 8).getContents());
		assertEquals(18, s.getRows());
		assertEquals(39991.25, value(s, 1, 9), 0);
		assertEquals(-39999, value(s, 2, 17), 0);
		second.close();
		assertEquals(9, exportedIds(new File(tmp.getRoot(), "long-1.xls")).size());
		assertEquals(0, new PHeaderCSMDF(ph.Pref).exportBigPHeaderToExcel(ph.Pref, new File(tmp.getRoot(), "plong.xls").getPath(), -1, -1, false, true));
		assertEquals(9, exportedIds(new File(tmp.getRoot(), "plong-1.xls")).size());
		assertFalse(new File(tmp.getRoot(), "long-2.xls").exists());
	}
}
