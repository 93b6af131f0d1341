/*
 * Serializes one channel's settings to and from a fixed 918-byte block in a RandomAccessFile.
 * readFromFile and writeIntoFile first read the file version from the int at offset 0 and choose
 * the layout from it. From version 3 on, sub-device, device and sensor text slots follow the
 * description, and above version 4 a slave address byte comes before the reserved tail.
 * writeIntoFileC writes the newest layout at the current file pointer without checking the
 * version. The two small write methods patch Pref or the min/max pair in place.
 */
package com.cs.database;

import com.cs.cscomm.CommConst;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;

public class NChannelHeader implements Serializable {
	private static final long serialVersionUID = -1533074465632656988L;

	/**
	 * Reserved_4 fills the last 33 bytes of the block. Reserved_5 is one byte shorter because
	 * versions above 4 use that byte for slaveAddress.
	 */
	private static final int RESERVED_BYTE_LENGTH = 33;
	private static final int RESERVED_BYTE_LENGTH_5 = 32;
	private static final int MAX_DESCRIPTION_LENGTH = 256;
	private static final int MAX_UNIT_TEXT_LENGTH = 20;
	
	private final String DEFAULT_DESCRIPTION = "Channel";
	
	/**
	 * Offsets of ChannelNumber (780) and Resolution (848) inside the block. Writers pad with zero
	 * bytes up to each one and readers seek to each one, so variable-length text before them never
	 * shifts these fields.
	 */
	private static final long POSITION_AFTER_DESCRIPTION = 780L;
	private static final long POSITION_AFTER_UNIT_TEXT = 848L;
	
	/**
	 * 848 + 4 for Resolution + 16 for Min and Max + 16 for the four ids + 1 for channelConfig + 33
	 * tail bytes = 918.
	 */
	public static final long LENGTH = 918L;
	public static final double DEFAULT_MIN_MAX_VALUE = -9999D;
	
	public long Pref;
	public int DeviceID;
	
	private String myDescription = "";
	
	public int ChannelNumber;
	public int Unit;
	
	private String myUnitText = "";
	
	public int Resolution;
	/**
	 * Both stay -9999 until a value is read from a file or set.
	 */
	public double Min = DEFAULT_MIN_MAX_VALUE;
	public double Max = DEFAULT_MIN_MAX_VALUE;
	
	public byte[] Reserved_4 = new byte[RESERVED_BYTE_LENGTH];
	public byte[] Reserved_5 = new byte[RESERVED_BYTE_LENGTH_5];
	
	public String subDeviceDescription = "";
	public String deviceDescription = "";
	public String sensorDescription = "";
	public int newDeviceID = 0;
	public int subDeviceID = 0;
	public int sensorID = 0;
	public int channelID = 0;
	public byte channelConfig = 0;
	public int slaveAddress = 0;

	/**
	 * These give 138, 268 and 289: Pref takes 8 bytes, the description and sub-device slots take
	 * 130 each and the device slot takes 21. The sensor slot after it is also 21 bytes, so the
	 * text area ends at 310.
	 */
	public int OFFSET_SUB_DEVICE_DESC_IN_CHANNEL_HEADER = 8+130;
	public int OFFSET_DEVICE_DESC_IN_CHANNEL_HEADER = 8+130+130;
	public int OFFSET_SENSOR_DESC_IN_CHANNEL_HEADER = 8+130+130+21;
	
	/**
	 * Copies the fields that readFromFile fills, except Reserved_4. Reserved_5 is assigned by
	 * reference, so both headers then share one array.
	 */
	public void copy (NChannelHeader chheader) {
		Pref = chheader.Pref;
		myDescription = chheader.myDescription;
		ChannelNumber = chheader.ChannelNumber;
		Unit = chheader.Unit;
		myUnitText = chheader.getUnitText();
		Resolution = chheader.Resolution;
		Min = chheader.Min;
		Max = chheader.Max;
		DeviceID = chheader.DeviceID;
		Reserved_5 = chheader.Reserved_5;
		subDeviceDescription = chheader.subDeviceDescription;
		deviceDescription = chheader.deviceDescription;
		sensorDescription = chheader.sensorDescription;
		newDeviceID = chheader.newDeviceID;
		subDeviceID = chheader.subDeviceID;
		sensorID = chheader.sensorID;
		channelID = chheader.channelID;
		channelConfig = chheader.channelConfig;
		slaveAddress = chheader.slaveAddress;
	}
	
