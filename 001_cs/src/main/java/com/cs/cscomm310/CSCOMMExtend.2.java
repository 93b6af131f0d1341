package com.cs.cscomm310;

import com.cs.cscomm.CSComm;
import com.cs.cscomm.CommConst;
import com.cs.cscomm.structs.CSCOMM_EXT_ANA_ADDITIONAL_TYPE;
import com.cs.cscomm.structs.CSCOMM_LOGGER_SETTING_CLASSIC;
import com.cs.cscomm.structs.CSCOMM_LOGGER_SETTING_DS310;
import com.cs.cscomm.structs.CSCOMM_MB_DRIVER_SETTING;
import com.cs.cscomm.structs.CSCOMM_STRUCT_VERSION;
import com.cs.device.Device;

/**
 * Device command wrappers on top of CSComm. Each call builds a command, sizes the reply buffer
 * from the expected payload length through calculateTotalNeedReceiveBytes, sends it and reads the
 * payload from the start of the buffer. A reply of zero or less counts as failure. Any exception
 * is printed and turns into a sentinel value rather than being thrown.
 */
public abstract class CSCOMMExtend extends CSComm {

    /**
     * Expects a 4-byte payload. Returns null on a size error, on a reply of zero or less, or on an
     * exception.
     */
    public CSCOMM_STRUCT_VERSION getStructVersion(Device dev) {
        int reply = -255;
        try {
            byte[] comm = getCommandsUtil().commandGetStructVersion();
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return null;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0) {
                return null;
            } else {
                CSCOMM_STRUCT_VERSION version = new CSCOMM_STRUCT_VERSION();
                version.parseByteArray(response);
                return version;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Returns -255 when the reply size cannot be calculated and -1 on an exception. Otherwise it
     * returns the raw device reply.
     */
    public int setDeviceLanguage(Device dev, int languageIndex) {
        int reply = -255;
        try {
            byte[] comm = getCommandsUtil().commandSetLANGUAGE(languageIndex);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return -255;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            return reply;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * On success, the language index is the first payload byte converted to an int. A reply of
     * zero or less is returned unchanged, so callers must treat values of 0 or below as errors,
     * not as indexes.
     */
    public int getDeviceLanguage(Device dev) {
        int reply = -255;
        try {
            byte[] comm = getCommandsUtil().commandGetLANGUAGE();
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return -255;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0) {
                return reply;
            } else {
                return CommConst.byteToInt(response[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * The languageIndex parameter is passed through as the access right value.
     */
    public int setDeviceAccessRigth(Device dev, int languageIndex) {
        int reply = -255;
        try {
            byte[] comm = getCommandsUtil().commandSetDeviceAccessRigth(languageIndex);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return -255;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            return reply;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * On success, the access right is the first payload byte. A reply of zero or less is returned
     * unchanged.
     */
    public int getDeviceAccessRigth(Device dev) {
        int reply = -255;
        try {
            byte[] comm = getCommandsUtil().commandGetDeviceAccessRight();
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return -255;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0) {
                return reply;
            } else {
                return CommConst.byteToInt(response[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * An exception returns reply, which is still -255 unless sendCommand had already returned.
     */
    public int setMB485MDriverSetting(Device dev, CSCOMM_MB_DRIVER_SETTING setting) {
        int reply = -255;
        try {
            byte[] comm = getCommandsUtil().commandSetMB485MDriverSetting(setting);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return -255;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            return reply;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reply;
    }


    /**
     * Returns the raw device reply. Returns -255 when sizing fails and -1 on an exception.
     */
    public int setMeasureErrorValue(Device dev, float value) {
        int reply = -255;
        try {
            byte[] comm = getCommandsUtil().commandSetMeasureErrorValue(value);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return -255;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            return reply;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }


    public int setEXTANAADDITIONAL_TYPE(Device dev, int index, CSCOMM_EXT_ANA_ADDITIONAL_TYPE value) {
        int reply = -255;
        try {
            byte[] comm = getCommandsUtil().commandSetEXTANAADDITIONAL_TYPE(index, value);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return -255;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            return reply;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * The additional type record is a 47-byte payload, read from the given index.
     */
    public CSCOMM_EXT_ANA_ADDITIONAL_TYPE getEXTANAADDITIONAL_TYPE(Device dev, int index) {
        int reply = -255;
        CSCOMM_EXT_ANA_ADDITIONAL_TYPE cSCOMM_EXT_ANA_ADDITIONAL_TYPE = null;
        try {
            byte[] comm = getCommandsUtil().commandGetEXTANAADDITIONAL_TYPE(index);
            int needReceivedDataSizeInt = 47;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return null;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0) {
                return null;
            } else {
                cSCOMM_EXT_ANA_ADDITIONAL_TYPE = new CSCOMM_EXT_ANA_ADDITIONAL_TYPE();
                cSCOMM_EXT_ANA_ADDITIONAL_TYPE.parseByteArray(response);
                return cSCOMM_EXT_ANA_ADDITIONAL_TYPE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public int setEXTANAADDITIONAL_TYPE_CRC(Device dev, short crc) {
        int reply = -255;
        try {
            byte[] comm = getCommandsUtil().commandSetEXTANAADDITIONAL_TYPE_CRC(crc);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return -255;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            return reply;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * Reads a 16-bit CRC from the first two payload bytes. The failure sentinels -255 and -1 are
     * also valid short values, so they cannot be told apart from a real CRC of the same value.
     */
    public short getEXTANAADDITIONAL_TYPE_CRC(Device dev) {
        int reply = -255;
        try {
            byte[] comm = getCommandsUtil().commandGetEXTANAADDITIONAL_TYPE_CRC();
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return -255;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0) {
                return -255;
            } else {
                byte[] value = new byte[2];
                System.arraycopy(response, 0, value, 0, 2);
                return CommConst.byteArrayToShort(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * Decodes a float from the first four payload bytes. A reply of zero or less is returned as a
     * float, and an exception returns -1.0F. Both can clash with a real measured value.
     */
    public float getMeasureErrorValue(Device dev) {
        int reply = -255;
        try {
            byte[] comm = getCommandsUtil().commandGetMeasureErrorValue();
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return -255.0F;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            if (reply > 0) {
                byte[] value = new byte[4];
                System.arraycopy(response, 0, value, 0, 4);
                return CommConst.byteArrayToFloat(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1.0F;
        }
        return reply;
    }


    /**
     * The master driver setting is a 22-byte payload. Returns null on any failure.
     */
    public CSCOMM_MB_DRIVER_SETTING getMB485MDriverSetting(Device dev) {
        CSCOMM_MB_DRIVER_SETTING setting = null;
        int reply = -255;
        try {
            byte[] comm = getCommandsUtil().commandGetMB485MDriverSetting();
            int needReceivedDataSizeInt = 22;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return null;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0) {
                return null;
            } else {
                setting = new CSCOMM_MB_DRIVER_SETTING();
                setting.parseByteArray(response);
                return setting;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * An exception returns reply, which is still -255 unless sendCommand had already returned.
     */
    public int setMB485SDriverSetting(Device dev, CSCOMM_MB_DRIVER_SETTING setting) {
        int reply = -255;
        try {
            byte[] comm = getCommandsUtil().commandSetMB485SDriverSetting(setting);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return -255;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);

            return reply;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reply;
    }


    /**
     * The slave driver setting uses the same 22-byte layout as the master setting.
     */
    public CSCOMM_MB_DRIVER_SETTING getMB485SDriverSetting(Device dev) {
        CSCOMM_MB_DRIVER_SETTING setting = null;
        int reply = -255;
        try {
            byte[] comm = getCommandsUtil().commandGetMB485SDriverSetting();
            int needReceivedDataSizeInt = 22;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return null;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0) {
                return null;
            } else {
                setting = new CSCOMM_MB_DRIVER_SETTING();
                setting.parseByteArray(response);
                return setting;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Requests a new access code and asks the device to set the logger start time automatically. A
     * reply of zero or less is printed before it is returned.
     */
    public int setLoggerStartTimeAuto(Device dev) {
        int reply = -255;
        try {
            byte[] accessCode = CommConst.shortToByteArray(requestAccessCode(dev));
            byte[] comm = getCommandsUtil().commandLoggerStartTimeAuto(accessCode);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return -255;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            if (reply > 0) {
                return reply;
            }
            System.err.println("set log error 7 err = " + reply);
            return reply;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reply;
    }


    /**
     * Writes a DS310 logger setting as a sequence of separate commands: description, channel
     * count, rate, mode, optional alarm time, then the channel array. A fresh access code is
     * requested before most steps. The first step that answers zero or less stops the sequence and
     * its reply is returned, so the steps before it stay written on the device. Returns 0 when
     * every checked step succeeds.
     */
    public int setLoggerSettingByConfigSW(Device dev, CSCOMM_LOGGER_SETTING_DS310 loggerSetting, boolean needSetTime) {

        int reply = -255;
        try {
            byte[] accessCode = CommConst.shortToByteArray(requestAccessCode(dev));
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return -255;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

            byte[] comm = getCommandsUtil().commandLoggerSetLoggerSetting(CommConstDS310.LOG_CONTROL_LOG_SETTINGS_DESP,
                    loggerSetting, accessCode);
            reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0) {
                System.err.println("set log error 1");
                return reply;
            }

            if (loggerSetting.numberOfChannel != 0) {
                accessCode = CommConst.shortToByteArray(requestAccessCode(dev));

                comm = getCommandsUtil().commandLoggerSetLoggerSetting(CommConstDS310.LOG_CONTROL_LOG_SETTINGS_NUM_CH,
                        loggerSetting, accessCode);
                reply = sendCommand(dev, comm, response, obj);
                if (reply <= 0) {
                    System.err.println("set log error 2");
                    return reply;
                }
            }

            accessCode = CommConst.shortToByteArray(requestAccessCode(dev));
            comm = getCommandsUtil().commandLoggerSetLoggerSetting(CommConstDS310.LOG_CONTROL_LOG_SETTINGS_RATE,
                    loggerSetting, accessCode);
            reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0) {
                System.err.println("set log error 3+ reply = " + reply);
                return reply;
            }

            accessCode = CommConst.shortToByteArray(requestAccessCode(dev));
            comm = getCommandsUtil().commandLoggerSetLoggerSetting(CommConstDS310.LOG_CONTROL_LOG_SETTINGS_MODE,
                    loggerSetting, accessCode);
            reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0) {
                System.err.println("set log error 4");
                return reply;
            }
            if (needSetTime) {
                accessCode = CommConst.shortToByteArray(requestAccessCode(dev));
                comm = getCommandsUtil().commandLoggerSetLoggerSetting(
                        CommConstDS310.LOG_CONTROL_LOG_SETTINGS_ALARM_TIME, loggerSetting, accessCode);
                reply = sendCommand(dev, comm, response, obj);
                if (reply <= 0) {
                    System.err.println("set log error 5");
                    return reply;
                }
                // Only S331 devices also get the automatic start time. This reuses the access code
                // from the alarm time step instead of requesting a new one. A failure here is only
                // printed and does not stop the sequence.
                if (dev.getIdentification() == CommConstDS310.S331_DEVICE_ID) {
                    comm = getCommandsUtil().commandLoggerStartTimeAuto(accessCode);
                    reply = sendCommand(dev, comm, response, obj);
                    if (reply < 0) {
                        System.err.println("set log error 7 error = " + reply);
                    }
                }
            }

            // If numberOfChannel is 0, the channel count step above and the array step here are
            // both skipped. In that case the reply checked at the end comes from the last step
            // that ran.
            if (loggerSetting.numberOfChannel != 0) {
                comm = getCommandsUtil().commandGetMaxChannelCount();
                // This command sends no access code. It reuses the same 4-byte payload buffer, so
                // response[0] holds the count only when the reply is positive.
                reply = sendCommand(dev, comm, response, obj);

                // Falls back to 100 when the device does not report its maximum channel count.
                // With that fallback the array command is built for 100 channels.
                int maxCount = 100;
                if (reply > 0) {
                    maxCount = CommConst.byteToInt(response[0]);
                }

                accessCode = CommConst.shortToByteArray(requestAccessCode(dev));
                comm = getCommandsUtil().commandLoggerSetLoggerArray(maxCount, loggerSetting, accessCode);
                reply = sendCommand(dev, comm, response, obj);

            }
            // Only the array write is checked here. A negative reply from the S331 auto start time
            // does not reach this check unless it was the last step that ran.
            if (reply <= 0) {
                return reply;
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -255;
    }


    /**
     * Reads the full classic setting as a 307-byte payload. Returns null if the reply fails or
     * parseByteArray rejects the payload.
     */
    @Override
    public CSCOMM_LOGGER_SETTING_CLASSIC getLoggerSetting(Device dev, byte[] accessCode) {
        CSCOMM_LOGGER_SETTING_CLASSIC loggerSetting = null;
        int reply = -255;
        try {
            byte[] comm = getCommandsUtil().commandLoggerGetLoggerSetting(CommConstDS310.LOG_CONTROL_LOG_SETTINGS_ALL,
                    accessCode);
            int needReceivedDataSizeInt = 307;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return null;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0) {
                return null;
            } else {
                loggerSetting = new CSCOMM_LOGGER_SETTING_CLASSIC();
                if (!loggerSetting.parseByteArray(response)) {
                    return null;

                }
                return loggerSetting;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * The DS310 layout is 408 bytes, larger than the classic 307-byte layout. Returns null when
     * parsing rejects the payload.
     */
    public CSCOMM_LOGGER_SETTING_DS310 getLoggerSettingNew(Device dev, byte[] accessCode) {
        CSCOMM_LOGGER_SETTING_DS310 loggerSetting = null;
        int reply = -255;
        try {
            byte[] comm = getCommandsUtil().commandLoggerGetLoggerSettingNew(CommConstDS310.LOG_CONTROL_LOG_SETTINGS_ALL,
                    accessCode);
            int needReceivedDataSizeInt = 408;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return null;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0) {
                return null;
            } else {
                loggerSetting = new CSCOMM_LOGGER_SETTING_DS310();
                if (!loggerSetting.parseByteArray(response)) {
                    return null;

                }
                return loggerSetting;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Saves the access right before starting the logger, and releases it again if the start fails
     * or an exception occurs. The access code sent is the one stored on the device by
     * requestAccessCode, not its return value.
     */
    @Override
    public int startLogger(Device dev) {
        int reply = -255;
        int reponseSaveAccessCode = -1;
        try {
            requestAccessCode(dev);

            reponseSaveAccessCode = saveAccessRight(dev);
            if (reponseSaveAccessCode < 0) {
                return -255;
            }

            byte[] comm = getCommandsUtil().commandLoggerStartLogger(CommConstDS310.LOG_CONTROL_LOG_START_ALARM_TIME,
                    CommConst.shortToByteArray(dev.getLoggerAccessCode()));
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return -255;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            // Only a negative reply releases the access right. A reply of 0 is returned with the
            // right still held.
            if (reply < 0) {
                releaseAccessRight(dev);
                return reply;
            }
            return reply;
        } catch (Exception e) {
            // Releases only when saveAccessRight had already succeeded, so an exception before
            // that point never releases a right it did not take.
            if (reponseSaveAccessCode >= 0) {
                releaseAccessRight(dev);
            }
            e.printStackTrace();
        }
        return -255;
    }

    // Starts the logger directly, without saving the access right
    public int startLoggerByCSNoNeedSaveAccessRight(Device dev) {
        int reply = -255;
        try {
            byte[] accessCode = CommConst.shortToByteArray(requestAccessCode(dev));
            byte[] comm = getCommandsUtil().commandLoggerStartLogger(CommConstDS310.LOG_CONTROL_LOG_START_ALARM_TIME,
                    accessCode);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return -255;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0) {
               return reply;
            } else {
               return reply;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -255;
    }


}
