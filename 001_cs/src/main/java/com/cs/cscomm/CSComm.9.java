package com.cs.cscomm;
import com.cs.cscomm.structs.CSCOMM_DEVICE_ID;
import com.cs.cscomm.structs.CSCOMM_DEVICE_MESSAGE;
import com.cs.cscomm.structs.CSCOMM_IMG_FILE_INFO;
import com.cs.cscomm.structs.CSCOMM_LOGGER_CH_SETTING;
import com.cs.cscomm.structs.CSCOMM_LOGGER_FILE_INFO_DS310;
import com.cs.cscomm.structs.CSCOMM_LOGGER_HEADER_SETTING;
import com.cs.cscomm.structs.CSCOMM_LOGGER_RUNNING_INFO_DS310;
import com.cs.cscomm.structs.CSCOMM_LOGGER_SETTING_CLASSIC;
import com.cs.cscomm.structs.CSCOMM_LOGGER_STATUS;
import com.cs.cscomm.structs.CSCOMM_S307_ALARM_SETTINGS;
import com.cs.cscomm.structs.CSCOMM_S418_LOG_POSITION;
import com.cs.cscomm.structs.CSCOMM_S418_LOG_VALUE;
import com.cs.cscomm310.CSCommDataAnalysisObj;
import com.cs.cscomm310.command.Commands;
import com.cs.database.CSMDF;
import com.cs.database.NMeasurementRecordLine;
import com.cs.database.NProtocolHeader;
import com.cs.device.Device;
import com.cs.license.LicenseConst;

