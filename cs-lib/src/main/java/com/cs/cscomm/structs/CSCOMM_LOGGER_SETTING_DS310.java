/*
 * Holds the 408-byte little-endian setting record, laid out like the classic record but with 254
 * channel slots and 10 reserved bytes. initiateSettings turns caller choices into field values,
 * buildByteArray writes them in record order, and parseByteArray reads them back in that order.
 * StartCondition is private and is set only by initiateSettings and parseByteArray.
 */
package com.cs.cscomm.structs;

import com.cs.cscomm310.CommConstDS310;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

public class CSCOMM_LOGGER_SETTING_DS310 extends CSCOMM_BASE_STRUCT {
    public byte[] loggerDescription;
    public byte numberOfChannel;
    public int sampleRate;
    public int modeOfMemory;
    public long alarmTimeStart;
    public byte[] logicChannel;
    public byte[] reserved;
    private byte StartCondition;
    
    public CSCOMM_LOGGER_SETTING_DS310(){
        // Besides the description and the 254 channel bytes, the record has 26 fixed bytes: count
        // 1, rate 4, mode 2, alarm start 8, start condition 1 and reserved 10.
        size = 408;
        loggerDescription = new byte[CommConstDS310.LEN_LOG_DESP];
        logicChannel = new byte[254];
        reserved = new byte[10];
    }

    @Override
    public boolean parseByteArray(byte[] byteArray) {
        try{
            ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
            byteBuf.order(ByteOrder.LITTLE_ENDIAN);
            
            byteBuf.get(loggerDescription,0,CommConstDS310.LEN_LOG_DESP);
            numberOfChannel = byteBuf.get();
            sampleRate = byteBuf.getInt();
            modeOfMemory = byteBuf.getShort();
            alarmTimeStart = byteBuf.getLong();
            // Reads CommConstDS310.FINAL_MAX_CHANNEL channel bytes into the 254-byte array, so
            // that constant must not exceed 254.
            byteBuf.get(logicChannel,0,CommConstDS310.FINAL_MAX_CHANNEL);
            StartCondition = byteBuf.get();
            byteBuf.get(reserved,0,10);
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
    
    public void initiateSettings(byte[] logChannels,int sampleRate,boolean stopWhenMemoryFull,boolean average,boolean timeStart,Calendar startTime,String description){
        int channelSize = logChannels.length;
        // Channels are copied from index 0, and more than 254 entries throw
        // IndexOutOfBoundsException. numberOfChannel records how many were given.
        System.arraycopy(logChannels, 0, logicChannel, 0, channelSize);
        numberOfChannel = (byte) channelSize;
        this.sampleRate = sampleRate;
        // modeOfMemory is 0 to stop when memory fills, otherwise 1, plus 2 when averaging, so
        // stopping with averaging gives 0 + 2 = 2.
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
        
        // The description must encode to no more than CommConstDS310.LEN_LOG_DESP bytes in the
        // default charset, or the copy below throws.
        byte[] descriptionBytes = description.getBytes();
        int desBytesLen = descriptionBytes.length;
        
        System.arraycopy(descriptionBytes, 0, loggerDescription, 0, desBytesLen);
        
        // startTime is converted to an RTC value and then to the long stored here, both through
        // CommConstDS310.
        alarmTimeStart = CommConstDS310.RTCTimeToLong(CommConstDS310.CalendarToRTCTime(startTime));
    }
}
