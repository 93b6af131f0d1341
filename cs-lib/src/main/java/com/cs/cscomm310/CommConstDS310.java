/*
 * Holds fixed sizes, status and control codes and device IDs for talking to a DS310 logger. It
 * also converts the logger's real-time clock between BCD bytes, split date and time fields, a
 * millisecond count, and Calendar or Timestamp values. RTCTimeToLong and RTCLongToTime convert in
 * opposite directions. putRTCTime and getRTCTime write and read the same 8-byte layout. Many
 * fields are non-final statics, including loggerStatus, loggerSettings and isDeleteLoggerFile, so
 * one value is shared by every caller in the process.
 */
package com.cs.cscomm310;

import com.cs.cscomm.structs.CSCOMM_LOGGER_SETTING_DS310;
import com.cs.cscomm.structs.CSCOMM_LOGGER_STATUS;

import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.Calendar;


public class CommConstDS310 {
	
    /**
     * Byte lengths of protocol and CSD-file fields; nothing in this class reads them.
     */
    public final static int CS_PROTOCOL_OVERHEAD_LENGTH    = 5;
    public final static int ONE_CHANNEL_LENGTH      	   = 204;
    public final static int ONE_PAGESETTING_LENGTH	   	   = 5;
    public final static int ETHERNETSETTING_LENGTH		   = 27;
    public final static int MBDRIVERSETTING_LENGTH		   =22;
    public final static int ONE_MEASUREMENT_VALUE_LENGTH   = 7;
    public final static int CSD_FILE_HEADER_INFO_LENGTH	   = 34;
	public final static int CSD_FILE_PROTOCOL_HEADER_LENGTH = 3552;
	public final static int CSD_FILE_ONE_CHANNEL_HEADER_LENGTH = 918;
	public final static int CSD_FILE_ONE_VALUE_LENGTH = 8;
	public final static int CSD_FILE_ONE_ID_LENGTH = 4;
	public final static int DS310_MAX_CHANNEL_PER_DEVICE = 254;

	//ch:最初寻找模块的时间，eng:initial time to get module
	public static final int CS_BUS310_AUTO_DISCOVER_TIMEOUT = 200;

	/**
	 * ch:logger相关定义
	 * eng:logger definition
	 */

	// ch:Log器设置固定大小
	// eng:size of Logger Setting
	public static final int LOGGER_SETTING_DS310_SIZE			= 307;
	
	// ch:Log文件信息大小
	// eng:size of Logger file information
	public static final int LOGGER_FILE_INFO_SIZE				= 161;
	public static final int LOGGER_FILE_NAME_BYTE_SIZE			= 12; //ch:文件名长度 eng:file name size
	public static final int LOGGER_FILE_DESCRIPTION_BYTE_SIZE	= 128;//ch:文件描述长度 eng:file description size
	public static final int LOGGER_RUNNING_INFO_SIZE			= 40; //ch:Log:运行状态信息长度 eng:Log running state information
	
	// ch:每次从Log器读取的长度
	// eng:Each time read from Logger length
	public static int LOGGER_READ_ONETIME_SIZE = 32 * 1024;	
	public static final int SPEED_USB = 200;
	
	// ch:标记删除Log文件状态
	// eng:Mark Delete Log File Status
	public static boolean isDeleteLoggerFile = false;
	
	/**
	 * These codes are not final, and checkLoggerStatus returns their current values, so
	 * reassigning one changes what that method reports.
	 */
	public static int LOG_STATUS_RUN				= 1;	//ch:Log运行正常 		eng:Log run a normal state
	public static int LOG_STATUS_WAIT				= 2;	//ch:Log处于煽波状态  eng:Wait State Of Log
	public static int LOG_STATUS_STOP				= 3;	//ch:Log停止正常 		eng:Log normal stop
	public static int LOG_STATUS_ERROR				= 4;	//ch:Log出现错误停止  eng:Log stop;an error ocurr
	public static int LOG_STATUS_STOP_CYCLE			= 5;	//ch:Log停止正常，且为循环覆盖模式 eng:Log stop normally,and is cyclic overwrite mode
	public static int LOG_STATUS_RUN_CYCLE			= 6;	//ch:Log运行正常，且为循环覆盖模式 eng:Log run normally,and is cyclic overwrite mode
	
