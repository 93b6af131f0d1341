/*
 * Maps a 161-byte little-endian record that describes one logger file onto public fields, and back
 * again. parseByteArray decodes a received array in field order, and buildByteArray writes the
 * same fields in the same order into a new array. A record with an empty name is rejected.
 */
package com.cs.cscomm.structs;

import com.cs.cscomm.CommConst;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CSCOMM_LOGGER_FILE_INFO_DS310 extends CSCOMM_BASE_STRUCT {
    public byte[] fileName;
    public long timeFirstSample;
    public int numOfSample;
    public byte numOfChannel;
    public int status;
    public int sampleRate;
    public byte[] decription;
    
    public CSCOMM_LOGGER_FILE_INFO_DS310(){
        // The 12 name bytes, plus 8, 4, 1, 4 and 4, plus 128 description bytes, add up to 161.
        // buildByteArray allocates exactly this, so both arrays must keep their lengths.
        size = 161;
        fileName = new byte[12];
        decription = new byte[128];
    }

    @Override
    public boolean parseByteArray(byte[] byteArray) {
        try{
            ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
            byteBuf.order(ByteOrder.LITTLE_ENDIAN);
            byteBuf.get(fileName, 0, 12);
            String fileNameStr = CommConst.byteArrayToString(fileName);
            // A blank or unreadable name ends parsing early with false, and the fields after the
            // name keep their earlier values.
            if(fileNameStr == null){
                return false;
            }else if("".equals(fileNameStr.trim())){
                return false;
            }
            // If the array is shorter than 161 bytes, a get throws BufferUnderflowException, which
            // the catch turns into false.
            timeFirstSample = byteBuf.getLong();
            numOfSample = byteBuf.getInt();
            numOfChannel = byteBuf.get();
            status = byteBuf.getInt();
            sampleRate = byteBuf.getInt();
            byteBuf.get(decription, 0, 128);
        } catch(Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public byte[] buildByteArray() {
        try{
            byte[] byteArray = new byte[size];
            ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
            byteBuf.order(ByteOrder.LITTLE_ENDIAN);
            byteBuf.put(fileName);
            byteBuf.putLong(timeFirstSample);
            byteBuf.putInt(numOfSample);
            byteBuf.put(numOfChannel);
            byteBuf.putInt(status);
            byteBuf.putInt(sampleRate);
            byteBuf.put(decription);
            return byteArray;
        } catch(Exception e){
            // A put that overruns the buffer, for example when an array field has grown past its
            // length, yields null instead of a partial array.
            return null;
        }
    }
    
}
