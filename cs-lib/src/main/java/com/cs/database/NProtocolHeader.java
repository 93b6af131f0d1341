/*
 * Holds the header of a record file and writes it to, or reads it from, a RandomAccessFile at a
 * given start position. The int at offset 0 of the file selects the layout. From version 3 on,
 * text fields sit in fixed-size slots with a length prefix, times go through the CommConstDS310
 * RTC conversion, and a CRC and device type follow the device info block. Older versions store one
 * writeUTF description, raw millisecond times and a 500-byte reserved block. calculate_crc works
 * from the in-memory fields, so the writers set those fields before calling it.
 */
package com.cs.database;

import com.cs.cscomm.CommConst;
import com.cs.cscomm.structs.CRC_LOGGER_PROTOCOL_INFO;
import com.cs.cscomm310.CRC16;
import com.cs.cscomm310.CommConstDS310;

import java.io.EOFException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.io.UTFDataFormatException;
import java.util.Calendar;

public class NProtocolHeader implements Serializable {

	
	private static final long serialVersionUID = -644871392370098943L;
	

	
	public static final short DeviceType_DS320 = 0x1052;
	public static final short DeviceType_DS330 = 0x1053;
	public static final short DeviceType_DS350 = 0x1055;
	public static final short DeviceType_DS350_P2 = 0x1060;
	public static final short DeviceType_DS350_P4 = 0x1061;
	public static final short DeviceType_DS350_P6 = 0x1062;
	public static final short DeviceType_DP500    = 0x1080;
	public static final short DeviceType_DP520    = 0x1082;
	
	public static final short DeviceType_S330 = 0x1064;
	public static final short DeviceType_S331 = 0x1065;
	public static final short DeviceType_S551_P4 = 0x1066;
	public static final short DeviceType_S551_P6 = 0x1067;
    
	public static final short DeviceType_S418_DN8  = 0x120E;
	public static final short DeviceType_S418_DN15 = 0x120F; 
	public static final short DeviceType_S418_DN20 = 0x1210; 
	public static final short DeviceType_S418_DN25 = 0x1211; 
	
	
	public static final short DeviceType_MODBUS_POWERMETER = (short) 0x3510;
	public static final short DeviceType_MODBUS_PULSE_ANALOGUE = (short) 0x3530;
	public static final short DeviceType_MODBUS_MODBUS_ID_for_analog_input_module= (short) 0x3500;
	public static final short DeviceType_MODBUS_S331 = (short) 0x3331;
	public static final short DeviceType_MODBUS_S330 = 0x3329;

	/**
	 * Values for Status; the readers and writers pass this int through unchanged, and
	 * calculate_crc includes it.
	 */
	public static final int STATUS_NEW = 0;
	public static final int STATUS_WAIT = 1;
	public static final int STATUS_STOP = 2;
	public static final int STATUS_READ = 3;
	public static final int STATUS_LOG = 4;
	
	/**
	 * Shallow copy: the Reserved array is assigned by reference, so both headers share one byte
	 * array afterwards.
	 */
	public void copy(NProtocolHeader pheader) {

		Pref             = pheader.Pref;
		DeviceID         = pheader.DeviceID;
		myDescription    = pheader.myDescription;
		NumOfDevices     = pheader.NumOfDevices;
		NumOfChannels    = pheader.NumOfChannels;
		NumOfSamples     = pheader.NumOfSamples;
		SampleRate       = pheader.SampleRate;
		SampleRateFactor = pheader.SampleRateFactor;
		StartTime = pheader.StartTime;
		StopTime  = pheader.StopTime;
		Reserved  = pheader.Reserved;
		Status    = pheader.Status;
		
		FileName               = pheader.FileName;
		VersionOfLoggerFirmware= pheader.VersionOfLoggerFirmware;
		PointerToFirstSample   = pheader.PointerToFirstSample;
		CRC                    = pheader.CRC;
		DeviceType             = pheader.DeviceType;
		
		TesterName = pheader.TesterName;
		CompanyName = pheader.CompanyName;
		CompanyShortAddress = pheader.CompanyShortAddress;
		ServiceCompanyName = pheader.ServiceCompanyName;
		ServiceCompanyShortAddress = pheader.ServiceCompanyShortAddress;
		DeviceName = pheader.DeviceName;
		CalibrationDate = pheader.CalibrationDate;
		
		versionOfFile = pheader.versionOfFile;
	}


