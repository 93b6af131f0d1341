package com.cs.cscomm.structs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.log4j.Logger;

/**
 * Fixed 204-byte little-endian channel record. Fields are read and written in declaration order,
 * so any reorder or resize shifts every later offset.
 */
public class CSCOMM_DS310_CHANNEL_SETTING extends CSCOMM_BASE_STRUCT{

	static Logger logger = Logger.getLogger(CSCOMM_DS310_CHANNEL_SETTING.class
			.getName());
	
	private static int LENGTH_2 = 2;
	private static int LENGTH_4 = 4;
	private static int LENGTH_7 = 7;
	private static int LENGTH_8 = 8;
	private static int LENGTH_12 = 12;
	private static int LENGTH_20 = 20;
	private static int LENGTH_21 = 21;
	
	public static int MEA_SLAVE_TYPE_EXTERANL_ANA = 3;
	public static int MEA_SLAVE_TYPE_BUS_SENSOR = 4;
	
	public static int MEASURE_TYPE_NA = 119; // 'W' indicate invalid
	
	public static int DEVICE_TYPE_EXT_ANALOGUE = 13568;// Extended ANALOGUE type for ethernet device
	
	public CSCOMM_DS310_CHANNEL_SETTING()
	{
		// 1 + 4*21 + 1 + 1 + 12 + 4*4 + 4*1 + 4*4 + 2 + 3*1 + 4*4 + 4 + 20 + 4*4 + 1 + 7 = 204.
		size = 204;
	}
	
	@Override
	public boolean parseByteArray(byte[] byteArray) {
		try {
			ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
			byteBuf.order(ByteOrder.LITTLE_ENDIAN);
			
			// The logical number is read first because it decides whether the rest of the record
			// is parsed at all.
			LogicalChannelNo = byteBuf.get();
			
			// The content is default, parse done
			if ((LogicalChannelNo == 0) || (LogicalChannelNo == -1)) {
				return false;
			}
			
			logger.debug("Parse Logica NO = " + LogicalChannelNo);
			
			byteBuf.get(DeviceDescription, 0, LENGTH_21);
			byteBuf.get(SubDevDescription, 0, LENGTH_21);
			byteBuf.get(SensorDescription, 0, LENGTH_21);
			byteBuf.get(ChannelDescription, 0, LENGTH_21);
			Resolution = byteBuf.get();
			UnitIndex = byteBuf.get();
			byteBuf.get(UnitInASCII, 0, LENGTH_12);
			
			DeviceID = byteBuf.getInt();
			SubDeviceID = byteBuf.getInt();
			SensorID = byteBuf.getInt();
			ChannelID = byteBuf.getInt();
			
			
			SlaverType = byteBuf.get();
			SlaverAddr = byteBuf.get();
			SlaverInnerChannelNo = byteBuf.get();
			MeasureType = byteBuf.get();
			AnaScalingHi = byteBuf.getFloat();
			AnaScalingLo = byteBuf.getFloat();
			MBA1 = byteBuf.getFloat();
			MBA0 = byteBuf.getFloat();
			MBValueAddr = byteBuf.getShort();
			MBInputValueType = byteBuf.get();
			MBOutputValueType = byteBuf.get();
			MBAccessFuncCode = byteBuf.get();

			MBScalingHi = byteBuf.getFloat();
			MBScalingLo = byteBuf.getFloat();
			MBRangeHi = byteBuf.getFloat();
			MBRangeLo = byteBuf.getFloat();
			
			// Every branch consumes exactly 4 bytes, so the type only changes how those bytes are
			// read, not where later fields start. Even the 64-bit and FP64 types occupy just 4
			// bytes here.
			switch(MBInputValueType)
			{
				case 0x01://INT16 (signed)
				case 0x02://UINT16 (unsigned)
				case 0x03://INT32 (signed long)
				case 0x04://UINT32 (unsigned long)
				case 0x05://INT64 (signed long)
				case 0x06://UINT64 (unsigned long)
					// The integer is widened to float, so values beyond 2^24 lose precision when
					// kept in ErrorValue.
					ErrorValue = byteBuf.getInt();
					break;
				case 0x07://FP32 (single precise)
				case 0x08://FP64 (double precise)
					ErrorValue = byteBuf.getFloat();
					break;
				case 0x09://ASCII (8bits)
				case 0x0A://UTF8  (8bits)
					ErrorValue = byteBuf.getInt();
					break;
				default:
					ErrorValue = byteBuf.getFloat();
					break;
			}			
			
			byteBuf.get(VirtualCalcFormula, 0, LENGTH_20);


			VirtualConstantValueA = byteBuf.getFloat();
			VirtualConstantValueB = byteBuf.getFloat();
			VirtualConstantValueC = byteBuf.getFloat();
			VirtualConstantValueD = byteBuf.getFloat();
			
			ChOptionalConfig = byteBuf.get();
			byteBuf.get(Reserved, 0, LENGTH_7);

			return true;

		} catch (Exception ex) {
			System.out.println("CSCOMM_DS310_CHANNEL_SETTING: "
					+ ex.getMessage());
		}
		return false;
	}

	
	@Override
	public byte[] buildByteArray() {
		try {
			byte[] byteArray = new byte[size];
			ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
			byteBuf.order(ByteOrder.LITTLE_ENDIAN);

			byteBuf.put(LogicalChannelNo);
			byteBuf.put(DeviceDescription);
			byteBuf.put(SubDevDescription);
			byteBuf.put(SensorDescription);
			byteBuf.put(ChannelDescription);
			byteBuf.put(Resolution);
			byteBuf.put(UnitIndex);
			byteBuf.put(UnitInASCII);
			
			byteBuf.putInt(DeviceID);
			byteBuf.putInt(SubDeviceID);
			byteBuf.putInt(SensorID);
			byteBuf.putInt(ChannelID);
			
			byteBuf.put(SlaverType);
			byteBuf.put(SlaverAddr);
			byteBuf.put(SlaverInnerChannelNo);
			byteBuf.put(MeasureType);
			byteBuf.putFloat(AnaScalingHi);
			byteBuf.putFloat(AnaScalingLo);
			byteBuf.putFloat(MBA1);
			byteBuf.putFloat(MBA0);
			byteBuf.putShort(MBValueAddr);
			byteBuf.put(MBInputValueType);
			byteBuf.put(MBOutputValueType);
			byteBuf.put(MBAccessFuncCode);
			byteBuf.putFloat(MBScalingHi);
			byteBuf.putFloat(MBScalingLo);
			byteBuf.putFloat(MBRangeHi);
			byteBuf.putFloat(MBRangeLo);
			
			// Must mirror the parse switch so the 4-byte slot stays aligned. The (int) cast
			// truncates toward zero, so 3.7 is written as 3.
			switch(MBInputValueType)
			{
				case 0x01://INT16 (signed)
				case 0x02://UINT16 (unsigned)
				case 0x03://INT32 (signed long)
				case 0x04://UINT32 (unsigned long)
				case 0x05://INT64 (signed long)
				case 0x06://UINT64 (unsigned long)
					byteBuf.putInt((int)ErrorValue);
					break;
				case 0x07://FP32 (single precise)
				case 0x08://FP64 (double precise)
					byteBuf.putFloat(ErrorValue);
					break;
				case 0x09://ASCII (8bits)
				case 0x0A://UTF8  (8bits)
					byteBuf.putInt((int)ErrorValue);
					break;
				default:
					byteBuf.putFloat(ErrorValue);
					break;
			}			
			
			// put writes the whole array, so each byte[] field must keep its declared length. A
			// longer array overflows the buffer and the method returns null. A shorter one shifts
			// every later field.
			byteBuf.put(VirtualCalcFormula);


			byteBuf.putFloat(VirtualConstantValueA);
			byteBuf.putFloat(VirtualConstantValueB);
			byteBuf.putFloat(VirtualConstantValueC);
			byteBuf.putFloat(VirtualConstantValueD);
			
			byteBuf.put(ChOptionalConfig);
			byteBuf.put(Reserved);

			return byteArray;
			
			
		} catch (Exception ex) {
			
		}

		return null;
	}
	

