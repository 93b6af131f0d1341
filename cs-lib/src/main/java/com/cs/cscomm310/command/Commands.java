/*
 * Builds request frames for the device as plain byte arrays. Each public method allocates an array
 * sized for one request and writes three header bytes: a category, a subcategory and an action,
 * all taken from the constants below. It then appends any payload, such as single bytes,
 * multi-byte integers, raw caller arrays, or the bytes a settings struct produces through
 * buildByteArray. Nothing here sends a frame or reads a reply, and no method depends on another
 * having run first. Most builders catch any exception, print it and return null, so callers must
 * test for null; the S418 builders at the end have no such guard and let exceptions propagate.
 */
package com.cs.cscomm310.command;

import com.cs.cscomm.CommConst;
import com.cs.cscomm.structs.CSCOMM_ALARM_SETTINGS;
import com.cs.cscomm.structs.CSCOMM_CURVE_GRAPHIC_YAXIS;
import com.cs.cscomm.structs.CSCOMM_DS310_CHANNEL_SETTING;
import com.cs.cscomm.structs.CSCOMM_DS310_DISPLAY_SETTING;
import com.cs.cscomm.structs.CSCOMM_ETHERNET_SETTING_DS310;
import com.cs.cscomm.structs.CSCOMM_EXT_ANA_ADDITIONAL_TYPE;
import com.cs.cscomm.structs.CSCOMM_LOCATION_CHANNEL;
import com.cs.cscomm.structs.CSCOMM_LOGGER_SETTING_DS310;
import com.cs.cscomm.structs.CSCOMM_MB_DRIVER_SETTING;
import com.cs.cscomm.structs.CSCOMM_S307_ALARM_SETTINGS;
import com.cs.cscomm.structs.CSCOMM_S331_ALARM_SETTING;
import com.cs.cscomm.structs.CSCOMM_SERVICE_COMPANY_INFO;
import com.cs.cscomm310.CommConstDS310;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no mutable state: every field is a static final constant and each method returns a newly
 * allocated array, so one instance can build any number of frames in any order, from any thread.
 */
public class Commands {

    /**
     * Unlike the protocol codes below, this is a one-character String rather than a byte.
     */
    public static final String COMMAND_RETRIEVE_DEVICE_INFORMATION = "A";

    private static final byte COMMAND_CTY_SYS_INFO_HEADER = 1;
    /**
     * The (byte) cast is required because the int literal 0xFF is 255, which is outside the signed
     * byte range. The stored value is -1, whose bit pattern 0xFF is what goes on the wire; the
     * other 0xFF constants follow the same rule.
     */
    private static final byte COMMAND_CTY_SYS_INFO_SUB_HEADER = (byte) 0xFF;

    private static final int HEX_OVERRANGE = 256;

    /**
     * Category 4 holds the measurement frames. Subcategory 1 is used by
     * commandGetOnlineMeasurementValue, and subcategory 2 by the channel-count, error-value and
     * EXT_ANA builders.
     */
    private static final byte COMMAND_CTY_MEASUREMENT_HEADER = 4;
    private static final byte COMMAND_CTY_MEASUREMENT_SUB_HEADER_SCTY_COMMON = 1;
    private static final byte COMMAND_CTY_MEASUREMENT_SUB_HEADER_SCTY_DS310_PRIVATE = 2;

    /**
     * Action codes inside category 4. Actions 3 and 4 under subcategory 2 have no constants and
     * appear as literals in commandGetChannelCount and commandSetChannelCount.
     */
    private static final byte COMMAND_CTY_MEASUREMENT_ACT_SET_MEASUREMENT_CH_SETTING = 1;
    private static final byte COMMAND_CTY_MEASUREMENT_ACT_GET_MEASUREMENT_CH_SETTING = 2;
    private static final byte COMMAND_CTY_MEASUREMENT_ACT_SET_MEASUREMENT_RETURN_ERROR_VALUE = 5;
    private static final byte COMMAND_CTY_MEASUREMENT_ACT_GET_MEASUREMENT_RETURN_ERROR_VALUE = 6;
    private static final byte COMMAND_CTY_MEASUREMENT_ACT_SET_EXT_ANA_ADDITIONAL_TYPE = 7;
    private static final byte COMMAND_CTY_MEASUREMENT_ACT_GET_EXT_ANA_ADDITIONAL_TYPE = 8;
    private static final byte COMMAND_CTY_MEASUREMENT_ACT_SET_EXT_ANA_ADDITIONAL_TYPE_CRC = 9;
    private static final byte COMMAND_CTY_MEASUREMENT_ACT_GET_EXT_ANA_ADDITIONAL_TYPE_CRC = 10;
    private static final byte COMMAND_CTY_MEASUREMENT_ACT_GET_MEASUREMENT_CH_SETTING_TRED = 11;

    /**
     * Category 1 holds the system-information frames. Every builder in this group writes 0xFF in
     * the subcategory slot and picks the request through the action byte alone.
     */
    private static final byte COMMAND_CTY_SYS_INFO = 1;
    private static final byte COMMAND_CTY_SYS_INFO_SUB_NONE = (byte) 0xFF;

    /**
     * System-info action codes. Action 3, used by commandSetDeviceAddress, has no named constant
     * and is written there as a literal.
     */
    private static final byte COMMAND_CTY_SYS_INFO_ACT_GET_TIME = 1;
    private static final byte COMMAND_CTY_SYS_INFO_ACT_SET_TIME = 2;
    private static final byte COMMAND_CTY_SYS_INFO_ACT_SET_LANGUAGE = 10;

    private static final byte COMMAND_CTY_SYS_INFO_ACT_GET_LANGUAGE = 11;
    private static final byte COMMAND_CTY_SYS_INFO_ACT_SET_ACCESS_RIGHT = 12;

    private static final byte COMMAND_CTY_SYS_INFO_ACT_GET_ACCESS_RIGHT = 13;

    private static final byte COMMAND_CTY_SYS_INFO_ACT_GET_STRUCT_VERSION = 16;
    private static final byte COMMAND_CTY_SYS_INFO_ACT_SET_STRUCT_VERSION = 17;
    private static final byte COMMAND_CTY_SYS_INFO_ACT_GET_OPTION_BOARD = 18;

    private static final byte COMMAND_CTY_SYS_INFO_ACT_GET_START_PIC_ID = 25;

    private static final byte COMMAND_CTY_SYS_INFO_ACT_GET_DEVICE_APP_ID = 27;
    private static final byte COMMAND_CTY_SYS_INFO_ACT_GET_DEVICE_INFO = 28;

    private static final byte COMMAND_CTY_SYS_INFO_ACT_SET_SERVICE_INFO = 29;
    private static final byte COMMAND_CTY_SYS_INFO_ACT_GET_SERVICE_INFO = 30;
    private static final byte COMMAND_CTY_SYS_INFO_ACT_GET_SENSOR_VERSION = 31;

    private static final byte COMMAND_CTY_SYS_INFO_ACT_GET_DEVICE_CONTROL = 32;
    private static final byte COMMAND_CTY_SYS_INFO_ACT_SET_DEVICE_CONTROL = 33;

    private static final byte COMMAND_CTY_SYS_INFO_ACT_GET_MAX_CHANNELS = 35;


    /**
     * Category 5 holds the display frames. They all use 0xFF as the subcategory, so the action
     * byte alone selects the request.
     */
    private static final byte COMMAND_CTY_DISPLAY_HEADER = 5;
    private static final byte COMMAND_CTY_DISPLAY_SUB_NONE = (byte) 0xFF;
    private static final byte COMMAND_CTY_DISPLAY_ACT_SET_DISPLAY_SETTING = 3;
    private static final byte COMMAND_CTY_DISPLAY_ACT_GET_DISPLAY_SETTING = 4;

    private static final byte COMMAND_CTY_DISPLAY_ACT_SET_DISPLAY_PAGECOUNT = 5;
    private static final byte COMMAND_CTY_DISPLAY_ACT_GET_DISPLAY_PAGECOUNT = 6;
    private static final byte COMMAND_CTY_DISPLAY_ACT_GET_LOCATION_CHANNEL_COUNT = 7;

    private static final byte COMMAND_CTY_DISPLAY_ACT_SET_LOCATION_CHANNELS = 8;
    private static final byte COMMAND_CTY_DISPLAY_ACT_GET_LOCATION_CHANNELS = 9;
    private static final byte COMMAND_CTY_DISPLAY_ACT_CLEAR_LOCATION_CHANNELS = 10;

    private static final byte COMMAND_CTY_DISPLAY_ACT_CURVE_GRAPHIC_SET_YAXIS = 13;
    private static final byte COMMAND_CTY_DISPLAY_ACT_CURVE_GRAPHIC_GET_YAXIS = 14;


    /**
     * Category 6 holds the alarm frames, which use two subcategories. Action numbers overlap
     * between them: under subcategory 2, actions 3 and 4 mean S307 set and get, while under
     * subcategory 1 (COMMAND_CIY_ALARM_SCTY_COMMON) the same numbers mean count and set. The
     * subcategory byte is what tells them apart.
     */
    private static final byte COMMAND_CTY_ALARM_HEADER = 6;

    private static final byte COMMAND_CIY_ALARM_SCTY_COMMON = 1;
    private static final byte COMMAND_CTY_ALARM_SUB_DS310_PRIVATE = 2;
    private static final byte COMMAND_CTY_ALARM_ACT_DS310_SET_ALARM = 1;
    private static final byte COMMAND_CTY_ALARM_ACT_DS310_GET_ALARM = 2;
    private static final byte COMMAND_CTY_ALARM_ACT_S307_SET_ALARM = 3;
    private static final byte COMMAND_CTY_ALARM_ACT_S307_GET_ALARM = 4;

    /**
     * Actions for the S331 alarm list, the clear request and the delay time, all sent under
     * subcategory 1.
     */
    private static final byte COMMAND_CIY_ALARM_ACT_COUNT = 3;
    private static final byte COMMAND_CIY_ALARM_ACT_ALARM_SET = 4;
    private static final byte COMMAND_CIY_ALARM_ACT_ALARM_GET = 5;
    private static final byte COMMAND_CIY_ALARM_ACT_ALARM_CLEAR = 6;
    private static final byte COMMAND_CIY_ALARM_ACT_SET_DELAY_TIME = 7;
    private static final byte COMMAND_CIY_ALARM_ACT_GET_DELAY_TIME = 8;


    /**
     * Category 3 holds the logger frames. Subcategory 0xFF carries the general logger actions, and
     * subcategory 1 (COMMAND_CTY_LOGGER_SCTY_LOG) carries the S418 log actions that the builders
     * at the end of the class use.
     */
    private static final byte COMMAND_CTY_LOGGER_HEADER = 3;
    private static final byte COMMAND_CTY_LOGGER_SUB_HEADER = (byte) 0xFF;
    private static final byte COMMAND_CTY_LOGGER_SCTY_LOG = 1;
    private static final byte COMMAND_CTY_LOGGER_ACT_S418_GET_LOG_RECORDED_NUM = 2;
    private static final byte COMMAND_CTY_LOGGER_ACT_S418_GET_LOG_START_END_TIME = 3;

    private static final byte COMMAND_CTY_LOGGER_ACT_S418_SET_LOG_CONTINUALLY_START_LINE = 4;
    private static final byte COMMAND_CTY_LOGGER_ACT_S418_GET_LOG_CONTINUALLY = 5;
    private static final byte COMMAND_CTY_LOGGER_ACT_S418_TIME_POSITION = 8;
    /**
     * The four unit getters and the gas-density getter built from these codes send them under
     * category 9 with subcategory 3, not under the logger category. So the value 9 shared with
     * COMMAND_CTY_LOGGER_ACT_S418_TIMESTAMP_COMPENSATION still yields different frames.
     */
    private static final byte COMMAND_CTY_LOGGER_ACT_S418__GET_FLOW_UNIT = 9;

    private static final byte COMMAND_CTY_LOGGER_ACT_S418__GET_CONSUMPTION_UNIT = 103;
    private static final byte COMMAND_CTY_LOGGER_ACT_S418__GET_PRESSURE_UNIT = 11;
    private static final byte COMMAND_CTY_LOGGER_ACT_S418__GET_TEMPERATURE_UNIT = 105;

    private static final byte COMMAND_CTY_LOGGER_ACT_S418_TIMESTAMP_COMPENSATION = 9;
    /**
     * Needs a cast because 0xA0 is 160, above Byte.MAX_VALUE. Values 103 and 105 above fit without
     * one.
     */
    private static final byte COMMAND_CTY_LOGGER_ACT_GET_GAS_DENSITY = (byte) 0xA0;

