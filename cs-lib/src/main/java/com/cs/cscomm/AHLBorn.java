/*
 * Talks to a measuring device over a serial port. It opens the port, sends short byte commands and
 * collects the replies, reads live channel values, sets the device's time and sample rate, and
 * downloads logged memory into protocol files. Replies arrive on the serial event thread in
 * serialEvent: in command mode they are appended to the shared cache until an ETX byte, and in
 * logged-data mode every byte is pushed into receivedDataQueue, while callers spin-wait on
 * dataReceived. During a download the inner LoggedDataHandler thread drains that queue and splits
 * it into lines. From those lines it builds protocol headers, channel headers and record lines,
 * and writes each finished protocol through CSMDF. Raw unit text is normalized by mapUnit and
 * mapResolution, using tables built in the constructor, and the port is opened lazily on first
 * use.
 */
package com.cs.cscomm;

import com.cs.database.CSMDF;
import com.cs.database.NChannelHeader;
import com.cs.database.NMeasurementRecordLine;
import com.cs.database.NProtocolHeader;
import com.cs.database.upgrade.DBController;
import com.cs.device.Channel;
import com.cs.device.Device;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.swing.JOptionPane;

/**
 * One instance drives one port, given by myPortNumber. Command sends and logged-data reads share
 * that port and the cache, and isReadingLoggedData decides which of the two modes serialEvent
 * serves.
 */
public class AHLBorn extends CSBus 
{
	/**
	 * Builds the unit and resolution tables before any reply can be parsed; the port itself is
	 * opened later, on first use.
	 */
	public AHLBorn(int portNumber)
	{
		super();
		
		myPortNumber = portNumber;
		
		initUnitMap();
	}	

	/**
	 * In command mode a whole reply must fit in this cache, since serialEvent appends at
	 * numBytesReceived up to AHLBORN_CACHE_SIZE.
	 */
	protected void initiateCache()
	{
		cache = new byte[AHLBORN_CACHE_SIZE];
	}
	
	/**
	 * Returns 0 when opened, -4 if already open, -7 if another owner holds the port and -10 for
	 * any other failure. The settings always come from AHLBORN_PORT_OPEN_FORMAT_ARGUMENT filled
	 * with myPortNumber, because the string passed in is replaced before parsing.
	 */
	public int initiatePort(String arg)
    {
		if (isPortInited)
		{
			return -4;
		}

    	try
	    {
    		// Example: port 3 gives "COM3,9600,8,1,0", which the next steps cut at each comma into
    		// port name COM3, 9600 baud, 8 data bits, 1 stop bit and parity 0.
    		arg = String.format( AHLBORN_PORT_OPEN_FORMAT_ARGUMENT, myPortNumber );
    		
    		// get port name
    		String portName = arg.substring(0, arg.indexOf(","));
			arg = arg.substring(arg.indexOf(",")+1);
	    	// retrieve port
    		serialPort = null;
    		portId = CommPortIdentifier.getPortIdentifier(portName);
    		// Waits up to 1000 ms to obtain the port, under the owner name CSSoft.
    		serialPort = (SerialPort) portId.open("CSSoft", 1000);
    		if (serialPort == null)
    		{
    			return -10;
    		}
    		int baudrate = Integer.parseInt( arg.substring( 0, arg.indexOf(",")) );
			arg = arg.substring(arg.indexOf(",")+1);
    		int dataBits = Integer.parseInt( arg.substring( 0, arg.indexOf(",")) );
			arg = arg.substring(arg.indexOf(",")+1);
    		int stopBits = Integer.parseInt( arg.substring( 0, arg.indexOf(",")) );
			arg = arg.substring(arg.indexOf(",")+1);
    		int parity = Integer.parseInt( arg );			
			serialPort.setSerialPortParams(baudrate, dataBits, stopBits, parity);
	
			// activate the DATA_AVAILABLE notifier
			serialPort.notifyOnDataAvailable(true);
			// Routes every DATA_AVAILABLE event to serialEvent; a second listener raises
			// TooManyListenersException, which is handled below by closing the port.
			serialPort.addEventListener(this);
			
			out = serialPort.getOutputStream();
			in = serialPort.getInputStream();
			// Marking the warning as shown on success means a later failed open on this instance
			// only logs and shows no dialog.
			initPortWarningDisplayed = true;
	    }
    	catch (PortInUseException pe)
		{
    		System.out.println("CSBus initialPort - Port In Use: " + pe.getMessage());
    		// The dialog appears at most once per instance.
    		if (!initPortWarningDisplayed)
    		{
	    		JOptionPane.showMessageDialog(null, "COM port occupied. Please close other program that may be using it and try again.", "Failure", JOptionPane.ERROR_MESSAGE);
	    		initPortWarningDisplayed = true;
    		}
    		return -7;
		}
    	catch (TooManyListenersException tmle)
		{
    		System.out.println("CSBus initialPort - Too Many Listners: " + tmle.getMessage());
    		if (serialPort != null)
    			serialPort.close();
    		return -10;
		}
	    catch (Exception e)
	    {
		   System.out.println("CSBus initialPort: " + e);
		   if (serialPort != null)
		   	serialPort.close();
		   if (!initPortWarningDisplayed)
		   {
			   JOptionPane.showMessageDialog(null, "COM port initialization failed." + e, "Failure", JOptionPane.ERROR_MESSAGE);
			   initPortWarningDisplayed = true;
		   }
	       return -10;
	    }
    	
		// Reached only on success; sendBytes and the read methods test this flag to open the port
		// lazily.
		isPortInited = true;
	    return 0;
    }
	
	/**
	 * Uses CS2390_GET_INFO_TIMEOUT, 1000 ms.
	 */
	protected int sendBytes(byte[] sendPacket)
	{
		return sendBytes(sendPacket, CS2390_GET_INFO_TIMEOUT);
	}

