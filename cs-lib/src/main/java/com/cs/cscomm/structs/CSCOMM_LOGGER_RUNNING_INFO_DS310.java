/*
 * Decodes the 40-byte little-endian status record of a running logger into public fields. The
 * record is only read: buildByteArray throws UnsupportedOperationException on every call.
 */
package com.cs.cscomm.structs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CSCOMM_LOGGER_RUNNING_INFO_DS310 extends CSCOMM_BASE_STRUCT {
    public byte[] fileName;
    public byte numOfChannel;
    public int numOfSample;
    public int numOfSampleRemaining;
    public int timeRemaining;
    public int rate;
    public byte sizeRemaining;
    public byte[] accessCode;
    public long timeOfFirstSample;
    
    public CSCOMM_LOGGER_RUNNING_INFO_DS310() {
        // The 12 name bytes, 1 channel byte, four 4-byte counts, 1 size byte, 2 access-code bytes
        // and an 8-byte time add up to 40.
        size = 40;
        fileName = new byte[12];
        accessCode = new byte[2];
    }

    @Override
    public boolean parseByteArray(byte[] byteArray) {
        try{
            ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
            byteBuf.order(ByteOrder.LITTLE_ENDIAN);
            
            byteBuf.get(fileName,0,12);
            numOfChannel = byteBuf.get();
            numOfSample = byteBuf.getInt();
            numOfSampleRemaining = byteBuf.getInt();
            timeRemaining = byteBuf.getInt();
            rate = byteBuf.getInt();
            sizeRemaining = byteBuf.get();
            byteBuf.get(accessCode,0,2);
            timeOfFirstSample = byteBuf.getLong();
        
        } catch (Exception e){
            // An array shorter than 40 bytes ends here with false, and the fields read before the
            // failure keep their new values.
            System.out.println("CSCOMM_LOGGER_RUNNING_INFO_DS310: " + e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public byte[] buildByteArray() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
