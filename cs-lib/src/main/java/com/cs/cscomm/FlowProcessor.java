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
import java.util.Date;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.swing.JOptionPane;

public class FlowProcessor extends CSComm implements SerialPortEventListener {
	
	public FlowProcessor() {
		
	}
	
	public FlowProcessor(int portNumber) {
		myPortNumber = portNumber;
		
	}
	
	private float preValue[] = new float[MAX_DEVICES_ALLOWED * CHANNELS_PER_DEVICE];
	private float prePreValue[] = new float[MAX_DEVICES_ALLOWED * CHANNELS_PER_DEVICE];
	private float preFlowValue[] = new float[MAX_DEVICES_ALLOWED * CHANNELS_PER_DEVICE];
	private float prePreFlowValue[] = new float[MAX_DEVICES_ALLOWED * CHANNELS_PER_DEVICE];
	
	/**
	 * The very first address a device will be assigned as.
	 */
	public final static int START_ADDRESS = 1;
	
	/**
	 * Every port open command will be formated with this argument.
	 */
	public static final String CS_BUS_PORT_OPEN_FORMAT_ARGUMENT = "COM%d,9600,8,1,0";
	public static final String BROADCAST_ADDRESS = "0";
	public static final int MAX_DEVICES_ALLOWED = 255;
	/* the channel is sent as one byte, so a device has at most 256 channels */
	private static final int CHANNELS_PER_DEVICE = 256;
	
	private static final String CONSUMPION_UNIT = "m179";
	
	private static final short GET_MEASUREMENT_VALUE_INTERVAL_HOUR = 0;
	private static final short ALLOWED_CONSUMPTION_JUMP = 2;
	
	protected static boolean isPortInited = false;
	/* Port */
	static CommPortIdentifier portId;
	static SerialPort serialPort;
	static OutputStream out;
	static InputStream in;
	protected int myPortNumber = 1;	//default port number.
	
	/* flags */
	private boolean initPortWarningDisplayed = false;
	private volatile boolean dataReceived;
	
	/* Retry interval for outbound messages */
	public static final int COMM_RETRY_INTERVAL = 100; 
	public static final int COMM_COMMAND_INTERVAL = 50;
	
	@Override
	protected byte[] packPacket(Device d, byte[] netData) {
		
		// Frame layout is address, length, payload, checksum, trailing zero; a 2-byte payload
		// gives a 6-byte frame with length byte 4, checksum at index 4 and zero at index 5.
		byte sendData[] = new byte[netData.length + 4];
		
		try {
			// An address that does not parse as an integer is sent as 0 rather than aborting the
			// send; only its low 8 bits go on the wire.
			int addr = Integer.parseInt(d.getAddress());
			sendData[0] = (byte)addr;
		} catch (Exception e) {
			System.out.println("packPacket: " + e.getMessage());
			System.out.println("Error device address.");
			sendData[0] = 0;
		}
		
		// The length byte counts the address and length bytes plus the payload, but not the
		// checksum or the trailing zero.
		int byteTotal = netData.length+2;
		
		sendData[1] = (byte)byteTotal;
		for (int i=0; i<netData.length; i++) {
			sendData[i+2] = netData[i];
		}
		// The checksum covers exactly the first byteTotal bytes, so it must be computed after the
		// payload copy and stored at index byteTotal.
		byte checksum = calculateChecksum(sendData, netData.length+2);
		sendData[netData.length+2] = checksum;
		sendData[netData.length+3] = 0;
		
		return sendData;
	}
	
