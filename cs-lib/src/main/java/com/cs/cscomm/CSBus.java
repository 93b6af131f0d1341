package com.cs.cscomm;

import com.cs.cscomm.structs.CSCOMM_DEVICE_ID;
import com.cs.device.Device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.TooManyListenersException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.swing.JOptionPane;

/**
 * CSBus is a serial port driver that speaks the CS_Bus protocol.
 */
public class CSBus extends CSComm implements SerialPortEventListener
{
	private long totalTime=0;
	private int totalCommand=0;

	/**
	 * Uses the default port number.
	 */
	public CSBus() {
		super();       
	}

	/**
	 * Overload the constructor to change the port number
	 *
	 * @param portNumber
	 */
	public CSBus(int portNumber)
	{
		myPortNumber = portNumber;
	}



	@Override
	protected void initiateCache()
	{
		// The reply cache holds 512 bytes, matching the 512-byte read in serialEvent when the
		// offset is zero.
		cache = new byte[512];
		dumpCache = new byte[5120];
		autoDiscoverCache = new byte[832];


	}

	/**
	 * Initiates the port to the specified port number
	 *
	 * @param anything ignored, the port arguments are built from the port number
	 */
	@Override
	public int initiatePort(String anything)
	{
		// if the port is already initialized, then no need to do it again
		if (isPortInited)
			return -4;

		if (!existCSConverter())
		{
			if (!initPortWarningDisplayed) {
				JOptionPane.showMessageDialog(null, "<html>Failed to communicate to CS I-756x converter.<br> <br>Please make sure you connect to a CS I-756x converter and set the right COM port number <br>in the Communication Settings.<br><br></html>");
				initPortWarningDisplayed = true;
			}
			return -255;
		}
		String portAddress;
		String portOptions;
		int baudrate, dataBits, stopBits, parity;

		try
		{
			// The caller's string is replaced here. With port 3 this gives "COM3,115200,8,1,0",
			// which is split at each comma into address, baud rate, data bits, stop bits and
			// parity.
			anything = String.format(CS_BUS_PORT_OPEN_FORMAT_ARGUMENT, myPortNumber);
			portAddress = anything.substring(0, anything.indexOf(","));
			anything = anything.substring(anything.indexOf(",") + 1);

			serialPort = null;
			portId = CommPortIdentifier.getPortIdentifier(portAddress);
			// The owner name is "CS-Bus". The call waits up to 1000 ms for another owner to give
			// up the port before it throws PortInUseException.
			serialPort = (SerialPort) portId.open("CS-Bus", 1000); // timeout is 1 second
			if (serialPort == null)
				return -10;


			portOptions = anything;

			baudrate = Integer.parseInt(portOptions.substring(0, portOptions.indexOf(",")));
			portOptions = portOptions.substring(portOptions.indexOf(",") + 1);

			dataBits = Integer.parseInt(portOptions.substring(0, portOptions.indexOf(",")));
			portOptions = portOptions.substring(portOptions.indexOf(",") + 1);

			stopBits = Integer.parseInt(portOptions.substring(0, portOptions.indexOf(",")));
			portOptions = portOptions.substring(portOptions.indexOf(",") + 1);

			parity = Integer.parseInt(portOptions);

			serialPort.setSerialPortParams(baudrate, dataBits, stopBits, parity);

			// The DATA_AVAILABLE notification and this listener are what fill the reply caches.
			// sendBytes only polls dataReceived.
			serialPort.notifyOnDataAvailable(true);

			serialPort.addEventListener(this);

			out = serialPort.getOutputStream();
			in = serialPort.getInputStream();

			// This is set on success too, so a later failure to open the port shows no dialog.
			initPortWarningDisplayed = true;

		} catch (PortInUseException pe)
		{
			System.out.println("CSBus initialPort - Port In Use: " + pe.getMessage());
			if (!initPortWarningDisplayed) {
				JOptionPane.showMessageDialog(null, "COM port occupied. Please close other program that may be using it and try again.", "Failure", JOptionPane.ERROR_MESSAGE);
				initPortWarningDisplayed = true;
			}
			return -7;
		} catch (TooManyListenersException tmle)
		{
			System.out.println("CSBus initialPort - Too Many Listners: " + tmle.getMessage());
			if (serialPort != null)
				serialPort.close();
			return -10;
		} catch (java.io.IOException ioe)
		{
			System.out.println("CSBus initialPort -io =============: " + ioe.getMessage());
			if (serialPort != null)
				serialPort.close();
			return -10;
		} catch (Exception e)
		{
			System.out.println("CSBus initialPort: " + e);
			if (serialPort != null)
				serialPort.close();
			if (!initPortWarningDisplayed) {
				JOptionPane.showMessageDialog(null, "COM port initialization failed: " + e, "Failure", JOptionPane.ERROR_MESSAGE);
				initPortWarningDisplayed = true;
			}
			return -10;
		}

		// This is reached only when every step succeeded. isPortInited is static, so all instances
		// share one open port.
		isPortInited = true;
		return 0;
	}

	
	// converter detection is not implemented, the converter is always assumed present
	private boolean existCSConverter() {
		return true;
	}
	/**
	 * The CS_Bus protocol uses only the N81 character frame at 115200 baud. The %d is replaced by
	 * the port number.
	 */
	public static final String CS_BUS_PORT_OPEN_FORMAT_ARGUMENT = "COM%d,115200,8,1,0";	// CS_Bus use only N81 character frame

