/*
 * Converts a 35-byte logger channel record: channel, unit index and resolution bytes, then an
 * 11-byte custom unit and a 21-byte description (3 + 11 + 21 = 35).
 */
package com.cs.cscomm.structs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CSCOMM_LOGGER_CH_SETTING extends CSCOMM_BASE_STRUCT {

	public static final int CUSTOMER_UNIT_SIZE = 11;
	public static final int CH_DESCRIPTION_SIZE = 21;

	/**
	 * The text arrays are allocated at their wire sizes so parsing can fill them in place and
	 * building writes exactly 35 bytes.
	 */
	public CSCOMM_LOGGER_CH_SETTING() {
		size = 35;
		CustomUnit = new byte[CUSTOMER_UNIT_SIZE];
		ChDescription = new byte[CH_DESCRIPTION_SIZE];
	}

	@Override
	public boolean parseByteArray(byte[] byteArray) {
		try {
			ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
			byteBuf.order(ByteOrder.LITTLE_ENDIAN);
			Channels = byteBuf.get();
			UnitIndex = byteBuf.get();
			Resolution = byteBuf.get();

			// The custom unit comes before the description on the wire; if either array has been
			// replaced by a shorter one, the copy throws and false is returned.
			byteBuf.get(CustomUnit, 0, CUSTOMER_UNIT_SIZE);
			byteBuf.get(ChDescription, 0, CH_DESCRIPTION_SIZE);

			return true;

		} catch (Exception ex) {
			System.out.println("CSCOMM_LOGGER_CH_SETTING: "
					+ ex.getMessage());
		}
		return false;
	}

	@Override
	public byte[] buildByteArray() {
		try {
			byte[] byteArray = new byte[size];
			ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
			byteBuf.order(ByteOrder.LITTLE_ENDIAN);
			byteBuf.put(Channels);
			byteBuf.put(UnitIndex);
			byteBuf.put(Resolution);

			// Both arrays are written at their current lengths, so they must total 32 bytes for
			// the record to fill the 35-byte buffer exactly.
			byteBuf.put(CustomUnit);
			byteBuf.put(ChDescription);
			return byteArray;

			
		} catch (Exception ex) {
			
		}

		return null;
	}

	public byte Channels;
	public byte UnitIndex;
	public byte Resolution;
	public byte[] CustomUnit;
	public byte[] ChDescription;

}