	@Override
	protected int parsePacket(byte[] packet) {

		if (packet.length < 3) {
			return -19;
		}

		// The length byte is read unsigned so frames up to 255 bytes index correctly; it must be
		// below packet.length because the checksum sits at packet[length].
		int length = packet[1] & 0xff;
		if (length >= packet.length) {
			return -19;
		}
		byte checksum = calculateChecksum(packet,length);
		
		if (checksum != packet[length]){
			return -19;
		}

		/* No ACK or no CP indicates an error */
		if (packet[2] != '>') {
			if (packet[2] == 1)
				return -16;
			else if (packet[2] == '?')
				return -22;
			else
				return -255;
		}

		// The payload sits between the status byte at index 2 and the checksum at index length,
		// and is shifted down to start at index 0.
		int index1 = 3; /* position for content */
		int index2 = length; /* delete header, tail and check sum */
		for (int i = index1; i < index2; i++) {
			packet[i - index1] = packet[i];
		}

		// The rest of the buffer is zeroed so the caller sees only payload. The return value is 0,
		// not the payload length.
		for (int i = index2 - index1; i < packet.length; i++) {
			try {
				packet[i] = '\0';
			} catch (Exception e) {

			}
		}
		
		return 0;

	}
	
	@Override
	protected void initiateCache() {
		cache = new byte[512];
	}
	
	@Override
	public int initiatePort(String arg) {
		String portName, baudrate, dataBits, stopBits, parity;
		
		// isPortInited is static, so one open port is shared by every instance and a second call
		// returns -4 without reopening.
		if (isPortInited) {
			return -4;
		}

		try {
			// The argument is always rebuilt from myPortNumber at 9600 baud, so the caller's
			// string has no effect on the settings.
			arg = String.format("COM%d,9600,8,1,0", myPortNumber);
			/* extract the name first */
			portName = arg.substring(0, arg.indexOf(","));
			arg = arg.substring(arg.indexOf(",") + 1);

			/* extract four param of baudRate, databits ...parity method*/
			serialPort = null;
			portId = CommPortIdentifier.getPortIdentifier(portName);
			serialPort = (SerialPort) portId.open("CSSoft-FlowProcessor", 1000);
			if (serialPort == null)
				return -10;

			// Remaining fields are split on commas in the order baud rate, data bits, stop bits,
			// parity.
			baudrate = arg.substring(0, arg.indexOf(","));
			arg = arg.substring(arg.indexOf(",") + 1);
			dataBits = arg.substring(0, arg.indexOf(","));
			arg = arg.substring(arg.indexOf(",") + 1);
			stopBits = arg.substring(0, arg.indexOf(","));
			arg = arg.substring(arg.indexOf(",") + 1);
			parity = arg;

			int baudrate1 = Integer.parseInt(baudrate);
			int dataBits1 = Integer.parseInt(dataBits);
			int stopBits1 = Integer.parseInt(stopBits);
			int parity1 = Integer.parseInt(parity);
			serialPort.setSerialPortParams(baudrate1, dataBits1, stopBits1,
					parity1);
			System.out.println(" " + baudrate + " " + dataBits + " "
					+ stopBits + " " + parity);

			serialPort.notifyOnDataAvailable(true);
			serialPort.addEventListener(this);
			out = serialPort.getOutputStream();
			in = serialPort.getInputStream();
			// Once a port has opened, later failures no longer show a dialog, only console output.
			initPortWarningDisplayed = true;
		} catch (PortInUseException pe) {
			System.out.println("FlowProcessor initialPort - Port In Use: "
					+ pe.getMessage());
			if (initPortWarningDisplayed == false) {
				JOptionPane
						.showMessageDialog(null,
								"COM port occupied. Please close other program that may be using it and try again.",
								"Failure", JOptionPane.ERROR_MESSAGE);
				initPortWarningDisplayed = true;
			}
			return -7;
		} catch (TooManyListenersException tmle) {
			System.out.println("FlowProcessor initialPort - Too Many Listners: "
					+ tmle.getMessage());
			if (serialPort != null)
				serialPort.close();
			return -10;
		} catch (Exception e) {
			System.out.println("FlowProcessor initialPort: " + e);
			if (serialPort != null)
				serialPort.close();
			if (initPortWarningDisplayed == false) {
				JOptionPane.showMessageDialog(null,
						"COM port initialization failed." + e, "Failure",
						JOptionPane.ERROR_MESSAGE);
				initPortWarningDisplayed = true;
			}
			return -10;
		}
		isPortInited = true;
		return 0;

	}
	
