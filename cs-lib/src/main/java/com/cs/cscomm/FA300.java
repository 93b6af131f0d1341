/*
 * Talks to one measuring instrument over a serial COM port with a command and reply byte protocol.
 * initiatePort opens and configures the port and registers this object as its listener. sendBytes
 * writes a command and spins until serialEvent, running on the port's event thread, has gathered a
 * reply of exactly the expected length that starts with the success byte. The cache buffer,
 * numBytesReceived, expectedBytes and dataReceived are shared between the two threads for this
 * hand-off. refreshChannelInformation must run before any measurement: it enters remote mode,
 * checks the device type, reads the unit configuration from EEPROM, sets the scaling and clears
 * auto transmit, and closePort sets auto transmit again before releasing the port.
 */
package com.cs.cscomm;

import com.cs.database.NProtocolHeader;
import com.cs.database.upgrade.DBController;
import com.cs.device.Channel;
import com.cs.device.Device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.swing.JOptionPane;

/**
 * The class is its own SerialPortEventListener, so commands go out on the caller's thread while
 * reply bytes are collected on the port's event thread.
 */
public class FA300 extends CSComm implements SerialPortEventListener
{
	/* COM port operation related attributes */
	protected boolean isPortInited;
	protected CommPortIdentifier portId;
	
	protected SerialPort serialPort;
	
	protected OutputStream out;
	
	protected InputStream in;
	
	/**
	 * Builds the port name in initiatePort, so 3 opens "COM3"; the no-argument constructor keeps
	 * 1.
	 */
	protected int myPortNumber = 1;
	
	/**
	 * Becomes true after the first successful open or the first error dialog, so later failed
	 * opens from sendBytes only log and show no further dialog.
	 */
	private boolean initPortWarningDisplayed = false;
	
	/**
	 * Volatile because serialEvent sets it on the port thread while sendBytes busy-waits on it on
	 * another thread; without it the wait loop might never see the change.
	 */
	protected volatile boolean dataReceived;
	
	/**
	 * Exact reply length that serialEvent treats as complete. sendBytes(byte[], int) sets it
	 * before each command, and the initial 9999 can never be reached with the 512-byte cache.
	 */
	protected int expectedBytes = 9999;
	
	/**
	 * Filled by getSoftwareRelease from the reply; the start value matches neither TYPE_FA nor
	 * TYPE_VA, so an unknown type code fails the check in refreshChannelInformation.
	 */
	protected int type = -9999;
	
	/**
	 * Type this instance was built for, compared with the reported type during refresh.
	 */
	protected int myType = 0;
	
	public final static int COMM_RETRY_INTERVAL = 100;
	
	public final static int COMM_SDI_COMMAND_INTERVAL = 50;

	/**
	 * Number of attempts retrieveMeasurementValue makes for one reading.
	 */
	public final static int COMM_SDI_RETRY = 3;

	/**
	 * This and prePreValue are reset to -1 on each successful refreshChannelInformation.
	 */
	protected int preValue = -1;
	
	protected int prePreValue = -1;
	
	/**
	 * Sets up the VA variant on port 1.
	 */
	public FA300()
	{
		super();
		DEFAULT_UUID = "VA300";
		DEFAULT_DEVICE_NAME = "VA300";
		myType = TYPE_VA;
	}
	
	/**
	 * Sets up the FA variant on the given COM port number.
	 */
	public FA300(int portNumber)
	{
		super();
		myPortNumber = portNumber;
		DEFAULT_UUID = "FA300";
		DEFAULT_DEVICE_NAME = "FA300";
		myType = TYPE_FA;
	}
	/**
	 * Reply buffer that serialEvent fills from index numBytesReceived onward.
	 */
	protected void initiateCache()
	{
		cache = new byte[512];
	}
	
