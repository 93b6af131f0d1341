package com.cs.cscomm;

import com.cs.device.Device;

/**
 * Implements the target specific communication for the VA300.
 * This is necessary to set the resolution for the measurement and 
 * the factor for the calculation from MU+F values to the displayed value.
 * 
 */
public class VA300 extends FA300 {
	
	/* EEPROM addresses valid for VA300 */
	public static final int EEPROM_VELOCITY_AREA = 50;
	public static final int EEPROM_CONTROL = 59;
	public static final int EEPROM_START_ADRESS = 0x02;			//Addr 2
	public static final int EEPROM_CHECK_PATTERN = 0x02;
	public static final int EEPROM_MUF_CONTROL = 0x04; 			// Addr 4 Bit7=AutoTxAll
	public static final int EEPROM_MUF_CONTROL2 = 0x05;			//Addr 5
	public static final int EEPROM_SERIAL_NUMBER = 236;
	public static final int EEPROM_ITEM_NUMBER = 240;
	public static final int EEPROM_DATE = 244;
	
	/* Unit flag bits in the EEPROM_CONTROL byte */
	public static final byte NORM_VELOCITY = 0x01;		
	public static final byte UNIT_FT_MIN = 0x02;		
	public static final byte UNIT_M3_MIN = 0x04;		
	public static final byte UNIT_L_S = 0x08;		
	public static final byte UNIT_L_MIN = 0x10;		
	public static final byte UNIT_COUNTER_M3 = 0x20;		

	
	/**
	 * Sets the identity strings after the FA300 constructor has run, so these values replace
	 * whatever it set.
	 */
	public VA300() {
		super();
		DEFAULT_UUID = "VA300";
		DEFAULT_DEVICE_NAME = "VA300";
		myType = TYPE_VA;
	}
	
	/**
	 * This overload does not call the FA300 constructor with arguments, so only the implicit
	 * no-argument super() runs before the port number is stored.
	 */
	public VA300(int portNumber) {
		myPortNumber = portNumber;
		DEFAULT_UUID = "VA300";
		DEFAULT_DEVICE_NAME = "VA300";
		myType = TYPE_VA;
	}
	

	// utilise le cache pour le retour du cmd
	// return the error type when fail
	@Override
	public int retrieveMeasurementValue(Device dev, int channel){
		
		float value;
		
		byte[] cmd;
		cmd = new byte[2];
		// The reply holds 5 bytes, of which bytes 1 to 4 carry the value copied out below.
		int expected = 5;		//<-- expected bytes to receive
		
		
		int result;
		int times = 0;
		boolean success = false;
		// Tries the command up to three times. A failure on the third try returns its error code,
		// and any success returns 0.
		while((times < COMM_SDI_RETRY) && !success) {
			times++;
			//CMD: 53
			// Argument: Channel Number as one byte
			cmd[0] = 53;
			cmd[1] = (byte)channel;
			result = sendBytes(cmd, expected);
			if(result == 0) {
				try {
					byte[] v = new byte[4];
					for(int i = 0; i < 4; i++){
						v[i] = cache[i+1];
					}	
					//Consumption channel = 3
					if(channel == 3) {
						/*
						 * Consumption value is read as int, not as float.
						 */
						int consumpValue = CommConst.byteArrayToInt(v);
						// A negative prePreValue marks the first reading, so both history values
						// are seeded with it before the check below.
						if (prePreValue < 0)
						{
							prePreValue = consumpValue;
							preValue = consumpValue;
						}
						// Publishes the previous reading only when it sits between its neighbours
						// (for example 10, 12, 13 publishes 12), when it equals the value before
						// it, or when the next reading also stays below the last published one (the
						// counter went down, for example after a reset). This drops a single reading
						// that jumps out of sequence.
						if (preValue > prePreValue && consumpValue >= preValue  || preValue == prePreValue
								|| preValue <= consumpValue && consumpValue < prePreValue)
						{
							dev.setMeasurementValue(channel, preValue);
							prePreValue = preValue;
						}
						preValue = consumpValue;
					}
					else {
						// Every entry of CHANNEL_FACTOR is 10 until setFactorAndResolution sets
						// channels 1 to 3 to 1. A raw 123.0 therefore shows as 12.3 before that
						// call and as 123.0 after it.
						value = FloatDec_CCS(v) / CHANNEL_FACTOR[channel];
						// Negative velocity or flow readings are shown as zero.
						if(value < 0) 
					    	value = 0;																
						dev.setMeasurementValue(channel, value);									
					}
					success = true;
				} catch (Exception e) {
					System.out.println("VA300: retrieveMeasurementValue -- "+e.getMessage());
					// A parse exception on the last try reports -255 rather than the sendBytes
					// result.
					if(times >= COMM_SDI_RETRY) return -255;
				}				
			} else  {
				if(times >= COMM_SDI_RETRY) return result;
			}
		} // While
		return 0;
	}
	