	/**
	 * A null argument is ignored and the previous text kept. Longer text is cut to its first 256
	 * chars.
	 */
	public void setDescription(String desc) {
		
		if(desc != null) {
			if(desc.length() > MAX_DESCRIPTION_LENGTH) {
				myDescription = desc.substring(0,MAX_DESCRIPTION_LENGTH);
			} else {
				myDescription = desc;
			}
		}
	}
	
	public String getDescription() {
		return myDescription;
	}
	
	/**
	 * Same rule as setDescription, with a 20-char limit.
	 */
	public void setUnitText(String unitText) {
		if(unitText != null) {
			if(unitText.length() > MAX_UNIT_TEXT_LENGTH) {
				myUnitText = unitText.substring(0,MAX_UNIT_TEXT_LENGTH);
			} else {
				myUnitText = unitText;
			}
		}
	}
	
	public String getUnitText() {
		return myUnitText;
	}
		
	/**
	 * Big-endian, high byte first, which is the order readUTF expects for its length prefix; for
	 * example, 300 gives 0x01 then 0x2C.
	 */
	public static byte[] shortToBytes(short sNum) {
		byte[] bytesRet = new byte[2];
		bytesRet[0] = (byte) ((sNum >> 8) & 0xff);
		bytesRet[1] = (byte) (sNum & 0xff);
		return bytesRet;
	}
	/**
	 * Writes this header at startPosition. Returns false if the version can't be read or if a
	 * later write throws. Failures in the three extra text slots are only printed, and the rest of
	 * the block is still written.
	 */
	protected boolean writeIntoFile (RandomAccessFile ranFile, long startPosition) {
		int fileVersion=0;
		
		try {
			ranFile.seek(0); //File version location
			fileVersion = ranFile.readInt();
		} catch (Exception se) {
			return false;
		}
		
		try {
			// readInt left the pointer at 4, so skipping startPosition - 4 bytes lands on
			// startPosition.
			ranFile.skipBytes((int)startPosition-4);
			
			ranFile.writeLong(Pref);
			byte[] chars = myDescription.getBytes("UTF-8");
			// A 130-byte slot: a 2-byte length followed by up to 128 UTF-8 bytes. Longer text is
			// truncated at a character boundary.
			byte[] source = new byte[MAX_DESCRIPTION_LENGTH/2+2];
			short utfLength = (short) chars.length;
			if (utfLength > MAX_DESCRIPTION_LENGTH/2) {
				utfLength = MAX_DESCRIPTION_LENGTH/2;
			}
			// Example: 127 ASCII bytes followed by a two-byte character make 129 bytes. The cap
			// gives 128, and byte 128 is a continuation byte (10xxxxxx), so utfLength steps back
			// to 127 and the whole character is dropped.
			while(utfLength < chars.length && (chars[utfLength] & 0xC0) == 0x80)
				utfLength--;
			byte[] shortBytes = shortToBytes(utfLength);
			System.arraycopy(shortBytes, 0, source, 0, shortBytes.length);
			System.arraycopy(chars, 0, source, 2, utfLength);
			ranFile.write(source); //UTF description, 2 leading bytes hold the length
			
			if(fileVersion >= 3)
			{
				try {
					// Null or blank text is stored as an empty string with length 0. These three
					// slots are cut at a plain byte count, without the step back used for the
					// description.
					if(subDeviceDescription==null||"".equals(subDeviceDescription.trim()))subDeviceDescription="";
					chars = subDeviceDescription.getBytes("UTF-8");
					source = new byte[MAX_DESCRIPTION_LENGTH/2+2];
					utfLength = (short) chars.length;
					if (utfLength > MAX_DESCRIPTION_LENGTH/2)
					{
						utfLength = MAX_DESCRIPTION_LENGTH/2;
					}
					shortBytes = shortToBytes(utfLength);
					System.arraycopy(shortBytes, 0, source, 0, shortBytes.length);
					System.arraycopy(chars, 0, source, 2, utfLength);
					ranFile.write(source);
					
					if(deviceDescription==null||"".equals(deviceDescription.trim()))deviceDescription="";
					chars = deviceDescription.getBytes("UTF-8");
					// The device and sensor slots are 21 bytes each: the 2-byte length plus at
					// most 19 bytes of text.
					source = new byte[MAX_UNIT_TEXT_LENGTH+1];
					utfLength = (short) chars.length;
					if (utfLength > MAX_UNIT_TEXT_LENGTH-1)
					{
						utfLength = MAX_UNIT_TEXT_LENGTH-1;
					}
					shortBytes = shortToBytes(utfLength);
					System.arraycopy(shortBytes, 0, source, 0, shortBytes.length);
					System.arraycopy(chars, 0, source, 2, utfLength);
					ranFile.write(source);
					
					if(sensorDescription==null||"".equals(sensorDescription.trim()))sensorDescription="";
					chars = sensorDescription.getBytes("UTF-8");
					source = new byte[MAX_UNIT_TEXT_LENGTH+1];
					utfLength = (short) chars.length;
					if (utfLength > MAX_UNIT_TEXT_LENGTH-1)
					{
						utfLength = MAX_UNIT_TEXT_LENGTH-1;
					}
					shortBytes = shortToBytes(utfLength);
					System.arraycopy(shortBytes, 0, source, 0, shortBytes.length);
					System.arraycopy(chars, 0, source, 2, utfLength);
					ranFile.write(source);
				}
				catch (Exception ee)
				{
					ee.printStackTrace();
				}
			}
			
			// The padding is measured from the actual file pointer, so ChannelNumber lands at
			// offset 780 both when the extra slots were written (470 zero bytes) and when they
			// were not (642 zero bytes).
			long tmpLength = startPosition + POSITION_AFTER_DESCRIPTION -ranFile.getFilePointer();
			byte[] tmpBytes = new byte[(int)tmpLength];
			ranFile.write(tmpBytes);
			
			ranFile.writeInt(ChannelNumber);
			ranFile.writeInt(Unit);
			// writeUTF adds its own 2-byte length, and the gap up to offset 848 is then
			// zero-filled the same way.
			ranFile.writeUTF(myUnitText);
			
			tmpLength = startPosition + POSITION_AFTER_UNIT_TEXT -ranFile.getFilePointer();
			tmpBytes = new byte[(int)tmpLength];
			ranFile.write(tmpBytes);
			
			ranFile.writeInt(Resolution);
			ranFile.writeDouble(Min);
			ranFile.writeDouble(Max);
			ranFile.writeInt(newDeviceID);
			ranFile.writeInt(subDeviceID);
			ranFile.writeInt(sensorID);
			ranFile.writeInt(channelID);
			ranFile.writeByte(channelConfig);
			// Above version 4, the low byte of slaveAddress goes at 885 and 32 zero bytes follow
			// it. Older files get the Reserved_4 bytes there instead. Both fill the block to 918.
			if(fileVersion > 4) {
				ranFile.writeByte(slaveAddress);
				byte[] newReserved = new byte[RESERVED_BYTE_LENGTH_5];
				ranFile.write(newReserved);
			}
			else
			{
				ranFile.write(Reserved_4);
			}
		} catch (Exception fe) {
			return false;
		}
		return true;
	}
	
