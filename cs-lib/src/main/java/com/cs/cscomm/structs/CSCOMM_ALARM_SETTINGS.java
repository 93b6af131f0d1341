/*
 * Converts alarm settings to and from little-endian bytes with ByteBuffer. buildByteArray writes a
 * 29-byte record that starts with AlarmIndex and ends with 7 reserved bytes. parseByteArray reads
 * a 21-byte body that starts at the channel number, so the data passed to it must already have the
 * index byte removed.
 */
package com.cs.cscomm.structs;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CSCOMM_ALARM_SETTINGS extends CSCOMM_BASE_STRUCT implements Serializable{
	
	public CSCOMM_ALARM_SETTINGS() {		
		size = 2 + 8 + 1 + 8 + 3 + 7;		// 0x001d(29)
	}
	


	@Override
	public boolean parseByteArray(byte[] byteArray) {
		
		try{
			ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
			byteBuf.order(ByteOrder.LITTLE_ENDIAN);
			
			// Reading starts at offset 0 with the channel number, and bytes after the 21st are
			// ignored. A shorter buffer throws BufferUnderflowException, which is caught below, so
			// false is returned and the fields read so far keep their new values.
			LogicalChannelNum = byteBuf.get();
			SetPoint = byteBuf.getDouble();
			LimitDirection = byteBuf.get();
			Hysteresis = byteBuf.getDouble();
			
			EnableAlarm = byteBuf.get();
			EnableOpticalAlert = byteBuf.get();
			EnableAcousticAlert = byteBuf.get();
			return true;
		}
		catch(Exception e){
			System.out.println("CSC0MM_ALARM_SETTINGS: "+e.getMessage());
		}
		
		return false;
	}

	@Override
	public byte[] buildByteArray() {
		
		try{
			byte[] byteArray = new byte[size];
			ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
			byteBuf.order(ByteOrder.LITTLE_ENDIAN);
			
			// The bytes written add up to 1+1+8+1+8+1+1+1+7 = 29, which equals size, so every byte
			// of the array is filled.
			byteBuf.put(AlarmIndex);
			byteBuf.put(LogicalChannelNum);
			byteBuf.putDouble(SetPoint);
			byteBuf.put(LimitDirection);
			byteBuf.putDouble(Hysteresis);

			byteBuf.put(EnableAlarm);
			byteBuf.put(EnableOpticalAlert);
			byteBuf.put(EnableAcousticAlert);
			// Reserved is written at its current length, so an array longer than 7 overflows and
			// the method returns null.
			byteBuf.put(Reserved);
			
			
			return byteArray;
		}
		catch(Exception e){
			return null;
		}
	}


	public byte AlarmIndex;		//1
	public byte LogicalChannelNum;	//2
	public double SetPoint;		//3		
	public byte LimitDirection;	//4
	public double Hysteresis;		//5
	public byte EnableAlarm;		//6
	public byte EnableOpticalAlert;	//7
	public byte EnableAcousticAlert;	//8
	
	public byte Reserved[] = new byte [7];    		// 9
}
