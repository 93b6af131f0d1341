package com.cs.database.upgrade;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;

import jxl.SheetSettings;
import jxl.Workbook;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.write.DateFormat;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class HSQLDBController extends DBController {
	final private static String VERSION_INFO = " 1.0 HSQLDB driver";

	protected static final String NEW_DB_ADMIN_PWD = "";

	/**
	 * Open the database for using.
	 * 
	 * @param dbName
	 *            database file name
	 * @return true if database opened successfully
	 */
	public boolean openDatabase(String dbName) {
		opened = false;
		try {
			Class.forName("org.hsqldb.jdbcDriver");
			conn = DriverManager.getConnection("jdbc:hsqldb:file:" + dbName,
					"sa", DEFAULT_DB_ADMIN_PWD);
		} catch (Exception e) {
			System.out.println("openDatabase: " + e.getMessage());

			// try again with no password
			try {
				// Retries with an empty admin password when the first login is refused.
				Class.forName("org.hsqldb.jdbcDriver");
				conn = DriverManager.getConnection("jdbc:hsqldb:file:" + dbName,
						"sa", NEW_DB_ADMIN_PWD);
			} catch (Exception dbe) {
				System.out.println("openDatabase: " + dbe.getMessage());
				return false;
			}
		}

		// configure database
		String sqlExpression = "";
		try {
			Statement st = conn.createStatement();
			sqlExpression = "SELECT * FROM config";
			// If this query fails or returns no result set, the database counts as new and is
			// initialised. A later failure leaves opened false.
			if (st.execute(sqlExpression) == false) { // no result set returned,
				// initialize as a new database
				if (newDatabaseInitialization(dbName) == false)
					return false;
			}
		} catch (SQLException e) {
			// not yet set, set HSQLDB properties
			if (newDatabaseInitialization(dbName) == false)
				return false;
		}

		opened = true;
		return true;
	}

	/**
	 * On success opened is false and conn is closed, so the database must be reopened before it is
	 * used again.
	 */
	public boolean shutDown() {
		try {
			Statement st = conn.createStatement();
			if (st.execute("SHUTDOWN") == false) {
			}
			;
			conn.close();
			// set flag
			opened = false;
			return true;
		} catch (Exception e) {
			System.out.println("db shutdown: " + e.getMessage());
			return false;
		}
	}

	protected boolean createDatabaseFile(String dbName) {
		return openDatabase(dbName);
	}

	protected boolean newDatabaseInitialization(String dbName) {
		String sqlExpression = "";
		// set HSQLDB properties
		try {
			Statement st = conn.createStatement();
			// Both SCRIPTFORMAT settings run in turn, so the last one, COMPRESSED, is the one in
			// effect.
			sqlExpression = "SET SCRIPTFORMAT BINARY";
			st.execute(sqlExpression);
			sqlExpression = "SET SCRIPTFORMAT COMPRESSED";
			st.execute(sqlExpression);
		} catch (SQLException e) {
			System.out.println("createDatabase: " + sqlExpression
					+ e.getMessage());
			return false;
		}

		return super.newDatabaseInitialization(dbName);
	}

	public boolean compactDatabase() {
		try {
			Statement st = conn.createStatement();
			if (st.execute("SHUTDOWN COMPACT") == false) {
			}
			;
			conn.close();
			// set flag
			opened = false;
			// wait 2 sec. before reopening
			Thread.sleep(2000);
			return openDatabase(); // reopen the database for further using!!!
		} catch (Exception e) {
			System.out.println("HsqlDB compactDatabase: " + e.getMessage());
			return false;
		}
	}

	public int exportPHeaderToExcel(int pref, String excelFileName) {
		try {
			// Only ".xls" or ".XLS" counts as already having the extension. Any other case, such
			// as ".Xls", gets ".xls" appended.
			if (excelFileName.endsWith(".XLS") || excelFileName.endsWith(".xls")) {
				// correct file name
			} else { // append file name with '.xls'
				excelFileName += ".xls";
			}

			WritableWorkbook workbook = Workbook.createWorkbook(new File(
					excelFileName));

			// The workbook file is created before this check. A missing header or an empty channel
			// list returns -1 with the workbook never written or closed.
			ProtocolHeader pheader = queryProtocolHeader(pref);
			// add protocolheader to the excel file
			if (pheader == null)
				return EXPORT_FAIL;

			// add all channel headers to the excel file
			ArrayList<ChannelHeader> chheaders = queryChannelHeader(pref);
			// Fails with a NullPointerException, which is caught and returns -1, if the query
			// returns null.
			if (chheaders.size() == 0)
				return EXPORT_FAIL;

			int page = 1;
			// write all data to excel sheet
			writeExcelSheet(workbook, page, pheader, chheaders);
			
			// write workbook to the file
			workbook.write();
			workbook.close();
		} catch (Exception e) {
			System.out.println("HSQLDBController.exportPHeaderToExcel: "
					+ e.getMessage());
			return EXPORT_FAIL;
		}

		return EXPORT_SUCCESS;
	}

	/**
	 * Always returns false. Exceptions are logged and rethrown, so a partly written sheet counts as
	 * a failure for the caller.
	 */
	private boolean writeExcelSheet(WritableWorkbook workbook, int page,
			ProtocolHeader pheader, ArrayList<ChannelHeader> chheaders) {
		boolean hasMore = false;
		int row = 0;
		Date time = new Date();
		long stime = pheader.stime.getTime();

		try {
			DateFormat customDateFormat = new DateFormat("dd.MM.yyyy HH:mm:ss");
			WritableCellFormat dateFormat = new WritableCellFormat(
					customDateFormat);

			// create a bold font
			WritableFont font = new WritableFont(WritableFont
					.createFont("SansSerif"), 12, WritableFont.BOLD, false,
					UnderlineStyle.NO_UNDERLINE, Colour.GREEN);
			// Define the cell format
			WritableCellFormat headerFormat = new WritableCellFormat(font);
			// create a bold font
			font = new WritableFont(WritableFont.createFont("SansSerif"), 10,
					WritableFont.BOLD);
			// Define the cell format
			WritableCellFormat titleFormat = new WritableCellFormat(font);

			// create sheet in work process
			String sheetName = pheader.description;
			// The sheet is named after the description. pheader.stime must not be null, or the
			// read at the top of this method throws before this point.
			WritableSheet sheet = workbook.createSheet(sheetName, page);
			SheetSettings sheetSetting = sheet.getSettings();
			sheetSetting.setDefaultColumnWidth(EXPORT_DEFAULT_COLUMN_WIDTH);

			// 1. Header Row
			Label label = new Label(0, row, "AcmeApp", headerFormat);
			sheet.addCell(label);
			label = new Label(1, row, "V1_3", headerFormat);
			sheet.addCell(label);
			row += 2;

			// Description
			label = new Label(0, row, "Description", titleFormat);
			sheet.addCell(label);
			label = new Label(1, row, pheader.description);
			sheet.addCell(label);
			row++;

			// Start Time
			label = new Label(0, row, "Start Time", titleFormat);
			sheet.addCell(label);
			label = new Label(1, row, DEFAULT_DATE_AND_TIME_FORMAT(pheader.stime));
			sheet.addCell(label);
			row++;

			// End Time
			if (pheader.etime != null) {
				label = new Label(0, row, "End Time", titleFormat);
				sheet.addCell(label);
				label = new Label(1, row, DEFAULT_DATE_AND_TIME_FORMAT(pheader.etime));
				sheet.addCell(label);
				row++;
			}

			// rate
			label = new Label(0, row, "Sample Rate (sec)", titleFormat);
			sheet.addCell(label);
			label = new Label(1, row, pheader.srate + "");
			sheet.addCell(label);
			row++;
			row++;

			// TIME
			label = new Label(0, row, "TIME", titleFormat);
			sheet.addCell(label);
			// channels
			for (int i = 0; i < chheaders.size(); i++) {
				// A header cell without a name falls back to dname.number. The unit is always
				// appended, for example "dev.3(V)".
				ChannelHeader chheader = chheaders.get(i);
				String name = null;
				if (chheader.name != null && chheader.name.length() != 0) {
					name = chheader.name;
				} else
					name = chheader.dname + "." + chheader.number;
				name += "(" + chheader.unit + ")";

				label = new Label(i + 1, row, name, titleFormat);
				sheet.addCell(label);
			}
			row++;

			// write channel records
			for (int i = 0; i < chheaders.size(); i++) {
				ChannelHeader chheader = chheaders.get(i);
				// write col
				ArrayList<MeasurementRecord> mrecords = queryMeasurementRecord(chheaders
						.get(i).cref);
				for (int j = 0; j < mrecords.size(); j++) {
					MeasurementRecord mrecord = mrecords.get(j);
					// The time column is written only while looping over the first channel, so
					// channels with more records than the first have no time in their extra rows.
					if (i == 0) {
						// write time before first channel
						time.setTime(stime + 1000L * pheader.srate * mrecord.id);
						DateTime dateTime = new DateTime(0, row + j, time,
								dateFormat);
						sheet.addCell(dateTime);
					}
					// write number
					jxl.write.Number number = new jxl.write.Number(i + 1, row
							+ j, mrecord.value);
					sheet.addCell(number);
				}
			}

		} catch (Exception e) {
			System.out.println("writeExcelSheet: " + e.getMessage());
			throw new RuntimeException(e);
		}
		return hasMore;
	}

	/**
	 * @return the version information of the database driver
	 */
	public String getVersionInfo() {
		return VERSION_INFO;
	}

}
