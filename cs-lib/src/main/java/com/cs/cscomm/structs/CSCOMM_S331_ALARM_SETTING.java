/*
 * Holds one alarm threshold setting as a 19-byte little-endian record: two doubles at offsets 0
 * and 8, then Direction, RelayIndex and Lcn as one byte each at offsets 16 to 18.
 */
package com.cs.cscomm.structs;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CSCOMM_S331_ALARM_SETTING extends CSCOMM_BASE_STRUCT implements Serializable
{	
	public double Threshold;

	public double Hysteresis;

	public int Direction;

	public int RelayIndex;

	public int Lcn;
	
	public CSCOMM_S331_ALARM_SETTING()
    {
        this.size = 19;
    }
	
	@Override
	public byte[] buildByteArray() 
	{
		try 
        {
            byte[] byteArray = new byte[size];
            
            ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
            
            byteBuf.order(ByteOrder.LITTLE_ENDIAN);
			
			byteBuf.putDouble(Threshold);
			
			byteBuf.putDouble(Hysteresis);
			
			// The int fields are cut to their low 8 bits, so 300 is sent as 44.
			byteBuf.put((byte)Direction);
			
			byteBuf.put((byte)RelayIndex);

			byteBuf.put((byte)Lcn);
            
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
			
			Threshold = byteBuf.getDouble();
			
			Hysteresis = byteBuf.getDouble();
			
			// Bytes are sign-extended when read back, so a stored 0xFF comes back as -1, not 255.
			Direction = byteBuf.get();
			
			RelayIndex = byteBuf.get();

			Lcn = byteBuf.get();
        } 
        catch (Exception e) 
        {
            System.out.println("CSC0MM_ALARM_SETTINGS: " + e.getMessage());
            
            return false;
        } 

        return true;
	}
}