	/**
	 * Returns 0 on success, -4 if the port is already open, -7 if another program holds it and -10
	 * for any other failure; isPortInited is set only on success.
	 */
	public int initiatePort(String settings)
	{
		if (isPortInited)
			return -4;
		
		try
		{
		    // The argument is replaced here, so port 2 always yields "COM2,1200,8,1,0", which the
		    // steps below split into name COM2, 1200 baud, 8 data bits, 1 stop bit and parity 0.
		    settings = String.format("COM%d,1200,8,1,0", myPortNumber);
			String portName = settings.substring( 0, settings.indexOf(",") );
			settings = settings.substring( settings.indexOf(",") + 1 );
			serialPort = null;
			portId = CommPortIdentifier.getPortIdentifier(portName);
			// Waits up to 1000 ms for the port and registers the owner name "CSSoft".
			serialPort = (SerialPort) portId.open("CSSoft", 1000);
			if(serialPort == null)
				return -10;
			
			int baudrate = Integer.parseInt(settings.substring(0,settings.indexOf(",")));
			settings = settings.substring(settings.indexOf(",")+1);
			
			int dataBits = Integer.parseInt(settings.substring(0,settings.indexOf(",")));
			settings = settings.substring(settings.indexOf(",")+1);
			
			int stopBits = Integer.parseInt(settings.substring(0,settings.indexOf(",")));
			settings = settings.substring(settings.indexOf(",")+1);
			
			// The last field has no trailing comma, so the rest of the string is parsed whole.
			int parity = Integer.parseInt(settings);
			
			serialPort.setSerialPortParams(baudrate, dataBits, stopBits, parity);
			
			// Data-available notification plus the listener registration is what makes serialEvent
			// run; without it every sendBytes would time out.
			serialPort.notifyOnDataAvailable(true);
			
			serialPort.addEventListener(this);
			
			out = serialPort.getOutputStream();
			
			in = serialPort.getInputStream();
			
			initPortWarningDisplayed = true;
		}
		catch (PortInUseException pe)
		{
			System.out.println("FA300 initialPort - Port In Use: " + pe.getMessage());
			if(!initPortWarningDisplayed)
			{
			    javax.swing.JOptionPane.showMessageDialog(null, "COM port occupied. Please close other program that may be using it and try again.",
			    "Failure", javax.swing.JOptionPane.ERROR_MESSAGE );
			    initPortWarningDisplayed = true;
			}

			return -7;
		}
		catch (TooManyListenersException tmle)
		{
			System.out.println("FA300 initialPort - Too Many Listners: " + tmle.getMessage());
			// Closes the half-opened port so a later attempt can open it again.
			if (serialPort != null)
				serialPort.close();
			return -10;
		}
		catch (Exception e)
		{
			System.out.println("FA300 initialPort: " + e);
			if (serialPort != null)
				serialPort.close();
			if (!initPortWarningDisplayed)
			{
			    javax.swing.JOptionPane.showMessageDialog(null, "COM port initialization failed." + e, "Failure",
			    javax.swing.JOptionPane.ERROR_MESSAGE );
				initPortWarningDisplayed = true;
			}
			return -10;
		}
		
		isPortInited = true;
		return 0;
	}
	
	/**
	 * The argument is ignored and 0 is returned whether or not the device settings could be
	 * restored.
	 */
	public int closePort(String portParameter)
	{
		if (!isPortInited)
			return 0;
		
		boolean success = false;
		for (int i = 0; i<2; i++)
		{
			// try entering remote mode up to twice so auto transmit can be restored
			success = enterRemoteMode();
			if(success)
				break;
		}
		// Auto transmit is written back only when remote mode was entered; otherwise the port is
		// closed with the device left as it is.
		if(success)
		{
			setAutoTransmit(true);
			exitRemoteMode();
		}
		serialPort.close();
		isPortInited = false;
		return 0;
	}
	
	//========= Start Commands send and receive functions===============
	protected int sendBytes(Device d, byte[] sendPacket)
	{
		// The device argument is ignored and the reply length stays whatever expectedBytes was
		// last set to.
		return sendBytes(sendPacket);
	}
	
	/**
	 * Every protocol helper goes through here so the reply length is set before the command is
	 * written.
	 */
	protected int sendBytes(byte[] sendPacket, int expectedReplyBytes)
	{
		expectedBytes = expectedReplyBytes;
		return sendBytes(sendPacket);
	}
	
	/**
	 * Returns -255 without sending anything.
	 */
	protected int sendBytes(Device d, byte[] sendPacket, int responseTimeOut)
	{
		return -255;
	}
	
	/**
	 * Returns 0 when a complete reply arrived, -1 after a 1000 ms timeout, -10 if the port cannot
	 * be opened and -255 if writing throws.
	 */
	protected int sendBytes(byte[] sendPacket)
	{
		if ( !isPortInited )
		{
			// Opens the port on first use; initiatePort builds its own settings string from
			// myPortNumber.
			if(  this.initiatePort(FA300_PORT_OPEN_FORMAT_ARGUMENT) != 0 )
				return -10;
		}
		// Together with the 50 ms spin below, leaves about 100 ms between commands.
		waitInterval(SEND_BYTE_INTERVAL);
		try
		{
			long timer = System.currentTimeMillis();
			while(System.currentTimeMillis()-timer<50)
				;
			// Cleared before writing so the reply fills the cache from index 0 and a flag left by
			// an earlier reply cannot end this wait; clearing after the write could drop bytes of
			// a fast reply.
			numBytesReceived = 0;
			
			dataReceived = false;
			out.write(sendPacket);
			
			timer = System.currentTimeMillis();
			while(System.currentTimeMillis()-timer < 1000 && !dataReceived)
				;
			if(!dataReceived)
				return -1;
			else
				return 0;
		}
		catch (IOException ie)
		{
			System.out.println("FA300 sendBytes: " + ie.getMessage());
			return -255;
		}
		catch (Exception e)
		{
			System.out.println("FA300 sendBytes: " + e.getMessage());
			return -255;
		}
	}
	
