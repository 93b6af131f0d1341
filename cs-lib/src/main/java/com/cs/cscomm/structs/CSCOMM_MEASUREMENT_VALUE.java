/*
 * Carries one measured value as a 7-byte little-endian record: four value bytes, then the
 * Resolution, UnitIndex and Status bytes. Value is held as a double, although the record has only
 * 32 bits for it. The one-argument parse reads those bits as a float, then reads them again as a
 * signed int when CommConst.IsConsumptionUnit accepts the unit index. The two-argument parse
 * instead picks the reading from an output value type. buildByteArray always writes Value narrowed
 * to float.
 */
package com.cs.cscomm.structs;

import com.cs.cscomm.CommConst;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CSCOMM_MEASUREMENT_VALUE extends CSCOMM_BASE_STRUCT
{
    public double Value;
    public byte Resolution;
    public byte UnitIndex;
    public byte Status;
    
    public CSCOMM_MEASUREMENT_VALUE()
    {
        this.size = 7;
    }
    
    @Override
    public boolean parseByteArray(byte[] byteArray) 
    {	
        try 
        {
            ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
            
            byteBuf.order(ByteOrder.LITTLE_ENDIAN);
            
            Value = byteBuf.getFloat();
            
            Resolution = byteBuf.get();
            
            UnitIndex = byteBuf.get();
            
            Status = byteBuf.get();
            
            // consumption units carry an integer instead of a float
            if(CommConst.IsConsumptionUnit(UnitIndex))
            {
                // rewind returns to offset 0 so that getInt reinterprets the same four bytes; for
                // example, bytes 0A 00 00 00 give 10 rather than a tiny float. The value has to be
                // read a second time because the unit index that decides the reading comes after
                // it.
                byteBuf.rewind();
                Value = byteBuf.getInt();
            }
        } 
        catch (Exception e) 
        {
            System.out.println("CSC0MM_MEASUREMENT_VALUE: " + e.getMessage());
            
            return false;
        } 
        
        return true;
    }

    @Override
    public byte[] buildByteArray() 
    {
        try 
        {
            byte[] byteArray = new byte[size];
            
            ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
            
            byteBuf.order(ByteOrder.LITTLE_ENDIAN);
            
            byteBuf.putFloat((float) Value);
            
            byteBuf.put(Resolution);
            
            byteBuf.put(UnitIndex);
            
            byteBuf.put(Status);
            
            return byteArray;
        } 
        catch (Exception e) 
        {
            return null;
        } 
    }
    
    /**
     * Status is a bit set; 0x0C, for example, makes both isInvalid and isOverRange return true.
     */
    public boolean isInvalid()
    {
        if((Status&VALUE_INVALID) == VALUE_INVALID)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public static final byte VALUE_INVALID = 0x04;
    
    public static final byte VALUE_OVERRANGE = 0x08;
    
    public boolean isOverRange()
    {
        return (Status&VALUE_OVERRANGE) == VALUE_OVERRANGE;
    }
    
    /**
     * Assigned to Value when the output type is none of 4, 6 or 8.
     */
    private static double DATA_OUTPUT_VALUE_TYPE_INVALID = -8885;
    // output value type: 4 = signed 32-bit, 6 = unsigned 32-bit, 8 = float
    public boolean parseByteArray(byte[] byteArray, int MBOutputValueType) 
    {	
        try 
        {
            ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
            
            byteBuf.order(ByteOrder.LITTLE_ENDIAN);
            
            if(MBOutputValueType == 4)
            {
                Value = byteBuf.getInt();
            }
            else if(MBOutputValueType == 6)
            {
                // In the unsigned case each byte is lifted to 0-255 and shifted into a long in
                // little-endian order, so FF FF FF FF gives 4294967295 where getInt would give -1.
                byte[] valueByte = new byte[4];
                
                valueByte[0] = byteBuf.get();
                valueByte[1] = byteBuf.get();
                valueByte[2] = byteBuf.get();
                valueByte[3] = byteBuf.get();
                
                long[] valueLong = new long[4];
                
                valueLong[0] = valueByte[0] < 0 ? valueByte[0] + 256: valueByte[0];
                valueLong[1] = valueByte[1] < 0 ? valueByte[1] + 256: valueByte[1];
                valueLong[2] = valueByte[2] < 0 ? valueByte[2] + 256: valueByte[2];
                valueLong[3] = valueByte[3] < 0 ? valueByte[3] + 256: valueByte[3];
                
                long tmp;
                tmp = (valueLong[3] << 24) + (valueLong[2] << 16) + (valueLong[1] << 8) + valueLong[0];
                
                Value = tmp;
            }
            else if(MBOutputValueType == 8)
            {
                Value = byteBuf.getFloat();
            }
            else
            {
                // The float is read only to move past the four value bytes, so Resolution,
                // UnitIndex and Status still come from offsets 4 to 6.
                Value = byteBuf.getFloat();
                Value = DATA_OUTPUT_VALUE_TYPE_INVALID;
            }
            
            Resolution = byteBuf.get();
            
            UnitIndex = byteBuf.get();
            
            Status = byteBuf.get();
        } 
        catch (Exception e) 
        {
            // Unlike the one-argument parse, failures here print nothing.
            return false;
        } 
        
        return true;
    }
}