    /**
     * General logger actions under subcategory 0xFF. Action 31 (GET_LOGGER_SETTING_NEW) is
     * declared between 22 and 23, so the numbering is not in declaration order.
     */
    private static final byte COMMAND_CTY_LOGGER_ACT_GET_LOGGER_STATUS = 1;
    private static final byte COMMAND_CTY_LOGGER_ACT_START_LOGGING = 2;
    private static final byte COMMAND_CTY_LOGGER_ACT_STOP_LOGGING = 3;
    private static final byte COMMAND_CTY_LOGGER_ACT_REQUEST_ACCESS_CODE = 4;
    private static final byte COMMAND_CTY_LOGGER_ACT_SAVE_ACCESS_RIGHT = 5;
    private static final byte COMMAND_CTY_LOGGER_ACT_RELEASE_ACCESS_RIGHT = 6;
    private static final byte COMMAND_CTY_LOGGER_ACT_GET_FILE_LIST = 7;
    private static final byte COMMAND_CTY_LOGGER_ACT_OPEN_FILE = 8;
    private static final byte COMMAND_CTY_LOGGER_ACT_SET_READING_TIME = 9;
    private static final byte COMMAND_CTY_LOGGER_ACT_READ_SAMPLES = 10;
    private static final byte COMMAND_CTY_LOGGER_ACT_READ_FILE = 11;
    private static final byte COMMAND_CTY_LOGGER_ACT_READING_FINISHED = 12;
    private static final byte COMMAND_CTY_LOGGER_ACT_GET_LOGGER_SETTING = 13;
    private static final byte COMMAND_CTY_LOGGER_ACT_SET_LOGGER_SETTING = 14;
    private static final byte COMMAND_CTY_LOGGER_ACT_DEL_FILE = 15;
    private static final byte COMMAND_CTY_LOGGER_ACT_FORMAT = 16;
    private static final byte COMMAND_CTY_LOGGER_ACT_GET_RUNNING_INFO = 17;
    private static final byte COMMAND_CTY_LOGGER_ACT_GET_FILE_NUMBER = 18;
    private static final byte COMMAND_CTY_LOGGER_ACT_GET_RUNNING_MIN_MAX = 19;
    private static final byte COMMAND_CTY_LOGGER_ACT_GET_CONFIG_FILE_SIZE = 20;
    private static final byte COMMAND_CTY_LOGGER_ACT_SET_CONFIG_FILE = 21;
    private static final byte COMMAND_CTY_LOGGER_ACT_GET_CONFIG_FILE = 22;
    private static final byte COMMAND_CTY_LOGGER_ACT_GET_LOGGER_SETTING_NEW = 31;
    private static final byte COMMAND_CTY_LOGGER_ACT_SYNCHRONIZE_RUNNING_FILE = 23;
    private static final byte COMMAND_CTY_LOGGER_ACT_CHECK_ACCESS_CODE = 24;

    private static final byte COMMAND_CTY_LOGGER_SUB_HEADER_SCTY_LOG = 1;
    private static final byte COMMAND_CTY_LOGGER_RECORDED_NUM = 2;

    /**
     * Category 9 with subcategory 1 carries the restart request.
     */
    private static final byte COMMAND_CTY_DEVICE_RELATED_HEADER = 9;
    private static final byte COMMAND_CTY_DEVICE_RELATED_SCTY_COMMON = 1;

    private static final byte COMMAND_CTY_DEVICE_RELATED_ACT_RESTART = 2;

    /**
     * Category 2 holds the communication settings, with subcategories 1 (RS485), 3 (Ethernet), 5
     * (MB485M) and 6 (MB485S). Action numbers restart at 1 in each subcategory, so an action byte
     * only has meaning together with its subcategory.
     */
    private static final byte COMMAND_CTY_COMM_CONFIG_HEADER = 2;

    private static final byte COMMAND_CTY_COMM_CONFIG_SCTY_RS485 = 1;
    private static final byte COMMAND_CTY_COMM_CONFIG_ACT_SET_RS485_ADDRESS = 1;
    private static final byte COMMAND_CTY_COMM_CONFIG_ACT_GET_RS485_ADDRESS = 2;
    private static final byte COMMAND_CTY_COMM_CONFIG_ACT_SET_RS485_PROTOCOL = 3;
    private static final byte COMMAND_CTY_COMM_CONFIG_ACT_GET_RS485_PROTOCOL = 4;

    private static final byte COMMAND_CTY_COMM_CONFIG_SCTY_ETHERNET = 3;
    private static final byte COMMAND_CTY_COMM_CONFIG_ACT_SET_ETHERNET_SETTING = 1;
    private static final byte COMMAND_CTY_COMM_CONFIG_ACT_GET_ETHERNET_SETTING = 2;
    private static final byte COMMAND_CTY_COMM_CONFIG_ACT_SET_ETHERNET_PROTOCOL = 4;
    private static final byte COMMAND_CTY_COMM_CONFIG_ACT_GET_ETHERNET_PROTOCOL = 5;
    private static final byte COMMAND_CTY_COMM_CONFIG_ACT_SET_ETHERNET_MB_ADDRESS = 6;
    private static final byte COMMAND_CTY_COMM_CONFIG_ACT_GET_ETHERNET_MB_ADDRESS = 7;

    private static final byte COMMAND_CTY_COMM_CONFIG_SCTY_MB485M = 5;
    private static final byte COMMAND_CTY_COMM_CONFIG_ACT_SET_MB485M_DRIVER_SETING = 1;
    private static final byte COMMAND_CTY_COMM_CONFIG_ACT_GET_MB485M_DRIVER_SETING = 2;

    private static final byte COMMAND_CTY_COMM_CONFIG_SCTY_MB485S = 6;
    private static final byte COMMAND_CTY_COMM_CONFIG_ACT_SET_MB485S_DRIVER_SETING = 1;
    private static final byte COMMAND_CTY_COMM_CONFIG_ACT_GET_MB485S_DRIVER_SETING = 2;

    /**
     * Holds the same value 9 as COMMAND_CTY_DEVICE_RELATED_HEADER. Subcategory 9 selects the S307
     * actions and subcategory 8 the colour-display actions.
     */
    private static final byte COMMAND_CTY_DEVICE_RELATED = 9;
    private static final byte COMMAND_SCTY_S307_PRIVATE = 9;
    private static final byte COMMAND_CTY_DEVICE_RELATED_ACT_SET_S307_SPECIAL_SETTINGS = 1;
    private static final byte COMMAND_CTY_DEVICE_RELATED_ACT_GET_S307_SPECIAL_SETTINGS = 2;
    private static final byte COMMAND_CTY_DEVICE_RELATED_ACT_S307_CHECK_PASSWORD = 3;
    private static final byte COMMAND_CTY_DEVICE_RELATED_ACT_S307_UPDATE_PASSWORD = 4;
    private static final byte COMMAND_CTY_DEVICE_RELATED_ACT_S307_RESET = 5;
    private static final byte COMMAND_CTY_DEVICE_RELATED_SCTY_COLOR_DISPLAY_PRIVATE = 8;

    /**
     * Colour-display actions under subcategory 8. The upgrade builders use actions 1, 2 and 3 for
     * a start frame, repeated data chunks and a finished frame; action 5 reads the progress.
     */
    private static final byte COMMAND_CTY_DEVICE_RELATED_ACT_TRANSFER_UPGRADE_FILE_START = 1;
    private static final byte COMMAND_CTY_DEVICE_RELATED_ACT_TRANSFER_UPGRADE_FILE = 2;
    private static final byte COMMAND_CTY_DEVICE_RELATED_ACT_TRANSFER_UPGRADE_FINISHED = 3;
    private static final byte COMMAND_CTY_DEVICE_RELATED_ACT_GET_SYSTEM_TYPE = 4;
    private static final byte COMMAND_CTY_DEVICE_RELATED_ACT_READ_UPGRADE_PROGRESS = 5;
    private static final byte COMMAND_CTY_DEVICE_RELATED_ACT_SAVE_CONFIGURE = 6;
    private static final byte COMMAND_CTY_DEVICE_RELATED_ACT_GET_IMG_FILE_COUNT = 13;
    private static final byte COMMAND_CTY_DEVICE_RELATED_ACT_GET_IMG_FILE_INFO = 14;
    private static final byte COMMAND_CTY_DEVICE_RELATED_ACT_READ_IMG_FILE = 15;
    private static final byte COMMAND_CTY_DEVICE_RELATED_ACT_CLOSE_IMG_FILE = 17;


    private static final byte COMMAND_CTY_S418_UNIT = 3;
    /**
     * Subcategory 3 of category 9, which the S418 unit getters and commandGetS418GasDensity use.
     */
    private static final byte COMMAND_SCTY_DEV_RELATED_VA_PRIVATE = 3;


