/*
 * Decodes one 24-byte logged sample. A timestamp comes first, then flow, consumption, pressure and
 * temperature, read little-endian at offsets 4, 8, 16 and 20.
 */
package com.cs.cscomm.structs;

import com.cs.cscomm.CommConst;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CSCOMM_S418_LOG_VALUE extends CSCOMM_BASE_STRUCT
{
	public int TimeStamp;
	    
	public float Flow;
	    
	public double Consumption;
	    
	public float Pressure;
	        
	public float Temperature;
		        	
    
    public CSCOMM_S418_LOG_VALUE() 
    {
        // Timestamp, flow, a double consumption, pressure and temperature make 24 bytes.
        this.size = 4 + 4 + 8 + 4 + 4;
    }
    
    @Override
    public boolean parseByteArray(byte[] byteArray) 
    {	
        try 
        {
            ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
            
            byteBuf.order(ByteOrder.LITTLE_ENDIAN);
            
            // The timestamp bytes are copied out and converted by CommConst.byteArrayToInt, so
            // their byte order follows that helper and not the buffer's little-endian setting. The
            // four gets still advance the buffer to offset 4.
            byte[] countArray = new byte[4];
            
            countArray[0] = byteBuf.get();
            countArray[1] = byteBuf.get();
            countArray[2] = byteBuf.get();
            countArray[3] = byteBuf.get();
            
            TimeStamp = CommConst.byteArrayToInt(countArray);
            
            Flow = byteBuf.getFloat();
            
            Consumption = byteBuf.getDouble();
            
            Pressure = byteBuf.getFloat();
            
            Temperature = byteBuf.getFloat();
        } 
        catch (Exception e) 
        {
            System.out.println("CSCOMM_S418_LOG_VALUE parseByteArray: " + e.getMessage());
            
            return false;
        } 
        
        return true;
    }

    @Override
    public byte[] buildByteArray() 
    {
        return null;
    }

}
