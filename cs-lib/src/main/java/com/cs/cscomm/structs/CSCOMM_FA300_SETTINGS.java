/*
 * Reads and writes a sensor settings block in little-endian order: two unit bytes, a pressure
 * float, an analogue output selection with its 4 mA and 20 mA range values, serial and item
 * numbers, and a 64-bit date. These fields take 1 + 1 + 4 + 1 + 4 + 4 + 4 + 4 + 8 = 31 of the 51
 * bytes in size. Parsing ignores the remaining 20 bytes, and building leaves them zero.
 */
package com.cs.cscomm.structs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CSCOMM_FA300_SETTINGS extends CSCOMM_SENSOR_SETTING_STRUCT {
	
	public CSCOMM_FA300_SETTINGS() {
		size = 51;
	}
	
	@Override
	public boolean parseByteArray(byte[] byteArray) {
		try {
			ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
			byteBuf.order(ByteOrder.LITTLE_ENDIAN);

			// Parsing needs at least 31 bytes; a shorter array throws BufferUnderflowException,
			// which is caught, and false is returned after the fields read so far have been set.
			TemperatureUnit = byteBuf.get();
			
			HumidityUnitCh3 = byteBuf.get();
			Pressure = byteBuf.getFloat();
			AnalogueOutSelection = byteBuf.get();
			Value4MA = byteBuf.getFloat();
			Value20MA = byteBuf.getFloat();
			SerialNumber = byteBuf.getInt();
			ItemNumber = byteBuf.getInt();
			// Date is taken as a raw 64-bit little-endian value with no conversion applied here.
			Date = byteBuf.getLong();
			
			return true;

		} catch (Exception ex) {
			System.out.println("CSCOMM_FA300_SETTINGS: " + ex.getMessage());
		}
		return false;
	}

	@Override
	public byte[] buildByteArray() {
		try {
			byte[] byteArray = new byte[size];
			ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
			byteBuf.order(ByteOrder.LITTLE_ENDIAN);

			byteBuf.put(TemperatureUnit);
			byteBuf.put(HumidityUnitCh3);
			byteBuf.putFloat(Pressure);
			byteBuf.put(AnalogueOutSelection);
			
			byteBuf.putFloat(Value4MA);
			byteBuf.putFloat(Value20MA);
			byteBuf.putInt(SerialNumber);
			byteBuf.putInt(ItemNumber);
			// The date ends at offset 31, so byteArray[31] through byteArray[50] stay zero.
			byteBuf.putLong(Date);

			return byteArray;

		} catch (Exception ex) {

		}

		return null;
	}


	public byte 		TemperatureUnit;   
	public byte     HumidityUnitCh3;        	  // HUMT, PRES calculation
	public float    Pressure;            		// customer use barometric pressure (mb) for calculation of HUMT and PRES
	public byte		AnalogueOutSelection; 		//analog output: 1-HUMT [C or F]; 2-humidity [%] 
	public float	Value4MA;					//range value when at 4 mA [°C or %]
	public float	Value20MA;					//range value when at 20 mA [°C or %]
	public int     SerialNumber;
	public int	ItemNumber;
	public long Date;

	private byte[] Reserved = new byte[20];

}
