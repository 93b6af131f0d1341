/*
 * Converts the 8-byte device identification record to and from little-endian bytes. SIZE and the
 * size set in the constructor both equal 8.
 */
package com.cs.cscomm.structs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CSCOMM_DEVICE_ID extends CSCOMM_BASE_STRUCT{
	
	public static final int SIZE = 8;
	

	public CSCOMM_DEVICE_ID() {
		size = 1 + 2 + 1 + 4;		// 8
	}

	@Override
	public boolean parseByteArray(byte[] byteArray) {
		try{		
			ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
			byteBuf.order(ByteOrder.LITTLE_ENDIAN);
			
			BusVersion = byteBuf.get();
			// In little-endian order the low byte comes first. For example, bytes 34 12 at offsets
			// 1 and 2 give 0x1234.
			DeviceIdentification = byteBuf.getShort();
			SoftwareVersion = byteBuf.get();
			// The serial number takes offsets 4 to 7. A buffer shorter than 8 bytes throws here,
			// and false is returned.
			DeviceSerialNumber = byteBuf.getInt();
			
			return true;
		}
		catch(Exception e){
			System.out.println("CSC0MM_DEVICE_ID: "+e.getMessage());
		}
		
		return false;
	}

	@Override
	public byte[] buildByteArray() {
		
		try{
			byte[] byteArray = new byte[size];
			ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
			byteBuf.order(ByteOrder.LITTLE_ENDIAN);
			
			byteBuf.put(BusVersion);
			byteBuf.putShort(DeviceIdentification);
			byteBuf.put(SoftwareVersion);
			byteBuf.putInt(DeviceSerialNumber);

			return byteArray;
		}
		catch(Exception e){
			return null;
		}
	}
	
	public byte BusVersion;
	public short DeviceIdentification;
	public byte SoftwareVersion;
	public int DeviceSerialNumber;

}