	/**
	 * Returned by checkLoggerStatus when the status fetch flag is false.
	 */
	public static int GET_LOGGER_STATUS_FAIL		= -1;
	
	//ch:掉电停止状态 eng:power loss stop status
	public static int LOG_STATUS_STOP_POWERLOSS			= 64;
	
	// ch:保存Log状态
	// eng:Save Log Status
	public static CSCOMM_LOGGER_STATUS loggerStatus = new CSCOMM_LOGGER_STATUS();
	
	// ch:立即启动
	// eng:Start immediately
	public static int LOG_CONTROL_LOG_START_IMMEDIATELY			= 1;
	// ch:按报警时间
	// eng:Start at alarm time
	public static int LOG_CONTROL_LOG_START_ALARM_TIME			= 2;
	
	/**
	 * Selector values run 0 to 6 and then 8; 7 is not defined here.
	 */
	public static byte LOG_CONTROL_LOG_SETTINGS_ALL				= 0;
	public static byte LOG_CONTROL_LOG_SETTINGS_DESP			= 1;
	public static byte LOG_CONTROL_LOG_SETTINGS_NUM_CH			= 2;
	public static byte LOG_CONTROL_LOG_SETTINGS_RATE			= 3;
	public static byte LOG_CONTROL_LOG_SETTINGS_MODE			= 4;
	public static byte LOG_CONTROL_LOG_SETTINGS_ALARM_TIME		= 5;
	public static byte LOG_CONTROL_LOG_SETTINGS_CH_ARRAY		= 6;
	public static byte LOG_CONTROL_LOG_SETTINGS_CH_CONDITION	= 8;
	
	public static int LOG_STOP_TASK_ID_USB		= 2;
	public static int LOG_STOP_TASK_ID_485		= 3;
	public static int LOG_STOP_TASK_ID_KB		= 8;
	/**
	 * 0x10 is 16. LOG_STOP_TASK_ID copies this value once, when the class initializes, so later
	 * reassignments here do not reach it.
	 */
	public static int LOG_STOP_TASK_ID_ETHERNET = 0x10;
	//ch:总线类型按以太网处理   eng:the bus type is treated as Ethernet
	public static int LOG_STOP_TASK_ID			= LOG_STOP_TASK_ID_ETHERNET;
	
	public static byte LOG_STOP_REASON_LOG_STOP_CMD 	= 0x08;

	

	//ch:参数设置
	//eng:Parameter setting
	public static int LEN_LOG_DESP			= 128;	
	
	/**
	 * The count of 100 is separate from FINAL_MAX_CHANNEL and DS310_MAX_CHANNEL_PER_DEVICE, which
	 * are both 254.
	 */
	public static int MAX_CHANNEL 			= 100;
	public static int FINAL_MAX_CHANNEL		= 254;
	/**
	 * A single shared settings instance, created when the class loads.
	 */
	public static CSCOMM_LOGGER_SETTING_DS310 loggerSettings = new CSCOMM_LOGGER_SETTING_DS310();
	
	public static int DP5XX_VIRTUAL_CHANNEL_START_INDEX    = 33;
	
	//ch:定义设备ID
	//eng:Define device ID
	public static int DP500_DEVICE_ID = 0x1080;
	public static int DP520_DEVICE_ID = 0x1082;

	public static int DS300_DEVICE_ID = 0x0004;
    
	//ch:S331设备ID定义
	//eng:definition of S331 device ID
	public static int S331_DEVICE_ID = 0x1065;
	
