/*
 * Decodes a little-endian status record of at least 10 bytes into public boolean flags.
 * parseByteArray copies bytes 0-3 into protocalStatus and turns the low sixteen bits of that word
 * into the sixteen LOG_ flags. It then copies bytes 4-7 into loggerStatus and turns the low four
 * bits of bytes 8-9 into the four disk flags. The byte buffers are fields reused by every call. On
 * shorter input the failing get throws, the exception is caught and false is returned; flags
 * already set in that call keep their new values, and the rest keep their earlier ones.
 */
package com.cs.cscomm.structs;

import com.cs.cscomm.CommConst;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CSCOMM_LOGGER_STATUS extends CSCOMM_BASE_STRUCT
{	
	/**
	 * Single-bit masks tested against the first status word; a flag is set only when its whole
	 * mask is present. For example, a word of 0x0009 sets LOG_STATE_RUN and LOG_STOP_CMD and
	 * clears the other fourteen flags.
	 */
	private static int INT_LOG_STATE_RUN = 0x01;             		//1  Program run
	private static int INT_LOG_STATE_WAIT = 0x02;            		//2 Program wait with timer option	
	private static int INT_LOG_STOP_BAT_LOW = 0x04;          	// 3 Program has stopped and is waiting due to low battery order
	private static int INT_LOG_STOP_CMD = 0x08;              		// 4 Program has stopped by command
	private static int INT_LOG_STOP_MEMORY = 0x10;           	//5 Program has stopped cause memory is full (only for RECURSIV mode)
	private static int INT_LOG_STOP_ERROR = 0x20;            		//6 Program has stopped but is not waiting because of an error
	private static int INT_LOG_STOP_POWERLOSS = 0x40;        //7 Program has stopped but is not waiting because of loss of power
	private static int INT_LOG_ERROR_RTC = 0x80;             	//8 The program in active and try to reset the RTC
	private static int INT_LOG_ERROR_SD = 0x100;             //9
	private static int INT_LOG_ERROR_EEPROM = 0x200;    	//10
	private static int INT_LOG_ERROR_FILE = 0x400;         	//11
	private static int INT_LOG_ERROR_MEA = 0x800;          //12
	private static int INT_LOG_AVERAGE = 0x1000;           	//13 value is collected for average stack/register measurements
	private static int INT_LOG_ERROR_SYS = 0x2000;       //14
	private static int INT_LOG_COND_TIME = 0x4000;         //15

	private static int INT_LOG_MEM_CYCLE = 0x8000;          //16
	
	/**
	 * Flags for device control with int status variable Logger_Status:
	 */
	public boolean LOG_STATE_RUN = false;
	public boolean LOG_STATE_WAIT = false;
	public boolean LOG_STOP_BAT_LOW = false;
	public boolean LOG_STOP_CMD = false;
	public boolean LOG_STOP_MEMORY = false;
	public boolean LOG_STOP_ERROR = false;
	public boolean LOG_STOP_POWERLOSS = false;
	public boolean LOG_ERROR_RTC = false;
	public boolean LOG_ERROR_SD = false;
	public boolean LOG_ERROR_EEPROM = false;
	public boolean LOG_ERROR_FILE = false;
	public boolean LOG_ERROR_MEA = false;
	public boolean LOG_AVERAGE = false;
	public boolean LOG_ERROR_SYS = false;
	public boolean LOG_COND_TIME = false;
	public boolean LOG_MEM_CYCLE = false;
	
	//Disk Status
	private static short INT_LOG_DISK_SD_IN = 0x01;                   //1
	private static short INT_LOG_DISK_FAT_IN = 0x02;                  //2
	private static short INT_LOG_DISK_SD_SIZE = 0x04;                 //3
	private static short INT_LOG_INFO_SD_PROTECT = 0x08;              //4
	
	/**
	 * Disk flags come from bits 0-3 of bytes 8-9, and higher bits of that field are ignored; for
	 * example 0x0005 sets LOG_DISK_SD_IN and LOG_DISK_SD_SIZE and clears the other two.
	 */
	public boolean LOG_DISK_SD_IN = false;
	public boolean LOG_DISK_FAT_IN = false;
	public boolean LOG_DISK_SD_SIZE = false;
	public boolean LOG_INFO_SD_PROTECT = false;

	//Reading status...
	public boolean GET_LOGGER_STATUS_SUC = false;

	//struct len
	private int LENGTH_4 = 4;
	private int LENGTH_2 = 2;
	
	/**
	 * Staging buffers sized from LENGTH_4 and LENGTH_2, which must stay declared above them
	 * because Java runs field initializers in textual order and rejects an initializer that names
	 * a later field. Each parse overwrites their full length, so no bytes from an earlier record
	 * remain.
	 */
	private byte[] protocalStatus = new byte[LENGTH_4];
	private byte[] loggerStatus = new byte[LENGTH_4];
	private byte[] diskStatus = new byte[LENGTH_2];

	@Override
	public boolean parseByteArray(byte[] byteArray) 
	{	
		try 
		{
			// wrap starts at position 0, so fields are taken from the start of the given array and
			// bytes past offset 9 are never read.
			ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
			
			// Little-endian order only affects reads made through byteBuf itself; the two status
			// fields are copied as raw bytes, and their order is set by the CommConst converters.
			byteBuf.order(ByteOrder.LITTLE_ENDIAN);
			
			byteBuf.get(protocalStatus, 0, LENGTH_4);
			
			if(protocalStatus != null)
			{
				// Every mask test below assigns its flag both ways, so a cleared bit resets a flag
				// left true by an earlier parse.
				int pStatus = CommConst.byteArrayToInt(protocalStatus);
				
				if((pStatus & INT_LOG_STATE_RUN) == INT_LOG_STATE_RUN)
					LOG_STATE_RUN = true;
				else
					LOG_STATE_RUN = false;
				
				if((pStatus & INT_LOG_STATE_WAIT) == INT_LOG_STATE_WAIT)
					LOG_STATE_WAIT = true;
				else
					LOG_STATE_WAIT = false;
				
				if((pStatus & INT_LOG_STOP_BAT_LOW) == INT_LOG_STOP_BAT_LOW)
					LOG_STOP_BAT_LOW = true;
				else
					LOG_STOP_BAT_LOW = false;
				
				if((pStatus & INT_LOG_STOP_CMD) == INT_LOG_STOP_CMD)
					LOG_STOP_CMD = true;
				else
					LOG_STOP_CMD = false;
				
				if((pStatus & INT_LOG_STOP_MEMORY) == INT_LOG_STOP_MEMORY)
					LOG_STOP_MEMORY = true;
				else
					LOG_STOP_MEMORY = false;
				
				if((pStatus & INT_LOG_STOP_ERROR) == INT_LOG_STOP_ERROR)
					LOG_STOP_ERROR = true;
				else
					LOG_STOP_ERROR = false;
				
				if((pStatus & INT_LOG_STOP_POWERLOSS) == INT_LOG_STOP_POWERLOSS)
					LOG_STOP_POWERLOSS = true;
				else
					LOG_STOP_POWERLOSS = false;
				
				if((pStatus & INT_LOG_ERROR_RTC) == INT_LOG_ERROR_RTC)
					LOG_ERROR_RTC = true;
				else
					LOG_ERROR_RTC = false;
				
				if((pStatus & INT_LOG_ERROR_SD) == INT_LOG_ERROR_SD)
					LOG_ERROR_SD = true;
				else
					LOG_ERROR_SD = false;
				
				if((pStatus & INT_LOG_ERROR_EEPROM) == INT_LOG_ERROR_EEPROM)
					LOG_ERROR_EEPROM = true;
				else
					LOG_ERROR_EEPROM = false;
				
				if((pStatus & INT_LOG_ERROR_FILE) == INT_LOG_ERROR_FILE)
					LOG_ERROR_FILE = true;
				else
					LOG_ERROR_FILE = false;
				
				if((pStatus & INT_LOG_ERROR_MEA) == INT_LOG_ERROR_MEA)
					LOG_ERROR_MEA = true;
				else
					LOG_ERROR_MEA = false;
				if((pStatus & INT_LOG_AVERAGE) == INT_LOG_AVERAGE)
					LOG_AVERAGE = true;
				else
					LOG_AVERAGE = false;
				
				if((pStatus & INT_LOG_ERROR_SYS) == INT_LOG_ERROR_SYS)
					LOG_ERROR_SYS = true;
				else
					LOG_ERROR_SYS = false;
				
				if((pStatus & INT_LOG_COND_TIME) == INT_LOG_COND_TIME)
					LOG_COND_TIME = true;
				else
					LOG_COND_TIME = false;
				
				if((pStatus & INT_LOG_MEM_CYCLE) == INT_LOG_MEM_CYCLE)
					LOG_MEM_CYCLE = true;
				else
					LOG_MEM_CYCLE = false;
			}
			
			// Copying bytes 4-7 advances the buffer so that the disk field is read from offset 8;
			// none of the flags depend on these bytes.
			byteBuf.get(loggerStatus, 0, LENGTH_4);
			
			byteBuf.get(diskStatus, 0, LENGTH_2);
			
			if(diskStatus != null)
			{				
				// The short is widened to int for each test; because every disk mask is below
				// 0x10, the sign of the field never changes a result.
				short dStatus = CommConst.byteArrayToShort(diskStatus);
				
				if((dStatus & INT_LOG_DISK_SD_IN)     == INT_LOG_DISK_SD_IN)
					LOG_DISK_SD_IN = true;
				else
					LOG_DISK_SD_IN = false;
				
				if((dStatus & INT_LOG_DISK_FAT_IN)    == INT_LOG_DISK_FAT_IN)
					LOG_DISK_FAT_IN = true;
				else
					LOG_DISK_FAT_IN = false;
		
				if((dStatus & INT_LOG_DISK_SD_SIZE)   == INT_LOG_DISK_SD_SIZE)
					LOG_DISK_SD_SIZE = true;
				else
					LOG_DISK_SD_SIZE = false;		
		
				if((dStatus & INT_LOG_INFO_SD_PROTECT)   == INT_LOG_INFO_SD_PROTECT)
					LOG_INFO_SD_PROTECT = true;
				else
					LOG_INFO_SD_PROTECT = false;
			}
		} 
		catch (Exception e) 
		{
			System.out.println("CSCOMM_LOGGER_STATUS parseByteArray: " + e.getMessage());
			
			return false;
		} 
		
		return true;
	}

	@Override
	public byte[] buildByteArray() 
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