	/**
	 * Runs on the port's event thread; only DATA_AVAILABLE is handled and the other event types
	 * are ignored.
	 */
	public void serialEvent(SerialPortEvent event)
	{
		switch(event.getEventType())
		{
		case SerialPortEvent.BI:
		case SerialPortEvent.OE:
		case SerialPortEvent.FE:
		case SerialPortEvent.PE:
		case SerialPortEvent.CD:
		case SerialPortEvent.CTS:
		case SerialPortEvent.DSR:
		case SerialPortEvent.RI:
		case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
			break;
		case SerialPortEvent.DATA_AVAILABLE:
			
			try
			{
				while(in.available() > 0)
				{
					// Reads only into the space left in the cache; the count builds up across
					// events because one reply may arrive in several pieces.
					int received = in.read(cache, numBytesReceived, cache.length - numBytesReceived);
					// A zero count also happens once the cache is full, which ends the loop.
					if(received <= 0)
						break;
					numBytesReceived += received;
				}

				// A reply counts only at the exact length with the success byte first, so a
				// one-byte EEPROM read needs two bytes here; once the count passes expectedBytes
				// the reply is never marked complete.
				if(numBytesReceived == expectedBytes && cache[0] == SUCCSS_BYTE)
				{
					dataReceived = true;
				}
			}
			catch (IOException e)
			{}
			break;
		}
	}
	//========= End Commands send and receive functions===============
	
	public boolean isPortInitialized()
	{
		return isPortInited;
	}
	
	/**
	 * Returns the port number as text, such as "1".
	 */
	public String getPortAddress()
	{
		return String.valueOf(myPortNumber);
	}
	
	public void setPortAddress(String addr)
	{
		// The port is chosen only through the constructor, so the address argument has no effect.
		return;
	}

	/**
	 * Returns null when any device is already known, otherwise a one-element list with a device
	 * carrying the default UUID and name.
	 */
	public ArrayList<Device> autoDiscoverDevice(ArrayList<Device> existingDevices)
	{
		//FA300 does not support discovery. So return if there is any other device.
		if( existingDevices.size() > 0 )
			return null;
		ArrayList<Device> devices = new ArrayList<Device>();
		Device fa300 = new Device();
		fa300.setUUID(DEFAULT_UUID);
		fa300.setName(DEFAULT_DEVICE_NAME);
		devices.add(fa300);

		return devices;
	}
	