	public  byte               LogicalChannelNo;  // Logical channel number
	public  byte[]             DeviceDescription = new byte[LENGTH_21]; // The Device description
	public  byte[]             SubDevDescription = new byte[LENGTH_21]; // The Sub device descroption
	public  byte[]             SensorDescription = new byte[LENGTH_21]; // The Sensor description
	public  byte[]             ChannelDescription = new byte[LENGTH_21]; // The Channel description
	public  byte               Resolution;     // Operator can adjust the resolution of the parameter
	public  byte               UnitIndex;
	public  byte[]             UnitInASCII = new byte[LENGTH_12]; // Customer Unit in ASCII

	  
	public  int                DeviceID = 0;    // default set to zero
	public  int                SubDeviceID = 0; // default set to zero
	public  int                SensorID = 0;    // default set to zero
	public  int                ChannelID = 0;   // default set to zero
	
	public  byte               SlaverType;     // Sensor type
	public  byte               SlaverAddr;     // Address

	public  byte               SlaverInnerChannelNo;    // Channel No, for ext ana sensor it is always 01, for bus sensor it is the channel FA300 HUMT,PRES:1~3
	public  byte               MeasureType;           // Measurement type (FA300 RH/T,Pres)
	
	public  float              AnaScalingHi;     // Scaling max. value,for ANA Master GE type, it is scaling hi value; for ANA Master USA, it is (VH-V4MA)/(V20MA-V4MA)*(SH-SL) + SL; 
	//the currently used analog scaling is supported by changing the upper scaling value and lower scaling value 
	public  float              AnaScalingLo;     // Scaling min. value,for ANA Master GE type, it is scaling lo value; for ANA Master USA, it is (VL-V4MA)/(V20MA-V4MA)*(SH-SL) + SL;

	public  float              MBA1;		  		// Mod-Bus A1 value;
	public  float              MBA0;		  		// Mod-Bus A0 value;
	public  short              MBValueAddr;  		// Mod-Bus value address
	public  byte               MBInputValueType;   	// Mod-Bus input value type
	public  byte               MBOutputValueType;	// Mod-Bus output value type
	public  byte               MBAccessFuncCode;	// Mod-Bus Access Function Code
	public  float              MBScalingHi;			// Mod-Bus Scaling value Hi
	public  float              MBScalingLo;			// Mod-Bus Scaling value Lo
	public  float              MBRangeHi;
	public  float              MBRangeLo;

	public  float              ErrorValue;           // Mod-Bus value type isNA value
	
	public  byte[]             VirtualCalcFormula = new byte[LENGTH_20];
	public  float              VirtualConstantValueA;
	public  float              VirtualConstantValueB;
	public  float              VirtualConstantValueC;
	public  float              VirtualConstantValueD;
	
	public  byte               ChOptionalConfig;              // for FA300 the Hi is set 1 means Relative humidity, Lo is set 1 means calculate DATETIME rate;
	public  byte[]             Reserved = new byte[LENGTH_7];

}
