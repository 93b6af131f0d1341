package com.cs.cscomm;
import com.cs.cscomm.structs.CSCOMM_DEVICE_ID;
import com.cs.cscomm.structs.CSCOMM_DEVICE_MESSAGE;
import com.cs.cscomm.structs.CSCOMM_LOGGER_CH_SETTING;
import com.cs.cscomm.structs.CSCOMM_LOGGER_HEADER_SETTING;
import com.cs.database.CSMDF;
import com.cs.database.NChannelHeader;
import com.cs.database.NMeasurementRecordLine;
import com.cs.database.NProtocolHeader;
import com.cs.device.Device;
import com.cs.license.LicenseConst;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class CSComm {   
    private Logger logger = LicenseConst.getLogger();

    private boolean readCompleted;    
    private int numOfRecordsRead;    
    private boolean cancelLoggerReading;
    
    public int startLogger(Device dev) {
        final int commandSize = 3;
        byte[] response = new byte[512];
        byte[] command = new byte[commandSize];
        
        try{
            // "LG1"
            command[0] = 76;
            command[1] = 71;
            command[2] = 49;

            int reply = sendCommand(dev, command, response);
            return reply;
        } catch(Exception e) {
            logger.log(Level.INFO, "CSComm/startLogger Exception: " + e.getMessage());   
            return -255;
        }
    }

    public int stopLogger(Device dev) {
        final int commandSize = 3;
        byte[] response = new byte[512];
        byte[] command = new byte[commandSize];
        
        try{
            // "LG2"
            command[0] = 76;
            command[1] = 71;
            command[2] = 50;

            int reply = sendCommand(dev, command, response);
            return reply;
        } catch(Exception e) {
            logger.log(Level.INFO, "CSComm/stopLogger Exception: " + e.getMessage());   
            return -255;
        }
    }
    
    public int deleteProtocol(Device dev, short pheaderIndex) {
        final int commandSize = 5;
        byte[] response = new byte[512];
        byte[] command = new byte[commandSize];
        byte[] indexArray;
        // Deleting can take long on the device, so a 90-second timeout is used instead of the
        // default.
        final int reponseTimeOut = 90000;
        
        try{
            // "LG3" followed by the protocol index
            command[0] = 76;
            command[1] = 71;
            command[2] = 51;
            
            // The two bytes of the index follow the three command bytes.
            indexArray = CommConst.shortToByteArray(pheaderIndex);
            command[3] = indexArray[0];
            command[4] = indexArray[1];
                        
            int reply = sendCommand(dev, command, response, reponseTimeOut);
            return reply;
        } catch(Exception e) {
            logger.log(Level.INFO, "CSComm/deleteProtocol Exception: " + e.getMessage());   
            return -255;
        }
    }
    
    public int getLoggerStatus(Device dev) {
        final int commandSize = 3;
        byte[] response = new byte[512];
        byte[] command = new byte[commandSize];
        
        try{
            command[0] = 76;
            command[1] = 71;
            command[2] = 1;

            int reply = sendCommand(dev, command, response);
            
            // A reply of zero or less is returned as it is. Otherwise the status is the first
            // response byte.
            if(reply <= 0)
                return reply;
            else{                
                return response[0];
            }
        } catch(Exception e) {
            logger.log(Level.INFO, "CSComm/getLoggerStatus Exception: " + e.getMessage());   
            return -255;
        }
    }

    public int getProgress(Device dev, byte index) {		
        final int commandSize = 4;
        byte[] response = new byte[512];
        byte[] command = new byte[commandSize];
        
        try{
            command[0] = 83;
            command[1] = 83;
            command[2] = 4;
            command[3] = index;

            int reply = sendCommand(dev, command, response);
            
            // A reply of zero or less is returned as it is. Otherwise the progress is the first
            // response byte.
            if(reply <= 0)
                return reply;
            else{                
                return response[0];
            }
        } catch(Exception e) {
            logger.log(Level.INFO, "CSComm/getProgress Exception: " + e.getMessage());   
            return -255;
        }
    }
    
    public byte[] getLoggerLockKey(Device dev) {
        final int commandSize = 3;
        byte[] response = new byte[512];
        byte[] command = new byte[commandSize];
        byte[] result = new byte[2];
        
        try{
            command[0] = 76;
            command[1] = 71;
            command[2] = 54;

            int reply = sendCommand(dev, command, response);
            
            // A null result means either a failed reply or an exception.
            if(reply <= 0)
                return null;
            else{
                result[0] = response[0];
                result[1] = response[1];
                return result;
            }
        } catch(Exception e) {
            logger.log(Level.INFO, "CSComm/getLoggerLockKey Exception: " + e.getMessage());   
            return null;
        }
    }
    
    public int setLoggerLockKey(Device dev, byte[] key) {        
        final int commandSize = 5;
        byte[] response = new byte[512];
        byte[] command = new byte[commandSize];
        
        // The key must have at least 2 bytes, and only the first two are sent.
        if(key == null || key.length < 2)
            return -255;
        
        try{
            command[0] = 76;
            command[1] = 71;
            command[2] = 53;

            command[3] = key[0];
            command[4] = key[1];
            
            int reply = sendCommand(dev, command, response);
            return reply;           
        } catch(Exception e) {
            logger.log(Level.INFO, "CSComm/setLoggerLockKey Exception: " + e.getMessage());   
            return -255;
        }
    }
    
    public int setLoggerReadingTime(Device dev, int pheaderIndex, Calendar time) {    
        int commandSize = 13;
        byte[] response = new byte[512];
        byte[] command = new byte[commandSize];
        byte[] timeArray;
        
        // Protocol indices start at 1.
        if(dev == null || pheaderIndex < 1)
            return -255;
        
        try{
            command[0] = 76;
            command[1] = 71;
            command[2] = 52;

            // Only the first two bytes of the int are sent.
            timeArray = CommConst.intToByteArray(pheaderIndex);
            command[3] = timeArray[0];
            command[4] = timeArray[1];
            
            // The fields are sent as single bytes. Day of week uses the Calendar numbering, and
            // month is sent as 1 to 12 because Calendar months start at 0.
            command[5] = (byte)time.get(Calendar.SECOND);
            command[6] = (byte)time.get(Calendar.MINUTE);
            command[7] = (byte)time.get(Calendar.HOUR_OF_DAY);
            command[8] = (byte)time.get(Calendar.DAY_OF_MONTH);
            command[9] = (byte)time.get(Calendar.DAY_OF_WEEK);
            command[10] = (byte)(time.get(Calendar.MONTH) + 1);
            // The year is sent as two bytes, in the order intToByteArray gives.
            timeArray = CommConst.intToByteArray(time.get(Calendar.YEAR));
            command[11] = timeArray[0];
            command[12] = timeArray[1];
            
            int reply = sendCommand(dev, command, response);                    
            return reply;
        } catch(Exception e) {
            logger.log(Level.INFO, "CSComm/setLoggerLockKey Exception: " + e.getMessage());   
            return -255;
        }
    }
    
    public ArrayList<NProtocolHeader> readLoggedData(Device dev, CSMDF db) {
        NProtocolHeader pheader;
        ArrayList<NProtocolHeader> pheaders = new ArrayList<>();
        int numOfPHeader;        
        
        numOfRecordsRead = 0;    
        cancelLoggerReading = false;
        
        try { 
            numOfPHeader = getLoggerNumberOfProtocolHeader(dev);
                     
            // Protocol indices start at 1. The loop stops at the first header whose read did not
            // complete, and returns what it has read so far.
            for(int i = 1;i <= numOfPHeader && !cancelLoggerReading;i++) {
                readCompleted = false;
                pheader = readSinglePHeader(dev, db, i, null, false);
                
                if(pheader != null) {
                    pheaders.add(pheader);
                }
                
                if(!readCompleted) {
                    return pheaders;
                }
            }
        
            return pheaders;
        } catch (Exception e) {
            // An exception returns null, not the partial list.
            readCompleted = true;
            logger.log(Level.INFO, "CSComm/readLoggedData(all) Exception: " + e.getMessage());   
            return null;
        }
    }
    
    public NProtocolHeader readLoggedData(Device dev, CSMDF db, int pheaderIndex, Calendar startTime, Calendar endTime) {
        CSCOMM_DEVICE_ID deviceID = new CSCOMM_DEVICE_ID();
        byte[] response = new byte[512];
        int reply;
        float softwareVersion;
        
        try {
            // The device ID is requested first, and the read stops if it cannot be parsed.
            reply = sendCommand(dev, "A".getBytes(), response);
            if(reply <= 0)
                return null;
            
            if(!deviceID.parseByteArray(response))
                return null;
            // The version byte is read as two decimal digits in its nibbles. For example, 0x21
            // (33) gives 33/16*10 + 33%16 = 21, which becomes 2.1.
            softwareVersion = (deviceID.SoftwareVersion / 16 * 10 + deviceID.SoftwareVersion % 16) / 10.0f;
            return readLoggerBasedOnTime(dev, db, pheaderIndex, null, true, startTime, endTime);
        } catch(Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "CSComm/readLoggedData Exception: " + e.getMessage());         
            return null;
        }
    }
    
    public NProtocolHeader readLoggedData(Device dev, CSMDF db, int pheaderIndex) {
        return readLoggedData(dev, db, pheaderIndex, null, false);
    }
        
    public NProtocolHeader readLoggedData(Device dev, CSMDF db, int pheaderIndex, File existingFile, boolean toReplace) {
        
        NProtocolHeader pheader;
        
        // The counters are reset for this single read, so a cancel from a previous read does not
        // carry over.
        numOfRecordsRead = 0;    
        readCompleted = false;
        cancelLoggerReading = false;
        
        pheader = readSinglePHeader(dev, db, pheaderIndex, existingFile, toReplace);
        
        return pheader;
    }        
        
    private NProtocolHeader readSinglePHeader(Device dev, CSMDF db, int pheaderIndex, File existingFile, boolean toReplace) {
                
        NProtocolHeader pheader;
        NChannelHeader chheader;
        short index;
        short chcount;
        ArrayList<NChannelHeader> chheaders;
        
        float softwareVersion;        
        boolean[] isLong;
        int[] dataTypes;
        short[] resolutionDivids;
        CSCOMM_DEVICE_ID deviceID;
        
        CSCOMM_LOGGER_HEADER_SETTING pSetting;
        CSCOMM_LOGGER_CH_SETTING[] chSettings;
        
        int reply;
        int numOfDataLines;
        int actualNumOfDataLines = 0;
        boolean isOngoingProtocolHeader;
        int srateMilli;
                
        Timestamp actualStartTime;
        ByteBuffer segment = ByteBuffer.allocate(512);
        int segID;
        
        double value = 0;        
        int intValue;        
        int totalBytes;
        int processed;
        
        boolean[] firstValidData;
        int recordID;
        int numOfLoss = 0;
        
        File recordFile = null;
        NMeasurementRecordLine mRecordLine;
        NMeasurementRecordLine previousMRecordLine;
        FileOutputStream fileOut;
        boolean hasMoreData;
        long continueTimeMilli = 0;
        boolean continueFromLastReading = false;
        
        boolean readNotCompletedRight = false;
        NProtocolHeader existingPHeader;
        int position ;
       
        deviceID = new CSCOMM_DEVICE_ID();
        byte[] response = new byte[512];
        
        index = (short)pheaderIndex;
        isOngoingProtocolHeader = false;        
        
        try{                            
            reply = sendCommand(dev, "A".getBytes(), response);           
            
            if(reply <= 0)
                return null;
            else{                
                if(!deviceID.parseByteArray(response)){                    
                    return null;
                }
                
                // This uses the same nibble decoding as in readLoggedData. Version 2.0 and later
                // changes how values are parsed.
                softwareVersion = (deviceID.SoftwareVersion / 16 * 10 + deviceID.SoftwareVersion % 16) / 10.0f;                
                
                pSetting = getLoggerProtocolHeaderSetting(dev, index);
                if(pSetting == null){                    
                    return null;
                }
                
                actualNumOfDataLines = pSetting.StoredNumberOfSample;
                pheader = convertProtocolSettingToProtocolHeader(pSetting, dev, index);
                if(pheader == null){                  
                    return null;
                }

                // Status 3 is set while the read is in progress. It is replaced by 1 or 2 at the
                // end.
                pheader.Status = 3;
                pheader.DeviceID = deviceID.DeviceSerialNumber;
                
                // get channel settings
                chcount = (short)pSetting.ChannelNumRecorded;
                chSettings = readChannelSettingFromLogger(dev, index, pSetting);
                if(chSettings == null || chSettings.length == 0){
                    return null;
                }
                
                isLong = new boolean[chcount];
                dataTypes = new int[chcount];
                resolutionDivids = new short[chcount];
                chheaders = new ArrayList<>();
                
                for(int i = 0;i < chcount;i++) {
                    chheader = convertChannelSettingToChannelHeader(chSettings[i], dev);
                    isLong[i] = CommConst.IsConsumptionUnit(chSettings[i].UnitIndex);  
                    
                    // Before 2.0, the data type comes from a table indexed by unit. From 2.0 on,
                    // every value is 4 bytes, read as a long if isLong is set and as a float
                    // otherwise.
                    if(softwareVersion < 2.0f) {
                        dataTypes[i] = CommConst.UNIT_DATA_TYPE[chSettings[i].UnitIndex];
                    }
                    else {
                        dataTypes[i] = 1;
                    }
                    
                    // Short values are divided by this factor, which is derived from the channel
                    // resolution.
                    resolutionDivids[i] = (short)CommConst.the10Times(chSettings[i].Resolution);
                    // An empty unit text is replaced by two spaces. A null value is left as it is.
                    if(chheader.getUnitText() != null && chheader.getUnitText().length() == 0)
                        chheader.setUnitText("  ");
                    chheaders.add(i, chheader);
                }                      
                
                if(existingFile != null) {
                    existingPHeader = db.readProtocolHeader(existingFile);
                    // An existing file can be continued only if its device ID matches the device
                    // UUID, its start time matches to the second, and its channel count is the
                    // same. Otherwise nothing is read.
                    if(String.valueOf(existingPHeader.DeviceID).compareTo(dev.getUUID()) != 0 ||
                        (existingPHeader.StartTime / 1000) != (pheader.StartTime / 1000) ||
                        existingPHeader.NumOfChannels != pheader.NumOfChannels) {
                        return null;
                    }
                    
                    // The logger's new stop time is taken, and the old stop time, now in
                    // continueTimeMilli, becomes the cut-off for appending.
                    existingPHeader.StopTime = pheader.StopTime;
                    existingPHeader.NumOfSamples += pheader.NumOfSamples;
                    continueTimeMilli = existingPHeader.StopTime;
                    recordFile = existingFile;
                    pheader = existingPHeader;
                    
                    continueFromLastReading = true;
                }
                else {
                    reply = db.createRecordFile(dev.getName(), pheader, chheaders, toReplace); 
                    if(reply != 0) {
                        return null;
                    }  

                    recordFile = CSMDF.findRecordFile(pheader.Pref);
                    if(recordFile == null) {
                        return null;
                    }
                }
                
                // The file is opened in append mode, so rows follow the header that
                // createRecordFile wrote or the data already present.
                fileOut = new FileOutputStream(recordFile, true);                  
                srateMilli = pheader.SampleRate * pheader.SampleRateFactor;
                numOfDataLines = 0;                
                recordID = 0;
                
                mRecordLine = new NMeasurementRecordLine();
                mRecordLine.Values = new double[chcount];
                
                previousMRecordLine = new NMeasurementRecordLine();
                previousMRecordLine.Values = new double[chcount];
                
                // A protocol that is still being recorded ends with Status 1, a finished one with
                // 2. It also relaxes the row-count check.
                if(getCurrentLoggerProtocolHeaderIndex(dev) != index)
                    isOngoingProtocolHeader = false;
                else
                    isOngoingProtocolHeader = true;
                
                segID = 0;
                // The segment pointer is reset before the timestamp and the segments are read, so
                // reading starts at segment 0.
                getLoggerProtocolDataSegmentResetPointer(dev, index);
                actualStartTime = getLoggerProtocolDataSegmentTimeStamp(dev, index);
                if(actualStartTime == null){                  
                    return null;
                }
                
                // When continuing a file, its original start time is kept so that row times stay
                // aligned.
                if(!continueFromLastReading) {
                    pheader.StartTime = actualStartTime.getTime();
                }
        
                hasMoreData = true;
                
                firstValidData = new boolean[chcount];
                Arrays.fill(firstValidData, true);
                
                while(hasMoreData && !cancelLoggerReading) {
                    segment.clear();                        
                    reply = getLoggerProtocolDataSegment(dev, index, segment, (byte)segID);
                    // A "no data" reply ends the read normally. Any other negative reply is
                    // retried once, and a second failure stops the read and marks it incomplete.
                    if(reply == CSCOMM_DEVICE_MESSAGE.RC_LOG_NO_DATA) {
                        System.out.println("no data   " + reply);
                        hasMoreData = false;
                        break;
                    }
                    else if(reply < 0) {
                        System.out.println("failed 1:   " + reply);
                        reply = getLoggerProtocolDataSegment(dev, index, segment, (byte)segID);
                        if(reply < 0) {
                            System.out.println("failed 2:   " + reply);
                            // failed                            
                            hasMoreData = false;
                            readNotCompletedRight = true;
                            break;
                        }
                    }
                    
                    // The first byte of every segment is skipped, which is why processed starts at
                    // 1. The totalBytes value here is the segment reply length.
                    segment.position(0);
                    segment.get();
                    
                    totalBytes = reply;
                    // the first byte of the segment is skipped
                    processed = 1;
                        
                    while(processed < totalBytes) {
                        
                        position = segment.position();
                        
                        // 0xFE 0xFF 0xFF 0xFF marks a block followed by the number of lost samples
                        if(((segment.get(position + 0) ^ 0xFFFFFFFE) == 0) &&
                            (((segment.get(position + 1) & 0xFF) == 0xFF) &&
                            ((segment.get(position + 2) & 0xFF) == 0xFF)  &&
                            ((segment.get(position + 3) & 0xFF) == 0xFF))) {
                             
                            segment.position(segment.position() + 4 + 16);
                            numOfLoss = segment.getInt();
                            
                            // Each lost sample is written as a row of -9999.0 values. Its ID
                            // continues from recordID, so the IDs in the file stay contiguous
                            // across the gap.
                            for(int sampleNo = 0; sampleNo < numOfLoss; sampleNo++) {
                                mRecordLine = new NMeasurementRecordLine();
                                mRecordLine.Values = new double[chcount];
                                
                                mRecordLine.ID = recordID + sampleNo;                                
                                for(int chno = 0;chno < chcount;chno++) {
                                    mRecordLine.Values[chno] = -9999.0;
                                    numOfRecordsRead ++;
                                }
                                
                                // When appending to an existing file, only rows later than that
                                // file's stop time are written. For example, with StartTime
                                // 1,000,000 ms, a 2,000 ms rate and a stop time of 1,010,000, row
                                // 5 (1,010,000) is skipped and row 6 is written. New files get
                                // every row.
                                if(!continueFromLastReading || pheader.StartTime + ((long)recordID * srateMilli) > continueTimeMilli) {
                                    fileOut.write(CSMDF.intToByteArray(mRecordLine.ID));
                                    for(int j = 0;j < chcount;j++) {
                                        fileOut.write(CSMDF.doubleToByteArray(mRecordLine.Values[j]));
                                    }
                                }
                            }
                            
                            previousMRecordLine = new NMeasurementRecordLine(mRecordLine.ID, mRecordLine.Values);
                            // This must equal 4 marker bytes + 16 skipped bytes + the 4-byte loss
                            // count. Otherwise the loop's count goes out of step with the buffer
                            // position.
                            processed += 24;
                            continue;
                        }
                        
                        // The loss count is added only when the next real row is parsed. For
                        // example, recordID 10 with 3 losses gives loss rows 10, 11 and 12, and
                        // the next real row 13. Resetting numOfLoss stops the same loss being
                        // counted twice.
                        recordID += numOfLoss;
                        numOfLoss = 0;                        
                        mRecordLine.ID = recordID;      
                         
                        for(int j = 0;j < chcount;j++) {
                            position = segment.position();
                            
                            // special value 0xFA
                            if(dataTypes[j] == 0 && (segment.get(position + 1) & 0xFF) == 0xFF && (segment.get(position) ^ 0xFFFFFFFA) == 0) {
                                value = -8888.0;
                                processed += 2;
                                    
                                segment.position(position + 2);
                            }
                            else if(dataTypes[j] == 0 && (segment.get(position + 1) & 0xFF) == 0xFF && (segment.get(position) & 0xF0) == 0xF0) {
                                value = -9999.0;
                                processed += 2;
                                    
                                segment.position(position + 2);
                            }
                            // for FA
                            else if(((segment.get(position + 1) & 0xFF) == 0xFF) &&
                                    ((segment.get(position + 2) & 0xFF) == 0xFF) && 
                                    ((segment.get(position + 3) & 0xFF) == 0xFF) &&
                                    (segment.get(position) ^ 0xFFFFFFFA) == 0) {
                                value = -8888.0;
                                processed += 4;
                                
                                segment.position(position + 4);
                            }
                            else if(((segment.get(position + 1) & 0xFF) == 0xFF) &&
                                    ((segment.get(position + 2) & 0xFF) == 0xFF) && 
                                    ((segment.get(position + 3) & 0xFF) == 0xFF) &&
                                    (segment.get(position) & 0xF0 ) == 0xF0) {
                                value = -9999.0;
                                processed += 4;
                                
                                segment.position(position + 4);
                            }
                            else {                                
                                if(softwareVersion < 2.0f) {
                                    switch(dataTypes[j]) {
                                        case 0:
                                          // read short
                                          intValue = CommConst.getSignedShortValue(segment.get(), segment.get());
                                          value = (double)intValue / (double)resolutionDivids[j];
                                          processed += 2;                                          
                                          break;
                                        case 1:
                                          value = segment.getFloat();
                                          processed += 4;
                                          break;
                                        case 2:
                                          // read long
                                          intValue = segment.getInt();
                                          // Negative ints are shifted by the constant so they read
                                          // as large positive values.
                                          if(intValue >= 0)
                                            value = intValue;
                                          else
                                            value = 4294967294.0 + intValue;
                                          processed += 4;
                                          break;
                                        default:
                                          break;
                                      }
                                }
                                else {
                                    if(isLong[j]){
                                        intValue = segment.getInt();
                                        if(intValue >= 0)
                                            value = intValue;
                                        else
                                            value = 4294967294.0 + intValue;
                                    }else{
                                        value = segment.getFloat();
                                    }
                                    
                                    processed += 4;
                                }

                                chheader = chheaders.get(j);
                                // Min and Max take only real values, never the -9999.0 or -8888.0
                                // markers. A channel's first real value sets both of them.
                                if(value != -9999.0 && value != -8888.0) {
                                    if(firstValidData[j]) {
                                        chheader.Max = value;
                                        chheader.Min = value;
                                        firstValidData[j] = false;
                                    }
                                    else {
                                        if(chheader.Max < value) 
                                            chheader.Max = value;
                                        if(chheader.Min > value)
                                            chheader.Min = value;
                                    }
                                }
                            }
                            
                            mRecordLine.Values[j] = value;  
                            numOfRecordsRead ++;
                        }
                        
                        // Gap filling works like this. A -9999.0 value takes the previous row's
                        // value for that channel, and the previous value is then set to -9999.0. A
                        // single gap is filled once, but a run of gaps leaves the second and later
                        // rows at -9999.0. Real values refresh the carried value.
                        if(recordID > 0) {
                            previousMRecordLine.ID = recordID - 1;
                            for(int j = 0;j < chcount;j++) {
                                if(mRecordLine.Values[j] == -9999.0) {
                                    if(previousMRecordLine.Values[j] != -9999.0) {
                                        mRecordLine.Values[j] = previousMRecordLine.Values[j];
                                        previousMRecordLine.Values[j] = -9999.0;
                                    }
                                }
                                else
                                    previousMRecordLine.Values[j] = mRecordLine.Values[j];
                            }
                        }
                        else
                            previousMRecordLine = new NMeasurementRecordLine(mRecordLine.ID, mRecordLine.Values);
                        
                        // This is the same append filter as for loss rows. Each row is written as
                        // an int ID followed by one double per channel.
                        if(!continueFromLastReading || pheader.StartTime + ((long)recordID * srateMilli) > continueTimeMilli) {
                            fileOut.write(CSMDF.intToByteArray(mRecordLine.ID));
                            for(int j = 0;j < chcount;j++) {
                                fileOut.write(CSMDF.doubleToByteArray(mRecordLine.Values[j]));
                            }
                        }
                        
                        recordID ++;
                        // If the protocol is not the one currently being recorded, reading more
                        // rows than the header reported means the read is flagged as not completed
                        // right.
                        if(++numOfDataLines > actualNumOfDataLines && !isOngoingProtocolHeader) {
                            readNotCompletedRight = true;
                        }
                        
                    }
                    
                    segID++;
                    // The segment ID is sent as a byte, so it wraps from 255 back to 0.
                    if(segID > 0xFF)
                        segID = 0;
                }
                
                fileOut.close();
                logger.log(Level.INFO, "readSinglePHeader read numOfDataLines is " + numOfDataLines);
                logger.log(Level.INFO, "readSinglePHeader pSetting.StoredNumberOfSample is " + pSetting.StoredNumberOfSample);
                logger.log(Level.INFO, "readSinglePHeader actualNumOfDataLines is " + actualNumOfDataLines);
                logger.log(Level.INFO, "readSinglePHeader isOngoingProtocolHeader " + isOngoingProtocolHeader);
                        
                if(isOngoingProtocolHeader)
                    pheader.Status = 1;
                else    
                    pheader.Status = 2;
                // NumOfSamples is at least 1, so when no rows were read, StopTime equals
                // StartTime. For example, 10 rows at 2,000 ms give a StopTime of StartTime +
                // 18,000.
                if(recordID > 0)
                    pheader.NumOfSamples = recordID;
                else if(recordID == 0)
                    pheader.NumOfSamples = 1;
                
                pheader.StopTime = pheader.StartTime + ((long)(pheader.NumOfSamples - 1) * srateMilli);
                db.updateProtocolHeader(pheader, recordFile);
                db.updateChannelHeaders(chheaders, recordFile);
                
                // readCompleted stays false after a failed segment or an overrun, which stops
                // readLoggedData(all) after this header.
                if(!readNotCompletedRight)
                    readCompleted = true;
            }

            return pheader;
        } catch(Exception e) {
            logger.log(Level.INFO, "CSComm/readSinglePHeader Exception: " + e.getMessage());   
            return null;
        }
    }
}