    /**
     * Big-endian split used for the 2-byte length prefix of each text slot, the prefix form that
     * readUTF reads back; e.g. 128 (0x0080) gives {0x00, 0x80}.
     */
    public static byte[] shortToBytes(short sNum) {

      byte bytesRet[] = new byte[2];	
      bytesRet[0] = (byte)( (sNum>>8) & 0xFF );
      bytesRet[1] = (byte)( (sNum) & 0xFF );
 
      return bytesRet;
   }
	
	/**
	 * Writes the header at startPosition in the layout chosen by the version int already at offset
	 * 0, so that int must be in the file before this call. As a side effect, null or blank text
	 * fields on this object are replaced by their defaults, and CRC and PointerToFirstSample are
	 * updated. Any exception, including a null fileName reaching calculate_crc, is printed and
	 * returns false.
	 */
	protected boolean writeIntoFile(RandomAccessFile ranFile, long startPosition, String fileName) {
		
		try {
			int fileVersion = 0;
			
			ranFile.seek(0);
			fileVersion = ranFile.readInt();
			
			// Fixed slots; with startPosition 34 they land on the OFFSET_* constants, e.g. 34 + 8
			// (Pref) + 4 (DeviceID) + 130 (description) = 176 for the tester name.
			if(fileVersion >= 3) {
				//
				//  begin to write information header
				//
				ranFile.skipBytes((int)startPosition - 4);
				// readInt left the pointer at 4, so the skip of startPosition - 4 bytes above
				// lands on startPosition.
				ranFile.writeLong(Pref);
				ranFile.writeInt(DeviceID);
				
				// 
				//  write description
				//
				byte[] chars = myDescription.getBytes("UTF-8");
				// Slot of 2 prefix bytes plus at most 128 text bytes; unused bytes stay zero.
				byte[] source = new byte[130];
				short utfLength = (short)chars.length;
				if(utfLength > 128)
					utfLength = 128;
				// Moves the cut back over UTF-8 continuation bytes (10xxxxxx) so it falls before a
				// lead byte and a multi-byte character is not split.
				while(utfLength < chars.length && (chars[utfLength] & 0xC0) == 0x80)
					utfLength--;
				byte[] shortBytes = shortToBytes(utfLength);
				System.arraycopy(shortBytes, 0, source, 0, shortBytes.length);
				System.arraycopy(chars, 0, source, 2, utfLength);
				ranFile.write(source);
				
				//
				// write tester name
				//
				if(TesterName == null)
					TesterName = "Default Tester";
				if("".equals(TesterName.trim()))
					TesterName = "Default Tester";
				// Same prefix-and-bytes format as the description, in a 34-byte slot with a
				// 32-byte cap.
				chars = TesterName.getBytes("UTF-8");
				source = new byte[34];
				utfLength = (short)chars.length;
				if(utfLength > 32)
					utfLength = 32;
				shortBytes = shortToBytes(utfLength);
				System.arraycopy(shortBytes, 0, source, 0, shortBytes.length);
				System.arraycopy(chars, 0, source, 2, utfLength);
				ranFile.write(source);
				
				
				//
				// write company name
				//
				if(CompanyName == null)
					CompanyName = "Default Company";
				if("".equals(CompanyName.trim()))
					CompanyName = "Default Company";
				chars = CompanyName.getBytes("UTF-8");
				source = new byte[34];
				utfLength = (short)chars.length;
				if(utfLength > 32)
					utfLength = 32;
				shortBytes = shortToBytes(utfLength);
				System.arraycopy(shortBytes, 0, source, 0, shortBytes.length);
				System.arraycopy(chars, 0, source, 2, utfLength);
				ranFile.write(source);
				
				
				//
				// write company short address
				//
				if(CompanyShortAddress == null)
					CompanyShortAddress = "Default Company Address";
				if("".equals(CompanyShortAddress.trim()))
					CompanyShortAddress = "Default Company Address";
				chars = CompanyShortAddress.getBytes("UTF-8");
				// Address slots are 130 bytes like the description, so the next slot starts at 244
				// + 130 = 374 when startPosition is 34.
				source = new byte[130];
				utfLength = (short)chars.length;
				if(utfLength > 128)
					utfLength = 128;
				shortBytes = shortToBytes(utfLength);
				System.arraycopy(shortBytes, 0, source, 0, shortBytes.length);
				System.arraycopy(chars, 0, source, 2, utfLength);
				ranFile.write(source);
				
				
				//
				// write service company name
				//
				if(ServiceCompanyName == null)
					ServiceCompanyName = "Default Service Company";
				if("".equals(ServiceCompanyName.trim()))
					ServiceCompanyName = "Default Service Company";
				
				chars = ServiceCompanyName.getBytes("UTF-8");
				source = new byte[34];
				utfLength = (short)chars.length;
				if(utfLength > 32)
					utfLength = 32;
				shortBytes = shortToBytes(utfLength);
				System.arraycopy(shortBytes, 0, source, 0, shortBytes.length);
				System.arraycopy(chars, 0, source, 2, utfLength);
				ranFile.write(source);
				
				
				//
				// write service company short address
				//
				if(ServiceCompanyShortAddress == null)
					ServiceCompanyShortAddress = "Default Service Company Address";
				if("".equals(ServiceCompanyShortAddress.trim()))
					ServiceCompanyShortAddress = "Default Service Company Address";
				
				chars = ServiceCompanyShortAddress.getBytes("UTF-8");
				source = new byte[130];
				utfLength = (short)chars.length;
				if(utfLength > 128)
					utfLength = 128;
				shortBytes = shortToBytes(utfLength);
				System.arraycopy(shortBytes, 0, source, 0, shortBytes.length);
				System.arraycopy(chars, 0, source, 2, utfLength);
				ranFile.write(source);
				
				
				//
				// write device name
				//
				if(DeviceName == null)
					DeviceName = DEFAULT_CS502_NAME;
				if("".equals(DeviceName.trim()))
					DeviceName = DEFAULT_CS502_NAME;
				
				chars = DeviceName.getBytes("UTF-8");
				source = new byte[34];
				utfLength = (short)chars.length;
				if(utfLength > 32)
					utfLength = 32;
				shortBytes = shortToBytes(utfLength);
				System.arraycopy(shortBytes, 0, source, 0, shortBytes.length);
				System.arraycopy(chars, 0, source, 2, utfLength);
				ranFile.write(source);
				
				//
				// write calibration date
				//
				if(CalibrationDate != 0)
				{
					// Offset 572 is where the pointer already is after the device name slot when
					// startPosition is 34. When the date is 0 nothing is written, and the padding
					// below zero-fills those 8 bytes.
					ranFile.seek(OFFSET_CALIBRATION_DATE_IN_CSD_FILE);
					ranFile.write(CommConst.doubleToByteArrayLitEnd(CalibrationDate));
				}
					
				//
				// pad with zeros up to the device info block
				//
	            int index = (int)ranFile.getFilePointer();
	            // Zero-fills up to startPosition + 3012, the device info block that readFromFile
	            // reaches through POSITION_AFTER_DESCRIPTION.
	            int length = (int)(startPosition + 3012 - index);
				byte [] bs = new byte [length];
				
				ranFile.write(bs);
				
				//
				// begin to write device info
				//
				ranFile.writeInt(NumOfDevices);
				ranFile.writeInt(NumOfChannels);
				ranFile.writeInt(NumOfSamples);
				ranFile.writeInt(SampleRate);
				ranFile.writeInt(SampleRateFactor);
				// Times are converted from epoch milliseconds to the RTC long form; readFromFile
				// reverses this with RTCLongToTime.
				Calendar time = Calendar.getInstance();
				time.setTimeInMillis(StartTime);
				ranFile.writeLong(CommConstDS310.RTCTimeToLong(CommConstDS310.CalendarToRTCTime(time)));
				time.setTimeInMillis(StopTime);
				ranFile.writeLong(CommConstDS310.RTCTimeToLong(CommConstDS310.CalendarToRTCTime(time)));
				ranFile.writeInt(Status);
				ranFile.write(CommConst.shortToByteArray(VersionOfLoggerFirmware));
				// data follows the channel headers, 918 bytes per channel
				PointerToFirstSample = OFFSET_START_CHANNEL_HEADER + CommConstDS310.CSD_FILE_ONE_CHANNEL_HEADER_LENGTH * NumOfChannels;
				ranFile.writeInt(PointerToFirstSample);
				
				// The CRC comes from the fields, not from the bytes just written, so every field
				// it uses must already hold its final value.
				CRC                    = calculate_crc(fileName);
				byte [] byteCRC = new byte[2];
				byteCRC = CommConst.shortToByteArray(CRC);
				ranFile.write(byteCRC);
				
				byteCRC = CommConst.shortToByteArray(DeviceType);
				ranFile.write(byteCRC);
				
				index = (int)ranFile.getFilePointer();
				// Pads to the first channel header at 3586. With startPosition 34 the device block
				// ends at 34 + 3012 + 50 = 3096, leaving 490 zero bytes.
				length = OFFSET_START_CHANNEL_HEADER - index;
				bs = new byte [length];
				ranFile.write(bs);
			}
			else {
				// Layout before version 3: 3012 bytes for Pref, DeviceID and description, then 40
				// bytes of device info and the 500-byte Reserved block, 3552 bytes in all, the
				// value of LENGTH.
				ranFile.seek(startPosition);
				
				ranFile.writeLong(Pref);
				ranFile.writeInt(DeviceID);
				ranFile.writeUTF(myDescription);
				
				int index = (int)ranFile.getFilePointer();
				int length = (int)(startPosition + 3012 - index);
				byte [] bs = new byte [length];
				ranFile.write(bs);
				
				ranFile.writeInt(NumOfDevices);
				ranFile.writeInt(NumOfChannels);
				ranFile.writeInt(NumOfSamples);
				ranFile.writeInt(SampleRate);
				ranFile.writeInt(SampleRateFactor);
				ranFile.writeLong(StartTime);
				ranFile.writeLong(StopTime);
				ranFile.writeInt(Status);
				ranFile.write(Reserved);
			}
		} catch (Exception e) {
			
			e.printStackTrace();
			
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Fills this object from the header at startPosition and stores the version from offset 0 in
	 * versionOfFile. It returns false if the version, Pref, DeviceID or description cannot be
	 * read. Unreadable text fields fall back to defaults. An EOF in the device block stops reading
	 * but still returns true, leaving later fields as they were.
	 */
	public boolean readFromFile(RandomAccessFile ranFile, long startPosition) {

		int fileVersion = 0;
		
		try
		{
			ranFile.seek(0);
			fileVersion = ranFile.readInt();
			versionOfFile = fileVersion;
			
		} catch(Exception e) {
			
			System.out.println("NProtocolHeader.readFromFile: get file version error.");
			
			e.printStackTrace();
		
			return false;
		}
		
		try {

			ranFile.seek(startPosition);

			Pref = ranFile.readLong();

			DeviceID = ranFile.readInt();

			// begin to read description
			myDescription = ranFile.readUTF();
		}
		catch(EOFException eof) {
			
			System.out.println("NProtocolHeader.readFromFile: end of file.");
			
			eof.printStackTrace();

			return false;
			
		} catch (Exception e) {

			return false;
		} 
		
		
		// Read tester info
		try {
				if(fileVersion >= 3)
				{
					// These offsets are absolute, not relative to startPosition; they match the
					// writer's slots when startPosition is 34.
					ranFile.seek(OFFSET_TESTER_NAME_IN_CSD_FILE);
					TesterName = ranFile.readUTF();
					ranFile.seek(OFFSET_COMPANY_NAME_IN_CSD_FILE);
					CompanyName = ranFile.readUTF();
					ranFile.seek(OFFSET_COMPANY_SHORT_ADDR_IN_CSD_FILE);
					CompanyShortAddress = ranFile.readUTF();
					ranFile.seek(OFFSET_SERVICE_COMPANY_NAME_IN_CSD_FILE);
					ServiceCompanyName = ranFile.readUTF();
					ranFile.seek(OFFSET_SERVICE_COMPANY_SHORT_ADDR_IN_CSD_FILE);
					ServiceCompanyShortAddress = ranFile.readUTF();
					ranFile.seek(OFFSET_DEVICE_NAME_IN_CSD_FILE);
					
					DeviceName = ranFile.readUTF();
					ranFile.seek(OFFSET_CALIBRATION_DATE_IN_CSD_FILE);
					byte[] calDate = new byte[8];
					ranFile.readFully(calDate);
					CalibrationDate = CommConst.byteArrayToDouble(calDate);
				}
				else
				{
					TesterName = "Default Tester";
					CompanyName = "Default Company";
					CompanyShortAddress = "Default Company Address";
					ServiceCompanyName = "Default Service Company";
					ServiceCompanyShortAddress = "Default Service Company Address"; 
					DeviceName = DEFAULT_CS502_NAME;
					CalibrationDate = 0.0;
				}
			} catch (UTFDataFormatException de) {
				// Any failure resets every version 3 text field and the calibration date together,
				// not only the slot that failed.
				TesterName = "Default Tester";
				CompanyName = "Default Company";
				CompanyShortAddress = "Default Company Address";
				ServiceCompanyName = "Default Service Company";
				ServiceCompanyShortAddress = "Default Service Company Address"; 
				DeviceName = DEFAULT_CS502_NAME;
				CalibrationDate = 0.0;
			} catch (Exception e) {
				TesterName = "Default Tester";
				CompanyName = "Default Company";
				CompanyShortAddress = "Default Company Address";
				ServiceCompanyName = "Default Service Company";
				ServiceCompanyShortAddress = "Default Service Company Address"; 
				DeviceName = DEFAULT_CS502_NAME;
				CalibrationDate = 0.0;
			}
		
		


		try {
			// In both layouts the device info starts 3012 bytes past startPosition.
			ranFile.seek(startPosition + POSITION_AFTER_DESCRIPTION);
			
			NumOfDevices = ranFile.readInt();
			NumOfChannels = ranFile.readInt();
			NumOfSamples = ranFile.readInt();
			SampleRate = ranFile.readInt();
			SampleRateFactor = ranFile.readInt();
			
			if(fileVersion >= 3) {
				try {
					// If an RTC value cannot be read or converted, the exception is dropped and
					// StartTime or StopTime keeps its earlier value.
					Calendar time = Calendar.getInstance();
					CommConstDS310.RTCLongToTime(time, ranFile.readLong());
					StartTime = time.getTimeInMillis();
					
					time = Calendar.getInstance();
					CommConstDS310.RTCLongToTime(time, ranFile.readLong());
					StopTime = time.getTimeInMillis();
				} catch (Exception e) {
				}
			} else {

				StartTime = ranFile.readLong();
				StopTime = ranFile.readLong();
			}

			Status = ranFile.readInt();
			 
			if(fileVersion >= 3) {
				try {
					// Java evaluates arguments left to right, so the first byte read becomes the
					// first argument.
					VersionOfLoggerFirmware    = CommConst.bytesToShort(ranFile.readByte(), ranFile.readByte());
					PointerToFirstSample       = ranFile.readInt();
					CRC     = CommConst.bytesToShort(ranFile.readByte(), ranFile.readByte());
					
					// DeviceType is read only from version 4 on; in a version 3 file those two
					// bytes become the start of Reserved.
					if(fileVersion >= 4)
					    DeviceType = CommConst.bytesToShort(ranFile.readByte(), ranFile.readByte());
					// Reserved is resized to reach the first channel header: with startPosition 34
					// that is 3586 - 3096 = 490 bytes for version 4 and 492 for version 3.
					int index = (int)ranFile.getFilePointer();
					int length = OFFSET_START_CHANNEL_HEADER - index;
		            Reserved = new byte [length];
					ranFile.read(Reserved);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Reads into the existing Reserved array, so its current length (500 unless
				// replaced) sets how many bytes are read.
				ranFile.read(Reserved);
			}
		} catch(EOFException eof) {
			System.out.println("NProtocolHeader.readFromFile: end of file.");
			
			eof.printStackTrace();
		} catch (Exception e) {

			e.printStackTrace();

			return false;
		}

		return true;
	}
	

	
	
	/**
	 * Null keeps the previous description; longer text is cut to 1000 chars. The version 3 writer
	 * then caps it at 128 UTF-8 bytes.
	 */
	public void setDescription(String desc) {
		
		if(desc == null)
			return;
		
		if(desc.length() > MAX_DESCRIPTION_LENGTH)
			myDescription = desc.substring(0, MAX_DESCRIPTION_LENGTH);
		else
			myDescription = desc;
	}
	
	public String getDescription() {
		return myDescription;
	}
	
	public long getReferenceNumber() {
		return Pref;
	}
	
	/**
	 * Sets Pref once, from StartTime. An already set Pref is kept, and false means StartTime is
	 * still 0. E.g. StartTime 1,000 gives a Pref from 100,000 to 100,099, because the random part
	 * casts to an int from 0 to 99.
	 */
	public boolean initiateReferenceNumber() {
		if(Pref != STARTING_PREF)
			return true;
		
		if(StartTime == 0)
			return false;
		
		Pref = StartTime * 100 + (int)(Math.random()*100);
		
		return true;
	}
	
	
	private final int DEFAULT_SAMPLE_RATE_FACTOR = 1000;
	private final String DEFAULT_DESCRIPTION = "CS Record File ";
	private static final int RESERVED_BYTE_LENGTH = 500;
	private static final int MAX_DESCRIPTION_LENGTH = 1000;
											

	/**
	 * The device info block begins this many bytes past startPosition in both layouts.
	 */
	private static final long POSITION_AFTER_DESCRIPTION = 3012L;
	public static final long STARTING_PREF = -1L;
	public static final long DEFAULT_START_AND_END_TIME = 0L;
	
	/**
	 * Equals 3586 - 34, the span from startPosition 34 to the first channel header, and the full
	 * size of the old layout.
	 */
	public static final long LENGTH = 3552;
	
	public long Pref = STARTING_PREF;
	public int DeviceID;
	private String myDescription = DEFAULT_DESCRIPTION;
	public int NumOfDevices;
	public int NumOfChannels;
	public int NumOfSamples;
	public int SampleRate;
	public int SampleRateFactor = DEFAULT_SAMPLE_RATE_FACTOR;
	public long StartTime = DEFAULT_START_AND_END_TIME;
	public long StopTime = DEFAULT_START_AND_END_TIME;
	public int Status = STATUS_NEW;
	/**
	 * readFromFile replaces this with an array sized to the remaining gap for version 3 and later.
	 */
	public byte[] Reserved = new byte[RESERVED_BYTE_LENGTH];
	public String FileName = "DS CSD";
	public short VersionOfLoggerFirmware = 0;
	public int PointerToFirstSample = 0;
	public short CRC = 0;
	public short DeviceType = 0;
	
	private static final String DEFAULT_CS502_NAME = "CS502";
	
	//
    // the following fields are used from file version 3 on
    //
    public String TesterName = "Default Tester";
    public String CompanyName = "Default Company"; 
    public String CompanyShortAddress = "Default Company Address";
    public String ServiceCompanyName = "Default Service Company";
    public String ServiceCompanyShortAddress= "Default Service Company Address"; 
    public String DeviceName = DEFAULT_CS502_NAME;
    public double CalibrationDate = 0.0;
    //
    
    private int OFFSET_TESTER_NAME_IN_CSD_FILE = 176;
    /**
     * Absolute offsets of the version 3 slots, each the previous one plus its slot size (34 for
     * names, 130 for addresses), e.g. 210 + 34 = 244.
     */
    private int OFFSET_COMPANY_NAME_IN_CSD_FILE = 210;
    private int OFFSET_COMPANY_SHORT_ADDR_IN_CSD_FILE = 244;
    private int OFFSET_SERVICE_COMPANY_NAME_IN_CSD_FILE = 374;
    private int OFFSET_SERVICE_COMPANY_SHORT_ADDR_IN_CSD_FILE = 408;
    private int OFFSET_DEVICE_NAME_IN_CSD_FILE = 538;
    private int OFFSET_CALIBRATION_DATE_IN_CSD_FILE = 572;
    
    
    /**
     * Channel headers start here, and sample data follows NumOfChannels of them.
     */
    public final static int OFFSET_START_CHANNEL_HEADER = 3586;
    
    /**
     * Absolute CRC position: 34 + 3012 + 20 + 16 + 4 + 2 + 4 = 3092 when startPosition is 34.
     */
    private int OFFSET_CRC_IN_CSD_FILE = 3092;
    
   
    /**
     * Rewrites only Pref and the CRC in place. Pref is assigned before calculate_crc because the
     * CRC covers it. The Pref position is relative while the CRC offset is absolute. Any exception
     * returns false without being printed.
     */
    public boolean writePrefAndCRCIntoFile(RandomAccessFile ranFile, long startPosition, long pref, String fileName) {
    	
		try {
		
			ranFile.seek(startPosition);
			Pref = pref;
			ranFile.writeLong(Pref);
			
			ranFile.seek(OFFSET_CRC_IN_CSD_FILE);
			CRC = calculate_crc(fileName);
			byte [] byteCRC = new byte[2];
			byteCRC = CommConst.shortToByteArray(CRC);
			ranFile.write(byteCRC);
		} catch (Exception e) {
			return false;
		}
		return true;
    }
	
	/**
	 * Fills a CRC_LOGGER_PROTOCOL_INFO from the current fields and runs CRC16 over its byte form.
	 * NumOfChannels is cast to a byte, so only its low 8 bits count. One data offset serves as the
	 * data area, first-sample pointer and end of protocol. A null fileName throws
	 * NullPointerException at toUpperCase.
	 */
	public short calculate_crc(String fileName) {
		CRC16 crc = new CRC16();
		CRC_LOGGER_PROTOCOL_INFO crcPInfo = new CRC_LOGGER_PROTOCOL_INFO();
		
		
		crcPInfo.setNumberOfChannel((byte)NumOfChannels);
		crcPInfo.setSampleRate(SampleRate);
		crcPInfo.setOffsetOfDataArea(OFFSET_START_CHANNEL_HEADER + CommConstDS310.CSD_FILE_ONE_CHANNEL_HEADER_LENGTH * NumOfChannels);
		crcPInfo.setPointerToFirstSample(crcPInfo.getOffsetOfDataArea());
		crcPInfo.setPointerToEndOfProtocol(crcPInfo.getOffsetOfDataArea());

		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(StartTime);
		long fileStartTime = CommConstDS310.RTCTimeToLong(CommConstDS310.CalendarToRTCTime(time));
		
		time.setTimeInMillis(StopTime);
		long fileStopTime  = CommConstDS310.RTCTimeToLong(CommConstDS310.CalendarToRTCTime(time));
		
		// Both times go through the same RTC conversion as writeIntoFile and are divided by 1000
		// before being stored.
		crcPInfo.setTimeOfFirstSample(fileStartTime/1000);
		crcPInfo.setTimeOfLastSample(fileStopTime/1000);
		crcPInfo.setNumberOfSample(NumOfSamples);
		crcPInfo.setStatus(Status);
		// The name is upper-cased into a 12-byte field, so names differing only in case give the
		// same CRC.
		crcPInfo.setFileName(CommConst.stringToByteArray(fileName.toUpperCase(), 12));
		
		crcPInfo.setPref(Pref);
		
		byte[] test = crcPInfo.buildByteArray();
	  char ch = crc.caluCRC(test);
		
		return (short)ch;
	}
	
    /**
     * Set by readFromFile and carried by copy; writeIntoFile reads the version from the file
     * instead of this field.
     */
    public int versionOfFile = 0; 

}