	/**
	 * Closes the serial port if it is open.
	 *
	 * @param arg ignored
	 * @return 0
	 */

	@Override
	public int closePort(String arg)
	{
		if (!isPortInited)
			return 0;

		// The streams are not closed here and the listener stays attached, unlike after a write
		// failure.
		serialPort.close();  

		isPortInited = false;
		return 0;
	}

	/**
	 * Forwards the call to sendBytes(byte[] sendPacket).
	 *
	 * @param dev	dummy parameter
	 * @param sendPacket
	 * @return same return values as that for sendBytes(sendPacket)
	 */
	@Override
	protected int sendBytes(Device dev, byte[] sendPacket)
	{
		return sendBytes(sendPacket);
	}

	/**
	 * Forwards the call to sendBytes(byte[] sendPacket) using the given
	 * response timeout, then restores the default timeout.
	 *
	 * @param dev
	 * @param sendPacket
	 * @param response_TimeOut
	 * @return same as sendBytes(Device dev, byte[] sendPacket)
	 */
	@Override
	protected int sendBytes(Device dev, byte[] sendPacket, int response_TimeOut)
	{
		responseTimeOut = response_TimeOut;
		int reply = sendBytes(sendPacket);
		// The timeout is reset to 800 ms instead of the value before the call, so any earlier
		// custom timeout is lost.
		responseTimeOut = 800;
		return reply;
	}
	/**
	 * Writes the packet to the port and waits for the reply.
	 *
	 * @param sendPacket byte array to send to port
	 */
	@Override
	protected int sendBytes(byte[] sendPacket)
	{
		// Check if port initialized    
		if(!isPortInited)
		{
                    // The argument is ignored by initiatePort. The port always opens at 115200 N81
                    // on myPortNumber.
                    int code = this.initiatePort("COM%d,19200,8,1,0");
                    if(code != 0)
                            return -10;            
		}
		try
		{
			// Order matters here. The event thread checks sendingBytes, numBytesReceived and
			// dataReceived, so they are reset before the packet is written. Otherwise a fast reply
			// would be skipped or added to stale data.
			sendingBytes = true;
			numBytesReceived = 0;
			dataReceived = false;
			out.write(sendPacket);
			long timer = System.currentTimeMillis();
			while(System.currentTimeMillis() - timer < responseTimeOut)
			{
				if(dataReceived)
				{
					break;
				}
				Thread.sleep(WAITING_SLEEP_INTERVAL);
			}
			
			// handle the case for autodiscovery where we need to scan, thus by definition, it will not find buffer with the exact length
			if(dataReceived || autoDiscovering)
			{
				return 0;
			}
			else
			{
				return -1;
			}     
		} catch(java.io.IOException ie)
		{
			System.out.println("CSBus sendBytes: " + ie.getMessage());            
			// After a write failure, the streams and the port are closed and isPortInited is
			// cleared. The next send then reopens the port.
			return fixWaitCommEventError();
		} catch(Exception e)
		{    
			System.out.println("CSBus sendBytes: " + e.getMessage());            
			return -255;
		}
		finally
		{
			// This is cleared on every exit path. Otherwise later unsolicited data would keep
			// filling the cache.
			sendingBytes = false;
		}

	}
        
