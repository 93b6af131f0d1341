/*
 * Holds seven integer settings as a 36-byte little-endian record: seven ints at offsets 0 to 24,
 * followed by the 8-byte Reserved array. buildByteArray writes the whole record. parseByteArray
 * reads only the seven ints, so it needs at least 28 bytes, ignores anything after them and leaves
 * Reserved unchanged.
 */
package com.cs.cscomm.structs;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CSCOMM_S307_SPECIAL_SETTING extends CSCOMM_BASE_STRUCT implements Serializable
{	
	public int FilterLifeTime;

	public int DryingDuration;    	//0 time
	
    public int StopPressure; 		//mbar

    public int COSensorLiftTime;

    public int ServiceTime;       	//0 time

    public int TotalOperatingHours;

    public int OperatingHoursSinceLastService;

    /**
     * put copies the full array, so the 36-byte size assumes Reserved stays 8 bytes long. A longer
     * array overflows the buffer and buildByteArray returns null; a shorter one leaves trailing
     * zero bytes.
     */
    public byte Reserved[] = new byte[8];
	
	public CSCOMM_S307_SPECIAL_SETTING()
    {
        // 7 ints of 4 bytes + 8 reserved bytes = 36.
        this.size = 36;
    }
	
	@Override
	public byte[] buildByteArray() 
	{
		try 
        {
            byte[] byteArray = new byte[size];
            
            ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
            
            byteBuf.order(ByteOrder.LITTLE_ENDIAN);

			byteBuf.putInt(FilterLifeTime);
			
			byteBuf.putInt(DryingDuration);    	//0 time
			
		    byteBuf.putInt(StopPressure); 		//mbar
			
            byteBuf.putInt(COSensorLiftTime);

            byteBuf.putInt(ServiceTime);       	//0 time

            byteBuf.putInt(TotalOperatingHours);

            byteBuf.putInt(OperatingHoursSinceLastService);

			byteBuf.put(Reserved);
            
            return byteArray;
        } 
        catch (Exception e) 
        {
            return null;
        } 
	}

	@Override
	public boolean parseByteArray(byte[] byteArray) 
	{	
		try 
        {
            ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
            
            byteBuf.order(ByteOrder.LITTLE_ENDIAN);

			FilterLifeTime = byteBuf.getInt();
			
			DryingDuration = byteBuf.getInt();    	//0 time
			
		    StopPressure = byteBuf.getInt(); 		//mbar
			
            COSensorLiftTime = byteBuf.getInt();

            // ServiceTime is read here, as buildByteArray writes it between
            // COSensorLiftTime and TotalOperatingHours.
            ServiceTime = byteBuf.getInt();       	//0 time

            TotalOperatingHours = byteBuf.getInt();

            OperatingHoursSinceLastService = byteBuf.getInt();
        } 
        catch (Exception e) 
        {
            System.out.println("CSC0MM_ALARM_SETTINGS: " + e.getMessage());
            
            return false;
        } 

        return true;
	}
}
