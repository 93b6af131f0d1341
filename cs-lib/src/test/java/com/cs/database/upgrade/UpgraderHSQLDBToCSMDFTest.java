/*
 * Builds the old HSQLDB database csmain in a temp folder and runs the upgrade in a child JVM whose
 * working folder is that folder. It then opens the converted record files with a new CSMDF and
 * checks the headers, the joined lines and the report. A second child run must find the database
 * already upgraded.
 */
package com.cs.database.upgrade;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cs.database.CSMDF;
import com.cs.database.NChannelHeader;
import com.cs.database.NMeasurementRecordLine;
import com.cs.database.NProtocolHeader;
import com.cs.database.PHeaderCSMDF;

public class UpgraderHSQLDBToCSMDFTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Protocol start in epoch milliseconds; the stored end time is 9000 ms later, spanning record
	 * IDs 0 to 9.
	 */
	static final long START = 1700000000000L;

	/** The upgrade works in the working folder, so it runs in a JVM started in the temp folder. */
	public static void main(String[] args) {
		System.out.println("result=" + UpgraderHSQLDBToCSMDF.upgradeOldDatabase());
	}

	/**
	 * Starts the same java binary with the test's class path and this class as main, so the
	 * upgrade sees dir as its working folder.
	 */
	int runUpgradeIn(File dir) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), getClass().getName()).directory(dir).redirectErrorStream(true).start();
		// Reading the output to its end before waitFor keeps the child from blocking on a full
		// pipe; the output becomes the failure message when the exit code is not 0.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		// 7 is the length of "result="; lastIndexOf skips earlier log text, and trim drops the
		// line break println adds.
		return Integer.parseInt(out.substring(out.lastIndexOf("result=") + 7).trim());
	}

	/**
	 * The old program's database csmain with the tables DBController reads and its login: one
	 * protocol of 2 channels with 10 records each.
	 */
	static void makeOldDatabase(File dir) throws Exception {
		Class.forName("org.hsqldb.jdbcDriver");
		// a new HSQLDB 1.8 database opens with an empty password; the old program then set its own
		Connection c = DriverManager.getConnection("jdbc:hsqldb:file:" + new File(dir, "csmain"), "sa", "");
		Statement st = c.createStatement();
		st.execute("CREATE CACHED TABLE pheader(pref INT NOT NULL, stime TIMESTAMP NOT NULL, etime TIMESTAMP, "
				+ "srate SMALLINT NOT NULL, scondition VARCHAR(255), econdition VARCHAR(255), description VARCHAR(255) NOT NULL)");
		// MAX and MIN are quoted because they are SQL keywords.
		st.execute("CREATE CACHED TABLE chheader(pref INT NOT NULL, cref INT NOT NULL, dname VARCHAR(20), "
				+ "uuid VARCHAR(36) NOT NULL, chcount SMALLINT NOT NULL, identification VARCHAR(20), name VARCHAR(20), "
				+ "number SMALLINT NOT NULL, unit VARCHAR(15) NOT NULL, resolution SMALLINT NOT NULL, "
				+ "\"MAX\" REAL, \"MIN\" REAL, alarm1 VARCHAR(255), alarm2 VARCHAR(255))");
		st.execute("CREATE CACHED TABLE record(cref INT NOT NULL, id INT NOT NULL, value REAL NOT NULL)");
		st.execute("CREATE CACHED TABLE config(version VARCHAR(256) NOT NULL, nextpref INT NOT NULL)");
		PreparedStatement ps = c.prepareStatement("INSERT INTO config VALUES(?, ?)");
		ps.setString(1, new HSQLDBController().getVersionInfo());
		ps.setInt(2, 2);
		ps.executeUpdate();
		ps = c.prepareStatement("INSERT INTO pheader VALUES(?, ?, ?, ?, ?, ?, ?)");
		ps.setInt(1, 1);
		ps.setTimestamp(2, new Timestamp(START));
		ps.setTimestamp(3, new Timestamp(START + 9000));
		ps.setShort(4, (short) 1);
		ps.setString(5, null);
		ps.setString(6, null);
		ps.setString(7, "Old protocol");
		ps.executeUpdate();
		for (short n = 1; n <= 2; n++) {
			ps = c.prepareStatement("INSERT INTO chheader VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			// Channel n gets cref 1000 + n and name "ch" + n, which comes back as the channel
			// description checked below.
			Object[] row = { 1, 1000 + n, "DS300", "12", (short) 2, "", "ch" + n, n, "V", (short) 1, 20f, 0.5f, "", "" };
			for (int i = 0; i < row.length; i++)
				ps.setObject(i + 1, row[i]);
			ps.executeUpdate();
			ps = c.prepareStatement("INSERT INTO record VALUES(?, ?, ?)");
			for (int id = 0; id < 10; id++) {
				ps.setInt(1, 1000 + n);
				ps.setInt(2, id);
				// Value is id * n + 0.5, so ID 9 gives 9.5 on channel 1 and 18.5 on channel 2,
				// both exact as float.
				ps.setFloat(3, id * n + 0.5f);
				ps.executeUpdate();
			}
		}
		// The password is set last, so the upgrader must log in with DEFAULT_DB_ADMIN_PWD;
		// SHUTDOWN writes and closes the database before the child JVM opens it.
		st.execute("SET PASSWORD \"" + DBController.DEFAULT_DB_ADMIN_PWD + "\"");
		st.execute("SHUTDOWN");
		c.close();
	}

	@Test
	public void oldDatabaseIsUpgradedOnceToARecordFile() throws Exception {
		File dir = tmp.getRoot();
		makeOldDatabase(dir);

		assertEquals(Upgrader.DB_UPGRADE_OK, runUpgradeIn(dir));

		// the record files went into "data" in the working folder, where a new CSMDF opens
		PHeaderCSMDF.setMyDirectory(new File(dir, CSMDF.DEFAULT_DATABASE_DIRECTORY_NAME).getPath());
		// Created only after the directory is set, since a new CSMDF opens that folder.
		CSMDF db = new CSMDF();
		ArrayList<NProtocolHeader> list = db.getProtocolHeaderList();
		assertEquals(1, list.size());
		NProtocolHeader ph = list.get(0);
		assertEquals("Old protocol", ph.getDescription());
		assertEquals(10, ph.NumOfSamples);
		ArrayList<NChannelHeader> chs = CSMDF.findChannelHeaders(ph.Pref);
		assertEquals(2, chs.size());
		assertEquals("ch2", chs.get(1).getDescription());
		ArrayList<NMeasurementRecordLine> lines = db.queryMeasurementRecord(ph.Pref, null, -1, -1);
		assertEquals(10, lines.size());
		assertEquals(9, lines.get(9).ID);
		assertArrayEquals(new double[] { 9.5, 18.5 }, lines.get(9).Values, 0);

		String report = new String(Files.readAllBytes(new File(dir, Upgrader.REPORT_FILE_NAME).toPath()),
				StandardCharsets.UTF_8);
		assertTrue(report, report.contains("Converted record file 'Old protocol'"));
		// 20 is the old record table's row count: 2 channels times 10 IDs.
		assertTrue(report, report.contains("total records 20."));

		// config.version now marks the upgrade: a second start leaves the database alone
		assertEquals(Upgrader.DB_UPGRADE_DATABASE_ALREADY_UPGRADED, runUpgradeIn(dir));
		// The same db still lists one record file, so the second run added none.
		assertEquals(1, db.getRecordFileList().size());
	}
}