	/**
	 * Writes a whole block in the version 5 layout at the current pointer, so the caller has to
	 * position the file first. Its offsets match writeIntoFile: 470 zero bytes take the pointer
	 * from 310 to 780, and the unit text gets a fixed 60-byte slot (2 length bytes plus up to 58
	 * bytes) that ends at 848.
	 */
	protected boolean writeIntoFileC (RandomAccessFile ranFile) {
		try {
			ranFile.writeLong(Pref);
			byte[] chars = myDescription.getBytes("UTF-8");
			byte[] source = new byte[MAX_DESCRIPTION_LENGTH/2+2];
			short utfLength = (short) chars.length;
			if (utfLength > MAX_DESCRIPTION_LENGTH/2) {
				utfLength = MAX_DESCRIPTION_LENGTH/2;
			}
			while(utfLength < chars.length && (chars[utfLength] & 0xC0) == 0x80)
				utfLength--;
			byte[] shortBytes = shortToBytes(utfLength);
			System.arraycopy(shortBytes, 0, source, 0, shortBytes.length);
			System.arraycopy(chars, 0, source, 2, utfLength);
			ranFile.write(source); //UTF description, 2 leading bytes hold the length
			
			try {
				if(subDeviceDescription==null||"".equals(subDeviceDescription.trim()))subDeviceDescription="";
				chars = subDeviceDescription.getBytes("UTF-8");
				source = new byte[MAX_DESCRIPTION_LENGTH/2+2];
				utfLength = (short) chars.length;
				if (utfLength > MAX_DESCRIPTION_LENGTH/2)
				{
					utfLength = MAX_DESCRIPTION_LENGTH/2;
				}
				shortBytes = shortToBytes(utfLength);
				System.arraycopy(shortBytes, 0, source, 0, shortBytes.length);
				System.arraycopy(chars, 0, source, 2, utfLength);
				ranFile.write(source);
				
				if(deviceDescription==null||"".equals(deviceDescription.trim()))deviceDescription="";
				chars = deviceDescription.getBytes("UTF-8");
				source = new byte[MAX_UNIT_TEXT_LENGTH+1];
				utfLength = (short) chars.length;
				if (utfLength > MAX_UNIT_TEXT_LENGTH-1)
				{
					utfLength = MAX_UNIT_TEXT_LENGTH-1;
				}
				shortBytes = shortToBytes(utfLength);
				System.arraycopy(shortBytes, 0, source, 0, shortBytes.length);
				System.arraycopy(chars, 0, source, 2, utfLength);
				ranFile.write(source);
				
				if(sensorDescription==null||"".equals(sensorDescription.trim()))sensorDescription="";
				chars = sensorDescription.getBytes("UTF-8");
				source = new byte[MAX_UNIT_TEXT_LENGTH+1];
				utfLength = (short) chars.length;
				if (utfLength > MAX_UNIT_TEXT_LENGTH-1)
				{
					utfLength = MAX_UNIT_TEXT_LENGTH-1;
				}
				shortBytes = shortToBytes(utfLength);
				System.arraycopy(shortBytes, 0, source, 0, shortBytes.length);
				System.arraycopy(chars, 0, source, 2, utfLength);
				ranFile.write(source);
			}
			catch (Exception ee)
			{
				ee.printStackTrace();
			}
			
			byte[] tmpBytes = new byte[470];
			ranFile.write(tmpBytes);
			
			ranFile.writeInt(ChannelNumber);
			ranFile.writeInt(Unit);
			
			chars = myUnitText.getBytes("UTF-8");
			source = new byte[MAX_UNIT_TEXT_LENGTH*3];
			utfLength = (short) chars.length;
			if ( utfLength > MAX_UNIT_TEXT_LENGTH*3-2 ) {
				utfLength = MAX_UNIT_TEXT_LENGTH*3-2;
			}
			shortBytes = shortToBytes(utfLength);
			System.arraycopy(shortBytes, 0, source, 0, shortBytes.length);
			System.arraycopy(chars, 0, source, 2, utfLength);
			ranFile.write(source);

			ranFile.writeInt(Resolution);
			ranFile.writeDouble(Min);
			ranFile.writeDouble(Max);
			ranFile.writeInt(newDeviceID);
			ranFile.writeInt(subDeviceID);
			ranFile.writeInt(sensorID);
			ranFile.writeInt(channelID);
			ranFile.writeByte(channelConfig);
			ranFile.writeByte(slaveAddress);
			// Reserved_5 is written as it stands, so the block stays 918 bytes only while that
			// array keeps its 32 bytes.
			ranFile.write(Reserved_5);
		} catch (Exception fe) {
			return false;
		}
		return true;
	}
	