	/** 
	 * Receives an event whenever data is available in the port buffer. While a
	 * command is being sent, the data is gathered into the cache (or the auto
	 * discover cache); otherwise unsolicited data is skipped.
	 *
	 * @param event SerialPortEvent, the event that is detected
	 */
	@Override
	public void serialEvent(SerialPortEvent event)
	{   	
		try
		{
                    switch(event.getEventType())
                    {
                    case SerialPortEvent.CD:
                            System.out.println("CD");
                            break;
                    case SerialPortEvent.RI:
                            System.out.println("RI");
                            break;
                    case SerialPortEvent.DSR:
                            System.out.println("DSR");
                            break;
                    case SerialPortEvent.CTS:
                            System.out.println("CTS");
                            break;
                    case SerialPortEvent.FE:
                            System.out.println("FE");
                            break;
                    case SerialPortEvent.PE:
                            System.out.println("PE");
                            break;
                    case SerialPortEvent.OE:
                            System.out.println("OE");
                            break;
                    case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
                            System.out.println("OUTPUT_BUFFER_EMPTY");
                            break;
                    case SerialPortEvent.BI:
                            System.out.println("BI");
                            break;
                    case SerialPortEvent.DATA_AVAILABLE:
                            try
                            {
                                if(!sendingBytes)
                                {
                                    // Data that arrives when no command is in progress is thrown
                                    // away. This stops it from being taken as the start of the
                                    // next reply.
                                    while(in.available() > 0)
                                    {
                                            in.skip(512);                    
                                    }
                                }
                                else
                                {
                                    while(in.available() > 0)
                                    {
                                        int count2;
                                        if(autoDiscovering)
                                        {
                                                // Each read asks for up to 512 bytes at the current
                                                // offset. Once the offset passes 320 this can run
                                                // past the end of the 832-byte autoDiscoverCache,
                                                // and the IOException handler below does not catch
                                                // an index error.
                                                count2 = in.read(autoDiscoverCache, numBytesReceived, autoDiscoverCache.length - numBytesReceived);
                                        }
                                        else
                                        {
                                                count2 = in.read(cache, numBytesReceived, cache.length - numBytesReceived);
                                        }
                                        if(count2 <= 0)
                                        {
                                            in.skip(in.available());
                                            break;
                                        }
                                        numBytesReceived += count2;
                                    }

                                    // the second byte of a reply holds its total length
                                    if(!autoDiscovering && numBytesReceived == CommConst.byteToInt(cache[1]))
                                    {
                                        dataReceived = true;
                                    }

                                }

                            }
                            catch(java.io.IOException e)
                            {
                                System.out.println("serialEvent wrong!  but i've receive this many bytes: " +numBytesReceived + "  "+e.getMessage());                                            
                            }
                            break;

                    }
		}
		catch (Exception ei)
		{
			System.out.println("serialEvent wrong!  =========================== " + ei.getMessage()); 
                }
	}

	public int getDeviceInformationTemp(Device dev)
	{
		byte[] response = new byte[512];

		try
		{
			// Any reply of 0 or less is returned as it stands, so a result of 0 here means no
			// information arrived.
			int reply = sendCommand(dev, "A".getBytes(), response, 2, GET_DEVICE_INFORMATION_TIME_OUT, true);

			if (reply <= 0)
			{
				return reply;
			}
			CSCOMM_DEVICE_ID deviceID = new CSCOMM_DEVICE_ID();

			if (!deviceID.parseByteArray(response))
			{
				return -37;
			}

			dev.setIdentification(deviceID.DeviceIdentification);
			dev.setSoftwareVersion(String.format("%d", deviceID.SoftwareVersion));
			dev.setBusVersion(deviceID.BusVersion);
			// The serial number is left-padded with zeros to at least 8 digits. For example, 4321
			// becomes "00004321", and longer numbers are left as they are.
			String uuid = String.valueOf(deviceID.DeviceSerialNumber);
			for (int i = uuid.length(); i < 8; i++)
			{
				uuid = "0" + uuid;
			}
			dev.setUUID(uuid);

			return 0;
		} catch (Exception e)
		{
			System.out.println("CSBus-getDeviceInformation: " + e.getMessage());
			return -255;
		}
	}

	/**
	 * Get the operating status of the port.
	 *
	 * @return True if it is opened, false if not.
	 */
	@Override
	public boolean isPortInitialized()
	{
		return isPortInited;
	}

	/**
	 * Get the port address
	 *
	 * @return the port number
	 */
	@Override
	public String getPortAddress()
	{
		return String.valueOf(myPortNumber);
	}

	/**
	 * Does nothing; the port number is set by the constructor.
	 *
	 * @param addr ignored
	 */
	@Override
	public void setPortAddress(String addr)
	{
		// do nothing, this should have been assigned when construct it.
	}
	/**
	 * Address 0 is the broadcast address. Devices use 1 to 255.
	 */
	public static final String BROADCAST_ADDRESS = "0";
        public static final int MAX_DEVICES_ALLOWED = 255;
        public static final int DEVICE_ADDRESS_START = 1;
        public static final int DEVICE_ADDRESS_END = 255;