	@Override
	public int closePort(String art) {
		if (!isPortInited)
			return 0;
		// Only the port is closed; out and in still refer to the old streams until the next
		// initiatePort replaces them.
		serialPort.close();
		isPortInited = false;
		return 0;
	}
	
	@Override
	protected int sendBytes(Device d, byte[] sendPacket) {
		return sendBytes(sendPacket);
	}
	
	@Override
	protected int sendBytes(Device d, byte[] sendPacket, int responseTimeOut) {
		return -255;
	}
	
	@Override
	protected int sendBytes(byte[] sendPacket) {
		long timer;
		
		if (!isPortInited) {
			if (initiatePort("COM%d,19200,8,1,0") != 0) {
				return -10;
			}	
		}

		try {
			timer = System.currentTimeMillis();

			// A fixed COMM_COMMAND_INTERVAL gap is kept before every write.
			while ((System.currentTimeMillis() - timer) < COMM_COMMAND_INTERVAL) {
			}

			// The receive count is reset before writing so serialEvent fills the cache from index
			// 0 and the length check lines up with the reply.
			numBytesReceived = 0;
			dataReceived = false;
			out.write(sendPacket);

			timer = System.currentTimeMillis();
			// The sender waits up to 800 ms for serialEvent to mark a complete frame; if none
			// arrives it returns -1.
			while ((System.currentTimeMillis() - timer) < 800 && !dataReceived)
				;

			if (dataReceived == false)
				return -1;
			else
				return 0;
		} catch (IOException ie) {
			System.out.println("FlowProcessor sendBytes: " + ie.getMessage());
			return -255;
		} catch (Exception e) {
			System.out.println("FlowProcessor sendBytes: " + e.getMessage());
			return -255;
		}
		
	}
	
	public void serialEvent(SerialPortEvent event) {
		switch (event.getEventType()) {
		case SerialPortEvent.DATA_AVAILABLE:
			try {
				// Reads stop at the 512-byte cache size, so a longer reply is truncated and never
				// marked complete.
				while (in.available() > 0 && numBytesReceived < cache.length) {
					int numBytes = in.read(cache, numBytesReceived,
							cache.length - numBytesReceived);
					if (numBytes <= 0)
						break;
					numBytesReceived += numBytes;
				}

				// the length byte excludes the two trailing bytes
				if ((numBytesReceived - 2) == CommConst.byteToInt(cache[1])) {
					dataReceived = true;
				}
			} catch (IOException e) {
			}
		}
	}
	
	@Override
	public boolean isPortInitialized() {
		return isPortInited;
	}
	
	@Override
	public String getPortAddress() {
		return String.valueOf(myPortNumber);
	}

	@Override
	public void setPortAddress(String addr) {
		//N/A for flow processor
	}
	
	@Override
	public int refreshChannelInformation(Device dev) {
		
		int reply;
		int cCount;
		int i;
		
		try {
			reply = getDeviceInformation(dev);
			if (reply != 0)
				return -255;
			
			// Old channels are dropped before the count is queried, so a failure here leaves the
			// device with no channels.
			dev.removeAllChannels();
			
			reply = getChannelCount(dev);
			if (reply < 0)
				return -255;
			
			cCount = reply;
			for (i=0; i< cCount; i++) {
				dev.addChannel(new Channel());
				// Channels are numbered from 1, so channel i+1 is the one just added. The first
				// reading is taken with brandNewChannel true.
				dev.getChannel(i+1).setResolution(0);
				reply = retrieveMeasurementValue(dev, i+1, true);
				if (reply != 0)
					return -255;
			}
			
			return 0;
			
		} catch (Exception e) {
			System.out.println("refreshChannelInformation:  "+e.getMessage());
			return -255;
		}
	}
	
	
    /**
	 * Get Measurement from specific device and channel.
	 * 
	 * @param channelNumber
	 */
	@Override
	public int retrieveMeasurementValue(Device dev, int channelNumber) {
		return retrieveMeasurementValue(dev, channelNumber, false);
	}

