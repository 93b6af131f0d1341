/*
 * Holds the 307-byte little-endian logger setting record: description, channel list, rate, memory
 * mode, alarm start time and start condition. initiateSettings fills the fields from caller
 * choices, buildByteArray packs them in record order, and parseByteArray reads a received record
 * back in the same order. StartCondition is private and changes only through initiateSettings and
 * parseByteArray.
 */
package com.cs.cscomm.structs;

import com.cs.cscomm310.CommConstDS310;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

public class CSCOMM_LOGGER_SETTING_CLASSIC extends CSCOMM_BASE_STRUCT {
    public byte[] loggerDescription;
    public byte numberOfChannel;
    public int sampleRate;
    public int modeOfMemory;
    public long alarmTimeStart;
    public byte[] logicChannel;
    public byte[] reserved;
    private byte StartCondition;
    
    public CSCOMM_LOGGER_SETTING_CLASSIC(){
        // The fixed-width fields take 79 bytes, and the rest is the description and channel
        // arrays, whose lengths come from CommConstDS310.
        size = 307;
        loggerDescription = new byte[CommConstDS310.LEN_LOG_DESP];
        logicChannel = new byte[CommConstDS310.MAX_CHANNEL];
        reserved = new byte[63];
    }

    @Override
    public boolean parseByteArray(byte[] byteArray) {
        try{
            ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
            byteBuf.order(ByteOrder.LITTLE_ENDIAN);
            
            byteBuf.get(loggerDescription,0,CommConstDS310.LEN_LOG_DESP);
            numberOfChannel = byteBuf.get();
            sampleRate = byteBuf.getInt();
            // The mode travels as 2 bytes and is sign-extended into the int.
            modeOfMemory = byteBuf.getShort();
            alarmTimeStart = byteBuf.getLong();
            byteBuf.get(logicChannel,0,CommConstDS310.MAX_CHANNEL);
            StartCondition = byteBuf.get();
            byteBuf.get(reserved,0,63);
        } catch (Exception e){
            System.out.println("CSCOMM_LOGGER_SETTING_DS310: " + e.getMessage());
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
            byteBuf.put(loggerDescription);
            byteBuf.put(numberOfChannel);
            byteBuf.putInt(sampleRate);
            byteBuf.putShort((short)modeOfMemory);
            byteBuf.putLong(alarmTimeStart);
            byteBuf.put(logicChannel);
            byteBuf.put(StartCondition);
            byteBuf.put(reserved);
            
            return byteArray;
        }catch(Exception e){
            return null;
        }
    }
    
    /**
     * logChannels and the description bytes must fit their arrays, or System.arraycopy throws
     * IndexOutOfBoundsException. A null argument throws NullPointerException.
     */
    public void initiateSettings(byte[] logChannels,int sampleRate,boolean stopWhenMemoryFull,boolean average,boolean timeStart,Calendar startTime,String description){
        int channelSize = logChannels.length;
        System.arraycopy(logChannels, 0, logicChannel, 0, channelSize);
        numberOfChannel = (byte) channelSize;
        this.sampleRate = sampleRate;
        // Bit 0 is 0 to stop when memory fills and 1 otherwise, and averaging adds 2, so no stop
        // with averaging gives 1 + 2 = 3.
        if(stopWhenMemoryFull){
            modeOfMemory = 0;
        }else {
            modeOfMemory = 1;
        }
        
        if(average)
            modeOfMemory += 2;
        
        if(timeStart){
            StartCondition = (byte) CommConstDS310.LOG_CONTROL_LOG_START_ALARM_TIME;
        }else {
            StartCondition = (byte) CommConstDS310.LOG_CONTROL_LOG_START_IMMEDIATELY;
        }
        
        // getBytes uses the platform default charset, so a non-ASCII description can take more
        // bytes than it has characters.
        byte[] descriptionBytes = description.getBytes();
        int desBytesLen = descriptionBytes.length;
        
        System.arraycopy(descriptionBytes, 0, loggerDescription, 0, desBytesLen);
        
        // startTime is turned into an RTC value and then into the packed long stored here, both
        // through CommConstDS310.
        alarmTimeStart = CommConstDS310.RTCTimeToLong(CommConstDS310.CalendarToRTCTime(startTime));
    }
}