	/**
	 * Uses the CS_Bus broadcast command to auto-discover devices connected
	 * to the bus.
	 *
	 * @param existingDevices
	 * @return ArrayList of devices found on the bus
	 */
	@Override
	public ArrayList<Device> autoDiscoverDevice(ArrayList<Device> existingDevices)
	{
		int repeat=0;
                int startindex;
                int addressByte=0;
		Hashtable<String, Device> devices = new Hashtable<String, Device>();
                ArrayList<Device> resultDevices = new ArrayList<Device>();
                CSCOMM_DEVICE_ID deviceID = new CSCOMM_DEVICE_ID();

		Device broadcastDev = new Device();
                broadcastDev.setAddress(BROADCAST_ADDRESS);

		try
		{
                    // The broadcast is sent up to three times. A repeat whose send reports an
                    // error adds nothing, but all three repeats always run.
                    while(repeat < 3)
                    {
                        repeat++;
                        autoDiscovering = true;
                        byte[] sendPacket = packPacket(broadcastDev, "A".getBytes());
                        
                        int reply = sendBytes(broadcastDev, sendPacket, 1000);
                        // autoDiscovering is cleared before the reply is parsed. Data that arrives
                        // later is then routed into cache rather than autoDiscoverCache.
                        autoDiscovering = false;
                        if(reply != 0)
                            continue;

                        // each device replies with a 13 byte packet
                        for(int i=0;i<numBytesReceived;i  += 13)
                        {
                        	startindex=i;
                            byte[] singleDeviceIDPacket = Arrays.copyOfRange(autoDiscoverCache, startindex, startindex+13);                
                            
                            addressByte = singleDeviceIDPacket[0] & 0xFF;
                            if(parsePacket(singleDeviceIDPacket) != 0)  // this may be a shift mistake
                            {
                                //in some cases, the number of bytes received is greater than one device's memory unit
                                //so, we will parse it backward also
                                for(startindex=(numBytesReceived-13);startindex > i; startindex  -= 13)
                                {
                                    singleDeviceIDPacket = Arrays.copyOfRange(autoDiscoverCache, startindex, startindex+13);                
                                    addressByte = singleDeviceIDPacket[0] & 0xFF;
                                    if(parsePacket(singleDeviceIDPacket) != 0)
                                    {
                                        break;
                                    }
                                    else
                                    {
                                        if(deviceID.parseByteArray(singleDeviceIDPacket))
                                        {
                                        Device device = new Device();
                                
                                        device.setIdentification(deviceID.DeviceIdentification);
                                        device.setSoftwareVersion(String.format("%d", deviceID.SoftwareVersion));
                                        device.setBusVersion(deviceID.BusVersion);   
                                        // assign address using the first byte of the reply
                                        device.setAddress(String.valueOf(addressByte));
                                        String uuid = String.valueOf(deviceID.DeviceSerialNumber);
                                        for(int j = uuid.length();j < 8;j++)
                                            uuid = "0" + uuid;
                                        device.setUUID(uuid);
                                    
                                        // Devices are keyed by the padded serial number. A device
                                        // that answers again in a later repeat, or is seen in both
                                        // directions, is added only once.
                                        Device existingDevice = devices.get(uuid);
                                        if(existingDevice == null)
                                        {                         
                                            devices.put(uuid, device);
                                            resultDevices.add(device);
                                        }                                                                                                
                                        }
                                    }
                                }
                                break;
                            }
                            else
                            {
                                if(deviceID.parseByteArray(singleDeviceIDPacket))
                                {
                                Device device = new Device();
                        
                                device.setIdentification(deviceID.DeviceIdentification);
                                device.setSoftwareVersion(String.format("%d", deviceID.SoftwareVersion));
                                device.setBusVersion(deviceID.BusVersion);   
                                // assign address using the first byte of the reply
                                device.setAddress(String.valueOf(addressByte));
                                String uuid = String.valueOf(deviceID.DeviceSerialNumber);
                                for(int j = uuid.length();j < 8;j++)
                                    uuid = "0" + uuid;
                                device.setUUID(uuid);
                            
                                Device existingDevice = devices.get(uuid);
                                if(existingDevice == null)
                                {                         
                                    devices.put(uuid, device);
                                    resultDevices.add(device);
                                }                                                                                                
                                }
                            }
                        }
                    }
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println("autoDiscoverDevice: " + e.getMessage());
		}

		finally
		{
			autoDiscovering = false;
		}
                
		return resultDevices;
	}