    public int retrieveMeasurementValue(Device dev, int channelNumber, boolean brandNewChannel) {
	
		/*
		 * "D" + channel(1 byte)
		 */
		int commandSize = 2; //D + channel(1 byte)
		byte res[] = new byte[512];
		byte sendContent[] = new byte[commandSize];
		int indexNumber;
		float value;
		String display, unit;
		double preV;
		Date now;

		/*
		 * This is not the same as the device number If device #1 is connected
		 * in the FlowProcessor, the number will be 0 if device #2 is connected
		 * in the FlowProcessor, the number will be 1 if device #3 is connected
		 * in the FlowProcessor, the number will be 2 ..... and so on ....
		 */
		try {
			// Addresses start at 1. Address 0 or a non-numeric address makes the array index
			// invalid, and the call returns -255.
			indexNumber = (Integer.valueOf(dev.getAddress()).intValue() - 1)
					* CHANNELS_PER_DEVICE + (channelNumber - 1);
			sendContent[0] = ("D").getBytes()[0];
			// Channels are numbered from 0 on the wire, so channel 1 is sent as 0.
			sendContent[1] = (byte) (channelNumber - 1);

			int reply = sendCommand(dev, sendContent, res);
			// A zero or negative reply from sendCommand is passed through unchanged; a positive
			// one is the number of reply characters.
			if (reply <= 0) {
				return reply;
			}

			display = String.valueOf(CommConst.byteArrayToCharArray(res), 0,
					reply);

			// The reply must be "<value> <unit>" plus one trailing character, which is dropped
			// from the unit.
			value = Float.valueOf(display.substring(0, display.indexOf(" ")));
			display = display.substring(display.indexOf(" ") + 1,
					display.length() - 1);
			unit = display;

			if (unit.charAt(0) == 'm' && unit.charAt(1) == '\u00B3'
					&& unit.length() < 4) {
				/*
				 * Only when it is 'm3' (consumption) it needs verification.
				 * Other unit can follow the unit value assigned at the time
				 * when getChannelCount() was called.
				 */

				/*
				 * Detects a consumption jump of more than twice the stored
				 * value or a decrease; no action is taken on it yet.
				 */
				preV = dev.getMeasurementValue(channelNumber);
				if (brandNewChannel == false) {
					/*
					 * Need to avoid a duplicate being recorded when the GUI
					 * runs getChannelCount() more than once!!!
					 */
					if (preV > 0
							&& (dev.getMeasurementValue(channelNumber - 1) * 0.0 + preV < value / 2.0f || preV > value)) {
						now = new Date();
					}
				}

				// A consumption reading is published one poll late: the stored value is the
				// previous one. It is accepted only while the history rises without a drop or
				// stays flat, or once a drop holds for the next reading too (the counter went
				// down), so a single spike is held back for one poll.
				if (((preValue[indexNumber] > prePreValue[indexNumber]
						&& value >= preValue[indexNumber])
						|| preValue[indexNumber] == prePreValue[indexNumber]
						|| preValue[indexNumber] <= value && value < prePreValue[indexNumber])) {
					/*
					 * either one of the condition above returns true, it takes
					 * place of the pre-previous one. The goal is to avoid huge
					 * outliers which is only showing up once and to take the
					 * second one, which may not be right either. But it is the
					 * most likely to be right though. The rule is also based on
					 * the suspicion that those huge outliers will disappear
					 * right away when the program operates properly though
					 * there might be the exception. Even in the exception, it
					 * might be the one true value or the one on the safe side.
					 * The worst possibility is to miss one or a few small
					 * outliers.
					 */
					dev.setMeasurementValue(channelNumber, preValue[indexNumber]);
					dev.setMeasurementUnit(channelNumber, display);
					prePreValue[indexNumber] = preValue[indexNumber];
				}
				// The newest reading always becomes the candidate for the next poll, whether or
				// not the previous one was published.
				preValue[indexNumber] = value;

			} else {
				/*
				 * Not 'm3'. Only when it is 'm3' (consumption) it needs
				 * verification. Other units can follow the unit value assigned
				 * at the time when getChannelCount() was called.
				 */
				/* take the median of the last three readings */
				float rightFlowValue;
				// This picks the median of the last three flow readings; for example prePre 5, pre
				// 3, current 4 gives 4. For the first polls the history arrays start at 0.
				if (prePreFlowValue[indexNumber] >= preFlowValue[indexNumber]) {
					if (preFlowValue[indexNumber] >= value) {
						rightFlowValue = preFlowValue[indexNumber];
					} else {
						if (prePreFlowValue[indexNumber] >= value) {
							rightFlowValue = value;
						} else {
							rightFlowValue = prePreFlowValue[indexNumber];
						}
					}
				} else {
					if (preFlowValue[indexNumber] <= value) {
						rightFlowValue = preFlowValue[indexNumber];
					} else {
						if (prePreFlowValue[indexNumber] <= value) {
							rightFlowValue = value;
						} else {
							rightFlowValue = prePreFlowValue[indexNumber];
						}
					}
				}
				dev.setMeasurementValue(channelNumber, rightFlowValue);
				dev.setMeasurementUnit(channelNumber, display);
				// The history is shifted after the median is chosen, so the current reading counts
				// in the median of this poll and the next two.
				prePreFlowValue[indexNumber] = preFlowValue[indexNumber];
				preFlowValue[indexNumber] = value;
			}

			return 0;
		} catch (Exception e) {
			System.out.println("retrieveMeasurementValue: " + e.getMessage());
			return -255;
		}
	}