    /**
     * Builds an 8-byte frame from the address byte and the first four bytes of serialNumBytes. A
     * longer serial array contributes only those four bytes. A null or shorter array throws inside
     * the try, so the method returns null.
     */
    public  byte[] commandSetDeviceAddress(int deviceAddress, byte[] serialNumBytes) {
        byte[] commandPack = new byte[8];
        try {

            commandPack[0] = COMMAND_CTY_SYS_INFO;
            commandPack[1] = COMMAND_CTY_SYS_INFO_SUB_NONE;
            // Action 3 has no named constant in this class.
            commandPack[2] = 3;

            // The cast keeps only the low 8 bits, so an address of 300 is sent as 44 (300 - 256),
            // and values from 128 to 255 are stored as negative Java bytes but go out as 0x80 to
            // 0xFF.
            byte addrByte = (byte) deviceAddress;
            commandPack[3] = addrByte;
            commandPack[4] = serialNumBytes[0];
            commandPack[5] = serialNumBytes[1];
            commandPack[6] = serialNumBytes[2];
            commandPack[7] = serialNumBytes[3];


        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("commandSetDeviceAddress exception :" + e.getMessage());
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 5-byte frame: category 4, subcategory 1, action value 1, then the start channel and
     * the channel count. Each is cut to one byte, so 256 channels would be sent as 0.
     */
    public  byte[] commandGetOnlineMeasurementValue(int startChannelNumber, int numberOfChannel) {
        byte[] commandPack = new byte[5];

        try{
            commandPack[0] = COMMAND_CTY_MEASUREMENT_HEADER;
            commandPack[1] = COMMAND_CTY_MEASUREMENT_SUB_HEADER_SCTY_COMMON;
            commandPack[2] = COMMAND_CTY_MEASUREMENT_ACT_SET_MEASUREMENT_CH_SETTING;
            commandPack[3] = (byte) startChannelNumber;
            commandPack[4] = (byte) numberOfChannel;

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("commandGetOnlineMeasurementValue exception :" + e.getMessage());
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 5-byte frame whose subcategory and action bytes both hold the value 2, followed by
     * the start channel and count as single bytes.
     */
    public  byte[] commandGetMeasurementChannelSetting(int startChannelNumber, int numberOfChannel) {
        byte[] commandPack = new byte[5];

        try{
            commandPack[0] = COMMAND_CTY_MEASUREMENT_HEADER;
            commandPack[1] = COMMAND_CTY_MEASUREMENT_ACT_GET_MEASUREMENT_CH_SETTING;
            commandPack[2] = COMMAND_CTY_MEASUREMENT_ACT_GET_MEASUREMENT_CH_SETTING;
            commandPack[3] = (byte) startChannelNumber;
            commandPack[4] = (byte) numberOfChannel;

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("commandGetMeasurementChannelSetting exception :" + e.getMessage());
            return null;
        }

        return commandPack;
    }

    /**
     * Same layout as commandGetMeasurementChannelSetting; only the action byte differs, 11 instead
     * of 2.
     */
    public  byte[] commandGetMeasurementChannelSettingTransf(int startChannelNumber, int numberOfChannel) {
        byte[] commandPack = new byte[5];

        try{
            commandPack[0] = COMMAND_CTY_MEASUREMENT_HEADER;
            commandPack[1] = COMMAND_CTY_MEASUREMENT_ACT_GET_MEASUREMENT_CH_SETTING;
            commandPack[2] = COMMAND_CTY_MEASUREMENT_ACT_GET_MEASUREMENT_CH_SETTING_TRED;
            commandPack[3] = (byte) startChannelNumber;
            commandPack[4] = (byte) numberOfChannel;

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("commandGetMeasurementChannelSetting exception :" + e.getMessage());
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 5-byte request for numberOfPage display pages starting at startPage. Both values
     * are truncated to one byte.
     */
    public byte[] commandGetDisplaySetting(int startPage,int numberOfPage){
        byte[] commandPack = new byte[5];

        try{
            commandPack[0] = COMMAND_CTY_DISPLAY_HEADER;
            commandPack[1] = COMMAND_CTY_DISPLAY_SUB_NONE;
            commandPack[2] = COMMAND_CTY_DISPLAY_ACT_GET_DISPLAY_SETTING;
            commandPack[3] = (byte) startPage;
            commandPack[4] = (byte) numberOfPage;

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("commandGetMeasurementChannelSetting exception :" + e.getMessage());
            return null;
        }

        return commandPack;
    }


    /**
     * Builds a 209-byte frame: 3 header bytes, the channel number, a fixed count of 1, and exactly
     * 204 bytes of the serialized channel setting at offset 5.
     */
    public  byte[] commandSetMeasurementChannelSetting(int channelNumber, CSCOMM_DS310_CHANNEL_SETTING setting) {
        byte[] commandPack = new byte[209];

        try{
            commandPack[0] = COMMAND_CTY_MEASUREMENT_HEADER;
            commandPack[1] = COMMAND_CTY_MEASUREMENT_ACT_GET_MEASUREMENT_CH_SETTING;
            commandPack[2] = COMMAND_CTY_MEASUREMENT_ACT_SET_MEASUREMENT_CH_SETTING;
            commandPack[3] = (byte) channelNumber;
            commandPack[4] = 1;

            // buildByteArray must return at least 204 bytes, or the copy throws and the method
            // returns null. Any bytes past 204 are silently left out. A null setting also ends in
            // null.
            byte[] settingBytes = setting.buildByteArray();
            System.arraycopy(settingBytes, 0, commandPack, 5, 204);

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("commandGetMeasurementChannelSetting exception :" + e.getMessage());
            return null;
        }

        return commandPack;
    }


    /**
     * The frame length is 3 + 68 per entry, with no count field, so the number of entries is
     * carried only by the length. Two entries give a 139-byte frame, with the second entry at
     * offset 71. A null list throws here, outside the try, so the exception reaches the caller
     * instead of producing null.
     */
    public byte[] commandSetLocationChannels(List<CSCOMM_LOCATION_CHANNEL> sets){
        byte[] commandPack = new byte[3 + sets.size() * 68];

        try{
            commandPack[0] = COMMAND_CTY_DISPLAY_HEADER;
            commandPack[1] = COMMAND_CTY_DISPLAY_SUB_NONE;
            commandPack[2] = COMMAND_CTY_DISPLAY_ACT_SET_LOCATION_CHANNELS;

            for(int i = 0; i < sets.size(); ++i) {
                // Each location channel must serialize to at least 68 bytes. Only the first 68 are
                // copied, and a shorter array makes the copy throw, which yields null.
                byte[] settingBytes = sets.get(i).buildByteArray();
                System.arraycopy(settingBytes, 0, commandPack, 3 + i * 68, 68);
            }

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("commandGetMeasurementChannelSetting exception :" + e.getMessage());
            return null;
        }

        return commandPack;
    }



    /**
     * Builds 7 + 19 × count bytes: header, a start index fixed at 0 in bytes 3 and 4, the count in
     * bytes 5 and 6, then 19 bytes per alarm. Three alarms give 64 bytes, with the third at offset
     * 45.
     */
    public  byte[] commandSetS331AlarmSettings(List<CSCOMM_S331_ALARM_SETTING> alarms) {
        // The size is narrowed to short before sizing the array. A list of 40000 entries becomes
        // -25536, and the negative array size throws on the next line, outside the try, reaching
        // the caller.
        short count = (short)alarms.size();
        byte[] commandPack = new byte[7 + count * 19];

        try{
            commandPack[0] = COMMAND_CTY_ALARM_HEADER;
            commandPack[1] = COMMAND_CIY_ALARM_SCTY_COMMON;
            commandPack[2] = COMMAND_CIY_ALARM_ACT_ALARM_SET;

            short index = 0;
            // Byte order of the 16-bit fields comes from CommConst.shortToByteArray. Unlike
            // commandGetS331AlarmSettings, the index here is not a parameter.
            commandPack[3] = CommConst.shortToByteArray(index)[0];
            commandPack[4] = CommConst.shortToByteArray(index)[1];
            commandPack[5] = CommConst.shortToByteArray(count)[0];
            commandPack[6] = CommConst.shortToByteArray(count)[1];

            for(int i = 0; i < alarms.size(); ++i) {
                byte[] settingBytes = alarms.get(i).buildByteArray();
                System.arraycopy(settingBytes, 0, commandPack, 7 + i * 19, 19);
            }

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("commandGetMeasurementChannelSetting exception :" + e.getMessage());
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 3-byte frame with no payload: category 6, subcategory 1, action 6.
     */
    public byte[] commandClearS331AlarmSettings () {
        byte[] commandPack = new byte[3];

        try{
            commandPack[0] = COMMAND_CTY_ALARM_HEADER;
            commandPack[1] = COMMAND_CIY_ALARM_SCTY_COMMON;
            commandPack[2] = COMMAND_CIY_ALARM_ACT_ALARM_CLEAR;

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("commandGetMeasurementChannelSetting exception :" + e.getMessage());
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 7-byte frame: the header followed by delayTime as four bytes at offsets 3 to 6.
     * Their order is whatever CommConst.intToByteArray produces, not the explicit little-endian
     * ByteBuffer path that some builders below use.
     */
    public byte[] commandSetAlarmDelayTime(int delayTime) {
        byte[] commandPack = new byte[7];

        try{
            commandPack[0] = COMMAND_CTY_ALARM_HEADER;
            commandPack[1] = COMMAND_CIY_ALARM_SCTY_COMMON;
            commandPack[2] = COMMAND_CIY_ALARM_ACT_SET_DELAY_TIME;

            System.arraycopy(CommConst.intToByteArray(delayTime), 0, commandPack, 3, 4);

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("commandSetAlarmDelayTime exception :" + e.getMessage());
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 3-byte frame with no payload: category 6, subcategory 1, action 8.
     */
    public byte[] commandGetAlarmDelayTime() {
        byte[] commandPack = new byte[3];

        try{
            commandPack[0] = COMMAND_CTY_ALARM_HEADER;
            commandPack[1] = COMMAND_CIY_ALARM_SCTY_COMMON;
            commandPack[2] = COMMAND_CIY_ALARM_ACT_GET_DELAY_TIME;

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("commandGetAlarmDelayTime exception :" + e.getMessage());
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 7-byte frame in which index and count are each narrowed to a 16-bit short. A count
     * of 70000 therefore goes out as 4464 (70000 - 65536).
     */
    public  byte[] commandGetS331AlarmSettings(int index, int count) {
        byte[] commandPack = new byte[7];

        try{
            commandPack[0] = COMMAND_CTY_ALARM_HEADER;
            commandPack[1] = COMMAND_CIY_ALARM_SCTY_COMMON;
            commandPack[2] = COMMAND_CIY_ALARM_ACT_ALARM_GET;

            commandPack[3] = CommConst.shortToByteArray((short)index)[0];
            commandPack[4] = CommConst.shortToByteArray((short)index)[1];
            commandPack[5] = CommConst.shortToByteArray((short)count)[0];
            commandPack[6] = CommConst.shortToByteArray((short)count)[1];

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("commandGetMeasurementChannelSetting exception :" + e.getMessage());
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 4-byte frame with the location-channel count as one byte, so values above 255 wrap.
     */
    public  byte[] commandGetLocationChannels(int count) {
        byte[] commandPack = new byte[4];

        try{
            commandPack[0] = COMMAND_CTY_DISPLAY_HEADER;
            commandPack[1] = COMMAND_CTY_DISPLAY_SUB_NONE;
            commandPack[2] = COMMAND_CTY_DISPLAY_ACT_GET_LOCATION_CHANNELS;
            commandPack[3] = (byte) count;


        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("commandGetMeasurementChannelSetting exception :" + e.getMessage());
            return null;
        }

        return commandPack;
    }

    /**
     * pageCount sizes the frame at 5 + 5 × pageCount, but the loop runs over sets.size(). With
     * pageCount 3 the frame is 20 bytes and entries land at 5, 10 and 15. More entries than
     * pageCount overrun the array and yield null; fewer leave trailing zero bytes. A negative
     * pageCount throws when the array is allocated, outside the try.
     */
    public byte[] commandSetDisplaySetting(int startPage,int pageCount,ArrayList<CSCOMM_DS310_DISPLAY_SETTING> sets){
        byte[] commandPack = new byte[5 + 5 * pageCount];

        try{
            commandPack[0] = COMMAND_CTY_DISPLAY_HEADER;
            commandPack[1] = COMMAND_CTY_DISPLAY_SUB_NONE;
            commandPack[2] = COMMAND_CTY_DISPLAY_ACT_SET_DISPLAY_SETTING;
            commandPack[3] = (byte) startPage;
            commandPack[4] = (byte) pageCount;
            for(int i = 0; i < sets.size(); ++i) {
                // Only the first 5 bytes of each display setting are copied.
                byte[] settingBytes = sets.get(i).buildByteArray();
                System.arraycopy(settingBytes, 0, commandPack, 5 + i * 5, 5);
            }



        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("commandGetMeasurementChannelSetting exception :" + e.getMessage());
            return null;
        }

        return commandPack;

    }

    /**
     * Builds a 32-byte frame: 3 header bytes under alarm subcategory 2, then the first 29 bytes of
     * the DS310 alarm struct. A shorter struct array makes the copy throw and the method return
     * null.
     */
    public byte[] commandSetAlarmSetting(CSCOMM_ALARM_SETTINGS set) {
        byte[] commandPack = new byte[32];

        try
        {
            commandPack[0] = COMMAND_CTY_ALARM_HEADER;
            commandPack[1] = COMMAND_CTY_ALARM_SUB_DS310_PRIVATE;
            commandPack[2] = COMMAND_CTY_ALARM_ACT_DS310_SET_ALARM;
            byte[] settingBytes = set.buildByteArray();
            System.arraycopy(settingBytes, 0, commandPack, 3, 29);

        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("commandGetMeasurementChannelSetting exception :" + e.getMessage());
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 52-byte frame: 3 header bytes, then 49 bytes of the S307 alarm struct. Action 3
     * means S307 set only because the subcategory is 2. This catch prints the trace but no message
     * line.
     */
    public byte[] commandSetS307AlarmSetting(CSCOMM_S307_ALARM_SETTINGS set) {
        byte[] commandPack = new byte[52];

        try
        {
            commandPack[0] = COMMAND_CTY_ALARM_HEADER;
            commandPack[1] = COMMAND_CTY_ALARM_SUB_DS310_PRIVATE;
            commandPack[2] = COMMAND_CTY_ALARM_ACT_S307_SET_ALARM;
            byte[] settingBytes = set.buildByteArray();
            System.arraycopy(settingBytes, 0, commandPack, 3, 49);

        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 4-byte frame requesting one S307 alarm by a one-byte index.
     */
    public byte[] commandGetS307AlarmSetting(int index) {
        byte[] commandPack = new byte[4];

        try
        {
            commandPack[0] = COMMAND_CTY_ALARM_HEADER;
            commandPack[1] = COMMAND_CTY_ALARM_SUB_DS310_PRIVATE;
            commandPack[2] = COMMAND_CTY_ALARM_ACT_S307_GET_ALARM;
            commandPack[3] = (byte) index;

        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds an 8-byte frame under category 9, subcategory 9: the setting index as one byte at
     * offset 3, then value as four bytes from CommConst.intToByteArray at offsets 4 to 7.
     */
    public byte[] commandSetS307SpecialSetting(int index, int value) {
        byte[] commandPack = new byte[8];

        try
        {
            commandPack[0] = COMMAND_CTY_DEVICE_RELATED;
            commandPack[1] = COMMAND_SCTY_S307_PRIVATE;
            commandPack[2] = COMMAND_CTY_DEVICE_RELATED_ACT_SET_S307_SPECIAL_SETTINGS;

            commandPack[3] = (byte) index;

            byte[] settingBytes = CommConst.intToByteArray(value);
            System.arraycopy(settingBytes, 0, commandPack, 4, 4);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 4-byte frame requesting one S307 special setting by a one-byte index.
     */
    public byte[] commandGetS307SpecialSetting(int index) {
        byte[] commandPack = new byte[4];

        try
        {
            commandPack[0] = COMMAND_CTY_DEVICE_RELATED;
            commandPack[1] = COMMAND_SCTY_S307_PRIVATE;
            commandPack[2] = COMMAND_CTY_DEVICE_RELATED_ACT_GET_S307_SPECIAL_SETTINGS;

            commandPack[3] = (byte) index;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * The frame has room for exactly two password bytes at offsets 3 and 4. If stringToByteArray
     * returns fewer, the rest stay zero. If it returns more than two, the copy throws and the
     * method returns null.
     */
    public byte[] commandCheckS307Password(String pwd) {
        byte[] commandPack = new byte[5];

        try
        {
            commandPack[0] = COMMAND_CTY_DEVICE_RELATED;
            commandPack[1] = COMMAND_SCTY_S307_PRIVATE;
            commandPack[2] = COMMAND_CTY_DEVICE_RELATED_ACT_S307_CHECK_PASSWORD;

            byte[] chars = CommConst.stringToByteArray(pwd, 2);
            System.arraycopy(chars, 0, commandPack, 3, chars.length);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 7-byte frame with the old password starting at offset 3 and the new one at offset
     * 5. The new copy runs second, so it overwrites anything the old copy wrote past offset 4. Any
     * copy that would reach past offset 6 throws and yields null.
     */
    public byte[] commandUpdateS307Password(String oldpwd, String newpwd) {
        byte[] commandPack = new byte[7];

        try
        {
            commandPack[0] = COMMAND_CTY_DEVICE_RELATED;
            commandPack[1] = COMMAND_SCTY_S307_PRIVATE;
            commandPack[2] = COMMAND_CTY_DEVICE_RELATED_ACT_S307_UPDATE_PASSWORD;

            byte[] chars = CommConst.stringToByteArray(oldpwd, 2);
            System.arraycopy(chars, 0, commandPack, 3, chars.length);

            chars = CommConst.stringToByteArray(newpwd, 2);
            System.arraycopy(chars, 0, commandPack, 5, chars.length);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }


    /**
     * Builds a 3-byte frame with no payload: category 9, subcategory 9, action 5.
     */
    public byte[] commandResetS307() {
        byte[] commandPack = new byte[3];

        try
        {
            commandPack[0] = COMMAND_CTY_DEVICE_RELATED;
            commandPack[1] = COMMAND_SCTY_S307_PRIVATE;
            commandPack[2] = COMMAND_CTY_DEVICE_RELATED_ACT_S307_RESET;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 4-byte frame reading one DS310 alarm, with the index cut to one byte.
     */
    public  byte[] commandGetAlarmSetting(int alarmIndex) {
        byte[] commandPack = new byte[4];

        try{
            commandPack[0] = COMMAND_CTY_ALARM_HEADER;
            commandPack[1] = COMMAND_CTY_ALARM_SUB_DS310_PRIVATE;
            commandPack[2] = COMMAND_CTY_ALARM_ACT_DS310_GET_ALARM;
            commandPack[3]=(byte)alarmIndex;

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("commandGetMeasurementChannelSetting exception :" + e.getMessage());
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 3-byte frame: category 4, subcategory 2, and literal action 3, which has no named
     * constant.
     */
    public  byte[] commandGetChannelCount() {
        byte[] commandPack = new byte[3];

        try{
            commandPack[0] = COMMAND_CTY_MEASUREMENT_HEADER;
            commandPack[1] = COMMAND_CTY_MEASUREMENT_SUB_HEADER_SCTY_DS310_PRIVATE;
            commandPack[2] = 3;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 3-byte system-info frame with action 35 and no payload.
     */
    public  byte[] commandGetMaxChannelCount() {
        byte[] commandPack = new byte[3];

        try{
            commandPack[0] = COMMAND_CTY_SYS_INFO;
            commandPack[1] = COMMAND_CTY_SYS_INFO_SUB_NONE;
            commandPack[2] = COMMAND_CTY_SYS_INFO_ACT_GET_MAX_CHANNELS;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 4-byte frame selecting the option board by a one-byte terminal number.
     */
    public  byte[] commandGetOptionBoardId(int terminal) {
        byte[] commandPack = new byte[4];

        try{
            commandPack[0] = COMMAND_CTY_SYS_INFO;
            commandPack[1] = COMMAND_CTY_SYS_INFO_SUB_NONE;
            commandPack[2] = COMMAND_CTY_SYS_INFO_ACT_GET_OPTION_BOARD;
            commandPack[3] = (byte) terminal;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 4-byte frame: category 4, subcategory 2, literal action 4, then the channel count
     * as one byte, so 256 would be sent as 0.
     */
    public  byte[] commandSetChannelCount(int num) {
        byte[] commandPack = new byte[4];

        try{
            commandPack[0] = COMMAND_CTY_MEASUREMENT_HEADER;
            commandPack[1] = COMMAND_CTY_MEASUREMENT_SUB_HEADER_SCTY_DS310_PRIVATE;
            commandPack[2] = 4;
            commandPack[3] = (byte) num;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 3-byte display frame with action 7 and no payload.
     */
    public  byte[] commandGetLocationChannelCount() {
        byte[] commandPack = new byte[3];

        try{
            commandPack[0] = COMMAND_CTY_DISPLAY_HEADER;
            commandPack[1] = COMMAND_CTY_DISPLAY_SUB_NONE;
            commandPack[2] = COMMAND_CTY_DISPLAY_ACT_GET_LOCATION_CHANNEL_COUNT;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }
    /**
     * Builds a 3-byte display frame with action 6 and no payload.
     */
    public  byte[] commandGetDisplayPagesCount() {
        byte[] commandPack = new byte[3];

        try{
            commandPack[0] = COMMAND_CTY_DISPLAY_HEADER;
            commandPack[1] = COMMAND_CTY_DISPLAY_SUB_NONE;
            commandPack[2] = COMMAND_CTY_DISPLAY_ACT_GET_DISPLAY_PAGECOUNT;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds one chunk of a config-file upload: header, total size and offset as 4-byte integers
     * at 3 and 7, then the whole data array from offset 11. A 256-byte chunk gives a 267-byte
     * frame. A null data array throws during allocation, outside the try.
     */
    public byte[] commandSetConfigFile(int size,int offset, byte[] data){
        byte[] commandPack = new byte[11 + data.length];

        try{
            commandPack[0] = COMMAND_CTY_LOGGER_HEADER;
            commandPack[1] = COMMAND_CTY_LOGGER_SUB_HEADER;
            commandPack[2] = COMMAND_CTY_LOGGER_ACT_SET_CONFIG_FILE;
            System.arraycopy(CommConst.intToByteArray(size), 0, commandPack, 3, 4);
            System.arraycopy(CommConst.intToByteArray(offset), 0, commandPack, 7, 4);
            System.arraycopy(data, 0, commandPack, 11, data.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 3-byte logger frame with action 20 and no payload.
     */
    public byte[] commandGetConfigFileSize(){
        byte[] commandPack = new byte[3];

        try{
            commandPack[0] = COMMAND_CTY_LOGGER_HEADER;
            commandPack[1] = COMMAND_CTY_LOGGER_SUB_HEADER;
            commandPack[2] = COMMAND_CTY_LOGGER_ACT_GET_CONFIG_FILE_SIZE;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds an 11-byte request with size and offset as 4-byte integers. No data follows, unlike
     * the matching upload frame built by commandSetConfigFile.
     */
    public  byte[] commandGetConfigFile(int size,int offset) {
        byte[] commandPack = new byte[11];

        try{
            commandPack[0] = COMMAND_CTY_LOGGER_HEADER;
            commandPack[1] = COMMAND_CTY_LOGGER_SUB_HEADER;
            commandPack[2] = COMMAND_CTY_LOGGER_ACT_GET_CONFIG_FILE;
            System.arraycopy(CommConst.intToByteArray(size), 0, commandPack, 3, 4);
            System.arraycopy(CommConst.intToByteArray(offset), 0, commandPack, 7, 4);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 4-byte frame with the page count as one byte.
     */
    public byte[] commandSetDisplayPagesCount(int num){
        byte[] commandPack = new byte[4];

        try{
            commandPack[0] = COMMAND_CTY_DISPLAY_HEADER;
            commandPack[1] = COMMAND_CTY_DISPLAY_SUB_NONE;
            commandPack[2] = COMMAND_CTY_DISPLAY_ACT_SET_DISPLAY_PAGECOUNT;
            commandPack[3] = (byte) num;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 3-byte frame: category 6, subcategory 1, action 3. The same action number means
     * S307 set under subcategory 2.
     */
    public  byte[] commandGetS331AlarmCount() {
        byte[] commandPack = new byte[3];

        try{
            commandPack[0] = COMMAND_CTY_ALARM_HEADER;
            commandPack[1] = COMMAND_CIY_ALARM_SCTY_COMMON;
            commandPack[2] = COMMAND_CIY_ALARM_ACT_COUNT;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 3-byte display frame with action 10 and no payload.
     */
    public  byte[] commandClearLocationChannels() {
        byte[] commandPack = new byte[3];

        try{
            commandPack[0] = COMMAND_CTY_DISPLAY_HEADER;
            commandPack[1] = COMMAND_CTY_DISPLAY_SUB_NONE;
            commandPack[2] = COMMAND_CTY_DISPLAY_ACT_CLEAR_LOCATION_CHANNELS;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 54-byte frame: 3 header bytes, then the first 51 bytes of the Y-axis struct. A
     * shorter serialized struct makes the copy throw and yields null.
     */
    public  byte[] commandSetCurveGraphicYAxis(CSCOMM_CURVE_GRAPHIC_YAXIS setting) {
        byte[] commandPack = new byte[54];

        try{
            commandPack[0] = COMMAND_CTY_DISPLAY_HEADER;
            commandPack[1] = COMMAND_CTY_DISPLAY_SUB_NONE;
            commandPack[2] = COMMAND_CTY_DISPLAY_ACT_CURVE_GRAPHIC_SET_YAXIS;

            byte[] settingBytes;
            settingBytes = setting.buildByteArray();
            System.arraycopy(settingBytes, 0, commandPack, 3, 51);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 4-byte frame with the axis index as one byte.
     */
    public  byte[] commandGetCurveGraphicYAxis(int index) {
        byte[] commandPack = new byte[4];

        try{
            commandPack[0] = COMMAND_CTY_DISPLAY_HEADER;
            commandPack[1] = COMMAND_CTY_DISPLAY_SUB_NONE;
            commandPack[2] = COMMAND_CTY_DISPLAY_ACT_CURVE_GRAPHIC_GET_YAXIS;
            commandPack[3] = (byte)index;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 3-byte frame: category 9, subcategory 1, action 2.
     */
    public  byte[] commandRestartDevice() {
        byte[] commandPack = new byte[3];

        try{
            commandPack[0] = COMMAND_CTY_DEVICE_RELATED_HEADER;
            commandPack[1] = COMMAND_CTY_DEVICE_RELATED_SCTY_COMMON;
            commandPack[2] = COMMAND_CTY_DEVICE_RELATED_ACT_RESTART;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 3-byte frame: category 9, subcategory 8, action 13.
     */
    public byte[] commandGetIMGFileCount(){
        byte[] commandPack = new byte[3];

        try{
            commandPack[0] = COMMAND_CTY_DEVICE_RELATED;
            commandPack[1] = COMMAND_CTY_DEVICE_RELATED_SCTY_COLOR_DISPLAY_PRIVATE;
            commandPack[2] = COMMAND_CTY_DEVICE_RELATED_ACT_GET_IMG_FILE_COUNT;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds an 11-byte frame: index and no as 4-byte integers from CommConst.intToByteArray at
     * offsets 3 and 7.
     */
    public byte[] commandGetIMGFileInfo(int index, int no){
        byte[] commandPack = new byte[11];

        try{
            commandPack[0] = COMMAND_CTY_DEVICE_RELATED;
            commandPack[1] = COMMAND_CTY_DEVICE_RELATED_SCTY_COLOR_DISPLAY_PRIVATE;
            commandPack[2] = COMMAND_CTY_DEVICE_RELATED_ACT_GET_IMG_FILE_INFO;

            System.arraycopy(CommConst.intToByteArray(index), 0, commandPack, 3, 4);
            System.arraycopy(CommConst.intToByteArray(no), 0, commandPack, 7, 4);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 66-byte frame: 3 + 4 + 4 + 55. fileName must hold at least 55 bytes; extra bytes
     * are dropped, and a shorter or null array makes the copy throw, so the method returns null.
     */
    public byte[] commandReadIMGFile(int offset, int fileSize, byte[] fileName){
        byte[] commandPack = new byte[66];

        try{
            commandPack[0] = COMMAND_CTY_DEVICE_RELATED;
            commandPack[1] = COMMAND_CTY_DEVICE_RELATED_SCTY_COLOR_DISPLAY_PRIVATE;
            commandPack[2] = COMMAND_CTY_DEVICE_RELATED_ACT_READ_IMG_FILE;

            System.arraycopy(CommConst.intToByteArray(offset), 0, commandPack, 3, 4);
            System.arraycopy(CommConst.intToByteArray(fileSize), 0, commandPack, 7, 4);
            System.arraycopy(fileName, 0, commandPack, 11, 55);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 3-byte frame: category 9, subcategory 8, action 6.
     */
    public byte[] commandACTSaveConfigure(){
        byte[] commandPack = new byte[3];

        try{
            commandPack[0] = COMMAND_CTY_DEVICE_RELATED;
            commandPack[1] = COMMAND_CTY_DEVICE_RELATED_SCTY_COLOR_DISPLAY_PRIVATE;
            commandPack[2] = COMMAND_CTY_DEVICE_RELATED_ACT_SAVE_CONFIGURE;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 3-byte logger frame with action 1 and no payload.
     */
    public byte[] commandLoggerGetStatus() {
        byte[] commandPack = new byte[3];
        try {
            commandPack[0] = COMMAND_CTY_LOGGER_HEADER;
            commandPack[1] = COMMAND_CTY_LOGGER_SUB_HEADER;
            commandPack[2] = COMMAND_CTY_LOGGER_ACT_GET_LOGGER_STATUS;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * A negative controlMode returns null before anything is written. Otherwise the mode is cut to
     * one byte and followed by the first two bytes of accessCode, giving 6 bytes. A null or
     * one-byte accessCode throws inside the try and yields null.
     */
    public byte[] commandLoggerStartLogger(int controlMode, byte[] accessCode) {
        byte[] commandPack = new byte[6];
        try {
            if (controlMode < 0) return null;
            commandPack[0] = COMMAND_CTY_LOGGER_HEADER;
            commandPack[1] = COMMAND_CTY_LOGGER_SUB_HEADER;
            commandPack[2] = COMMAND_CTY_LOGGER_ACT_START_LOGGING;
            commandPack[3] = (byte) controlMode;
            commandPack[4] = accessCode[0];
            commandPack[5] = accessCode[1];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }


    /**
     * Builds a 7-byte frame: taskID cut to one byte, the reason byte as given, then two
     * access-code bytes.
     */
    public byte[] commandLoggerStopLogger(int taskID, byte reason, byte[] accessCode) {
        byte[] commandPack = new byte[7];
        try {
            commandPack[0] = COMMAND_CTY_LOGGER_HEADER;
            commandPack[1] = COMMAND_CTY_LOGGER_SUB_HEADER;
            commandPack[2] = COMMAND_CTY_LOGGER_ACT_STOP_LOGGING;
            commandPack[3] = (byte) taskID;
            commandPack[4] = reason;
            commandPack[5] = accessCode[0];
            commandPack[6] = accessCode[1];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 3-byte logger frame with no payload. The two-byte accessCode arrays taken by the
     * other logger builders are passed in by the caller.
     */
    public byte[] commandLoggerRequestAccessCode() {

        byte[] commandPack = new byte[3];

        try {
            commandPack[0] = COMMAND_CTY_LOGGER_HEADER;
            commandPack[1] = COMMAND_CTY_LOGGER_SUB_HEADER;
            commandPack[2] = COMMAND_CTY_LOGGER_ACT_REQUEST_ACCESS_CODE;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 5-byte frame from the first two bytes of AccessCode. A longer array contributes
     * only those two bytes, and a shorter one makes the method return null.
     */
    public byte[] commandLoggerSaveAccessRight(byte[] AccessCode) {
        byte[] commandPack = new byte[5];

        try {
            commandPack[0] = COMMAND_CTY_LOGGER_HEADER;
            commandPack[1] = COMMAND_CTY_LOGGER_SUB_HEADER;
            commandPack[2] = COMMAND_CTY_LOGGER_ACT_SAVE_ACCESS_RIGHT;
            commandPack[3] = AccessCode[0];
            commandPack[4] = AccessCode[1];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 5-byte frame with the same layout as the save request; only the action byte differs
     * (6 instead of 5).
     */
    public byte[] commandLoggerReleaseAccessRight(byte[] AccessCode) {
        byte[] commandPack = new byte[5];

        try {
            commandPack[0] = COMMAND_CTY_LOGGER_HEADER;
            commandPack[1] = COMMAND_CTY_LOGGER_SUB_HEADER;
            commandPack[2] = COMMAND_CTY_LOGGER_ACT_RELEASE_ACCESS_RIGHT;
            commandPack[3] = AccessCode[0];
            commandPack[4] = AccessCode[1];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds an 8-byte frame. The two length bytes are copied in the order the caller supplies,
     * since no conversion happens here, then the control byte and the access code.
     */
    public byte[] commandLoggerGetFileList(byte[] length, byte control, byte[] accessCode) {
        byte[] commandPack = new byte[8];

        try {
            commandPack[0] = COMMAND_CTY_LOGGER_HEADER;
            commandPack[1] = COMMAND_CTY_LOGGER_SUB_HEADER;
            commandPack[2] = COMMAND_CTY_LOGGER_ACT_GET_FILE_LIST;

            commandPack[3] = length[0];
            commandPack[4] = length[1];

            commandPack[5] = control;
            commandPack[6] = accessCode[0];
            commandPack[7] = accessCode[1];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * fileName must be exactly 12 bytes or the method returns null before allocating. A null
     * fileName throws at this length check, outside the try. The 18-byte layout is 3 header bytes,
     * 12 name bytes at 3 to 14, the interval at 15 and the access code at 16 and 17.
     */
    public byte[] commandLoggerOpenFile(byte[] fileName, byte interval, byte[] accessCode) {

        int fileNameLenInt = fileName.length;
        if(fileNameLenInt != 12) {
            return null;
        }
        byte[] commandPack = new byte[18];

        try {
            commandPack[0] = COMMAND_CTY_LOGGER_HEADER;
            commandPack[1] = COMMAND_CTY_LOGGER_SUB_HEADER;
            commandPack[2] = COMMAND_CTY_LOGGER_ACT_OPEN_FILE;

            System.arraycopy(fileName, 0, commandPack, 3, fileNameLenInt);

            commandPack[15] = interval;

            commandPack[16] = accessCode[0];
            commandPack[17] = accessCode[1];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Both arrays are checked for exact lengths before allocation: 8 time bytes and 2 access-code
     * bytes. A null array throws at these checks instead of returning null. The frame is 3 + 8 + 2
     * = 13 bytes.
     */
    public byte[] commandLoggerSetReadingTime(byte[] time, byte[] accessCode) {

        int lenInt= time.length;
        if(lenInt != 8) return null;

        int lenAccessCodeInt = accessCode.length;
        if(lenAccessCodeInt != 2) return null;

        int commandPackLenInt = 13;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_LOGGER_HEADER;
            commandPack[1] = COMMAND_CTY_LOGGER_SUB_HEADER;
            commandPack[2] = COMMAND_CTY_LOGGER_ACT_SET_READING_TIME;
            System.arraycopy(time, 0, commandPack, 3, lenInt);


            // Indexing from the end puts the access code at offsets 11 and 12, directly after the
            // 8 time bytes at 3 to 10.
            commandPack[commandPackLenInt-2] = accessCode[0];
            commandPack[commandPackLenInt-1] = accessCode[1];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Checks that length is exactly 4 bytes and accessCode exactly 2 before allocation. The frame
     * is 3 + 4 + 2 = 9 bytes, and the length bytes are copied in the caller's order.
     */
    public byte[] commandLoggerReadFile(byte[] length,
                                               byte[] accessCode) {
        int lenInt = length.length;
        if(lenInt != 4) return null;

        int lenAccessCodeInt = accessCode.length;
        if(lenAccessCodeInt != 2) return null;

        int commandPackLenInt = 9;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_LOGGER_HEADER;
            commandPack[1] = COMMAND_CTY_LOGGER_SUB_HEADER;
            commandPack[2] = COMMAND_CTY_LOGGER_ACT_READ_FILE;

            System.arraycopy(length, 0, commandPack, 3, lenInt);

            commandPack[commandPackLenInt-2] = accessCode[0];
            commandPack[commandPackLenInt-1] = accessCode[1];

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 5-byte frame: the header and the 2-byte access code, copied whole after its length
     * check.
     */
    public byte[] commandLoggerReadingFinished(byte[] accessCode) {
        int lenAccessCodeInt = accessCode.length;
        if(lenAccessCodeInt != 2) return null;

        int commandPackLenInt = 5;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_LOGGER_HEADER;
            commandPack[1] = COMMAND_CTY_LOGGER_SUB_HEADER;
            commandPack[2] = COMMAND_CTY_LOGGER_ACT_READING_FINISHED;

            System.arraycopy(accessCode, 0, commandPack, 3, lenAccessCodeInt);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 6-byte frame: the header, the control byte at offset 3, and the access code at 4
     * and 5. The access code length is checked before allocation.
     */
    public byte[] commandLoggerGetLoggerSetting(byte control, byte[] accessCode) {
        int lenAccessCodeInt = accessCode.length;
        if(lenAccessCodeInt != 2) return null;

        int commandPackLenInt = 6;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_LOGGER_HEADER;
            commandPack[1] = COMMAND_CTY_LOGGER_SUB_HEADER;
            commandPack[2] = COMMAND_CTY_LOGGER_ACT_GET_LOGGER_SETTING;

            commandPack[3] = control;

            commandPack[4] = accessCode[0];
            commandPack[5] = accessCode[1];

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Same 6-byte layout as commandLoggerGetLoggerSetting, with action 31 instead of 13.
     */
    public byte[] commandLoggerGetLoggerSettingNew(byte control, byte[] accessCode) {
        int lenAccessCodeInt = accessCode.length;
        if(lenAccessCodeInt != 2) return null;

        int commandPackLenInt = 6;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_LOGGER_HEADER;
            commandPack[1] = COMMAND_CTY_LOGGER_SUB_HEADER;
            commandPack[2] = COMMAND_CTY_LOGGER_ACT_GET_LOGGER_SETTING_NEW;

            commandPack[3] = control;

            commandPack[4] = accessCode[0];
            commandPack[5] = accessCode[1];

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 30-byte frame: 3 header bytes, then the first 27 bytes of the Ethernet setting
     * struct. A shorter serialized struct makes the copy throw and yields null.
     */
    public byte[] commandCommSetEthernetSetting(CSCOMM_ETHERNET_SETTING_DS310 setting){
        int commandPackLenInt = 30;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_COMM_CONFIG_HEADER;
            commandPack[1] = COMMAND_CTY_COMM_CONFIG_SCTY_ETHERNET;
            commandPack[2] = COMMAND_CTY_COMM_CONFIG_ACT_SET_ETHERNET_SETTING;

            byte[] settingBytes = setting.buildByteArray();
            System.arraycopy(settingBytes, 0, commandPack, 3, 27);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * Builds a 3-byte frame: category 2, subcategory 3, action 2.
     */
    public byte[] commandCommGetEthernetSetting(){
        int commandPackLenInt = 3;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_COMM_CONFIG_HEADER;
            commandPack[1] = COMMAND_CTY_COMM_CONFIG_SCTY_ETHERNET;
            commandPack[2] = COMMAND_CTY_COMM_CONFIG_ACT_GET_ETHERNET_SETTING;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * Builds a 3-byte frame: category 2, subcategory 1, action 2.
     */
    public byte[] commandGetRS485Address(){
        int commandPackLenInt = 3;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_COMM_CONFIG_HEADER;
            commandPack[1] = COMMAND_CTY_COMM_CONFIG_SCTY_RS485;
            commandPack[2] = COMMAND_CTY_COMM_CONFIG_ACT_GET_RS485_ADDRESS;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * Builds a 4-byte frame with the RS485 address cut to one byte, so 256 would be sent as 0.
     */
    public byte[] commandSetRS485Address(int address) {
        int commandPackLenInt = 4;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_COMM_CONFIG_HEADER;
            commandPack[1] = COMMAND_CTY_COMM_CONFIG_SCTY_RS485;
            commandPack[2] = COMMAND_CTY_COMM_CONFIG_ACT_SET_RS485_ADDRESS;
            commandPack[3] = (byte) address;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * Builds a 5-byte frame with struct_version and eep_status as one byte each, truncated to
     * their low 8 bits.
     */
    public byte[] commandSetStructVersion(int struct_version,int eep_status) {
        int commandPackLenInt = 5;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_SYS_INFO;
            commandPack[1] = COMMAND_CTY_SYS_INFO_SUB_NONE;
            commandPack[2] = COMMAND_CTY_SYS_INFO_ACT_SET_STRUCT_VERSION;
            commandPack[3] = (byte) struct_version;
            commandPack[4] = (byte) eep_status;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * Builds a 3-byte system-info frame with action 16 and no payload.
     */
    public byte[] commandGetStructVersion() {
        int commandPackLenInt = 3;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_SYS_INFO;
            commandPack[1] = COMMAND_CTY_SYS_INFO_SUB_NONE;
            commandPack[2] = COMMAND_CTY_SYS_INFO_ACT_GET_STRUCT_VERSION;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * Builds a 7-byte frame: the protocol as four bytes from CommConst.intToByteArray at offsets 3
     * to 6.
     */
    public byte[] commandSetRS485Protocol(int protocol){
        int commandPackLenInt = 7;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_COMM_CONFIG_HEADER;
            commandPack[1] = COMMAND_CTY_COMM_CONFIG_SCTY_RS485;
            commandPack[2] = COMMAND_CTY_COMM_CONFIG_ACT_SET_RS485_PROTOCOL;

            byte[] settingBytes = CommConst.intToByteArray(protocol);
            System.arraycopy(settingBytes, 0, commandPack, 3, 4);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * Same 7-byte layout as the RS485 protocol frame, but under Ethernet subcategory 3 with action
     * 4.
     */
    public byte[] commandSetEthernetProtocol(int protocol){
        int commandPackLenInt = 7;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_COMM_CONFIG_HEADER;
            commandPack[1] = COMMAND_CTY_COMM_CONFIG_SCTY_ETHERNET;
            commandPack[2] = COMMAND_CTY_COMM_CONFIG_ACT_SET_ETHERNET_PROTOCOL;

            byte[] settingBytes = CommConst.intToByteArray(protocol);
            System.arraycopy(settingBytes, 0, commandPack, 3, 4);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * The frame is 7 bytes long but the short fills only offsets 3 and 4, so offsets 5 and 6 are
     * always zero.
     */
    public byte[] commandSetEthernetMBAddress(short address){
        int commandPackLenInt = 7;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_COMM_CONFIG_HEADER;
            commandPack[1] = COMMAND_CTY_COMM_CONFIG_SCTY_ETHERNET;
            commandPack[2] = COMMAND_CTY_COMM_CONFIG_ACT_SET_ETHERNET_MB_ADDRESS;

            byte[] settingBytes = CommConst.shortToByteArray(address);
            System.arraycopy(settingBytes, 0, commandPack, 3, 2);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * Builds a 3-byte frame: category 2, subcategory 1, action 4.
     */
    public byte[] commandGetRS485Protocol(){
        int commandPackLenInt = 3;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_COMM_CONFIG_HEADER;
            commandPack[1] = COMMAND_CTY_COMM_CONFIG_SCTY_RS485;
            commandPack[2] = COMMAND_CTY_COMM_CONFIG_ACT_GET_RS485_PROTOCOL;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * Builds a 3-byte frame: category 2, subcategory 3, action 5.
     */
    public byte[] commandGetEthernetProtocol(){
        int commandPackLenInt = 3;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_COMM_CONFIG_HEADER;
            commandPack[1] = COMMAND_CTY_COMM_CONFIG_SCTY_ETHERNET;
            commandPack[2] = COMMAND_CTY_COMM_CONFIG_ACT_GET_ETHERNET_PROTOCOL;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * Builds a 3-byte frame: category 2, subcategory 3, action 7.
     */
    public byte[] commandGetEthernetMBAddress(){
        int commandPackLenInt = 3;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_COMM_CONFIG_HEADER;
            commandPack[1] = COMMAND_CTY_COMM_CONFIG_SCTY_ETHERNET;
            commandPack[2] = COMMAND_CTY_COMM_CONFIG_ACT_GET_ETHERNET_MB_ADDRESS;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * Builds a 3-byte system-info frame with action 13 and no payload.
     */
    public byte[] commandGetDeviceAccessRight() {
        int commandPackLenInt = 3;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_SYS_INFO;
            commandPack[1] = COMMAND_CTY_SYS_INFO_SUB_NONE;
            commandPack[2] = COMMAND_CTY_SYS_INFO_ACT_GET_ACCESS_RIGHT;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }
    /**
     * Builds a 3-byte system-info frame with action 11 and no payload.
     */
    public byte[] commandGetLANGUAGE() {
        int commandPackLenInt = 3;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_SYS_INFO;
            commandPack[1] = COMMAND_CTY_SYS_INFO_SUB_NONE;
            commandPack[2] = COMMAND_CTY_SYS_INFO_ACT_GET_LANGUAGE;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }
    /**
     * Builds a 4-byte frame with the language index cut to one byte.
     */
    public byte[] commandSetLANGUAGE(int langIndex) {
        int commandPackLenInt = 4;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_SYS_INFO;
            commandPack[1] = COMMAND_CTY_SYS_INFO_SUB_NONE;
            commandPack[2] = COMMAND_CTY_SYS_INFO_ACT_SET_LANGUAGE;
            commandPack[3] = (byte) langIndex;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }
    /**
     * Writes the float as a 4-byte IEEE 754 value in little-endian order at offsets 3 to 6. For
     * example, -1.0f (0xBF800000) goes out as 00 00 80 BF.
     */
    public byte[] commandSetMeasureErrorValue(float value) {
        int commandPackLenInt = 7;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_MEASUREMENT_HEADER;
            commandPack[1] = COMMAND_CTY_MEASUREMENT_SUB_HEADER_SCTY_DS310_PRIVATE;
            commandPack[2] = COMMAND_CTY_MEASUREMENT_ACT_SET_MEASUREMENT_RETURN_ERROR_VALUE;

            byte[] byteArray = new byte[4];
            ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
            // ByteBuffer defaults to big-endian, so the order must be set before putFloat; without
            // it the four bytes would come out reversed.
            byteBuf.order(ByteOrder.LITTLE_ENDIAN);

            byteBuf.putFloat(value);

            System.arraycopy(byteArray, 0, commandPack, 3, 4);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }


    /**
     * Builds a 51-byte frame: 3 header bytes, then a 48-byte block made of the index byte and the
     * serialized struct. A struct longer than 47 bytes overflows the buffer and the method returns
     * null; a shorter one leaves trailing zeros.
     */
    public byte[] commandSetEXTANAADDITIONAL_TYPE(int index, CSCOMM_EXT_ANA_ADDITIONAL_TYPE value) {
        int commandPackLenInt = 51;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_MEASUREMENT_HEADER;
            commandPack[1] = COMMAND_CTY_MEASUREMENT_SUB_HEADER_SCTY_DS310_PRIVATE;
            commandPack[2] = COMMAND_CTY_MEASUREMENT_ACT_SET_EXT_ANA_ADDITIONAL_TYPE;

            byte[] byteArray = new byte[48];
            ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
            // The byte order applies only to multi-byte puts. Here only a single byte and a byte
            // array are written, so the struct's own byte order is what goes out.
            byteBuf.order(ByteOrder.LITTLE_ENDIAN);

            byteBuf.put((byte) index);
            byteBuf.put(value.buildByteArray());

            System.arraycopy(byteArray, 0, commandPack, 3, 48);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * Builds a 4-byte frame requesting one EXT_ANA entry by a one-byte index.
     */
    public byte[] commandGetEXTANAADDITIONAL_TYPE(int index){
        byte[] commandPack = new byte[4];

        try{
            commandPack[0] = COMMAND_CTY_MEASUREMENT_HEADER;
            commandPack[1] = COMMAND_CTY_MEASUREMENT_SUB_HEADER_SCTY_DS310_PRIVATE;
            commandPack[2] = COMMAND_CTY_MEASUREMENT_ACT_GET_EXT_ANA_ADDITIONAL_TYPE;
            commandPack[3] = (byte) index;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 5-byte frame: the 16-bit CRC at offsets 3 and 4, in the byte order produced by
     * CommConst.shortToByteArray.
     */
    public byte[] commandSetEXTANAADDITIONAL_TYPE_CRC(short crc) {
        int commandPackLenInt = 5;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_MEASUREMENT_HEADER;
            commandPack[1] = COMMAND_CTY_MEASUREMENT_SUB_HEADER_SCTY_DS310_PRIVATE;
            commandPack[2] = COMMAND_CTY_MEASUREMENT_ACT_SET_EXT_ANA_ADDITIONAL_TYPE_CRC;

            byte[] byteArray = CommConst.shortToByteArray(crc);
            System.arraycopy(byteArray, 0, commandPack, 3, 2);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * Builds a 3-byte frame: category 4, subcategory 2, action 10.
     */
    public byte[] commandGetEXTANAADDITIONAL_TYPE_CRC() {
        int commandPackLenInt = 3;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_MEASUREMENT_HEADER;
            commandPack[1] = COMMAND_CTY_MEASUREMENT_SUB_HEADER_SCTY_DS310_PRIVATE;
            commandPack[2] = COMMAND_CTY_MEASUREMENT_ACT_GET_EXT_ANA_ADDITIONAL_TYPE_CRC;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * Builds a 3-byte frame: category 4, subcategory 2, action 6.
     */
    public byte[] commandGetMeasureErrorValue() {
        int commandPackLenInt = 3;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_MEASUREMENT_HEADER;
            commandPack[1] = COMMAND_CTY_MEASUREMENT_SUB_HEADER_SCTY_DS310_PRIVATE;
            commandPack[2] = COMMAND_CTY_MEASUREMENT_ACT_GET_MEASUREMENT_RETURN_ERROR_VALUE;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * The parameter langIndex is written as the single access-right byte at offset 3 under action
     * 12.
     */
    public byte[] commandSetDeviceAccessRigth(int langIndex) {
        int commandPackLenInt = 4;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_SYS_INFO;
            commandPack[1] = COMMAND_CTY_SYS_INFO_SUB_NONE;
            commandPack[2] = COMMAND_CTY_SYS_INFO_ACT_SET_ACCESS_RIGHT;
            commandPack[3] = (byte) langIndex;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * Builds a 3-byte frame: category 2, subcategory 5, action 2.
     */
    public byte[] commandGetMB485MDriverSetting() {
        int commandPackLenInt = 3;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_COMM_CONFIG_HEADER;
            commandPack[1] = COMMAND_CTY_COMM_CONFIG_SCTY_MB485M;
            commandPack[2] = COMMAND_CTY_COMM_CONFIG_ACT_GET_MB485M_DRIVER_SETING;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * Builds a 25-byte frame: 3 header bytes, then the first 22 bytes of the driver setting
     * struct.
     */
    public byte[] commandSetMB485MDriverSetting(CSCOMM_MB_DRIVER_SETTING sett) {
        int commandPackLenInt = 25;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_COMM_CONFIG_HEADER;
            commandPack[1] = COMMAND_CTY_COMM_CONFIG_SCTY_MB485M;
            commandPack[2] = COMMAND_CTY_COMM_CONFIG_ACT_SET_MB485M_DRIVER_SETING;

            byte[] settingBytes = sett.buildByteArray();
            System.arraycopy(settingBytes, 0, commandPack, 3, 22);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * Uses the same struct type and 25-byte layout as the MB485M frame; only subcategory 6 tells
     * the two apart.
     */
    public byte[] commandSetMB485SDriverSetting(CSCOMM_MB_DRIVER_SETTING sett) {
        int commandPackLenInt = 25;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_COMM_CONFIG_HEADER;
            commandPack[1] = COMMAND_CTY_COMM_CONFIG_SCTY_MB485S;
            commandPack[2] = COMMAND_CTY_COMM_CONFIG_ACT_SET_MB485S_DRIVER_SETING;

            byte[] settingBytes = sett.buildByteArray();
            System.arraycopy(settingBytes, 0, commandPack, 3, 22);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * Builds a 3-byte frame: category 2, subcategory 6, action 2.
     */
    public byte[] commandGetMB485SDriverSetting() {
        int commandPackLenInt = 3;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_COMM_CONFIG_HEADER;
            commandPack[1] = COMMAND_CTY_COMM_CONFIG_SCTY_MB485S;
            commandPack[2] = COMMAND_CTY_COMM_CONFIG_ACT_GET_MB485S_DRIVER_SETING;


        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * The control byte selects which slice of the serialized logger settings is sent. The offsets
     * assume the layout LEN_LOG_DESP bytes, then 1, 4, 2 and 8 bytes, then MAX_CHANNEL bytes, in
     * the order of the branches. A control value matching no branch copies nothing and yields a
     * 6-byte frame with only the header, the control byte and the access code.
     */
    public byte[] commandLoggerSetLoggerSetting(byte control, CSCOMM_LOGGER_SETTING_DS310 loggerSettings, byte[] accessCode) {
        int lenAccessCodeInt = accessCode.length;
        if(lenAccessCodeInt != 2) return null;

        int indexCopyStart = 0;
        int lenCopy = 0;
        if (control == CommConstDS310.LOG_CONTROL_LOG_SETTINGS_ALL) {
            // The ALL case copies getSize() bytes from offset 0, so buildByteArray must return at
            // least that many bytes or the copy throws and the method returns null.
            lenCopy = loggerSettings.getSize();
        } else if (control == CommConstDS310.LOG_CONTROL_LOG_SETTINGS_DESP) {
            indexCopyStart = 0;
            lenCopy = CommConstDS310.LEN_LOG_DESP;
        } else if (control == CommConstDS310.LOG_CONTROL_LOG_SETTINGS_NUM_CH) {
            indexCopyStart = CommConstDS310.LEN_LOG_DESP;
            lenCopy = 1;
        } else if (control == CommConstDS310.LOG_CONTROL_LOG_SETTINGS_RATE) {
            indexCopyStart = CommConstDS310.LEN_LOG_DESP + 1;
            lenCopy = 4;
        } else if (control == CommConstDS310.LOG_CONTROL_LOG_SETTINGS_MODE) {
            // For example, with LEN_LOG_DESP of 20, the MODE branch copies bytes 25 and 26 and
            // builds an 8-byte frame.
            indexCopyStart = CommConstDS310.LEN_LOG_DESP + 1 + 4;
            lenCopy = 2;
        } else if (control == CommConstDS310.LOG_CONTROL_LOG_SETTINGS_ALARM_TIME) {
            indexCopyStart = CommConstDS310.LEN_LOG_DESP + 1 + 4 + 2;
            lenCopy = 8;
        } else if (control == CommConstDS310.LOG_CONTROL_LOG_SETTINGS_CH_ARRAY) {
            indexCopyStart = CommConstDS310.LEN_LOG_DESP + 1 + 4 + 2 + 8;
            lenCopy = CommConstDS310.MAX_CHANNEL;
        }
        // The frame is 3 header bytes, 1 control byte, the slice, and 2 access-code bytes, hence
        // lenCopy + 6.
        int commandPackLenInt = lenCopy + 6;
        byte[] commandPack = new byte[commandPackLenInt];
        // Serialization runs before the try, so an exception from buildByteArray, or from
        // getSize() above, reaches the caller instead of producing null.
        byte[] settingBytes = loggerSettings.buildByteArray();
        try {
            commandPack[0] = COMMAND_CTY_LOGGER_HEADER;
            commandPack[1] = COMMAND_CTY_LOGGER_SUB_HEADER;
            commandPack[2] = COMMAND_CTY_LOGGER_ACT_SET_LOGGER_SETTING;

            commandPack[3] = control;

            System.arraycopy(settingBytes, indexCopyStart, commandPack, 4, lenCopy);

            commandPack[commandPackLenInt - 2] = accessCode[0];
            commandPack[commandPackLenInt - 1] = accessCode[1];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * Builds a 7-byte frame: control LOG_CONTROL_LOG_SETTINGS_CH_CONDITION at offset 3, a fixed
     * value 4 at offset 4, then the access code.
     */
    public byte[] commandLoggerStartTimeAuto(byte[] accessCode) {
        int lenAccessCodeInt = accessCode.length;
        if(lenAccessCodeInt != 2) return null;

        int commandPackLenInt = 7;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_LOGGER_HEADER;
            commandPack[1] = COMMAND_CTY_LOGGER_SUB_HEADER;
            commandPack[2] = COMMAND_CTY_LOGGER_ACT_SET_LOGGER_SETTING;

            commandPack[3] = CommConstDS310.LOG_CONTROL_LOG_SETTINGS_CH_CONDITION;
            commandPack[4] = 4;

            commandPack[5] = accessCode[0];
            commandPack[6] = accessCode[1];

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * Sends only the first number bytes of the channel-array slice, which starts at the same
     * offset as the CH_ARRAY branch of commandLoggerSetLoggerSetting. A number of 8 builds a
     * 14-byte frame. A number beyond the serialized data makes the copy throw and yields null; a
     * negative number throws during allocation, outside the try.
     */
    public byte[] commandLoggerSetLoggerArray(int number, CSCOMM_LOGGER_SETTING_DS310 loggerSettings, byte[] accessCode) {
        int lenAccessCodeInt = accessCode.length;
        if(lenAccessCodeInt != 2) return null;

        int indexCopyStart = 0;
        int lenCopy = 0;

        indexCopyStart = CommConstDS310.LEN_LOG_DESP + 1 + 4 + 2 + 8;
        lenCopy = number;

        int commandPackLenInt = lenCopy + 6;
        byte[] commandPack = new byte[commandPackLenInt];
        byte[] settingBytes = loggerSettings.buildByteArray();
        try {
            commandPack[0] = COMMAND_CTY_LOGGER_HEADER;
            commandPack[1] = COMMAND_CTY_LOGGER_SUB_HEADER;
            commandPack[2] = COMMAND_CTY_LOGGER_ACT_SET_LOGGER_SETTING;

            commandPack[3] = CommConstDS310.LOG_CONTROL_LOG_SETTINGS_CH_ARRAY;

            System.arraycopy(settingBytes, indexCopyStart, commandPack, 4, lenCopy);

            commandPack[commandPackLenInt - 2] = accessCode[0];
            commandPack[commandPackLenInt - 1] = accessCode[1];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * Checks that fileName is exactly 12 bytes and accessCode exactly 2. The frame is 12 + 5 = 17
     * bytes, with the name at 3 to 14 and the access code at 15 and 16.
     */
    public byte[] commandLoggerDeleteFile(byte[] fileName, byte[] accessCode) {
        int lenAccessCodeInt = accessCode.length;
        if(lenAccessCodeInt != 2) return null;

        int lenFileNameInt = fileName.length;
        if(lenFileNameInt != 12) return null;

        int commandPackLenInt = lenFileNameInt + 5;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_LOGGER_HEADER;
            commandPack[1] = COMMAND_CTY_LOGGER_SUB_HEADER;
            commandPack[2] = COMMAND_CTY_LOGGER_ACT_DEL_FILE;

            System.arraycopy(fileName, 0, commandPack, 3, lenFileNameInt);

            commandPack[commandPackLenInt - 2] = accessCode[0];
            commandPack[commandPackLenInt - 1] = accessCode[1];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * Builds a 5-byte frame with the access code at 3 and 4, after an exact-length check.
     */
    public byte[] commandLoggerFormat(byte[] accessCode) {
        int lenAccessCodeInt = accessCode.length;
        if (lenAccessCodeInt != 2) return null;

        int commandPackLenInt = 5;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_LOGGER_HEADER;
            commandPack[1] = COMMAND_CTY_LOGGER_SUB_HEADER;
            commandPack[2] = COMMAND_CTY_LOGGER_ACT_FORMAT;

            commandPack[3] = accessCode[0];
            commandPack[4] = accessCode[1];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * Builds a 3-byte logger frame with action 17 and no payload.
     */
    public byte[] commandLoggerGetRunningInfo() {
        int commandPackLenInt = 3;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_LOGGER_HEADER;
            commandPack[1] = COMMAND_CTY_LOGGER_SUB_HEADER;
            commandPack[2] = COMMAND_CTY_LOGGER_ACT_GET_RUNNING_INFO;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * Builds a 3-byte logger frame with action 18 and no payload.
     */
    public byte[] commandLoggerGetFileNumber() {
        int commandPackLenInt = 3;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_LOGGER_HEADER;
            commandPack[1] = COMMAND_CTY_LOGGER_SUB_HEADER;
            commandPack[2] = COMMAND_CTY_LOGGER_ACT_GET_FILE_NUMBER;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * Builds a 3-byte logger frame with action 19 and no payload.
     */
    public byte[] commandLoggerGetRunningChannelMinMax() {
        int commandPackLenInt = 3;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_LOGGER_HEADER;
            commandPack[1] = COMMAND_CTY_LOGGER_SUB_HEADER;
            commandPack[2] = COMMAND_CTY_LOGGER_ACT_GET_RUNNING_MIN_MAX;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * accessCode length is not checked here. A shorter array throws inside the try and yields
     * null, and a longer one contributes only its first two bytes.
     */
    public byte[] commandLoggerSynchronizeRunningFile(byte[] accessCode) {
        int commandPackLenInt = 5;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_LOGGER_HEADER;
            commandPack[1] = COMMAND_CTY_LOGGER_SUB_HEADER;
            commandPack[2] = COMMAND_CTY_LOGGER_ACT_SYNCHRONIZE_RUNNING_FILE;

            commandPack[3] = accessCode[0];
            commandPack[4] = accessCode[1];

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * Starts an upgrade transfer by sending the total size as a little-endian 32-bit integer. A
     * size of 1000 (0x3E8) goes out as E8 03 00 00 at offsets 3 to 6.
     */
    public byte[] commandStartTransferUpgradeFile(int size) {
        int commandPackLenInt = 7;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_DEVICE_RELATED;
            commandPack[1] = COMMAND_CTY_DEVICE_RELATED_SCTY_COLOR_DISPLAY_PRIVATE;
            commandPack[2] = COMMAND_CTY_DEVICE_RELATED_ACT_TRANSFER_UPGRADE_FILE_START;

            byte[] byteArray = new byte[4];
            ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
            byteBuf.order(ByteOrder.LITTLE_ENDIAN);

            byteBuf.putInt(size);

            System.arraycopy(byteArray, 0, commandPack, 3, 4);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * Each chunk frame is 11 + length bytes: the offset and length as little-endian integers at 3
     * and 7, then length bytes taken from the start of data. An offset of 4096 goes out as 00 10
     * 00 00, and a 512-byte chunk builds a 523-byte frame.
     */
    public byte[] commandTransferUpgradeFile(int offset, int length, byte[] data) {
        int commandPackLenInt = 11 + length;
        // A negative length makes this allocation throw outside the try. A data array shorter than
        // length makes the later copy throw inside it, which yields null.
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_DEVICE_RELATED;
            commandPack[1] = COMMAND_CTY_DEVICE_RELATED_SCTY_COLOR_DISPLAY_PRIVATE;
            commandPack[2] = COMMAND_CTY_DEVICE_RELATED_ACT_TRANSFER_UPGRADE_FILE;

            byte[] byteArray = new byte[4];
            ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
            byteBuf.order(ByteOrder.LITTLE_ENDIAN);
            byteBuf.putInt(offset);
            System.arraycopy(byteArray, 0, commandPack, 3, 4);

            // A fresh array and buffer are made so the length does not reuse the buffer whose
            // position already sits at 4 after writing the offset.
            byteArray = new byte[4];
            byteBuf = ByteBuffer.wrap(byteArray);
            byteBuf.order(ByteOrder.LITTLE_ENDIAN);
            byteBuf.putInt(length);
            System.arraycopy(byteArray, 0, commandPack, 7, 4);

            System.arraycopy(data, 0, commandPack, 11, length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * Ends the upgrade transfer with sys_type cut to one byte.
     */
    public byte[] commandTransferUpgradeFinished(int sys_type){
        int commandPackLenInt = 4;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_DEVICE_RELATED;
            commandPack[1] = COMMAND_CTY_DEVICE_RELATED_SCTY_COLOR_DISPLAY_PRIVATE;
            commandPack[2] = COMMAND_CTY_DEVICE_RELATED_ACT_TRANSFER_UPGRADE_FINISHED;

            commandPack[3] = (byte) sys_type;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * Builds a 3-byte frame: category 9, subcategory 8, action 4.
     */
    public byte[] commandGetColorDisplaySystemType(){
        int commandPackLenInt = 3;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_DEVICE_RELATED;
            commandPack[1] = COMMAND_CTY_DEVICE_RELATED_SCTY_COLOR_DISPLAY_PRIVATE;
            commandPack[2] = COMMAND_CTY_DEVICE_RELATED_ACT_GET_SYSTEM_TYPE;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * Builds a 3-byte frame: category 9, subcategory 8, action 5.
     */
    public byte[] commandReadUpgradeProgress(){
        int commandPackLenInt = 3;
        byte[] commandPack = new byte[commandPackLenInt];

        try {
            commandPack[0] = COMMAND_CTY_DEVICE_RELATED;
            commandPack[1] = COMMAND_CTY_DEVICE_RELATED_SCTY_COLOR_DISPLAY_PRIVATE;
            commandPack[2] = COMMAND_CTY_DEVICE_RELATED_ACT_READ_UPGRADE_PROGRESS;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * Builds a 3-byte frame with no payload and prints it to standard output.
     */
    public byte[] commandGetDeviceTime() {
        byte[] commandPack = new byte[3];
        try {

            commandPack[0] = COMMAND_CTY_SYS_INFO;
            commandPack[1] = COMMAND_CTY_SYS_INFO_SUB_NONE;
            commandPack[2] = COMMAND_CTY_SYS_INFO_ACT_GET_TIME;

            // For a Byte argument, %X prints a negative value as unsigned, so this line prints "1
            // FF 1".
            System.out.println(String.format("the set time bytes: %X %X %X ", commandPack[0], commandPack[1], commandPack[2]));

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * Builds an 11-byte frame: 3 header bytes plus the first 8 bytes of timeBytes. A shorter or
     * null array yields null, and extra bytes are ignored.
     */
    public byte[] commandSetDeviceTime(byte timeBytes[]) {
        byte[] commandPack = new byte[11];
        try {

            commandPack[0] = COMMAND_CTY_SYS_INFO;
            commandPack[1] = COMMAND_CTY_SYS_INFO_SUB_NONE;
            commandPack[2] = COMMAND_CTY_SYS_INFO_ACT_SET_TIME;
            System.arraycopy(timeBytes, 0, commandPack, 3,8);

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("commandSetDeviceAddress exception :" + e.getMessage());
            return null;
        }
        return commandPack;
    }

    /**
     * Builds a 5-byte frame from the first two bytes of AccessCode.
     */
    public byte[] commandLoggerCheckAccessCode(byte[] AccessCode) {
        byte[] commandPack = new byte[5];

        try {
            commandPack[0] = COMMAND_CTY_LOGGER_HEADER;
            commandPack[1] = COMMAND_CTY_LOGGER_SUB_HEADER;
            commandPack[2] = COMMAND_CTY_LOGGER_ACT_CHECK_ACCESS_CODE;
            commandPack[3] = AccessCode[0];
            commandPack[4] = AccessCode[1];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * The frame is fixed at 119 bytes, but getSize() decides how many struct bytes are copied. A
     * size above 116 makes the copy throw and yields null; a smaller one leaves trailing zero
     * bytes.
     */
    public byte[] commandSetServiceINFO(CSCOMM_SERVICE_COMPANY_INFO info){
        byte[] commandPack = new byte[119];
        try {

            commandPack[0] = COMMAND_CTY_SYS_INFO;
            commandPack[1] = COMMAND_CTY_SYS_INFO_SUB_NONE;
            commandPack[2] = COMMAND_CTY_SYS_INFO_ACT_SET_SERVICE_INFO;
            System.arraycopy(info.buildByteArray(), 0, commandPack, 3,info.getSize());

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * Builds a 3-byte system-info frame with action 30 and no payload.
     */
    public byte[] commandGetServiceINFO(){
        byte[] commandPack = new byte[3];
        try {

            commandPack[0] = COMMAND_CTY_SYS_INFO;
            commandPack[1] = COMMAND_CTY_SYS_INFO_SUB_NONE;
            commandPack[2] = COMMAND_CTY_SYS_INFO_ACT_GET_SERVICE_INFO;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return commandPack;
    }

    /**
     * Builds a 3-byte system-info frame with action 28 and no payload.
     */
    public byte[] commandGetDeviceInfo() {
        byte[] commandPack = new byte[3];
        try {
            commandPack[0] = COMMAND_CTY_SYS_INFO;
            commandPack[1] = COMMAND_CTY_SYS_INFO_SUB_NONE;
            commandPack[2] = COMMAND_CTY_SYS_INFO_ACT_GET_DEVICE_INFO;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 3-byte system-info frame with action 27 and no payload.
     */
    public byte[] commandGetDeviceAppID(){
        byte[] commandPack = new byte[3];
        try {
            commandPack[0] = COMMAND_CTY_SYS_INFO;
            commandPack[1] = COMMAND_CTY_SYS_INFO_SUB_NONE;
            commandPack[2] = COMMAND_CTY_SYS_INFO_ACT_GET_DEVICE_APP_ID;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 3-byte system-info frame with action 25 and no payload.
     */
    public byte[] commandGetStartPICID(){
        byte[] commandPack = new byte[3];
        try {
            commandPack[0] = COMMAND_CTY_SYS_INFO;
            commandPack[1] = COMMAND_CTY_SYS_INFO_SUB_NONE;
            commandPack[2] = COMMAND_CTY_SYS_INFO_ACT_GET_START_PIC_ID;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 3-byte system-info frame with action 31 and no payload.
     */
    public byte[] commandGetSersorVersion(){
        byte[] commandPack = new byte[3];
        try {
            commandPack[0] = COMMAND_CTY_SYS_INFO;
            commandPack[1] = COMMAND_CTY_SYS_INFO_SUB_NONE;
            commandPack[2] = COMMAND_CTY_SYS_INFO_ACT_GET_SENSOR_VERSION;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 3-byte system-info frame with action 32 and no payload.
     */
    public byte[] commandGetDeviceControl(){
        byte[] commandPack = new byte[3];
        try {
            commandPack[0] = COMMAND_CTY_SYS_INFO;
            commandPack[1] = COMMAND_CTY_SYS_INFO_SUB_NONE;
            commandPack[2] = COMMAND_CTY_SYS_INFO_ACT_GET_DEVICE_CONTROL;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Builds a 4-byte frame with the control byte as given at offset 3.
     */
    public byte[] commandSetDeviceControl(byte control){
        byte[] commandPack = new byte[4];
        try {
            commandPack[0] = COMMAND_CTY_SYS_INFO;
            commandPack[1] = COMMAND_CTY_SYS_INFO_SUB_NONE;
            commandPack[2] = COMMAND_CTY_SYS_INFO_ACT_SET_DEVICE_CONTROL;

            commandPack[3] = control;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return commandPack;
    }

    /**
     * Has no try/catch, like every builder from here to the end of the class. Under logger
     * subcategory 1 it builds exactly the same three bytes as commandGetS418LOGRecordNum.
     */
    public byte[] commandGetLogRecordNum(){
        byte[] commandPack = new byte[3];
        commandPack[0] = COMMAND_CTY_LOGGER_HEADER;
        commandPack[1] = COMMAND_CTY_LOGGER_SCTY_LOG;
        commandPack[2] = COMMAND_CTY_LOGGER_ACT_S418_GET_LOG_RECORDED_NUM;
        return commandPack;
    }
    /**
     * Builds a 3-byte frame: category 3, subcategory 1, action 2.
     */
    public byte[] commandGetS418LOGRecordNum(){
        byte[] commandPack = new byte[3];
        commandPack[0] = COMMAND_CTY_LOGGER_HEADER;
        commandPack[1] = COMMAND_CTY_LOGGER_SCTY_LOG;
        commandPack[2] = COMMAND_CTY_LOGGER_ACT_S418_GET_LOG_RECORDED_NUM;
        return commandPack;
    }
    /**
     * Builds a 3-byte frame: category 3, subcategory 1, action 3.
     */
    public byte[] commandGetS418LOGRecordStartEndTime(){
        byte[] commandPack = new byte[3];
        commandPack[0] = COMMAND_CTY_LOGGER_HEADER;
        commandPack[1] = COMMAND_CTY_LOGGER_SCTY_LOG;
        commandPack[2] = COMMAND_CTY_LOGGER_ACT_S418_GET_LOG_START_END_TIME;
        return commandPack;
    }
    /**
     * Builds a 7-byte frame with the start line as four bytes from CommConst.intToByteArray. Any
     * exception from that helper reaches the caller, since there is no catch here.
     */
    public byte[] commandSetS418LOGRecordStartLine(int startLine){
        byte[] commandPack = new byte[7];
        commandPack[0] = COMMAND_CTY_LOGGER_HEADER;
        commandPack[1] = COMMAND_CTY_LOGGER_SCTY_LOG;
        commandPack[2] = COMMAND_CTY_LOGGER_ACT_S418_SET_LOG_CONTINUALLY_START_LINE;
        byte[] settingBytes = CommConst.intToByteArray(startLine);
        System.arraycopy(settingBytes, 0, commandPack, 3, 4);
        return commandPack;
    }
    /**
     * Builds an 8-byte frame: a fixed byte 0x1 at offset 3, then the timestamp as four bytes at 4
     * to 7, under action 9 of logger subcategory 1.
     */
    public byte[] commandSetS418LogTimeStampCompesation(int timestamp){
        byte[] commandPack = new byte[8];
        commandPack[0] = COMMAND_CTY_LOGGER_HEADER;
        commandPack[1] = COMMAND_CTY_LOGGER_SCTY_LOG;
        commandPack[2] = COMMAND_CTY_LOGGER_ACT_S418_TIMESTAMP_COMPENSATION;

        commandPack[3] = (byte) 0x1;
        byte[] settingBytes = CommConst.intToByteArray(timestamp);
        System.arraycopy(settingBytes, 0, commandPack, 4, 4);
        return commandPack;
    }
    /**
     * Builds a 7-byte frame: the requested length as four bytes at offsets 3 to 6, under action 5.
     */
    public byte[] commandGetS418LOGContinually(int length){
        byte[] commandPack = new byte[7];
        commandPack[0] = COMMAND_CTY_LOGGER_HEADER;
        commandPack[1] = COMMAND_CTY_LOGGER_SCTY_LOG;
        commandPack[2] = COMMAND_CTY_LOGGER_ACT_S418_GET_LOG_CONTINUALLY;
        byte[] settingBytes = CommConst.intToByteArray(length);
        System.arraycopy(settingBytes, 0, commandPack, 3, 4);
        return commandPack;
    }
    /**
     * Builds an 11-byte frame: the start time at offsets 3 to 6 and the stop time at 7 to 10, each
     * converted by CommConst.intToByteArray.
     */
    public byte[] commandGetS418TimePosition(int startTime, int stopTime){
        byte[] commandPack = new byte[11];
        commandPack[0] = COMMAND_CTY_LOGGER_HEADER;
        commandPack[1] = COMMAND_CTY_LOGGER_SCTY_LOG;
        commandPack[2] = COMMAND_CTY_LOGGER_ACT_S418_TIME_POSITION;

        byte[] settingBytes = CommConst.intToByteArray(startTime);
        System.arraycopy(settingBytes, 0, commandPack, 3, 4);
        settingBytes = CommConst.intToByteArray(stopTime);
        System.arraycopy(settingBytes, 0, commandPack, 7, 4);
        return commandPack;
    }
    /**
     * Sent under category 9, subcategory 3 with action 9, not under the logger category.
     */
    public byte[] commandGetS418FlowUnit(){
        byte[] commandPack = new byte[3];
        commandPack[0] = COMMAND_CTY_DEVICE_RELATED;
        commandPack[1] = COMMAND_SCTY_DEV_RELATED_VA_PRIVATE;
        commandPack[2] = COMMAND_CTY_LOGGER_ACT_S418__GET_FLOW_UNIT;
        return commandPack;
    }
    /**
     * Builds a 3-byte frame: category 9, subcategory 3, action 103.
     */
    public byte[] commandGetS418ConsumptionUnit(){
        byte[] commandPack = new byte[3];
        commandPack[0] = COMMAND_CTY_DEVICE_RELATED;
        commandPack[1] = COMMAND_SCTY_DEV_RELATED_VA_PRIVATE;
        commandPack[2] = COMMAND_CTY_LOGGER_ACT_S418__GET_CONSUMPTION_UNIT;
        return commandPack;
    }
    /**
     * Builds a 3-byte frame: category 9, subcategory 3, action 11.
     */
    public byte[] commandGetS418PressureUnit(){
        byte[] commandPack = new byte[3];
        commandPack[0] = COMMAND_CTY_DEVICE_RELATED;
        commandPack[1] = COMMAND_SCTY_DEV_RELATED_VA_PRIVATE;
        commandPack[2] = COMMAND_CTY_LOGGER_ACT_S418__GET_PRESSURE_UNIT;
        return commandPack;
    }
    /**
     * Builds a 3-byte frame: category 9, subcategory 3, action 105.
     */
    public byte[] commandGetS418TemperatureUnit(){
        byte[] commandPack = new byte[3];
        commandPack[0] = COMMAND_CTY_DEVICE_RELATED;
        commandPack[1] = COMMAND_SCTY_DEV_RELATED_VA_PRIVATE;
        commandPack[2] = COMMAND_CTY_LOGGER_ACT_S418__GET_TEMPERATURE_UNIT;
        return commandPack;
    }
    /**
     * The action byte is 0xA0, stored as -96 because of the cast, under category 9, subcategory 3.
     */
    public byte[] commandGetS418GasDensity(){
        byte[] commandPack = new byte[3];
        commandPack[0] = COMMAND_CTY_DEVICE_RELATED;
        commandPack[1] = COMMAND_SCTY_DEV_RELATED_VA_PRIVATE;
        commandPack[2] = COMMAND_CTY_LOGGER_ACT_GET_GAS_DENSITY;
        return commandPack;
    }

}
