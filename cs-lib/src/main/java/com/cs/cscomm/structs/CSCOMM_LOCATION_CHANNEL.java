/*
 * Maps a 68-byte record in which a location, a sensor and a channel, each an index byte plus a
 * 21-byte description, are tied to a logical channel number and a flag byte. Parsing and building
 * use the same order, 3 × (1 + 21) + 1 + 1 = 68 bytes, so a field added to one method must go in
 * the same place in the other.
 */
package com.cs.cscomm.structs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CSCOMM_LOCATION_CHANNEL extends CSCOMM_BASE_STRUCT{

	private static final int LENGTH_21 = 21;

	public CSCOMM_LOCATION_CHANNEL()
	{
		size = 68;
	}
	public byte LocationIndex = 0;
	public byte[] LocationDesc = new byte[LENGTH_21];
	public byte SensorIndex = 0;
	public byte[] SensorDesc = new byte[LENGTH_21];
	public byte ChannelIndex = 0;
	public byte[] ChannelDesc = new byte[LENGTH_21];
	public byte LogicalChnNo;
	public byte Flag;
	
	@Override
	public boolean parseByteArray(byte[] byteArray) {

		try {
			ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
			byteBuf.order(ByteOrder.LITTLE_ENDIAN);
			LocationIndex = byteBuf.get();
			// Descriptions are copied into the existing 21-byte arrays rather than replacing them,
			// so any reference held to an array sees the new bytes.
			byteBuf.get(LocationDesc, 0, LENGTH_21);
			SensorIndex = byteBuf.get();
			byteBuf.get(SensorDesc, 0, LENGTH_21);
			ChannelIndex = byteBuf.get();
			byteBuf.get(ChannelDesc, 0, LENGTH_21);
			LogicalChnNo = byteBuf.get();
			Flag = byteBuf.get();
			
		
			
			return true;
	
		} catch (Exception ex) {
			System.out.println("CSCOMM_DS310_CHANNEL_SETTING: "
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
			// Building writes each description at its current array length; an array other than 21
			// bytes shifts the later fields, or overflows the buffer so that null is returned.
			byteBuf.put(LocationIndex);
			byteBuf.put(LocationDesc);
			byteBuf.put(SensorIndex);
			byteBuf.put(SensorDesc);
			byteBuf.put(ChannelIndex);
			byteBuf.put(ChannelDesc);
			byteBuf.put(LogicalChnNo);
			byteBuf.put(Flag);
			
			return byteArray;
			
			
		} catch (Exception ex) {
			
		}

		return null;
	}

}