	@Override
	public ArrayList<Device> autoDiscoverDevice(ArrayList<Device> existingDevices) {

		//N/A at this situation.
		return null;
	}

	private String findANewAddress(ArrayList<Device> existingDevices) {
		// The search starts at the list size, wraps from 255 back to 1, and stops one short of the
		// start. It returns null when every address is taken. An empty list yields "0".
		int startPoint = existingDevices.size();
		int newAddress = startPoint;
		int i;
		boolean ok = true;

		while (newAddress != startPoint - 1) {
			/* Compare the new address with every address that is registered */
			ok = true;

			for (i = 0; i < startPoint; i++) {
				// Every existing address must parse as an integer, or a NumberFormatException
				// escapes.
				if (newAddress == Integer.parseInt(existingDevices.get(i)
						.getAddress())) {
					ok = false;
					break;
				}
			}

			if (ok)
				return String.valueOf(newAddress);

			newAddress++;

			if (newAddress >= MAX_DEVICES_ALLOWED)
				newAddress = 1;
		}

		/* No available address left */
		return null;

	}

	public ArrayList<NProtocolHeader> readLoggedData(Device dev,
			DBController dbC) {
		// N/A for Flow Processor
		return null;
	}

	@Override
	public boolean clearLoggedMemory() {
		// N/A for Flow Processor
		return false;
	}

	@Override
	public int configDevice(String parameter, String value) {
		//N/A for Flow Processor
		return -255;
	}

	@Override
	public Timestamp getDeviceTime() {
		// The local clock is returned, because the device time is not read.
		return new Timestamp(System.currentTimeMillis());
	}

	@Override
	public int getSampleRate() {
		return -1;
	}

	@Override
	public int getTotalLoggedRecordsRead(Device dev) {
		// N/A for Flow Procesor
		return 0;
	}

	@Override
	public boolean readLoggedDataSuccessful(Device dev) {
		// N/A
		return false;
	}

	

	@Override
	public int getMaximumFileSize() {
		//N/A
		return 0;
	}

	@Override
	public int getDefaultFileIndex() {
		//N/A
		return 1;
	}

	
}
