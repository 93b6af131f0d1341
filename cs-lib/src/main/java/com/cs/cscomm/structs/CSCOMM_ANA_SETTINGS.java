/*
 * Converts analog sensor settings to and from a fixed 47-byte little-endian record. Both methods
 * use the same field order, with the nested ChSetting fields placed last, so a buffer from
 * buildByteArray parses back to the same values.
 */
package com.cs.cscomm.structs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CSCOMM_ANA_SETTINGS extends CSCOMM_SENSOR_SETTING_STRUCT{
	public CSCOMM_ANA_SETTINGS() {        
		size = 1 + 4 + 4 + 8 + 20 + 1 + 1 + 4 + 4;			//2f=47
	}
	
	@Override
	public boolean parseByteArray(byte[] byteArray) {
		
		try{		
			ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
			byteBuf.order(ByteOrder.LITTLE_ENDIAN);
			
			// Each read moves the buffer position forward. After 1+4+4+8 bytes, the 20 reserved
			// bytes start at offset 17 and InputType sits at offset 37. A buffer shorter than 47
			// bytes throws, and the method returns false.
			NumOfNnaChSupport = byteBuf.get();						//1
			SerialNumber = byteBuf.getInt();						//2
			ItemNumber = byteBuf.getInt();							//3
			Date = byteBuf.getLong();								//4
			byteBuf.get(Reserved, 0, 20);							//5
			ChSetting.InputType = byteBuf.get();					//6
			ChSetting.ValueDisplayResolution = byteBuf.get();		//7	
			ChSetting.Value1Ch = byteBuf.getFloat();                //8 
			ChSetting.Value2Ch = byteBuf.getFloat();				//9
			
			return true;
		}
		catch(Exception e){
			System.out.println("CSCOMM_VA300_SETTINGS: "+e.getMessage());
		}
		
		return false;
	}

	@Override
	public byte[] buildByteArray() {
		try{
			byte[] byteArray = new byte[size];
			ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
			byteBuf.order(ByteOrder.LITTLE_ENDIAN);
			
			byteBuf.put(NumOfNnaChSupport);
			byteBuf.putInt(SerialNumber);
			byteBuf.putInt(ItemNumber);
			byteBuf.putLong(Date);
			// Reserved has to stay 20 bytes long for the output to match size. A longer array
			// overflows and null is returned, and a shorter one leaves zero bytes before ChSetting
			// is written.
			byteBuf.put(Reserved); 
			byteBuf.put(ChSetting.InputType);
			byteBuf.put(ChSetting.ValueDisplayResolution);
			byteBuf.putFloat(ChSetting.Value1Ch);
			byteBuf.putFloat(ChSetting.Value2Ch);
			return byteArray;
		}
		catch(Exception e){
			return null;
		}
	}
	
	public byte NumOfNnaChSupport;
	public int SerialNumber;
	public int ItemNumber;
	public long Date;
	public byte Reserved[] =  new byte[20];
	public CSCOMM_ANA_CH_SETTTING_TYPE ChSetting = new CSCOMM_ANA_CH_SETTTING_TYPE();
}