	/**
	 * Sends one command and busy-waits until serialEvent flags a complete reply or timeOut ms
	 * pass. Returns 0 on a reply, -1 on timeout, -10 if the port cannot be opened, -31 while
	 * logged data is being read and -255 on an exception. The reply stays in cache from index 0 to
	 * numBytesReceived for the caller to parse.
	 */
	protected int sendBytes(byte[] sendPacket, int timeOut)
	{
        if ((!isPortInited) && (initiatePort(AHLBORN_PORT_OPEN_FORMAT_ARGUMENT) != 0))
        {
        	return -10;
        }
    	if (isReadingLoggedData)
    	{
    		return -31;
    	}
    	
    	try
        {
    		// Resetting before the write makes serialEvent store the new reply from offset 0, and
    		// keeps a stale dataReceived from ending the wait early.
    		numBytesReceived = 0;
        	inCmdBytesReceived = 0;
    		dataReceived = false;
    		out.write(sendPacket);
    		
    		long timer = System.currentTimeMillis();
    		// The loop spins without sleeping; dataReceived is volatile, so the write from the
    		// event thread becomes visible here.
    		while ((System.currentTimeMillis() - timer) < timeOut)
    		{
    			if (dataReceived)
    			{
    				break;
    			}
    		}
   			if (!dataReceived)
   			{
   	   			return -1;
   			}
   			else
   			{
   				return 0;
   			}
        }
		catch(IOException ie)
		{
			System.out.println("AHLBorn sendBytes: " + ie.getMessage());
			return -255;
		}
		catch(Exception e)
		{
			System.out.println("AHLBorn sendBytes: " + e.getMessage());
		}
		return -255;
	}

