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
		NProtocolHeader ph = CSMDFTest.createRecord(db, "Gap", 0, 1, 2, 5, 6);
		File file = CSMDF.findRecordFile(ph.Pref);
		// PHeaderCSMDF looks in the database CSMDF has open
		assertEquals(file, PHeaderCSMDF.findRecordFile(ph.Pref));
		assertEquals(2, PHeaderCSMDF.findChannelHeaders(ph.Pref).size());

		PHeaderCSMDF reader = new PHeaderCSMDF(ph.Pref);
		assertFalse(reader.isNONAFile(5));
		assertFalse(reader.fillLostPowerNA(5));

		NProtocolHeader read = db.readProtocolHeader(file);
		read.NumOfSamples = 7;
		ArrayList<NMeasurementRecordLine> lines = CSMDF.readAllMeasurementRecordLines(read);
		assertEquals(CSMDF.POSITION_1ST_CHANNEL_HEADER + 2 * 918 + 7 * 20, file.length());
		for (int i = 0; i < 7; i++)
			assertEquals(i, lines.get(i).ID);
		assertArrayEquals(new double[] { 2.25, -2 }, lines.get(2).Values, 0);
		assertArrayEquals(new double[] { -9999, -9999 }, lines.get(3).Values, 0);
		assertArrayEquals(new double[] { -9999, -9999 }, lines.get(4).Values, 0);
		assertArrayEquals(new double[] { 5.25, -5 }, lines.get(5).Values, 0);
		assertArrayEquals(new double[] { 6.25, -6 }, lines.get(6).Values, 0);
	}
}