import java.io.File;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class CSComm {

    // ---------------------------------------------------------------------
    // Logged data by time period
    // ---------------------------------------------------------------------

    protected int protocolType = 0;

    private Logger logger = LicenseConst.getLogger();
    private boolean readCompleted;
    private int numOfRecordsRead;
    private boolean cancelLoggerReading;

    private ArrayList<NMeasurementRecordLine> readLoggedDataByTimePeriod(Device dev, CSMDF db, int pheaderIndex,
        File existingFile, boolean toReplace, Calendar oneTimeStartTime, Calendar oneTimeEndTime,
        NProtocolHeader csdPHeader, int oneTimeIDs, // 每次时间段读取需要的条数
        int devLoggerChannelCount) // 日志仪通道总数
    {
        // The header index is narrowed to short for the device calls, so values above 32767 wrap
        // around.
        short index = (short)pheaderIndex;
        Calendar myStartTime, myEndTime;
        myStartTime = Calendar.getInstance();
        // The start and end are copied, so the caller's Calendar objects are never changed.
        myStartTime.setTimeInMillis(oneTimeStartTime.getTimeInMillis());
        myEndTime = Calendar.getInstance();
        myEndTime.setTimeInMillis(oneTimeEndTime.getTimeInMillis());

        Timestamp actualLoggerDataStartTime; // 设备确实有数据的开始时间
        // Both buffers hold 512 bytes, which bounds one segment and one command reply.
        ByteBuffer segment = ByteBuffer.allocate(512);

        long continueTimeMilli = 0;
        boolean continueFromLastReading = false;

        double value = 0;
        boolean readNotCompletedRight = false;
        CSCOMM_DEVICE_ID deviceID = new CSCOMM_DEVICE_ID();
        byte[] response = new byte[512];
        boolean isOngoingProtocolHeader = false; // 是否是正在记录的协议段

        int stopID = 99999999;
        int reply;

        ArrayList<NMeasurementRecordLine> resultMRecordLine = new ArrayList<NMeasurementRecordLine>();
        NMeasurementRecordLine mRecordLine = null; // 读入M记录行
        // Numbering continues from the samples already stored in the database header, so new rows
        // follow the existing ones.
        int numOfDataLines = csdPHeader.NumOfSamples; // 数据行数统计
        int recordID = csdPHeader.NumOfSamples;

        try {
            // Command "A" returns the device ID, which carries the firmware version. A reply of
            // zero or less leaves the list empty and still returns it; a reply that fails to parse
            // returns null.
            reply = sendCommand(dev, "A".getBytes(), response); // 读取设备的固件版本号，用来确定逻辑数据的读取方式
            if (reply <= 0) {
                logger.log(Level.INFO, "CSComm/readLoggedDataByTimePeriod 1 device is null.");
            } else {
                if (deviceID.parseByteArray(response)) {
                    // firmware version is BCD coded
                    float softwareVersion =
                            (deviceID.SoftwareVersion / 16 * 10 + deviceID.SoftwareVersion % 16) / 10.0f;
                    CSCOMM_LOGGER_HEADER_SETTING pSetting = getLoggerProtocolHeaderSetting(dev, index);
                    if (pSetting == null) {
                        logger.log(Level.INFO, "CSComm/readLoggedDataByTimePeriod 2 device is null.");
                        return resultMRecordLine;
                    } else {
                        int actualNumOfDataLines;
                        actualNumOfDataLines = pSetting.StoredNumberOfSample;
                        short chcount = (short)pSetting.ChannelNumRecorded;
                        int srateMilli = pSetting.SampleRate * 1000;

                        // stopID is the last ID to produce, exclusive. It is the span from start
                        // to end divided by the sample interval, plus the IDs already stored; for
                        // example 3600000 ms at 60 s per sample with 100 stored gives 160. A
                        // SampleRate of zero would divide by zero, which the catch turns into a
                        // null result.
                        stopID =
                                (int)((myEndTime.getTimeInMillis() - oneTimeStartTime.getTimeInMillis()) / srateMilli) +
                                        csdPHeader.NumOfSamples;
                        CSCOMM_LOGGER_CH_SETTING[] chSettings = readChannelSettingFromLogger(dev, index, pSetting);

                        if ((chSettings == null) || (chSettings.length == 0)) {
                            return resultMRecordLine;
                        } else {
                            // The per-channel arrays are sized from the header's recorded channel
                            // count. chSettings is assumed to hold at least that many entries,
                            // otherwise indexing throws and the method returns null.
                            boolean[] isLong = new boolean[chcount];
                            // 如果是固件版本高于2.0 数据都按照float(4字节)来读取
                            int[] dataTypes = new int[chcount]; // 数据类型。0 short; 1 float; 2
                                                                // long
                            short[] resolutionDivids = new short[chcount];

                            for (int i = 0; i < chcount; i++) {
                                // Consumption units are read as unsigned 32-bit counters on
                                // firmware 2.0 and above; any other unit is read as a float.
                                isLong[i] = CommConst.IsConsumptionUnit(chSettings[i].UnitIndex);
                                if (softwareVersion < 2.0f) {
                                    dataTypes[i] = CommConst.UNIT_DATA_TYPE[chSettings[i].UnitIndex];
                                } else {
                                    dataTypes[i] = 1;
                                }
                                resolutionDivids[i] = (short)CommConst.the10Times(chSettings[i].Resolution);
                            }

                            // This records whether the header being read is the one the logger is
                            // still recording into.
                            if (getCurrentLoggerProtocolHeaderIndex(dev) != index)
                                isOngoingProtocolHeader = false;
                            else
                                isOngoingProtocolHeader = true;

                            boolean isOneTime = false; // 是否一次读完
                            // The segment pointer is reset before the timestamp is read and before
                            // the reading time is set, so segment numbering begins at 0 for this
                            // header.
                            getLoggerProtocolDataSegmentResetPointer(dev, index);

                            actualLoggerDataStartTime = getLoggerProtocolDataSegmentTimeStamp(dev, index);
                            if (actualLoggerDataStartTime != null) {
                                int lossID;
                                if (myStartTime.getTimeInMillis() < actualLoggerDataStartTime.getTime()) // 开始时间比实
                                // 际时间早
                                {
                                    // When the requested start lies before the device's first
                                    // sample, the leading gap is filled with -9999 rows, one per
                                    // interval. The gap is capped at oneTimeIDs, and if the cap is
                                    // hit the method returns only those placeholders without
                                    // touching the device log.
                                    lossID =
                                            (int)((actualLoggerDataStartTime.getTime() - myStartTime.getTimeInMillis()) /
                                                    srateMilli);
                                    if (lossID <= 0)
                                        lossID = 0;
                                    if (oneTimeIDs < lossID)// 起始丢失的数据多于本次请求的数据数量
                                    {
                                        lossID = oneTimeIDs;
                                        isOneTime = true;
                                    }
                                    for (int i = 0; i < lossID; i++) {
                                        if (recordID < stopID) {
                                            mRecordLine = new NMeasurementRecordLine();
                                            mRecordLine.Values = new double[chcount];
                                            mRecordLine.ID = recordID;
                                            for (int chno = 0; chno < chcount; chno++) {
                                                mRecordLine.Values[chno] = -9999;
                                            }
                                            resultMRecordLine.add(mRecordLine);
                                            numOfDataLines++;
                                            recordID++;
                                        } else {
                                            isOneTime = true;
                                            break;
                                        }
                                    }
                                }

                                if (isOneTime) {
                                    return resultMRecordLine;
                                }

                                // Any nonzero reply from setting the read time ends the call with
                                // only the placeholder rows gathered so far.
                                reply = setLoggerReadingTime(dev, index, myStartTime);

                                if (reply != 0){
                                    return resultMRecordLine;
                                }

                                boolean hasMoreData = true;
                                boolean toContinue = true;
                                int segID = 0;
                                int numOfLoss = 0;

                                boolean[] firstValidData = new boolean[chcount];
                                Arrays.fill(firstValidData, true);

                                // The loop also stops when cancelLoggerReading is set or when
                                // stopID is reached inside a segment; in each case the rows read
                                // so far are kept.
                                while (hasMoreData && !cancelLoggerReading && toContinue) {
                                    // read segment
                                    segment.clear();

                                    // A failed segment read is retried once with the same segment
                                    // ID. A second failure stops the loop with whatever rows were
                                    // already collected, and readCompleted is still set.
                                    reply = getLoggerProtocolDataSegment(dev, index, segment, (byte)segID);

                                    // RC_LOG_NO_DATA is the normal end of the log, not an error.
                                    if (reply  == CSCOMM_DEVICE_MESSAGE.RC_LOG_NO_DATA){
                                        System.out.println("CSComm/readLoggedDataByTimePeriod no data   " + reply);
                                        logger.log(Level.INFO, "CSComm/readLoggedDataByTimePeriod no data   " + reply);
                                        hasMoreData = false;
                                        break;
                                    }else if (reply < 0) {
                                        System.out.println("CSComm/readLoggedDataByTimePeriod failed 1:   " + reply);
                                        logger.log(Level.INFO, "CSComm/readLoggedDataByTimePeriod failed 1:   " + reply);
                                        reply = getLoggerProtocolDataSegment(dev, index, segment, (byte)segID);

                                        if (reply < 0) {
                                            System.out.println("CSComm/readLoggedDataByTimePeriod failed 2:   " + reply);
                                            logger.log(Level.INFO, "CSComm/readLoggedDataByTimePeriod failed 2:   " + reply);
                                            hasMoreData = false;
                                            readNotCompletedRight = true;
                                            break;
                                        }
                                    }

                                    // The reply value is the number of valid bytes in the segment.
                                    // The first byte is skipped and counted by byteCount starting
                                    // at 1, so decoding covers bytes 1 to reply-1.
                                    segment.position(0);

                                    segment.get();

                                    int lengthToRead = reply;
                                    int byteCount = 1;

                                    int position;

                                    // One pass of this loop decodes one sample row of chcount
                                    // values, or one loss block. The row layout comes from
                                    // dataTypes, so a wrong type would misalign every value after
                                    // it.
                                    while (byteCount < lengthToRead) {
                                        // Check if is Loss
                                        position = segment.position();
                                        // A loss marker is the four bytes FE FF FF FF followed by
                                        // 16 skipped bytes and a 4-byte count of missing samples,
                                        // 24 bytes in all, which is why byteCount advances by 24
                                        // below.
                                        if (((segment.get(position + 0) ^ (byte)0xFE) == 0x00) &&
                                                ((segment.get(position + 1) & 0xFF) == 0xFF) &&
                                                ((segment.get(position + 2) & 0xFF) == 0xFF) &&
                                                ((segment.get(position + 3) & 0xFF) == 0xFF)) {
                                            // is Loss: skip the loss header
                                            segment.position(segment.position() + 4 + 16);
                                            // Each missing sample becomes a row of -9999 in every
                                            // channel, still numbered by recordID, so IDs stay
                                            // contiguous across gaps; filling stops once recordID
                                            // reaches stopID.
                                            numOfLoss = segment.getInt(); // Loss数据
                                            for (int i = 0; i < numOfLoss; i++) {
                                                if (recordID < stopID) {
                                                    mRecordLine = new NMeasurementRecordLine();
                                                    mRecordLine.Values = new double[chcount];
                                                    mRecordLine.ID = recordID;
                                                    for (int chno = 0; chno < chcount; chno++) {
                                                        mRecordLine.Values[chno] = -9999;
                                                    }
                                                    resultMRecordLine.add(mRecordLine);
                                                    numOfDataLines++;
                                                    recordID++;
                                                } else {
                                                    toContinue = false; // 不再读取
                                                    break;
                                                }
                                            }
                                            byteCount = byteCount + 24;
                                            continue;
                                        }

                                        if (recordID < stopID) {
                                            mRecordLine = new NMeasurementRecordLine();
                                            mRecordLine.Values = new double[chcount];
                                            numOfLoss = 0;
                                            mRecordLine.ID = recordID;

                                            for (int j = 0; j < chcount; j++) {

                                                // Two cases (16 bits data stored)

                                                position = segment.position();
                                                // For 16-bit channels the marker is checked on two
                                                // bytes only: FA FF yields -8888, and any high
                                                // nibble F with FF after it yields -9999. The FA
                                                // test must come first because FA also matches the
                                                // F0 mask.
                                                if ((dataTypes[j] == 0)
                                                        && ((segment.get(position + 1) & 0xFF) == 0xFF)
                                                        && ((segment.get(position) ^ (byte)0xFA) == 0x00)) {
                                                    value = -8888;
                                                    byteCount = byteCount + 2;
                                                    segment.position(position + 2);
                                                } else if ((dataTypes[j] == 0)
                                                        && ((segment.get(position + 1) & 0xFF) == 0xFF)
                                                        && ((segment.get(position) & 0xF0) == 0xF0)) {
                                                    value = -9999;
                                                    byteCount = byteCount + 2;
                                                    segment.position(position + 2);
                                                }
                                                else if (((segment.get(position + 1) & 0xFF) == 0xFF)
                                                        && ((segment.get(position + 2) & 0xFF) == 0xFF)
                                                        && ((segment.get(position + 3) & 0xFF) == 0xFF)
                                                        && ((segment.get(position) ^ (byte)0xFA) == 0x00)) {
                                                    value = -8888;
                                                    byteCount = byteCount + 4;
                                                    segment.position(position + 4);
                                                } else if (((segment.get(position + 1) & 0xFF) == 0xFF)
                                                        && ((segment.get(position + 2) & 0xFF) == 0xFF)
                                                        && ((segment.get(position + 3) & 0xFF) == 0xFF)
                                                        && ((segment.get(position) & 0xF0) == 0xF0)) {
                                                    value = -9999;
                                                    byteCount = byteCount + 4;
                                                    segment.position(position + 4);
                                                }
                                                else {
                                                    if (softwareVersion < 2) {
                                                        // 说明是老设备
                                                        switch (dataTypes[j]) {
                                                            case 0: {
                                                                int intValue =
                                                                        CommConst.getSignedShortValue(segment.get(),
                                                                                segment.get());
                                                                // 16-bit values are scaled by 10 to the power of the
                                                                // channel's resolution; a raw 1234 with resolution 2
                                                                // becomes 12.34.
                                                                value = (double)intValue / resolutionDivids[j];

                                                                byteCount += 2;
                                                                break;
                                                            }
                                                            case 1: {
                                                                value = segment.getFloat();
                                                                byteCount += 4;
                                                                break;
                                                            }
                                                            case 2: {
                                                                int intValue = segment.getInt();
                                                                if (intValue >= 0) {
                                                                    value = (double)intValue;
                                                                } else {
                                                                    // Negative ints are shifted into an unsigned range
                                                                    // by adding 4294967294.0, for example -1 becomes
                                                                    // 4294967293.0, so consumption counters never come
                                                                    // out negative.
                                                                    value = 4294967294.0 + intValue;
                                                                }
                                                                byteCount += 4;
                                                                break;
                                                            }
                                                            // An unknown data type consumes no bytes and the
                                                            // channel gets the previous channel's value.
                                                            default:
                                                                break;
                                                        }

                                                    } else {
                                                        if (isLong[j]) {
                                                            int intValue = segment.getInt();
                                                            if (intValue >= 0) {
                                                                value = (double)intValue;
                                                            } else {
                                                                value = 4294967294.0 + intValue;
                                                            }

                                                        } else {
                                                            value = segment.getFloat();
                                                        }
                                                        byteCount += 4;
                                                    }
                                                }

                                                mRecordLine.Values[j] = value;
                                                // This counts channel values, not rows, and it is
                                                // never reset here, so it keeps growing across
                                                // calls.
                                                numOfRecordsRead++;
                                            } // end of channel value loop

                                            resultMRecordLine.add(mRecordLine);
                                            numOfDataLines++;
                                            recordID++;
                                        } else {
                                            toContinue = false; // 不再读取
                                            break;
                                        }
                                    } // end of recordID record loop

                                    // increment read segment index
                                    segID++;

                                    // The segment ID is sent as one byte, so it wraps from 255
                                    // back to 0.
                                    if (segID > 255) {
                                        segID = 0;
                                    }
                                } // end of hasData loop

                                readCompleted = true;
                            } else {
                                return resultMRecordLine;
                            }
                        }
                    }
                } else {
                    return null;
                }
            }

        } catch (Exception e) {
            System.out.println("CSComm/readLoggedDataByTimePeriod Exception: " + e.getMessage());
            logger.log(Level.INFO, "CSComm/readLoggedDataByTimePeriod Exception: " + e.getMessage());
            return null;
        }

        return resultMRecordLine;
    }

    /**
     * Every operation below is a default that reports failure (-255, -1, null or false).
     * Device-specific subclasses override the ones their protocol supports.
     */
    public ArrayList<CSCOMM_LOGGER_FILE_INFO_DS310> getLoggerFileList(Device dev, int numOfFile, int control) {
        return null;
    }

    // 读取上点日志仪的数据后，需要转换为protocolHeader结构
    public NProtocolHeader convertFileInformationToProtocolHeader(CSCOMM_LOGGER_FILE_INFO_DS310 pSetting, Device dev,
        short pheaderIndex) {
        return null;
    }


    public int readLoggerCSDFileHeader(Device dev, String fileName, String databaseDirectory, int interval,
        int length, String writeFileName, CSMDF myDB) {
        return -255;
    }


    public int deleteLoggerCSDFile(Device dev, byte[] fileName) {
        return -255;
    }

    public CSCOMM_LOGGER_RUNNING_INFO_DS310 getLoggerRunningInfo(Device dev) {
        return null;
    }

    public int readLoggerFinish(Device dev) {
        return -255;
    }

    public int sendBytes(Device d, byte[] sendPacket, byte[] response, CSCommDataAnalysisObj obj) {
        return -255;
    }

    public ArrayList<NMeasurementRecordLine> readLoggerSampleByTimePeriod(Device dev, Calendar startTime,
        Calendar endTime, int devLoggerChannelCount, int startId, int oneTimeIds) {
        return null;
    }

    /** 读取日志仪的CSD数据. */
    public int readSingleLoggerCSDSample(CSMDF myDB, Device dev, String fileName, String databaseDirectory,
        int interval, CSCOMM_LOGGER_FILE_INFO_DS310 loggerFileInfo) {
        return -255;
    }

    /** 读取日志仪的历史数据使用入口--根据时间段. */
    public int readSingleLoggerCSDSampleByTimePeriod(CSMDF myDB, Calendar startTime, Calendar endTime, Device dev,
        String file, int interval, CSCOMM_LOGGER_FILE_INFO_DS310 loggerFileInfo) {
        return -255;
    }

    public int setRS485Address(Device dev, int address) {
        return -255;
    }

    /**
     * This four-argument overload is synchronized on the instance, so concurrent command exchanges
     * through the same object are serialized.
     */
    public synchronized int sendCommand(Device d, byte[] command, byte[] response, CSCommDataAnalysisObj obj) {
        return -255;
    }

    public int getLoggerStatus(Device dev, CSCOMM_LOGGER_STATUS loggerStatus) {
        return -255;
    }

    public short requestAccessCode(Device dev) {
        return -255;
    }

    public int releaseAccessRight(Device dev) {
        return -255;
    }

    public int saveAccessRight(Device dev) {
        return -255;
    }
	
    public String getSingleChannelUnitText(Device dev, int channelNumber) {
        return null;
    }

    public int synchronizeRunningProtocolData(Device dev, short accessCode) {
        return -255;
    }

    public int setLoggerReadingTime(Device dev, long timeLong) {
        return -255;
    }

    public CSCOMM_LOGGER_SETTING_CLASSIC getLoggerSetting(Device dev, byte[] accessCode) {
        return null;
    }

    public int readLoggerOpenFile(Device dev, String fileName, int interval) {
        return -255;
    }

    public boolean calculateTotalNeedReceiveBytes(int needReceiveDataBytes, CSCommDataAnalysisObj obj) {
        return false;
    }

    public Commands getCommandsUtil() {
        return null;
    }

    /** 检测日志仪读取速度，先关闭文件然后再打开文件. */
    public int testReadLoggerSpeedCloseAndOpenCSDFile(Device dev, String fileName, int interval) {
        return -255;
    }

    public void testUSBSpeed(Device dev) {}

    public void testEthernetSpeed(Device dev) {}

    public int testReadLoggerSpeed(byte[] sendPacket, String ip) {
        return -255;
    }

    public ArrayList<Device> detectDeviceByInputIdAddress(String ipAddress) {
        return null;
    }

    /**
     * protocolType starts at 0 and changes only through this setter.
     */
    public void setProtocolType(int type) {
        this.protocolType = type;
    }

    public Device detectDeviceByDeviceAddress(String address) {
        return null;
    }

    // ---------------------------------------------------------------------
    // IMG files
    // ---------------------------------------------------------------------

    public int getIMGFileCount(Device dev) {
        return -1;
    }

    public List<CSCOMM_IMG_FILE_INFO> getIMGFileINFO(Device dev, int file_indx, int file_no) {
        return null;
    }


    public byte[] readIMGFile(Device dev, int offsize, int fileSize, byte[] fileName) {
        return null;
    }

    // ---------------------------------------------------------------------
    // BioGas(for S418)
    // ---------------------------------------------------------------------

    /** get total number of historical records of BioGas */
    public int getS418LOGRecordNum(Device dev) {
        return -1;
    }

    /** Get the begin and end time of BioGas log record */
    public int getS418LOGRecordStartTime(Device dev, Calendar startTime, Calendar stopTime) {
        return -1;
    }

    /** set the contiguous start line of BioGas log record */
    public int setS418LogContinuallyStartLine(Device dev, int startLine) {
        return -1;
    }

    /** set BioGas time stamp compensation */
    public float setS418LogTimeStampCompesation(Device dev, int timestamp) {
        return -1;
    }

    /** Get values from BioGas log record */
    public List<CSCOMM_S418_LOG_VALUE> getS418LogContinually(Device dev, int length) {
        return null;
    }

    /** Get the Position Of the BioGas time period. */
    public CSCOMM_S418_LOG_POSITION getS418LogTimePosition(Device dev, int startTime, int stopTime) {
        return null;
    }

    /** Get biogas flow unit */
    public int getS418FlowUnit(Device dev) {
        return -1;
    }

    /** Get biogas pressure unit */
    public int getS418PressureUnit(Device dev) {
        return -1;
    }

    /** Get biogas temperature unit */
    public int getS418TemperatureUnit(Device dev) {
        return -1;
    }

    /** Get biogas consumption unit */
    public int getS418ConsumptionUnit(Device dev) {
        return -1;
    }

    /** Get biogas density */
    public float getS418GasDensity(Device dev) {
        return -1;
    }

    // ---------------------------------------------------------------------
    // Alarm(for S307)
    // ---------------------------------------------------------------------

    public int setS307AlarmSetting(Device dev, CSCOMM_S307_ALARM_SETTINGS settings) {
        return -1;
    }

    /**
     * getS307AlarmSetting
     * 
     * @param dev: device.
     * @param index: the alarm channel number
     * */
    public CSCOMM_S307_ALARM_SETTINGS getS307AlarmSetting(Device dev, int index) {
        return null;
    }

    public int setS307SpecialSetting(Device dev, int index, int value) {
        return -1;
    }

    public int getS307SpecialSetting(Device dev, int index) {
        return -1;
    }

    public int checkS307Password(Device dev, String password) {
        return -1;
    }

    public int updateS307Password(Device dev, String oldpwd, String newpwd) {
        return -1;
    }

    public int resetS307(Device dev) {
        return -1;
    }
}
