package com.cs.cscomm;

import com.cs.cscomm.structs.CSCOMM_ALARM_SETTINGS;
import com.cs.cscomm.structs.CSCOMM_COMM_CHANNEL_INFO;
import com.cs.cscomm.structs.CSCOMM_MEASUREMENT_VALUE;
import com.cs.cscomm.structs.CSCOMM_VALUE_DISPLAY_FORMAT;
import com.cs.device.Device;
import com.cs.license.LicenseConst;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each method builds a command whose first bytes pick a command group and subcommand, sends it
 * with sendCommand into a 512-byte response buffer, and turns any exception into a logged message
 * with -255 or null.
 */
public abstract class CSComm {
	private Logger logger = LicenseConst.getLogger();
	
	/**
	 * send command to get how many alarm supported
	 * @param dev
	 * @return
	 */
	public int getNumberOfAlarm(Device dev){
		byte[] response = new byte[512];
		byte[] command = new byte[3];
		
		try {
			command[0] = 83;
			command[1] = 65;
			command[2] = 0;

			int reply = this.sendCommand(dev, command, response);
			if (reply <= 0) {
				return reply;
			}
			
			// A positive reply returns the first response byte as an int; zero or a negative reply
			// is passed through unchanged, and -255 means an exception occurred.
			return CommConst.byteToInt(response[0]);
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/getNumberOfAlarm Exception: " + e.getMessage());
		}
		
		return -255;
	}
	
	/**
	 * send command to set alarm
	 * @param dev
	 * @return
	 */
	public int setAlarmSetting(Device dev, CSCOMM_ALARM_SETTINGS settings){
		int commandSize = 3 + settings.getSize();
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 83;
			command[1] = 65;
			command[2] = 1;
			
			byte[] settingBytes = settings.buildByteArray();
			// Setting bytes follow the 3-byte header; getSize() must match the length of
			// buildByteArray() or the copy fails.
			for (int i = 3; i < commandSize; i++) {
				command[i] = settingBytes[i - 3];
			}
			
			int reply = this.sendCommand(dev, command, response);
			return reply;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/setAlarmSetting Exception: " + e.getMessage());
		}
		