    /**
     * Runs on the serial event thread. Only DATA_AVAILABLE does any work; the line-status and
     * buffer events fall through to break.
     */
    public void serialEvent(SerialPortEvent event)
    {
    	int received = 0;
        switch (event.getEventType()) 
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
				if (isReadingLoggedData)
				{
					// logged data is handed over to the handler thread through the queue
					while (in.available() > 0)
					{
						// Each read refills cache from index 0, so the bytes are copied into the
						// queue before the next read; the handler thread polls that queue under
						// the same lock.
						synchronized (cache)
						{
							received = in.read(cache);
						}
						synchronized (receivedDataQueue)
						{
							for (int i=0; i<received; i++)
							{
								receivedDataQueue.add(cache[i]);
								numBytesReceived++;
							}
						}
					}
					// Here the flag only means the available bytes were drained; readLoggedData
					// spins on it.
					dataReceived = true;
				}
				else
				{
					while (in.available() > 0)
					{
						// Appends after what earlier events stored, so a reply split over several
						// events is joined; the free length shrinks as the cache fills.
						received = in.read(cache, numBytesReceived, (AHLBORN_CACHE_SIZE-numBytesReceived));
						numBytesReceived += received;
					}
					// a response is complete when it ends with ETX
					if ((numBytesReceived>0) && (cache[(numBytesReceived-1)] == 0x03))
					{
						dataReceived = true;
					}
				}
			}
			catch (Exception e)
			{
				System.out.println("serial Event: " + e.getMessage());
			}
			// ISSUE! need to check the integrity of the response
            break;
        }
    }
	
	/**
	 * Fields in order: port name pattern, baud rate, data bits, stop bits and parity, as
	 * initiatePort parses them.
	 */
	public static final String AHLBORN_PORT_OPEN_FORMAT_ARGUMENT = "COM%d,9600,8,1,0";
	public static final int COMM_RETRY_INTERVAL = 200;
	public static final int AHLBORN_CACHE_SIZE = 8192;
	public static final int CS2390_READ_LOGGED_DATA_CACHE_SIZE = 65536;
	/**
	 * Number of channel addresses probed by refreshChannelInformation.
	 */
	private static final int MAX_CS2390_CHANNEL_NUMBER = 9;
	/**
	 * Divisor for the address digits: probe index i yields the digits i%3 and i/3.
	 */
	private static final int CS2390_SUB_CHANNEL_PER_SLOT = 3;
	private static final int CS2390_SUB_CHANNEL_NUMBER = 3;
	private static final int CS2390_GET_INFO_TIMEOUT = 1000;
	/**
	 * Fixed wait after the memory read command before checking whether any logged byte has come.
	 */
	private static final int CS2390_READ_LOGGED_RESPONSE_TIMEOUT = 500;
	private static final int HANDLER_THREAD_PRIORITY = 8;
	/**
	 * The retry loop runs j = 0 and 1, so each address gets two attempts.
	 */
	private static final int REFRESH_CHANNEL_RETRY_TIMES = 1;
	private static final int REFRESH_CHANNEL_RETRY_INTERVAL = 50;
	/**
	 * Address given to the computed consumption channels, which have no sensor address of their
	 * own.
	 */
	private static final String CONSUMPTION_CHANNLE_ADDRESS = "SUM";
	/**
	 * Parameter keys accepted by configDevice.
	 */
	public static final String PARAMETER_SET_DATE = "date";
	public static final String PARAMETER_SET_TIME = "time";
	public static final String PARAMETER_SET_START_DATE = "start_date";
	public static final String PARAMETER_SET_START_TIME = "start_time";
	public static final String PARAMETER_SET_END_DATE = "end_date";
	public static final String PARAMETER_SET_END_TIME = "end_time";
	public static final String PARAMETER_CLEAR_START_AND_END_TIME = "clear_start_and_end_time";
	public static final String PARAMETER_SAMPLE_RATE = "sample_rate";
	private boolean initPortWarningDisplayed = false;
	/**
	 * True during a logged-memory download; it switches serialEvent to queue mode and makes
	 * sendBytes return -31.
	 */
	private boolean isReadingLoggedData = false;
	/**
	 * Written by the event thread and spin-read by sendBytes and readLoggedData.
	 */
	private volatile boolean dataReceived;
	private int inCmdBytesReceived;
	/**
	 * Created anew for each download and shared with LoggedDataHandler; both sides synchronize on
	 * it.
	 */
	private LinkedList<Byte> receivedDataQueue;
    private byte[] tempCache = new byte[CS2390_READ_LOGGED_DATA_CACHE_SIZE];
    private boolean readCompleted;
    private int numOfRecordsRead;
	private boolean cancelLoggerReading;
	private LoggedDataHandler loggedDataHandler;
	
	public LinkedList<Byte> getReceivedDataQueue()
	{
		return receivedDataQueue;
	}

	/**
	 * Selects the channel's address, asks for its reading and stores value, unit and resolution on
	 * the device. Returns 0 on success, -255 for an unknown channel or an unparsable reply, -1
	 * when the device does not answer, -25 when the device rejects the address, and -28 when the
	 * reply contains "- - -", which refreshChannelInformation treats as an empty slot.
	 */
	public int retrieveMeasurementValue(Device dev, int channelNumber)
    {
		Channel c = dev.getChannel(channelNumber);

		if (c == null)
		{
			return -255;
		}
		
		String address = c.getAddress();
		
		if (selectChannel(address) == -1)
		{
			return -1;
		}
		if (selectChannel(address) == -25)
		{
			return -25;
		}
    	
   		byte [] cmd = new byte[3];
   		cmd[0] = 0x50;
   		cmd[1] = 0x30;
   		cmd[2] = 0x31;
    	
   		if (sendBytes(cmd, CS2390_GET_INFO_TIMEOUT) == -1)
   		{
   			return -1;
   		}
   		// parse the value and the unit from the response
   		try
   		{
			String response = String.valueOf(CommConst.byteArrayToCharArray(cache), 0, numBytesReceived);
			if (response.indexOf("- - -")>=0)
			{
				return -28;
			}
			// Example: a reply whose text after its last colon is " 21.5 C" gives value "21.5" and
			// unit " C". The unit keeps its leading space, and mapUnit still turns it into the
			// degree character followed by C.
			response = response.substring(response.lastIndexOf(":")+1);
			response = response.trim();
			
			String value = response.substring(0, response.lastIndexOf(" "));
			dev.setMeasurementValue(channelNumber, Float.parseFloat(value));
			String unit = response.substring(response.lastIndexOf(" "));
			dev.setMeasurementUnit(channelNumber, unit);
			// When mapUnit knows the raw unit the mapped text replaces it, otherwise the raw text
			// stays; resolution is then looked up on whichever was stored, defaulting to 1.
			String replaceUnit = mapUnit(unit);
			if( replaceUnit != null)
			{
				dev.setMeasurementUnit(channelNumber, replaceUnit);
			}
			dev.getChannel(channelNumber).setResolution(mapResolution(dev.getMeasurementUnit(channelNumber)));
	        
	        return 0;
   		}
   		catch (Exception e)
   		{
   			return -255;
   		}
    }

	/**
	 * Sends the select command with the first two characters of address, so address needs at least
	 * two characters. Returns -1 on timeout or when the port cannot open, -25 when the reply
	 * contains ERROR, otherwise 0.
	 */
	private int selectChannel(String address)
	{
    	// tell it what channel to stick on
   		byte [] cmd = new byte[3];
   		cmd[0] = 0x4d;
   		cmd[1] = address.getBytes()[0];
   		cmd[2] = address.getBytes()[1];
   		
   		int reply = sendBytes(cmd, CS2390_GET_INFO_TIMEOUT);
   		if ((reply == -1) || (reply == -10))
   		{
   			return -1;
   		}
   		String response = String.valueOf(CommConst.byteArrayToCharArray(cache), 0, numBytesReceived);
   		if (response.indexOf("ERROR")>=0)
   		{
   			return -25;
   		}
   		return 0;
	}

	// refresh shall handle both the inserted channel or consumption calculated channel
	public int refreshChannelInformation(Device dev)
    {
 	   try
 	   {
	    	// remove all existing channels first
	    	dev.removeAllChannels();
	    	int chnumber;
	
	    	// CS hardware supports max 3 channels, each with three sub sensors
	    	for (int i=0; i<MAX_CS2390_CHANNEL_NUMBER; i++)
			{
				// The address is i%3 followed by i/3, so i = 0..8 gives 00, 10, 20, 01, 11, 21,
				// 02, 12, 22.
				String address = String.format("%d%d",i%CS2390_SUB_CHANNEL_PER_SLOT,i/CS2390_SUB_CHANNEL_PER_SLOT);
				Channel c = new Channel();
				c.setAddress(address);
				// the channel has to be added before it can be queried
				dev.addChannel(c);
				
				// chnumber is the new channel's position, the count right after adding it, and
				// retrieveMeasurementValue looks the channel up by that number.
				chnumber = dev.getChannelCount();
				// try twice before giving up on a channel, more tries make things slow
				for (int j=0; j<=REFRESH_CHANNEL_RETRY_TIMES; j++)
				{
					// A result of 0 keeps the channel, -28 removes it and -1 aborts the whole
					// refresh. Any other code, such as -25 or -255, retries, and after the last
					// try the channel stays without a reading.
					int response = retrieveMeasurementValue(dev, chnumber); 
					if (response == 0)
					{
						dev.setStatus(1);
						String unit = dev.getChannel(chnumber).getMeasurementUnit();
						// a flow rate in m³/h gets an extra consumption channel in m³
						if ((unit.indexOf("mh")>=0) || (unit.indexOf("m³/h")>=0))
						{
							// Types mark the pair: 1 for the flow channel and 2 for its
							// consumption channel, while 3 and 4 below do the same for l/min. The
							// added channel raises the count, so the next address gets the
							// following number.
							dev.getChannel(chnumber).setType((short) 1);
							c = new Channel();
							c.setAddress(CONSUMPTION_CHANNLE_ADDRESS);
							c.setMeasurementUnit("m³");
							c.setMeasurementValue(0);
							// CS2390 return "m³/h" We store m³ and also we need to calculate the consumption ourselves.
							c.setResolution(mapResolution("m³"));
							c.setType((short) 2);
							dev.addChannel(c);
						}
						// a flow rate in l/min gets an extra consumption channel in l
						if ((unit.indexOf("lm")>=0) || (unit.indexOf("l/min")>=0))
						{
							dev.getChannel(chnumber).setType((short) 3);
							c = new Channel();
							c.setAddress(CONSUMPTION_CHANNLE_ADDRESS);
							c.setMeasurementUnit("l");
							c.setMeasurementValue(0);
							// CS2390 return "l/min" We store l and also we need to calculate the consumption ourselves.
							c.setResolution(mapResolution("l"));
							c.setType((short) 4);
							dev.addChannel(c);
						}
						break;	// that means go to the next channel address
					}
					else if (response == -28)
					{
						// no module fitted, remove that added channel and go to next address
						dev.removeChannel(chnumber);
						break;
					}
					else if (response == -1)
					{	
						// device did not answer, it might be disconnected
						return -1;
					}
				}
   		   		// Runs once per probed address; a -1 return exits before it.
   		   		dev.setUUID("cs2390");
		   		dev.setName("CS2390");
			}
	        return 0;
 	   }
 	   catch (Exception e)
 	   {
 		  
 	   }
 	   // Reached only when an exception was caught in the probe loop.
 	   return -255;
    }

	/**
	 * Sends an identification command. Any complete reply within 1000 ms yields a new one-element
	 * list holding a device with UUID cs2390; no reply gives null.
	 */
	public ArrayList<Device> autoDiscoverDevice(ArrayList<Device> existingDevices)
	{
    	// send the autoDetect command and check if matches.
		byte [] cmd = new byte[3];
   		cmd[0] = 0x50;
   		cmd[1] = 0x31;
   		cmd[2] = 0x35;
   		if (sendBytes(cmd, CS2390_GET_INFO_TIMEOUT) == 0)
   		{
   			ArrayList<Device> devices = new ArrayList<Device>();
   			
   			Device cs2390 = new Device();
			cs2390.setUUID("cs2390");
			cs2390.setName("CS2390");
			devices.add(cs2390);

			return devices;
   		}
   		return null;
	}
	
	/**
	 * Starts a memory download whose queued bytes have no consumer, and returns null on every
	 * path. The port is closed afterwards, except when opening fails or no byte came within the
	 * 500 ms window.
	 */
	public ArrayList<NProtocolHeader> readLoggedData(Device dev, DBController db)
	{
		if (db == null)
		{
			return null;
		}
		if ((!isPortInited) && (initiatePort(AHLBORN_PORT_OPEN_FORMAT_ARGUMENT) != 0 ))
        {
        	return null;
        }
		
		// compose logger command to re-read memory
		numBytesReceived = 0;
		dataReceived = false;		
		isReadingLoggedData = true;
		receivedDataQueue = new LinkedList<Byte>();
		
   		byte [] cmd = new byte[3];
   		cmd[0] = 0x50;
   		cmd[1] = 0x30;
   		cmd[2] = 0x34;
   		
   		try
   		{
   			out.write(cmd);
    		
    		long timer = System.currentTimeMillis();
    		// Fixed 500 ms busy-wait; serialEvent is already queueing bytes meanwhile.
    		while ((System.currentTimeMillis() - timer) < CS2390_READ_LOGGED_RESPONSE_TIMEOUT)
    		{
    		}
   			if (numBytesReceived > 0)
   			{
   				// Spins until serialEvent has drained at least one DATA_AVAILABLE event; this loop
   				// has no time limit.
   				while (dataReceived == false)
   				{
   				}
   			}
   			else
   			{
   				isReadingLoggedData = false;
   				return null;
   			}
   		}
   		catch(IOException ie)
   		{
   			System.out.println("AHLBorn readLoggedData IO: " + ie.getMessage());
   		}
   		catch(Exception e)
   		{
   			System.out.println("AHLBorn readLoggedData: " + e.getMessage());
        }
		isReadingLoggedData = false;
		numBytesReceived = 0;
		try
		{
			closePort("");
		}
		catch(Exception e)
		{
		}
		return null;
	}
	
	/**
	 * Downloads the logged memory into db by starting LoggedDataHandler on a fresh queue, sending
	 * the read command and waiting for the handler to finish. Returns null when db is null, when
	 * the port cannot be opened or when nothing came within 500 ms; otherwise it returns the
	 * handler's protocol headers after closing the port. While it runs, sendBytes refuses with
	 * -31.
	 */
	public ArrayList<NProtocolHeader> readCS2390LoggedData(Device dev, CSMDF db)
	{
		numOfRecordsRead = 0;
		cancelLoggerReading = false;
		
		if (db == null)
		{
			return null;
		}
		if ((!isPortInited) && (initiatePort(AHLBORN_PORT_OPEN_FORMAT_ARGUMENT) != 0 ))
        {
        	return null;
        }
		
		// compose logger command to re-read memory
		numBytesReceived = 0;
		dataReceived = false;		
		isReadingLoggedData = true;
		receivedDataQueue = new LinkedList<Byte>();
		// The handler keeps this exact queue instance, so every download needs a new queue and a
		// new handler, as done here.
		loggedDataHandler = new LoggedDataHandler(getReceivedDataQueue(), db);
		
   		byte [] cmd = new byte[3];
   		cmd[0] = 0x50;
   		cmd[1] = 0x30;
   		cmd[2] = 0x34;
   		
   		try
   		{
   			// Started before the command is written, so the handler's 2-second idle window covers
   			// the first reply; its clock restarts at each complete line.
   			loggedDataHandler.start();
   			out.write(cmd);
    		
    		long timer = System.currentTimeMillis();
    		while ((System.currentTimeMillis() - timer) < CS2390_READ_LOGGED_RESPONSE_TIMEOUT)
    		{
    		}
   			if (numBytesReceived > 0)
   			{
   				// The handler ends at the end byte, or when no complete line came for its timeout.
   				loggedDataHandler.join();
   			}
   			else
   			{
   				// The handler is left to end on its own 2-second window.
   				isReadingLoggedData = false;
   				closePort("");
   				return null;
   			}
   		}
   		catch(IOException ie)
   		{
   			System.out.println("AHLBorn readLoggedData IO: " + ie.getMessage());
   		}
   		catch(Exception e)
   		{
   			System.out.println("AHLBorn readLoggedData: " + e.getMessage());
        }
		// Reset here so later sendBytes calls work again and command mode appends from offset 0.
		isReadingLoggedData = false;
		numBytesReceived = 0;
		try
		{
			closePort("");
		}
		catch(Exception e)
		{
		}
		// The returned headers are all those the handler has read.
		return loggedDataHandler.getProtocolHeaders();
	}

	public int getTotalLoggedRecordsRead(Device dev)
	{
		return -1;
	}
	
	public boolean readLoggedDataSuccessful(Device dev)
	{
		return false;
	}

	/**
	 * True when the device answers the clear command within 1000 ms.
	 */
	public boolean clearLoggedMemory()
	{
	   	byte [] cmd = new byte[3];
   		cmd[0] = 0x43;
   		cmd[1] = 0x30;
   		cmd[2] = 0x34;
   		
   		if (sendBytes(cmd, CS2390_GET_INFO_TIMEOUT) == 0)
   		{
   			return true;
   		}
   		return false;
	}
	
	// two calls: the first one reads the date, the second one the time
	public Timestamp getDeviceTime()
    {
	   	byte [] cmd = new byte[3];
   		cmd[0] = 0x50;
   		cmd[1] = 0x31;
   		cmd[2] = 0x33;
   		
   		if (sendBytes(cmd) != 0)
   		{
   			return null;
   		}
   		
   		try 
   		{
   			String response = String.valueOf(CommConst.byteArrayToCharArray(cache), 0, numBytesReceived);
   			// The date sits at reply characters 18 to 26. Day is at 0-1, month at 3-4 and the
   			// two-digit year at 6-7 of that slice, so a slice starting 05.03.24 gives 2024-03-05.
   			response = response.substring(18, 27);
   			String timeString = "20" + response.substring(6,8) + "-" + response.substring(3, 5) + "-" + response.substring(0,2);
   			
   			cmd[0] = 0x50;
   			cmd[1] = 0x31;
   			cmd[2] = 0x30;
   	   		if (sendBytes(cmd) != 0)
   	   		{
   	   			return null;
   	   		}
   	   		response = String.valueOf(CommConst.byteArrayToCharArray(cache), 0, numBytesReceived);
   			// The time comes from characters 18 to 25 and must be hh:mm:ss, the form
   			// Timestamp.valueOf expects after the date; any parse error or short reply gives null.
   			response = response.substring(18, 26);
   			
   			timeString = timeString + " " + response + ".000000000";
   			return Timestamp.valueOf(timeString);
   		} 
   		catch (Exception e) 
   		{
   			return null;
   		}
    }

	/**
	 * Dispatches on parameter. Date and time use a one-byte command and start or end date and time
	 * a three-byte one, each followed by six bytes of value. Returns 0 on success and -255 on
	 * failure or an unknown parameter.
	 */
	public int configDevice(String parameter, String value)
	{
		byte [] command = new byte[1];
		
		if (PARAMETER_SET_DATE.equals(parameter))
		{
			command[0] = 0x64;
			return setTimeOrDate(command, value);
		}
		if (PARAMETER_SET_TIME.equals(parameter))
		{
			command[0] = 0x55;
			return setTimeOrDate(command, value);
		}
		if (PARAMETER_SET_START_DATE.equals(parameter))
		{
			command = new byte[3];
			command[0] = 0x66;
			command[1] = 0x31;
			command[2] = 0x64;
			return setTimeOrDate(command, value);
		}
		if (PARAMETER_SET_START_TIME.equals(parameter))
		{
			command = new byte[3];
			command[0] = 0x66;
			command[1] = 0x31;
			command[2] = 0x55;
			return setTimeOrDate(command, value);
		}
		if (PARAMETER_SET_END_DATE.equals(parameter))
		{
			command = new byte[3];
			command[0] = 0x66;
			command[1] = 0x32;
			command[2] = 0x64;
			return setTimeOrDate(command, value);
		}
		if (PARAMETER_SET_END_TIME.equals(parameter))
		{
			command = new byte[3];
			command[0] = 0x66;
			command[1] = 0x32;
			command[2] = 0x55;
			return setTimeOrDate(command, value);
		}
		if (PARAMETER_CLEAR_START_AND_END_TIME.equals(parameter))
		{
			return clearStartEndTime();
		}
		if (PARAMETER_SAMPLE_RATE.equals(parameter))
		{
			return setSampleRate(value);
		}
		return -255;
	}
	
	/**
	 * value is six digits read in three pairs, and each pair must be 59 or less: 001030 passes,
	 * while 006000 fails on its 60. Those six bytes follow a one-byte command, and short or
	 * non-numeric input ends in -255 through the catch.
	 */
	private int setSampleRate(String value)
	{
		try
		{
			if ((Integer.parseInt(value.substring(0, 2)) > 59) || (Integer.parseInt(value.substring(2, 4)) > 59) || (Integer.parseInt(value.substring(4, 6)) > 59 ))
			{
				return -255;
			}
			byte[] cmd = new byte[7];
			cmd[0] = 0x5a;
			for (int i=1; i<cmd.length; i++)
			{
				cmd[i] = value.getBytes()[i-1];	
			}
			
			if (sendBytes(cmd) != 0)
			{
				return -255;
			}
			return 0;
		}
		catch (Exception e)
		{	
		}
		return -255;
	}
	
	/**
	 * Returns the interval in seconds read from reply characters 18 to 25 as hh?mm?ss, so 00:10:30
	 * gives 0*3600 + 10*60 + 30 = 630. Returns -1 when there is no reply or it does not parse.
	 */
	public int getSampleRate()
	{
		byte [] cmd = new byte[3];
   		cmd[0] = 0x50;
   		cmd[1] = 0x31;
   		cmd[2] = 0x31;
   		
   		if (sendBytes(cmd) != 0)
   		{
   			return -1;
   		}
   		
   		try 
   		{
   			String response = String.valueOf(CommConst.byteArrayToCharArray(cache), 0, numBytesReceived);
   			response = response.substring(18, 26);
   			int srate = Integer.parseInt(response.substring(0,2)) * 3600 + 
   				Integer.parseInt(response.substring(3,5)) * 60 + 
   				Integer.parseInt(response.substring(6,8));
   			return srate;
   		}
   		catch (Exception e)
   		{
   			
   		}
   		return -1;
	}
	
	/**
	 * Sends command followed by the first six bytes of time, and any further bytes are not sent.
	 * time must have at least six bytes, since a shorter one throws ArrayIndexOutOfBoundsException
	 * out of this method.
	 */
	private int setTimeOrDate(byte[] command, String time)
	{
		int commandLength = command.length;
		byte[] cmd = new byte[commandLength+6];
		for (int i=0; i<commandLength; i++)
		{
			cmd[i] = command[i];
		}
		for (int i=commandLength; i<cmd.length; i++)
		{
			cmd[i] = time.getBytes()[i-commandLength];	
		}
		if (sendBytes(cmd) == 0)
		{
			return 0;
		}
		return -255;
	}
	
	/**
	 * Sends the five-byte command four times, pairing byte 1 (0x31, 0x32) with byte 4 (0x33, 0x30)
	 * in the order (31,33), (32,33), (32,30), (31,30). The first unanswered send stops it with
	 * -255.
	 */
	private int clearStartEndTime()
	{
		byte[] cmd = new byte[5];
		cmd[0] = 0x66;
		cmd[1] = 0x31;
		cmd[2] = 0x43;
		cmd[3] = 0x31;
		cmd[4] = 0x33;
		if (sendBytes(cmd) != 0)
		{
			return -255;
		}
		cmd[1] = 0x32;
		if (sendBytes(cmd) != 0)
		{
			return -255;
		}
		cmd[4] = 0x30;
		if (sendBytes(cmd) != 0)
		{
			return -255;
		}
		cmd[1] = 0x31;
		if (sendBytes(cmd) != 0)
		{
			return -255;
		}
		return 0;
	}
	
	/**
	 * Consumes the byte queue on its own thread: bytes build a line, 0x0a hands the line to
	 * dealWithDataLine, and 0x03 finishes. Parse state lives in one DataSet, while channelNumber
	 * and recordID track the position within the current record and protocol.
	 */
	private class LoggedDataHandler extends Thread
	{
		/**
		 * Provisional sample rate for a protocol's first record, until time differences replace
		 * it.
		 */
		private static final int DEFAULT_SRATE = 10;	// 10 seconds
		private static final int DEFAULT_RESOLUTION = 1;
		private static final int DEFAULT_DEVICE_ID = 23900000;
		/**
		 * Idle limit in ms, counted from the start and again from each complete line.
		 */
		private static final long WAIT_FOR_END_BYTE = 2000;
		
		public LoggedDataHandler(LinkedList<Byte> data, CSMDF db)
		{
			this.data = data;
			myDB = db;
			continueRunning = true;
			pheaders = new ArrayList<NProtocolHeader>();
		}
		
		public void run()
		{
			dset = new DataSet();
			
			long startTime = System.currentTimeMillis();
			while (continueRunning && 
					((System.currentTimeMillis() - startTime) < WAIT_FOR_END_BYTE))
			{
				// The queue lock is held while a byte is handled, including the record file write
				// at 0x03, so serialEvent waits on its queue insert meanwhile. With an empty queue
				// the loop spins.
				synchronized (data)
				{
					try
					{
						Byte boxed = data.poll();
						if (boxed != null)
						{
							byte b = boxed;
							switch (b)
							{
							case 0x03:
								closePreviousPHeader();
								successful = true;
								continueRunning = false;
								break;
							case 0x0a:	// deal with the line when got a complete line
								dealWithDataLine();
								startTime = System.currentTimeMillis();
								break;
							default:
								// collect the string
								dset.dataLine = dset.dataLine + String.valueOf(CommConst.byteToChar(b));
								break;
							}
						}
					}
					catch (Exception e)
					{
						System.out.println("LoggedDataHandler  run: " + e.getMessage());
					}
				}
			}
			if (continueRunning)
			{
				// no end byte came: the lines read so far still make up the last protocol
				closePreviousPHeader();
				continueRunning = false;
				// Set on both exits of run, so it does not tell an end byte from a timeout.
				successful = true;
			}
		}
		
		/** deal with the data line
		 * 
		 */
		private void dealWithDataLine()
		{
			dset.dataLine = dset.dataLine.trim();
			if (dset.dataLine.startsWith("MEMORY"))
			{
				totalRecordsRead = 0;
			}
			else if (dset.dataLine.startsWith("DATE"))
			{
				dealWithPHeaderStartLine();
			}
			else
			{
				// Lines are told apart by colon positions: a colon at index 2 and 5 marks a record
				// start, which begins with a time. A colon at index 2 only marks a further channel
				// of the same record, and other lines are skipped. A trimmed line shorter than
				// three characters throws here and ends in run's catch.
				if (dset.dataLine.charAt(2) == ':')
				{
					if (dset.dataLine.charAt(5) == ':')
					{
						dealWithRecordStartLine();
					}
					else
					{
						dealWithRecordFollowLine();
					}
				}
			}
			// Kept so dealWithRecordStartLine can see whether the record directly follows a DATE
			// line.
			dset.previousDataLine = new String(dset.dataLine);
			dset.dataLine = "";
		}
		
		private void dealWithPHeaderStartLine()
		{
			// Starts a new protocol; recordID is reset so its first record gets ID 0. The date is
			// taken from the last eight characters, so a line ending in 05.03.24 gives 2024-03-05,
			// and a line too short keeps the previous dateString.
			recordID = -1;
			int length = dset.dataLine.length();
			try
			{
				dset.dateString = "20" + dset.dataLine.substring(length-2) + "-" +
					dset.dataLine.substring(length-5, length-3) + "-" +
					dset.dataLine.substring(length-8, length-6);
			}
			catch (Exception e)
			{
				// nothing to do
			}
			// close previous protocol header
			closePreviousPHeader();
			
			// create new protocol header
			dset.pheader = new NProtocolHeader();
			dset.chheaders = new ArrayList<NChannelHeader>();
			dset.recordLines = new ArrayList<NMeasurementRecordLine>();
			// Added right away, so protocols that never get a record are returned too.
			pheaders.add(dset.pheader);
		}
		
		// finish the current protocol header and write its record file
		private void closePreviousPHeader()
		{
			// Only a protocol that got a first record has a StartTime. StopTime is the time of the
			// last parsed record, and record lines are written only when createRecordFile returns
			// 0, the file being found again by the header's Pref.
			if ((dset.pheader != null) && (dset.pheader.StartTime != 0))
			{
				dset.pheader.StopTime = dset.time.getTime();
				dset.pheader.setDescription(CSMDF.DEDAULT_CS2390_PHEADER_DESCRIPTION_FORMAT(dset.chheaders.size(), dset.pheader.StartTime));
			    
			    for (int i=0; i<dset.chheaders.size(); i++)
			    {
			    	NChannelHeader chheader = dset.chheaders.get(i);
			    	// we need to correct the Max for unit m³ to data type int 
			    	String unitText = chheader.getUnitText();
			    	if (unitText.compareTo("m³") == 0)
			    	{
			    		// For m³ the Max field holds the running consumption total from addRecord,
			    		// so this cuts it to whole units, for example 12.7 to 12.
			    		int temp = (int)chheader.Max;
			    		chheader.Max = temp;
			    	}
			    }
			    dset.pheader.NumOfChannels = dset.chheaders.size();

			    // create the recordfile based on the pheader and chheaders
			    if (myDB.createRecordFile("CS2390", dset.pheader, dset.chheaders, true) == 0)
			    {
			    	File recordFile = CSMDF.findRecordFile(dset.pheader.Pref);
			    	myDB.addMeasurementRecordLines(recordFile, dset.recordLines);
			    }
			}
		}
		
		private void dealWithRecordStartLine()
		{
			// Each record restarts at channel 1; recordID counts records within the protocol.
			channelNumber = 1;
			// add one record
			recordID++;
			try
			{
				getTimeAndValue();
				// the first record after a DATE line starts the protocol header
				if (dset.previousDataLine.startsWith("DATE"))
				{
					dset.pheader.StartTime = dset.time.getTime();
					dset.pheader.SampleRate = DEFAULT_SRATE;	// will adjust later
					dset.pheader.setDescription(CSMDF.DEDAULT_CS2390_PHEADER_DESCRIPTION_FORMAT(0, dset.time.getTime()));
					addChannelHeader();
				}
				recordLine = new NMeasurementRecordLine();
				recordLine.ID = recordID;
				recordLine.Values = new double[1];
				// Before the first DATE line recordLines is null, so this throws and the catch
				// drops the record.
				dset.recordLines.add(recordLine);
				addRecord();
			}
			catch (Exception e)
			{
				// nothing to do
			}
		}
		
		/**
		 * Moves to the next channel of the current record. channelNumber may already have been
		 * moved past a consumption channel by addRecord. A header is created only while the list
		 * is shorter than channelNumber, which happens during a protocol's first record.
		 */
		private void dealWithRecordFollowLine()
		{
			channelNumber++;
			getValue();
			if (dset.chheaders.size() < channelNumber)
			{
				addChannelHeader();
			}
			addRecord();
		}
		
		private void getTimeAndValue() 
		{
			try
			{
				// The time is the text before the first space, with any fraction after the dot
				// removed, and it is joined to dateString for Timestamp.valueOf.
				dset.timeString = dset.dataLine.substring(0, dset.dataLine.indexOf(" "));
				int idx = dset.timeString.indexOf(".");
		    	if (idx > 0)
		    	{
		    		dset.timeString = dset.timeString.substring(0, idx);
		    	}
				
				String dateAndTimeString = dset.dateString + " " + dset.timeString + ".000000000"; 
				dset.time = Timestamp.valueOf(dateAndTimeString);

				// calculate SampleRate from the time differences of the first records
				if (recordID < 5)
				{
					if (recordID == 1)
					{
						// The millisecond difference is cast to int before the division by 1000.
						int srate = (int)(dset.time.getTime() - dset.previousTime.getTime()) / 1000;
						dset.pheader.SampleRate = (short)(srate);
					}
					else if (recordID > 1)
					{
						int srate = (int)(dset.time.getTime() - dset.previousTime.getTime()) / 1000;
						srate = (dset.pheader.SampleRate + srate)/2;
						dset.pheader.SampleRate = (short)(srate);
					}
					dset.previousTime = Timestamp.valueOf(dateAndTimeString);
				}
				// Value and unit follow the last colon: for " 21.5 mh x" the value is 21.5 and the
				// unit mh. Both need a following space; without one the substring throws, the
				// outer catch swallows it, and the previous value or unit stays.
				String remain = dset.dataLine.substring(dset.dataLine.lastIndexOf(":")+1);
				remain = remain.trim();
				try
				{
					dset.value = Float.parseFloat(remain.substring(0, remain.indexOf(" ")));
				}
				catch (NumberFormatException nfe)
				{	// sensor is there, but not sending value
					dset.value = (float)0.0;
				}
				remain = remain.substring(remain.indexOf(" ")+1);
				dset.unit = remain.substring(0, remain.indexOf(" "));
			}
			catch (Exception e)
			{
				
			}
		}
		
		private void getValue()
		{
			try
			{
				// Same value and unit parsing as getTimeAndValue, for follow lines, which carry no
				// time.
				String remain = dset.dataLine.substring(dset.dataLine.lastIndexOf(":")+1);
				remain = remain.trim();
				try
				{
					dset.value = Float.parseFloat(remain.substring(0, remain.indexOf(" ")));
				}
				catch (NumberFormatException nfe)
				{	// sensor is there, but not sending value
					dset.value = (float)0.0;
				}
				remain = remain.substring(remain.indexOf(" ")+1);
				dset.unit = remain.substring(0, remain.indexOf(" "));
			}
			catch (Exception e)
			{
				System.out.println("getValue: " + e.getMessage());
			}
		}
		
		private void addChannelHeader()
		{
			// Adds the header for channelNumber with the mapped unit, and for m³/h or l/min a
			// consumption header numbered channelNumber+1 right after it. Max and Min start at 0,
			// which addRecord treats as unset.
			NChannelHeader chheader = new NChannelHeader();
			chheader.Pref = dset.pheader.Pref;
			chheader.DeviceID = DEFAULT_DEVICE_ID;
			chheader.ChannelNumber = channelNumber;
			chheader.setUnitText(dset.unit);
			chheader.Resolution = DEFAULT_RESOLUTION;
			String replaceUnit = mapUnit(dset.unit);
			if( replaceUnit != null)
			{
				chheader.setUnitText(replaceUnit);
				// dset.unit takes the mapped text so getUnitIndex and the checks below see it.
				dset.unit = replaceUnit;
			}
			chheader.Resolution = mapResolution(chheader.getUnitText());
			chheader.Unit = CommConst.getUnitIndex(dset.unit);
			chheader.Max = 0.0;
			chheader.Min = 0.0;
			dset.chheaders.add(chheader);
			
			// a flow rate in m³/h gets an extra consumption channel in m³
			String unitText = chheader.getUnitText();        	
			if (unitText.compareTo("m³/h") == 0)
        	{
				// add the consumption channel, no need to check anything                	
				short consumCHNumber = channelNumber;
				consumCHNumber++;
				chheader = new NChannelHeader();
				chheader.Pref = dset.pheader.Pref;
				chheader.setDescription("Consumption");
				chheader.DeviceID = DEFAULT_DEVICE_ID;
				chheader.ChannelNumber = consumCHNumber;
				chheader.setUnitText("m³");
				chheader.Unit = CommConst.getUnitIndex("m³");
				chheader.Resolution = mapResolution("m³");
				chheader.Max = 0.0;
				chheader.Min = 0.0;
				dset.chheaders.add(chheader);
        	}
        	
        	// a flow rate in l/min gets an extra consumption channel in l
			unitText = chheader.getUnitText();
        	if (unitText.compareTo("l/min") == 0)
			{
				// add the consumption channel, no need to check anything                	
				short consumCHNumber = channelNumber;
				consumCHNumber++;
				chheader = new NChannelHeader();
				chheader.Pref = dset.pheader.Pref;
				chheader.setDescription("Consumption");
				chheader.DeviceID = DEFAULT_DEVICE_ID;
				chheader.ChannelNumber = consumCHNumber;
				chheader.setUnitText("l");
				chheader.Unit = CommConst.getUnitIndex("l");
				chheader.Resolution = mapResolution("l");
				chheader.Max = 0.0;
				chheader.Min = 0.0;
				dset.chheaders.add(chheader);
			}
		}
		
		private void addRecord()
		{
        	// Stores dset.value at index channelNumber-1 of the current record line, growing the
        	// array one slot at a time. For a flow channel it then moves channelNumber onto the
        	// consumption channel and writes the running total there, so the next follow line
        	// lands after it.
        	NChannelHeader chheader = dset.chheaders.get(channelNumber-1);
			if (recordLine.Values.length < channelNumber)
			{	// add to the recordline values
				recordLine.Values = extendValuesLength(recordLine.Values);
			}
			recordLine.Values[channelNumber-1] = dset.value;
			// A value of 0 counts as "unset", so the first real reading becomes Max. Min is
			// checked independently of Max.
			if ((dset.value > chheader.Max) || (chheader.Max == 0))
			{
				chheader.Max = dset.value;
			}
			if ((dset.value < chheader.Min) || (chheader.Min == 0))
			{
				chheader.Min = dset.value;
			}
			// Counts stored sensor values; the consumption totals below are not counted.
			totalRecordsRead++;

			// accumulate the consumption of a m³/h channel into the following channel
			String unitText = chheader.getUnitText();        	
        	if (unitText.compareTo("m³/h") == 0)
        	{
        		channelNumber++;
	        	NChannelHeader sumCHHeader = dset.chheaders.get(channelNumber-1);
	        	// Consumption added per record is rate/3600 × sample rate, so 36 m³/h at 10 s adds
	        	// 0.1 m³; the running total lives in the consumption header's Max.
	        	double value = sumCHHeader.Max + (dset.value/3600 * dset.pheader.SampleRate);
	        	sumCHHeader.Max = value;
				if (recordLine.Values.length < channelNumber)
				{	// add to the recordline values
					recordLine.Values = extendValuesLength(recordLine.Values);
				}
				recordLine.Values[channelNumber-1] = value;
        	}
			// accumulate the consumption of a l/min channel into the following channel
        	String unitText1 = chheader.getUnitText();
			if (unitText1.compareTo("l/min") == 0)
			{
				channelNumber++;
	        	NChannelHeader sumCHHeader = dset.chheaders.get(channelNumber-1);
	        	// For l/min the step is rate/60 × sample rate, so 12 l/min at 10 s adds 2 l.
	        	double value = sumCHHeader.Max + (dset.value/60 * dset.pheader.SampleRate);
	        	sumCHHeader.Max = value;
	        	sumCHHeader.Max = value;
				if (recordLine.Values.length < channelNumber)
				{	// add to the recordline values
					recordLine.Values = extendValuesLength(recordLine.Values);
				}
				recordLine.Values[channelNumber-1] = value;
			}
		}
		
		/**
		 * Returns a copy one element longer; the new last slot stays 0.0 until written.
		 */
		private double[] extendValuesLength(double [] values)
		{
			int oldLength = values.length;
			double[] newValues = new double[oldLength+1];
			for (int i=0; i<oldLength; i++)
			{
				newValues[i] = values[i];
			}
			return newValues;
		}
		
		public boolean isRunning()
		{
			return continueRunning;
		}
		
		public ArrayList<NProtocolHeader> getProtocolHeaders()
		{
			return pheaders;
		}
		
		public boolean isSuccessful()
		{
			return successful;
		}
		
		public int getTotalRecordsRead()
		{
			return totalRecordsRead;
		}

		private boolean continueRunning;
		private boolean successful = false;
		private LinkedList<Byte> data;
		private CSMDF myDB;
		private DataSet dset;
		private ArrayList<NProtocolHeader> pheaders;
		/**
		 * One-based position within the current record, counting consumption channels.
		 */
		private short channelNumber = 1;
		private int recordID = -1;
		private NMeasurementRecordLine recordLine;
		private int numOfChannel = 0;
		/**
		 * Reset at a MEMORY line.
		 */
		private int totalRecordsRead = 0;
	}
	
	/**
	 * Parse state for the current protocol and line, shared by the handler's methods. recordLines
	 * is null until the first DATE line creates it.
	 */
	private class DataSet
	{
    	public NProtocolHeader pheader;
    	public ArrayList<NChannelHeader> chheaders;
    	public ArrayList<NMeasurementRecordLine> recordLines;
    	public Timestamp time;
    	public Timestamp previousTime;
    	public String dateString = "";
    	public String timeString = "";
    	/**
    	 * Characters of the current line, cleared after each line is handled.
    	 */
    	public String dataLine = "";
    	public String previousDataLine = "";
    	public float value;
    	public String unit = "";
    	
    	public DataSet()
    	{
    		pheader = new NProtocolHeader();
    		chheaders = new ArrayList<NChannelHeader>();
    	}
	}

	/**
	 * Raw device unit to display text, used by mapUnit.
	 */
	private Hashtable<String, String> unitMap;
	/**
	 * Display unit to resolution; units missing here get 1 from mapResolution.
	 */
	private Hashtable<String, Short> resolutionMap;
	
	/**
	 * Resolution is 1 for the temperatures, % and m/s, 0 for flows, volumes and the other listed
	 * units, and 2 for bar. Both " %H" and "%H" are keys because mapUnit keeps surrounding spaces
	 * on units it does not match by substring.
	 */
	private void initUnitMap()
	{
		unitMap = new Hashtable<String, String>();
		unitMap.put("mh", "m³/h");
		unitMap.put("ms", "m/s");
		unitMap.put("lm", "l/min");
		// The resolution keys below use this same character as the mapped values; otherwise their
		// lookups would fall back to 1.
		char degree = 186;
		String unit = degree + "C";
		unitMap.put("C", unit);
		unit = degree + "Ctd";
		unitMap.put("td", unit);
		unitMap.put(" %H", "%");
		unitMap.put("%H", "%");
		unitMap.put("br", "bar");
		
		resolutionMap = new Hashtable<String, Short>();
		Short resolution = 1;
		resolutionMap.put(degree + "C", resolution);
		resolutionMap.put("%", resolution);
		resolutionMap.put(degree + "Ctd", resolution);
		resolutionMap.put("m/s", resolution);

		resolution = 0;
		resolutionMap.put("m³/h", resolution);			
		resolutionMap.put("l/min", resolution);
		// For consumption of mh, we always generate m³ for value   
		resolutionMap.put("m³", resolution);
		resolutionMap.put("l", resolution);

		resolutionMap.put("mg/Kg", resolution);
		resolutionMap.put("ft/min", resolution);
		resolutionMap.put("l/s", resolution);
		resolutionMap.put("cfm", resolution);
		
		resolutionMap.put("l/s", resolution);
		resolutionMap.put("cf", resolution);
		resolutionMap.put("ppm[v]", resolution);
		
		resolution = 2;
		resolutionMap.put("bar", resolution);
		resolutionMap.put("br", resolution);
	}
	
    /**
     * Reduces the raw unit to a table key by the first matching substring, in the order C, br, td,
     * mh, ms, lm, so text containing C maps as C even if it also contains td. Otherwise the unit
     * is looked up unchanged, null comes back when it is not a key, and a null unit throws.
     */
    public String mapUnit(String unit)
    {
		// CS2390 units C, td, ms, mh and br sometimes come with extra characters
		if (unit.indexOf("C")>=0) 
		{
			unit = "C";
		}
		else if (unit.indexOf("br")>=0)
		{
			unit = "br";
		}
		else if (unit.indexOf("td")>=0)
		{
			unit = "td";
		}
		else if (unit.indexOf("mh")>=0)
		{
			unit = "mh";
		}
		else if (unit.indexOf("ms")>=0)
		{
			unit = "ms";
		}
		else if (unit.indexOf("lm")>=0)
		{
			unit = "lm";
		}
        return unitMap.get(unit);
    }
    
    public short mapResolution(String unit)
    {
    	// Returns the table's resolution for a display unit, or 1 when the unit is absent.
    	Short resolution = resolutionMap.get(unit);
    	if (resolution == null)
    	{
    		return 1;
    	}
    	return resolution;
    }
}
