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

    /**
     * Reads the data of one protocol header from the logger and writes the samples that lie
     * within the selected time period into the record file.
     */
    public NProtocolHeader readSinglePHeaderByTimePeriod(Device dev, CSMDF db, int pheaderIndex, File existingFile, boolean toReplace, Calendar selectStartTime, Calendar selectEndTime) {
        short index = (short) pheaderIndex;
        File recordFile = null;
        ByteBuffer segment = ByteBuffer.allocate(512);
        long continueTimeMilli = 0L;
        double value = 0.0D;
        boolean readNotCompletedRight = false;
        CSCOMM_DEVICE_ID deviceID = new CSCOMM_DEVICE_ID();
        int actualNumOfDataLines = 0;
        byte[] response = new byte[512];
        boolean isOngoingProtocolHeader = false;
        int stopID = 99999999;
        int insideCycleLossID = 0;

        try {
            int reply = this.sendCommand(dev, "A".getBytes(), response);

            if (reply <= 0) {
                return null;
            }

            if (!deviceID.parseByteArray(response)) {
                return null;
            }

            // The version byte holds one decimal digit per nibble. For example, 0x21 (33) gives
            // 33/16 = 2 and 33%16 = 1, so (2*10 + 1) / 10 = 2.1. Versions below 2.0 select the
            // older per-unit sample encoding further down.
            float softwareVersion = (float) (deviceID.SoftwareVersion / 16 * 10 + deviceID.SoftwareVersion % 16) / 10.0F;

            CSCOMM_LOGGER_HEADER_SETTING pSetting = this.getLoggerProtocolHeaderSetting(dev, index);
            if (pSetting == null) return null;
            actualNumOfDataLines = pSetting.StoredNumberOfSample;

            NProtocolHeader pheader = this.convertProtocolSettingToProtocolHeader(pSetting, dev, index);
            if (pheader == null) {
                return null;
            } else {
                //number of samples within the selected time period
                stopID = (int) ((selectEndTime.getTimeInMillis() - selectStartTime.getTimeInMillis()) / (pheader.SampleRate * pheader.SampleRateFactor));

                pheader.Status = 3;
                pheader.DeviceID = deviceID.DeviceSerialNumber;
                pheader.StartTime = selectStartTime.getTimeInMillis();

                short chcount = (short) pSetting.ChannelNumRecorded;
                CSCOMM_LOGGER_CH_SETTING[] chSettings = this.readChannelSettingFromLogger(dev, index, pSetting);
                if (chSettings != null && chSettings.length != 0) {
                    boolean[] IsConsumption = new boolean[chcount];
                    int[] UnitDataTypes = new int[chcount];
                    short[] the10TimesResolutions = new short[chcount];
                    ArrayList<NChannelHeader> chheaders = new ArrayList<>();

                    NChannelHeader chheader;
                    for (int i = 0; i < chcount; ++i) {
                        chheader = this.convertChannelSettingToChannelHeader(chSettings[i], dev);
                        IsConsumption[i] = CommConst.IsConsumptionUnit(chSettings[i].UnitIndex);
                        if (softwareVersion < 2.0F) UnitDataTypes[i] = CommConst.UNIT_DATA_TYPE[chSettings[i].UnitIndex];
                        else UnitDataTypes[i] = 1;
                        the10TimesResolutions[i] = (short) CommConst.the10Times(chSettings[i].Resolution);
                        // An empty unit text is replaced with two spaces before the headers are
                        // written; a null text is left as it is.
                        if (chheader.getUnitText() != null && chheader.getUnitText().length() == 0) {
                            chheader.setUnitText("  ");
                        }
                        chheaders.add(i, chheader);
                    }

                    // Without an existing file, a new record file is created and then looked up by
                    // the protocol reference.
                    if (existingFile == null) {
                        int ret = db.createRecordFile(dev.getName(), pheader, chheaders, toReplace);
                        if (ret != 0) {
                            return null;
                        }

                        recordFile = CSMDF.findRecordFile(pheader.Pref);
                        if (recordFile == null) {
                            return null;
                        }
                    } else {
                        recordFile = existingFile;
                    }

                    // The file is opened in append mode, so records follow the headers written by
                    // createRecordFile or already present in existingFile.
                    FileOutputStream fileOut = new FileOutputStream(recordFile, true);
                    int srateMilli = pheader.SampleRate * pheader.SampleRateFactor;

                    NMeasurementRecordLine mRecordLine = new NMeasurementRecordLine();
                    mRecordLine.Values = new double[chcount];

                    NMeasurementRecordLine previousMRecordLine = new NMeasurementRecordLine();
                    previousMRecordLine.Values = new double[chcount];

                    // The protocol currently being recorded by the logger is treated as
                    // open-ended. This affects the start clamp and the over-count check.
                    if (this.getCurrentLoggerProtocolHeaderIndex(dev) != index) {
                        isOngoingProtocolHeader = false;
                    } else {
                        isOngoingProtocolHeader = true;
                    }
                    // The read pointer is reset before the timestamp and segment requests, so
                    // segment 0 is the first block of this protocol.
                    this.getLoggerProtocolDataSegmentResetPointer(dev, index);
                    boolean insideCycleLossDada = false;
                    Timestamp firstActualStartTime = null;
                    Timestamp actualStartTime = this.getLoggerProtocolDataSegmentTimeStamp(dev, index);
                    if (actualStartTime == null) {
                        return null;
                    } else {
                        System.out.println("CSComm/readSinglePHeaderByTimePeriod actualStartTime=" + actualStartTime);
                        logger.log(Level.INFO, "CSComm/readSinglePHeaderByTimePeriod actualStartTime=" + actualStartTime);
                        firstActualStartTime = actualStartTime;
                        if (actualStartTime.getTime() < selectStartTime.getTimeInMillis()) {
                            // This counts whole sample periods that the logger recorded before the
                            // selected start. Those samples are read from the device but not
                            // written. For example, logger start 10:00:00, selected start 10:00:30
                            // and srateMilli 10000 give 3 samples to skip.
                            insideCycleLossID = (int) ((selectStartTime.getTimeInMillis() - actualStartTime.getTime()) / srateMilli);
                            if (insideCycleLossID < 0) {
                                insideCycleLossID = 0;
                                insideCycleLossDada = false;
                            } else {
                                insideCycleLossDada = true;
                            }
                            // Less than one full period before the window means nothing needs
                            // masking, so the plain path is used.
                            if (insideCycleLossID == 0) {
                                insideCycleLossDada = false;
                            }
                            // The skipped samples still consume record IDs, so the stop limit
                            // moves by the same count.
                            stopID += insideCycleLossID;
                            System.out.println("CSComm/readSinglePHeaderByTimePeriod insideCycleLossID=" + insideCycleLossID);
                            logger.log(Level.INFO, "CSComm/readSinglePHeaderByTimePeriod insideCycleLossID=" + insideCycleLossID);
                            System.out.println("CSComm/readSinglePHeaderByTimePeriod stopID=" + stopID);
                            logger.log(Level.INFO, "CSComm/readSinglePHeaderByTimePeriod stopID=" + stopID);
                        }

                        boolean hasMoreData = true;
                        boolean bNormalEnd = true;
                        int segID = 0;
                        int numOfDataLines = 0;
                        int recordID = 0;
                        int numOfLoss = 0;
                        this.numOfRecordsRead = 0;
                        boolean[] firsttoCalculate = new boolean[chcount];
                        Arrays.fill(firsttoCalculate, true);
                        boolean lossdata = false;
                        long selectTimeMil;
                        // For the protocol that is still recording, a window starting before the
                        // data is clamped to the first real sample time. StartTime and StopTime
                        // are then derived from data that exists.
                        if (isOngoingProtocolHeader && actualStartTime.getTime() > selectStartTime.getTimeInMillis()) {
                            selectStartTime.setTimeInMillis(actualStartTime.getTime());
                        }
                        selectTimeMil = selectStartTime.getTimeInMillis();

                        // The loop also ends when another thread sets cancelLoggerReading, or when
                        // the stop ID is reached. The file is still closed and the headers are
                        // updated in those cases.
                        while (hasMoreData && !this.cancelLoggerReading && bNormalEnd) {
                            segment.clear();
                            reply = this.getLoggerProtocolDataSegment(dev, index, segment, (byte) segID);
                            if (reply == CSCOMM_DEVICE_MESSAGE.RC_LOG_NO_DATA) {
                                System.out.println("readSinglePHeaderByTimePeriod no data   " + reply);
                                logger.log(Level.INFO, "readSinglePHeaderByTimePeriod no data   " + reply);
                                hasMoreData = false;
                                break;
                            }

                            // A failed segment read is retried once with the same segment number.
                            // A second failure ends reading and marks it as incomplete.
                            if (reply < 0) {
                                System.out.println("readSinglePHeaderByTimePeriod failed 1:   " + reply);
                                logger.log(Level.INFO, "readSinglePHeaderByTimePeriod failed 1:   " + reply);
                                reply = this.getLoggerProtocolDataSegment(dev, index, segment, (byte) segID);
                                if (reply < 0) {
                                    System.out.println("readSinglePHeaderByTimePeriod failed 2:   " + reply);
                                    logger.log(Level.INFO, "readSinglePHeaderByTimePeriod failed 2:   " + reply);
                                    hasMoreData = false;
                                    readNotCompletedRight = true;
                                    break;
                                }
                            }
                            segment.position(0);
                            //skip the first byte of the segment
                            segment.get();
                            int totalBytes = reply;
                            int processed = 1;

                            while (processed < totalBytes) {
                                int position = segment.position();
                                //marker 0xFE 0xFF 0xFF 0xFF, followed after 16 bytes by the number of lost samples
                                if ((segment.get(position + 0) ^ 0xFFFFFFFE) == 0 && (segment.get(position + 1) & 0xFF) == 0xFF
                                        && (segment.get(position + 2) & 0xFF) == 0xFF && (segment.get(position + 3) & 0xFF) == 0xFF) {
                                    segment.position(segment.position() + 4 + 16);
                                    numOfLoss = segment.getInt();
                                    // Each lost sample becomes a full record line with every
                                    // channel set to -9999. The stop checks still apply, so a long
                                    // gap cannot write past the window.
                                    for (int sampleNo = 0; sampleNo < numOfLoss; ++sampleNo) {
                                        if (insideCycleLossDada) {//if record reading from masked area
                                            // In the masked case, written IDs are shifted down by
                                            // insideCycleLossID + 1. The limit is therefore
                                            // inclusive here and exclusive in the unmasked branch.
                                            if (recordID > stopID) {
                                                bNormalEnd = false;
                                                break;
                                            }
                                        } else {
                                            if (recordID >= stopID) {
                                                bNormalEnd = false;
                                                break;
                                            }
                                        }
                                        mRecordLine = new NMeasurementRecordLine();
                                        mRecordLine.Values = new double[chcount];
                                        mRecordLine.ID = recordID;
                                        for (int chno = 0; chno < chcount; ++chno) {
                                            mRecordLine.Values[chno] = -9999.0D;
                                            ++this.numOfRecordsRead;
                                        }

                                        if (insideCycleLossDada) {
                                            // Samples before the selected start are decoded and
                                            // counted but never written to the file.
                                            if (actualStartTime.getTime() + ((long) recordID) * srateMilli >= selectTimeMil) {
                                                // This renumbers so the first sample at or after the
                                                // selected start gets a low ID. For example, with
                                                // insideCycleLossID 3, recordID 4 is written as ID
                                                // 0.
                                                mRecordLine.ID = recordID - insideCycleLossID - 1;
                                                fileOut.write(CSMDF.intToByteArray(mRecordLine.ID));
                                                for (int j = 0; j < chcount; ++j) {
                                                    fileOut.write(CSMDF.doubleToByteArray(mRecordLine.Values[j]));
                                                }
                                            }
                                        } else {
                                            fileOut.write(CSMDF.intToByteArray(mRecordLine.ID));
                                            for (int j = 0; j < chcount; ++j) {
                                                fileOut.write(CSMDF.doubleToByteArray(mRecordLine.Values[j]));
                                            }
                                        }
                                        lossdata = false;
                                        ++recordID;
                                        ++numOfDataLines;
                                    }
                                    previousMRecordLine = new NMeasurementRecordLine(mRecordLine.ID, mRecordLine.Values);
                                    processed += 24;
                                } else {
                                    numOfLoss = 0;
                                    if (insideCycleLossDada) {//if record reading from masked area
                                        if (recordID > stopID) {
                                            bNormalEnd = false;
                                            break;
                                        }
                                    } else {
                                        if (recordID >= stopID) {
                                            bNormalEnd = false;
                                            break;
                                        }
                                    }
                                    mRecordLine.ID = recordID;
                                    for (int j = 0; j < chcount; ++j) {
                                        position = segment.position();
                                        // These are two-byte channels (data type 0): 0xFA 0xFF
                                        // marks -8888, and any 0xF? 0xFF marks -9999. The 0xFA
                                        // test must come before the 0xF0 mask test, because 0xFA
                                        // also matches the mask.
                                        if (UnitDataTypes[j] == 0 && (segment.get(position + 1) & 0xFF) == 0xFF &&
                                                (segment.get(position) ^ 0xFFFFFFFA) == 0) {
                                            value = -8888.0D;
                                            processed += 2;
                                            segment.position(position + 2);
                                        } else if (UnitDataTypes[j] == 0 && (segment.get(position + 1) & 0xFF) == 0xFF &&
                                                (segment.get(position) & 0xF0) == 0xF0) {
                                            value = -9999.0D;
                                            processed += 2;
                                            segment.position(position + 2);
                                        } else if ((segment.get(position + 1) & 0xFF) == 0xFF &&
                                                (segment.get(position + 2) & 0xFF) == 0xFF && (segment.get(position + 3) & 0xFF) == 0xFF &&
                                                (segment.get(position) ^ 0xFFFFFFFA) == 0) {
                                            value = -8888.0D;
                                            processed += 4;
                                            segment.position(position + 4);
                                        } else if ((segment.get(position + 1) & 0xFF) == 0xFF &&
                                                (segment.get(position + 2) & 0xFF) == 0xFF && (segment.get(position + 3) & 0xFF) == 0xFF &&
                                                (segment.get(position) & 0xF0) == 0xF0) {
                                            value = -9999.0D;
                                            processed += 4;
                                            segment.position(position + 4);
                                        } else {
                                            // Older firmware encodes each channel by its unit data
                                            // type. Newer firmware always uses 4 bytes: an int for
                                            // consumption units and a float otherwise.
                                            if (softwareVersion < 2.0F) {
                                                switch (UnitDataTypes[j]) {
                                                    case 0:
                                                        // The raw value is scaled by the stored resolution
                                                        // factor. For example, raw 1234 with a factor of 10
                                                        // gives 123.4.
                                                        int intValue = CommConst.getSignedShortValue(segment.get(), segment.get());
                                                        value = (double) intValue / (double) the10TimesResolutions[j];
                                                        processed += 2;
                                                        break;
                                                    case 1:
                                                        value = segment.getFloat();
                                                        processed += 4;
                                                        break;
                                                    case 2:
                                                        intValue = segment.getInt();
                                                        if (intValue >= 0) {
                                                            value = (double) intValue;
                                                        } else {
                                                            // Negative ints are mapped to large positive counts
                                                            // by adding 4,294,967,294. For example, -1 becomes
                                                            // 4,294,967,293.
                                                            value = 4.294967294E09 + (double) intValue;
                                                        }
                                                        processed += 4;
                                                        break;
                                                }
                                            } else {
                                                if (IsConsumption[j]) {
                                                    int intValue = segment.getInt();
                                                    if (intValue >= 0) {
                                                        value = (double) intValue;
                                                    } else {
                                                        value = 4.294967294E09 + (double) intValue;
                                                    }
                                                } else {
                                                    value = segment.getFloat();
                                                }
                                                processed += 4;
                                            }
                                            chheader = chheaders.get(j);
                                            // Min and Max are taken only over written samples.
                                            // Marker values and samples before the selected start
                                            // never affect them.
                                            if (insideCycleLossDada) {
                                                if (actualStartTime.getTime() + ((long) recordID) * srateMilli >= selectTimeMil &&
                                                        value != -9999.0D && value != -8888.0D) {
                                                    // The first valid value of each channel sets both
                                                    // Min and Max. A channel with no valid value keeps
                                                    // whatever the header already held.
                                                    if (firsttoCalculate[j]) {
                                                        chheader.Max = value;
                                                        chheader.Min = value;
                                                        firsttoCalculate[j] = false;
                                                    } else {
                                                        if (chheader.Max < value) {
                                                            chheader.Max = value;
                                                        }
                                                        if (chheader.Min > value) {
                                                            chheader.Min = value;
                                                        }
                                                    }
                                                }
                                            } else {
                                                if (value != -9999.0D && value != -8888.0D) {
                                                    if (firsttoCalculate[j]) {
                                                        chheader.Max = value;
                                                        chheader.Min = value;
                                                        firsttoCalculate[j] = false;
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
                                        }
                                        mRecordLine.Values[j] = value;
                                        ++this.numOfRecordsRead;
                                    }
                                    // A -9999 value is replaced by the last valid value of that
                                    // channel. The stored previous value is then cleared, so only
                                    // the first -9999 after a valid sample is filled and later
                                    // ones stay -9999.
                                    if (recordID > 0) {
                                        previousMRecordLine.ID = recordID - 1;
                                        for (int j = 0; j < chcount; ++j) {
                                            if (mRecordLine.Values[j] == -9999.0D) {
                                                if (previousMRecordLine.Values[j] != -9999.0D) {
                                                    mRecordLine.Values[j] = previousMRecordLine.Values[j];
                                                    previousMRecordLine.Values[j] = -9999.0D;
                                                }
                                            } else {
                                                previousMRecordLine.Values[j] = mRecordLine.Values[j];
                                            }
                                        }
                                    } else {
                                        // Record 0 has no predecessor, so its values seed the
                                        // fill-in state as they are.
                                        previousMRecordLine = new NMeasurementRecordLine(mRecordLine.ID, mRecordLine.Values);
                                    }
                                    if (insideCycleLossDada) {
                                        if (actualStartTime.getTime() + ((long) recordID) * srateMilli >= selectTimeMil) {
                                            mRecordLine.ID = recordID - insideCycleLossID - 1;
                                            fileOut.write(CSMDF.intToByteArray(mRecordLine.ID));
                                            for (int j = 0; j < chcount; ++j) {
                                                fileOut.write(CSMDF.doubleToByteArray(mRecordLine.Values[j]));
                                            }
                                        }
                                    } else {
                                        fileOut.write(CSMDF.intToByteArray(mRecordLine.ID));
                                        for (int j = 0; j < chcount; ++j) {
                                            fileOut.write(CSMDF.doubleToByteArray(mRecordLine.Values[j]));
                                        }
                                    }
                                    lossdata = false;
                                    ++recordID;
                                    ++numOfDataLines;
                                    // Reading more lines than the header says are stored is
                                    // flagged, except for the ongoing protocol, which may still be
                                    // growing.
                                    if (numOfDataLines > actualNumOfDataLines && !isOngoingProtocolHeader) {
                                        readNotCompletedRight = true;
                                    }
                                }
                            }
                            ++segID;
                            // Segment numbers are sent as one byte, so they wrap from 255 back to
                            // 0.
                            if (segID > 255) segID = 0;
                        }  // end of while(hasMoreData && !this.cancelLoggerReading && bNormalEnd)
                        fileOut.close();
                        pheader.Status = 2;
                        if (recordID > 0) {
                            if (insideCycleLossDada) {
                                // The count matches the shifted IDs written in the masked case.
                                pheader.NumOfSamples = recordID - insideCycleLossID - 1;
                            } else {
                                if (lossdata) pheader.NumOfSamples = recordID - 1;
                                else pheader.NumOfSamples = recordID;
                            }
                        } else if (recordID == 0) {
                            // With no records read, one sample is reported, so StopTime equals
                            // StartTime instead of falling before it.
                            pheader.NumOfSamples = 1;
                        }

                        pheader.StartTime = selectStartTime.getTimeInMillis();
                        // For example, StartTime t, 100 samples and srateMilli 1000 give StopTime
                        // t + 99,000 ms.
                        pheader.StopTime = pheader.StartTime + ((long) (pheader.NumOfSamples - 1)) * srateMilli;
                        // Protocol and channel headers are rewritten only after all samples are
                        // appended, so they carry the final count, time range and Min and Max
                        // values.
                        db.updateProtocolHeader(pheader, recordFile);
                        db.updateChannelHeaders(chheaders, recordFile);
                        this.readCompleted = true;
                    }
                    return pheader;
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            // Any exception during communication or file writing ends the read with null instead
            // of a partial header.
            logger.log(Level.INFO, "CSComm/readSinglePHeaderByTimePeriod Exception: " + e.getMessage());
            return null;
        }
    }
}
