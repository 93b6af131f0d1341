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

    public NProtocolHeader readSinglePHeaderByTimePeriodInNewFW(Device dev, CSMDF db, int pheaderIndex, File existingFile, boolean toReplace, Calendar selectStartTime, Calendar selectEndTime)
    {
        short index = (short) pheaderIndex;
        File recordFile = null;
        ByteBuffer segment = ByteBuffer.allocate(512);
        long continueTimeMilli = 0;
        double value = 0.0;
        boolean readNotCompletedRight = false;

        CSCOMM_DEVICE_ID deviceID = new CSCOMM_DEVICE_ID();
        byte[] response = new byte[512];
        boolean isOngoingProtocolHeader = false;

        final int maxynom = 99999999;

        int stopID = maxynom;
        int insideCycleLossID = 0;

        try {
            int reply = sendCommand(dev, "A".getBytes(), response);
            if (reply <= 0) {
                return null;
            }
            if (!deviceID.parseByteArray(response)) {
                return null;
            }

            // SoftwareVersion is BCD, one nibble per digit. For example, 0x21 gives (2*10 + 1) /
            // 10 = 2.1. Versions below 2 use per-unit data types, and 2.0 or later use 4-byte
            // fields.
            float softwareVersion = (float) ((float) ((deviceID.SoftwareVersion / 16) * 10 + (deviceID.SoftwareVersion % 16)) / (float) 10.0);

            CSCOMM_LOGGER_HEADER_SETTING pSetting = getLoggerProtocolHeaderSetting(dev, index); //Get the protocol header
            if (pSetting == null) {
                return null;
            }

            int actualNumOfDataLines = pSetting.StoredNumberOfSample;
            NProtocolHeader pheader = convertProtocolSettingToProtocolHeader(pSetting, dev, index);
            if (pheader == null) {
                return null;
            }

            pheader.Status = 3;
            pheader.DeviceID = deviceID.DeviceSerialNumber;
            pheader.StartTime = selectStartTime.getTimeInMillis();

            short chcount = (short) pSetting.ChannelNumRecorded;

            CSCOMM_LOGGER_CH_SETTING[] chSettings = readChannelSettingFromLogger(dev, index, pSetting);//Get the channel settings
            if (chSettings == null || chSettings.length == 0) {
                return null;
            }
            // it will be converted to (double / resolution)
            boolean[] isLong = new boolean[chcount];
            int[] dataTypes = new int[chcount];
            short[] resolutionDivids = new short[chcount];

            ArrayList<NChannelHeader> chheaders = new ArrayList<>();
            for (int i = 0; i < chcount; i++) {
                NChannelHeader chheader = convertChannelSettingToChannelHeader(chSettings[i], dev); //Convert to channel header object

                isLong[i] = CommConst.IsConsumptionUnit(chSettings[i].UnitIndex); //Determine if long or short
                if (softwareVersion < 2) {
                    dataTypes[i] = CommConst.UNIT_DATA_TYPE[chSettings[i].UnitIndex];
                } else {
                    // From firmware 2.0, every channel is 4 bytes. isLong then chooses between an
                    // unsigned int and a float.
                    dataTypes[i] = 1;
                }
                resolutionDivids[i] = (short) CommConst.the10Times(chSettings[i].Resolution);//10 pow(resolution)
                // An empty unit text is replaced with two spaces. A null unit text is left as it
                // is.
                if (chheader.getUnitText() != null && chheader.getUnitText().length() == 0) {
                    chheader.setUnitText("  ");
                }
                chheaders.add(i, chheader);
            }

            if (existingFile == null) {
                if (db.createRecordFile(dev.getName(), pheader, chheaders, toReplace) != 0) {
                    return null;
                }

                recordFile = CSMDF.findRecordFile(pheader.Pref);
                if (recordFile == null) {
                    return null;
                }
            }

            // recordFile is set only when existingFile is null. Otherwise it stays null and this
            // call throws, so the method returns null through the catch.
            FileOutputStream fileOut = new FileOutputStream(recordFile, true);

            int srateMilli = pheader.SampleRate * pheader.SampleRateFactor;
            NMeasurementRecordLine mRecordLine = new NMeasurementRecordLine();
            mRecordLine.Values = new double[chcount];
            NMeasurementRecordLine previousMRecordLine = new NMeasurementRecordLine();
            previousMRecordLine.Values = new double[chcount];
            int segID = 0;
            int recordID = 0;
            int numOfDataLines = 0;
            int numOfLoss = 0;
            if (getCurrentLoggerProtocolHeaderIndex(dev) != index) {
                isOngoingProtocolHeader = false;
            } else {
                isOngoingProtocolHeader = true;
            }

            //get the actual head time stamp, to make sure all sample were saved
            //calc time from header time stamp
            getLoggerProtocolDataSegmentResetPointer(dev, index);

            Timestamp actualStartTime = getLoggerProtocolDataSegmentTimeStamp(dev, index); //Get time stamp of the data segment
            if (actualStartTime != null) {
                System.out.println("CSComm/readSinglePHeaderByTimePeriodInNewFW actualStartTime=" + actualStartTime);
                logger.log(Level.INFO, "CSComm/readSinglePHeaderByTimePeriodInNewFW actualStartTime=" + actualStartTime);
                // The start time is clamped to the first stored sample, so record 0 matches
                // actualStartTime or the requested start, whichever is later.
                if (actualStartTime.getTime() > selectStartTime.getTimeInMillis()) {
                    selectStartTime.setTimeInMillis(actualStartTime.getTime());
                }
                // stopID is the number of sample periods in the window. For example, 3600000 ms
                // with a 1000 ms period gives 3600 records, IDs 0 to 3599. The start sample is
                // counted and the end sample is not.
                stopID = (int)((selectEndTime.getTimeInMillis() - selectStartTime.getTimeInMillis())/(pheader.SampleRate * pheader.SampleRateFactor));
            } else {
                return null;
            }
            boolean hasMoreData = true;
            boolean toContinue = true;
            numOfRecordsRead = 0;


            boolean[] firstValidData = new boolean[chcount];
            Arrays.fill(firstValidData, true);
            boolean lossdata = false;

            if (setLoggerReadingTime(dev, index, selectStartTime) != 0) {
                return null;
            }

            // cancelLoggerReading is only checked between segments, so the segment already being
            // read always finishes.
            while (hasMoreData && !cancelLoggerReading && toContinue) {
                segment.clear();
                reply = getLoggerProtocolDataSegment(dev, index, segment, (byte) segID);
                if (reply == CSCOMM_DEVICE_MESSAGE.RC_LOG_NO_DATA) {
                    System.out.println("readSinglePHeaderByTimePeriodInNewFW no data   " + reply);
                    logger.log(Level.INFO, "readSinglePHeaderByTimePeriodInNewFW no data   " + reply);
                    hasMoreData = false;
                    break;
                }

                if (reply < 0) {
                    System.out.println("readSinglePHeaderByTimePeriodInNewFW failed 1:   " + reply);
                    logger.log(Level.INFO, "readSinglePHeaderByTimePeriodInNewFW failed 1:   " + reply);
                    // A failed segment request is retried once, with the same segID, before the
                    // read is marked incomplete.
                    reply = getLoggerProtocolDataSegment(dev, index, segment, (byte) segID);
                    if (reply < 0) {
                        System.out.println("readSinglePHeaderByTimePeriodInNewFW failed 2:   " + reply);
                        logger.log(Level.INFO, "readSinglePHeaderByTimePeriodInNewFW failed 2:   " + reply);
                        hasMoreData = false;
                        readNotCompletedRight = true;
                        break;
                    }
                }

                segment.position(0);
                // The first byte of each segment is a header and is not data. That is why
                // processed starts at 1.
                segment.get(); // read loggerhead
                // The reply value is taken as the number of valid bytes in the segment. Parsing
                // stops when processed reaches it.
                int totalBytes = reply;
                int processed = 1;
                while (processed < totalBytes) {
                    int position = segment.position();

                    // data loss marker: 0xFE 0xFF 0xFF 0xFF, 16 more bytes, then the number of lost samples
                    if ((segment.get(position + 0) ^ 0xFFFFFFFE) == 0 && (segment.get(position + 1) & 0xFF) == 0xFF && (segment.get(position + 2) & 0xFF) == 0xFF && (segment.get(position + 3) & 0xFF) == 0xFF) {
                        segment.position(segment.position() + 4 + 16);
                        // The loss count is read big-endian, the ByteBuffer default. Each lost
                        // sample becomes one record with -9999.0 in every channel, so record IDs
                        // stay contiguous with sample time.
                        numOfLoss = segment.getInt();
                        for (int sampleNo = 0; sampleNo < numOfLoss; sampleNo++){
                            if (recordID >= stopID) {
                                toContinue = false;
                                break;
                            }
                            mRecordLine = new NMeasurementRecordLine();
                            mRecordLine.Values = new double[chcount];
                            mRecordLine.ID = recordID;
                            for (int chno = 0; chno < chcount; chno++) {
                                mRecordLine.Values[chno] = -9999.0;
                                numOfRecordsRead++;
                            }
                            fileOut.write(CSMDF.intToByteArray(mRecordLine.ID));
                            for (int j = 0; j < chcount; j++) {
                                fileOut.write(CSMDF.doubleToByteArray(mRecordLine.Values[j]));
                            }
                            lossdata = false;
                            recordID++;

                            numOfDataLines++;
                        }
                        previousMRecordLine = new NMeasurementRecordLine(mRecordLine.ID, mRecordLine.Values);
                        // This must match the 24 bytes the marker consumed (4 marker, 16 skipped,
                        // 4 count), or the processed count drifts from the buffer position and the
                        // loop end is wrong.
                        processed += 4 + 16 + 4;
                        continue;
                    }else {
                        numOfLoss = 0;
                    }

                    // Stops at stopID even in the middle of a segment. toContinue then ends the
                    // outer loop as well.
                    if (recordID >= stopID) {
                        toContinue = false;
                        break;
                    }



                    mRecordLine.ID = recordID;

                    for (int j = 0; j < chcount; j++) {
                        position = segment.position();
                        // Marker checks run before the value is decoded. A 2-byte short slot
                        // holding 0xFA 0xFF reads as -8888, and one whose first byte has its high
                        // nibble set, followed by 0xFF, reads as -9999. The 4-byte checks below
                        // need three 0xFF bytes. Order matters, because 0xFA also has its high
                        // nibble set.
                        if (dataTypes[j] == 0 && ((segment.get(position + 1) & 0xFF) == 0xFF) && (segment.get(position) ^ 0xFFFFFFFA) == 0) {
                            value = -8888;
                            processed += 2;
                            segment.position(position + 2);
                        } else if (dataTypes[j] == 0 && ((segment.get(position + 1) & 0xFF) == 0xFF) && (segment.get(position) & 0xF0) == 0xF0) {
                            value = -9999;
                            processed += 2;
                            segment.position(position + 2);
                        } else if (((segment.get(position + 1) & 0xFF) == 0xFF) && ((segment.get(position + 2) & 0xFF) == 0xFF) && ((segment.get(position + 3) & 0xFF) == 0xFF) && (segment.get(position) ^ 0xFFFFFFFA) == 0) {
                            value = -8888;
                            processed += 4;
                            segment.position(position + 4);
                        } else if (((segment.get(position + 1) & 0xFF) == 0xFF) && ((segment.get(position + 2) & 0xFF) == 0xFF) && ((segment.get(position + 3) & 0xFF) == 0xFF) && (segment.get(position) & 0xF0) == 0xF0) {
                            value = -9999;
                            processed += 4;
                            segment.position(position + 4);
                        } else {

                            if (softwareVersion < 2) {
                                switch (dataTypes[j]) {
                                    case 0:  // signed short
                                        // The two get() calls run left to right, so this reads the
                                        // first byte, then the second.
                                        int intValue = CommConst.getSignedShortValue(segment.get(), segment.get());

                                        // resolutionDivids holds 10^Resolution. For example, a raw
                                        // value of 1234 with Resolution 2 gives 12.34.
                                        value = (double) intValue / (double) resolutionDivids[j];
                                        processed += 2;
                                        break;
                                    case 1: // float
                                        value = segment.getFloat();

                                        processed += 4;
                                        break;
                                    case 2: // unsigned int
                                        intValue = segment.getInt();
                                        if (intValue >= 0) {
                                            value = intValue;
                                        } else {
                                            // Reinterprets a negative int as unsigned 32-bit. For
                                            // example, -1 gives 2147483647 + (-1) + 2147483648 + 1
                                            // = 4294967295.
                                            value = Integer.MAX_VALUE + (double) intValue - Integer.MIN_VALUE + 1;
                                        }
                                        processed += 4;
                                        break;

                                    default:
                                        break;
                                }
                            } else { //v2.0 or newer
                                if (isLong[j] == true) {
                                    int intValue = segment.getInt();
                                    if (intValue >= 0) {
                                        value = intValue;
                                    } else {
                                        // Same unsigned 32-bit conversion as in the pre-2.0
                                        // branch.
                                        value = Integer.MAX_VALUE + (double) intValue - Integer.MIN_VALUE + 1;
                                    }
                                } else {
                                    value = segment.getFloat();
                                }
                                processed += 4;
                            }
                            NChannelHeader chheader = chheaders.get(j);

                            // Marker values are kept out of the channel Min/Max. The first real
                            // value seeds both.
                            if (value != -9999 && value != -8888) {
                                if (firstValidData[j]) {
                                    chheader.Max = value;
                                    chheader.Min = value;
                                    firstValidData[j] = false;
                                } else {
                                    if (chheader.Max < value) {
                                        chheader.Max = value;
                                    }
                                    if (chheader.Min > value) {
                                        chheader.Min = value;
                                    }
                                }
                            }
                        }
                        mRecordLine.Values[j] = value;
                        numOfRecordsRead++;
                    }

                    // A -9999 gap takes the last real value seen on that channel, but only once.
                    // The stored previous value is then set to -9999, so a second gap in a row
                    // stays -9999. Real values refresh the stored value.
                    if (recordID > 0) {
                        previousMRecordLine.ID = (recordID-1);
                        for (int j = 0; j < chcount; j++) {
                            if (mRecordLine.Values[j] == -9999) {
                                if (previousMRecordLine.Values[j] != -9999) {
                                    mRecordLine.Values[j] = previousMRecordLine.Values[j];
                                    previousMRecordLine.Values[j] = -9999;
                                }
                            } else {
                                previousMRecordLine.Values[j] = mRecordLine.Values[j];
                            }
                        }
                    }else{
                        // For the first record, previousMRecordLine is built from the current
                        // values. That constructor may share the same Values array instead of
                        // copying it, which would mean record 0 is the reference for later
                        // records.
                        previousMRecordLine = new NMeasurementRecordLine(mRecordLine.ID, mRecordLine.Values);
                    }
                    fileOut.write(CSMDF.intToByteArray(mRecordLine.ID));
                    for (int j = 0; j < chcount; j++) {
                        fileOut.write(CSMDF.doubleToByteArray(mRecordLine.Values[j]));
                    }
                    lossdata = false;
                    recordID++;
                    numOfDataLines++;
                    // On a closed protocol header, producing more lines than the header says were
                    // stored marks the read incomplete. The lines are still written.
                    if (numOfDataLines > actualNumOfDataLines && !isOngoingProtocolHeader) {
                        readNotCompletedRight = true;
                    }

                }//while processed

                segID++;
                // The segment ID sent to the logger is one byte and wraps from 255 back to 0.
                if (segID > 255) {
                    segID = 0;
                }

            }
            fileOut.close();

            pheader.Status = 2;
            // An empty read still reports one sample, so StopTime below equals StartTime and does
            // not come before it.
            if (recordID == 0) {
                pheader.NumOfSamples = 1;
            } else if (recordID > 0) {
                pheader.NumOfSamples = recordID ;
            }

            pheader.StartTime = selectStartTime.getTimeInMillis();
            // StopTime is the time of the last sample. For example, 10 samples at 1000 ms end 9000
            // ms after the start.
            pheader.StopTime = pheader.StartTime + (long) (pheader.NumOfSamples - 1) * srateMilli;

            db.updateProtocolHeader(pheader, recordFile);
            db.updateChannelHeaders(chheaders, recordFile);
            readCompleted = true;
            return pheader;
        } catch (Exception e) {
            logger.log(Level.INFO, "CSComm/readSinglePHeaderByTimePeriodInNewFW Exception: " + e.getMessage());
        }
        return null;
    }
}
