package com.cs.cscomm;

import com.cs.cscomm.structs.CSCOMM_DEVICE_ID;
import com.cs.cscomm.structs.CSCOMM_LOGGER_CH_SETTING;
import com.cs.cscomm.structs.CSCOMM_LOGGER_HEADER_SETTING;
import com.cs.device.Device;
import com.cs.license.LicenseConst;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every request is a small frame: two ASCII letters, a command byte, then arguments. sendCommand
 * fills the 512-byte response and returns the byte count, or a value <= 0 on failure. Any
 * exception inside a try block is logged and becomes -255 or null, depending on the method's
 * return type.
 */
public abstract class CSComm 
{
        
    private Logger logger = LicenseConst.getLogger();        


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // COMMUNICATION CHANNEL
    ////////////////////////////////////////////////////////////////////////////////////////////////
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: writeToCommunicationChannel
    // purpose			: write test data to a communication channel port
    // param			: Device dev, int channelNo, byte[] writeAddr, byte[] testData_64bytes
    // return value	: int:Communication Result Code
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public int writeToCommunicationChannel(Device dev, int channelNo, byte[] writeAddr, byte [] testData_64bytes){
    	// The header is 8 bytes: 'P', 'R', the command byte, the channel, then 4 address bytes.
    	// The payload is always 64 bytes, so the frame is 72 bytes whatever length the caller
    	// passes.
    	final int pureCommSize = 8;
    	final int commandSize = pureCommSize + 64;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'P';
			command[1] = 'R';
			command[2] = 0x14;
			// Only the low 8 bits of the channel are sent, so channel 300 goes out as 44.
			command[3] = (byte)channelNo;
			// writeAddr needs at least 4 bytes. A shorter or null array throws, and the method
			// returns -255.
			command[4] = writeAddr[0];
			command[5] = writeAddr[1];
			command[6] = writeAddr[2];
			command[7] = writeAddr[3];
			// A null testData_64bytes throws here and the method returns -255.
			int dataSize = testData_64bytes.length;
			// Short data is zero-padded and long data is cut at 64 bytes. For example, 10 bytes
			// fill command[8..17] and command[18..71] stay 0.
			for(int i = pureCommSize; i < commandSize; i++){
				if(i >= dataSize + pureCommSize){
					command[i] = 0;
				} else {
					command[i] = testData_64bytes[i - pureCommSize];
				}
			}
			
			int reply = this.sendCommand(dev, command, response);    
			return reply;

        }catch (Exception e) {
			logger.log(Level.INFO,"CSComm/writeToCommunicationChannel Exception: " + e.getMessage());
			return -255;			
		}
    }	
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: readFromCommunicationChannel
    // purpose			: read from a communication channel port
    // param			: Device dev, int channelNo, byte[] readAddr
    // return value	: byte[]: data buffer, contains the content of the read port, NULL if failed
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public byte[] readFromCommunicationChannel(Device dev, int channelNo, byte[] readAddr){
    	final int dataSize = 64;
    	final int commandSize = 8;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		byte[] testData_64bytes = new byte[dataSize];
		
		try{
			command[0] = 'P';
			command[1] = 'R';
			command[2] = 0x15;
			command[3] = (byte)channelNo;
			// readAddr needs at least 4 bytes, or the method returns null through the catch.
			command[4] = readAddr[0];
			command[5] = readAddr[1];
			command[6] = readAddr[2];
			command[7] = readAddr[3];

			int reply = this.sendCommand(dev, command, response);           

			// The reply is a byte count. Only a reply of exactly 64 bytes is accepted; a short or
			// long reply gives null.
			if(reply <= 0){
				return null;
			} else if(reply != dataSize){
				return null;
			} else {
				for(int i = 0; i < dataSize; i++){
					testData_64bytes[i] = response[i];
				}
				return testData_64bytes;
			}
        }catch (Exception e) {
			logger.log(Level.INFO,"CSComm/readFromCommunicationChannel Exception: " + e.getMessage());
			return null;
		}
    }	

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: writeToIrDATester
    // purpose			: write information to IrDA port
    // param			: Device dev, byte[] testData_64bytes
    // return value	: int:Communication Result Code
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public int writeToIrDATester(Device dev, byte [] testData_64bytes){
    	// This frame has only the 3-byte header, with no channel or address. With the fixed
    	// 64-byte payload it is 67 bytes.
    	final int pureCommSize = 3;
    	final int commandSize = pureCommSize + 64;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'P';
			command[1] = 'R';
			command[2] = 0x30;
			int dataSize = testData_64bytes.length;
			// The padding and truncation rules are the same as for the channel write: at most 64
			// data bytes, and the rest are zeros.
			for(int i = pureCommSize; i < commandSize; i++){
				if(i >= dataSize + pureCommSize){
					command[i] = 0;
				} else {
					command[i] = testData_64bytes[i - pureCommSize];
				}
			}
			
			int reply = this.sendCommand(dev, command, response);           
			return reply;
        }catch (Exception e) {
			logger.log(Level.INFO,"CSComm/writeToIrDATester Exception: " + e.getMessage());
			return -255;			
		}
    }	
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: readFromIrDATester
    // purpose			: read from IrDA port
    // param			: Device dev
    // return value	: byte[]: data buffer, contains the content of the read port, NULL if failed
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public byte[] readFromIrDATester(Device dev){
    	final int dataSize = 64;
    	final int commandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		byte[] testData_64bytes = new byte[dataSize];
		
		try{
			command[0] = 'P';
			command[1] = 'R';
			command[2] = 0x31;

			int reply = this.sendCommand(dev, command, response);           

			// As in the channel read, any reply length other than 64 gives null.
			if(reply <= 0){
				return null;
			} else if(reply != dataSize){
				return null;
			} else {
				for(int i = 0; i < dataSize; i++){
					testData_64bytes[i] = response[i];
				}
				return testData_64bytes;
			}
        }catch (Exception e) {
			logger.log(Level.INFO,"CSComm/readFromIrDATester Exception: " + e.getMessage());
			return null;
		}
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // DATALOGGER
    ////////////////////////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: getLoggerMemorySize
    // purpose			: get the logger memory size
    // param			: Device dev
    // return value	: int[3] : first element = Number of values per sample
    //							 : second element = used logger memory size
    //							 : third element = unused memory size
    //					NULL if failed
    ////////////////////////////////////////////////////////////////////////////////////////////////		
    public int[] getLoggerMemorySize(Device dev){
    	final int commandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		final int NUM_OF_VALUE_PER_SAMPLE = 0;
		final int LOGGER_USED_MEMORY_SIZE = 1;
		final int LOGGER_UNUSED_MEMORY_SIZE = 2;
		int[] resultArray = new int[3];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x01;

			int reply = this.sendCommand(dev, command, response);           

			// Expected response layout: byte 0 is the values per sample, bytes 1-4 the used size,
			// bytes 5-8 the unused size.
			if(reply <= 0){
				return null;
			} else {
				// response[0] is a signed byte, so a count of 128 or more comes back negative, for
				// example 0x80 gives -128.
				resultArray[NUM_OF_VALUE_PER_SAMPLE] = response[0];
				// The byte order of the 4-byte values is whatever CommConst.fourBytesToInt uses.
				// Nine response bytes are read even if reply is smaller.
				resultArray[LOGGER_USED_MEMORY_SIZE] = CommConst.fourBytesToInt(response[1], response[2], response[3], response[4]);
				resultArray[LOGGER_UNUSED_MEMORY_SIZE] = CommConst.fourBytesToInt(response[5], response[6], response[7], response[8]);
				return resultArray;
			}
        }catch (Exception e) {
			logger.log(Level.INFO,"CSComm/getLoggerMemorySize Exception: " + e.getMessage());;
			return null;			
		}
    }
        
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: getLoggerNumberOfProtocolHeader
    // purpose			: get the number of logger protocol headers
    // param			: Device dev
    // return value	: int: number of protocol headers (sent as a short), or the Communication result code if failed
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public int getLoggerNumberOfProtocolHeader(Device dev){
    	final int commandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x03;
		
			int reply = this.sendCommand(dev, command, response);           
			// A failure code (<= 0) is returned as is. A device value with the top bit of the
			// short set is also negative here.
			if(reply <= 0){
				return reply;
			} else {
				// The first two response bytes form the short, in the order CommConst.bytesToShort
				// uses.
				short result = CommConst.bytesToShort(response[0], response[1]);
				return (int)result;
			}
		}catch (Exception e) {
			logger.log(Level.INFO,"CSComm/getLoggerNumberOfProtocolHeader Exception: " + e.getMessage());
			return -255;			
		}
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: getCurrentLoggerProtocolHeaderIndex
    // purpose			: get the current logger header index
    // param			: Device dev
    // return value	: int: current header index, or the Communication result code if failed
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public int getCurrentLoggerProtocolHeaderIndex(Device dev){
    	final int commandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x04;
		
			int reply = this.sendCommand(dev, command, response);           
			// The reply handling is the same as for the header count: codes <= 0 pass through,
			// otherwise the value is a short widened to int.
			if(reply <= 0){
				return reply;
			} else {
				short result = CommConst.bytesToShort(response[0], response[1]);
				return (int)result;
			}
		}catch (Exception e) {
			logger.log(Level.INFO,"CSComm/getCurrentLoggerProtocolHeaderIndex Exception: " + e.getMessage());
			return -255;			
		}
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: startLoggerProtocolSettingChange
    // purpose			: start logger settings change
    // param			: Device dev
    // return value	: int: value (short) returned by the device, or the Communication result code if failed
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public int startLoggerProtocolSettingChange(Device dev){
    	final int commandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x05;
		
			int reply = this.sendCommand(dev, command, response);           
			// The device's reply value is returned as a short widened to int, so 0xFFFF becomes
			// -1.
			if(reply <= 0){
				return reply;
			} else {
				short result = CommConst.bytesToShort(response[0], response[1]);
				return (int)result;
			}
		}catch (Exception e) {
			logger.log(Level.INFO,"CSComm/startLoggerProtocolSettingChange Exception: " + e.getMessage());
			return -255;			
		}
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: finishLoggerProtocolSettingChange
    // purpose			: finish logger protocol settings change
    // param			: Device dev
    // return value	: int:Communication Result Code
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public int finishLoggerProtocolSettingChange(Device dev){
    	final int commandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x06;
		
			int reply = this.sendCommand(dev, command, response);           
			// Only the raw result of sendCommand is returned; no response bytes are read.
			return reply;
		}catch (Exception e) {
			logger.log(Level.INFO,"CSComm/finishLoggerProtocolSettingChange Exception: " + e.getMessage());
			return -255;			
		}
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: setLoggerProtocolHeaderSetting
    // purpose			: Set Logger Header Settings
    // param			: Device dev
    //				: CSCOMM_LOGGER_HEADER_SETTING settings
    // return value	: int:Communication Result Code
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public int setLoggerProtocolHeaderSetting(Device dev, CSCOMM_LOGGER_HEADER_SETTING settings){
    	final int pureCommandSize = 3;	
    	// The frame length follows settings.getSize(). buildByteArray must return at least that
    	// many bytes, or the copy throws and -255 is returned. A null settings throws here,
    	// outside the try.
    	final int commandSize = pureCommandSize + settings.getSize();
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x07;

			byte[] settingBytes = settings.buildByteArray();
			for(int i = pureCommandSize; i < commandSize;i++){
				command[i] = settingBytes[i - pureCommandSize];
			}
		
			int reply = this.sendCommand(dev, command, response);           
			return reply;
		}catch (Exception e) {
			logger.log(Level.INFO,"CSComm/setLoggerProtocolHeaderSetting Exception: " + e.getMessage());
			return -255;			
		}
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: getLoggerProtocolHeaderSetting
    // purpose			: Get Logger Header Settings
    // param			: Device dev
    //				: short index; logger protocol header index
    // return value	: CSCOMM_LOGGER_HEADER_SETTING object, null if failed
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public CSCOMM_LOGGER_HEADER_SETTING getLoggerProtocolHeaderSetting(Device dev, short index){
    	final int commandSize = 5;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x08;
			// The header index is sent as two bytes in the order CommConst.shortToByteArray
			// produces.
			command[3] = CommConst.shortToByteArray(index)[0];
			command[4] = CommConst.shortToByteArray(index)[1];
			int reply = this.sendCommand(dev, command, response);           
			
			// The response is parsed only after a positive reply. A false return from
			// parseByteArray also gives null.
			if(reply <= 0){
				return null;
			}
	    	CSCOMM_LOGGER_HEADER_SETTING settings = new CSCOMM_LOGGER_HEADER_SETTING();
	    	if(!settings.parseByteArray(response)){
	    		return null;
	    	}
	    	return settings;
		}catch (Exception e) {
			logger.log(Level.INFO, "CSComm/setLoggerProtocolHeaderSetting Exception: " + e.getMessage());
			return null;			
		}
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: setLoggerProtocolChannelSetting
    // purpose			: Set Logger Header Channel Settings
    // param			: Device dev
    //				: int loggerChNumber; index of a channel on a protocol header
    //				: int meaChNumber; measurement channel number
    // return value	: int:Communication Result Code
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public int setLoggerProtocolChannelSetting(Device dev, int loggerChNumber, int meaChNumber){
    	final int commandSize = 5;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x09;
			// Both numbers are cut to their low byte, so values above 255 wrap.
			command[3] = (byte)loggerChNumber;
			command[4] = (byte)meaChNumber;
		
			int reply = this.sendCommand(dev, command, response);           
			return reply;
		}catch (Exception e) {
			logger.log(Level.INFO,"CSComm/setLoggerProtocolChannelSetting Exception: " + e.getMessage());
			return -255;			
		}
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: getLoggerProtocolChannelSetting
    // purpose			: Get Logger Header Channel Settings
    // param			: Device dev
    //				: short pheaderIndex
    //				: int loggerChNumber; index of a channel on a protocol header
    // return value	: CSCOMM_LOGGER_CH_SETTING object, null if failed
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public CSCOMM_LOGGER_CH_SETTING getLoggerProtocolChannelSetting(Device dev, short pheaderIndex, int loggerChNumber){
    	final int commandSize = 6;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x0A;
			command[3] = CommConst.shortToByteArray(pheaderIndex)[0];
			command[4] = CommConst.shortToByteArray(pheaderIndex)[1];
			command[5] = (byte)loggerChNumber;
			int reply = this.sendCommand(dev, command, response);           
			
			if(reply <= 0){
				return null;
			}
	    	CSCOMM_LOGGER_CH_SETTING settings = new CSCOMM_LOGGER_CH_SETTING();
	    	// Parsing reads the shared 512-byte buffer, not just the reply bytes.
	    	if(!settings.parseByteArray(response)){
	    		return null;
	    	}
	    	return settings;
		}catch (Exception e) {
			logger.log(Level.INFO,"CSComm/getLoggerProtocolChannelSetting Exception: " + e.getMessage());
			return null;			
		}
		
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: getLoggerSupportedAlarmNumber
    // purpose			: Get Logger Number of Alarms
    // param			: Device dev
    // return value	: int: the number of alarms, or the Communication Result Code if failed
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public int getLoggerSupportedAlarmNumber(Device dev){
    	final int commandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x0B;
		
			int reply = this.sendCommand(dev, command, response);           
			if(reply <= 0){
				return reply;
			} else {
				// The alarm count is one signed byte, so 128..255 come back negative.
				return (int) response[0];
			}
		}catch (Exception e) {
			logger.log(Level.INFO,"CSComm/getLoggerSupportedAlarmNumber Exception: " + e.getMessage());
			return -255;			
		}

    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: setLoggerProtocolAlarmSetting
    // purpose			: Set Logger Header Alarm Settings
    // param			: Device dev
    //				: int alarmIndex; alarm index
    //				: int logicalMeaChNumber; a measurement channel number of the alarm
    //				: double setPoint; the set point value of the alarm
    //				: int limitDirection; beyond the limit above / below
    // return value	: int:Communication Result Code
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public int setLoggerProtocolAlarmSetting(Device dev, int alarmIndex, int logicalMeaChNumber, double setPoint, int limitDirection ){
    	// 14 bytes = 3 header + alarm index + channel + 8-byte double + limit direction at index
    	// 13.
    	final int commandSize = 14;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x0C;
			command[3] = (byte)alarmIndex;
			command[4] = (byte)logicalMeaChNumber;
			
			// The set point must encode to 8 bytes. A longer array would run past index 12 and end
			// in -255.
			byte[] spBytes = CommConst.doubleToByteArray(setPoint);
			for(int i = 0; i < spBytes.length; i++){
				command[5 + i] = spBytes[i];
			}
			
			command[13] = (byte)limitDirection;

			int reply = this.sendCommand(dev, command, response);           
			return reply;
		}catch (Exception e) {
			logger.log(Level.INFO,"CSComm/setLoggerProtocolAlarmSetting Exception: " + e.getMessage());
			return -255;			
		}
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: getLoggerProtocolAlarmSetting
    // purpose			: Get Logger Header Alarm Settings
    // param			: Device dev
    //				: short pheaderIndex; logger protocol header index
    //				: int alarmIndex; alarm index
    //				: int logicalMeaChNumber; a measurement channel number of the alarm
    //				: double setPoint; the set point value of the alarm
    //				: int limitDirection; beyond the limit above / below
    //				  (the received values are only assigned to the local parameters)
    // return value	: int: 0 if succeeded, -255 if failed
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public int getLoggerProtocolAlarmSetting(Device dev, short pheaderIndex, int alarmIndex, int logicalMeaChNumber, double setPoint, int limitDirection ){
    	final int commandSize = 6;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x0D;
			command[3] = CommConst.shortToByteArray(pheaderIndex)[0];
			command[4] = CommConst.shortToByteArray(pheaderIndex)[1];
			command[5] = (byte)alarmIndex;
			int reply = this.sendCommand(dev, command, response);     
			
			// Every failure, device code or exception, becomes -255 here; the device's own code is
			// not returned.
			if(reply <= 0){
				return -255;
			} else {
				logicalMeaChNumber = response[0];

				byte[] spBytes = new byte[8];
				for(int i = 0; i < spBytes.length; i++){
					spBytes[i] = response[1 + i];
				}
				setPoint = CommConst.byteArrayToDouble(spBytes);
				limitDirection = response[1 + spBytes.length];
				return 0;
			}
		}catch (Exception e) {
			logger.log(Level.INFO,"CSComm/getLoggerProtocolAlarmSetting Exception: " + e.getMessage());
			return -255;			
		}
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	:setLoggerProtocolDescription
    // purpose			: Set Logger Header description string
    // param			: Device dev
    //				: String description; a description string of a protocol header
    // return value	: int:Communication Result Code
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public int setLoggerProtocolDescription(Device dev, String description){
    	// The description field is a fixed 50 bytes plus a trailing 0. A null description throws
    	// here, outside the try.
    	final int desLength = 50;
    	// pad the description with spaces up to desLength
    	final int padCount = desLength - description.length();
    	// Text longer than 50 gives a negative padCount, so nothing is added and only the first 50
    	// bytes are sent.
    	for(int i = 0; i < padCount; i++){
    		description = description + " ";
    	}// end for
    	final int pureCommandSize = 3;
    	final int commandSize = pureCommandSize + desLength + 1;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x0E;			
			// getBytes uses the platform default charset. Multi-byte characters take more than one
			// slot, and bytes past 50 are dropped.
			byte[] desBytes = description.getBytes();
			for(int i = 0; i < desLength; i++ ){
				command[pureCommandSize + i] = desBytes[i];
			}// end for
			// The closing 0 byte sits at index 53 of the 54-byte frame.
			command[commandSize - 1] = 0;		
			int reply = this.sendCommand(dev, command, response);  
			return reply;
		}catch (Exception e) {
			logger.log(Level.INFO,"CSComm/setLoggerProtocolDescription Exception: " + e.getMessage());
			return -255;			
		}
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: getLoggerProtocolDescription
    // purpose			: Get Logger Header Description
    // param			: Device dev
    //				: short pheaderIndex; logger protocol header index
    // return value	: String: description string, null if failed
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public String getLoggerProtocolDescription(Device dev, short pheaderIndex ){
    	final int desLength = 50;
    	final int commandSize = 5;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		CSCOMM_DEVICE_ID deviceID = new CSCOMM_DEVICE_ID();
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x0F;
			command[3] = CommConst.shortToByteArray(pheaderIndex)[0];
			command[4] = CommConst.shortToByteArray(pheaderIndex)[1];
			
			int reply = this.sendCommand(dev, command, response);           
			
			if(reply <= 0){
				return null;
			} else {
				char[] desBytes = new char[desLength];
				for(int i = 0; i < reply; i++){
					desBytes[i] = (char)response[i];
				}//end for
				
				String description = String.valueOf(desBytes);
				
				// Prepend the last 4 digits of the device serial number to the description
				reply = this.sendCommand(dev, "A".getBytes(), response);
				if(reply > 0){
					if(deviceID.parseByteArray(response)){
						
						// Get the last 4 digits
						String idString = String.valueOf(deviceID.DeviceSerialNumber);
						// Serial 123456 gives "3456_<description>". A serial shorter than 4 digits
						// is used whole.
						int beginIndex = idString.length() - 4;
						if(beginIndex < 0){
							beginIndex = 0;
						} // end if
						
						description = idString.substring(beginIndex, idString.length()) + "_" + description;
						
					}// end if					
				}// end if
				
				return description;
			}
		}catch (Exception e) {
			logger.log(Level.INFO,"CSComm/getLoggerProtocolDescription Exception: " + e.getMessage());
			return null;			
		}
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: getLoggerProtocolDataSegmentTimeStamp
    // purpose			: Get Logger Data Segment Time Stamp
    // param			: Device dev
    //				: short pheaderIndex; protocol header index of the logger data segment
    // return value	: Timestamp, null if failed
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public Timestamp getLoggerProtocolDataSegmentTimeStamp(Device dev, short pheaderIndex){
    	final int commandSize = 5;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x20;
			command[3] = CommConst.shortToByteArray(pheaderIndex)[0];
			command[4] = CommConst.shortToByteArray(pheaderIndex)[1];			
			int reply = this.sendCommand(dev, command, response);           
			if(reply <= 0){
				return null;
			} else {
				// Bytes 0..5 hold seconds, minutes, hours, day, month and year, each in BCD, with
				// a two-digit year counted from 2000.
				int year = 2000 + CSCOMM_LOGGER_HEADER_SETTING.ConvertFromBCD(response[5]);
				int month = CSCOMM_LOGGER_HEADER_SETTING.ConvertFromBCD(response[4]);
				int date = CSCOMM_LOGGER_HEADER_SETTING.ConvertFromBCD(response[3]);
				int hour = CSCOMM_LOGGER_HEADER_SETTING.ConvertFromBCD(response[2]);
				int minute = CSCOMM_LOGGER_HEADER_SETTING.ConvertFromBCD(response[1]);
				int second = CSCOMM_LOGGER_HEADER_SETTING.ConvertFromBCD(response[0]);
				// Calendar.set does not touch milliseconds, so the current time's millisecond part
				// stays in the result.
				Calendar ctime = Calendar.getInstance();
				// Calendar months start at 0, so BCD month 12 is passed as 11.
				ctime.set(year, month-1, date, hour, minute, second);				
				return new Timestamp(ctime.getTimeInMillis());
			}
		}catch (Exception e) {
			logger.log(Level.INFO,"CSComm/getLoggerProtocolDataSegmentTimeStamp Exception: " + e.getMessage());
			return null;			
		}
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: getLoggerProtocolDataSegment
    // purpose			: Get Logger Data Segment
    // param			: Device dev
    //				: short pheaderIndex; the protocol header index of the data segment we want to read
    //				: ByteBuffer segment; receives the data segment
    //				: byte runningIndex
    // return value	: int: number of bytes received, or the Communication Result Code if failed
    ////////////////////////////////////////////////////////////////////////////////////////////////	
	public int getLoggerProtocolDataSegment(Device dev, short pheaderIndex, ByteBuffer segment, byte runningIndex){
		final int commandSize = 6;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x21;
			// Here the running index comes before the header index, unlike the other
			// header-indexed frames.
			command[3] = runningIndex;
			command[4] = CommConst.shortToByteArray(pheaderIndex)[0];
			command[5] = CommConst.shortToByteArray(pheaderIndex)[1];
		
			// This call passes extra arguments (2, -1, true) to sendCommand that the other
			// requests do not.
			int reply = this.sendCommand(dev, command, response, 2,-1,true);           
			if(reply <= 0){
				return reply;
			} else {
				// The bytes are written at position 0 and the buffer is rewound again, so the
				// caller reads from the start. The buffer must hold reply bytes, or the put throws
				// and -255 is returned.
				segment.rewind();
				// Setting the byte order affects the caller's later multi-byte reads from segment,
				// not the copied bytes.
				segment.order(ByteOrder.LITTLE_ENDIAN);
				segment.put(response, 0, reply);
				segment.rewind();
				return reply;
			}
		}catch (Exception e) {
			logger.log(Level.INFO,"CSComm/getLoggerProtocolDataSegmentNextSegment Exception: " + e.getMessage());
			return -255;			
		}
	}
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: getLoggerProtocolDataSegmentNextSegment
    // purpose			: Get next segment of logger data segment
    // param			: Device dev
    //				: short pheaderIndex; the protocol header index of the data segment we want to read
    //				: ByteBuffer segment; receives the data segment
    // return value	: int: number of bytes received, or the Communication Result Code if failed
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public int getLoggerProtocolDataSegmentNextSegment(Device dev, short pheaderIndex, ByteBuffer segment){
    	final int commandSize = 5;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			// Same command byte as the running-index read, but with no index byte, so this frame
			// is 5 bytes and the extra sendCommand argument is 1.
			command[2] = 0x21;
			command[3] = CommConst.shortToByteArray(pheaderIndex)[0];
			command[4] = CommConst.shortToByteArray(pheaderIndex)[1];
		
			int reply = this.sendCommand(dev, command, response, 1,-1,true);           
			if(reply <= 0){
				return reply;
			} else {
				// The buffer rules match the indexed read: overwrite from 0, little-endian order,
				// rewound for the caller.
				segment.rewind();
				segment.order(ByteOrder.LITTLE_ENDIAN);
				segment.put(response, 0, reply);
				segment.rewind();
				return reply;
			}
		}catch (Exception e) {
			logger.log(Level.INFO,"CSComm/getLoggerProtocolDataSegmentNextSegment Exception: " + e.getMessage());
			return -255;			
		}
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: getLoggerProtocolDataSegmentLastSegment
    // purpose			: get last segment of logger data segment
    // param			: Device dev
    //				: short pheaderIndex; the protocol header index of the data segment we want to read
    //				: ByteBuffer segment; replaced by a local buffer holding the received data
    // return value	: int: 0 if succeeded, or the Communication Result Code if failed
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public int getLoggerProtocolDataSegmentLastSegment(Device dev, short pheaderIndex, ByteBuffer segment){
    	final int commandSize = 5;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x22;
			command[3] = CommConst.shortToByteArray(pheaderIndex)[0];
			command[4] = CommConst.shortToByteArray(pheaderIndex)[1];
		
			int reply = this.sendCommand(dev, command, response);           
			if(reply <= 0){
				return reply;
			} else {
				segment = ByteBuffer.allocate(reply);
				segment.put(response, 0, reply);
				return 0;
			}
		}catch (Exception e) {
			logger.log(Level.INFO,"CSComm/getLoggerProtocolDataSegmentLastSegment Exception: " + e.getMessage());
			return -255;			
		}
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: getLoggerProtocolDataSegmentResetPointer
    // purpose			: reset the logger data segment pointer
    // param			: Device dev
    //				: short pheaderIndex; the protocol header index of the data segment that you want to reset the pointer
    // return value	: int:Communication Result Code
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public int getLoggerProtocolDataSegmentResetPointer(Device dev, short pheaderIndex){
    	final int commandSize = 5;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x23;
			command[3] = CommConst.shortToByteArray(pheaderIndex)[0];
			command[4] = CommConst.shortToByteArray(pheaderIndex)[1];
			
			// Only the raw result of sendCommand is returned; the response content is not checked.
			int reply = this.sendCommand(dev, command, response);           
			return reply;
		}catch (Exception e) {
			logger.log(Level.INFO,"CSComm/getLoggerProtocolDataSegmentResetPointer Exception: " + e.getMessage());
			return -255;			
		}
    }
}
