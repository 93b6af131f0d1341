package com.cs.cscomm;

import com.cs.cscomm.structs.CSCOMM_ANA_SETTINGS;
import com.cs.cscomm.structs.CSCOMM_DEVICE_ID;
import com.cs.cscomm.structs.CSCOMM_FA300_SETTINGS;
import com.cs.cscomm.structs.CSCOMM_MEASUREMENT_VALUE;
import com.cs.cscomm.structs.CSCOMM_SENSOR_SETTING_STRUCT;
import com.cs.cscomm.structs.CSCOMM_VA300_SETTINGS;
import com.cs.device.Channel;
import com.cs.device.Device;
import com.cs.license.LicenseConst;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class CSComm {
	protected final int IPORT_DEVICE_NUMBER = 35;

	protected static final HashMap<Integer, Integer> RS485_CONVERT_ETHERNET_DEVICE_NUMBER_HASHMAP = new HashMap<Integer, Integer>() {
		{
			put(4, 4);
			put(32, 32);
		}
	};
	protected static final int PROTOCOL_TYPE_CS = 0;
	protected static final int PROTOCOL_TYPE_MODBUS_TCP = 1;
	protected int protocolType = PROTOCOL_TYPE_CS;
	private Logger logger = LicenseConst.getLogger();

	public CSComm() {
		initiateCache();
	}

	public void calculateCheckSum() {
	}

	public abstract int initiatePort(String portName);

	public abstract int closePort(String portName);

	public int closeDevicePort(Device dev) {
		return -255;
	}

	public abstract ArrayList<Device> autoDiscoverDevice(ArrayList<Device> deviceList);

	private boolean readCompleted;
	private int numOfRecordsRead;

	public int getTotalLoggedRecordsRead(Device dev) {
		return numOfRecordsRead;
	}

	public boolean readLoggedDataSuccessful(Device dev) {
		return readCompleted;
	}

	private boolean cancelLoggerReading;

	public boolean readLoggedDataCanceledByUser() {
		return cancelLoggerReading;
	}

	public void cancelCurrentLoggerReading() {
		cancelLoggerReading = true;
	}

	public abstract int configDevice(String portName, String communicationParameter);

	public boolean clearLoggedMemory() {
		return false;
	}

	public Timestamp getDeviceTime() {
		return null;
	}

	public abstract int getSampleRate();

	protected abstract void initiateCache();

	protected abstract int sendBytes(Device dev, byte[] writePacket);

	protected abstract int sendBytes(Device dev, byte[] writePacket, int timeout);

	protected abstract int sendBytes(byte[] writePacket);

	public int sendCommand(Device d, byte[] command, byte[] returnData) {
		return sendCommand(d, command, returnData, 2, -1, true);
	}

	public int sendCommand(Device d, byte[] command, byte[] returnData, int timeout) {
		return sendCommand(d, command, returnData, 2, timeout, true);
	}

	protected int numBytesReceived;

	protected byte[] cache;

	/**
	 * Synchronized because cache and numBytesReceived are shared by every call on this instance; a
	 * parallel command would overwrite the received bytes.
	 */
	protected synchronized int sendCommand(Device d, byte[] command, byte[] returnData, int retryTime, int timeout,
			boolean useRetryInterval) {
		int retval = -255;
		for (int i = 0; i < retryTime; i++) {
			try {
				byte[] writePacket = packPacket(d, command);
				if (timeout > 0) {
					retval = sendBytes(d, writePacket, timeout);
				} else {
					retval = sendBytes(d, writePacket);
				}
				// cache and numBytesReceived are filled by sendBytes; returnData must hold at
				// least numBytesReceived bytes or the copy throws and the call returns -255.
				if (retval == 0) {
					for (int k = 0; k < numBytesReceived; k++) {
						returnData[k] = cache[k];
					}
					retval = parsePacket(returnData);
					if (retval == 0) {
						// payload length without header, checksum and trailing bytes
						return numBytesReceived - 2 - 2 - 1;
					}

					// -22 and unknown negative codes end the loop at once; only -255, -16 and -19
					// (parse and checksum failures) are retried.
					if (retval == -22) {
						return retval;
					} else if (retval == -255
							|| retval == -16
							|| retval == -19) {
						System.out.println("sendCommand: receive packet parse error: " + retval);
					} else {
						return retval;
					}
				} else if (retval == -1) {
					// -1 from sendBytes is retried, with a 300 ms pause only when useRetryInterval
					// is set; other nonzero send results fall through to the next attempt without
					// delay.
					if (useRetryInterval) {
						CSComm.retryInterval();
					}
				}
			} catch (Exception e) {
				logger.log(Level.INFO, "CSComm/sendCommand Exception: " + e.getMessage());
				return -255;
			}
		}
		// After all retries this returns the last failure code; with retryTime <= 0 no packet is
		// sent and -255 is returned.
		return retval;
	}

	protected byte[] packPacket(Device d, byte[] data) {
		// ADDRESS-LENGTH-DATA_FIELD_1-DATA_FIELD_2...-DATA_FIELD_N-CHECKSUM-0
		byte[] packet = new byte[data.length + 4];
		try {
			int addr = Integer.parseInt(d.getAddress());
			packet[0] = (byte) addr;
		} catch (Exception e) {
			System.out.println("Error device address.");
			logger.log(Level.INFO, "CSComm/packPacket Exception: " + e.getMessage());
			// An address that is not a number falls back to 0, which setDeviceAddress also uses as
			// the broadcast address.
			packet[0] = 0;
		}
		int byteTotal = data.length + 2 + 2;
		// Length byte wraps above 255, so payloads must stay below 252 bytes.
		packet[1] = (byte) byteTotal;
		for (int i = 0; i < data.length; i++) {
			packet[i + 2] = data[i];
		}

		// Checksum covers address, length byte and payload (data.length + 2 bytes) and sits right
		// after them; the trailing 0x00 is the last of the 4 extra bytes.
		byte checksum = calculateChecksum(packet, data.length + 2);
		packet[data.length + 2] = checksum;
		packet[data.length + 2 + 1] = 0x00;
		return packet;
	}

	public byte calculateChecksum(byte[] data, int numBytes) {
		byte checksum = 0;
		int total = 0;
		try {
			for (int i = 0; i < numBytes; i++) {
				total += data[i];
			}

			// Two's-complement of the byte sum, so all covered bytes plus the checksum add to 0
			// mod 256. Example: bytes 0x01, 0x03, 0x41 sum to 0x45, ~0x45 = 0xBA, +1 = 0xBB.
			checksum = (byte) total;
			total = checksum ^ 0xff;
			checksum = (byte) total;
			checksum += 1;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/calculateChecksum Exception: " + e.getMessage());
			return 0;
		}

		return checksum;
	}

	protected int parsePacket(byte[] packet) {
		try {
			int returnDataLength = packet[1] & 0xFF;
			// The length byte counts the whole frame including checksum and trailer, so the
			// checksum sits at length - 2 and covers everything before it.
			byte checksum = calculateChecksum(packet, returnDataLength - 2);
			if (checksum != packet[returnDataLength - 2]) {
				return -19;
			}

			if (packet[2] != 62) {
				if (packet[2] == 0X01) {
					return -16;
				} else if (packet[2] == 63) {
					// Only a 6-byte reply carries an error code; any other length with this marker
					// is reported as -22.
					if (returnDataLength == 6) {
						int errByte = packet[3];
						// Turns an unsigned error code into a negative value. Example: 0x05 gives
						// 5 - 255 = -250. A byte already negative as a Java byte is returned
						// unchanged.
						if (errByte > 0) {
							errByte -= 255;
						}
						return errByte;
					} else {
						return -22;
					}
				} else {
					// Unrecognized leading byte
					return -255;
				}
			}

			// Valid return data: move the payload to the start of the buffer
			int fieldCounter = 3;
			// Payload starts after address, length and marker (index 3). The loop below copies it
			// to index 0 and then zeroes from returnDataLength - 3 to the end of the buffer.
			int returnFieldCounter = 0;
			int endIndex = returnDataLength - fieldCounter;
			// This copy also moves the checksum and trailer bytes to the end of the payload;
			// callers get the payload length from sendCommand and must not read past it.
			for (int i = fieldCounter; i < returnDataLength; i++) {
				packet[returnFieldCounter] = packet[i];
				returnFieldCounter++;
			}
			for (int i = endIndex; i < packet.length; i++) {
				try {
					packet[i] = 0;
				} catch (Exception e) {

				}
			}

		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/parsePacket Exception: " + e.getMessage());
			return -19;
		}
		return 0;
	}

	public int refreshChannelInformation(Device dev) {
		try {
			int channelCount = getChannelCount(dev);
			if (channelCount < 0) {
				return channelCount;
			}

			int retval = getDeviceInformation(dev);
			if (retval != 0) {
				return retval;
			}

			// Channels are rebuilt only after count and identity were read, so a failure before
			// here leaves the old channel list untouched. A failure inside the loop leaves a
			// partial list.
			dev.removeAllChannels();
			for (int i = 0; i < channelCount; i++) {
				dev.addChannel(new Channel());
				CSCOMM_MEASUREMENT_VALUE mv = getStructMeasurementValue(dev, i + 1);
				if (mv == null) {
					return -255;
				}
				dev.getChannel(i + 1).setResolution(CommConst.byteToInt(mv.Resolution));
				// Unit index 0 means the unit text must be fetched from the device; a failed fetch
				// leaves an empty unit.
				if (mv.UnitIndex == 0) {
					// custom unit
					String unit = getChannelCustomUnit(dev, i + 1);
					if (unit == null) {
						dev.setMeasurementUnit(i + 1, "");
					} else {
						dev.setMeasurementUnit(i + 1, unit);
					}

				} else {
					// predefined unit from device
					dev.setMeasurementUnit(i + 1, getPreDefinedUnit(mv.UnitIndex));
				}

				if (mv.isInvalid()) {
					// For consistency with CSComm.retrieveMeasurementValue.
					dev.setMeasurementValue(i + 1, -9999.0);
					dev.getChannel(i + 1).setMeasurementValueStatus(2);
				} else if (mv.isOverRange()) {
					dev.setMeasurementValue(i + 1, mv.Value);
					dev.getChannel(i + 1).setMeasurementValueStatus(1);
				} else {
					dev.setMeasurementValue(i + 1, mv.Value);
					dev.getChannel(i + 1).setMeasurementValueStatus(0);
				}

				String description = getChannelDescription(dev, i + 1);
				if (description != null) {
					dev.getChannel(i + 1).setDescription(description);
				}
			}

			return 0;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/refreshChannelInformation Exception: " + e.getMessage());
			return -255;
		}
	}

	public String getPreDefinedUnit(int index) {
		return CommConst.getPreDefinedUnit(index);
	}

	public int getDeviceInformation(Device dev) {
		byte[] returnData = new byte[512];
		try {
			byte[] command = "A".getBytes();
			int retval = sendCommand(dev, command, returnData);
			// sendCommand returns the payload length on success, so 0 (empty payload) is treated
			// like a failure here and returned as is.
			if (retval <= 0) {
				return retval;
			}

			CSCOMM_DEVICE_ID id = new CSCOMM_DEVICE_ID();
			boolean isSuccessfullyParsed = id.parseByteArray(returnData);
			if (!isSuccessfullyParsed) {
				return -37;
			}

			dev.setIdentification(id.DeviceIdentification);
			int num = id.SoftwareVersion;
			// Reads the version byte as unsigned. num / 10 * 10 + num % 10 equals num, so e.g. 123
			// becomes 1.23.
			num = num < 0 ? (num + 256) : num;

			BigDecimal bd = new BigDecimal((num / 10 * 10 + num % 10) / 100.0f);
			bd = bd.setScale(2, RoundingMode.HALF_UP);
			String softwareVersion = bd.toString();
			if (softwareVersion != null) {
				dev.setSoftwareVersion(softwareVersion.trim());
			} else {
				dev.setSoftwareVersion("0");
			}

			dev.setBusVersion(id.BusVersion);

			// pad the serial number with leading zeros to 8 digits
			String uuid = String.valueOf(id.DeviceSerialNumber);
			// Serial numbers shorter than 8 digits are zero padded, e.g. 1234 becomes "00001234";
			// longer ones are kept as is.
			int lenght = uuid.length();
			for (int i = 0; i < (8 - lenght); i++) {
				uuid = "0" + uuid;
			}
			dev.setUUID(uuid);
			return 0;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/getDeviceInformation Exception: " + e.getMessage());
			return -255;
		}
	}

	public int retrieveMeasurementValueASCII(Device dev, int channel) {
		// 1-byte command + 1 byte channel
		int commandLength = 2;
		byte[] returnData = new byte[512];
		byte[] command = new byte[commandLength];

		try {
			command[0] = "D".getBytes()[0];
			command[1] = (byte) channel;

			int retval = sendCommand(dev, command, returnData);
			if (retval > 0) {
				// Reply is expected as "<value> <unit><one trailing char>"; a reply without a
				// space throws and marks the channel invalid.
				String buffer = String.valueOf(CommConst.byteArrayToCharArray(returnData), 0, retval);
				// parse Value and Unit
				dev.setMeasurementValue(channel,
						Float.valueOf(buffer.substring(0, buffer.indexOf(" "))).floatValue());
				dev.getChannel(channel).setMeasurementValueStatus(0);

				buffer = buffer.substring(buffer.indexOf(" ") + 1, buffer.length() - 1);

				if (buffer.startsWith("C") || buffer.startsWith("F")) {
					// put a degree-like sign in front of C or F
					char c = '\u00ba';
					buffer = c + buffer;
				}

				if (buffer.startsWith(String.valueOf('\u00b0'))) {
					// replace the degree sign with the same sign as above
					buffer = '\u00ba' + buffer.substring(1);
				}

				dev.setMeasurementUnit(channel, buffer);
			} else {
				dev.setMeasurementValue(channel, -9999.0);
				dev.getChannel(channel).setMeasurementValueStatus(2);
				return retval;
			}
		} catch (Exception e) {
			dev.setMeasurementValue(channel, -9999.0);
			dev.getChannel(channel).setMeasurementValueStatus(2);

			logger.log(Level.INFO, "CSComm/retrieveMeasurementValue Exception: " + e.getMessage());
			return -255;
		}

		return 0;
	}

	// return -255 when no value could be read,
	// return -45 when over or under range,
	// return -22 when invalid.
	public int retrieveMeasurementValue(Device dev, int channel) {
		CSCOMM_MEASUREMENT_VALUE mv = getStructMeasurementValue(dev, channel);
		if (mv == null) {
			return -255;
		}

		if (!mv.isInvalid()) {
			dev.getChannel(channel).setResolution(CommConst.byteToInt(mv.Resolution));
			// Unit index 0 keeps the unit already set on the channel, such as a custom unit from
			// refreshChannelInformation.
			if (mv.UnitIndex != 0) {
				dev.setMeasurementUnit(channel, getPreDefinedUnit(mv.UnitIndex));
			}

			dev.setMeasurementValue(channel, mv.Value);

			if (mv.isOverRange()) {
				dev.getChannel(channel).setMeasurementValueStatus(1);
				return -45;
			} else {
				dev.getChannel(channel).setMeasurementValueStatus(0);
				return 0;
			}
		} else {
			dev.setMeasurementValue(channel, -9999.0);
			dev.getChannel(channel).setMeasurementValueStatus(2);
			return -22;
		}
	}

	public int retrieveChannelResolution(Device dev, int channel) {

		return -1;
	}

	public int retrieveAllMeasurementValues(Device dev) {
		int retval = -255;
		// Stops at the first channel that is not read cleanly; later channels keep their old
		// values. With no channels it returns -255.
		for (int i = 1; i <= dev.getChannelCount(); i++) {
			retval = retrieveMeasurementValue(dev, i);
			if (retval != 0) {
				return retval;
			}
		}

		return retval;
	}

	public int getChannelCount(Device dev) {
		byte[] returnData = new byte[512];
		byte[] command;
		try {
			command = "C".getBytes();
			// Sent once with no retry delay, so a missing device is detected quickly during
			// discovery.
			int retval = sendCommand(dev, command, returnData, 1, -1, false);
			if (retval <= 0) {
				return retval;
			}

			return CommConst.byteToInt(returnData[0]);
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/getChannelCount Exception: " + e.getMessage());
			return -255;
		}
	}

	// address: the new bus address, sent via the broadcast address
	public int setDeviceAddress(Device dev, String address) {
		byte[] returnData = new byte[512];

		// The command goes to a copy addressed 0 so the original device keeps its address until
		// the device confirms.
		Device d = new Device(dev);
		try {
			d.setAddress("0");
			// If packAddressCommand fails it returns null, packPacket then throws inside
			// sendCommand and -255 is returned.
			int retval = sendCommand(d, packAddressCommand(dev, address), returnData);
			if (retval == 0) {
				// device address set successfully
				dev.setAddress(address);
			}
			return retval;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/setDeviceAddress Exception: " + e.getMessage());
			return -255;
		}
	}

	protected byte[] packAddressCommand(Device dev, String address) {
		byte[] command = "B".getBytes();
		// 1 byte command + 1 byte address + 4 bytes serial number
		int commandLength = 6;
		byte[] addr = new byte[commandLength];

		try {
			// INSERT COMMAND BYTE as the 1st element
			addr[0] = command[0];

			// INSERT new ADDRESS as the 2nd element
			byte addressByte = (byte) Integer.parseInt(address);
			addr[1] = addressByte;

			// INSERT current SERIAL NUMBER as the 3rd-6th elements
			int serialNumberInt = Integer.parseInt(dev.getUUID());
			byte[] serialNumberByteArray = CommConst.intToByteArray(serialNumberInt);
			addr[2] = serialNumberByteArray[0];
			addr[3] = serialNumberByteArray[1];
			addr[4] = serialNumberByteArray[2];
			addr[5] = serialNumberByteArray[3];

			return addr;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/packAddressCommand: failed Exception: " + e.getMessage());
			return null;
		}

	}

	public static void retryInterval() {
		try {
			Thread.sleep(300L);
		} catch (Exception e) {

		}
	}

	public abstract boolean isPortInitialized();

	public abstract String getPortAddress();

	public abstract void setPortAddress(String address);

	public int setSerialNumber(Device dev, String uuid) {
		byte[] returnData = new byte[512];
		byte[] serialNumberCommand = new byte[5];

		try {
			byte[] command = "E".getBytes();
			serialNumberCommand[0] = command[0];

			// INSERT new SERIAL NUMBER as the 2nd-5th elements
			CSCOMM_DEVICE_ID id = new CSCOMM_DEVICE_ID();
			// Serial bytes are taken from positions 4-7 of the built device id array, which is
			// assumed to be where the serial number is placed.
			id.DeviceSerialNumber = Integer.parseInt(uuid);
			byte[] addr = id.buildByteArray();

			for (int i = 1; i < 5; i++) {
				serialNumberCommand[i] = addr[i + 3];
			}

			int retval = sendCommand(dev, serialNumberCommand, returnData);
			if (retval == 0) {
				dev.setUUID(uuid);
			}
			return retval;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/setSerialNumber Exception: " + e.getMessage());
			return -255;
		}
	}

	public int setDisplayDigitNumber(Device dev, byte digit) {
		byte[] returnData = new byte[512];
		byte[] command = new byte[2];

		try {
			byte[] cmdByte = "F".getBytes();
			command[0] = cmdByte[0];

			command[1] = digit;
			int retval = sendCommand(dev, command, returnData);
			return retval;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/setDisplayDigitNumber Exception: " + e.getMessage());
			return -255;
		}
	}

	public int setDeviceTime(Device dev, Calendar calendar) {
		byte[] returnData = new byte[512];
		byte[] command = new byte[10];

		try {
			command[0] = 83;
			command[1] = 83;
			command[2] = 0;

			command[3] = (byte) calendar.get(Calendar.SECOND);
			command[4] = (byte) calendar.get(Calendar.MINUTE);
			command[5] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
			command[6] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
			// Calendar months start at 0, the device counts from 1; getDeviceTime subtracts 1
			// again. Year uses the first two bytes from intToByteArray.
			command[7] = (byte) (calendar.get(Calendar.MONTH) + 1);

			byte[] yearBytes = CommConst.intToByteArray(calendar.get(Calendar.YEAR));
			command[8] = yearBytes[0];
			command[9] = yearBytes[1];

			int retval = sendCommand(dev, command, returnData);
			return retval;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/setDeviceTime Exception: " + e.getMessage());
			return -255;
		}
	}

	public int getDeviceTime(Device dev, Calendar calendar) {
		byte[] returnData = new byte[512];
		byte[] command = new byte[3];

		try {
			command[0] = 83;
			command[1] = 83;
			command[2] = 1;

			int retval = sendCommand(dev, command, returnData);
			if (retval <= 0) {
				return retval;
			}
			// Reply layout is second, minute, hour, day, month, then a two-byte year.
			int year = CommConst.twoBytesToInt(returnData[5], returnData[6]);
			int month = CommConst.byteToInt(returnData[4]) - 1;
			int date = CommConst.byteToInt(returnData[3]);
			int hour = CommConst.byteToInt(returnData[2]);
			int minute = CommConst.byteToInt(returnData[1]);
			int second = CommConst.byteToInt(returnData[0]);
			calendar.set(year, month, date, hour, minute, second);
			return 0;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/getDeviceTime Exception: " + e.getMessage());
			return -255;
		}
	}

	public int getCommunicationChannelCount(Device dev) {
		byte[] returnData = new byte[512];
		byte[] command = new byte[3];

		try {
			command[0] = 88;
			command[1] = 67;
			command[2] = 3;

			int retval = sendCommand(dev, command, returnData);
			if (retval > 0) {
				return CommConst.byteToInt(returnData[0]);
			} else {
				return retval;
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/getCommunicationChannelCount Exception: " + e.getMessage());
			return -255;
		}
	}

	public int setSensorDeviceSetting(Device dev, byte channelNo, byte deviceID,
			CSCOMM_SENSOR_SETTING_STRUCT settings) {
		int commandLength = 5 + settings.getSize();
		byte[] returnData = new byte[512];
		byte[] command = new byte[commandLength];

		try {
			command[0] = 83;
			command[1] = 68;
			command[2] = 1;

			command[3] = channelNo;
			command[4] = deviceID;

			byte[] settingContent = settings.buildByteArray();

			for (int i = 5; i < commandLength; i++) {
				command[i] = settingContent[i - 5];
			}

			int retval = sendCommand(dev, command, returnData);
			return retval;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/setSensorDeviceSetting Exception: " + e.getMessage());
			return -255;
		}
	}

	public CSCOMM_SENSOR_SETTING_STRUCT getSensorDeviceSetting(Device dev, byte channelNo, byte deviceID) {
		// 3-byte header + 1 byte channel No
		int commandLength = 4;
		byte[] returnData = new byte[512];
		byte[] command = new byte[commandLength];

		try {
			command[0] = 83;
			command[1] = 68;
			command[2] = 2;
			command[3] = channelNo;

			int retval = sendCommand(dev, command, returnData);

			if (retval <= 0) {
				return null;
			}

			deviceID = returnData[0];
			// First payload byte is the sensor device type and picks the settings struct; the rest
			// is its content. Unknown types give null.
			byte[] identicalArray = new byte[retval - 1];

			for (int i = 0; i < retval - 1; i++) {
				identicalArray[i] = returnData[i + 1];
			}

			switch (deviceID) {
			case 2:
				CSCOMM_FA300_SETTINGS fa300 = new CSCOMM_FA300_SETTINGS();
				if (fa300.parseByteArray(identicalArray)) {
					return fa300;
				} else {
					return null;
				}
			case 3:
				CSCOMM_VA300_SETTINGS va300 = new CSCOMM_VA300_SETTINGS();
				if (va300.parseByteArray(identicalArray)) {
					return va300;
				} else {
					return null;
				}
			case 5:
				CSCOMM_ANA_SETTINGS ana = new CSCOMM_ANA_SETTINGS();
				if (ana.parseByteArray(identicalArray)) {
					return ana;
				} else {
					return null;
				}
			default:
				return null;
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/getSensorDeviceSetting Exception: " + e.getMessage());
			return null;
		}
	}

	public int forwardSensorDeviceSetting(Device dev, byte commChannelNo, byte deviceID) {
		// 3-byte header + 1 byte channel No + 1 byte device ID
		int commandLength = 5;
		byte[] returnData = new byte[512];
		byte[] command = new byte[commandLength];

		try {
			command[0] = 83;
			command[1] = 83;
			command[2] = 3;

			command[3] = commChannelNo;
			command[4] = deviceID;

			int retval = sendCommand(dev, command, returnData);
			return retval;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/forwardSensorDeviceSetting Exception: " + e.getMessage());
			return -255;
		}
	}
}
