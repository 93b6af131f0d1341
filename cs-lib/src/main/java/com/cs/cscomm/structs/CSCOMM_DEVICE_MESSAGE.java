/*
 * Collects the negative return codes a device reports and the logger status numbers as static int
 * values. Codes -254 to -252 are command errors, and -245 to -242 cover channel, interface and
 * sensor ID mismatches. Codes -235 to -216 are logger conditions, with write protection and busy
 * among them, and -205 to -198 are file system errors.
 */
package com.cs.cscomm.structs;

public class CSCOMM_DEVICE_MESSAGE {
	
	/**
	 * These fields are not final, so any code can reassign them, and every comparison reads the
	 * current value.
	 */
	public static int RC_INVALID_CMD                   = -254;
	public static int RC_NOT_SUPPORT_CMD               = -253;
	public static int RC_CMD_FAIL                      = -252;
	public static int RC_INVALID_CH_NUM                = -245;
	public static int RC_INVALID_INTERFACE_NUM         = -244;
	public static int RC_INVALID_INTERFACE_CH_NUM      = -243;
	public static int RC_SENSOR_DEVICE_ID_NOT_MATCH    = -242;
	public static int RC_LOG_RUNNING                   = -235;
	public static int RC_LOG_INVALID_PROTOCOL_HEADER_INDEX = -234;
	public static int RC_LOG_NO_DATA                   = -233;
	public static int RC_LOG_COMM_OUT_OF_SYN           = -232;
	public static int RC_LOG_MEM_LOW                   = -231;
	public static int RC_LOG_MEM_ERR                   = -230;
	public static int RC_LOG_CACHE_MEM_ERR             = -229;
	public static int RC_LOG_NO_VALID_SETTING          = -228;
	public static int RC_LOG_NOT_START                 = -227;
	public static int RC_LOG_DATA_OVERWRITE            = -226;
	public static int RC_INVALID_ALARM_INDEX		   = -225;
	public static int RC_LOG_DATA_TIMESTAMP_NOT_READ   = -224;
	public static int RC_LOG_DELETING                  = -221;
	public static int RC_LOG_INVALID_SEGMENT_INDEX     = -220;

	public static int RC_WRITE_PROTECTED               = -219;

	public static int RC_BUSY                          = -218;
	public static int RC_LOG_INVALID_TIME_START        = -216;
	public static int RC_FS_ERR                    = -205;
	public static int RC_FS_LOW_MEMORY                 = -204;
	public static int RC_FS_TOO_MANY_FILE              = -203;
	public static int RC_FS_NOT_EXIST                  = -202;
	public static int RC_FS_NOT_OPEN                   = -201;
	public static int RC_FS_TRANSFER_NOT_SYN           = -200;
	public static int RC_FS_MEM_ERR                    = -199;
	public static int RC_FS_DATA_OUT_RANGE             = -198;

	

	
	/**
	 * Logger states run from 0 to 4 and are never negative, so they cannot be mistaken for the
	 * return codes above.
	 */
	public static int LOGGER_STATUS_STOP      = 0;
	public static int LOGGER_STATUS_WAITING   = 1;
	public static int LOGGER_STATUS_RUNNING   = 2;
	public static int LOGGER_STATUS_DELETING  = 3;
	public static int LOGGER_STATUS_ERROR     = 4;
	
	
}
