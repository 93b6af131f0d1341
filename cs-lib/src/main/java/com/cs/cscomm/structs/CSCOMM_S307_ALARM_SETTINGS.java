/*
 * Holds one alarm configuration as a 49-byte little-endian record. buildByteArray writes seven
 * single bytes from AlarmIndex to RelayIndex, then the 2-byte Reserved array, then four doubles at
 * offsets 9, 17, 25 and 33, and finally the 8-byte Reserved2 array. parseByteArray starts at
 * offset 0 with EnableFlag, reads the remaining single bytes, skips two bytes and reads the four
 * doubles. It assigns neither AlarmIndex nor the reserved arrays.
 */
package com.cs.cscomm.structs;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CSCOMM_S307_ALARM_SETTINGS extends CSCOMM_BASE_STRUCT implements Serializable
{	
	public byte AlarmIndex;

	public byte EnableFlag;

	public byte AssignedLCN;

	public byte TriggleDirection;

	// 0 no LED operation
	public byte EnableOpticalFlag;
	     
	public byte EnableAcousticsFlag;

	public byte RelayIndex;
	
	/**
	 * put writes the whole array, so the 49-byte size holds only while Reserved keeps 2 bytes and
	 * Reserved2 keeps 8. A longer array overflows the buffer and makes buildByteArray return null.
	 */
	public byte Reserved[] = new byte[2];

	public double FullValue;

	public double ThresholdValue;

	public double WarningValue;

	public double HystersisValue;

	public byte Reserved2[] = new byte[8];
	
	public CSCOMM_S307_ALARM_SETTINGS()
    {
        // 7 single bytes + 2 reserved + 4 doubles of 8 + 8 reserved = 49.
        this.size = 49;
    }
	
	@Override
	public byte[] buildByteArray() 
	{
		try 
        {
            byte[] byteArray = new byte[size];
            
            ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
            
            byteBuf.order(ByteOrder.LITTLE_ENDIAN);
			
			byteBuf.put(AlarmIndex);
			
			byteBuf.put(EnableFlag);
			
			byteBuf.put(AssignedLCN);
			
			byteBuf.put(TriggleDirection);
			
			byteBuf.put(EnableOpticalFlag);
			
			byteBuf.put(EnableAcousticsFlag);

			byteBuf.put(RelayIndex);
			
			byteBuf.put(Reserved);
			
			byteBuf.putDouble(FullValue);
			
			byteBuf.putDouble(ThresholdValue);
			
			byteBuf.putDouble(WarningValue);

			byteBuf.putDouble(HystersisValue);

			byteBuf.put(Reserved2);
            
            return byteArray;
        } 
        catch (Exception e) 
        {
            return null;
        } 
	}

	@Override
	public boolean parseByteArray(byte[] byteArray) 
	{	
		try 
        {
            ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
            
            byteBuf.order(ByteOrder.LITTLE_ENDIAN);
			
			EnableFlag = byteBuf.get();
			
			AssignedLCN = byteBuf.get();
			
			TriggleDirection = byteBuf.get();
			
			EnableOpticalFlag = byteBuf.get();
			
			EnableAcousticsFlag = byteBuf.get();

			RelayIndex = byteBuf.get();
			
			// skip reserved bytes
			byteBuf.get();
			byteBuf.get();
			
			FullValue = byteBuf.getDouble();
			
			ThresholdValue = byteBuf.getDouble();
			
			WarningValue = byteBuf.getDouble();

			HystersisValue = byteBuf.getDouble();
        } 
        catch (Exception e) 
        {
            System.out.println("CSC0MM_ALARM_SETTINGS: " + e.getMessage());
            
            return false;
        } 

        return true;
	}
}