		return -255;
	}
	
	/**
	 * send command to get alarm
	 * @param dev
	 * @return
	 */
	public CSCOMM_ALARM_SETTINGS getAlarmSetting(Device dev){
		int commandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 83;
			command[1] = 65;
			command[2] = 2;
			
			int reply = this.sendCommand(dev, command, response);
			if (reply <= 0) {
				return null;
			}
			
			CSCOMM_ALARM_SETTINGS alarmSettings = new CSCOMM_ALARM_SETTINGS();
			// A parse failure returns null, the same as a failed send.
			if(! alarmSettings.parseByteArray(response)){
				return null;
			}
			return alarmSettings;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/getAlarmSetting Exception: " + e.getMessage());
		}
		
		return null;
	}

	
	/**
	 * @param dev
	 * @param settings 
	 * @return
	 */
	public int setCommunicationChannelInfo(Device dev, CSCOMM_COMM_CHANNEL_INFO settings){
		int commandSize = 3 + settings.getSize();
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 83;
			command[1] = 83;
			command[2] = 2;

			byte[] settingBytes = settings.buildByteArray();
			// Same layout as setAlarmSetting: 3 header bytes, then the settings as built.
			for (int i = 3; i < commandSize; i++) {
				command[i] = settingBytes[i - 3];
			}
			
			int reply = this.sendCommand(dev, command, response);
			return reply;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/setCommunicationInfo Exception: " + e.getMessage());
		}
		
		return -255;
	}
	
	/**
	 * @param dev
	 * @param commChannelNumber from 1~5 is valid
	 * @return
	 */
	public CSCOMM_COMM_CHANNEL_INFO getCommunicationChannelInfo(Device dev, int commChannelNumber){
		int commandSize = 4;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 83;
			command[1] = 83;
			command[2] = 3;
			// Channel numbers 1 to 5 are valid, and only the low byte of the int is sent.
			command[3] = (byte) commChannelNumber;
			
			int reply = this.sendCommand(dev, command, response);
			if (reply <= 0) {
				return null;
			}
			
			CSCOMM_COMM_CHANNEL_INFO settings = new CSCOMM_COMM_CHANNEL_INFO();
			// The channel number is set before parsing so the parsed object carries the channel
			// that was requested.
			settings.CommChannelNumber = (byte) commChannelNumber;
			if (! settings.parseByteArray(response)){
				return null;
			}
			return settings;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/getCommunicationChannelInfo Exception: " + e.getMessage());
		}
		
		return null;
	}

	
	/**
	 * @param dev
	 * @param channelNumber
	 * @return
	 */
	public String getChannelDescription(Device dev, int channelNumber){
		int commandSize = 4;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 88;
			command[1] = 67;
			command[2] = 0;
			command[3] = (byte)channelNumber;
			
			int reply = this.sendCommand(dev, command, response);
			if (reply <= 0) {
				return null;
			}
			// reply counts the trailing zero byte, so only reply - 1 characters are kept; a reply
			// of 1 gives an empty string.
			String description = String.valueOf(CommConst.byteArrayToCharArray(response), 0, reply - 1); // -1 去除字符串的结尾零字符。
			return description;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/getChannelDescription Exception: " + e.getMessage());
		}
		
		return null;
	}
	
	/**
	 * @param dev
	 * @param channelNumber
	 * @param description
	 * @return
	 */
	public int setChannelDescription(Device dev, int channelNumber, String description){
		// Descriptions longer than 50 characters are cut to 50 before the command is sized.
		if (description.length() > 50) {
			description = description.substring(0, 50);
		}
		
		// The command is sized by character count, but the copy below uses the byte count of
		// getBytes(), so characters that encode to several bytes break the copy.
		int commandSize = 4 + description.length();
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		byte[] descriptionBytes = description.getBytes();
		
		try {
			command[0] = 88;
			command[1] = 67;
			command[2] = 1;
			command[3] = (byte) channelNumber;
			
			for (int i = 0; i < descriptionBytes.length; i++) {
				command[4 + i] = descriptionBytes[i];
			}
			
			int reply = this.sendCommand(dev, command, response);
			return reply;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/setChannelDescription Exception: " + e.getMessage());
		}
		
		return -255;
	}
	
	
	/**
	 * @param dev
	 * @param logicalChNumber
	 * @return the communication channel number( first element) and internal measurement channel number(second element)
	 */
	public byte[] getCommAndInternalMeasurementChOfLogicalMeasurementCh(Device dev, int logicalChNumber){
		int commandSize = 4;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		int COMM_CH_NUM = 0;
		int INTERNAL_MEA_CH_NUM = 1;
		byte[] resultArray = new byte[2];
		
		try {
			command[0] = 88;
			command[1] = 67;
			command[2] = 2;
			command[3] = (byte) logicalChNumber;

			int reply = this.sendCommand(dev, command, response);
			if (reply <= 0) {
				return null;
			}
			
			// The first response byte is the communication channel and the second is the internal
			// measurement channel.
			resultArray[COMM_CH_NUM] = response[0];
			resultArray[INTERNAL_MEA_CH_NUM] = response[1];
			return resultArray;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/getCommAndInternalMeasurementChOfLogicalMeasurementCh Exception: " + e.getMessage());
		}
		
		return null;
	}
	

	
	public CSCOMM_MEASUREMENT_VALUE getStructMeasurementValue(Device dev, int channelNumber){
		int commandSize = 4;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 88;
			command[1] = 67;
			command[2] = 4;
			command[3] = (byte) channelNumber;
			
			int reply = this.sendCommand(dev, command, response);
			if (reply <= 0) {
				return null;
			}
			
			CSCOMM_MEASUREMENT_VALUE structValue = new CSCOMM_MEASUREMENT_VALUE();
			if (! structValue.parseByteArray(response)){
				return null;
			}
			
			return structValue;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/getStructMeasurementValue Exception: " + e.getMessage());
		}
		
		return null;
	}
	
	
	/**
	 * @param dev
	 * @param channelNumber
	 * @param settings
	 * @return
	 */
	public int setValueDisplayFormat(Device dev, byte channelNumber, CSCOMM_VALUE_DISPLAY_FORMAT settings){
		int commandSize = 4 + settings.getSize();
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 86;
			command[1] = 68;
			command[2] = 0;
			command[3] = channelNumber;
			
			// the settings follow the channel number byte
			byte[] settingBytes = settings.buildByteArray();
			// Here the header is 4 bytes because the channel number comes before the settings.
			for (int i = 4; i < commandSize; i++) {
				command[i] = settingBytes[i - 4];
			}
			
			int reply = this.sendCommand(dev, command, response);
			return reply;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/setValueDisplayFormat Exception: " + e.getMessage());
		}
		
		return -255;
	}
	
	/**
	 * @param dev
	 * @param channelNumber
	 * @return
	 */
	public CSCOMM_VALUE_DISPLAY_FORMAT getValueDisplayFormat(Device dev, byte channelNumber){
		int commandSize = 4;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 86;
			command[1] = 68;
			command[2] = 1;
			command[3] = channelNumber;
			
			int reply = this.sendCommand(dev, command, response);
			if (reply <= 0) {
				return null;
			}
			
			CSCOMM_VALUE_DISPLAY_FORMAT settings = new CSCOMM_VALUE_DISPLAY_FORMAT();
			if (! settings.parseByteArray(response)){
				return null;
			}
			
			return settings;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/getValueDisplayFormat Exception: " + e.getMessage());
		}
		
		return null;
	}
	
	
	/**
	 * @param dev
	 * @param actionIndex from 1 to 7( 0 will respond error)
	 * @param actionBlocking  true or false
	 * @return
	 */
	public int setActionBlocking(Device dev, int actionIndex, boolean actionBlocking){
		int commandSize = 6;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 83;
			command[1] = 66;
			command[2] = 0;
			// The index takes two bytes in the order intToByteArray returns its first two
			// elements; the device rejects index 0.
			command[3] = CommConst.intToByteArray(actionIndex)[0];
			command[4] = CommConst.intToByteArray(actionIndex)[1];
			if(actionBlocking){
				command[5] = 0x01;
			} else{
				command[5] = 0x00;
			}
			
			
			int reply = this.sendCommand(dev, command, response);
			return reply;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/setActionBlocking Exception: " + e.getMessage());
		}
		
		return -255;
	}
	
	
	/**
	 * @param dev
	 * @param channelNo The number of the channel.
	 * @param unit The unit of the channel as string with maximum 10 characters. 
	 * There must be a zero (0x00) terminator at the end of the string.
	 * @return
	 */
	public int setChannelCustomUnit(Device dev, int channelNo, String unit){
		int unitLength = 10;
		if (unit.length() > unitLength) {
			unit = unit.substring(0, unitLength);
		} else {
			unitLength = unit.length();
		}

		int pureCommandSize = 4;
		// One extra byte holds the zero terminator; a 3-character unit gives 4 + 3 + 1 = 8 command
		// bytes.
		int commandSize = pureCommandSize + unitLength + 1;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];

		byte[] unitBytes = unit.getBytes();
		try {
			command[0] = 88;
			command[1] = 67;
			command[2] = 16;
			command[3] = (byte) channelNo;

			// The copy uses the character count, so it expects unit.getBytes() to give one byte
			// per character.
			for (int i = 0; i < unitLength; i++) {
				command[pureCommandSize + i] = unitBytes[i];
			}

			command[commandSize - 1] = 0x00; // add zero terminator at the end of the array.

			int reply = this.sendCommand(dev, command, response);
			return reply;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/setChannelCustomUnit Exception: " + e.getMessage());
		}

		return -255;
	}
	
	/**
	 * @param dev
	 * @param channelNumber
	 * @return The channel custom unit or the measurement unit as string. 
	 * If no custom unit is defined for the channel 
	 * the function responses the measurement unit (max. 5 characters if there is no custom unit set). 
	 * If custom unit is set the max. size of the unit is max. 10 characters.
	 */
	public String getChannelCustomUnit(Device dev, int channelNumber){
		int commandSize = 4;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 88;
			command[1] = 67;
			command[2] = 17;
			command[3] = (byte) channelNumber;
			
			int reply = this.sendCommand(dev, command, response);
			if (reply <= 0) {
				return null;
			}

			// The copy is limited to reply bytes so the string decode never reads stale buffer
			// content past the reply, then stops at the first zero.
			byte[] unitBytes = Arrays.copyOf(response, reply);
			String unit = CommConst.byteArrayToStringStopAt0(unitBytes);
			return unit;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/getChannelCustomUnit Exception: " + e.getMessage());
		}

		return null;
	}
	
	/**
	 * @param dev
	 * @return 
	 * 0 => external power supply connected
	 * 1 => external power supply not connected
	 */
	public int getPowerSupplyStatus(Device dev){
		byte[] response = new byte[512];
		byte[] command = new byte[3];
		
		try {
			command[0] = 80;
			command[1] = 82;
			command[2] = 64;

			int reply = this.sendCommand(dev, command, response);
			if (reply <= 0) {
				return reply;
			}
			
			// 0 means external power is connected and 1 means it is not; a non-positive value is
			// the sendCommand result or -255.
			return CommConst.byteToInt(response[0]);
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/getPowerSupplyStatus Exception: " + e.getMessage());
		}
		
		return -255;
	}
	
	
	/**
	 * @param dev
	 * @return
	 */
	public int enterProductionMode(Device dev){
		int commandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 80;
			command[1] = 82;
			command[2] = 1;
			
			int reply = this.sendCommand(dev, command, response);
			return reply;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/enterProductionMode Exception: " + e.getMessage());
		}
		
		return -255;
	}
	
	/**
	 * @param dev
	 * @return
	 */
	public int exitProductionMode(Device dev){
		int commandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 80;
			command[1] = 82;
			command[2] = 2;
			
			int reply = this.sendCommand(dev, command, response);
			return reply;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/exitProductionMode Exception: " + e.getMessage());
		}
		
		return -255;
	}
	
	
	/**
	 * @param dev
	 * @return
	 */
	public int resetDevice(Device dev){
		int commandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 80;
			command[1] = 82;
			command[2] = 3;
			
			int reply = this.sendCommand(dev, command, response);
			return reply;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/resetDevice Exception: " + e.getMessage());
		}
		
		return -255;
	}
	
	/**
	 * @param dev
	 * @return
	 */
	public int setDisplayTestPattern(Device dev){
		int commandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		final int reponseTimeOut = 3000; // longer timeout, switching on the display takes time
		try {
			command[0] = 80;
			command[1] = 82;
			command[2] = 4;
			
			// This call uses its own 3000 timeout because switching on the display takes longer
			// than a normal reply.
			int reply = this.sendCommand(dev, command, response, reponseTimeOut);
			return reply;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/setDisplayTestPattern Exception: " + e.getMessage());
		}
		
		return -255;
	}
	
	
	/**
	 * @param dev
	 * @return
	 */
	public int getKeyCode(Device dev){
		int commandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 80;
			command[1] = 82;
			command[2] = 5;

			int reply = this.sendCommand(dev, command, response);
			if (reply <= 0) {
				return reply;
			}
			
			// The key code is built from the first four response bytes; a reply shorter than 4
			// still reads whatever the buffer holds there.
			return CommConst.fourBytesToInt(response[0], response[1], response[2], response[3]);
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/getKeyCode Exception: " + e.getMessage());
		}
		
		return -255;
	}
	
	
	/**
	 * @param dev
	 * @param alarmIndex  of the alarm to test. 1 to 4 alarm. 
	 * @param trigger true to trigger the alarm, 
	 * 					if 'false' the alarm will reset
	 * @return
	 */
	public int testAlarm(Device dev, int alarmIndex, boolean trigger){
		int commandSize = 5;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 80;
			command[1] = 82;
			command[2] = 6;
			command[3] = (byte) alarmIndex;
			if(trigger){
				// trigger true is sent as 0x00 and false (reset) as 0x01, the reverse of the flag
				// in setActionBlocking.
				command[4] = 0x00;
			} else {
				command[4] = 0x01;
			}
			
			int reply = this.sendCommand(dev, command, response);
			return reply;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/testAlarm Exception: " + e.getMessage());
		}
		
		return -255;
	}

	
	
	/**
	 * @param dev
	 * @param backlitIndex 1 to 3. There are front backlit, top backlit and IrDA backlit.
	 * @param trigger true to turn on the backlit
	 * @return
	 */
	public int testDisplayBackLit(Device dev, int backlitIndex, boolean trigger){
		int commandSize = 5;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 80;
			command[1] = 82;
			command[2] = 9;
			command[3] = (byte) backlitIndex;
			if(trigger){
				// As in testAlarm, turning the backlight on is sent as 0x00 and off as 0x01.
				command[4] = 0x00;
			} else {
				command[4] = 0x01;
			}
			
			int reply = this.sendCommand(dev, command, response);
			return reply;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/testDisplayBackLit Exception: " + e.getMessage());
		}
		
		return -255;
	}
	
	
	public int setIRDAPattern(Device dev){
		int commandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 80;
			command[1] = 82;
			command[2] = 7;
			
			int reply = this.sendCommand(dev, command, response);
			return reply;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/setIRDAPattern Exception: " + e.getMessage());
		}
		
		return -255;
	}
	

	public short getBackupBatteryVoltage(Device dev){
		int commandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 80;
			command[1] = 82;
			command[2] = 8;

			int reply = this.sendCommand(dev, command, response);
			if (reply <= 0) {
				// A non-positive reply is returned as a short, so the caller cannot tell an error
				// code from a voltage of zero or below.
				return (short) reply;
			}
			
			return CommConst.bytesToShort(response[0], response[1]);
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/getBackupBatteryVoltage Exception: " + e.getMessage());
		}
		
		return -255;
	}
	
	
	/**
	 * @param dev
	 * @param testData_64bytes 
	 * @return
	 */
	public int writeLoggerMemory(Device dev, byte[] writeAddr, byte[] testData_64bytes){
		// Writes 64 bytes to logger memory.
		return this.writeLoggerMemoryOrCache(dev, writeAddr, testData_64bytes, true);
	}
	
	public int writeLoggerCache(Device dev, byte[] writeAddr, byte[] testData_64bytes){
		// Writes 64 bytes to the logger cache.
		return this.writeLoggerMemoryOrCache(dev, writeAddr, testData_64bytes, false);
	}
	
	/**
	 * @param dev
	 * @param testData_64bytes
	 * @param is_write_memory_or_cache true for Memory and false is for Cache.
	 * @return
	 */
	protected int writeLoggerMemoryOrCache(Device dev, byte[] writeAddr, byte[] testData_64bytes, boolean is_write_memory_or_cache){
		int dataSize = 64;
		int pureCommSize = 7;
		int commandSize = pureCommSize + dataSize;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 80;
			command[1] = 82;
			// Subcommand 16 writes to memory and 18 writes to the cache.
			if(is_write_memory_or_cache){
				command[2] = 16;
			} else{
				command[2] = 18;
			}
			
			// The address is exactly four bytes; a shorter array throws and the method returns
			// -255.
			command[3] = writeAddr[0];
			command[4] = writeAddr[1];
			command[5] = writeAddr[2];
			command[6] = writeAddr[3];
			
			int pureDataSize = testData_64bytes.length;
			for (int i = pureCommSize; i < commandSize; i++) {
				// A shorter data array is padded with 0x00 up to 64 bytes; for 10 data bytes,
				// command[17] through command[70] are zero. An array longer than 64 bytes is cut
				// to its first 64.
				if(i >= pureDataSize + pureCommSize){
					command[i] = (byte)0x00; // 填充 0x00, 因为需要写入 64 bytes.
				} else {
					command[i] = testData_64bytes[i - pureCommSize];
				}
			}
			
			int reply = this.sendCommand(dev, command, response);
			return reply;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/writeLoggerMemoryOrCache Exception: " + e.getMessage());
		}
		
		return -255;
	}
	
	
	/**
	 * @param dev
	 * @param readAddr  4 address bytes
	 * @return
	 */
	public byte[] readLoggerMemory(Device dev, byte[] readAddr){
		return this.readLoggerMemoryOrCache(dev, readAddr, true);
	}
	
	public byte[] readLoggerCache(Device dev, byte[] readAddr){
		return this.readLoggerMemoryOrCache(dev, readAddr, false);
	}
	
	/**
	 * @param dev
	 * @param readAddr
	 * @return
	 */
	protected byte[] readLoggerMemoryOrCache(Device dev, byte[] readAddr, boolean is_read_memory_or_cache){
		int dataSize = 64;
		int commandSize = 7;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		byte[] testData_64bytes = new byte[dataSize];
		
		try {
			command[0] = 80;
			command[1] = 82;
			// Subcommand 17 reads from memory and 19 reads from the cache.
			if(is_read_memory_or_cache){
				command[2] = 17;
			} else{
				command[2] = 19;
			}
			
			command[3] = readAddr[0];
			command[4] = readAddr[1];
			command[5] = readAddr[2];
			command[6] = readAddr[3];
			
			int reply = this.sendCommand(dev, command, response);
			if (reply <= 0) {
				return null;
			}
			
			// Any reply other than exactly 64 bytes gives null, so a short or long read never
			// reaches the caller as partial data.
			if(reply != dataSize){
				return null;
			}
			
			for (int i = 0; i < dataSize; i++) {
				testData_64bytes[i] = response[i];
			}
			
			return testData_64bytes;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/readLoggerMemoryOrCache Exception: " + e.getMessage());
		}
		
		return null;
	}
	
	
	/**
	 * @param dev
	 * @param dataToStick_96bytes
	 * @return
	 */
	public byte[] dataForwardToUSBStick(Device dev, byte[] dataToStick_96bytes){
		int dataSize = 96;
		byte[] dataFromStick_96bytes = new byte[dataSize];
		int pureCommSize = 3;
		int commandSize = pureCommSize + dataSize;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 80;
			command[1] = 82;
			command[2] = 32;
			
			// Exactly 96 bytes are read from the input, so a shorter array throws and the method
			// returns null.
			for (int i = 0; i < dataSize; i++) {
				command[i + pureCommSize] = dataToStick_96bytes[i];
			}
			
			int reply = this.sendCommand(dev, command, response);
			if (reply <= 0) {
				return null;
			}
			
			// The reply length is not checked against 96; a reply longer than 96 throws inside the
			// loop and the method returns null.
			for (int i = 0; i < reply; i++) {
				dataFromStick_96bytes[i] = response[i];
			}
			
			return dataFromStick_96bytes;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/dataForwardToUSBStick Exception: " + e.getMessage());
		}
		
		return null;
	}
}
