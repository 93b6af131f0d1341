/*
 * Serializes a 47-byte extended analogue type record: a base type byte, a resolution byte, high
 * and low scaling floats, an option int, a 21-byte type name and a 12-byte UTF-8 unit (1 + 1 + 4 +
 * 4 + 4 + 21 + 12 = 47), with multi-byte values little-endian. createNAValue gives an instance
 * whose fields are all zero, which builds to 47 zero bytes.
 */
package com.cs.cscomm.structs;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CSCOMM_EXT_ANA_ADDITIONAL_TYPE extends CSCOMM_BASE_STRUCT  implements Serializable{
	
	public CSCOMM_EXT_ANA_ADDITIONAL_TYPE()
	{
		size = 47;
	}

	@Override
	public boolean parseByteArray(byte[] byteArray) {
		try {
			ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
			byteBuf.order(ByteOrder.LITTLE_ENDIAN);
			
			BasicType = byteBuf.get();
			Resolution = byteBuf.get();
			AnaScalingHi = byteBuf.getFloat();
			AnaScalingLo = byteBuf.getFloat();
			Opt = byteBuf.getInt();
			// Exactly 21 and then 12 bytes are copied into the existing arrays; input shorter than
			// 47 bytes throws, is caught and yields false, and the fields read before the failure
			// keep their new values.
			byteBuf.get(TypeName, 0, 21);
			byteBuf.get(UnitInUTF8, 0, 12);
			return true;

		} catch (Exception ex) {
			System.out.println("CSC0MM_ALARM_SETTINGS: "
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

			byteBuf.put(BasicType);
			byteBuf.put(Resolution);
			byteBuf.putFloat(AnaScalingHi);
			byteBuf.putFloat(AnaScalingLo);
			// Opt is written as a 4-byte little-endian int, so an Opt of 1 appears as 01 00 00 00
			// at offsets 10 to 13.
			byteBuf.putInt(Opt);
			byteBuf.put(TypeName);
			byteBuf.put(UnitInUTF8);
			return byteArray;
			
		} catch (Exception ex) {
			
		}

		return null;
	}
	
	/**
	 * The assignments match the defaults a new instance already has, and the text arrays are fresh
	 * zeroed arrays of the wire sizes.
	 */
	public static CSCOMM_EXT_ANA_ADDITIONAL_TYPE createNAValue()
	{
		CSCOMM_EXT_ANA_ADDITIONAL_TYPE type = new CSCOMM_EXT_ANA_ADDITIONAL_TYPE();
		type.BasicType = 0;
		type.AnaScalingHi = 0;
		type.AnaScalingLo = 0;
		type.Opt = 0;
		type.Resolution = 0;
		type.TypeName = new byte[21];
		type.UnitInUTF8 = new byte[12];
		
		return type;
		
	}

	public byte     BasicType;  // without any alternative interpretation
	public byte     Resolution;
	public float    AnaScalingHi;     // scaling max. for bus slave
	public float    AnaScalingLo;     // scaling min. for bus slave
	public int     Opt;     // for image type sensor, it shall be key to
	                                          //     interpret image buffer

	public byte []TypeName = new byte[21]; // name of the extended type
	public byte []UnitInUTF8 = new byte[12];  // unit in UTF8 code 
}