	//ch:S551定义
	//eng:definition of S551 device ID
	public static int S551_DEVICE_ID = 0x1066;
    public static int S551_P6_DEVICE_ID = 0x1067;
	//ch:定义Log器类型
	//eng:Define Log device type
	public static String PROTOCOL_TYPE_LOG = "LOG";
	/**
	 * The array is public and not final, so both its contents and the reference can be changed by
	 * callers.
	 */
	public static String[] PROTOCOL_TYPE_LGS = { "SCR", "LGS" };
	//ch:将10进制转换为BCD码
	//eng:Converting Base 10 to BCD Code
	public static byte ConvertToBCD(byte oct){
		// Packs two decimal digits into one byte: 45 gives 4*16+5 = 69 = 0x45. Only inputs 0 to 99
		// yield two valid digits.
		return (byte) (oct / 10 * 16 + oct % 10);
	}
	
	//ch:将BCD码转换为10进制
	//eng:Converting BCD Code to Base 10
	public static byte ConvertFromBCD(byte bcd){
		// Reverses ConvertToBCD: 0x45 (69) gives 4*10+5 = 45.
		return (byte) (bcd / 16 * 10 + bcd % 16);
	}
	
	private static class TIME{
		public byte Sec;
		public byte Min;
		public byte Hour;
	}
	
	private static class DATE{
		public byte Day;
		public byte DayOfWeek;
		public byte Month;
		/**
		 * Holds a full year such as 2024 when filled by getRTCTime or CalendarToRTCTime.
		 * RTCTimeToLong reads only the last two digits.
		 */
		public int  Year;
	}
	
	private static class RTCTIME{
		public TIME Time= new TIME();
		public DATE Date=new DATE();
	}	

	/**
	 * A year is counted as 365 days here; the two conversions below add or remove leap days
	 * separately.
	 */
	private static long SECONDS_PER_YEAR	= (365 * 24 * 3600);
	private static long SECONDS_PER_DAY	= (24 * 3600);
	private static int SECONDS_PER_HOUR	= (3600);
	private static int SECONDS_PER_MINUTE	= (60);
    /**
     * Days before each month in a non-leap year, indexed by month minus 1.
     */
    private static int[] Rtc_Days_So_Far = {0,31,59,90,120,151,181,212,243,273,304,334};	
    private static long[] Rtc_SecondsInMonth1={(3600*24*31),(3600*24*28),(3600*24*31),(3600*24*30),(3600*24*31),
    									      (3600*24*30),(3600*24*31),(3600*24*31),(3600*24*30),(3600*24*31),
    									      (3600*24*30),(3600*24*31)};
    /**
     * Same as the table above except February has 29 days; RTCLongToTime picks this table when the
     * two-digit year is divisible by 4.
     */
    private static long[] Rtc_SecondsInMonth2={(3600*24*31),(3600*24*29),(3600*24*31),(3600*24*30),(3600*24*31),
		                                       (3600*24*30),(3600*24*31),(3600*24*31),(3600*24*30),(3600*24*31),
		                                       (3600*24*30),(3600*24*31)};	

	/**
	 * Counts milliseconds since 1970 from the fields as given, without any time zone. Two-digit
	 * years 70 to 99 map to 1970 to 1999, and 00 to 69 map to 2000 to 2069. Month must be 1 to 12
	 * because it indexes Rtc_Days_So_Far.
	 */
	public static long RTCTimeToLong(RTCTIME RtcTime)
	{
		byte BinYear;
		int YearDif;
		long Clock;
		int CompensationDay;

		BinYear = (byte) (RtcTime.Date.Year % 100);

		if(BinYear<70)
			YearDif=BinYear+30;
		else
			YearDif=BinYear-70;

		//converting RTC time to unix time
		Clock= (long)YearDif * SECONDS_PER_YEAR;
		Clock+= Rtc_Days_So_Far[RtcTime.Date.Month-1] * SECONDS_PER_DAY;
		Clock+= (RtcTime.Date.Day-1) * SECONDS_PER_DAY;
		Clock+= RtcTime.Time.Hour * SECONDS_PER_HOUR;
		Clock+= RtcTime.Time.Min * SECONDS_PER_MINUTE;
		Clock+= RtcTime.Time.Sec;

		// Leap days before this year, counting this year's leap day. For 2024, YearDif is 54, so
		// (124/4)-17 = 14. The check below drops this year's own leap day when the month is
		// January or February, leaving 13.
		CompensationDay = ((YearDif + 70)/4) - 17;

		if(((RtcTime.Date.Year%4)==0)&&(RtcTime.Date.Month < 3))
			CompensationDay = CompensationDay - 1;

		Clock+= CompensationDay *SECONDS_PER_DAY;

		Clock*=1000;

		return Clock;
	}


