package com.cs.database;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PHeaderCSMDFTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void powerLossGapIsFilledWithNAKeepingTheLastLine() {
		CSMDF db = CSMDFTest.newDatabase(tmp.getRoot());
		NProtocolHeader ph = CSMDFTest.createRecord(db, "Gap", CSMDFTest.GAP);
		File file = CSMDF.findRecordFile(ph.Pref);
		// PHeaderCSMDF looks in the database CSMDF has open
		assertEquals(file, PHeaderCSMDF.findRecordFile(ph.Pref));
		assertEquals(2, PHeaderCSMDF.findChannelHeaders(ph.Pref).size());

		PHeaderCSMDF reader = new PHeaderCSMDF(ph.Pref);
		assertFalse(reader.isNONAFile(7));
		assertFalse(reader.fillLostPowerNA(7));

		// the record reads back whole, with the end time of its last line
		ArrayList<NMeasurementRecordLine> lines = db.queryMeasurementRecordByRecordID(ph.Pref, null, -1, -1);
		assertEquals(CSMDF.POSITION_1ST_CHANNEL_HEADER + 2 * 918 + 10 * 20, file.length());
		assertEquals(10, lines.size());
		assertEquals(CSMDFTest.START + 9000, CSMDF.calculateEndTime(ph.Pref) / 1000 * 1000);
		for (int i = 0; i < 10; i++)
			assertEquals(i, lines.get(i).ID);
		assertArrayEquals(new double[] { 2.25, -2 }, lines.get(2).Values, 0);
		for (int i = 3; i < 6; i++)
			assertArrayEquals(new double[] { -9999, -9999 }, lines.get(i).Values, 0);
		assertArrayEquals(new double[] { 6.25, -6 }, lines.get(6).Values, 0);
		assertArrayEquals(new double[] { 9.25, -9 }, lines.get(9).Values, 0);

		// a record it cannot fill (no gap to copy up to) answers failure
		NProtocolHeader whole = CSMDFTest.createRecord(db, "Whole", CSMDFTest.range(3));
		assertTrue(new PHeaderCSMDF(whole.Pref).fillLostPowerNA(3));
	}
}
