package com.cs.cscomm310;

import com.cs.cscomm.CSComm;
import com.cs.cscomm.CommConst;
import com.cs.cscomm.structs.CSCOMM_ALARM_SETTINGS;
import com.cs.cscomm.structs.CSCOMM_CURVE_GRAPHIC_YAXIS;
import com.cs.cscomm.structs.CSCOMM_DEVICE_ID;
import com.cs.cscomm.structs.CSCOMM_DS310_CHANNEL_SETTING;
import com.cs.cscomm.structs.CSCOMM_DS310_DISPLAY_SETTING;
import com.cs.cscomm.structs.CSCOMM_LOCATION_CHANNEL;
import com.cs.cscomm.structs.CSCOMM_S307_ALARM_SETTINGS;
import com.cs.cscomm.structs.CSCOMM_S331_ALARM_SETTING;
import com.cs.device.Device;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Device commands that all follow one exchange. Size the reply buffer with
 * calculateTotalNeedReceiveBytes, call sendCommand, then decode the data starting at offset 0 of
 * the buffer. Int-returning methods pass a non-positive reply straight through and use -255 when
 * sizing fails or an exception is caught. Object-returning methods use null for the same cases.
 */
abstract public class CSCOMMExtend extends CSComm {

    /**
     * The device answers with 4 data bytes. Only the first byte is returned, as a status read
     * through CommConst.byteToInt.
     */
    public int setS331AlarmSettings(Device dev, List<CSCOMM_S331_ALARM_SETTING> alarms) {
        try {
            byte[] comm = null;
            comm = getCommandsUtil().commandSetS331AlarmSettings(alarms);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            // If the buffer size for the expected data cannot be worked out, no command is sent
            // and -255 is returned.
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return -255;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            // A zero or negative reply is an error code from sendCommand, and it is returned
            // unchanged to the caller.
            if (reply <= 0)
                return reply;
            return CommConst.byteToInt(response[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -255;
    }

    public int clearS331Alarm(Device dev) {
        try {
            byte[] comm = null;
            comm = getCommandsUtil().commandClearS331AlarmSettings();
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return -255;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0)
                return reply;
            return CommConst.byteToInt(response[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -255;
    }

    public int setAlarmDelayTime(Device dev, int delayTime) {
        try {
            byte[] comm = null;
            comm = getCommandsUtil().commandSetAlarmDelayTime(delayTime);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return -255;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0)
                return reply;
            return CommConst.byteToInt(response[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -255;
    }

    /**
     * The delay comes back as 4 bytes, which CommConst.byteArrayToInt combines into one int.
     */
    public int getAlarmDelayTime(Device dev) {
        try {
            byte[] comm = null;
            comm = getCommandsUtil().commandGetAlarmDelayTime();
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return -255;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0)
                return reply;
            // Only the first 4 bytes are copied because the buffer may be larger than the data. It
            // is sized by calculateTotalNeedReceiveBytes, not by the data length.
            byte[] countArray = new byte[4];
            countArray[0] = response[0];
            countArray[1] = response[1];
            countArray[2] = response[2];
            countArray[3] = response[3];
            int delay = CommConst.byteArrayToInt(countArray);
            return delay;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -255;
    }

    public int setCurveGraphicYAxis(Device dev, CSCOMM_CURVE_GRAPHIC_YAXIS set) {
        try {
            byte[] comm = null;
            comm = getCommandsUtil().commandSetCurveGraphicYAxis(set);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return -255;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0)
                return reply;
            return CommConst.byteToInt(response[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -255;
    }

    /**
     * The reply holds 51 data bytes. The whole buffer is passed to parseByteArray, and that call's
     * result is not checked.
     */
    public CSCOMM_CURVE_GRAPHIC_YAXIS getCurveGraphicYAxis(Device dev, int index) {
        CSCOMM_CURVE_GRAPHIC_YAXIS bean = null;
        try {
            byte[] comm = null;
            comm = getCommandsUtil().commandGetCurveGraphicYAxis(index);
            int needReceivedDataSizeInt = 51;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return null;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0)
                return null;
            bean = new CSCOMM_CURVE_GRAPHIC_YAXIS();
            bean.parseByteArray(response);
            return bean;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each location record is 68 bytes, so count records need 68 * count bytes; count 3 gives 204.
     * With count 0 no records are read and an empty list is returned, not null.
     */
    public ArrayList<CSCOMM_LOCATION_CHANNEL> getLocations(Device dev, int count) {
        try {
            byte[] comm = null;
            comm = getCommandsUtil().commandGetLocationChannels(count);
            int needReceivedDataSizeInt = 68 * count;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return null;
            ArrayList<CSCOMM_LOCATION_CHANNEL> ds310List = new ArrayList<>();
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            // If the reply is not positive, the list comes back empty instead of null. Callers
            // cannot tell a failed read from a device with no records.
            if (reply > 0) {
                // split the response into fixed-size records
                int oneLen = 68;
                int copyLen = 0;
                int i = 0;
                // Records sit back to back from offset 0. Each copy takes [i, i + record size), so
                // the bound needReceivedDataSizeInt must stay an exact multiple of that size.
                while (i < needReceivedDataSizeInt) {
                    copyLen = i + oneLen;
                    byte[] singlePagePacket = Arrays.copyOfRange(response, i, copyLen);
                    CSCOMM_LOCATION_CHANNEL structValue = new CSCOMM_LOCATION_CHANNEL();
                    if (structValue.parseByteArray(singlePagePacket)) {
                        ds310List.add(structValue);
                        // The offset moves only after a record parses, so it must stay inside that
                        // branch for the loop to reach the end.
                        i += oneLen;
                    }
                }
            }
            return ds310List;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Each S331 alarm record is 19 bytes; index 0 with count 4 reads 76 bytes.
     */
    public List<CSCOMM_S331_ALARM_SETTING> getS331AlarmSettings(Device dev, int index, int count) {
        try {
            byte[] comm = null;
            comm = getCommandsUtil().commandGetS331AlarmSettings(index, count);
            int needReceivedDataSizeInt = 19 * count;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return null;
            List<CSCOMM_S331_ALARM_SETTING> ds310List = new ArrayList<>();
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            if (reply > 0) {
                int oneLen = 19;
                int copyLen = 0;
                int i = 0;
                while (i < needReceivedDataSizeInt) {
                    copyLen = i + oneLen;
                    byte[] singlePagePacket = Arrays.copyOfRange(response, i, copyLen);
                    CSCOMM_S331_ALARM_SETTING structValue = new CSCOMM_S331_ALARM_SETTING();
                    if (structValue.parseByteArray(singlePagePacket)) {
                        ds310List.add(structValue);
                        i += oneLen;
                    }
                }
            }
            return ds310List;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads the device page count first. A count of zero or less, or an error, returns null before
     * any page request is sent.
     */
    public ArrayList<CSCOMM_DS310_DISPLAY_SETTING> getDisplaySetting(Device dev, int startPageNO, int noOfPages) {
        try {
            ArrayList<CSCOMM_DS310_DISPLAY_SETTING> ds310List = new ArrayList<>();
            byte[] comm = null;
            int displayCount = getDisplayPagesCount(dev);
            if (displayCount <= 0)
                return null;
            int receivedPageCount = 0;
            comm = getCommandsUtil().commandGetDisplaySetting(startPageNO, noOfPages);
            // Each display page record is 5 bytes, so requesting 10 pages expects 50 bytes.
            int needReceivedDataSizeInt = noOfPages * 5;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return null;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            if (reply > 0) {
                int onePageLen = 5;
                int copyLen = 0;
                int i = 0;
                while (i < needReceivedDataSizeInt) {
                    copyLen = i + onePageLen;
                    byte[] singlePagePacket = Arrays.copyOfRange(response, i, copyLen);
                    CSCOMM_DS310_DISPLAY_SETTING structValue = new CSCOMM_DS310_DISPLAY_SETTING();
                    if (structValue.parseByteArray(singlePagePacket)) {
                        ds310List.add(structValue);
                        // The counter tracks pages parsed in this call. It is compared with the
                        // device total, not with noOfPages.
                        receivedPageCount++;
                        // stop once all pages the device reports have been read
                        if (displayCount == receivedPageCount)
                            break;
                        // This is reached only while fewer pages than the device total have been
                        // parsed. Once the total is met, the break leaves the offset where it is.
                        i += onePageLen;
                    }
                }
            }
            return ds310List;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        }
        return null;
    }

    public int clearLocationChannels(Device dev) {
        try {
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return -255;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, getCommandsUtil().commandClearLocationChannels(), response, obj);
            if (reply <= 0)
                return reply;
            return CommConst.byteToInt(response[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -255;
    }

    /**
     * The count arrives as 4 bytes and is combined by CommConst.byteArrayToInt. A non-positive
     * reply is returned as is, so a caller must treat negative values as errors, not counts.
     */
    public int getS331AlarmCount(Device dev) {
        try {
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return -255;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, getCommandsUtil().commandGetS331AlarmCount(), response, obj);
            if (reply <= 0)
                return reply;
            byte[] countArray = new byte[4];
            countArray[0] = response[0];
            countArray[1] = response[1];
            countArray[2] = response[2];
            countArray[3] = response[3];
            int count = CommConst.byteArrayToInt(countArray);
            return count;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -255;
    }

    public CSCOMM_ALARM_SETTINGS getAlarmSetting(Device dev, int alarmIndex) {
        CSCOMM_ALARM_SETTINGS setting = null;
        try {
            byte[] comm = null;
            comm = getCommandsUtil().commandGetAlarmSetting(alarmIndex);
            // The general alarm setting reply is 28 data bytes.
            int needReceivedDataSizeInt = 28;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return null;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0)
                return null;
            setting = new CSCOMM_ALARM_SETTINGS();
            setting.parseByteArray(response);
            return setting;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The raw sendCommand reply is returned here and the response bytes are not inspected. The
     * same holds for setS307AlarmSetting and setS307SpecialSetting.
     */
    @Override
    public int setAlarmSetting(Device dev, CSCOMM_ALARM_SETTINGS sets) {
        try {
            byte[] comm = null;
            comm = getCommandsUtil().commandSetAlarmSetting(sets);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return -255;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            return reply;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -255;
    }

    @Override
    public int setS307AlarmSetting(Device dev, CSCOMM_S307_ALARM_SETTINGS sets) {
        try {
            byte[] comm = null;
            comm = getCommandsUtil().commandSetS307AlarmSetting(sets);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return -255;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            return reply;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -255;
    }

    @Override
    public CSCOMM_S307_ALARM_SETTINGS getS307AlarmSetting(Device dev, int index) {
        CSCOMM_S307_ALARM_SETTINGS setting = null;
        try {
            byte[] comm = null;
            comm = getCommandsUtil().commandGetS307AlarmSetting(index);
            // The S307 alarm setting reply is 48 data bytes.
            int needReceivedDataSizeInt = 48;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return null;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0)
                return null;
            setting = new CSCOMM_S307_ALARM_SETTINGS();
            setting.parseByteArray(response);
            // Set after parsing so the requested index replaces anything parseByteArray wrote
            // there. The cast keeps only the low 8 bits of index.
            setting.AlarmIndex = (byte) index;
            return setting;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int setS307SpecialSetting(Device dev, int index, int value) {
        try {
            byte[] comm = null;
            comm = getCommandsUtil().commandSetS307SpecialSetting(index, value);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return -255;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            return reply;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -255;
    }

    /**
     * The 4 data bytes are combined into one int. The result can collide with the -255 and
     * non-positive error codes.
     */
    @Override
    public int getS307SpecialSetting(Device dev, int index) {
        try {
            byte[] comm = null;
            comm = getCommandsUtil().commandGetS307SpecialSetting(index);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return -255;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0)
                return reply;
            byte[] countArray = new byte[4];
            countArray[0] = response[0];
            countArray[1] = response[1];
            countArray[2] = response[2];
            countArray[3] = response[3];
            int value = CommConst.byteArrayToInt(countArray);
            return value;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -255;
    }

    @Override
    public int checkS307Password(Device dev, String password) {
        try {
            byte[] comm = null;
            comm = getCommandsUtil().commandCheckS307Password(password);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return -255;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0)
                return reply;
            // This returns the status byte as a signed Java byte, so a raw value above 127 comes
            // back negative. The methods that use CommConst.byteToInt handle it differently.
            // updateS307Password and resetS307 do the same.
            return response[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -255;
    }

    @Override
    public int updateS307Password(Device dev, String oldpwd, String newpwd) {
        try {
            byte[] comm = null;
            comm = getCommandsUtil().commandUpdateS307Password(oldpwd, newpwd);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return -255;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0)
                return reply;
            return response[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -255;
    }

    @Override
    public int resetS307(Device dev) {
        try {
            byte[] comm = null;
            comm = getCommandsUtil().commandResetS307();
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return -255;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0)
                return reply;
            return response[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -255;
    }

    /**
     * Each measurement channel record is 204 bytes; 2 channels need 408 bytes.
     */
    public ArrayList<CSCOMM_DS310_CHANNEL_SETTING> getMeasureChannelSetting(Device dev, int startChannelNumber,
                                                                            int totalChannelNum) {
        try {
            ArrayList<CSCOMM_DS310_CHANNEL_SETTING> ds310List = new ArrayList<>();
            byte[] comm = null;
            comm = getCommandsUtil().commandGetMeasurementChannelSetting(startChannelNumber, totalChannelNum);
            int needReceivedDataSizeInt = totalChannelNum * 204;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return null;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            if (reply > 0) {
                int oneChannelLen = 204;
                int copyLen = 0;
                int i = 0;
                while (i < needReceivedDataSizeInt) {
                    copyLen = i + oneChannelLen;
                    byte[] singleChannelPacket = Arrays.copyOfRange(response, i, copyLen);
                    CSCOMM_DS310_CHANNEL_SETTING structValue = new CSCOMM_DS310_CHANNEL_SETTING();
                    if (structValue.parseByteArray(singleChannelPacket)) {
                        ds310List.add(structValue);
                        i += oneChannelLen;
                    }
                }
            }
            return ds310List;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        }

        return null;
    }

    /**
     * Sends the single-byte command "A" and expects 8 data bytes. It fills identification,
     * software version, bus version and a zero-padded serial into dev, and returns 0. A reply that
     * does not parse returns -37, and a non-positive reply is returned as is.
     */
    @Override
    public int getDeviceInformation(Device dev) {
        CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
        // Sizing happens before the try, so only the send and decode are covered by the -255
        // exception path.
        if (!calculateTotalNeedReceiveBytes(8, obj))
            return -255;
        byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
        try {
            int reply = sendCommand(dev, "A".getBytes(), response, obj);
            if (reply > 0) {
                CSCOMM_DEVICE_ID deviceID = new CSCOMM_DEVICE_ID();
                if (deviceID.parseByteArray(response)) {
                    dev.setIdentification(deviceID.DeviceIdentification);
                    // unsigned version byte shown with two decimals
                    int num = deviceID.SoftwareVersion;
                    // A Java byte is signed, so a raw value above 127 reads as negative. Adding
                    // 256 brings it back into 0..255; -126 becomes 130.
                    num = num < 0 ? num + 256 : num;
                    // For a non-negative int, num / 10 * 10 + num % 10 equals num, so this is num
                    // / 100 computed in float. 130 gives 1.3, which setScale then shows as "1.30".
                    BigDecimal bd = new BigDecimal((float) (num / 10 * 10 + (num % 10)) / 100);
                    // HALF_UP to two places absorbs float error from the division. 7 / 100f
                    // becomes "0.07" rather than a long binary expansion.
                    bd = bd.setScale(2, RoundingMode.HALF_UP);
                    String softwareVersion = bd.toString();
                    // BigDecimal.toString never returns null, so the "0" branch is not reached
                    // from this path.
                    if (softwareVersion != null)
                        dev.setSoftwareVersion(softwareVersion.trim());
                    else
                        dev.setSoftwareVersion("0");
                    dev.setBusVersion(deviceID.BusVersion);
                    // serial number left-padded with zeros to 8 digits
                    String uuid = String.valueOf(deviceID.DeviceSerialNumber);
                    int length = uuid.length();
                    // The length is captured once, before padding starts, so the loop adds exactly
                    // 8 - length zeros. Serial 1234 becomes "00001234". A serial of 8 or more
                    // digits is left unchanged, and a negative serial keeps its sign after the
                    // zeros.
                    for (int i = 0; i < 8 - length; ++i) {
                        uuid = "0" + uuid;
                    }
                    dev.setUUID(uuid);
                    return 0;
                }
                // The reply was positive but the bytes did not parse as a device ID, so dev has
                // not been updated.
                return -37;
            } else {
                return reply;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -255;
        }
    }

}