	//ch:将long走时实现rtc时间的转换
	//eng:implementation of conversion of the long travel time to rtc time
	public static void RTCLongToTime(Calendar time,long Clock)
	{
		RTCTIME RtcTime=new RTCTIME();
		int Count;
		int CompensationDay;
		int intYear,intMonth,intDay,intHour,intMin;
		long intSec;

		Clock/=1000;

		Count = (int) (Clock / SECONDS_PER_YEAR);
		CompensationDay = (Count + 1) / 4;

		Clock -= CompensationDay * SECONDS_PER_DAY;

		intYear = (int) (Clock / SECONDS_PER_YEAR);
		intYear += 70;
		intYear %= 100;
		Clock %= SECONDS_PER_YEAR;

		// Walks at most 11 months. If the remaining seconds never fall below a month's length,
		// Count ends at 11, which means December.
		for (Count = 0; Count < 11; Count++) {
			if (intYear % 4 == 0) {
				if (Clock < Rtc_SecondsInMonth2[Count]) {
					break;
				} else {
					Clock -= Rtc_SecondsInMonth2[Count];
				}
			}

			else {
				if (Clock < Rtc_SecondsInMonth1[Count]) {

					break;
				} else {
					Clock -= Rtc_SecondsInMonth1[Count];
				}
			}

		}

		intMonth = Count + 1;

		intDay = (int) (((Clock) / SECONDS_PER_DAY) + 1);
		Clock %= SECONDS_PER_DAY;
		intHour = (int) (Clock / SECONDS_PER_HOUR);
		Clock %= SECONDS_PER_HOUR;
		intMin = (int) (Clock / SECONDS_PER_MINUTE);
		Clock %= SECONDS_PER_MINUTE;
		intSec = Clock;
		if (intYear % 4 == 0 && intMonth == 12 && (intDay + CompensationDay) >= 31)
			intDay++;

		RtcTime.Date.Year=(byte) intYear;
		RtcTime.Date.Month=(byte) intMonth;
		RtcTime.Date.Day=(byte) intDay;

		RtcTime.Time.Hour=(byte) intHour;
		RtcTime.Time.Min=(byte) intMin;
		RtcTime.Time.Sec= (byte) intSec;
		// Adds 2000 to the two-digit year, so results always fall in 2000 to 2099. The month is
		// reduced by 1 because Calendar months start at 0.
		time.set(RtcTime.Date.Year+2000, RtcTime.Date.Month-1, RtcTime.Date.Day, RtcTime.Time.Hour, RtcTime.Time.Min, RtcTime.Time.Sec);
		time.set(Calendar.MILLISECOND, 0);
	}
	
	
	//ch:将RTCTime类转换为缓存的原始数据
	//eng:converting RTCTime Class to raw data of caching
	private void putRTCTime(RTCTIME rtcTime,ByteBuffer byteBuf) {
		byteBuf.put(ConvertToBCD(rtcTime.Time.Sec));
		byteBuf.put(ConvertToBCD(rtcTime.Time.Min));
		byteBuf.put(ConvertToBCD(rtcTime.Time.Hour));
		
		byteBuf.put(ConvertToBCD(rtcTime.Date.Day));
		byteBuf.put(ConvertToBCD(rtcTime.Date.DayOfWeek));
		byteBuf.put(ConvertToBCD(rtcTime.Date.Month));
		byteBuf.put(ConvertToBCD((byte) (rtcTime.Date.Year % 100)));
		byteBuf.put(ConvertToBCD((byte) (rtcTime.Date.Year / 100)));
	}
	