	/**
	 * Returns 0 on success, the failing reply code from a step, or -255.
	 */
	public int refreshChannelInformation(Device dev)
	{
		try
		{
			// Three fresh channels are created first; later steps address them as channels 1 to 3.
			dev.removeAllChannels();
			dev.addChannel(new Channel());
			dev.addChannel(new Channel());
			dev.addChannel(new Channel());
			
			if( !enterRemoteMode() )
				return -255;
			
			// Must come before getOutputUnit, which reads the software version this call stores.
			int reply = getSoftwareRelease(dev);
			if( reply != 0 )
				return reply;
			
			// On a mismatch a localized message is shown and remote mode is left before failing.
			if (type != myType)
			{
				javax.swing.JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("com/cs/Main/eng").getString("Incorrect_device_type."));
				exitRemoteMode();
				return -255;
			}

			reply = getOutputUnit(dev);
			if( reply != 0 )
				return reply;
			// Depends on the channel 3 unit just set by getOutputUnit.
			setFactorAndResolution(dev);
			// Clears MASTER_MODE_MASK in the EEPROM control byte; closePort sets it again.
			setAutoTransmit(false);
			
			// Blocks for about eight seconds inside deviceRestart.
			if( !deviceRestart() )
				return -255;
			
			dev.setUUID(DEFAULT_UUID);
			dev.setName(DEFAULT_DEVICE_NAME);
			preValue = -1;
			prePreValue = -1;
			
			return 0;
		}
		catch(Exception e)
		{
			System.out.println("FA300 refreshChannelInformation:  " + e.getMessage());
			return -255;
		}
	}
	
	/**
	 * Channel 1 gets °F or °C from bit 0 of control4, channel 2 is always percent, and channel 3
	 * follows the output bits of the control byte.
	 */
	protected int getOutputUnit(Device dev)
	{
		byte[] result = new byte[5];
		byte control4[] = new byte[1];
		int reply;
		
		reply = readEEPROM(EEPROM_MUF_CONTROL, result, 1);
		if( reply != 0 )
			return reply;
		byte unitByte = result[0];
		
		reply = getFA300Control4(dev, control4);
		if(reply != 0)
			return reply;

        if( (control4[0] & 1) == 1 )
            dev.setMeasurementUnit(1, UNITS[UNIT_N_DEGREE_F]);
        else
            dev.setMeasurementUnit(1, UNITS[UNIT_N_DEGREE_C]);
        dev.setMeasurementUnit(2, UNITS[UNIT_N_PERCENT]);

        // OUTPUT_UNIT_MASK (61) drops bits 1, 6 and 7, so the filter, auto-cal and master-mode
        // flags do not change the unit; for example 0x88 masks to 8 and selects dew point.
        if( (unitByte & OUTPUT_UNIT_MASK) == HUMIDITY_MASK  )
            dev.setMeasurementUnit(3, UNITS[UNIT_N_PERCENT]);
        else if( (unitByte & OUTPUT_UNIT_MASK) == DEWPOINT_MASK )
        {
            if( (control4[0] & 1) == 1  )
                dev.setMeasurementUnit(3, UNITS[UNIT_N_DEGREE_F_TD]);
            else
                dev.setMeasurementUnit(3, UNITS[UNIT_N_DEGREE_C_TD]);
        }
        else if( (unitByte & OUTPUT_UNIT_MASK) == HUMIDITY_PPM_MASK )
            dev.setMeasurementUnit(3, UNITS[UNIT_N_HUM_PPM]);
        else if( (unitByte & OUTPUT_UNIT_MASK) == ABS_HUMIDITY_MASK )
            dev.setMeasurementUnit(3, UNITS[UNIT_N_G_M3]);
        else if( (unitByte & OUTPUT_UNIT_MASK) == (ABS_HUMIDITY_MASK | ABS_HUMIDITY_IN_MG_MASK) )
            dev.setMeasurementUnit(3, UNITS[UNIT_N_MG_M3]);
        else if( (unitByte & OUTPUT_UNIT_MASK) == DEWPOINT_ATMOS_MASK )
        {
            if( (control4[0] & 1) == 1  )
                    dev.setMeasurementUnit(3, UNITS[UNIT_N_ATMOS_TD_F]);
            else
                    dev.setMeasurementUnit(3, UNITS[UNIT_N_ATMOS_TD_C]);
        }
        else if( (unitByte & OUTPUT_UNIT_MASK) == HUMIDITY_GRADE_MASK )
            dev.setMeasurementUnit(3, UNITS[UNIT_N_G_KG]);
        else
        	dev.setMeasurementUnit(3, UNITS[0]);
		return 0;
	}
	
	/**
	 * Software versions below 33 have no control4 byte, so it is treated as 0, which selects
	 * Celsius units.
	 */
	protected int getFA300Control4(Device dev, byte[] control4)
	{
		byte result[] = new byte[5];
		int reply;
		if(Integer.parseInt(dev.getSoftwareVersion()) < 33)
			control4[0] = 0;
		else
		{
			reply = readEEPROM(EEPROM_MUF_CONTROL4, result, 1);
			if( reply != 0 )
				return reply;
			control4[0] = result[0];
		}
		return 0;
	}
	/**
	 * Sends {0x32, count, address} and expects count + 1 bytes, the success byte then the data;
	 * reading one byte at EEPROM_MUF_CONTROL sends {0x32, 1, 41}, waits for 2 bytes and copies
	 * cache[1] into result[0].
	 */
	protected int readEEPROM(int source, byte result[], int count)
	{
		byte[] cmd = new byte[3];
		int expected = count+1, reply;
		cmd[0] = 0x32;
		cmd[1] = (byte)count;
		cmd[2] = (byte)source;
		reply = sendBytes(cmd, expected);
		if( reply != 0 )
			return reply;
		try
		{
			for(int i=0; i<count; i++)
				result[0] = cache[i+1];
		}
		catch(Exception e)
		{
			return -255;
		}
		return 0;
	}
	/**
	 * Sends {0x31, count, address, data...} with at most 32 data bytes and waits for count + 1
	 * reply bytes; writing one byte sends four bytes and waits for two.
	 */
	protected int writeEEPROM(byte source[], int destination, int count)
	{
		// At most 32 bytes are written per command
		if (count > 32)
			count = 32;
		
		byte[] cmd = new byte[3+count];
		int expected = count+1, reply;
		cmd[0] = 0x31;
		cmd[1] = (byte)count;
		// Only the low eight bits of the address are sent, so addresses up to 255 fit.
		cmd[2] = (byte)destination;
		
		for(int i=0; i<count; i++)
			cmd[3+i] = source[i];
		reply = sendBytes(cmd, expected);
		return reply;
	}
	
	/**
	 * Sends 0x39 and expects six bytes; cache[1] holds the type code and the low nibbles of
	 * cache[3] and cache[5] form the version, so 0x33 and 0x35 give 3 * 10 + 5 = 35.
	 */
	protected int getSoftwareRelease(Device dev)
	{
		byte[] cmd = new byte[1];
		int expected = 2+4, reply;
		
		cmd[0] = 0x39;
		reply = sendBytes(cmd, expected);
		if (reply != 0)
			return reply;
		try
		{
			// A type code other than these two leaves type unchanged.
			if(cache[1] == 0x44)
				type = TYPE_FA;
			if(cache[1] == 0x56)
				type = TYPE_VA;
			byte bHigh = (byte)(cache[3] & 0x0F);
			byte bLow = (byte)(cache[5] & 0x0F);
			int releaseInt = bHigh * 10 + bLow;
			dev.setSoftwareVersion(String.valueOf(releaseInt));
		}
		catch (Exception e)
		{
			System.out.println("FA300: getSoftwareRelease -- " + e.getMessage());
			return -255;
		}
		return 0;
	}
	
	/**
	 * The factor is the divisor applied in retrieveMeasurementValue; with 10, a raw 215.0 is
	 * stored as 21.5. Channels 1 and 2 keep their starting factor of 10, and only index 3 is
	 * changed here.
	 */
	protected void setFactorAndResolution(Device dev)
	{
		dev.getChannel(1).setResolution(1);
		dev.getChannel(2).setResolution(1);
		if( dev.getMeasurementUnit(3).compareTo(UNITS[UNIT_N_DEGREE_C_TD]) == 0 )
		{
			dev.getChannel(3).setResolution(1);
			CHANNEL_FACTOR[3] = 10;
		}
		else if( dev.getMeasurementUnit(3).compareTo(UNITS[UNIT_N_DEGREE_F_TD]) == 0 )
		{
			dev.getChannel(3).setResolution(1);
			CHANNEL_FACTOR[3] = 10;
		}
		else if( dev.getMeasurementUnit(3).compareTo(UNITS[UNIT_N_HUM_PPM]) == 0 )
		{
			dev.getChannel(3).setResolution(0);
			CHANNEL_FACTOR[3] = 1;
		}
		else if( dev.getMeasurementUnit(3).compareTo(UNITS[UNIT_N_G_M3]) == 0 )
		{
			dev.getChannel(3).setResolution(1);
			CHANNEL_FACTOR[3] = 10;
		}
		else if( dev.getMeasurementUnit(3).compareTo(UNITS[UNIT_N_MG_M3]) == 0 )
		{
			dev.getChannel(3).setResolution(0);
			CHANNEL_FACTOR[3] = 1;
		}
		else if( dev.getMeasurementUnit(3).compareTo(UNITS[UNIT_N_ATMOS_TD_C]) == 0 )
		{
			dev.getChannel(3).setResolution(1);
			CHANNEL_FACTOR[3] = 10;
		}
		else if( dev.getMeasurementUnit(3).compareTo(UNITS[UNIT_N_ATMOS_TD_F]) == 0 )
		{
			dev.getChannel(3).setResolution(1);
			CHANNEL_FACTOR[3] = 10;
		}
		else if( dev.getMeasurementUnit(3).compareTo(UNITS[UNIT_N_G_KG]) == 0 )
		{
			dev.getChannel(3).setResolution(1);
			CHANNEL_FACTOR[3] = 10;
		}
		else if( dev.getMeasurementUnit(3).compareTo(UNITS[UNIT_N_PERCENT]) == 0 )
		{
			// A percent output on channel 3 is relabelled as °Ctd and scaled like the dew point
			// units.
			dev.setMeasurementUnit(3, UNITS[UNIT_N_DEGREE_C_TD]);
			dev.getChannel(3).setResolution(1);
			CHANNEL_FACTOR[3] = 10;
		}
		else
		{
			dev.getChannel(3).setResolution(1);
			CHANNEL_FACTOR[3] = 1;
		}
	}
	
	/**
	 * Returns true only when the one-byte reply (the success byte alone) arrives in time.
	 */
	protected boolean enterRemoteMode()
	{
		byte[] cmd = new byte[3];
		int expected = 1;
		cmd[0] = '7';
		cmd[1] = 'X';
		cmd[2] = 'Y';
		if(sendBytes(cmd, expected) != 0)
			return false;
		return true;
	}
	
	/**
	 * Sends the command but reports true whatever the reply.
	 */
	protected boolean exitRemoteMode()
	{
		byte[] cmd = new byte[3];
		int expected = 1;
		cmd[0] = '8';
		cmd[1] = 'X';
		cmd[2] = 'Y';
		sendBytes(cmd, expected);
		return true;
	}
	
	/**
	 * The result of sendBytes is ignored, and the method then blocks for RESET_INTERVAL (8000 ms)
	 * before returning true.
	 */
	protected boolean deviceRestart()
	{
		byte[] cmd = new byte[3];
		int expected = 0;
		cmd[0] = '8';
		cmd[1] = 'X';
		cmd[2] = 'Y';
		sendBytes(cmd, expected);
		waitInterval(RESET_INTERVAL);
		return true;
	}
	
	/**
	 * Sends {0x35, channel - 1}, so channel 3 sends {0x35, 2}, and expects the success byte plus
	 * four value bytes. Up to COMM_SDI_RETRY attempts are made; the last error code or -255 is
	 * returned, otherwise 0.
	 */
	public int retrieveMeasurementValue(Device dev, int channel)
	{   // all values are transferred in binary
		byte cmd[] = new byte[2];
		int expected = 5, reply;
		boolean success = false;
		int times = 0;
		while( times < COMM_SDI_RETRY && !success )
		{
			times++;
			cmd[0] = 0x35;
			cmd[1] = (byte)(channel-1);
			reply = sendBytes(cmd, expected);
			if(reply != 0)
			{
				// Earlier failures just loop into another attempt; only the third one returns.
				if( times >= COMM_SDI_RETRY )
					return reply;
			}
			else
			{
				try
				{
					// A fresh copy is passed because FloatDec_CCS modifies the array it is given.
					byte result[] = new byte[4];

					for(int i=0; i<4; i++)
						result[i] = cache[i+1];

					dev.setMeasurementValue(channel, FloatDec_CCS(result)/CHANNEL_FACTOR[channel]);
					success = true;
				}
				catch (Exception e)
				{
					System.out.println("FA300: retrieveMeasurementValue -- " + e.getMessage());
					if(times >= COMM_SDI_RETRY)
						return -255;
				}
			}
		}

		return 0;
	}
	
	/**
	 * Reads the control byte, changes only bit 7 and writes it back, keeping the other bits;
	 * enabling turns 0x08 into 0x88 and disabling turns 0x88 back into 0x08.
	 */
	protected int setAutoTransmit(boolean auto)
	{
		byte[] result = new byte[5];
		byte control4 = 0x00, toWrite[] = new byte[1];
		int reply;
		reply = readEEPROM(EEPROM_MUF_CONTROL, result, 1);
		if( reply != 0 )
			return reply;
		toWrite[0] = result[0];
		if( auto )
			toWrite[0] |= MASTER_MODE_MASK;
		else
			toWrite[0] &= (~MASTER_MODE_MASK) & 0x00FF;
		reply = writeEEPROM(toWrite, EEPROM_MUF_CONTROL, 1);
		return reply;
	}
	
	/**
	 * Reading logged data is not supported by this device.
	 * @param dev 
	 * @param db 
	 * @return always null
	 */
	public ArrayList<NProtocolHeader> readLoggedData(Device dev, DBController db)
	{
		return null;
	}
	
	/**Clearing the logged memory is not supported by this device.
	 *
	 * @return always false
	 */
	public boolean clearLoggedMemory()
	{
		return false;
	}
	
	public int configDevice(String pParameter, String pArgument)
	{ return -255; }
	
	/**
	 * Returns the host clock, not a time read from the device.
	 */
	public Timestamp getDeviceTime()
	{ return new Timestamp( System.currentTimeMillis() ); }
	
	public int getSampleRate()
	{ return -1; }
	
	public int getTotalLoggedRecordsRead(Device dev) { return 0; }
	
	public boolean readLoggedDataSuccessful(Device dev) { return false; }
	
	public int getMaximumFileSize()
	{ return 0; }
	
	public int getDefaultFileIndex() { return 1; }
	
	/**
	 * Busy-spins for interval milliseconds, keeping the calling thread running instead of
	 * sleeping.
	 */
	public static void waitInterval(int interval)
	{
		long startTime = System.currentTimeMillis();
		while(System.currentTimeMillis() - startTime < interval);
	}
	
	// Converts a 4-byte CCS float (exponent first, sign in the second byte) to IEEE 754
	static float FloatDec_CCS(byte[] valueBytes)
	{
		byte[] floatBytes = new byte[4];
		// The sign is read from bit 7 before that bit is overwritten by the exponent bit, so this
		// line must come first.
		boolean negative = (valueBytes[1] & 0x80) == 0x80;
		
		// lowest exponent bit becomes the top bit of the second byte
		if( (valueBytes[0] & 0x01) == 0x01 )
			valueBytes[1] |= 0x80;
		else
			valueBytes[1] &= 0x7F;
		
		valueBytes[0] >>= 1;
		// The shift works on the byte promoted to int, so a set top bit would spread in; masking
		// clears bit 7 before the saved sign is put there.
		valueBytes[0] &= 0x7F;
		if( negative )
			valueBytes[0] |= 0x80;
		
		// The order is reversed, so valueBytes[0] ends up as floatBytes[3] for the conversion.
		for(int i=0; i<4; i++)
			floatBytes[i] = valueBytes[3-i];
		return CommConst.byteArrayToFloat(floatBytes);
	}
	
	//=============================================================================
	//===========================constant values===================================
	//=============================================================================
	public final static String UNITS[] = {"","\u00B0C","\u00B0F","%",
		"\u00B0Ctd","\u00B0Ftd","mg/Kg","mg/m\u00B3","g/Kg","g/m\u00B3",
		"m/s","ft/min","m/s","ft/min","m\u00B3/h","m\u00B3/min","l/min",
		"l/s","cfm","m\u00B3/h","m\u00B3/min","l/min","l/s","cfm",
		"m\u00B3","l","cf","m\u00B3","l","cf","ppm[v]","\u00B0Ctd at","\u00B0Ftd at",
		"f\u00B3",};
	// ======================Device value codes==================
	public final static byte ABS_HUMIDITY_IN_MG_MASK 	= 1,
							 OUTPUT_FILTER_MASK			= 2,
							 HUMIDITY_MASK				= 4,
							 DEWPOINT_MASK				= 8,
							 HUMIDITY_PPM_MASK			= 12,
							 ABS_HUMIDITY_MASK			= 16,
							 DEWPOINT_ATMOS_MASK		= 20,
							 HUMIDITY_GRADE_MASK		= 32,
							 AUTO_CAL_MASK				= 64,
							 MASTER_MODE_MASK			= (byte)128,
							 OUTPUT_UNIT_MASK			= 61;
	public final static byte TYPE_TEMPERATURE 			= 0,
							 TYPE_HUMIDITY 				= 1,
							 TYPE_DEWPOINT 				= 2,
							 TYPE_ABS_HUMIDIDTY 		= 3;
	/**
	 * Each UNIT_N_ value indexes UNITS, so UNIT_N_HUM_PPM (30) selects "ppm[v]" and
	 * UNIT_N_ATMOS_TD_C (31) selects "°Ctd at".
	 */
	public final static byte UNIT_NUM							= 33,
							 UNIT_N_ZERO				= 0,
		                     UNIT_N_DEGREE_C			= 1,
		                     UNIT_N_DEGREE_F			= 2,
		                     UNIT_N_PERCENT				= 3,
		                     UNIT_N_DEGREE_C_TD			= 4,
		                     UNIT_N_DEGREE_F_TD			= 5,
		                     UNIT_N_MG_KG				= 6,
		                     UNIT_N_MG_M3				= 7,
		                     UNIT_N_G_KG				= 8,
		                     UNIT_N_G_M3				= 9,
		                     UNIT_N_M_S					= 10,
		                     UNIT_N_FT_MIN				= 11,
		                     UNIT_N_NM_S				= 12,
		                     UNIT_N_NFT_MIN				= 13,
		                     UNIT_N_M3_H				= 14,
		                     UNIT_N_M3_MIN				= 15,
		                     UNIT_N_L_MIN				= 16,
		                     UNIT_N_L_S					= 17,
		                     UNIT_N_CF_M				= 18,
		                     UNIT_N_NM3_H				= 19,
		                     UNIT_N_NM3_MIN				= 20,
		                     UNIT_N_NL_MIN				= 21,
		                     UNIT_N_NL_S				= 22,
		                     UNIT_N_NCF_M				= 23,
		                     UNIT_N_M3					= 24,
		                     UNIT_N_L					= 25,
		                     UNIT_N_CF					= 26,
		                     UNIT_N_NM3					= 27,
		                     UNIT_N_NL					= 28,
		                     UNIT_N_NCF					= 29,
		                     UNIT_N_HUM_PPM				= 30,
		                     UNIT_N_ATMOS_TD_C			= 31,
		                     UNIT_N_ATMOS_TD_F			= 32,
		                     UNIT_N_FT3					= 33;
	// ==================================
	public final static int
			EEPROM_START_ADRESS     = 2,
			EEPROM_ANAOUT_FAB_A1K0  = 4,
      		EEPROM_ANAOUT_FAB_A0K0  = 8,
      		EEPROM_ABGL_KOEFF_A1    = 12,
      		EEPROM_ABGL_KOEFF_A0    = 16,
      		EEPROM_IST_ADWERT1      = 20,
	    	EEPROM_IST_ADWERT2      = 24,
	    	EEPROM_ABGLEICH_KORREKTUR = 28,
	    	EEPROM_ABGLEICH_ZAEHLER   = 32,
	    	EEPROM_NTC_KOEFF_A1     = 33,
	       	EEPROM_NTC_KOEFF_A0     = 37,
	       	EEPROM_MUF_CONTROL      = 41,
	       	EEPROM_FEUCHTE_OFFSET   = 42,
	       	EEPROM_TEMP_OFFSET      = 46,
	       	EEPROM_ALARM            = 50,
	       	EEPROM_ATTANUATION_A1   = 57,
	       	EEPROM_ATTANUATION_A0   = 61,
	       	EEPROM_TKOMP          	= 65,
	       	EEPROM_MUF_CONTROL2     = 69,
	      	EEPROM_FIXPOINT         = 70,
	      	EEPROM_FILTER_GRADE     = 74,
	      	EEPROM_ANA_LOW_BOUND    = 75,
	       	EEPROM_ANA_HIGH_BOUND   = 77,
	       	EEPROM_OP_PRESSURE      = 79,
	       	EEPROM_MUF_CONTROL3     = 83,
	       	EEPROM_MUF_CONTROL4     = 84,
	       	EEPROM_SERIAL_NUMBER	= 128,
	    	EEPROM_ITEM_NUMBER	    = 132,
	    	EEPROM_MW1_K1           = 136,
	      	EEPROM_MW2_K1           = 140,
	      	EEPROM_MW1_K2           = 144,
	      	EEPROM_MW2_K2           = 148,
	      	EEPROM_AW1_K1           = 152,
	      	EEPROM_AW2_K1           = 156,
	      	EEPROM_AW1_K2           = 160,
	      	EEPROM_AW2_K2           = 164,
	      	EEPROM_SOLL1            = 168,
	      	EEPROM_SOLL2           	= 172,
	      	EEPROM_SOLL_FEUCHTE1    = 176,
	      	EEPROM_SOLL_FEUCHTE2    = 180,
	      	EEPROM_LAST_CAL_DATE    = 192,
	      	EEPROM_DATE             = 200,
	      	EEPROM_CAL_REF1         = 220,
	      	EEPROM_CAL_VAL1        	= 224,
			EEPROM_CAL_TEMPERATURE1 = 228,
			EEPROM_CAL_REF2         = 232,
			EEPROM_CAL_VAL2	        = 236,
			EEPROM_CAL_TEMPERATURE2 = 240;
	public final static byte OUTPUT_VELOCITY         = 0x01,
	      					 OUTPUT_VOLUME_FLOW      = 0x02;
	/**
	 * Same format initiatePort builds, with %d taking the port number.
	 */
	public final static String FA300_PORT_OPEN_FORMAT_ARGUMENT = "COM%d,1200,8,1,0";
	
	public static final String BROADCAST_ADDRESS = "0";
	public static final int MAX_DEVICES_ALLOWED = 255;
	
	/**
	 * Static and not final, so changing either interval affects every instance.
	 */
	public static int  SEND_BYTE_INTERVAL = 50;
	public static int  RESET_INTERVAL = 8000;
	/**
	 * First byte of every reply that serialEvent accepts as complete.
	 */
	private static byte SUCCSS_BYTE = 62;
	public static final int TYPE_FA = 0;
	public static final int TYPE_VA = 1;
	
	/**
	 * Divisors indexed by channel number; only index 3 is changed by setFactorAndResolution.
	 */
	private int CHANNEL_FACTOR[] = {10, 10, 10, 10};
	/**
	 * Field initializers run after super() but before the rest of the constructor body, so the
	 * no-argument constructor still ends with "VA300" here.
	 */
	private String DEFAULT_UUID = "FA300";
	private String DEFAULT_DEVICE_NAME = "FA300";
}