	/**
	 * Searches for an unused address, starting at the number of existing
	 * devices, wrapping from 254 back to 1, and stopping one below the start.
	 *
	 * @param existingDevices list of valid device objects
	 * @return an address string that is available to be assigned for a new
	 * device, or null if none is available.
	 */
	private String findANewAddress(ArrayList<Device> existingDevices)
	{
		int start = existingDevices.size();
		int end = DEVICE_ADDRESS_END;
		boolean available;
		int addr = start;

		// The search starts at the number of existing devices and wraps from 254 to 1. For
		// example, with 3 devices it tries 3 to 254 and then 1, and stops before 2. If the list is
		// empty, start - 1 is -1 and that value is never reached.
		while (addr != start - 1)
		{
			available = true;

			for (int i = 0; i < start; i++)
			{
				// Every existing address must parse as an int, or NumberFormatException is thrown.
				if (addr == Integer.parseInt(existingDevices.get(i).getAddress()))
				{
					available = false;
					break;
				}
			}

			if (available)
			{
				return String.valueOf(addr);
			}
			addr++;
			if (addr >= end)
			{
				addr = DEVICE_ADDRESS_START;
			}
		}

		return null;
	}

	// closes the streams and the port after a write failure so the port is reopened on the next send
	private int fixWaitCommEventError()
	{
		try {
			out.close();
		} catch (IOException ex) {
			Logger.getLogger(CSBus.class.getName()).log(Level.SEVERE, null, ex);
		}
		try {
			in.close();
		} catch (IOException ex) {
			Logger.getLogger(CSBus.class.getName()).log(Level.SEVERE, null, ex);
		}
		// The listener is removed before the close, so a later addEventListener in initiatePort
		// does not throw TooManyListenersException.
		serialPort.removeEventListener();
		serialPort.close();
		isPortInited = false;
		return -255;
	}

	/**
	 * Not supported yet.
	 *
	 * @return False
	 */
	@Override
	public boolean clearLoggedMemory()
	{
		return false;
	}

	/**
	 * Not supported.
	 *
	 * @param parameter ignored
	 * @param value ignored
	 * @return -255
	 */
	@Override
	public int configDevice(String parameter, String value)
	{
		return -255;
	}

	/**
	 * Returns the current system time.
	 *
	 * @return the current timestamp
	 */
	@Override
	public Timestamp getDeviceTime()
	{
		// This returns the host clock, not a time read from the device.
		return new Timestamp(System.currentTimeMillis());
	}

	@Override
	public int getSampleRate()
	{
		return -1;
	}

	/**
	 * @return 5888 the default maximum file size
	 */
	@Override
	public int getMaximumFileSize()
	{
		return 5888;
	}

	/**
	 * @return 1
	 */
	@Override
	public int getDefaultFileIndex()
	{
		return 1;
	}

	/**
	 * Sleeps for 500 ms before a command is retried.
	 */
	public static void retryInterval()
	{
		try
		{
			Thread.sleep(500);
		} catch (Exception e)
		{
		}
	}
	public static final String REG_KEY_USB_CS_I567X_ADAPTOR_ROOT = "SYSTEM\\CurrentControlSet\\Enum\\USB\\Vid_16c0&Pid_0644";
	public static final String REG_SAVE_FILE_NAME = "CSAdaptor.reg";
	private final String GUID = "{4D36E978-E325-11CE-BFC1-08002BE10318}";
	private final int DS300_PID = 1600;
	private final int DS300_VID = 0x16C0;
	private final long USBIO_ERR_SUCCESS = 0;
	private final int GET_DEVICE_INFORMATION_TIME_OUT = 1000;
	private final int WAITING_SLEEP_INTERVAL = 8;

	@Override
	public int closeDevicePort(Device dev)
	{
		// Every device shares one port, so closing for one device closes it for all.
		return closePort(null);
	}
	protected static boolean isPortInited = false;
	static CommPortIdentifier portId;
	static SerialPort serialPort;
	static OutputStream out;
	static InputStream in;
	protected int myPortNumber = 1;
	private boolean initPortWarningDisplayed = false;
	private boolean dataReceived;
	private byte[] autoDiscoverCache;
	private boolean autoDiscovering = false;
	private int responseTimeOut = 800;
	private boolean sendingBytes = false;
	private byte[] dumpCache;
}