	//ch:将缓存的原始数据转换为RTCTime类
	//eng:converting raw data of caching to RTCTime type
	private void getRTCTime(RTCTIME rtcTime,ByteBuffer byteBuf){
		rtcTime.Time.Sec = ConvertFromBCD(byteBuf.get());
		rtcTime.Time.Min = ConvertFromBCD(byteBuf.get());
		rtcTime.Time.Hour = ConvertFromBCD(byteBuf.get());
		
		rtcTime.Date.Day = ConvertFromBCD(byteBuf.get());
		rtcTime.Date.DayOfWeek = ConvertFromBCD(byteBuf.get());
		rtcTime.Date.Month = ConvertFromBCD(byteBuf.get());
		rtcTime.Date.Year = ConvertFromBCD(byteBuf.get()) + ConvertFromBCD(byteBuf.get()) * 100;
	}
	
	//ch:将Logger时间转
	//eng:convert Logger to timestamp
	public static Timestamp convertTime(RTCTIME rtcTime){
		Calendar time = Calendar.getInstance();
		time.set(rtcTime.Date.Year, rtcTime.Date.Month - 1, rtcTime.Date.Day, rtcTime.Time.Hour, rtcTime.Time.Min, rtcTime.Time.Sec);
		Timestamp timestamp = new Timestamp(time.getTimeInMillis());
		return timestamp;
	}
	
	/**
	 * DayOfWeek takes Calendar's numbering, where 1 is Sunday and 7 is Saturday.
	 */
	public static RTCTIME CalendarToRTCTime(Calendar time){
		RTCTIME rtc=new RTCTIME();
		rtc.Date.Day=(byte)time.get(Calendar.DAY_OF_MONTH);
		rtc.Date.DayOfWeek=(byte)time.get(Calendar.DAY_OF_WEEK);
		//ch:注意注意,Calendar的月份是从0到11 eng:Note: the month of calendar is from 0 to 11
		rtc.Date.Month=(byte)(time.get(Calendar.MONTH)+1);
		rtc.Date.Year=(short)time.get(Calendar.YEAR);
		rtc.Time.Hour=(byte)time.get(Calendar.HOUR_OF_DAY);
		rtc.Time.Min=(byte)time.get(Calendar.MINUTE);
		rtc.Time.Sec=(byte)time.get(Calendar.SECOND);
		return rtc;
	}
	
	//ch:校验Logger是否正常运行
	//eng:check to run normally
	public static int checkLoggerStatus(CSCOMM_LOGGER_STATUS loggerStatus){
		if(!loggerStatus.GET_LOGGER_STATUS_SUC)
			return GET_LOGGER_STATUS_FAIL;
		if(loggerStatus.LOG_STATE_RUN && loggerStatus.LOG_MEM_CYCLE)
			return LOG_STATUS_RUN_CYCLE;
		if(loggerStatus.LOG_STATE_RUN)
			return LOG_STATUS_RUN;
		else if(loggerStatus.LOG_STATE_WAIT)
			return LOG_STATUS_WAIT;
		else{
			// Any stop cause, including power loss, yields a stop or stop-cycle code, so
			// LOG_STATUS_STOP_POWERLOSS is never returned. Stopped with no cause flag set yields
			// LOG_STATUS_ERROR.
			if(loggerStatus.LOG_STOP_BAT_LOW || loggerStatus.LOG_STOP_CMD || 
					loggerStatus.LOG_STOP_ERROR || loggerStatus.LOG_STOP_MEMORY||
					loggerStatus.LOG_STOP_POWERLOSS){
				if(loggerStatus.LOG_MEM_CYCLE)
					return LOG_STATUS_STOP_CYCLE;
				else
					return LOG_STATUS_STOP;
			}else
				return LOG_STATUS_ERROR;
		}
	}

}
