package com.cs.cscomm310;

import com.cs.cscomm.CSComm;
import com.cs.cscomm.CommConst;
import com.cs.cscomm.structs.CSCOMM_LOGGER_FILE_INFO_DS310;
import com.cs.database.CSMDF;
import com.cs.database.NChannelHeader;
import com.cs.database.NProtocolHeader;
import com.cs.device.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.log4j.Logger;

public abstract class CSCOMMExtend extends CSComm {

    static Logger logger = Logger.getLogger(CSCOMMExtend.class.getName());

    /**
     * Appends all logger samples to an existing CSD file, renumbering record IDs from 0, and then
     * updates its headers. It returns -256 whenever isDeleteLoggerFile is seen set between steps,
     * and -255 if the file is missing or on an error.
     */
    @Override
    public int readSingleLoggerCSDSample(CSMDF myDB, Device dev,
            String fileName, String databaseDirectory,
            int interval, CSCOMM_LOGGER_FILE_INFO_DS310 loggerFileInfo) {
        int reply = -255;
        FileOutputStream fileOut = null;
        try {
            File csdFile = new File(databaseDirectory + fileName);
            if (!csdFile.exists()) {
                return reply;
            }
            if (CommConstDS310.isDeleteLoggerFile) {
                if (fileOut != null) {
                    fileOut.close();
                }
                return -256;
            }
            // The access code is requested and any previous logger read is finished before the
            // file is opened on the device.
            requestAccessCode(dev);
            readLoggerFinish(dev);
            reply = readLoggerOpenFile(dev, CommConst.byteArrayToString(loggerFileInfo.fileName), interval);
            if (reply > 0) {
                fileOut = new FileOutputStream(csdFile, true);
                if (CommConstDS310.isDeleteLoggerFile) {
                    if (fileOut != null) {
                        fileOut.close();
                    }
                    return -256;
                }
                int recordID = 0;
                /*
                 * The buffer size = CommConstDS310.LOGGER_READ_ONETIME_SIZE
                 */
                int oneSampleLength = CommConst.byteToInt(loggerFileInfo.numOfChannel) * 8 + 4;
                if (oneSampleLength <= 0) {
                    return -255;
                }
                int numOfSample = loggerFileInfo.numOfSample;
                // The chunk size is a shared static that each call rewrites, based on the device
                // type and the log-stop task ID. The smaller links get smaller reads.
                if (CommConstDS310.DS300_DEVICE_ID == dev.getIdentification()) {
                    CommConstDS310.LOGGER_READ_ONETIME_SIZE = 1024;
                } else if (CommConstDS310.LOG_STOP_TASK_ID == CommConstDS310.LOG_STOP_TASK_ID_ETHERNET) {
                    CommConstDS310.LOGGER_READ_ONETIME_SIZE = 2048;
                } else {
                    CommConstDS310.LOGGER_READ_ONETIME_SIZE = 32768;
                }
                // Only whole samples are requested per read, so a chunk never splits a sample. For
                // example, 3 channels give 3*8+4 = 28 bytes per sample, 32768/28 = 1170 samples
                // per read, and 32760 bytes per chunk.
                int oneTimeRecSample = CommConstDS310.LOGGER_READ_ONETIME_SIZE / oneSampleLength;
                int oneTimeRecLen = oneTimeRecSample * oneSampleLength;
                // The read start is set to the first sample's time. A failure gets one retry after
                // 500 ms with a fresh access code, and a second failure returns that negative
                // result.
                int result = setLoggerReadingTime(dev, loggerFileInfo.timeFirstSample);
                logger.info("Set logger reading time. with arg = " + loggerFileInfo.timeFirstSample + " reply = " + result);
                if (result < 0) {
                    Thread.sleep(500L);
                    if (CommConstDS310.isDeleteLoggerFile) {
                        if (fileOut != null) {
                            fileOut.close();
                        }
                        return -256;
                    }
                    requestAccessCode(dev);
                    result = setLoggerReadingTime(dev, loggerFileInfo.timeFirstSample);
                    if (result < 0) {
                        logger.error("readSingleLoggerCSDSample setLoggerReadingTime result=" + result);
                        fileOut.close();
                        return result;
                    }
                }
                // The loop takes full chunks while more than one chunk's worth remains. A
                // remainder of 1 to oneTimeRecSample samples is left for the single tail read
                // below, so an exact multiple ends with a full-size tail read.
                while (numOfSample > oneTimeRecSample) {
                    if (CommConstDS310.isDeleteLoggerFile) {
                        if (fileOut != null) {
                            fileOut.close();
                        }
                        return -256;
                    }
                    ByteBuffer reBuf = ByteBuffer.allocate(oneTimeRecLen);
                    reply = readLoggerSample(dev, reBuf, oneTimeRecLen);
                    // On a failed read the loop stops early, but the samples already read stay
                    // appended to the file. recordID then counts only the samples actually
                    // written.
                    if (reply <= 0) {
                        logger.error("readSingleLoggerCSDSample result=" + result);
                        break;
                    }
                    if (reBuf != null) {
                        //write Rec ID to reBuf && write to the file
                        for (int i = 1; i <= oneTimeRecSample; i++) {
                            // Each sample starts with a 4-byte record ID slot that the local
                            // counter overwrites. The buffer is then moved to the start of the
                            // next sample, so the channel doubles are left as the device sent
                            // them.
                            reBuf.putInt(recordID);
                            // Position i*oneSampleLength is the start of sample i+1. For 3
                            // channels (28-byte samples), i=1 jumps to offset 28.
                            reBuf.position(oneSampleLength * i);
                            recordID++;
                        }
                    }
                    reBuf.rewind();
                    byte[] values = new byte[oneTimeRecLen];
                    reBuf.get(values, 0, oneTimeRecLen);
                    fileOut.write(values);
                    numOfSample -= oneTimeRecSample;
                }
                //remain number, send command receive data
                if (numOfSample > oneTimeRecSample) {
                    if (fileOut != null) {
                        fileOut.close();
                    }
                    logger.error("readSingleLoggerCSDSample result= Number of Sample > One time rec sample");
                    return -255;
                }
                if (numOfSample > 0) {
                    if (CommConstDS310.isDeleteLoggerFile) {
                        if (fileOut != null) {
                            fileOut.close();
                        }
                        return -256;
                    }
                    // The tail read asks for exactly the remaining samples, so oneTimeRecLen is
                    // recomputed here and no longer matches the full chunk length.
                    oneTimeRecLen = numOfSample * oneSampleLength;
                    ByteBuffer reBuf = ByteBuffer.allocate(oneTimeRecLen);
                    reply = readLoggerSample(dev, reBuf, oneTimeRecLen);
                    if (reply > 0) {
                        //write Rec ID to reBuf && write to the file
                        if (reBuf != null) {
                            for (int i = 1; i <= numOfSample; i++) {
                                reBuf.putInt(recordID);
                                reBuf.position(oneSampleLength * i);
                                recordID++;
                            }
                        }
                        reBuf.rewind();
                        byte[] values = new byte[oneTimeRecLen];
                        reBuf.get(values, 0, oneTimeRecLen);
                        fileOut.write(values);
                    } else {
                        logger.error("readSingleLoggerCSDSample result=" + result);
                    }
                }

                if (fileOut != null) {
                    fileOut.close();
                }

                // Headers are rewritten only when the run bit is set and the power-loss stop bit
                // is not. In every other case the samples stay appended without header changes.
                if ((loggerFileInfo.status & CommConstDS310.LOG_STATUS_RUN) == CommConstDS310.LOG_STATUS_RUN) {
                    /*
                     * Stopped by power loss: only log the status.
                     * Otherwise update the CSD header and the channel min/max values.
                     */
                    if ((loggerFileInfo.status & CommConstDS310.LOG_STATUS_STOP_POWERLOSS) == CommConstDS310.LOG_STATUS_STOP_POWERLOSS) {
                        logger.info("loggerFileInfo.status=" + loggerFileInfo.status);
                    } else {
                        if (CommConstDS310.isDeleteLoggerFile) {
                            if (fileOut != null) {
                                fileOut.close();
                            }
                            return -256;
                        }
                        NProtocolHeader myPHeader = myDB.readProtocolHeader(csdFile);
                        ArrayList<NChannelHeader> CHeaders = CSMDF.findChannelHeaders(myPHeader.Pref);
                        Calendar time = Calendar.getInstance();
                        CommConstDS310.RTCLongToTime(time, loggerFileInfo.timeFirstSample);
                        // The sample count and time span come from what was actually written.
                        // StopTime is StartTime plus (n-1) intervals in ms. For example, 10
                        // samples at a SampleRate of 60 span 9*60*1000 = 540000 ms.
                        myPHeader.NumOfSamples = recordID;
                        myPHeader.StartTime = time.getTimeInMillis();
                        myPHeader.StopTime = myPHeader.StartTime + (myPHeader.NumOfSamples - 1) * 1000L * myPHeader.SampleRate;
                        myPHeader.Status = 0x0002;
                        //write
                        if (CommConstDS310.isDeleteLoggerFile) {
                            if (fileOut != null) {
                                fileOut.close();
                            }
                            return -256;
                        }
                        myDB.updateProtocolHeader(myPHeader, csdFile);
                        // This fills each channel header's Min and Max from the device before they
                        // are written into the file below.
                        getRunningChannelMinMax(dev, CHeaders);
                        if (CommConstDS310.isDeleteLoggerFile) {
                            if (fileOut != null) {
                                fileOut.close();
                            }
                            return -256;
                        }
                        RandomAccessFile ranFile = new RandomAccessFile(csdFile, "rwd");
                        long position = 0;
                        for (com.cs.database.NChannelHeader chheader : CHeaders) {
                            // Each channel header is 918 bytes from the first header, and the
                            // Max/Min pair sits 852 bytes into it. Channel 2 therefore lands at
                            // POSITION_1ST_CHANNEL_HEADER + 2688.
                            position = CSMDF.POSITION_1ST_CHANNEL_HEADER + chheader.ChannelNumber * 918L + 852L;
                            chheader.writeMaxMinValueIntoFile(ranFile, position, chheader.Max, chheader.Min);
                        }
                        ranFile.close();
                        if (CommConstDS310.isDeleteLoggerFile) {
                            if (fileOut != null) {
                                fileOut.close();
                            }
                            if (ranFile != null) {
                                ranFile.close();
                            }
                            return -256;
                        }
                    }
                }
                // The device-side file read is closed only on the success path. Early returns and
                // exceptions skip this call.
                readLoggerFinish(dev);
            }
        } catch (Exception e) {
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException ex) {
                }
            }
            return -255;
        }
        return reply;
    }

    /**
     * Overwrites Min and Max of every header from the device. It returns -255 for a null or empty
     * list, a size calculation failure or an exception, and otherwise the sendCommand reply.
     */
    private int getRunningChannelMinMax(Device dev, ArrayList<com.cs.database.NChannelHeader> CHeaders) {
        int reply = -255;
        try {
            if (CHeaders == null) {
                return reply;
            }
            int size = CHeaders.size();
            if (size <= 0) {
                return reply;
            }
            byte[] comm = getCommandsUtil().commandLoggerGetRunningChannelMinMax();
            // Each channel returns 16 bytes, a Min double followed by a Max double, in the same
            // order as CHeaders.
            int recSize = size * 16; // The size of 'minValue' is a CSCOMM_NUMBER (double = 8 bytes) * 2 for Min/Max
            int needReceivedDataSizeInt = recSize;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            // The raw response may be larger than the payload, so the receive size comes from
            // calculateTotalNeedReceiveBytes. Only the first recSize bytes are parsed.
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return -255;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            if (reply > 0) {
                ByteBuffer reBuf = ByteBuffer.allocate(recSize);
                reBuf.rewind();
                reBuf.put(response, 0, recSize);
                reBuf.rewind();
                for (int i = 0; i < size; i++) {
                    CHeaders.get(i).Min = CommConst.byteArrayToDouble(CommConst.doubleToByteArray(reBuf.getDouble()));
                    CHeaders.get(i).Max = CommConst.byteArrayToDouble(CommConst.doubleToByteArray(reBuf.getDouble()));
                }
            } else {
                System.out.println("getRunningChannelMinMax fail.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -255;
        }
        return reply;
    }

    /**
     * Reads only the samples between startTime and endTime into the CSD file. It computes each
     * channel's Min and Max locally from those samples and rewrites both the protocol and channel
     * headers.
     */
    @Override
    public int readSingleLoggerCSDSampleByTimePeriod(CSMDF myDB, Calendar startTime, Calendar endTime,
            Device dev, String file, int interval, CSCOMM_LOGGER_FILE_INFO_DS310 loggerFileInfo) {
        int reply = -255;
        //calculate the number of sample in the period
        int numOfSample = (int) ((endTime.getTimeInMillis() - startTime.getTimeInMillis()) / 1000L / loggerFileInfo.sampleRate);
        logger.info("Read logger by time period. number of sample = " + numOfSample);
        if (numOfSample <= 0) {
            return reply;
        }
        FileOutputStream fileOut = null;
        try {
            if (CommConstDS310.isDeleteLoggerFile) {
                if (fileOut != null) {
                    fileOut.close();
                }
                return -256;
            }
            File csdFile = new File(file);
            if (!csdFile.exists()) {
                return reply;
            }
            NProtocolHeader myPHeader = myDB.readProtocolHeader(csdFile);
            ArrayList<com.cs.database.NChannelHeader> CHeaders = CSMDF.findChannelHeaders(myPHeader.Pref);
            //assert database channel number = device channel number
            int devLoggerChannelCount = CommConst.byteToInt(loggerFileInfo.numOfChannel);
            // Parsing assumes one double per database channel. A channel count mismatch returns
            // -255 before any file is opened.
            if (CHeaders.size() != devLoggerChannelCount) {
                return reply;
            }
            if (CommConstDS310.isDeleteLoggerFile) {
                if (fileOut != null) {
                    fileOut.close();
                }
                return -256;
            }
            requestAccessCode(dev);
            if (CommConstDS310.isDeleteLoggerFile) {
                if (fileOut != null) {
                    fileOut.close();
                }
                return -256;
            }
            readLoggerFinish(dev);
            if (CommConstDS310.isDeleteLoggerFile) {
                if (fileOut != null) {
                    fileOut.close();
                }
                return -256;
            }
            reply = readLoggerOpenFile(dev, CommConst.byteArrayToString(loggerFileInfo.fileName), interval);
            if (reply > 0) {
                fileOut = new FileOutputStream(csdFile, true);
                if (CommConstDS310.isDeleteLoggerFile) {
                    if (fileOut != null) {
                        fileOut.close();
                    }
                    return -256;
                }
                int recordID = 0;
                /*
                 * The buffer size = CommConstDS310.LOGGER_READ_ONETIME_SIZE
                 */
                int oneSampleLength = devLoggerChannelCount * 8 + 4;
                if (oneSampleLength <= 0) {
                    return -255;
                }
                //send time message
                long startTimeLong = CommConstDS310.RTCTimeToLong(CommConstDS310.CalendarToRTCTime(startTime));
                if (CommConstDS310.DS300_DEVICE_ID == dev.getIdentification()) {
                    CommConstDS310.LOGGER_READ_ONETIME_SIZE = 1024;
                } else if (CommConstDS310.LOG_STOP_TASK_ID == CommConstDS310.LOG_STOP_TASK_ID_ETHERNET) {
                    CommConstDS310.LOGGER_READ_ONETIME_SIZE = 2048;
                } else {
                    CommConstDS310.LOGGER_READ_ONETIME_SIZE = 32768;
                }
                int oneTimeRecSample = CommConstDS310.LOGGER_READ_ONETIME_SIZE / oneSampleLength;
                int oneTimeRecLen = oneTimeRecSample * oneSampleLength;
                int result = 0;
                double value = 0.0;
                //**For calculate Max Min**//
                for (int k = 0; k < devLoggerChannelCount; k++) {
                    CHeaders.get(k).Max = -9999.0;
                    CHeaders.get(k).Min = -9999.0;
                }
                //**For calculate Max Min**//
                result = setLoggerReadingTime(dev, startTimeLong);
                if (result < 0) {
                    //sleep and then execute again
                    Thread.sleep(500L);
                    if (CommConstDS310.isDeleteLoggerFile) {
                        if (fileOut != null) {
                            fileOut.close();
                        }
                        return -256;
                    }
                    requestAccessCode(dev);
                    result = setLoggerReadingTime(dev, startTimeLong);
                    if (result < 0) {
                        logger.error("readSingleLoggerCSDSampleByTimePeriod setLoggerReadingTime result=" + result);
                        fileOut.close();
                        return result;
                    }
                }
                while (numOfSample > oneTimeRecSample) {
                    if (CommConstDS310.isDeleteLoggerFile) {
                        if (fileOut != null) {
                            fileOut.close();
                        }
                        return -256;
                    }
                    //send command receive data
                    ByteBuffer reBuf = ByteBuffer.allocate(oneTimeRecLen);
                    reply = readLoggerSample(dev, reBuf, oneTimeRecLen);
                    if (reply <= 0) {
                        logger.error("readSingleLoggerCSDSampleByTimePeriod has error.");
                        break;
                    }
                    if (reBuf != null) {
                        //write Rec ID to reBuf && write to the file
                        for (int i = 1; i <= oneTimeRecSample; i++) {
                            reBuf.putInt(recordID);
                            //**********calculate Max Min of every channel**********//
                            for (int chno = 0; chno < devLoggerChannelCount; chno++) {
                                // getDouble advances through the channels after the 4-byte ID, so
                                // the position ends at the next sample without an explicit seek.
                                value = reBuf.getDouble();
                                if ((value != -9999.0)
                                        && (value != -8888.0)
                                        && (value != -8887.0)
                                        && (value != -8886.0)) {
                                    // The first record seeds both Min and Max when its value is
                                    // valid. For later records, a Min or Max still holding a
                                    // special code is replaced by the first valid value.
                                    if (recordID == 0) {
                                        CHeaders.get(chno).Max = value;
                                        CHeaders.get(chno).Min = value;
                                    } else {
                                        if (((CHeaders.get(chno).Max < value) || (CHeaders.get(chno).Max == -9999.0)
                                                || (CHeaders.get(chno).Max == -8888.0)
                                                || (CHeaders.get(chno).Max == -8887.0)
                                                || (CHeaders.get(chno).Max == -8886.0))) {
                                            CHeaders.get(chno).Max = value;
                                        }
                                        if (((CHeaders.get(chno).Min > value) || (CHeaders.get(chno).Min == -9999.0)
                                                || (CHeaders.get(chno).Min == -8888.0)
                                                || (CHeaders.get(chno).Min == -8887.0)
                                                || (CHeaders.get(chno).Min == -8886.0))) {
                                            CHeaders.get(chno).Min = value;
                                        }
                                    }
                                }
                            }
                            //**********calculate Max Min of every channel**********//
                            recordID++;
                        }
                    }
                    reBuf.rewind();
                    byte[] values = new byte[oneTimeRecLen];
                    reBuf.get(values, 0, oneTimeRecLen);
                    fileOut.write(values);
                    numOfSample -= oneTimeRecSample;
                }
                //remain number, send command receive data
                if (numOfSample > oneTimeRecSample) {
                    if (fileOut != null) {
                        fileOut.close();
                    }
                    return -255;
                }
                if (numOfSample > 0) {
                    if (CommConstDS310.isDeleteLoggerFile) {
                        if (fileOut != null) {
                            fileOut.close();
                        }
                        return -256;
                    }
                    oneTimeRecLen = numOfSample * oneSampleLength;
                    ByteBuffer reBuf = ByteBuffer.allocate(oneTimeRecLen);
                    reply = readLoggerSample(dev, reBuf, oneTimeRecLen);
                    if (reply > 0) {
                        //write Rec ID to reBuf && write to the file
                        if (reBuf != null) {
                            for (int i = 1; i <= numOfSample; i++) {
                                reBuf.putInt(recordID);
                                //**********calculate Max Min of every channel**********//
                                for (int chno = 0; chno < devLoggerChannelCount; chno++) {
                                    value = reBuf.getDouble();
                                    if ((value != -9999.0)
                                            && (value != -8888.0)
                                            && (value != -8887.0)
                                            && (value != -8886.0)) {
                                        if (recordID == 0) {
                                            CHeaders.get(chno).Max = value;
                                            CHeaders.get(chno).Min = value;
                                        } else {
                                            if (((CHeaders.get(chno).Max < value) || (CHeaders.get(chno).Max == -9999.0)
                                                    || (CHeaders.get(chno).Max == -8888.0)
                                                    || (CHeaders.get(chno).Max == -8887.0)
                                                    || (CHeaders.get(chno).Max == -8886.0))) {
                                                CHeaders.get(chno).Max = value;
                                            }
                                            if (((CHeaders.get(chno).Min > value) || (CHeaders.get(chno).Min == -9999.0)
                                                    || (CHeaders.get(chno).Min == -8888.0)
                                                    || (CHeaders.get(chno).Min == -8887.0)
                                                    || (CHeaders.get(chno).Min == -8886.0))) {
                                                CHeaders.get(chno).Min = value;
                                            }
                                        }
                                    }
                                }
                                //**********calculate Max Min of every channel**********//
                                recordID++;
                            }
                        }
                        reBuf.rewind();
                        byte[] values = new byte[oneTimeRecLen];
                        reBuf.get(values, 0, oneTimeRecLen);
                        fileOut.write(values);
                    } else {
                        logger.error("222readSingleLoggerCSDSampleByTimePeriod has error.");
                    }
                }
                if (fileOut != null) {
                    fileOut.close();
                }

                //update protocol and channel headers
                myPHeader.NumOfSamples = recordID;
                // StartTime here is the requested start, not the device's first-sample time.
                // StopTime again spans (n-1) sample intervals.
                myPHeader.StartTime = startTime.getTimeInMillis();
                myPHeader.StopTime = myPHeader.StartTime + (myPHeader.NumOfSamples - 1) * 1000L * myPHeader.SampleRate;
                myPHeader.Status = 0x0002;
                myDB.updateProtocolHeader(myPHeader, csdFile);
                // The locally computed Min and Max are written through the database layer. A
                // channel with no valid sample keeps -9999.0.
                myDB.updateChannelHeaders(CHeaders, csdFile);
                readLoggerFinish(dev);
            }
        } catch (Exception e) {
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException ex) {
                    logger.error(ex.getMessage());
                }
            }
            e.printStackTrace();
            return -255;
        }
        return reply;
    }

}
