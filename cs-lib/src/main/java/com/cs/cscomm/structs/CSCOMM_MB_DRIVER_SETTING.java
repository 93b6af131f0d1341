/*
 * Holds a block of driver settings carried as a 22-byte little-endian record. parseByteArray and
 * buildByteArray walk the fields in the same order, so a built array parses back to the same
 * values. The offsets are 0 SlaveAddress, 2 BaudrateDword, 6 BaudrateIndex, 8 ParityFraming, 10
 * ResponseTimeOut, 12 ResponseDelay, 14 InterframeSpacingUs, 18 InterframeSpacingChar and 20
 * TransmissionMode.
 */
package com.cs.cscomm.structs;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CSCOMM_MB_DRIVER_SETTING extends CSCOMM_BASE_STRUCT implements Serializable
{
    public short MB_SlaveAddress;
    public int MB_BaudrateDword;
    public short MB_BaudrateIndex;
    public short MB_ParityFraming;
    public short MB_ResponseTimeOut;
    public short MB_ResponseDelay;
    public int MB_InterframeSpacingUs;
    public short MB_InterframeSpacingChar;
    public short MB_TransmissionMode;
    
    public CSCOMM_MB_DRIVER_SETTING() 
    {
        // Seven shorts and two ints give 7*2 + 2*4 = 22 bytes. buildByteArray allocates exactly
        // this, so adding a field means raising this number too.
        this.size = 22;
    }
    
    @Override
    public boolean parseByteArray(byte[] byteArray) 
    {	
        try 
        {
            // Longer input is read only up to offset 22. Shorter input throws part way and returns
            // false, with the fields read before the failure already replaced.
            ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
            
            byteBuf.order(ByteOrder.LITTLE_ENDIAN);
            
            MB_SlaveAddress = byteBuf.getShort();
            
            MB_BaudrateDword = byteBuf.getInt();
            
            MB_BaudrateIndex = byteBuf.getShort();
            
            MB_ParityFraming = byteBuf.getShort();
            
            MB_ResponseTimeOut = byteBuf.getShort();
            
            MB_ResponseDelay = byteBuf.getShort();
            
            MB_InterframeSpacingUs = byteBuf.getInt();
            
            MB_InterframeSpacingChar = byteBuf.getShort();
            
            MB_TransmissionMode = byteBuf.getShort();
        } 
        catch (Exception e) 
        {
            System.out.println("CSCOMM_MB_DRIVER_SETTING: " + e.getMessage());
            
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
            
            byteBuf.putShort(MB_SlaveAddress);
    
            byteBuf.putInt(MB_BaudrateDword);
    
            byteBuf.putShort(MB_BaudrateIndex);
    
            byteBuf.putShort(MB_ParityFraming);
    
            byteBuf.putShort(MB_ResponseTimeOut);
    
            byteBuf.putShort(MB_ResponseDelay);
    
            byteBuf.putInt(MB_InterframeSpacingUs);
    
            byteBuf.putShort(MB_InterframeSpacingChar);
    
            byteBuf.putShort(MB_TransmissionMode);
            
            return byteArray;
        } 
        catch (Exception e) 
        {
            return null;
        } 
    }
}