	/**
	 * Fills this header from the block at startPosition. Returns false if the version can't be
	 * read or a read fails with anything other than end of file. Reaching end of file returns true
	 * and keeps the fields read up to that point.
	 */
	public boolean readFromFile (RandomAccessFile ranFile, long startPosition) {
		int fileVersion=0;
		try {
			ranFile.seek(0); //File version location
			fileVersion = ranFile.readInt();
		} catch (Exception se) {
			return false;
		}
		
		if(fileVersion >= 3)	//V3
		{
			try {
				ranFile.seek(startPosition);
				Pref = ranFile.readLong();
				// readUTF consumes the 2-byte length prefix the writers store, so it reads exactly
				// the stored text.
				myDescription = ranFile.readUTF();
				
				// Errors in the extra text slots are ignored and leave those three strings
				// unchanged; reading then resumes at offset 780.
				try {
					ranFile.seek(startPosition+OFFSET_SUB_DEVICE_DESC_IN_CHANNEL_HEADER);
					subDeviceDescription = ranFile.readUTF();
					ranFile.seek(startPosition+OFFSET_DEVICE_DESC_IN_CHANNEL_HEADER);
					deviceDescription = ranFile.readUTF();
					ranFile.seek(startPosition + OFFSET_SENSOR_DESC_IN_CHANNEL_HEADER);
					sensorDescription = ranFile.readUTF();
				}
				catch (Exception ee)
				{
				}

				ranFile.seek(startPosition + POSITION_AFTER_DESCRIPTION);
				ChannelNumber = ranFile.readInt();
				Unit = ranFile.readInt();
				// With Unit 0 the text stored in the file is used, trimmed. Any other value takes
				// its text from CommConst.getPreDefinedUnit, and the stored text is read only to
				// move past it before the seek to 848.
				if(Unit==0)
				{
					myUnitText = ranFile.readUTF();
					if (null != myUnitText) {
						myUnitText = myUnitText.trim();
					}
				}
				else
				{
					myUnitText = CommConst.getPreDefinedUnit(Unit);
					ranFile.readUTF(); //dont need to store
				}
				ranFile.seek(startPosition + POSITION_AFTER_UNIT_TEXT);
				Resolution = ranFile.readInt();
				Min = ranFile.readDouble();
				Max = ranFile.readDouble();
				newDeviceID = ranFile.readInt();
				subDeviceID = ranFile.readInt();
				sensorID = ranFile.readInt();
				channelID = ranFile.readInt();
				channelConfig = ranFile.readByte();
				if(fileVersion > 4) {
					// readUnsignedByte gives 0 to 255, so a stored byte above 127 comes back as a
					// positive address.
					slaveAddress = ranFile.readUnsignedByte();
					ranFile.read(Reserved_5);
				} else {
					ranFile.read(Reserved_4);
				}
			} catch (EOFException eof) {
				//ignore
			} catch (Exception fe) {
				return false;
			}
			return true;
		}
		else
		{
			// Files below version 3 have no extra text slots and no id fields, so after Max only
			// the reserved bytes are read.
			try {
				ranFile.seek(startPosition);
				Pref = ranFile.readLong();
				myDescription = ranFile.readUTF();
				
				ranFile.seek(startPosition + POSITION_AFTER_DESCRIPTION);
				ChannelNumber = ranFile.readInt();
				Unit = ranFile.readInt();
				if(Unit==0)
				{
					myUnitText = ranFile.readUTF();
					if (null != myUnitText) {
						myUnitText = myUnitText.trim();
					}
				}
				else
				{
					myUnitText = CommConst.getPreDefinedUnit(Unit);
					ranFile.readUTF(); //dont need to store
				}
				ranFile.seek(startPosition + POSITION_AFTER_UNIT_TEXT);
				Resolution = ranFile.readInt();
				Min = ranFile.readDouble();
				Max = ranFile.readDouble();
				ranFile.read(Reserved_4);
			} catch (EOFException eof) {
				System.out.println("NChannelHeader.readFromFile: end of file.");
			} catch (Exception fe) {
				return false;
			}

			return true;
		}
		
	}
	
	/**
	 * Writes min first and then max, the order Min and Max have in the block, so startPosition has
	 * to be the file offset of Min (block start + 852). On failure the file is closed, so the
	 * caller's handle can't be used afterwards.
	 */
	public boolean writeMaxMinValueIntoFile (RandomAccessFile ranFile, long startPosition, double maxValue, double minValue) {
		try {
			ranFile.seek(startPosition);
			ranFile.writeDouble(minValue) ;
			ranFile.writeDouble(maxValue);
		} catch (Exception fe) {
			if (null!=ranFile) {
				try {
					ranFile.close();
				} catch (IOException ie) {}
			}
			
			return false;
		}

		return true;
	}
	
	/**
	 * Overwrites the 8 bytes at startPosition with this header's Pref field. A failure closes the
	 * file, as in writeMaxMinValueIntoFile.
	 */
	public boolean writePrefIntoFile (RandomAccessFile ranFile, long startPosition, long pref) {
		try {
			ranFile.seek(startPosition);
			ranFile.writeLong(Pref);
		} catch (Exception fe) {
			if (null!=ranFile) {
				try {
					ranFile.close();
				} catch (IOException ie) {}
			}
			
			return false;
		}
		
	return true;
	}
}
