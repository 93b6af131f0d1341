package com.cs.cscomm;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import org.junit.Test;

public class CommConstTest {

	@Test
	public void intsAndShortsAreLittleEndian() {
		// the year as setDeviceTime sends it and getDeviceTime reads it back
		byte[] year = CommConst.intToByteArray(2024);
		assertArrayEquals(new byte[] { (byte) 0xE8, 0x07, 0, 0 }, year);
		assertEquals(2024, CommConst.twoBytesToInt(year[0], year[1]));
		assertEquals(-123456, CommConst.byteArrayToInt(CommConst.intToByteArray(-123456)));
		assertEquals(0x04030201, CommConst.fourBytesToInt((byte) 1, (byte) 2, (byte) 3, (byte) 4));

		byte[] s = CommConst.shortToByteArray((short) -2);
		assertArrayEquals(new byte[] { (byte) 0xFE, (byte) 0xFF }, s);
		assertEquals(-2, CommConst.byteArrayToShort(s));
		assertEquals(-2, CommConst.bytesToShort(s[0], s[1]));
		assertEquals(-2, CommConst.getSignedShortValue(s[0], s[1]));
		assertEquals(65534, CommConst.twoBytesToInt(s[0], s[1]));
		assertEquals(240, CommConst.byteToInt((byte) 0xF0));
		assertEquals("0A", CommConst.byteToString((byte) 0x0A));
		assertEquals("04D8", CommConst.shortToString((short) 0x04D8));
	}

	@Test
	public void floatsAndDoubles() {
		byte[] f = CommConst.floatToByteArray(1.5f); // 0x3FC00000
		assertArrayEquals(new byte[] { 0, 0, (byte) 0xC0, 0x3F }, f);
		assertEquals(1.5f, CommConst.byteArrayToFloat(f), 0f);

		double x = -273.15;
		byte[] lit = CommConst.doubleToByteArrayLitEnd(x);
		byte[] big = CommConst.doubleToByteArray(x);
		for (int i = 0; i < 8; i++) {
			assertEquals(lit[i], big[7 - i]);
		}
		assertEquals(x, CommConst.byteArrayToDouble(lit), 0.0);
		// little-endian wire bytes read through a big-endian buffer, then swapped back through the pair
		double swapped = ByteBuffer.wrap(lit).getDouble();
		assertEquals(x, CommConst.byteArrayToDouble(CommConst.doubleToByteArray(swapped)), 0.0);
	}

	@Test
	public void fixedLengthStrings() {
		assertArrayEquals(new byte[] { 'a', 'b', 0, 0 }, CommConst.stringToByteArray("ab", 4));
		byte[] name = CommConst.stringToByteArray("LONGFILENAME.CSD", 12);
		assertEquals("LONGFILENAME", CommConst.byteArrayToString(name));

		byte[] field = { 'm', (byte) 0xB3, 0, 'x', 0 };
		assertEquals("m\u00B3", CommConst.byteArrayToStringStopAt0(field));
		assertEquals("m\u00B3\0x\0", CommConst.byteArrayToString(field));
		assertEquals("\u00B0C", String.valueOf(CommConst.byteArrayToCharArray(new byte[] { (byte) 0xB0, 'C' })));
		assertEquals('\u00B0', CommConst.byteToChar((byte) 0xB0));

		assertEquals("Tank 1", CommConst.ValidateString(" Tank\u0001 1\0\0 "));
		assertEquals("", CommConst.ValidateString(null));
	}

	@Test
	public void unitTable() {
		for (int unit = 1; unit <= FA300.UNIT_N_G_M3; unit++) {
			assertEquals(unit, CommConst.getUnitIndex(CommConst.getPreDefinedUnit(unit)));
		}
		assertEquals(FA300.UNIT_N_M3, CommConst.getUnitIndex("m\u00B3"));
		assertEquals(0, CommConst.getUnitIndex("furlong"));
		assertEquals("", CommConst.getPreDefinedUnit(0));
		assertEquals("", CommConst.getPreDefinedUnit(200));

		assertTrue(CommConst.IsConsumptionUnit(FA300.UNIT_N_M3));
		assertTrue(CommConst.IsConsumptionUnit(FA300.UNIT_N_FT3));
		assertFalse(CommConst.IsConsumptionUnit(FA300.UNIT_N_M3_H));
		assertEquals(2, CommConst.UNIT_DATA_TYPE[FA300.UNIT_N_L]);
		assertEquals(0, CommConst.UNIT_DATA_TYPE[FA300.UNIT_N_DEGREE_C]);
		assertEquals(1000, CommConst.the10Times(3));
		assertEquals(1, CommConst.the10Times(0));
	}
}