	@Override
	protected int getOutputUnit(Device dev){
		// Decodes the Channel Units to strings and sets them in the measurement setting to 
		// be used with the plot.
		byte[] datas = new byte[5];
		try {
	    	// Only the first of the five bytes is read. It holds the unit flag bits defined above.
	    	int result = readEEPROM(EEPROM_CONTROL, datas, 1);
	    	if(result!=0) {
	    		return result;
	    	}
	    	else {
		    	byte VelocityUnit, ConsumptionUnit, VolumeFlowUnit;
		    	byte control3 = datas[0];
		    	
		    	//Velocity Unit
		    	if ((control3 & NORM_VELOCITY) == NORM_VELOCITY)
		    	{
		    		// Normalized Velocity is used
		    		if ((control3  & UNIT_FT_MIN) == UNIT_FT_MIN)
		    		{
		    			VelocityUnit = 11;		// ft/s
		    		}
		    		else
		    		{
		    			VelocityUnit = 10;		// (Default)
		    		}
		       	}
		    	else
		    	{
		    		// Non-normalized Velocity is used
		    		if ((control3 & UNIT_FT_MIN) == UNIT_FT_MIN)
		    		{
		    			VelocityUnit = 11;		// ft/s
		    		}
		    		else
		    		{
		    			VelocityUnit = 10;
		    		}
		    	}
		    	//Volume Flow Unit
		    	if ((control3 & UNIT_M3_MIN) == UNIT_M3_MIN)
		    	{
		    		VolumeFlowUnit = 15;
		    		ConsumptionUnit = 24;
		    	}
		    	else
		    	{
		    		if ((control3 & UNIT_L_MIN) == UNIT_L_MIN)
		        	{
		    			VolumeFlowUnit = 16;
		    			ConsumptionUnit = 25;
		    		}
		    		else
		    		{
		    			if ((control3 & UNIT_L_S) == UNIT_L_S)
		            	{
		    				VolumeFlowUnit = 17;
		    				ConsumptionUnit = 25;
		    			}
		    			else
		    			{
		    				VolumeFlowUnit = 14;
		    				ConsumptionUnit = 24;
		    			}
		    		}
		    	}
		    	// An ft/s velocity overrides any volume flow bits, so the imperial flow and
		    	// consumption units are always paired with it.
		    	if(VelocityUnit==11) {		//VelocityUnit=11 is ft/s
		    		VolumeFlowUnit = 18;
		    		ConsumptionUnit = 33;
		    	}
		    	
		    	// Channels 1 to 3 are velocity, volume flow and consumption. The indices picked
		    	// above must stay within the bounds of UNITS.
		    	dev.setMeasurementUnit(1, UNITS[VelocityUnit]);
		    	dev.setMeasurementUnit(2, UNITS[VolumeFlowUnit]);
		    	dev.setMeasurementUnit(3, UNITS[ConsumptionUnit]);
				return 0;	
	    	}	
		} catch (Exception e) {
			return -255;
		}
	}

	/**
	 * Sets the factor to match the calculation from the received values 
	 * to the displayed value. Also sets the resolution to 1 (one post 
	 * decimal) for velocity and volume flow, or 0 for some of their units. 
	 * Resolution for consumption is set to 0.
	 * 
	 * @param dev
	 */
	@Override
	protected void setFactorAndResolution(Device dev) {
		// Channel 1: velocity
		dev.getChannel(1).setResolution(1);
		// This depends on the units already being set by getOutputUnit. The listed units drop the
		// decimal place.
		if( dev.getMeasurementUnit(1).compareTo(UNITS[11])==0 || 
				dev.getMeasurementUnit(1).compareTo(UNITS[14])==0) {
			dev.getChannel(1).setResolution(0);
		}
		CHANNEL_FACTOR[1] = 1;	
		
		// Channel 2: volume flow
		dev.getChannel(2).setResolution(1);
		if(dev.getMeasurementUnit(2).compareTo(UNITS[18])==0 || 
				dev.getMeasurementUnit(2).compareTo(UNITS[23])==0 || 
				dev.getMeasurementUnit(2).compareTo(UNITS[14])==0) {
			dev.getChannel(2).setResolution(0);
		}
		CHANNEL_FACTOR[2] = 1;
		
		// Channel 3: consumption
		dev.getChannel(3).setResolution(0);
		CHANNEL_FACTOR[3] = 1;	
	}
	
	@Override
	protected int setAutoTransmit(boolean auto){
		/* The auto transmit flag is bit 7 of EEPROM_MUF_CONTROL */
		byte[] d = new byte[5];
		int result = readEEPROM(EEPROM_MUF_CONTROL,d,1);
		if (result != 0){
			return result;
		}	
		byte[] tmp = new byte[1];
		tmp[0] = d[0];
		if (auto){
			// Only bit 7 is changed. The other bits of the byte read back are written unchanged.
			tmp[0] |= 0x80;
		} else {
			tmp[0] &= 0x7f;	
		}
		result = writeEEPROM(tmp, EEPROM_MUF_CONTROL, 1);
		return result;
    }
	
	@Override
	public int closePort(String art){
		if (!isPortInited){
			return 0;		
		}				
		// The port is closed only when it was opened. The art argument is not used.
		serialPort.close();	
		isPortInited = false;
		return 0;
	}
		
	/**
	 * These private fields hide the inherited ones. The constructors assign to these fields, not
	 * to the FA300 fields.
	 */
	private String DEFAULT_UUID = "VA300";		
	private String DEFAULT_DEVICE_NAME = "VA300";	
	private int[] CHANNEL_FACTOR = {10,10,10,10};	
}
