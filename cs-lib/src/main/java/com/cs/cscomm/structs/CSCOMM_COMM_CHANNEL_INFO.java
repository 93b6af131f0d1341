/*
 * Packs communication-channel information into a 5-byte little-endian record. Parsing reads back
 * only the last four fields.
 */
package com.cs.cscomm.structs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CSCOMM_COMM_CHANNEL_INFO extends CSCOMM_BASE_STRUCT{

	public CSCOMM_COMM_CHANNEL_INFO() {
		size = 1 + 1 + 2 + 1;		//0x05: 5
	}
	// byte: channel number is not part of the parsed data
	@Override
	public boolean parseByteArray(byte[] buffer) {
		
		try{
			ByteBuffer byteBuf = ByteBuffer.wrap(buffer);
			byteBuf.order(ByteOrder.LITTLE_ENDIAN);
			
			// Reads 4 bytes from offset 0: the type, a two-byte device ID and the channel count.
			// Any bytes after the fourth are ignored.
			CommChannelType = byteBuf.get();
			DeviceID = byteBuf.getShort();
			NumOfInternalMeasurementChannels = byteBuf.get();
			return true;
		}
		catch(Exception e){
			System.out.println("CSC0MM_COMM_CHANNEL_SETTINGS: "+e.getMessage());
		}
		
		return false;
	}

	@Override
	public byte[] buildByteArray() {
		try{
			byte[] buffer = new byte[size];
			ByteBuffer byteBuf = ByteBuffer.wrap(buffer);
			byteBuf.order(ByteOrder.LITTLE_ENDIAN);
			
			// The channel number leads the built record, so removing its first byte gives the
			// layout that parseByteArray expects.
			byteBuf.put(CommChannelNumber);
			byteBuf.put(CommChannelType);
			byteBuf.putShort(DeviceID);
			byteBuf.put(NumOfInternalMeasurementChannels);
			return buffer;
		}
		catch(Exception e){
			return null;
		}
	}
	
	public byte CommChannelNumber;
	public byte CommChannelType;
	public short DeviceID;	
	public byte NumOfInternalMeasurementChannels;	
}
