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
import com.cs.cscomm.structs.CSCOMM_ALARM_SETTINGS;
import com.cs.cscomm.structs.CSCOMM_COMM_CHANNEL_INFO;
import com.cs.cscomm.structs.CSCOMM_VALUE_DISPLAY_FORMAT;
import java.util.Arrays;
import com.cs.cscomm.structs.CSCOMM_LOGGER_CH_SETTING;
import com.cs.cscomm.structs.CSCOMM_LOGGER_HEADER_SETTING;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import com.cs.cscomm.structs.CSCOMM_DEVICE_MESSAGE;
import com.cs.database.CSMDF;
import com.cs.database.NChannelHeader;
import com.cs.database.NMeasurementRecordLine;
import com.cs.database.NProtocolHeader;
import java.io.File;
import java.io.FileOutputStream;
import com.cs.cscomm.structs.CSCOMM_IMG_FILE_INFO;
import com.cs.cscomm.structs.CSCOMM_LOGGER_FILE_INFO_DS310;
import com.cs.cscomm.structs.CSCOMM_LOGGER_RUNNING_INFO_DS310;
import com.cs.cscomm.structs.CSCOMM_LOGGER_SETTING_CLASSIC;
import com.cs.cscomm.structs.CSCOMM_LOGGER_STATUS;
import com.cs.cscomm.structs.CSCOMM_S307_ALARM_SETTINGS;
import com.cs.cscomm.structs.CSCOMM_S418_LOG_POSITION;
import com.cs.cscomm.structs.CSCOMM_S418_LOG_VALUE;
import com.cs.cscomm310.CSCommDataAnalysisObj;
import com.cs.cscomm310.command.Commands;
import java.util.List;

/**
 * Each method builds a command whose first bytes pick a command group and subcommand, sends it
 * with sendCommand into a 512-byte response buffer, and turns any exception into a logged message
 * with -255 or null.
 *
 * Every request is a small frame: two ASCII letters, a command byte, then arguments. sendCommand
 * fills the 512-byte response and returns the byte count, or a value <= 0 on failure. Any
 * exception inside a try block is logged and becomes -255 or null, depending on the method's
 * return type.
 *
 * Base for logger communication: reads stored protocols from a device into record files and wraps
 * its file commands. Subclasses supply the transport through the abstract calls.
 */
public abstract class CSComm {
	protected final int IPORT_DEVICE_NUMBER = 35;

	/**
	 * Holds two identity pairs, 4 to 4 and 32 to 32, filled by an instance initializer inside an
	 * anonymous HashMap subclass; being static and final, the one map is shared by every instance
	 * and every subclass.
	 */
	protected static final HashMap<Integer, Integer> RS485_CONVERT_ETHERNET_DEVICE_NUMBER_HASHMAP = new HashMap<Integer, Integer>() {
		{
			put(4, 4);
			put(32, 32);
		}
	};
	/**
	 * Protocol selectors: protocolType starts as PROTOCOL_TYPE_CS and, within this class, changes
	 * only through setProtocolType; the framing in packPacket and parsePacket does not consult it.
	 */
	protected static final int PROTOCOL_TYPE_CS = 0;
	protected static final int PROTOCOL_TYPE_MODBUS_TCP = 1;
	protected int protocolType = PROTOCOL_TYPE_CS;
	/**
	 * Every catch block in this class reports through this logger at INFO level, so failures
	 * surface only in the log and as -255, null or another fixed code to the caller.
	 */
	private Logger logger = LicenseConst.getLogger();

	/**
	 * initiateCache is abstract and runs from this constructor, before any field initializers of a
	 * subclass have run, so an override has to create the cache without relying on subclass fields
	 * being set.
	 */
	public CSComm() {
		initiateCache();
	}

	public void calculateCheckSum() {
	}

	public abstract int initiatePort(String portName);

	public abstract int closePort(String portName);

	/**
	 * Base version contacts nothing and returns -255 (COMM_FAIL); a subclass that can close a
	 * per-device port overrides it.
	 */
	public int closeDevicePort(Device dev) {
		return -255;
	}

	public abstract ArrayList<Device> autoDiscoverDevice(ArrayList<Device> deviceList);

	/**
	 * Set false at the start of a readLoggedData header read and true when a reader finishes its
	 * segment loop; readSinglePHeader and readLoggerBasedOnTime set it only when no segment failed
	 * twice and no more rows arrived than the header stored. readLoggedData(dev, db) stops at the
	 * first header that leaves it false.
	 */
	private boolean readCompleted;
	/**
	 * Counts decoded channel values, not rows: every reader except the private
	 * readLoggedDataByTimePeriod adds one per channel per row, gap rows included, so 10 rows on 3
	 * channels give 30. Cleared by readLoggedData(dev, db), the file form of readLoggedData and
	 * both readSinglePHeaderByTimePeriod readers.
	 */
	private int numOfRecordsRead;

	/**
	 * The argument is ignored: the counter belongs to this CSComm instance, so with several
	 * devices on one instance it reports whichever read touched it last.
	 */
	public int getTotalLoggedRecordsRead(Device dev) {
		return numOfRecordsRead;
	}

	public boolean readLoggedDataSuccessful(Device dev) {
		return readCompleted;
	}

	/**
	 * Raised by cancelCurrentLoggerReading and cleared at the start of the readLoggedData entry
	 * points; each reader's segment loop tests it before fetching the next segment, and
	 * readLoggedData(dev, db) tests it before each header.
	 */
	private boolean cancelLoggerReading;

	public boolean readLoggedDataCanceledByUser() {
		return cancelLoggerReading;
	}

	/**
	 * Only sets the flag: a segment already fetched is decoded and written to the end before the
	 * loop condition sees it, and the partial result is still closed and passed to CSMDF as the
	 * header's final state.
	 */
	public void cancelCurrentLoggerReading() {
		cancelLoggerReading = true;
	}

	public abstract int configDevice(String portName, String communicationParameter);

	/**
	 * Base version returns false without sending anything.
	 */
	public boolean clearLoggedMemory() {
		return false;
	}

	/**
	 * Base version returns null; getDeviceTime(Device, Calendar) below is the form that queries
	 * the device.
	 */
	public Timestamp getDeviceTime() {
		return null;
	}

	public abstract int getSampleRate();

	/**
	 * Must allocate cache: sendCommand copies numBytesReceived bytes out of it after each
	 * successful sendBytes, so it has to hold a whole response frame, and callers here pass
	 * 512-byte return buffers.
	 */
	protected abstract void initiateCache();

	/**
	 * Transport contract as sendCommand reads it: return 0 once a full response frame sits in
	 * cache with its size in numBytesReceived; -1 makes sendCommand sleep 300 ms before its next
	 * attempt; any other value is retried at once.
	 */
	protected abstract int sendBytes(Device dev, byte[] writePacket);

	protected abstract int sendBytes(Device dev, byte[] writePacket, int timeout);

	protected abstract int sendBytes(byte[] writePacket);

	/**
	 * Two attempts with no explicit timeout (the -1 selects the sendBytes overload without one)
	 * and the 300 ms pause after a -1 from the transport. The result is the payload length, 0 for
	 * a bare acknowledgement, or a negative code.
	 */
	public int sendCommand(Device d, byte[] command, byte[] returnData) {
		return sendCommand(d, command, returnData, 2, -1, true);
	}

	/**
	 * Same as the default but passes a positive timeout to sendBytes; deleteProtocol, file_Close
	 * and setDisplayTestPattern use it for commands that answer slowly.
	 */
	public int sendCommand(Device d, byte[] command, byte[] returnData, int timeout) {
		return sendCommand(d, command, returnData, 2, timeout, true);
	}

	/**
	 * Size of the whole last response frame, set by the transport; sendCommand subtracts 5
	 * (address, length, status, checksum, trailing byte) from it to get the payload length.
	 */
	protected int numBytesReceived;

	/**
	 * Receive buffer owned by the subclass: initiateCache creates it, sendBytes fills it,
	 * sendCommand copies from it.
	 */
	protected byte[] cache;

	/**
	 * Runs up to retryTime attempts of pack, send, copy the frame from cache into returnData, then
	 * parse it in place. A clean parse returns the payload length; -22 and device error codes
	 * return at once; checksum and unknown-status failures (-19, -16, -255) are printed and
	 * retried. Synchronized because cache and numBytesReceived are instance fields shared by every
	 * command on this object. Any exception, such as a null command or a returnData shorter than
	 * the frame, ends the call with -255 without further attempts.
	 */
	protected synchronized int sendCommand(Device d, byte[] command, byte[] returnData, int retryTime, int timeout,
			boolean useRetryInterval) {
		int retval = -255;
		// With retryTime 2, a response with a bad checksum (-19) on the first try is printed and
		// the command is sent again; if the second answer also fails, -19 is what the method
		// returns after the loop.
		for (int i = 0; i < retryTime; i++) {
			try {
				byte[] writePacket = packPacket(d, command);
				if (timeout > 0) {
					retval = sendBytes(d, writePacket, timeout);
				} else {
					retval = sendBytes(d, writePacket);
				}
				// Only a 0 from the transport means a frame arrived; the bytes are copied before
				// parsing because parsePacket rewrites returnData in place.
				if (retval == 0) {
					for (int k = 0; k < numBytesReceived; k++) {
						returnData[k] = cache[k];
					}
					// After a clean parse the payload starts at returnData[0]; a 10-byte frame
					// yields 10 - 5 = 5 payload bytes, and a 5-byte acknowledgement yields 0,
					// which the setters treat as success and the getters as no data.
					retval = parsePacket(returnData);
					if (retval == 0) {
						// payload length without header, checksum and trailing bytes
						return numBytesReceived - 2 - 2 - 1;
					}

					// -22 (COMM_INVALID_COMMAND) ends the attempts at once, as do the device error
					// codes handled by the last branch.
					if (retval == -22) {
						return retval;
					} else if (retval == -255
							|| retval == -16
							|| retval == -19) {
						// These three values lead to another attempt without the 300 ms pause,
						// which applies only to transport timeouts.
						System.out.println("sendCommand: receive packet parse error: " + retval);
					} else {
						return retval;
					}
				} else if (retval == -1) {
					// The pause also follows the final attempt, so a call that times out every
					// time returns 300 ms later than the last sendBytes.
					if (useRetryInterval) {
						CSComm.retryInterval();
					}
				}
			} catch (Exception e) {
				// An exception ends the loop immediately; no further attempt is made.
				logger.log(Level.INFO, "CSComm/sendCommand Exception: " + e.getMessage());
				return -255;
			}
		}
		// Reached when every attempt failed; the value is the last attempt's code, which for
		// transport failures is whatever sendBytes returned.
		return retval;
	}

	/**
	 * Frames a command as address, total length, data, checksum, zero. For the one-byte command
	 * "C" to address 3 the packet is 3, 5, 'C', checksum, 0, with the checksum taken over the
	 * first three bytes.
	 */
	protected byte[] packPacket(Device d, byte[] data) {
		// ADDRESS-LENGTH-DATA_FIELD_1-DATA_FIELD_2...-DATA_FIELD_N-CHECKSUM-0
		byte[] packet = new byte[data.length + 4];
		try {
			// A device address that is not a decimal integer is printed, logged and replaced by 0,
			// the value BROADCAST_ADDRESS names; an address above 255 keeps only its low 8 bits.
			int addr = Integer.parseInt(d.getAddress());
			packet[0] = (byte) addr;
		} catch (Exception e) {
			System.out.println("Error device address.");
			logger.log(Level.INFO, "CSComm/packPacket Exception: " + e.getMessage());
			packet[0] = 0;
		}
		// The length counts the data plus address, length, checksum and trailing byte; the cast
		// keeps only the low 8 bits, so 252 data bytes would be announced as 0.
		int byteTotal = data.length + 2 + 2;
		packet[1] = (byte) byteTotal;
		for (int i = 0; i < data.length; i++) {
			packet[i + 2] = data[i];
		}

		// The checksum covers the address, length and data bytes; the trailing zero is not
		// included.
		byte checksum = calculateChecksum(packet, data.length + 2);
		packet[data.length + 2] = checksum;
		packet[data.length + 2 + 1] = 0x00;
		return packet;
	}

	/**
	 * Returns the two's complement of the low byte of the sum, so the covered bytes plus the
	 * checksum add to 0 modulo 256. Example: bytes 3, 5, 67 sum to 75; the byte 75 XOR 0xFF is
	 * 180, plus 1 gives 181, which as a Java byte is -75.
	 */
	public byte calculateChecksum(byte[] data, int numBytes) {
		byte checksum = 0;
		int total = 0;
		try {
			for (int i = 0; i < numBytes; i++) {
				// Bytes are added as signed values; after the cast only the low 8 bits of the
				// total remain, so the sign does not change the result.
				total += data[i];
			}

			checksum = (byte) total;
			// A negative checksum byte is sign-extended before the XOR, but the upper bits are
			// dropped again by the next cast.
			total = checksum ^ 0xff;
			checksum = (byte) total;
			checksum += 1;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/calculateChecksum Exception: " + e.getMessage());
			// An exception here, such as numBytes beyond the array, yields 0 as the checksum
			// instead of propagating.
			return 0;
		}

		return checksum;
	}

	/**
	 * Validates a received frame and moves its payload to the start of the same array. Layout:
	 * address, length, status, payload, checksum, trailing byte. Returns 0 on success, -19 for a
	 * checksum mismatch or a malformed frame, -16 when the device reports a checksum error, -22 or
	 * a device error code for a refused command, and -255 for any other status byte.
	 */
	protected int parsePacket(byte[] packet) {
		try {
			// The length byte is read unsigned so frames of 128 to 255 bytes work; the checksum
			// then covers everything before position length - 2.
			int returnDataLength = packet[1] & 0xFF;
			byte checksum = calculateChecksum(packet, returnDataLength - 2);
			// Example: a 6-byte frame carries its checksum at index 4, computed over indexes 0 to
			// 3.
			if (checksum != packet[returnDataLength - 2]) {
				return -19;
			}

			// The status byte is '>' (COMM_SUCCESSFUL_CHARATER) on success; 0x01 and '?' are the
			// two error statuses handled below.
			if (packet[2] != COMM_SUCCESSFUL_CHARATER) {
				if (packet[2] == COMM_CHECKSUM_ERROR_BYTE) {
					return -16;
				} else if (packet[2] == COMM_INVALIED_COMMAND_BYTE) {
					// A 6-byte '?' frame carries exactly one error byte after the status byte.
					if (returnDataLength == 6) {
						int errByte = packet[3];
						// A positive error byte b becomes b - 255, so 5 turns into -250; bytes of
						// 128 and above are already negative as Java bytes and pass through
						// unchanged.
						if (errByte > 0) {
							errByte -= 255;
						}
						return errByte;
					} else {
						// Any other '?' frame length is reported as COMM_INVALID_COMMAND (-22).
						return -22;
					}
				} else {
					// Unrecognized leading byte
					return -255;
				}
			}

			// Valid return data: move the payload to the start of the buffer
			int fieldCounter = 3;
			int returnFieldCounter = 0;
			int endIndex = returnDataLength - fieldCounter;
			// Everything from index 3 on is shifted down by three, so the payload starts at 0 and
			// is followed by the checksum and trailing byte; from length - 3 onward the buffer is
			// then zeroed.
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
			// A length byte pointing past the buffer, for example, lands here and is reported as a
			// response checksum error (-19).
			logger.log(Level.INFO, "CSComm/parsePacket Exception: " + e.getMessage());
			return -19;
		}
		return 0;
	}

	/**
	 * Rebuilds the device's channel list from scratch: channel count, identity, then for each
	 * channel its value, resolution, unit, status and description. Returns 0, a negative count or
	 * identity code, or -255 when a channel's value cannot be read; in that case the channels
	 * added so far remain. Status is 0 normal, 1 over range, 2 invalid, as in
	 * retrieveMeasurementValue.
	 */
	public int refreshChannelInformation(Device dev) {
		try {
			// A count of 0 is accepted and leaves the device with no channels after
			// removeAllChannels.
			int channelCount = getChannelCount(dev);
			if (channelCount < 0) {
				return channelCount;
			}

			// getDeviceInformation returns 0 on success; its negative codes, including -37 for an
			// unparsable identity, are passed up unchanged.
			int retval = getDeviceInformation(dev);
			if (retval != 0) {
				return retval;
			}

			// Channels are removed only after count and identity succeeded, so a refresh that
			// fails before this point keeps the old list.
			dev.removeAllChannels();
			for (int i = 0; i < channelCount; i++) {
				dev.addChannel(new Channel());
				// Channels are added one at a time and addressed 1-based: loop index i is channel
				// i + 1 both on the device and in the Device object.
				CSCOMM_MEASUREMENT_VALUE mv = getStructMeasurementValue(dev, i + 1);
				if (mv == null) {
					return -255;
				}
				dev.getChannel(i + 1).setResolution(CommConst.byteToInt(mv.Resolution));
				// UnitIndex 0 marks a custom unit that needs a separate request; a failed request
				// leaves an empty unit string instead of aborting the refresh.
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

				// -9999.0 is the same invalid marker that retrieveMeasurementValue, the logger
				// readers and INVALID_MEASUREMENT_VALUE use.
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

				// A missing description is not an error; the channel keeps whatever a new Channel
				// holds.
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

	/**
	 * Delegates to CommConst's table; refreshChannelInformation and retrieveMeasurementValue call
	 * it for every non-zero UnitIndex.
	 */
	public String getPreDefinedUnit(int index) {
		return CommConst.getPreDefinedUnit(index);
	}

	/**
	 * Sends the one-letter identity command and copies identification, software version, bus
	 * version and an 8-digit serial into dev. Returns 0, the sendCommand code, -37
	 * (COMM_PARSE_RESPONSE_ERROR) when the reply cannot be parsed, or -255 on an exception.
	 */
	public int getDeviceInformation(Device dev) {
		byte[] returnData = new byte[512];
		try {
			byte[] command = "A".getBytes();
			int retval = sendCommand(dev, command, returnData);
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
			// SoftwareVersion is a Java byte; adding 256 to negatives reads it as 0 to 255.
			num = num < 0 ? (num + 256) : num;

			// num / 10 * 10 + num % 10 equals num for non-negative ints, so the version is num /
			// 100 rounded half-up to two places: a byte of 123 becomes "1.23" and 5 becomes
			// "0.05".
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
			// Left-pads the decimal serial to 8 digits: 1234 becomes "00001234", and longer
			// serials stay as they are. The continuation checks in readSinglePHeader and
			// readLoggerBasedOnTime compare against this same 8-digit form via
			// String.format("%08d", ...).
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

	/**
	 * Reads one channel in the text form "value unit" and parses it into dev. Returns 0, the
	 * sendCommand code with the channel marked invalid (-9999, status 2), or -255 when parsing
	 * fails, again with the channel marked invalid.
	 */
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
				// Only the first retval payload bytes form the string. The value is the text
				// before the first space; a reply without a space makes indexOf return -1,
				// substring throws, and the catch marks the channel invalid.
				String buffer = String.valueOf(CommConst.byteArrayToCharArray(returnData), 0, retval);
				// parse Value and Unit
				dev.setMeasurementValue(channel,
						Float.valueOf(buffer.substring(0, buffer.indexOf(" "))).floatValue());
				dev.getChannel(channel).setMeasurementValueStatus(0);

				// The unit runs from after the first space to the second-to-last character,
				// dropping the last payload byte: a payload "21.4 m/s" followed by one terminating
				// byte gives value 21.4 and unit "m/s".
				buffer = buffer.substring(buffer.indexOf(" ") + 1, buffer.length() - 1);

				// Both a bare C or F and a leading U+00B0 end up with U+00BA in front, so either
				// form yields the same unit text.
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
				// A non-positive reply, including a bare acknowledgement with no payload, marks
				// the channel invalid and returns that code.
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
			if (mv.UnitIndex != 0) {
				dev.setMeasurementUnit(channel, getPreDefinedUnit(mv.UnitIndex));
			}

			dev.setMeasurementValue(channel, mv.Value);

			// An over-range value is still stored as read, with status 1, so the caller gets both
			// the number and the -45 code.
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

	/**
	 * Base version returns -1 without contacting the device.
	 */
	public int retrieveChannelResolution(Device dev, int channel) {

		return -1;
	}

	/**
	 * Reads channels 1 to getChannelCount() in order and stops at the first non-zero result, so an
	 * over-range channel (-45) leaves later channels unread. With no channels the loop never runs
	 * and -255 is returned.
	 */
	public int retrieveAllMeasurementValues(Device dev) {
		int retval = -255;
		for (int i = 1; i <= dev.getChannelCount(); i++) {
			retval = retrieveMeasurementValue(dev, i);
			if (retval != 0) {
				return retval;
			}
		}

		return retval;
	}

	/**
	 * Uses a single attempt with no retry pause, unlike the two-attempt default, and reads the
	 * first payload byte as 0 to 255.
	 */
	public int getChannelCount(Device dev) {
		byte[] returnData = new byte[512];
		byte[] command;
		try {
			command = "C".getBytes();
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
		// Sends the address change to bus address 0 through a copy of dev and updates dev only
		// when the device acknowledges with an empty payload (0). A reply carrying payload returns
		// its positive length and leaves dev's address unchanged. The command also carries dev's
		// current serial number, from packAddressCommand.
		byte[] returnData = new byte[512];

		// The copy keeps dev's own address intact if the command fails.
		Device d = new Device(dev);
		try {
			d.setAddress("0");
			// If packAddressCommand returns null, packPacket throws inside sendCommand, which logs
			// it and returns -255.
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

	/**
	 * Builds 'B', the new address byte and four serial-number bytes from dev.getUUID(). Returns
	 * null when either string is not a decimal integer; an address above 255 keeps only its low 8
	 * bits.
	 */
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
			// The 8-digit UUID parses back to the serial number without its leading zeros
			// ("00001234" gives 1234); the order of the four bytes is whatever
			// CommConst.intToByteArray produces.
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

	/**
	 * Fixed 300 ms sleep used between transport retries; an interrupt is swallowed, and since
	 * Thread.sleep clears the interrupt status on throwing, the caller does not see it.
	 */
	public static void retryInterval() {
		try {
			Thread.sleep(300L);
		} catch (Exception e) {

		}
	}

	public abstract boolean isPortInitialized();

	public abstract String getPortAddress();

	public abstract void setPortAddress(String address);

	/**
	 * Sends 'E' plus four serial bytes and stores uuid in dev only on an empty acknowledgement.
	 * The bytes are taken from a CSCOMM_DEVICE_ID that has only DeviceSerialNumber set, so their
	 * encoding is that struct's. A uuid that is not a decimal integer returns -255.
	 */
	public int setSerialNumber(Device dev, String uuid) {
		byte[] returnData = new byte[512];
		byte[] serialNumberCommand = new byte[5];

		try {
			byte[] command = "E".getBytes();
			serialNumberCommand[0] = command[0];

			// INSERT new SERIAL NUMBER as the 2nd-5th elements
			CSCOMM_DEVICE_ID id = new CSCOMM_DEVICE_ID();
			id.DeviceSerialNumber = Integer.parseInt(uuid);
			byte[] addr = id.buildByteArray();

			// Copies bytes 4 to 7 of the built array into command positions 1 to 4.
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

	/**
	 * Two-byte command: 'F' and the digit count, passed through unchanged; the result is
	 * sendCommand's code.
	 */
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

	/**
	 * Layout: group bytes 83, 83, subcommand 0, then second, minute, hour, day, 1-based month and
	 * two year bytes. Calendar months count from 0, hence the + 1; the year bytes are the first
	 * two of CommConst.intToByteArray.
	 */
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

	/**
	 * Mirror of setDeviceTime: subcommand 1 returns second, minute, hour, day, month and two year
	 * bytes, written into calendar. The millisecond field keeps its previous value because the
	 * six-field Calendar.set does not touch it.
	 */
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
			int year = CommConst.twoBytesToInt(returnData[5], returnData[6]);
			// The device month is 1-based, while Calendar expects 0 for January.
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

	/**
	 * Shares the 88, 67 group with getChannelDescription and the value and unit commands;
	 * subcommand 3 returns the count in one byte, read as 0 to 255.
	 */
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

	/**
	 * Frame: 83, 68, 1, communication channel, device ID, then the struct bytes. The command is
	 * sized from settings.getSize(), so buildByteArray has to return at least that many bytes or
	 * the copy throws and -255 is returned.
	 */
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

	/**
	 * Asks for the settings of a sensor behind a communication channel; the first reply byte names
	 * its device type and picks which struct parses the rest. The deviceID argument is overwritten
	 * by that byte and never sent. Returns null for unknown types, failed parses or errors.
	 */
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
			// The struct sees only the retval - 1 bytes after the type byte, so the checksum and
			// zeros left in the buffer are not passed on.
			byte[] identicalArray = new byte[retval - 1];

			for (int i = 0; i < retval - 1; i++) {
				identicalArray[i] = returnData[i + 1];
			}

			// FA300, VA300 and DS300 analog have settings structs; COMM_DEVICE_ID_DISPLAY_TG and
			// COMM_DEVICE_ID_DS300 fall to the default branch and give null.
			switch (deviceID) {
			case COMM_DEVICE_ID_FA300:
				CSCOMM_FA300_SETTINGS fa300 = new CSCOMM_FA300_SETTINGS();
				if (fa300.parseByteArray(identicalArray)) {
					return fa300;
				} else {
					return null;
				}
			case COMM_DEVICE_ID_VA300:
				CSCOMM_VA300_SETTINGS va300 = new CSCOMM_VA300_SETTINGS();
				if (va300.parseByteArray(identicalArray)) {
					return va300;
				} else {
					return null;
				}
			case COMM_DEVICE_ID_DS300_ANALOG:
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

	/**
	 * Sends 83, 83, 3 with a channel and a device ID; getCommunicationChannelInfo uses the same
	 * three bytes with only the channel, so the two requests differ in frame length.
	 */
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

	
	/**
	 * send command to get how many alarm supported
	 * @param dev
	 * @return
	 */
	public int getNumberOfAlarm(Device dev){
		// Returns the alarm count from the first payload byte as 0 to 255, the sendCommand code
		// when no payload arrived, or -255 after an exception.
		byte[] response = new byte[512];
		byte[] command = new byte[3];
		
		try {
			command[0] = 83;
			command[1] = 65;
			command[2] = 0;

			int reply = this.sendCommand(dev, command, response);
			if (reply <= 0) {
				return reply;
			}
			
			return CommConst.byteToInt(response[0]);
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/getNumberOfAlarm Exception: " + e.getMessage());
		}
		
		return -255;
	}
	
	/**
	 * send command to set alarm
	 * @param dev
	 * @return
	 */
	public int setAlarmSetting(Device dev, CSCOMM_ALARM_SETTINGS settings){
		// Frame: 83, 65, 1 followed by settings.getSize() bytes from buildByteArray;
		// getAlarmSetting reads them back with subcommand 2.
		int commandSize = 3 + settings.getSize();
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 83;
			command[1] = 65;
			command[2] = 1;
			
			byte[] settingBytes = settings.buildByteArray();
			for (int i = 3; i < commandSize; i++) {
				command[i] = settingBytes[i - 3];
			}
			
			int reply = this.sendCommand(dev, command, response);
			return reply;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/setAlarmSetting Exception: " + e.getMessage());
		}
		
		return -255;
	}
	
	/**
	 * send command to get alarm
	 * @param dev
	 * @return
	 */
	public CSCOMM_ALARM_SETTINGS getAlarmSetting(Device dev){
		// The whole 512-byte buffer, payload at index 0 and zeros after the checksum, goes to
		// parseByteArray; null when the reply is empty, unparsable or an exception occurs.
		int commandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 83;
			command[1] = 65;
			command[2] = 2;
			
			int reply = this.sendCommand(dev, command, response);
			if (reply <= 0) {
				return null;
			}
			
			CSCOMM_ALARM_SETTINGS alarmSettings = new CSCOMM_ALARM_SETTINGS();
			if(! alarmSettings.parseByteArray(response)){
				return null;
			}
			return alarmSettings;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/getAlarmSetting Exception: " + e.getMessage());
		}
		
		return null;
	}

	
	/**
	 * @param dev
	 * @param settings 
	 * @return
	 */
	public int setCommunicationChannelInfo(Device dev, CSCOMM_COMM_CHANNEL_INFO settings){
		// Writes with 83, 83, 2 and no separate channel byte, whereas getCommunicationChannelInfo
		// sends the channel number as its own byte.
		int commandSize = 3 + settings.getSize();
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 83;
			command[1] = 83;
			command[2] = 2;

			byte[] settingBytes = settings.buildByteArray();
			for (int i = 3; i < commandSize; i++) {
				command[i] = settingBytes[i - 3];
			}
			
			int reply = this.sendCommand(dev, command, response);
			return reply;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/setCommunicationInfo Exception: " + e.getMessage());
		}
		
		return -255;
	}
	
	/**
	 * @param dev
	 * @param commChannelNumber from 1~5 is valid
	 * @return
	 */
	public CSCOMM_COMM_CHANNEL_INFO getCommunicationChannelInfo(Device dev, int commChannelNumber){
		// The requested number is stored in the struct before parsing; unless parseByteArray
		// overwrites CommChannelNumber, the result carries the number that was asked for.
		int commandSize = 4;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 83;
			command[1] = 83;
			command[2] = 3;
			command[3] = (byte) commChannelNumber;
			
			int reply = this.sendCommand(dev, command, response);
			if (reply <= 0) {
				return null;
			}
			
			CSCOMM_COMM_CHANNEL_INFO settings = new CSCOMM_COMM_CHANNEL_INFO();
			settings.CommChannelNumber = (byte) commChannelNumber;
			if (! settings.parseByteArray(response)){
				return null;
			}
			return settings;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/getCommunicationChannelInfo Exception: " + e.getMessage());
		}
		
		return null;
	}

	
	/**
	 * @param dev
	 * @param channelNumber
	 * @return
	 */
	public String getChannelDescription(Device dev, int channelNumber){
		// Returns the channel description as text, or null on failure. Each byte becomes one char
		// through CommConst.byteArrayToCharArray; setChannelDescription writes ISO-8859-1 bytes.
		int commandSize = 4;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 88;
			command[1] = 67;
			command[2] = 0;
			command[3] = (byte)channelNumber;
			
			int reply = this.sendCommand(dev, command, response);
			if (reply <= 0) {
				return null;
			}
			String description = String.valueOf(CommConst.byteArrayToCharArray(response), 0, reply - 1); // -1 去除字符串的结尾零字符。
			return description;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/getChannelDescription Exception: " + e.getMessage());
		}
		
		return null;
	}
	
	/**
	 * @param dev
	 * @param channelNumber
	 * @param description
	 * @return
	 */
	public int setChannelDescription(Device dev, int channelNumber, String description){
		// Descriptions are cut to 50 characters; no zero terminator is appended, unlike
		// setChannelCustomUnit.
		if (description.length() > 50) {
			description = description.substring(0, 50);
		}
		
		// The command is sized by character count; ISO-8859-1 gives one byte per character.
		int commandSize = 4 + description.length();
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		// Characters that ISO-8859-1 cannot encode are replaced with '?' by String.getBytes.
		byte[] descriptionBytes = description.getBytes(StandardCharsets.ISO_8859_1);
		
		try {
			command[0] = 88;
			command[1] = 67;
			command[2] = 1;
			command[3] = (byte) channelNumber;
			
			for (int i = 0; i < descriptionBytes.length; i++) {
				command[4 + i] = descriptionBytes[i];
			}
			
			int reply = this.sendCommand(dev, command, response);
			return reply;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/setChannelDescription Exception: " + e.getMessage());
		}
		
		return -255;
	}
	
	
	/**
	 * @param dev
	 * @param logicalChNumber
	 * @return the communication channel number( first element) and internal measurement channel number(second element)
	 */
	public byte[] getCommAndInternalMeasurementChOfLogicalMeasurementCh(Device dev, int logicalChNumber){
		// Maps a logical measurement channel to the communication channel and internal channel
		// behind it, the first two reply bytes, returned as raw signed bytes; null on any failure.
		int commandSize = 4;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		int COMM_CH_NUM = 0;
		int INTERNAL_MEA_CH_NUM = 1;
		byte[] resultArray = new byte[2];
		
		try {
			command[0] = 88;
			command[1] = 67;
			command[2] = 2;
			command[3] = (byte) logicalChNumber;

			int reply = this.sendCommand(dev, command, response);
			if (reply <= 0) {
				return null;
			}
			
			resultArray[COMM_CH_NUM] = response[0];
			resultArray[INTERNAL_MEA_CH_NUM] = response[1];
			return resultArray;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/getCommAndInternalMeasurementChOfLogicalMeasurementCh Exception: " + e.getMessage());
		}
		
		return null;
	}
	

	
	/**
	 * Reads the binary value record of one channel (88, 67, 4). Every failure, whether transport,
	 * parse or exception, collapses to null, which refreshChannelInformation and
	 * retrieveMeasurementValue turn into -255.
	 */
	public CSCOMM_MEASUREMENT_VALUE getStructMeasurementValue(Device dev, int channelNumber){
		int commandSize = 4;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 88;
			command[1] = 67;
			command[2] = 4;
			command[3] = (byte) channelNumber;
			
			int reply = this.sendCommand(dev, command, response);
			if (reply <= 0) {
				return null;
			}
			
			CSCOMM_MEASUREMENT_VALUE structValue = new CSCOMM_MEASUREMENT_VALUE();
			if (! structValue.parseByteArray(response)){
				return null;
			}
			
			return structValue;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/getStructMeasurementValue Exception: " + e.getMessage());
		}
		
		return null;
	}
	
	
	/**
	 * @param dev
	 * @param channelNumber
	 * @param settings
	 * @return
	 */
	public int setValueDisplayFormat(Device dev, byte channelNumber, CSCOMM_VALUE_DISPLAY_FORMAT settings){
		// Frame: 86, 68, 0, channel, then the display-format struct; getValueDisplayFormat reads
		// it back with subcommand 1.
		int commandSize = 4 + settings.getSize();
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 86;
			command[1] = 68;
			command[2] = 0;
			command[3] = channelNumber;
			
			// the settings follow the channel number byte
			byte[] settingBytes = settings.buildByteArray();
			for (int i = 4; i < commandSize; i++) {
				command[i] = settingBytes[i - 4];
			}
			
			int reply = this.sendCommand(dev, command, response);
			return reply;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/setValueDisplayFormat Exception: " + e.getMessage());
		}
		
		return -255;
	}
	
	/**
	 * @param dev
	 * @param channelNumber
	 * @return
	 */
	public CSCOMM_VALUE_DISPLAY_FORMAT getValueDisplayFormat(Device dev, byte channelNumber){
		// Returns null on an empty reply, a failed parse or an exception, so callers cannot tell
		// these apart.
		int commandSize = 4;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 86;
			command[1] = 68;
			command[2] = 1;
			command[3] = channelNumber;
			
			int reply = this.sendCommand(dev, command, response);
			if (reply <= 0) {
				return null;
			}
			
			CSCOMM_VALUE_DISPLAY_FORMAT settings = new CSCOMM_VALUE_DISPLAY_FORMAT();
			if (! settings.parseByteArray(response)){
				return null;
			}
			
			return settings;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/getValueDisplayFormat Exception: " + e.getMessage());
		}
		
		return null;
	}
	
	
	/**
	 * @param dev
	 * @param actionIndex from 1 to 7( 0 will respond error)
	 * @param actionBlocking  true or false
	 * @return
	 */
	public int setActionBlocking(Device dev, int actionIndex, boolean actionBlocking){
		// Sets or clears blocking for one action index. The index goes out as the first two bytes
		// of CommConst.intToByteArray and the flag as 1 for blocked and 0 for free; the
		// ACTION_BLOCK_INDEX_* constants name the indices.
		int commandSize = 6;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 83;
			command[1] = 66;
			command[2] = 0;
			command[3] = CommConst.intToByteArray(actionIndex)[0];
			command[4] = CommConst.intToByteArray(actionIndex)[1];
			if(actionBlocking){
				command[5] = 0x01;
			} else{
				command[5] = 0x00;
			}
			
			
			int reply = this.sendCommand(dev, command, response);
			return reply;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/setActionBlocking Exception: " + e.getMessage());
		}
		
		return -255;
	}
	
	
	/**
	 * @param dev
	 * @param channelNo The number of the channel.
	 * @param unit The unit of the channel as string with maximum 10 characters. 
	 * There must be a zero (0x00) terminator at the end of the string.
	 * @return
	 */
	public int setChannelCustomUnit(Device dev, int channelNo, String unit){
		// Units are cut to 10 characters and sent with a zero terminator, and the command length
		// follows the character count: "m3/h" gives 4 header bytes + 4 + 1 = 9.
		int unitLength = 10;
		if (unit.length() > unitLength) {
			unit = unit.substring(0, unitLength);
		} else {
			unitLength = unit.length();
		}

		int pureCommandSize = 4;
		int commandSize = pureCommandSize + unitLength + 1;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];

		byte[] unitBytes = unit.getBytes(StandardCharsets.ISO_8859_1);
		try {
			command[0] = 88;
			command[1] = 67;
			command[2] = 16;
			command[3] = (byte) channelNo;

			// The copy uses the character count; ISO-8859-1 gives one byte per character.
			for (int i = 0; i < unitLength; i++) {
				command[pureCommandSize + i] = unitBytes[i];
			}

			command[commandSize - 1] = 0x00; // add zero terminator at the end of the array.

			int reply = this.sendCommand(dev, command, response);
			return reply;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/setChannelCustomUnit Exception: " + e.getMessage());
		}

		return -255;
	}
	
	/**
	 * @param dev
	 * @param channelNumber
	 * @return The channel custom unit or the measurement unit as string. 
	 * If no custom unit is defined for the channel 
	 * the function responses the measurement unit (max. 5 characters if there is no custom unit set). 
	 * If custom unit is set the max. size of the unit is max. 10 characters.
	 */
	public String getChannelCustomUnit(Device dev, int channelNumber){
		int commandSize = 4;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 88;
			command[1] = 67;
			command[2] = 17;
			command[3] = (byte) channelNumber;
			
			int reply = this.sendCommand(dev, command, response);
			if (reply <= 0) {
				return null;
			}

			// Only the reply bytes are copied, and the string stops at the first zero, so the
			// terminator and anything after it are dropped.
			byte[] unitBytes = Arrays.copyOf(response, reply);
			String unit = CommConst.byteArrayToStringStopAt0(unitBytes);
			return unit;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/getChannelCustomUnit Exception: " + e.getMessage());
		}

		return null;
	}
	
	/**
	 * @param dev
	 * @return 
	 * 0 => external power supply connected
	 * 1 => external power supply not connected
	 */
	public int getPowerSupplyStatus(Device dev){
		// Uses the 80, 82 group, which writeToCommunicationChannel spells 'P', 'R', with
		// subcommand 64, and returns the first payload byte as 0 to 255.
		byte[] response = new byte[512];
		byte[] command = new byte[3];
		
		try {
			command[0] = 80;
			command[1] = 82;
			command[2] = 64;

			int reply = this.sendCommand(dev, command, response);
			if (reply <= 0) {
				return reply;
			}
			
			return CommConst.byteToInt(response[0]);
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/getPowerSupplyStatus Exception: " + e.getMessage());
		}
		
		return -255;
	}
	
	
	/**
	 * @param dev
	 * @return
	 */
	public int enterProductionMode(Device dev){
		// Subcommand 1 of the 80, 82 group; exitProductionMode sends 2 and resetDevice 3. Each
		// returns sendCommand's code, 0 for a bare acknowledgement.
		int commandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 80;
			command[1] = 82;
			command[2] = 1;
			
			int reply = this.sendCommand(dev, command, response);
			return reply;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/enterProductionMode Exception: " + e.getMessage());
		}
		
		return -255;
	}
	
	/**
	 * @param dev
	 * @return
	 */
	public int exitProductionMode(Device dev){
		int commandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 80;
			command[1] = 82;
			command[2] = 2;
			
			int reply = this.sendCommand(dev, command, response);
			return reply;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/exitProductionMode Exception: " + e.getMessage());
		}
		
		return -255;
	}
	
	
	/**
	 * @param dev
	 * @return
	 */
	public int resetDevice(Device dev){
		int commandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 80;
			command[1] = 82;
			command[2] = 3;
			
			int reply = this.sendCommand(dev, command, response);
			return reply;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/resetDevice Exception: " + e.getMessage());
		}
		
		return -255;
	}
	
	/**
	 * @param dev
	 * @return
	 */
	public int setDisplayTestPattern(Device dev){
		// Among the 80, 82 commands here this is the only one sent with an explicit timeout; 3000
		// reaches sendBytes unchanged, so its unit is the transport's.
		int commandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		final int reponseTimeOut = 3000; // longer timeout, switching on the display takes time
		try {
			command[0] = 80;
			command[1] = 82;
			command[2] = 4;
			
			int reply = this.sendCommand(dev, command, response, reponseTimeOut);
			return reply;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/setDisplayTestPattern Exception: " + e.getMessage());
		}
		
		return -255;
	}
	
	
	/**
	 * @param dev
	 * @return
	 */
	public int getKeyCode(Device dev){
		// Returns the four payload bytes combined by CommConst.fourBytesToInt in reply order, or
		// the non-positive sendCommand code.
		int commandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 80;
			command[1] = 82;
			command[2] = 5;

			int reply = this.sendCommand(dev, command, response);
			if (reply <= 0) {
				return reply;
			}
			
			return CommConst.fourBytesToInt(response[0], response[1], response[2], response[3]);
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/getKeyCode Exception: " + e.getMessage());
		}
		
		return -255;
	}
	
	
	/**
	 * @param dev
	 * @param alarmIndex  of the alarm to test. 1 to 4 alarm. 
	 * @param trigger true to trigger the alarm, 
	 * 					if 'false' the alarm will reset
	 * @return
	 */
	public int testAlarm(Device dev, int alarmIndex, boolean trigger){
		// Frame: 80, 82, 6, alarm index, then one on/off byte.
		int commandSize = 5;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 80;
			command[1] = 82;
			command[2] = 6;
			command[3] = (byte) alarmIndex;
			// The flag is inverted: trigger true sends 0x00 and false sends 0x01, the opposite of
			// setActionBlocking's encoding; testDisplayBackLit uses the same inversion.
			if(trigger){
				command[4] = 0x00;
			} else {
				command[4] = 0x01;
			}
			
			int reply = this.sendCommand(dev, command, response);
			return reply;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/testAlarm Exception: " + e.getMessage());
		}
		
		return -255;
	}

	
	
	/**
	 * @param dev
	 * @param backlitIndex 1 to 3. There are front backlit, top backlit and IrDA backlit.
	 * @param trigger true to turn on the backlit
	 * @return
	 */
	public int testDisplayBackLit(Device dev, int backlitIndex, boolean trigger){
		// Same frame shape as testAlarm, with subcommand 9 and a backlight index in place of the
		// alarm index.
		int commandSize = 5;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 80;
			command[1] = 82;
			command[2] = 9;
			command[3] = (byte) backlitIndex;
			if(trigger){
				command[4] = 0x00;
			} else {
				command[4] = 0x01;
			}
			
			int reply = this.sendCommand(dev, command, response);
			return reply;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/testDisplayBackLit Exception: " + e.getMessage());
		}
		
		return -255;
	}
	
	
	public int setIRDAPattern(Device dev){
		int commandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 80;
			command[1] = 82;
			command[2] = 7;
			
			int reply = this.sendCommand(dev, command, response);
			return reply;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/setIRDAPattern Exception: " + e.getMessage());
		}
		
		return -255;
	}
	

	public short getBackupBatteryVoltage(Device dev){
		// Returns the first two payload bytes through CommConst.bytesToShort; error codes are cast
		// to short, which keeps -255 and the other small negative codes intact.
		int commandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 80;
			command[1] = 82;
			command[2] = 8;

			int reply = this.sendCommand(dev, command, response);
			if (reply <= 0) {
				return (short) reply;
			}
			
			return CommConst.bytesToShort(response[0], response[1]);
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/getBackupBatteryVoltage Exception: " + e.getMessage());
		}
		
		return -255;
	}
	
	
	/**
	 * @param dev
	 * @param testData_64bytes 
	 * @return
	 */
	public int writeLoggerMemory(Device dev, byte[] writeAddr, byte[] testData_64bytes){
		// Both wrappers share writeLoggerMemoryOrCache; the flag selects subcommand 16 for memory
		// or 18 for cache.
		return this.writeLoggerMemoryOrCache(dev, writeAddr, testData_64bytes, true);
	}
	
	public int writeLoggerCache(Device dev, byte[] writeAddr, byte[] testData_64bytes){
		return this.writeLoggerMemoryOrCache(dev, writeAddr, testData_64bytes, false);
	}
	
	/**
	 * @param dev
	 * @param testData_64bytes
	 * @param is_write_memory_or_cache true for Memory and false is for Cache.
	 * @return
	 */
	protected int writeLoggerMemoryOrCache(Device dev, byte[] writeAddr, byte[] testData_64bytes, boolean is_write_memory_or_cache){
		// Always sends exactly 64 data bytes after the 4-byte address: shorter input is padded
		// with zeros and longer input is cut at 64. writeAddr needs at least four bytes, or the
		// call returns -255.
		int dataSize = 64;
		int pureCommSize = 7;
		int commandSize = pureCommSize + dataSize;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 80;
			command[1] = 82;
			if(is_write_memory_or_cache){
				command[2] = 16;
			} else{
				command[2] = 18;
			}
			
			command[3] = writeAddr[0];
			command[4] = writeAddr[1];
			command[5] = writeAddr[2];
			command[6] = writeAddr[3];
			
			int pureDataSize = testData_64bytes.length;
			for (int i = pureCommSize; i < commandSize; i++) {
				if(i >= pureDataSize + pureCommSize){
					command[i] = (byte)0x00; // 填充 0x00, 因为需要写入 64 bytes.
				} else {
					command[i] = testData_64bytes[i - pureCommSize];
				}
			}
			
			int reply = this.sendCommand(dev, command, response);
			return reply;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/writeLoggerMemoryOrCache Exception: " + e.getMessage());
		}
		
		return -255;
	}
	
	
	/**
	 * @param dev
	 * @param readAddr  4 address bytes
	 * @return
	 */
	public byte[] readLoggerMemory(Device dev, byte[] readAddr){
		// Reading pairs with writing: subcommand 17 reads memory and 19 reads cache.
		return this.readLoggerMemoryOrCache(dev, readAddr, true);
	}
	
	public byte[] readLoggerCache(Device dev, byte[] readAddr){
		return this.readLoggerMemoryOrCache(dev, readAddr, false);
	}
	
	/**
	 * @param dev
	 * @param readAddr
	 * @return
	 */
	protected byte[] readLoggerMemoryOrCache(Device dev, byte[] readAddr, boolean is_read_memory_or_cache){
		// Accepts only a reply of exactly 64 payload bytes; any other length returns null even
		// though the device answered.
		int dataSize = 64;
		int commandSize = 7;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		byte[] testData_64bytes = new byte[dataSize];
		
		try {
			command[0] = 80;
			command[1] = 82;
			if(is_read_memory_or_cache){
				command[2] = 17;
			} else{
				command[2] = 19;
			}
			
			command[3] = readAddr[0];
			command[4] = readAddr[1];
			command[5] = readAddr[2];
			command[6] = readAddr[3];
			
			int reply = this.sendCommand(dev, command, response);
			if (reply <= 0) {
				return null;
			}
			
			if(reply != dataSize){
				return null;
			}
			
			for (int i = 0; i < dataSize; i++) {
				testData_64bytes[i] = response[i];
			}
			
			return testData_64bytes;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/readLoggerMemoryOrCache Exception: " + e.getMessage());
		}
		
		return null;
	}
	
	
	/**
	 * @param dev
	 * @param dataToStick_96bytes
	 * @return
	 */
	public byte[] dataForwardToUSBStick(Device dev, byte[] dataToStick_96bytes){
		// Sends 96 bytes for forwarding and returns the reply in a 96-byte array. The input must
		// hold at least 96 bytes, and a reply longer than 96 bytes makes the copy throw; both
		// cases return null. A shorter reply leaves the rest of the array zero.
		int dataSize = 96;
		byte[] dataFromStick_96bytes = new byte[dataSize];
		int pureCommSize = 3;
		int commandSize = pureCommSize + dataSize;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			command[0] = 80;
			command[1] = 82;
			command[2] = 32;
			
			for (int i = 0; i < dataSize; i++) {
				command[i + pureCommSize] = dataToStick_96bytes[i];
			}
			
			int reply = this.sendCommand(dev, command, response);
			if (reply <= 0) {
				return null;
			}
			
			for (int i = 0; i < reply; i++) {
				dataFromStick_96bytes[i] = response[i];
			}
			
			return dataFromStick_96bytes;
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/dataForwardToUSBStick Exception: " + e.getMessage());
		}
		
		return null;
	}

        


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // COMMUNICATION CHANNEL
    ////////////////////////////////////////////////////////////////////////////////////////////////
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: writeToCommunicationChannel
    // purpose			: write test data to a communication channel port
    // param			: Device dev, int channelNo, byte[] writeAddr, byte[] testData_64bytes
    // return value	: int:Communication Result Code
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public int writeToCommunicationChannel(Device dev, int channelNo, byte[] writeAddr, byte [] testData_64bytes){
    	// Frame of 72 bytes: 'P', 'R', 0x14, channel, four address bytes, then 64 data bytes
    	// padded with zeros; input beyond 64 bytes is not sent.
    	final int pureCommSize = 8;
    	final int commandSize = pureCommSize + 64;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'P';
			command[1] = 'R';
			command[2] = 0x14;
			command[3] = (byte)channelNo;
			command[4] = writeAddr[0];
			command[5] = writeAddr[1];
			command[6] = writeAddr[2];
			command[7] = writeAddr[3];
			int dataSize = testData_64bytes.length;
			for(int i = pureCommSize; i < commandSize; i++){
				if(i >= dataSize + pureCommSize){
					command[i] = 0;
				} else {
					command[i] = testData_64bytes[i - pureCommSize];
				}
			}
			
			int reply = this.sendCommand(dev, command, response);    
			return reply;

        }catch (Exception e) {
			logger.log(Level.INFO,"CSComm/writeToCommunicationChannel Exception: " + e.getMessage());
			return -255;			
		}
    }	
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: readFromCommunicationChannel
    // purpose			: read from a communication channel port
    // param			: Device dev, int channelNo, byte[] readAddr
    // return value	: byte[]: data buffer, contains the content of the read port, NULL if failed
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public byte[] readFromCommunicationChannel(Device dev, int channelNo, byte[] readAddr){
    	// Counterpart with 0x15: an 8-byte request whose reply must be exactly 64 bytes, otherwise
    	// null.
    	final int dataSize = 64;
    	final int commandSize = 8;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		byte[] testData_64bytes = new byte[dataSize];
		
		try{
			command[0] = 'P';
			command[1] = 'R';
			command[2] = 0x15;
			command[3] = (byte)channelNo;
			command[4] = readAddr[0];
			command[5] = readAddr[1];
			command[6] = readAddr[2];
			command[7] = readAddr[3];

			int reply = this.sendCommand(dev, command, response);           

			if(reply <= 0){
				return null;
			} else if(reply != dataSize){
				return null;
			} else {
				for(int i = 0; i < dataSize; i++){
					testData_64bytes[i] = response[i];
				}
				return testData_64bytes;
			}
        }catch (Exception e) {
			logger.log(Level.INFO,"CSComm/readFromCommunicationChannel Exception: " + e.getMessage());
			return null;
		}
    }	

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: writeToIrDATester
    // purpose			: write information to IrDA port
    // param			: Device dev, byte[] testData_64bytes
    // return value	: int:Communication Result Code
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public int writeToIrDATester(Device dev, byte [] testData_64bytes){
    	// Same padding as writeToCommunicationChannel without channel or address: 3 + 64 bytes
    	// with subcommand 0x30.
    	final int pureCommSize = 3;
    	final int commandSize = pureCommSize + 64;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'P';
			command[1] = 'R';
			command[2] = 0x30;
			int dataSize = testData_64bytes.length;
			for(int i = pureCommSize; i < commandSize; i++){
				if(i >= dataSize + pureCommSize){
					command[i] = 0;
				} else {
					command[i] = testData_64bytes[i - pureCommSize];
				}
			}
			
			int reply = this.sendCommand(dev, command, response);           
			return reply;
        }catch (Exception e) {
			logger.log(Level.INFO,"CSComm/writeToIrDATester Exception: " + e.getMessage());
			return -255;			
		}
    }	
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: readFromIrDATester
    // purpose			: read from IrDA port
    // param			: Device dev
    // return value	: byte[]: data buffer, contains the content of the read port, NULL if failed
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public byte[] readFromIrDATester(Device dev){
    	// Subcommand 0x31; like the other 64-byte reads, any reply length other than 64 gives
    	// null.
    	final int dataSize = 64;
    	final int commandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		byte[] testData_64bytes = new byte[dataSize];
		
		try{
			command[0] = 'P';
			command[1] = 'R';
			command[2] = 0x31;

			int reply = this.sendCommand(dev, command, response);           

			if(reply <= 0){
				return null;
			} else if(reply != dataSize){
				return null;
			} else {
				for(int i = 0; i < dataSize; i++){
					testData_64bytes[i] = response[i];
				}
				return testData_64bytes;
			}
        }catch (Exception e) {
			logger.log(Level.INFO,"CSComm/readFromIrDATester Exception: " + e.getMessage());
			return null;
		}
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // DATALOGGER
    ////////////////////////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: getLoggerMemorySize
    // purpose			: get the logger memory size
    // param			: Device dev
    // return value	: int[3] : first element = Number of values per sample
    //							 : second element = used logger memory size
    //							 : third element = unused memory size
    //					NULL if failed
    ////////////////////////////////////////////////////////////////////////////////////////////////		
    public int[] getLoggerMemorySize(Device dev){
    	// Reply layout: one byte of values per sample, then two four-byte sizes, used and unused,
    	// each combined by fourBytesToInt.
    	final int commandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		final int NUM_OF_VALUE_PER_SAMPLE = 0;
		final int LOGGER_USED_MEMORY_SIZE = 1;
		final int LOGGER_UNUSED_MEMORY_SIZE = 2;
		int[] resultArray = new int[3];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x01;

			int reply = this.sendCommand(dev, command, response);           

			if(reply <= 0){
				return null;
			} else {
				resultArray[NUM_OF_VALUE_PER_SAMPLE] = response[0];
				resultArray[LOGGER_USED_MEMORY_SIZE] = CommConst.fourBytesToInt(response[1], response[2], response[3], response[4]);
				resultArray[LOGGER_UNUSED_MEMORY_SIZE] = CommConst.fourBytesToInt(response[5], response[6], response[7], response[8]);
				return resultArray;
			}
        }catch (Exception e) {
			logger.log(Level.INFO,"CSComm/getLoggerMemorySize Exception: " + e.getMessage());;
			return null;			
		}
    }
        
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: getLoggerNumberOfProtocolHeader
    // purpose			: get the number of logger protocol headers
    // param			: Device dev
    // return value	: int: number of protocol headers (sent as a short), or the Communication result code if failed
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public int getLoggerNumberOfProtocolHeader(Device dev){
    	// The header count arrives as two bytes through bytesToShort; readLoggedData(dev, db)
    	// reads headers 1 through this number, and a negative code makes that loop run zero times.
    	final int commandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x03;
		
			int reply = this.sendCommand(dev, command, response);           
			if(reply <= 0){
				return reply;
			} else {
				short result = CommConst.bytesToShort(response[0], response[1]);
				return (int)result;
			}
		}catch (Exception e) {
			logger.log(Level.INFO,"CSComm/getLoggerNumberOfProtocolHeader Exception: " + e.getMessage());
			return -255;			
		}
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: getCurrentLoggerProtocolHeaderIndex
    // purpose			: get the current logger header index
    // param			: Device dev
    // return value	: int: current header index, or the Communication result code if failed
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public int getCurrentLoggerProtocolHeaderIndex(Device dev){
    	// Index of the header the logger is writing now; every reader compares it with the header
    	// being read to decide whether that header is still ongoing.
    	final int commandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x04;
		
			int reply = this.sendCommand(dev, command, response);           
			if(reply <= 0){
				return reply;
			} else {
				short result = CommConst.bytesToShort(response[0], response[1]);
				return (int)result;
			}
		}catch (Exception e) {
			logger.log(Level.INFO,"CSComm/getCurrentLoggerProtocolHeaderIndex Exception: " + e.getMessage());
			return -255;			
		}
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: startLoggerProtocolSettingChange
    // purpose			: start logger settings change
    // param			: Device dev
    // return value	: int: value (short) returned by the device, or the Communication result code if failed
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public int startLoggerProtocolSettingChange(Device dev){
    	// Returns the two-byte value from the reply as an int, or the sendCommand code;
    	// finishLoggerProtocolSettingChange sends subcommand 6 to end the change.
    	final int commandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x05;
		
			int reply = this.sendCommand(dev, command, response);           
			if(reply <= 0){
				return reply;
			} else {
				short result = CommConst.bytesToShort(response[0], response[1]);
				return (int)result;
			}
		}catch (Exception e) {
			logger.log(Level.INFO,"CSComm/startLoggerProtocolSettingChange Exception: " + e.getMessage());
			return -255;			
		}
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: finishLoggerProtocolSettingChange
    // purpose			: finish logger protocol settings change
    // param			: Device dev
    // return value	: int:Communication Result Code
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public int finishLoggerProtocolSettingChange(Device dev){
    	final int commandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x06;
		
			int reply = this.sendCommand(dev, command, response);           
			return reply;
		}catch (Exception e) {
			logger.log(Level.INFO,"CSComm/finishLoggerProtocolSettingChange Exception: " + e.getMessage());
			return -255;			
		}
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: setLoggerProtocolHeaderSetting
    // purpose			: Set Logger Header Settings
    // param			: Device dev
    //				: CSCOMM_LOGGER_HEADER_SETTING settings
    // return value	: int:Communication Result Code
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public int setLoggerProtocolHeaderSetting(Device dev, CSCOMM_LOGGER_HEADER_SETTING settings){
    	// Frame: 'L', 'G', 0x07 followed by the header struct bytes, sized by settings.getSize().
    	final int pureCommandSize = 3;	
    	final int commandSize = pureCommandSize + settings.getSize();
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x07;

			byte[] settingBytes = settings.buildByteArray();
			for(int i = pureCommandSize; i < commandSize;i++){
				command[i] = settingBytes[i - pureCommandSize];
			}
		
			int reply = this.sendCommand(dev, command, response);           
			return reply;
		}catch (Exception e) {
			logger.log(Level.INFO,"CSComm/setLoggerProtocolHeaderSetting Exception: " + e.getMessage());
			return -255;			
		}
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: getLoggerProtocolHeaderSetting
    // purpose			: Get Logger Header Settings
    // param			: Device dev
    //				: short index; logger protocol header index
    // return value	: CSCOMM_LOGGER_HEADER_SETTING object, null if failed
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public CSCOMM_LOGGER_HEADER_SETTING getLoggerProtocolHeaderSetting(Device dev, short index){
    	// The header index goes out as the two bytes of CommConst.shortToByteArray, and the struct
    	// is parsed from the start of the payload buffer. Every logger reader calls this first for
    	// the header it reads.
    	final int commandSize = 5;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x08;
			command[3] = CommConst.shortToByteArray(index)[0];
			command[4] = CommConst.shortToByteArray(index)[1];
			int reply = this.sendCommand(dev, command, response);           
			
			if(reply <= 0){
				return null;
			}
	    	CSCOMM_LOGGER_HEADER_SETTING settings = new CSCOMM_LOGGER_HEADER_SETTING();
	    	if(!settings.parseByteArray(response)){
	    		return null;
	    	}
	    	return settings;
		}catch (Exception e) {
			logger.log(Level.INFO, "CSComm/setLoggerProtocolHeaderSetting Exception: " + e.getMessage());
			return null;			
		}
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: setLoggerProtocolChannelSetting
    // purpose			: Set Logger Header Channel Settings
    // param			: Device dev
    //				: int loggerChNumber; index of a channel on a protocol header
    //				: int meaChNumber; measurement channel number
    // return value	: int:Communication Result Code
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public int setLoggerProtocolChannelSetting(Device dev, int loggerChNumber, int meaChNumber){
    	// Assigns measurement channel meaChNumber to logger channel loggerChNumber; both are
    	// truncated to one byte.
    	final int commandSize = 5;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x09;
			command[3] = (byte)loggerChNumber;
			command[4] = (byte)meaChNumber;
		
			int reply = this.sendCommand(dev, command, response);           
			return reply;
		}catch (Exception e) {
			logger.log(Level.INFO,"CSComm/setLoggerProtocolChannelSetting Exception: " + e.getMessage());
			return -255;			
		}
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: getLoggerProtocolChannelSetting
    // purpose			: Get Logger Header Channel Settings
    // param			: Device dev
    //				: short pheaderIndex
    //				: int loggerChNumber; index of a channel on a protocol header
    // return value	: CSCOMM_LOGGER_CH_SETTING object, null if failed
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public CSCOMM_LOGGER_CH_SETTING getLoggerProtocolChannelSetting(Device dev, short pheaderIndex, int loggerChNumber){
    	// Takes the header index and a 1-based logger channel number, as produced by
    	// findNextLoggerChannelNumber; null on any failure.
    	final int commandSize = 6;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x0A;
			command[3] = CommConst.shortToByteArray(pheaderIndex)[0];
			command[4] = CommConst.shortToByteArray(pheaderIndex)[1];
			command[5] = (byte)loggerChNumber;
			int reply = this.sendCommand(dev, command, response);           
			
			if(reply <= 0){
				return null;
			}
	    	CSCOMM_LOGGER_CH_SETTING settings = new CSCOMM_LOGGER_CH_SETTING();
	    	if(!settings.parseByteArray(response)){
	    		return null;
	    	}
	    	return settings;
		}catch (Exception e) {
			logger.log(Level.INFO,"CSComm/getLoggerProtocolChannelSetting Exception: " + e.getMessage());
			return null;			
		}
		
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: getLoggerSupportedAlarmNumber
    // purpose			: Get Logger Number of Alarms
    // param			: Device dev
    // return value	: int: the number of alarms, or the Communication Result Code if failed
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public int getLoggerSupportedAlarmNumber(Device dev){
    	// Returns the first payload byte as a signed Java value, or the non-positive sendCommand
    	// code.
    	final int commandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x0B;
		
			int reply = this.sendCommand(dev, command, response);           
			if(reply <= 0){
				return reply;
			} else {
				return (int) response[0];
			}
		}catch (Exception e) {
			logger.log(Level.INFO,"CSComm/getLoggerSupportedAlarmNumber Exception: " + e.getMessage());
			return -255;			
		}

    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: setLoggerProtocolAlarmSetting
    // purpose			: Set Logger Header Alarm Settings
    // param			: Device dev
    //				: int alarmIndex; alarm index
    //				: int logicalMeaChNumber; a measurement channel number of the alarm
    //				: double setPoint; the set point value of the alarm
    //				: int limitDirection; beyond the limit above / below
    // return value	: int:Communication Result Code
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public int setLoggerProtocolAlarmSetting(Device dev, int alarmIndex, int logicalMeaChNumber, double setPoint, int limitDirection ){
    	// 14-byte frame: 'L', 'G', 0x0C, alarm index, channel, eight set-point bytes from
    	// doubleToByteArrayLitEnd, then the limit direction. No header index is sent, unlike
    	// getLoggerProtocolAlarmSetting.
    	final int commandSize = 14;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x0C;
			command[3] = (byte)alarmIndex;
			command[4] = (byte)logicalMeaChNumber;
			
			byte[] spBytes = CommConst.doubleToByteArrayLitEnd(setPoint);
			for(int i = 0; i < spBytes.length; i++){
				command[5 + i] = spBytes[i];
			}
			
			command[13] = (byte)limitDirection;

			int reply = this.sendCommand(dev, command, response);           
			return reply;
		}catch (Exception e) {
			logger.log(Level.INFO,"CSComm/setLoggerProtocolAlarmSetting Exception: " + e.getMessage());
			return -255;			
		}
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: getLoggerProtocolAlarmSetting
    // purpose			: Get Logger Header Alarm Settings
    // param			: Device dev
    //				: short pheaderIndex; logger protocol header index
    //				: int alarmIndex; alarm index
    //				: CSCOMM_ALARM_SETTINGS settings; receives the measurement channel number,
    //				  the set point and the limit direction (beyond the limit above / below)
    // return value	: int: 0 if succeeded, -255 if failed
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public int getLoggerProtocolAlarmSetting(Device dev, short pheaderIndex, int alarmIndex, CSCOMM_ALARM_SETTINGS settings){
    	// Fills settings from a reply of channel byte, eight set-point bytes and direction byte.
    	// Every failure, including a device error code or a null settings argument, is returned as
    	// -255.
    	final int commandSize = 6;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x0D;
			command[3] = CommConst.shortToByteArray(pheaderIndex)[0];
			command[4] = CommConst.shortToByteArray(pheaderIndex)[1];
			command[5] = (byte)alarmIndex;
			int reply = this.sendCommand(dev, command, response);     
			
			if(reply <= 0){
				return -255;
			} else {
				settings.LogicalChannelNum = response[0];

				byte[] spBytes = new byte[8];
				for(int i = 0; i < spBytes.length; i++){
					spBytes[i] = response[1 + i];
				}
				settings.SetPoint = CommConst.byteArrayToDouble(spBytes);
				settings.LimitDirection = response[1 + spBytes.length];
				return 0;
			}
		}catch (Exception e) {
			logger.log(Level.INFO,"CSComm/getLoggerProtocolAlarmSetting Exception: " + e.getMessage());
			return -255;			
		}
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	:setLoggerProtocolDescription
    // purpose			: Set Logger Header description string
    // param			: Device dev
    //				: String description; a description string of a protocol header
    // return value	: int:Communication Result Code
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public int setLoggerProtocolDescription(Device dev, String description){
    	// Pads the description with spaces to 50 characters, and longer text is cut at 50 by the
    	// copy loop; the 54-byte frame ends with a zero after the 50 text bytes.
    	final int desLength = 50;
    	// pad the description with spaces up to desLength
    	final int padCount = desLength - description.length();
    	for(int i = 0; i < padCount; i++){
    		description = description + " ";
    	}// end for
    	final int pureCommandSize = 3;
    	final int commandSize = pureCommandSize + desLength + 1;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x0E;			
			// ISO-8859-1 gives one byte per character; bytes past 50 are dropped.
			byte[] desBytes = description.getBytes(StandardCharsets.ISO_8859_1);
			for(int i = 0; i < desLength; i++ ){
				command[pureCommandSize + i] = desBytes[i];
			}// end for
			command[commandSize - 1] = 0;		
			int reply = this.sendCommand(dev, command, response);  
			return reply;
		}catch (Exception e) {
			logger.log(Level.INFO,"CSComm/setLoggerProtocolDescription Exception: " + e.getMessage());
			return -255;			
		}
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: getLoggerProtocolDescription
    // purpose			: Get Logger Header Description
    // param			: Device dev
    //				: short pheaderIndex; logger protocol header index
    // return value	: String: description string, null if failed
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public String getLoggerProtocolDescription(Device dev, short pheaderIndex ){
    	// Returns a 50-character string: the reply bytes fill its start and the rest stays zero
    	// chars; a reply longer than 50 bytes throws and gives null. It then sends the identity
    	// command again and, if that parses, prefixes the serial's last four digits and an
    	// underscore: serial 12345678 gives "5678_...", serial 123 gives "123_...".
    	final int desLength = 50;
    	final int commandSize = 5;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		CSCOMM_DEVICE_ID deviceID = new CSCOMM_DEVICE_ID();
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x0F;
			command[3] = CommConst.shortToByteArray(pheaderIndex)[0];
			command[4] = CommConst.shortToByteArray(pheaderIndex)[1];
			
			int reply = this.sendCommand(dev, command, response);           
			
			if(reply <= 0){
				return null;
			} else {
				// Bytes are read unsigned into chars, so 128 to 255 map to the same Latin-1 code
				// points that setLoggerProtocolDescription encodes.
				char[] desBytes = new char[desLength];
				for(int i = 0; i < reply; i++){
					desBytes[i] = (char)(response[i] & 0xFF);
				}//end for
				
				String description = String.valueOf(desBytes);
				
				// Prepend the last 4 digits of the device serial number to the description
				reply = this.sendCommand(dev, "A".getBytes(), response);
				// A failed identity request is not an error here; the description is returned
				// without the prefix.
				if(reply > 0){
					if(deviceID.parseByteArray(response)){
						
						// Get the last 4 digits
						String idString = String.valueOf(deviceID.DeviceSerialNumber);
						int beginIndex = idString.length() - 4;
						if(beginIndex < 0){
							beginIndex = 0;
						} // end if
						
						description = idString.substring(beginIndex, idString.length()) + "_" + description;
						
					}// end if					
				}// end if
				
				return description;
			}
		}catch (Exception e) {
			logger.log(Level.INFO,"CSComm/getLoggerProtocolDescription Exception: " + e.getMessage());
			return null;			
		}
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: getLoggerProtocolDataSegmentTimeStamp
    // purpose			: Get Logger Data Segment Time Stamp
    // param			: Device dev
    //				: short pheaderIndex; protocol header index of the logger data segment
    // return value	: Timestamp, null if failed
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public Timestamp getLoggerProtocolDataSegmentTimeStamp(Device dev, short pheaderIndex){
    	// Reply bytes 0 to 5 are second, minute, hour, day, month and a two-digit year, each
    	// passed through ConvertFromBCD; the year is added to 2000 and the month lowered by one
    	// for Calendar.
    	final int commandSize = 5;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x20;
			command[3] = CommConst.shortToByteArray(pheaderIndex)[0];
			command[4] = CommConst.shortToByteArray(pheaderIndex)[1];			
			int reply = this.sendCommand(dev, command, response);           
			if(reply <= 0){
				return null;
			} else {
				int year = 2000 + CSCOMM_LOGGER_HEADER_SETTING.ConvertFromBCD(response[5]);
				int month = CSCOMM_LOGGER_HEADER_SETTING.ConvertFromBCD(response[4]);
				int date = CSCOMM_LOGGER_HEADER_SETTING.ConvertFromBCD(response[3]);
				int hour = CSCOMM_LOGGER_HEADER_SETTING.ConvertFromBCD(response[2]);
				int minute = CSCOMM_LOGGER_HEADER_SETTING.ConvertFromBCD(response[1]);
				int second = CSCOMM_LOGGER_HEADER_SETTING.ConvertFromBCD(response[0]);
				Calendar ctime = Calendar.getInstance();
				// The milliseconds stay those of Calendar.getInstance()'s current time, because
				// the six-field set leaves that field untouched.
				ctime.set(year, month-1, date, hour, minute, second);				
				return new Timestamp(ctime.getTimeInMillis());
			}
		}catch (Exception e) {
			logger.log(Level.INFO,"CSComm/getLoggerProtocolDataSegmentTimeStamp Exception: " + e.getMessage());
			return null;			
		}
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: getLoggerProtocolDataSegment
    // purpose			: Get Logger Data Segment
    // param			: Device dev
    //				: short pheaderIndex; the protocol header index of the data segment we want to read
    //				: ByteBuffer segment; receives the data segment
    //				: byte runningIndex
    // return value	: int: number of bytes received, or the Communication Result Code if failed
    ////////////////////////////////////////////////////////////////////////////////////////////////	
	public int getLoggerProtocolDataSegment(Device dev, short pheaderIndex, ByteBuffer segment, byte runningIndex){
		// Fetches one data segment with 'L', 'G', 0x21, a running index, then the header index.
		// The reply is copied into segment from position 0, segment is set little-endian and
		// rewound, and the byte count is returned. segment needs room for the reply; the readers
		// pass 512-byte buffers, the size of the response buffer.
		final int commandSize = 6;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x21;
			command[3] = runningIndex;
			command[4] = CommConst.shortToByteArray(pheaderIndex)[0];
			command[5] = CommConst.shortToByteArray(pheaderIndex)[1];
		
			// Two attempts with the retry pause, the same as the default sendCommand, written out
			// explicitly.
			int reply = this.sendCommand(dev, command, response, 2,-1,true);           
			if(reply <= 0){
				return reply;
			} else {
				segment.rewind();
				// Little-endian order governs every later getInt and getFloat on the segment, so
				// loss counts, long values and floats are decoded in that order.
				segment.order(ByteOrder.LITTLE_ENDIAN);
				segment.put(response, 0, reply);
				segment.rewind();
				return reply;
			}
		}catch (Exception e) {
			logger.log(Level.INFO,"CSComm/getLoggerProtocolDataSegmentNextSegment Exception: " + e.getMessage());
			return -255;			
		}
	}
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: getLoggerProtocolDataSegmentNextSegment
    // purpose			: Get next segment of logger data segment
    // param			: Device dev
    //				: short pheaderIndex; the protocol header index of the data segment we want to read
    //				: ByteBuffer segment; receives the data segment
    // return value	: int: number of bytes received, or the Communication Result Code if failed
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public int getLoggerProtocolDataSegmentNextSegment(Device dev, short pheaderIndex, ByteBuffer segment){
    	// Sends the same subcommand 0x21 without a running index and with a single attempt, then
    	// copies the reply the same way as getLoggerProtocolDataSegment.
    	final int commandSize = 5;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x21;
			command[3] = CommConst.shortToByteArray(pheaderIndex)[0];
			command[4] = CommConst.shortToByteArray(pheaderIndex)[1];
		
			int reply = this.sendCommand(dev, command, response, 1,-1,true);           
			if(reply <= 0){
				return reply;
			} else {
				segment.rewind();
				segment.order(ByteOrder.LITTLE_ENDIAN);
				segment.put(response, 0, reply);
				segment.rewind();
				return reply;
			}
		}catch (Exception e) {
			logger.log(Level.INFO,"CSComm/getLoggerProtocolDataSegmentNextSegment Exception: " + e.getMessage());
			return -255;			
		}
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: getLoggerProtocolDataSegmentLastSegment
    // purpose			: get last segment of logger data segment
    // param			: Device dev
    //				: short pheaderIndex; the protocol header index of the data segment we want to read
    //				: ByteBuffer segment; receives the data segment
    // return value	: int: 0 if succeeded, or the Communication Result Code if failed
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public int getLoggerProtocolDataSegmentLastSegment(Device dev, short pheaderIndex, ByteBuffer segment){
    	// Uses 0x22 and, unlike the other segment reads, leaves segment flipped with position 0
    	// and limit at the reply length; returns 0 rather than the byte count.
    	final int commandSize = 5;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x22;
			command[3] = CommConst.shortToByteArray(pheaderIndex)[0];
			command[4] = CommConst.shortToByteArray(pheaderIndex)[1];
		
			int reply = this.sendCommand(dev, command, response);           
			if(reply <= 0){
				return reply;
			} else {
				segment.clear();
				segment.put(response, 0, reply);
				segment.flip();
				return 0;
			}
		}catch (Exception e) {
			logger.log(Level.INFO,"CSComm/getLoggerProtocolDataSegmentLastSegment Exception: " + e.getMessage());
			return -255;			
		}
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // function name	: getLoggerProtocolDataSegmentResetPointer
    // purpose			: reset the logger data segment pointer
    // param			: Device dev
    //				: short pheaderIndex; the protocol header index of the data segment that you want to reset the pointer
    // return value	: int:Communication Result Code
    ////////////////////////////////////////////////////////////////////////////////////////////////	
    public int getLoggerProtocolDataSegmentResetPointer(Device dev, short pheaderIndex){
    	// Subcommand 0x23; every reader calls this before asking for the data start time and the
    	// first segment, and none of them checks its result.
    	final int commandSize = 5;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try{
			command[0] = 'L';
			command[1] = 'G';
			command[2] = 0x23;
			command[3] = CommConst.shortToByteArray(pheaderIndex)[0];
			command[4] = CommConst.shortToByteArray(pheaderIndex)[1];
			
			int reply = this.sendCommand(dev, command, response);           
			return reply;
		}catch (Exception e) {
			logger.log(Level.INFO,"CSComm/getLoggerProtocolDataSegmentResetPointer Exception: " + e.getMessage());
			return -255;			
		}
    }


    
    /**
     * startLogger and stopLogger send the three-byte commands shown and return sendCommand's code
     * unchanged, 0 for a bare acknowledgement.
     */
    public int startLogger(Device dev) {
        final int commandSize = 3;
        byte[] response = new byte[512];
        byte[] command = new byte[commandSize];
        
        try{
            // "LG1"
            command[0] = 76;
            command[1] = 71;
            command[2] = 49;

            int reply = sendCommand(dev, command, response);
            return reply;
        } catch(Exception e) {
            logger.log(Level.INFO, "CSComm/startLogger Exception: " + e.getMessage());   
            return -255;
        }
    }

    public int stopLogger(Device dev) {
        final int commandSize = 3;
        byte[] response = new byte[512];
        byte[] command = new byte[commandSize];
        
        try{
            // "LG2"
            command[0] = 76;
            command[1] = 71;
            command[2] = 50;

            int reply = sendCommand(dev, command, response);
            return reply;
        } catch(Exception e) {
            logger.log(Level.INFO, "CSComm/stopLogger Exception: " + e.getMessage());   
            return -255;
        }
    }
    
    public int deleteProtocol(Device dev, short pheaderIndex) {
        // Deleting waits up to DELETE_PROTOCOL_FROM_DEVICE_TIME_OUT (90 * 1000) for the reply
        // instead of the transport's default; the index is the two bytes of shortToByteArray.
        final int commandSize = 5;
        byte[] response = new byte[512];
        byte[] command = new byte[commandSize];
        byte[] indexArray;
        final int reponseTimeOut = DELETE_PROTOCOL_FROM_DEVICE_TIME_OUT;
        
        try{
            // "LG3" followed by the protocol index
            command[0] = 76;
            command[1] = 71;
            command[2] = 51;
            
            indexArray = CommConst.shortToByteArray(pheaderIndex);
            command[3] = indexArray[0];
            command[4] = indexArray[1];
                        
            int reply = sendCommand(dev, command, response, reponseTimeOut);
            return reply;
        } catch(Exception e) {
            logger.log(Level.INFO, "CSComm/deleteProtocol Exception: " + e.getMessage());   
            return -255;
        }
    }
    
    public int getLoggerStatus(Device dev) {
        // Returns the first payload byte as a signed Java value, or the sendCommand code when no
        // payload arrived.
        final int commandSize = 3;
        byte[] response = new byte[512];
        byte[] command = new byte[commandSize];
        
        try{
            command[0] = 76;
            command[1] = 71;
            command[2] = 1;

            int reply = sendCommand(dev, command, response);
            
            if(reply <= 0)
                return reply;
            else{                
                return response[0];
            }
        } catch(Exception e) {
            logger.log(Level.INFO, "CSComm/getLoggerStatus Exception: " + e.getMessage());   
            return -255;
        }
    }

    public int getProgress(Device dev, byte index) {		
        // Asks for the progress of the operation selected by index, such as
        // COMM_GET_PROGRESS_INDEX_DELETE_LOGGER, and returns the first payload byte.
        final int commandSize = 4;
        byte[] response = new byte[512];
        byte[] command = new byte[commandSize];
        
        try{
            command[0] = 83;
            command[1] = 83;
            command[2] = 4;
            command[3] = index;

            int reply = sendCommand(dev, command, response);
            
            if(reply <= 0)
                return reply;
            else{                
                return response[0];
            }
        } catch(Exception e) {
            logger.log(Level.INFO, "CSComm/getProgress Exception: " + e.getMessage());   
            return -255;
        }
    }
    
    public byte[] getLoggerLockKey(Device dev) {
        // Returns the first two payload bytes; setLoggerLockKey sends such a pair back with
        // subcommand 53.
        final int commandSize = 3;
        byte[] response = new byte[512];
        byte[] command = new byte[commandSize];
        byte[] result = new byte[2];
        
        try{
            command[0] = 76;
            command[1] = 71;
            command[2] = 54;

            int reply = sendCommand(dev, command, response);
            
            if(reply <= 0)
                return null;
            else{
                result[0] = response[0];
                result[1] = response[1];
                return result;
            }
        } catch(Exception e) {
            logger.log(Level.INFO, "CSComm/getLoggerLockKey Exception: " + e.getMessage());   
            return null;
        }
    }
    
    public int setLoggerLockKey(Device dev, byte[] key) {        
        // A null key or one shorter than two bytes is refused with -255 before anything is sent;
        // only key[0] and key[1] are used.
        final int commandSize = 5;
        byte[] response = new byte[512];
        byte[] command = new byte[commandSize];
        
        if(key == null || key.length < 2)
            return -255;
        
        try{
            command[0] = 76;
            command[1] = 71;
            command[2] = 53;

            command[3] = key[0];
            command[4] = key[1];
            
            int reply = sendCommand(dev, command, response);
            return reply;           
        } catch(Exception e) {
            logger.log(Level.INFO, "CSComm/setLoggerLockKey Exception: " + e.getMessage());   
            return -255;
        }
    }
    
    public int setLoggerReadingTime(Device dev, int pheaderIndex, Calendar time) {    
        // Tells the logger from which moment of header pheaderIndex to deliver segments. Frame:
        // 'L', 'G', 52, two index bytes, second, minute, hour, day, day of week, 1-based month,
        // two year bytes. A null dev or an index below 1 returns -255 unsent; a null time throws
        // and returns -255. The time-based readers call it before their segment loops and stop on
        // a non-zero result.
        int commandSize = 13;
        byte[] response = new byte[512];
        byte[] command = new byte[commandSize];
        byte[] timeArray;
        
        if(dev == null || pheaderIndex < 1)
            return -255;
        
        try{
            command[0] = 76;
            command[1] = 71;
            command[2] = 52;

            timeArray = CommConst.intToByteArray(pheaderIndex);
            command[3] = timeArray[0];
            command[4] = timeArray[1];
            
            command[5] = (byte)time.get(Calendar.SECOND);
            command[6] = (byte)time.get(Calendar.MINUTE);
            command[7] = (byte)time.get(Calendar.HOUR_OF_DAY);
            command[8] = (byte)time.get(Calendar.DAY_OF_MONTH);
            // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday and is sent as is.
            command[9] = (byte)time.get(Calendar.DAY_OF_WEEK);
            command[10] = (byte)(time.get(Calendar.MONTH) + 1);
            timeArray = CommConst.intToByteArray(time.get(Calendar.YEAR));
            command[11] = timeArray[0];
            command[12] = timeArray[1];
            
            int reply = sendCommand(dev, command, response);                    
            return reply;
        } catch(Exception e) {
            logger.log(Level.INFO, "CSComm/setLoggerLockKey Exception: " + e.getMessage());   
            return -255;
        }
    }
    
    /**
     * Reads every header, from 1 up to the logger's header count, into record files and returns
     * the headers read. The first header whose read does not complete, including one that returns
     * null, ends the loop with what has been collected. Cancelling stops before the next header.
     * An exception returns null with readCompleted set true.
     */
    public ArrayList<NProtocolHeader> readLoggedData(Device dev, CSMDF db) {
        NProtocolHeader pheader;
        ArrayList<NProtocolHeader> pheaders = new ArrayList<>();
        int numOfPHeader;        
        
        numOfRecordsRead = 0;    
        cancelLoggerReading = false;
        
        try { 
            numOfPHeader = getLoggerNumberOfProtocolHeader(dev);
                     
            for(int i = 1;i <= numOfPHeader && !cancelLoggerReading;i++) {
                readCompleted = false;
                pheader = readSinglePHeader(dev, db, i, null, false);
                
                if(pheader != null) {
                    pheaders.add(pheader);
                }
                
                if(!readCompleted) {
                    return pheaders;
                }
            }
        
            return pheaders;
        } catch (Exception e) {
            readCompleted = true;
            logger.log(Level.INFO, "CSComm/readLoggedData(all) Exception: " + e.getMessage());   
            return null;
        }
    }
    
    /**
     * Reads one header restricted to startTime..endTime through readLoggerBasedOnTime after
     * checking that the device answers the identity command; the callee may move startTime forward
     * to the header start. numOfRecordsRead and readCompleted are not reset here.
     */
    public NProtocolHeader readLoggedData(Device dev, CSMDF db, int pheaderIndex, Calendar startTime, Calendar endTime) {
        CSCOMM_DEVICE_ID deviceID = new CSCOMM_DEVICE_ID();
        byte[] response = new byte[512];
        int reply;
        float softwareVersion;
        
        try {
            cancelLoggerReading = false;
            reply = sendCommand(dev, "A".getBytes(), response);
            if(reply <= 0)
                return null;
            
            if(!deviceID.parseByteArray(response))
                return null;
            softwareVersion = (deviceID.SoftwareVersion / 16 * 10 + deviceID.SoftwareVersion % 16) / 10.0f;
            return readLoggerBasedOnTime(dev, db, pheaderIndex, null, true, startTime, endTime);
        } catch(Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "CSComm/readLoggedData Exception: " + e.getMessage());         
            return null;
        }
    }
    
    /**
     * Starts a new record file: with existingFile null, readSinglePHeader creates one through
     * CSMDF, and toReplace false is passed to createRecordFile.
     */
    public NProtocolHeader readLoggedData(Device dev, CSMDF db, int pheaderIndex) {
        return readLoggedData(dev, db, pheaderIndex, null, false);
    }
        
    public NProtocolHeader readLoggedData(Device dev, CSMDF db, int pheaderIndex, File existingFile, boolean toReplace) {
        
        NProtocolHeader pheader;
        
        // Unlike readLoggedData(dev, db), this resets the counter, completion flag and cancel flag
        // before the single read, so they describe this header alone.
        numOfRecordsRead = 0;    
        readCompleted = false;
        cancelLoggerReading = false;
        
        pheader = readSinglePHeader(dev, db, pheaderIndex, existingFile, toReplace);
        
        return pheader;
    }        
        
    /**
     * Reads one stored header from the logger into a record file in four phases: identity and
     * firmware version, header and channel settings, record file creation or continuation, then
     * the segment loop that decodes samples and appends rows. Each row is a four-byte ID followed
     * by one double per channel. Returns the header with final sample count, stop time and channel
     * Min/Max, or null on any failed step or exception; readCompleted tells whether every row
     * arrived.
     */
    private NProtocolHeader readSinglePHeader(Device dev, CSMDF db, int pheaderIndex, File existingFile, boolean toReplace) {
                
        NProtocolHeader pheader;
        NChannelHeader chheader;
        short index;
        short chcount;
        ArrayList<NChannelHeader> chheaders;
        
        float softwareVersion;        
        boolean[] isLong;
        int[] dataTypes;
        short[] resolutionDivids;
        CSCOMM_DEVICE_ID deviceID;
        
        CSCOMM_LOGGER_HEADER_SETTING pSetting;
        CSCOMM_LOGGER_CH_SETTING[] chSettings;
        
        int reply;
        int numOfDataLines;
        int actualNumOfDataLines = 0;
        boolean isOngoingProtocolHeader;
        int srateMilli;
                
        Timestamp actualStartTime;
        // 512 bytes is the size of the response buffer, so any segment reply fits.
        ByteBuffer segment = ByteBuffer.allocate(512);
        int segID;
        
        double value = 0;        
        int intValue;        
        int totalBytes;
        int processed;
        
        boolean[] firstValidData;
        int recordID;
        int numOfLoss = 0;
        
        File recordFile = null;
        NMeasurementRecordLine mRecordLine;
        NMeasurementRecordLine previousMRecordLine;
        FileOutputStream fileOut;
        boolean hasMoreData;
        long continueTimeMilli = 0;
        boolean continueFromLastReading = false;
        
        boolean readNotCompletedRight = false;
        NProtocolHeader existingPHeader;
        int position ;
       
        deviceID = new CSCOMM_DEVICE_ID();
        byte[] response = new byte[512];
        
        index = (short)pheaderIndex;
        isOngoingProtocolHeader = false;        
        
        try{                            
            // The identity reply supplies both the firmware version, which decides how values are
            // decoded, and the serial written into the header.
            reply = sendCommand(dev, "A".getBytes(), response);           
            
            if(reply <= 0)
                return null;
            else{                
                if(!deviceID.parseByteArray(response)){                    
                    return null;
                }
                
                // SoftwareVersion is read as BCD: 0x21 (33) gives 2 * 10 + 1 = 21, then 2.1. Below
                // FIRMWARE_VERSION_WHEN_DATA_STRUCTURE_CHANGE (2.0) value sizes depend on the
                // unit; from 2.0 on every value takes four bytes.
                softwareVersion = (deviceID.SoftwareVersion / 16 * 10 + deviceID.SoftwareVersion % 16) / 10.0f;                
                
                pSetting = getLoggerProtocolHeaderSetting(dev, index);
                if(pSetting == null){                    
                    return null;
                }
                
                // StoredNumberOfSample is the expected row count; reading more rows than this from
                // a finished header marks the read as not completed.
                actualNumOfDataLines = pSetting.StoredNumberOfSample;
                // The conversion also asks the device for the header description, so it costs two
                // more requests.
                pheader = convertProtocolSettingToProtocolHeader(pSetting, dev, index);
                if(pheader == null){                  
                    return null;
                }

                pheader.Status = 3;
                pheader.DeviceID = deviceID.DeviceSerialNumber;
                
                // get channel settings
                chcount = (short)pSetting.ChannelNumRecorded;
                // Channel settings are fetched for the logger channels flagged in
                // pSetting.ChannelSetting; a missing one aborts the read before any file is
                // touched.
                chSettings = readChannelSettingFromLogger(dev, index, pSetting);
                if(chSettings == null || chSettings.length == 0){
                    return null;
                }
                
                isLong = new boolean[chcount];
                dataTypes = new int[chcount];
                resolutionDivids = new short[chcount];
                chheaders = new ArrayList<>();
                
                for(int i = 0;i < chcount;i++) {
                    // Per channel: isLong marks consumption units stored as four-byte ints;
                    // dataTypes holds 0 short, 1 float or 2 long, from CommConst.UNIT_DATA_TYPE on
                    // firmware below 2.0 and always 1 above; resolutionDivids holds the divisor
                    // for short values.
                    chheader = convertChannelSettingToChannelHeader(chSettings[i], dev);
                    isLong[i] = CommConst.IsConsumptionUnit(chSettings[i].UnitIndex);  
                    
                    if(softwareVersion < FIRMWARE_VERSION_WHEN_DATA_STRUCTURE_CHANGE) {
                        dataTypes[i] = CommConst.UNIT_DATA_TYPE[chSettings[i].UnitIndex];
                    }
                    else {
                        dataTypes[i] = 1;
                    }
                    
                    resolutionDivids[i] = (short)CommConst.the10Times(chSettings[i].Resolution);
                    // An empty unit text is replaced by two spaces, the value of
                    // DEFAULT_EMPTY_UNIT.
                    if(chheader.getUnitText() != null && chheader.getUnitText().length() == 0)
                        chheader.setUnitText("  ");
                    chheaders.add(i, chheader);
                }                      
                
                // Continuing an existing file requires the same 8-digit device serial, the same
                // start second and the same channel count, and any mismatch returns null without
                // writing. Example: DeviceID 1234 formats as "00001234" and must equal
                // dev.getUUID().
                if(existingFile != null) {
                    existingPHeader = db.readProtocolHeader(existingFile);
                    if(String.format("%08d", existingPHeader.DeviceID).compareTo(dev.getUUID()) != 0 ||
                        (existingPHeader.StartTime / 1000) != (pheader.StartTime / 1000) ||
                        existingPHeader.NumOfChannels != pheader.NumOfChannels) {
                        return null;
                    }
                    
                    // The old stop time becomes the cut-off: rows whose time is not after it are
                    // skipped below, so re-reading a header appends only the newer rows.
                    continueTimeMilli = existingPHeader.StopTime;
                    existingPHeader.StopTime = pheader.StopTime;
                    existingPHeader.NumOfSamples += pheader.NumOfSamples;
                    recordFile = existingFile;
                    pheader = existingPHeader;
                    
                    continueFromLastReading = true;
                }
                else {
                    // New file: CSMDF writes the header and channel headers first, and the file is
                    // then located by pheader.Pref.
                    reply = db.createRecordFile(dev.getName(), pheader, chheaders, toReplace); 
                    if(reply != 0) {
                        return null;
                    }  

                    recordFile = CSMDF.findRecordFile(pheader.Pref);
                    if(recordFile == null) {
                        return null;
                    }
                }
                
                // Rows are appended after whatever CSMDF or an earlier read already wrote to the
                // file.
                fileOut = new FileOutputStream(recordFile, true);                  
                // Milliseconds per sample are SampleRate times SampleRateFactor; each row's time
                // below is StartTime + recordID * srateMilli.
                srateMilli = pheader.SampleRate * pheader.SampleRateFactor;
                numOfDataLines = 0;                
                recordID = 0;
                
                mRecordLine = new NMeasurementRecordLine();
                mRecordLine.Values = new double[chcount];
                
                previousMRecordLine = new NMeasurementRecordLine();
                previousMRecordLine.Values = new double[chcount];
                
                // The header the logger is writing now may hold more rows than
                // StoredNumberOfSample said when it was read, so an ongoing header is exempt from
                // the row-count check and ends with status 1.
                if(getCurrentLoggerProtocolHeaderIndex(dev) != index)
                    isOngoingProtocolHeader = false;
                else
                    isOngoingProtocolHeader = true;
                
                segID = 0;
                // The pointer reset is sent before the timestamp and segment reads; its result is
                // not checked.
                getLoggerProtocolDataSegmentResetPointer(dev, index);
                actualStartTime = getLoggerProtocolDataSegmentTimeStamp(dev, index);
                if(actualStartTime == null){                  
                    return null;
                }
                
                // A continued file keeps its original start time; a new one takes the logger's
                // actual data start instead of the header's start.
                if(!continueFromLastReading) {
                    pheader.StartTime = actualStartTime.getTime();
                }
        
                hasMoreData = true;
                
                firstValidData = new boolean[chcount];
                Arrays.fill(firstValidData, true);
                
                // One request per pass with segID 0, 1, ..., 255, 0, ...; cast to a byte, values
                // from 128 up travel as negative bytes with the same bits.
                while(hasMoreData && !cancelLoggerReading) {
                    segment.clear();                        
                    reply = getLoggerProtocolDataSegment(dev, index, segment, (byte)segID);
                    // RC_LOG_NO_DATA is the normal end of data; any other negative result is
                    // retried once with the same segID before the read is marked incomplete.
                    if(reply == CSCOMM_DEVICE_MESSAGE.RC_LOG_NO_DATA) {
                        System.out.println("no data   " + reply);
                        hasMoreData = false;
                        break;
                    }
                    else if(reply < 0) {
                        System.out.println("failed 1:   " + reply);
                        reply = getLoggerProtocolDataSegment(dev, index, segment, (byte)segID);
                        if(reply < 0) {
                            System.out.println("failed 2:   " + reply);
                            // failed                            
                            hasMoreData = false;
                            readNotCompletedRight = true;
                            break;
                        }
                    }
                    
                    segment.position(0);
                    segment.get();
                    
                    // processed starts at 1 for the byte skipped above; every decode step below
                    // advances processed and the buffer position by the same amount, and the inner
                    // loop ends once processed reaches the reply length.
                    totalBytes = reply;
                    // the first byte of the segment is skipped
                    processed = 1;
                        
                    while(processed < totalBytes) {
                        
                        // A loss block is FE FF FF FF, 16 further bytes, then a four-byte
                        // little-endian count of missing samples, 24 bytes in all. segment.get
                        // returns a signed byte, so 0xFE arrives as 0xFFFFFFFE and the XOR is zero
                        // only for that byte.
                        position = segment.position();
                        
                        // 0xFE 0xFF 0xFF 0xFF marks a block followed by the number of lost samples
                        if(((segment.get(position + 0) ^ 0xFFFFFFFE) == 0) &&
                            (((segment.get(position + 1) & 0xFF) == 0xFF) &&
                            ((segment.get(position + 2) & 0xFF) == 0xFF)  &&
                            ((segment.get(position + 3) & 0xFF) == 0xFF))) {
                             
                            segment.position(segment.position() + 4 + 16);
                            numOfLoss = segment.getInt();
                            
                            for(int sampleNo = 0; sampleNo < numOfLoss; sampleNo++) {
                                mRecordLine = new NMeasurementRecordLine();
                                mRecordLine.Values = new double[chcount];
                                
                                // Gap rows get IDs recordID, recordID + 1, and so on, but recordID
                                // itself is advanced only when the next real row arrives, by
                                // adding numOfLoss.
                                mRecordLine.ID = recordID + sampleNo;                                
                                for(int chno = 0;chno < chcount;chno++) {
                                    mRecordLine.Values[chno] = -9999.0;
                                    numOfRecordsRead ++;
                                }
                                
                                // When continuing, only rows later than the old stop time are
                                // written; with a new file every row is written.
                                if(!continueFromLastReading || pheader.StartTime + ((long)recordID * srateMilli) > continueTimeMilli) {
                                    fileOut.write(CSMDF.intToByteArray(mRecordLine.ID));
                                    for(int j = 0;j < chcount;j++) {
                                        fileOut.write(CSMDF.doubleToByteArray(mRecordLine.Values[j]));
                                    }
                                }
                            }
                            
                            previousMRecordLine = new NMeasurementRecordLine(mRecordLine.ID, mRecordLine.Values);
                            processed += 24;
                            continue;
                        }
                        
                        // Moves recordID past the gap rows written above; numOfLoss is then
                        // cleared so the next real row does not add it again.
                        recordID += numOfLoss;
                        numOfLoss = 0;                        
                        mRecordLine.ID = recordID;      
                         
                        // Each channel value is first tested for marker patterns, then decoded;
                        // mRecordLine is reused across real rows, so its Values array is
                        // overwritten channel by channel.
                        for(int j = 0;j < chcount;j++) {
                            position = segment.position();
                            
                            // special value 0xFA
                            if(dataTypes[j] == 0 && (segment.get(position + 1) & 0xFF) == 0xFF && (segment.get(position) ^ 0xFFFFFFFA) == 0) {
                                value = -8888.0;
                                processed += 2;
                                    
                                segment.position(position + 2);
                            }
                            else if(dataTypes[j] == 0 && (segment.get(position + 1) & 0xFF) == 0xFF && (segment.get(position) & 0xF0) == 0xF0) {
                                value = -9999.0;
                                processed += 2;
                                    
                                segment.position(position + 2);
                            }
                            // for FA
                            else if(((segment.get(position + 1) & 0xFF) == 0xFF) &&
                                    ((segment.get(position + 2) & 0xFF) == 0xFF) && 
                                    ((segment.get(position + 3) & 0xFF) == 0xFF) &&
                                    (segment.get(position) ^ 0xFFFFFFFA) == 0) {
                                value = -8888.0;
                                processed += 4;
                                
                                segment.position(position + 4);
                            }
                            else if(((segment.get(position + 1) & 0xFF) == 0xFF) &&
                                    ((segment.get(position + 2) & 0xFF) == 0xFF) && 
                                    ((segment.get(position + 3) & 0xFF) == 0xFF) &&
                                    (segment.get(position) & 0xF0 ) == 0xF0) {
                                value = -9999.0;
                                processed += 4;
                                
                                segment.position(position + 4);
                            }
                            else {                                
                                // Real values: old firmware decodes by unit type, newer firmware
                                // reads four bytes as an int for consumption units and as a float
                                // otherwise.
                                if(softwareVersion < FIRMWARE_VERSION_WHEN_DATA_STRUCTURE_CHANGE) {
                                    switch(dataTypes[j]) {
                                        case 0:
                                          // read short
                                          intValue = CommConst.getSignedShortValue(segment.get(), segment.get());
                                          // Short values are divided by their resolution divisor:
                                          // with a divisor of 100, a raw 1234 is stored as 12.34.
                                          value = (double)intValue / (double)resolutionDivids[j];
                                          processed += 2;                                          
                                          break;
                                        case 1:
                                          value = segment.getFloat();
                                          processed += 4;
                                          break;
                                        case 2:
                                          // read long
                                          intValue = segment.getInt();
                                          if(intValue >= 0)
                                            value = intValue;
                                          else
                                            value = 4294967294.0 + intValue;
                                          processed += 4;
                                          break;
                                        default:
                                          break;
                                      }
                                }
                                else {
                                    if(isLong[j]){
                                        intValue = segment.getInt();
                                        if(intValue >= 0)
                                            value = intValue;
                                        else
                                            value = 4294967294.0 + intValue;
                                    }else{
                                        value = segment.getFloat();
                                    }
                                    
                                    processed += 4;
                                }

                                chheader = chheaders.get(j);
                                // Min and Max skip the -9999 and -8888 markers; the first valid
                                // value of a channel sets both.
                                if(value != -9999.0 && value != -8888.0) {
                                    if(firstValidData[j]) {
                                        chheader.Max = value;
                                        chheader.Min = value;
                                        firstValidData[j] = false;
                                    }
                                    else {
                                        if(chheader.Max < value) 
                                            chheader.Max = value;
                                        if(chheader.Min > value)
                                            chheader.Min = value;
                                    }
                                }
                            }
                            
                            mRecordLine.Values[j] = value;  
                            numOfRecordsRead ++;
                        }
                        
                        // Gap filling: a channel reading -9999 takes the remembered value of the
                        // previous row when that is not -9999, and the remembered value then
                        // becomes -9999, so in a run of invalid values only the first is replaced.
                        // Valid values become the remembered value.
                        if(recordID > 0) {
                            previousMRecordLine.ID = recordID - 1;
                            for(int j = 0;j < chcount;j++) {
                                if(mRecordLine.Values[j] == -9999.0) {
                                    if(previousMRecordLine.Values[j] != -9999.0) {
                                        mRecordLine.Values[j] = previousMRecordLine.Values[j];
                                        previousMRecordLine.Values[j] = -9999.0;
                                    }
                                }
                                else
                                    previousMRecordLine.Values[j] = mRecordLine.Values[j];
                            }
                        }
                        else
                            previousMRecordLine = new NMeasurementRecordLine(mRecordLine.ID, mRecordLine.Values);
                        
                        // Row format on disk: CSMDF.intToByteArray of the ID, then
                        // CSMDF.doubleToByteArray of each channel value in channel order.
                        if(!continueFromLastReading || pheader.StartTime + ((long)recordID * srateMilli) > continueTimeMilli) {
                            fileOut.write(CSMDF.intToByteArray(mRecordLine.ID));
                            for(int j = 0;j < chcount;j++) {
                                fileOut.write(CSMDF.doubleToByteArray(mRecordLine.Values[j]));
                            }
                        }
                        
                        recordID ++;
                        // More rows than StoredNumberOfSample from a finished header marks the
                        // read incomplete but does not stop it.
                        if(++numOfDataLines > actualNumOfDataLines && !isOngoingProtocolHeader) {
                            readNotCompletedRight = true;
                        }
                        
                    }
                    
                    // segID wraps to 0 after 255, matching the one-byte running index sent with
                    // each request.
                    segID++;
                    if(segID > 0xFF)
                        segID = 0;
                }
                
                fileOut.close();
                logger.log(Level.INFO, "readSinglePHeader read numOfDataLines is " + numOfDataLines);
                logger.log(Level.INFO, "readSinglePHeader pSetting.StoredNumberOfSample is " + pSetting.StoredNumberOfSample);
                logger.log(Level.INFO, "readSinglePHeader actualNumOfDataLines is " + actualNumOfDataLines);
                logger.log(Level.INFO, "readSinglePHeader isOngoingProtocolHeader " + isOngoingProtocolHeader);
                        
                // Status 1 marks a header the logger is still writing and 2 a finished one; 3 was
                // only the value held while reading.
                if(isOngoingProtocolHeader)
                    pheader.Status = 1;
                else    
                    pheader.Status = 2;
                // With no row read, the count is forced to 1 so that StopTime below equals
                // StartTime.
                if(recordID > 0)
                    pheader.NumOfSamples = recordID;
                else if(recordID == 0)
                    pheader.NumOfSamples = 1;
                
                // Stop time is the time of the last sample: 100 samples at 1000 ms give StartTime
                // + 99000.
                pheader.StopTime = pheader.StartTime + ((long)(pheader.NumOfSamples - 1) * srateMilli);
                // The header and the channel headers, now carrying Min and Max, are handed to
                // CSMDF with the same record file the rows went into.
                db.updateProtocolHeader(pheader, recordFile);
                db.updateChannelHeaders(chheaders, recordFile);
                
                if(!readNotCompletedRight)
                    readCompleted = true;
            }

            return pheader;
        } catch(Exception e) {
            logger.log(Level.INFO, "CSComm/readSinglePHeader Exception: " + e.getMessage());   
            return null;
        }
    }


    /**
     * Reads the data of one protocol header from the logger and writes the samples that lie
     * within the selected time period into the record file.
     */
    public NProtocolHeader readSinglePHeaderByTimePeriod(Device dev, CSMDF db, int pheaderIndex, File existingFile, boolean toReplace, Calendar selectStartTime, Calendar selectEndTime) {
        // Reads one header but keeps only samples from selectStartTime on, appending them to a new
        // or given record file. stopID is the selected window's sample count; when the logger's
        // data starts before selectStartTime, insideCycleLossID counts the samples before it,
        // those rows are read but not written, and stopID grows by that count. For an ongoing
        // header selectStartTime may be moved forward. Returns the header with status 2, or null
        // on failure.
        short index = (short) pheaderIndex;
        File recordFile = null;
        ByteBuffer segment = ByteBuffer.allocate(512);
        long continueTimeMilli = 0L;
        double value = 0.0D;
        boolean readNotCompletedRight = false;
        CSCOMM_DEVICE_ID deviceID = new CSCOMM_DEVICE_ID();
        int actualNumOfDataLines = 0;
        byte[] response = new byte[512];
        boolean isOngoingProtocolHeader = false;
        int stopID = 99999999;
        int insideCycleLossID = 0;

        try {
            int reply = this.sendCommand(dev, "A".getBytes(), response);

            if (reply <= 0) {
                return null;
            }

            if (!deviceID.parseByteArray(response)) {
                return null;
            }

            float softwareVersion = (float) (deviceID.SoftwareVersion / 16 * 10 + deviceID.SoftwareVersion % 16) / 10.0F;

            CSCOMM_LOGGER_HEADER_SETTING pSetting = this.getLoggerProtocolHeaderSetting(dev, index);
            if (pSetting == null) return null;
            actualNumOfDataLines = pSetting.StoredNumberOfSample;

            NProtocolHeader pheader = this.convertProtocolSettingToProtocolHeader(pSetting, dev, index);
            if (pheader == null) {
                return null;
            } else {
                //number of samples within the selected time period
                stopID = (int) ((selectEndTime.getTimeInMillis() - selectStartTime.getTimeInMillis()) / (pheader.SampleRate * pheader.SampleRateFactor));

                pheader.Status = 3;
                pheader.DeviceID = deviceID.DeviceSerialNumber;
                // The header's StartTime is the selected start, not the logger's.
                pheader.StartTime = selectStartTime.getTimeInMillis();

                short chcount = (short) pSetting.ChannelNumRecorded;
                CSCOMM_LOGGER_CH_SETTING[] chSettings = this.readChannelSettingFromLogger(dev, index, pSetting);
                if (chSettings != null && chSettings.length != 0) {
                    boolean[] IsConsumption = new boolean[chcount];
                    int[] UnitDataTypes = new int[chcount];
                    short[] the10TimesResolutions = new short[chcount];
                    ArrayList<NChannelHeader> chheaders = new ArrayList<>();

                    NChannelHeader chheader;
                    for (int i = 0; i < chcount; ++i) {
                        chheader = this.convertChannelSettingToChannelHeader(chSettings[i], dev);
                        IsConsumption[i] = CommConst.IsConsumptionUnit(chSettings[i].UnitIndex);
                        // The literal 2.0F equals FIRMWARE_VERSION_WHEN_DATA_STRUCTURE_CHANGE.
                        if (softwareVersion < 2.0F) UnitDataTypes[i] = CommConst.UNIT_DATA_TYPE[chSettings[i].UnitIndex];
                        else UnitDataTypes[i] = 1;
                        the10TimesResolutions[i] = (short) CommConst.the10Times(chSettings[i].Resolution);
                        if (chheader.getUnitText() != null && chheader.getUnitText().length() == 0) {
                            chheader.setUnitText("  ");
                        }
                        chheaders.add(i, chheader);
                    }

                    // With existingFile the rows are appended to it directly; otherwise CSMDF
                    // creates and locates a new file.
                    if (existingFile == null) {
                        int ret = db.createRecordFile(dev.getName(), pheader, chheaders, toReplace);
                        if (ret != 0) {
                            return null;
                        }

                        recordFile = CSMDF.findRecordFile(pheader.Pref);
                        if (recordFile == null) {
                            return null;
                        }
                    } else {
                        recordFile = existingFile;
                    }

                    FileOutputStream fileOut = new FileOutputStream(recordFile, true);
                    int srateMilli = pheader.SampleRate * pheader.SampleRateFactor;

                    NMeasurementRecordLine mRecordLine = new NMeasurementRecordLine();
                    mRecordLine.Values = new double[chcount];

                    NMeasurementRecordLine previousMRecordLine = new NMeasurementRecordLine();
                    previousMRecordLine.Values = new double[chcount];

                    if (this.getCurrentLoggerProtocolHeaderIndex(dev) != index) {
                        isOngoingProtocolHeader = false;
                    } else {
                        isOngoingProtocolHeader = true;
                    }
                    this.getLoggerProtocolDataSegmentResetPointer(dev, index);
                    boolean insideCycleLossDada = false;
                    Timestamp firstActualStartTime = null;
                    Timestamp actualStartTime = this.getLoggerProtocolDataSegmentTimeStamp(dev, index);
                    if (actualStartTime == null) {
                        return null;
                    } else {
                        System.out.println("CSComm/readSinglePHeaderByTimePeriod actualStartTime=" + actualStartTime);
                        logger.log(Level.INFO, "CSComm/readSinglePHeaderByTimePeriod actualStartTime=" + actualStartTime);
                        firstActualStartTime = actualStartTime;
                        if (actualStartTime.getTime() < selectStartTime.getTimeInMillis()) {
                            // Samples between the logger's actual start and the selected start.
                            // Example: data from 10:00:00, selection from 10:00:30, 10000 ms per
                            // sample gives 3, and a 5-minute selection's stopID of 30 becomes 33.
                            insideCycleLossID = (int) ((selectStartTime.getTimeInMillis() - actualStartTime.getTime()) / srateMilli);
                            if (insideCycleLossID < 0) {
                                insideCycleLossID = 0;
                                insideCycleLossDada = false;
                            } else {
                                insideCycleLossDada = true;
                            }
                            // With no sample before the selection, rows are written from the first
                            // one and the plain stopID bound applies.
                            if (insideCycleLossID == 0) {
                                insideCycleLossDada = false;
                            }
                            stopID += insideCycleLossID;
                            System.out.println("CSComm/readSinglePHeaderByTimePeriod insideCycleLossID=" + insideCycleLossID);
                            logger.log(Level.INFO, "CSComm/readSinglePHeaderByTimePeriod insideCycleLossID=" + insideCycleLossID);
                            System.out.println("CSComm/readSinglePHeaderByTimePeriod stopID=" + stopID);
                            logger.log(Level.INFO, "CSComm/readSinglePHeaderByTimePeriod stopID=" + stopID);
                        }

                        boolean hasMoreData = true;
                        boolean bNormalEnd = true;
                        int segID = 0;
                        int numOfDataLines = 0;
                        int recordID = 0;
                        int numOfLoss = 0;
                        this.numOfRecordsRead = 0;
                        boolean[] firsttoCalculate = new boolean[chcount];
                        Arrays.fill(firsttoCalculate, true);
                        boolean lossdata = false;
                        long selectTimeMil;
                        // Only for an ongoing header whose data starts after the selected start is
                        // the caller's selectStartTime moved to the actual start; the caller sees
                        // the change.
                        if (isOngoingProtocolHeader && actualStartTime.getTime() > selectStartTime.getTimeInMillis()) {
                            selectStartTime.setTimeInMillis(actualStartTime.getTime());
                        }
                        // selectTimeMil is the cut-off compared with each row's time,
                        // actualStartTime + recordID * srateMilli.
                        selectTimeMil = selectStartTime.getTimeInMillis();

                        // bNormalEnd turns false once recordID passes stopID, which ends both the
                        // inner and the outer loop.
                        while (hasMoreData && !this.cancelLoggerReading && bNormalEnd) {
                            segment.clear();
                            // Fetching, the single retry and skipping the first byte follow
                            // readSinglePHeader.
                            reply = this.getLoggerProtocolDataSegment(dev, index, segment, (byte) segID);
                            if (reply == CSCOMM_DEVICE_MESSAGE.RC_LOG_NO_DATA) {
                                System.out.println("readSinglePHeaderByTimePeriod no data   " + reply);
                                logger.log(Level.INFO, "readSinglePHeaderByTimePeriod no data   " + reply);
                                hasMoreData = false;
                                break;
                            }

                            if (reply < 0) {
                                System.out.println("readSinglePHeaderByTimePeriod failed 1:   " + reply);
                                logger.log(Level.INFO, "readSinglePHeaderByTimePeriod failed 1:   " + reply);
                                reply = this.getLoggerProtocolDataSegment(dev, index, segment, (byte) segID);
                                if (reply < 0) {
                                    System.out.println("readSinglePHeaderByTimePeriod failed 2:   " + reply);
                                    logger.log(Level.INFO, "readSinglePHeaderByTimePeriod failed 2:   " + reply);
                                    hasMoreData = false;
                                    readNotCompletedRight = true;
                                    break;
                                }
                            }
                            segment.position(0);
                            //skip the first byte of the segment
                            segment.get();
                            int totalBytes = reply;
                            int processed = 1;

                            while (processed < totalBytes) {
                                int position = segment.position();
                                //marker 0xFE 0xFF 0xFF 0xFF, followed after 16 bytes by the number of lost samples
                                if ((segment.get(position + 0) ^ 0xFFFFFFFE) == 0 && (segment.get(position + 1) & 0xFF) == 0xFF
                                        && (segment.get(position + 2) & 0xFF) == 0xFF && (segment.get(position + 3) & 0xFF) == 0xFF) {
                                    segment.position(segment.position() + 4 + 16);
                                    numOfLoss = segment.getInt();
                                    for (int sampleNo = 0; sampleNo < numOfLoss; ++sampleNo) {
                                        // While rows before the selection are skipped the loop
                                        // stops when recordID exceeds stopID, otherwise when it
                                        // reaches stopID: with stopID 33 and 3 skipped rows, rows
                                        // 3 to 33 are written; with stopID 30 and none skipped,
                                        // rows 0 to 29.
                                        if (insideCycleLossDada) {//if record reading from masked area
                                            if (recordID > stopID) {
                                                bNormalEnd = false;
                                                break;
                                            }
                                        } else {
                                            if (recordID >= stopID) {
                                                bNormalEnd = false;
                                                break;
                                            }
                                        }
                                        mRecordLine = new NMeasurementRecordLine();
                                        mRecordLine.Values = new double[chcount];
                                        mRecordLine.ID = recordID;
                                        for (int chno = 0; chno < chcount; ++chno) {
                                            mRecordLine.Values[chno] = -9999.0D;
                                            ++this.numOfRecordsRead;
                                        }

                                        if (insideCycleLossDada) {
                                            if (actualStartTime.getTime() + ((long) recordID) * srateMilli >= selectTimeMil) {
                                                // Written IDs are shifted down by insideCycleLossID
                                                // + 1 relative to the logger's own numbering.
                                                mRecordLine.ID = recordID - insideCycleLossID - 1;
                                                fileOut.write(CSMDF.intToByteArray(mRecordLine.ID));
                                                for (int j = 0; j < chcount; ++j) {
                                                    fileOut.write(CSMDF.doubleToByteArray(mRecordLine.Values[j]));
                                                }
                                            }
                                        } else {
                                            fileOut.write(CSMDF.intToByteArray(mRecordLine.ID));
                                            for (int j = 0; j < chcount; ++j) {
                                                fileOut.write(CSMDF.doubleToByteArray(mRecordLine.Values[j]));
                                            }
                                        }
                                        lossdata = false;
                                        ++recordID;
                                        ++numOfDataLines;
                                    }
                                    previousMRecordLine = new NMeasurementRecordLine(mRecordLine.ID, mRecordLine.Values);
                                    processed += 24;
                                } else {
                                    numOfLoss = 0;
                                    if (insideCycleLossDada) {//if record reading from masked area
                                        if (recordID > stopID) {
                                            bNormalEnd = false;
                                            break;
                                        }
                                    } else {
                                        if (recordID >= stopID) {
                                            bNormalEnd = false;
                                            break;
                                        }
                                    }
                                    mRecordLine.ID = recordID;
                                    for (int j = 0; j < chcount; ++j) {
                                        position = segment.position();
                                        if (UnitDataTypes[j] == 0 && (segment.get(position + 1) & 0xFF) == 0xFF &&
                                                (segment.get(position) ^ 0xFFFFFFFA) == 0) {
                                            value = -8888.0D;
                                            processed += 2;
                                            segment.position(position + 2);
                                        } else if (UnitDataTypes[j] == 0 && (segment.get(position + 1) & 0xFF) == 0xFF &&
                                                (segment.get(position) & 0xF0) == 0xF0) {
                                            value = -9999.0D;
                                            processed += 2;
                                            segment.position(position + 2);
                                        } else if ((segment.get(position + 1) & 0xFF) == 0xFF &&
                                                (segment.get(position + 2) & 0xFF) == 0xFF && (segment.get(position + 3) & 0xFF) == 0xFF &&
                                                (segment.get(position) ^ 0xFFFFFFFA) == 0) {
                                            value = -8888.0D;
                                            processed += 4;
                                            segment.position(position + 4);
                                        } else if ((segment.get(position + 1) & 0xFF) == 0xFF &&
                                                (segment.get(position + 2) & 0xFF) == 0xFF && (segment.get(position + 3) & 0xFF) == 0xFF &&
                                                (segment.get(position) & 0xF0) == 0xF0) {
                                            value = -9999.0D;
                                            processed += 4;
                                            segment.position(position + 4);
                                        } else {
                                            if (softwareVersion < 2.0F) {
                                                switch (UnitDataTypes[j]) {
                                                    case 0:
                                                        int intValue = CommConst.getSignedShortValue(segment.get(), segment.get());
                                                        value = (double) intValue / (double) the10TimesResolutions[j];
                                                        processed += 2;
                                                        break;
                                                    case 1:
                                                        value = segment.getFloat();
                                                        processed += 4;
                                                        break;
                                                    case 2:
                                                        intValue = segment.getInt();
                                                        if (intValue >= 0) {
                                                            value = (double) intValue;
                                                        } else {
                                                            value = 4.294967294E09 + (double) intValue;
                                                        }
                                                        processed += 4;
                                                        break;
                                                }
                                            } else {
                                                if (IsConsumption[j]) {
                                                    int intValue = segment.getInt();
                                                    if (intValue >= 0) {
                                                        value = (double) intValue;
                                                    } else {
                                                        value = 4.294967294E09 + (double) intValue;
                                                    }
                                                } else {
                                                    value = segment.getFloat();
                                                }
                                                processed += 4;
                                            }
                                            chheader = chheaders.get(j);
                                            // While skipping, only rows at or after the selected
                                            // start feed Min and Max.
                                            if (insideCycleLossDada) {
                                                if (actualStartTime.getTime() + ((long) recordID) * srateMilli >= selectTimeMil &&
                                                        value != -9999.0D && value != -8888.0D) {
                                                    if (firsttoCalculate[j]) {
                                                        chheader.Max = value;
                                                        chheader.Min = value;
                                                        firsttoCalculate[j] = false;
                                                    } else {
                                                        if (chheader.Max < value) {
                                                            chheader.Max = value;
                                                        }
                                                        if (chheader.Min > value) {
                                                            chheader.Min = value;
                                                        }
                                                    }
                                                }
                                            } else {
                                                if (value != -9999.0D && value != -8888.0D) {
                                                    if (firsttoCalculate[j]) {
                                                        chheader.Max = value;
                                                        chheader.Min = value;
                                                        firsttoCalculate[j] = false;
                                                    } else {
                                                        if (chheader.Max < value) {
                                                            chheader.Max = value;
                                                        }
                                                        if (chheader.Min > value) {
                                                            chheader.Min = value;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        mRecordLine.Values[j] = value;
                                        ++this.numOfRecordsRead;
                                    }
                                    // Gap filling as in readSinglePHeader, applied to skipped rows
                                    // as well, so a value just before the selection can fill the
                                    // first kept row.
                                    if (recordID > 0) {
                                        previousMRecordLine.ID = recordID - 1;
                                        for (int j = 0; j < chcount; ++j) {
                                            if (mRecordLine.Values[j] == -9999.0D) {
                                                if (previousMRecordLine.Values[j] != -9999.0D) {
                                                    mRecordLine.Values[j] = previousMRecordLine.Values[j];
                                                    previousMRecordLine.Values[j] = -9999.0D;
                                                }
                                            } else {
                                                previousMRecordLine.Values[j] = mRecordLine.Values[j];
                                            }
                                        }
                                    } else {
                                        previousMRecordLine = new NMeasurementRecordLine(mRecordLine.ID, mRecordLine.Values);
                                    }
                                    if (insideCycleLossDada) {
                                        if (actualStartTime.getTime() + ((long) recordID) * srateMilli >= selectTimeMil) {
                                            mRecordLine.ID = recordID - insideCycleLossID - 1;
                                            fileOut.write(CSMDF.intToByteArray(mRecordLine.ID));
                                            for (int j = 0; j < chcount; ++j) {
                                                fileOut.write(CSMDF.doubleToByteArray(mRecordLine.Values[j]));
                                            }
                                        }
                                    } else {
                                        fileOut.write(CSMDF.intToByteArray(mRecordLine.ID));
                                        for (int j = 0; j < chcount; ++j) {
                                            fileOut.write(CSMDF.doubleToByteArray(mRecordLine.Values[j]));
                                        }
                                    }
                                    lossdata = false;
                                    ++recordID;
                                    ++numOfDataLines;
                                    if (numOfDataLines > actualNumOfDataLines && !isOngoingProtocolHeader) {
                                        readNotCompletedRight = true;
                                    }
                                }
                            }
                            ++segID;
                            if (segID > 255) segID = 0;
                        }  // end of while(hasMoreData && !this.cancelLoggerReading && bNormalEnd)
                        fileOut.close();
                        // This reader stores status 2 whether or not the header is ongoing.
                        pheader.Status = 2;
                        if (recordID > 0) {
                            // With skipping, the count is recordID minus insideCycleLossID + 1;
                            // otherwise it is recordID, and 1 when no row was read.
                            if (insideCycleLossDada) {
                                pheader.NumOfSamples = recordID - insideCycleLossID - 1;
                            } else {
                                if (lossdata) pheader.NumOfSamples = recordID - 1;
                                else pheader.NumOfSamples = recordID;
                            }
                        } else if (recordID == 0) {
                            pheader.NumOfSamples = 1;
                        }

                        // StartTime is set again from selectStartTime, which may have been moved
                        // forward above.
                        pheader.StartTime = selectStartTime.getTimeInMillis();
                        pheader.StopTime = pheader.StartTime + ((long) (pheader.NumOfSamples - 1)) * srateMilli;
                        db.updateProtocolHeader(pheader, recordFile);
                        db.updateChannelHeaders(chheaders, recordFile);
                        this.readCompleted = true;
                    }
                    return pheader;
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "CSComm/readSinglePHeaderByTimePeriod Exception: " + e.getMessage());
            return null;
        }
    }






    /**
     * Unlike readSinglePHeaderByTimePeriod, this first points the logger at the selected start
     * with setLoggerReadingTime, so recordID 0 is the first sample there and no early rows are
     * discarded. It moves selectStartTime to the logger's actual start when that is later, reads
     * rows 0 to stopID - 1, appends them to the record file and returns the header with status 2,
     * or null on failure.
     */
    public NProtocolHeader readSinglePHeaderByTimePeriodInNewFW(Device dev, CSMDF db, int pheaderIndex, File existingFile, boolean toReplace, Calendar selectStartTime, Calendar selectEndTime)
    {
        short index = (short) pheaderIndex;
        File recordFile = null;
        ByteBuffer segment = ByteBuffer.allocate(512);
        long continueTimeMilli = 0;
        double value = 0.0;
        boolean readNotCompletedRight = false;

        CSCOMM_DEVICE_ID deviceID = new CSCOMM_DEVICE_ID();
        byte[] response = new byte[512];
        boolean isOngoingProtocolHeader = false;

        int stopID = 99999999;
        int insideCycleLossID = 0;

        try {
            int reply = sendCommand(dev, "A".getBytes(), response);
            if (reply <= 0) {
                return null;
            }
            if (!deviceID.parseByteArray(response)) {
                return null;
            }

            float softwareVersion = (deviceID.SoftwareVersion / 16 * 10 + deviceID.SoftwareVersion % 16) / 10.0f;

            CSCOMM_LOGGER_HEADER_SETTING pSetting = getLoggerProtocolHeaderSetting(dev, index); //Get the protocol header
            if (pSetting == null) {
                return null;
            }

            int actualNumOfDataLines = pSetting.StoredNumberOfSample;
            NProtocolHeader pheader = convertProtocolSettingToProtocolHeader(pSetting, dev, index);
            if (pheader == null) {
                return null;
            }

            pheader.Status = 3;
            pheader.DeviceID = deviceID.DeviceSerialNumber;
            pheader.StartTime = selectStartTime.getTimeInMillis();

            short chcount = (short) pSetting.ChannelNumRecorded;

            CSCOMM_LOGGER_CH_SETTING[] chSettings = readChannelSettingFromLogger(dev, index, pSetting);//Get the channel settings
            if (chSettings == null || chSettings.length == 0) {
                return null;
            }
            // it will be converted to (double / resolution)
            boolean[] isLong = new boolean[chcount];
            int[] dataTypes = new int[chcount];
            short[] resolutionDivids = new short[chcount];

            ArrayList<NChannelHeader> chheaders = new ArrayList<>();
            for (int i = 0; i < chcount; i++) {
                NChannelHeader chheader = convertChannelSettingToChannelHeader(chSettings[i], dev); //Convert to channel header object

                isLong[i] = CommConst.IsConsumptionUnit(chSettings[i].UnitIndex); //Determine if long or short
                if (softwareVersion < 2) {
                    dataTypes[i] = CommConst.UNIT_DATA_TYPE[chSettings[i].UnitIndex];
                } else {
                    dataTypes[i] = 1;
                }
                resolutionDivids[i] = (short) CommConst.the10Times(chSettings[i].Resolution);//10 pow(resolution)
                if (chheader.getUnitText() != null && chheader.getUnitText().length() == 0) {
                    chheader.setUnitText("  ");
                }
                chheaders.add(i, chheader);
            }

            if (existingFile == null) {
                if (db.createRecordFile(dev.getName(), pheader, chheaders, toReplace) != 0) {
                    return null;
                }

                recordFile = CSMDF.findRecordFile(pheader.Pref);
                if (recordFile == null) {
                    return null;
                }
            }

            FileOutputStream fileOut = new FileOutputStream(recordFile, true);

            int srateMilli = pheader.SampleRate * pheader.SampleRateFactor;
            NMeasurementRecordLine mRecordLine = new NMeasurementRecordLine();
            mRecordLine.Values = new double[chcount];
            NMeasurementRecordLine previousMRecordLine = new NMeasurementRecordLine();
            previousMRecordLine.Values = new double[chcount];
            int segID = 0;
            int recordID = 0;
            int numOfDataLines = 0;
            int numOfLoss = 0;
            if (getCurrentLoggerProtocolHeaderIndex(dev) != index) {
                isOngoingProtocolHeader = false;
            } else {
                isOngoingProtocolHeader = true;
            }

            //get the actual head time stamp, to make sure all sample were saved
            //calc time from header time stamp
            getLoggerProtocolDataSegmentResetPointer(dev, index);

            Timestamp actualStartTime = getLoggerProtocolDataSegmentTimeStamp(dev, index); //Get time stamp of the data segment
            if (actualStartTime != null) {
                System.out.println("CSComm/readSinglePHeaderByTimePeriodInNewFW actualStartTime=" + actualStartTime);
                logger.log(Level.INFO, "CSComm/readSinglePHeaderByTimePeriodInNewFW actualStartTime=" + actualStartTime);
                // The caller's selectStartTime is moved forward when the logger's data begins
                // later, for any header, and stopID is derived from the adjusted window: 10:00 to
                // 11:00 at 60000 ms per sample gives 60 rows, IDs 0 to 59.
                if (actualStartTime.getTime() > selectStartTime.getTimeInMillis()) {
                    selectStartTime.setTimeInMillis(actualStartTime.getTime());
                }
                stopID = (int)((selectEndTime.getTimeInMillis() - selectStartTime.getTimeInMillis())/(pheader.SampleRate * pheader.SampleRateFactor));
            } else {
                return null;
            }
            boolean hasMoreData = true;
            boolean toContinue = true;
            numOfRecordsRead = 0;


            boolean[] firstValidData = new boolean[chcount];
            Arrays.fill(firstValidData, true);
            boolean lossdata = false;

            // setLoggerReadingTime requires an index of 1 or more; any non-zero result ends the
            // read with null before the segment loop.
            if (setLoggerReadingTime(dev, index, selectStartTime) != 0) {
                return null;
            }

            while (hasMoreData && !cancelLoggerReading && toContinue) {
                segment.clear();
                reply = getLoggerProtocolDataSegment(dev, index, segment, (byte) segID);
                if (reply == CSCOMM_DEVICE_MESSAGE.RC_LOG_NO_DATA) {
                    System.out.println("readSinglePHeaderByTimePeriodInNewFW no data   " + reply);
                    logger.log(Level.INFO, "readSinglePHeaderByTimePeriodInNewFW no data   " + reply);
                    hasMoreData = false;
                    break;
                }

                if (reply < 0) {
                    System.out.println("readSinglePHeaderByTimePeriodInNewFW failed 1:   " + reply);
                    logger.log(Level.INFO, "readSinglePHeaderByTimePeriodInNewFW failed 1:   " + reply);
                    reply = getLoggerProtocolDataSegment(dev, index, segment, (byte) segID);
                    if (reply < 0) {
                        System.out.println("readSinglePHeaderByTimePeriodInNewFW failed 2:   " + reply);
                        logger.log(Level.INFO, "readSinglePHeaderByTimePeriodInNewFW failed 2:   " + reply);
                        hasMoreData = false;
                        readNotCompletedRight = true;
                        break;
                    }
                }

                segment.position(0);
                segment.get(); // read loggerhead
                int totalBytes = reply;
                int processed = 1;
                while (processed < totalBytes) {
                    int position = segment.position();

                    // data loss marker: 0xFE 0xFF 0xFF 0xFF, 16 more bytes, then the number of lost samples
                    if ((segment.get(position + 0) ^ 0xFFFFFFFE) == 0 && (segment.get(position + 1) & 0xFF) == 0xFF && (segment.get(position + 2) & 0xFF) == 0xFF && (segment.get(position + 3) & 0xFF) == 0xFF) {
                        // Loss blocks are parsed as in readSinglePHeader, but here gap rows
                        // advance recordID and numOfDataLines one by one and stop at stopID like
                        // real rows.
                        segment.position(segment.position() + 4 + 16);
                        numOfLoss = segment.getInt();
                        for (int sampleNo = 0; sampleNo < numOfLoss; sampleNo++){
                            if (recordID >= stopID) {
                                toContinue = false;
                                break;
                            }
                            mRecordLine = new NMeasurementRecordLine();
                            mRecordLine.Values = new double[chcount];
                            mRecordLine.ID = recordID;
                            for (int chno = 0; chno < chcount; chno++) {
                                mRecordLine.Values[chno] = -9999.0;
                                numOfRecordsRead++;
                            }
                            fileOut.write(CSMDF.intToByteArray(mRecordLine.ID));
                            for (int j = 0; j < chcount; j++) {
                                fileOut.write(CSMDF.doubleToByteArray(mRecordLine.Values[j]));
                            }
                            lossdata = false;
                            recordID++;

                            numOfDataLines++;
                        }
                        previousMRecordLine = new NMeasurementRecordLine(mRecordLine.ID, mRecordLine.Values);
                        processed += 4 + 16 + 4;
                        continue;
                    }else {
                        numOfLoss = 0;
                    }

                    // The stop check runs before each real row, so rows 0 to stopID - 1 are
                    // written when the logger holds enough data.
                    if (recordID >= stopID) {
                        toContinue = false;
                        break;
                    }



                    mRecordLine.ID = recordID;

                    for (int j = 0; j < chcount; j++) {
                        position = segment.position();
                        if (dataTypes[j] == 0 && ((segment.get(position + 1) & 0xFF) == 0xFF) && (segment.get(position) ^ 0xFFFFFFFA) == 0) {
                            value = -8888;
                            processed += 2;
                            segment.position(position + 2);
                        } else if (dataTypes[j] == 0 && ((segment.get(position + 1) & 0xFF) == 0xFF) && (segment.get(position) & 0xF0) == 0xF0) {
                            value = -9999;
                            processed += 2;
                            segment.position(position + 2);
                        } else if (((segment.get(position + 1) & 0xFF) == 0xFF) && ((segment.get(position + 2) & 0xFF) == 0xFF) && ((segment.get(position + 3) & 0xFF) == 0xFF) && (segment.get(position) ^ 0xFFFFFFFA) == 0) {
                            value = -8888;
                            processed += 4;
                            segment.position(position + 4);
                        } else if (((segment.get(position + 1) & 0xFF) == 0xFF) && ((segment.get(position + 2) & 0xFF) == 0xFF) && ((segment.get(position + 3) & 0xFF) == 0xFF) && (segment.get(position) & 0xF0) == 0xF0) {
                            value = -9999;
                            processed += 4;
                            segment.position(position + 4);
                        } else {

                            if (softwareVersion < 2) {
                                switch (dataTypes[j]) {
                                    case 0:  // signed short
                                        int intValue = CommConst.getSignedShortValue(segment.get(), segment.get());

                                        value = (double) intValue / (double) resolutionDivids[j];
                                        processed += 2;
                                        break;
                                    case 1: // float
                                        value = segment.getFloat();

                                        processed += 4;
                                        break;
                                    case 2: // unsigned int
                                        intValue = segment.getInt();
                                        if (intValue >= 0) {
                                            value = intValue;
                                        } else {
                                            // Adds 2^32 to a negative int to read it as unsigned:
                                            // -1 becomes 4294967295.
                                            value = Integer.MAX_VALUE + (double) intValue - Integer.MIN_VALUE + 1;
                                        }
                                        processed += 4;
                                        break;

                                    default:
                                        break;
                                }
                            } else { //v2.0 or newer
                                if (isLong[j] == true) {
                                    int intValue = segment.getInt();
                                    if (intValue >= 0) {
                                        value = intValue;
                                    } else {
                                        value = Integer.MAX_VALUE + (double) intValue - Integer.MIN_VALUE + 1;
                                    }
                                } else {
                                    value = segment.getFloat();
                                }
                                processed += 4;
                            }
                            NChannelHeader chheader = chheaders.get(j);

                            if (value != -9999 && value != -8888) {
                                if (firstValidData[j]) {
                                    chheader.Max = value;
                                    chheader.Min = value;
                                    firstValidData[j] = false;
                                } else {
                                    if (chheader.Max < value) {
                                        chheader.Max = value;
                                    }
                                    if (chheader.Min > value) {
                                        chheader.Min = value;
                                    }
                                }
                            }
                        }
                        mRecordLine.Values[j] = value;
                        numOfRecordsRead++;
                    }

                    // Gap filling identical to readSinglePHeader.
                    if (recordID > 0) {
                        previousMRecordLine.ID = (recordID-1);
                        for (int j = 0; j < chcount; j++) {
                            if (mRecordLine.Values[j] == -9999) {
                                if (previousMRecordLine.Values[j] != -9999) {
                                    mRecordLine.Values[j] = previousMRecordLine.Values[j];
                                    previousMRecordLine.Values[j] = -9999;
                                }
                            } else {
                                previousMRecordLine.Values[j] = mRecordLine.Values[j];
                            }
                        }
                    }else{
                        previousMRecordLine = new NMeasurementRecordLine(mRecordLine.ID, mRecordLine.Values);
                    }
                    // Every row is written; this variant has no continuation filter.
                    fileOut.write(CSMDF.intToByteArray(mRecordLine.ID));
                    for (int j = 0; j < chcount; j++) {
                        fileOut.write(CSMDF.doubleToByteArray(mRecordLine.Values[j]));
                    }
                    lossdata = false;
                    recordID++;
                    numOfDataLines++;
                    if (numOfDataLines > actualNumOfDataLines && !isOngoingProtocolHeader) {
                        readNotCompletedRight = true;
                    }

                }//while processed

                segID++;
                if (segID > 255) {
                    segID = 0;
                }

            }
            fileOut.close();

            // Status 2 is stored even for an ongoing header.
            pheader.Status = 2;
            if (recordID == 0) {
                pheader.NumOfSamples = 1;
            } else if (recordID > 0) {
                pheader.NumOfSamples = recordID ;
            }

            // StartTime is the possibly adjusted selected start, and StopTime the time of the last
            // row.
            pheader.StartTime = selectStartTime.getTimeInMillis();
            pheader.StopTime = pheader.StartTime + (long) (pheader.NumOfSamples - 1) * srateMilli;

            db.updateProtocolHeader(pheader, recordFile);
            db.updateChannelHeaders(chheaders, recordFile);
            readCompleted = true;
            return pheader;
        } catch (Exception e) {
            logger.log(Level.INFO, "CSComm/readSinglePHeaderByTimePeriodInNewFW Exception: " + e.getMessage());
        }
        return null;
    }

	
	
	
		
	/**
	 * Reads one header from startTime to endTime into a new or continued record file, letting the
	 * logger begin at startTime through setLoggerReadingTime. startTime is first raised to the
	 * header's start if earlier, which changes the caller's Calendar. Rows are numbered from 0 at
	 * startTime, loss blocks are capped to the remaining window, and the loop ends after row
	 * stopID, so up to stopID + 1 rows are written. Status, sample count, stop time and
	 * readCompleted are set as in readSinglePHeader.
	 */
	private NProtocolHeader readLoggerBasedOnTime(Device dev, CSMDF db, int pheaderIndex, File existingFile, boolean toReplace, Calendar startTime, Calendar endTime) {
		short index = (short)pheaderIndex;
		
		ByteBuffer segment = ByteBuffer.allocate(512);
		
		long continueTimeMilli = 0;
		boolean continueFromLastReading = false;
		
		double value = 0;
		boolean readNotCompletedRight = false;
		
		CSCOMM_DEVICE_ID deviceID = new CSCOMM_DEVICE_ID();
		byte[] response = new byte[512];
		
		boolean isOngoingProtocolHeader = false;
		
		int stopID = 99999999;
				
		try {
			int reply = sendCommand(dev, "A".getBytes(), response);
			if (reply <= 0)
				return null;

			if (deviceID.parseByteArray(response)) {
				// Same BCD reading of the firmware version as readSinglePHeader.
				float softwareVersion = ((deviceID.SoftwareVersion / 16 * 10) + (deviceID.SoftwareVersion % 16)) / (float)10;
				
				CSCOMM_LOGGER_HEADER_SETTING pSetting = getLoggerProtocolHeaderSetting(dev, index);
				if (pSetting == null)
					return null;
				
				int actualNumOfDataLines = pSetting.StoredNumberOfSample;
				
				NProtocolHeader pheader = convertProtocolSettingToProtocolHeader(pSetting, dev, index);
				if (pheader == null)
					return null;	
				
				// pheader.StartTime is still the header's own start from
				// convertProtocolSettingToProtocolHeader here; it is replaced by startTime a few
				// lines below.
				if (startTime.getTimeInMillis() < pheader.StartTime)
					startTime.setTimeInMillis(pheader.StartTime);
				// Example: 10:00:00 to 10:10:00 at 60000 ms per sample gives stopID 10.
				stopID = (int)((endTime.getTimeInMillis()-startTime.getTimeInMillis()) / (pheader.SampleRate * pheader.SampleRateFactor));
				
				pheader.Status = 3;
				pheader.DeviceID = deviceID.DeviceSerialNumber;
				pheader.StartTime = startTime.getTimeInMillis();
				
				short chcount = (short)pSetting.ChannelNumRecorded;
				
				CSCOMM_LOGGER_CH_SETTING[] chSettings = readChannelSettingFromLogger(dev, index, pSetting); 
				if (chSettings == null || chSettings.length == 0)
					return null;
				boolean[] isLong = new boolean[chcount];
				int[] dataTypes = new int[chcount];
				short[] resolutionDivids = new short[chcount];
				
				ArrayList<NChannelHeader> chheaders = new ArrayList<NChannelHeader>();
				NChannelHeader chheader;
				for (int i=0; i<chcount; i++) {
					chheader = convertChannelSettingToChannelHeader(chSettings[i], dev);
					isLong[i] = CommConst.IsConsumptionUnit(chSettings[i].UnitIndex);
                    if (softwareVersion < FIRMWARE_VERSION_WHEN_DATA_STRUCTURE_CHANGE) {
                        dataTypes[i] = CommConst.UNIT_DATA_TYPE[chSettings[i].UnitIndex];
                    } else {
                        dataTypes[i] = 1;
                    }

                    resolutionDivids[i] = (short)CommConst.the10Times(chSettings[i].Resolution);
					
					if (chheader.getUnitText()!= null && chheader.getUnitText().length() == 0)
						chheader.setUnitText("  ");
					
					chheaders.add(i, chheader);
				}								
				
				File recordFile;
				if (existingFile != null) {
					NProtocolHeader existingPHeader = db.readProtocolHeader(existingFile);
					// The start-second check compares the existing file with startTime, since
					// pheader.StartTime has just been set to it.
					if (String.format("%08d", existingPHeader.DeviceID).compareTo(dev.getUUID()) != 0 || existingPHeader.StartTime / 1000 != pheader.StartTime / 1000 
							|| existingPHeader.NumOfChannels != pheader.NumOfChannels)
						return null;
					
					existingPHeader.StopTime = pheader.StopTime;
					existingPHeader.NumOfSamples += pheader.NumOfSamples;
					
					continueTimeMilli = existingPHeader.StopTime;
					pheader = existingPHeader;
					recordFile = existingFile;
					continueFromLastReading = true;
					
				} else {
					if (db.createRecordFile(dev.getName(), pheader, chheaders, toReplace) != 0) {
						return null;
					}
					recordFile = CSMDF.findRecordFile(pheader.Pref);
					if (recordFile == null)
						return null;
				}
				
				FileOutputStream fileOut = new FileOutputStream(recordFile, true);
				int srateMilli = pheader.SampleRate * pheader.SampleRateFactor;
				
				NMeasurementRecordLine mRecordLine = new NMeasurementRecordLine();
				mRecordLine.Values = new double[chcount];
				
				NMeasurementRecordLine previousMRecordLine = new NMeasurementRecordLine();
				previousMRecordLine.Values = new double[chcount];
				
				if (getCurrentLoggerProtocolHeaderIndex(dev) != index) 
					isOngoingProtocolHeader = false;
				else 
					isOngoingProtocolHeader = true;

				// Points the logger at startTime before any segment is fetched; a refusal closes
				// the file and returns null with nothing appended.
				reply = setLoggerReadingTime(dev, index, startTime);
				if (reply != 0) {
					fileOut.close();
					return null;
				}
				
				boolean hasMoreData = true;
				boolean toContinue = true;
				int segID = 0;
				
				int numOfDataLines = 0;
				int recordID = 0;
				int numOfLoss =0;
				
				boolean[] firstValidData = new boolean[chcount];
				Arrays.fill(firstValidData, true);
						
				while (hasMoreData && !cancelLoggerReading && toContinue) {
					segment.clear();
					reply = getLoggerProtocolDataSegment(dev, index, segment, (byte)segID);	
					if (reply == CSCOMM_DEVICE_MESSAGE.RC_LOG_NO_DATA) {
						System.out.println("no data   " + reply);
						hasMoreData = false;
						break;
					} else if (reply < 0) {
						System.out.println("failed 1:   " + reply);
						reply = getLoggerProtocolDataSegment(dev, index, segment, (byte)segID);
						if (reply < 0) {
							System.out.println("failed 2:   " + reply);
							hasMoreData = false;
							readNotCompletedRight = true;
							break;
						}					
					}

					segment.position(0);
					segment.get();		// index
					
					int totalBytes = reply;
					// reply is reused as the count of bytes consumed in this segment, starting at
					// 1 for the skipped byte.
					reply = 1; 
					while (reply < totalBytes) {
						int position = segment.position();
						if ((segment.get(position) ^ 0xfffffffe) == 0 && (segment.get(position + 1) & 255) == 255
		                    && (segment.get(position + 2) & 255) == 255 && (segment.get(position + 3) & 255) == 255) 
						{		
							// gap marker: skip the marker and 16 bytes, then read the number of lost samples
		                	
							segment.position(segment.position() + 4 + 16);

		                    numOfLoss = segment.getInt();
		                    // Gaps are cut to the rows left in the window: stopID 100 and recordID
		                    // 95 leave 6, so a block of 20 lost samples writes 6 rows; a negative
		                    // count is treated as 0.
		                    long remainingSamples = Math.max(0L, (long)stopID - recordID + 1);
		                    if (numOfLoss < 0)
		                    	numOfLoss = 0;
		                    else if (numOfLoss > remainingSamples)
		                    	numOfLoss = (int)remainingSamples;
							for (int sampleNo=0; sampleNo<numOfLoss; sampleNo++) {		// fill-in missed samples
								mRecordLine = new NMeasurementRecordLine();
								mRecordLine.Values = new double[chcount];
											
								mRecordLine.ID = recordID+sampleNo;

                                for (int chno = 0; chno < chcount; ++chno) {
                                    mRecordLine.Values[chno] = -9999.0D;
                                    ++this.numOfRecordsRead;
                                }

								
	  		                    // Same continuation filter as readSinglePHeader, measured from the
	  		                    // new StartTime.
	  		                    if (!continueFromLastReading || (pheader.StartTime+(long)recordID*srateMilli > continueTimeMilli)) {
	            					fileOut.write(CSMDF.intToByteArray(mRecordLine.ID));
	            					for (int j=0; j<chcount; j++) {
	            						fileOut.write(CSMDF.doubleToByteArray(mRecordLine.Values[j]));
	            					}
	  		                    }	
							}
							reply += 24;	
							previousMRecordLine = new NMeasurementRecordLine(mRecordLine.ID, mRecordLine.Values);
		                    continue;
		                }
						
						// As in readSinglePHeader, gap rows do not move recordID until the next
						// real row.
						recordID += numOfLoss;
						numOfLoss = 0;
						mRecordLine.ID = recordID;

                        for (int j = 0; j < chcount; ++j) {
                            position = segment.position();
                            if (dataTypes[j] == 0 && (segment.get(position + 1) & 255) == 255
                                    && (segment.get(position) ^ 0xfffffffa) == 0) {
                                value = -8888.0D;
                                reply += 2;
                                segment.position(position + 2);
                            } else if (dataTypes[j] == 0 && (segment.get(position + 1) & 255) == 255
                                    && (segment.get(position) & 240) == 240) {
                                value = -9999.0D;
                                reply += 2;
                                segment.position(position + 2);
                            } else if ((segment.get(position + 1) & 255) == 255 && (segment.get(position + 2) & 255) == 255
                                    && (segment.get(position + 3) & 255) == 255 && (segment.get(position) ^ 0xfffffffa) == 0) {
                                value = -8888.0D;
                                reply += 4;
                                segment.position(position + 4);
                            } else if ((segment.get(position + 1) & 255) == 255 && (segment.get(position + 2) & 255) == 255
                                    && (segment.get(position + 3) & 255) == 255 && (segment.get(position) & 240) == 240) {
                                value = -9999.0D;
                                reply += 4;
                                segment.position(position + 4);


                            } else {

                                if (softwareVersion < FIRMWARE_VERSION_WHEN_DATA_STRUCTURE_CHANGE) {       // ones before 2.0x

                                    switch (dataTypes[j]) {
                                        case (0): {
                                            int intValue = CommConst.getSignedShortValue(segment.get(), segment.get());
                                            value = (double) intValue / (double) resolutionDivids[j];
                                            reply += 2;
                                            break;
                                        }
                                        case (1): {
                                            value = segment.getFloat();
                                            reply += 4;
                                            break;
                                        }
                                        case (2): {
                                            int intValue = segment.getInt();
                                            if (intValue >= 0)
                                                value = intValue;
                                            else
                                                value = (double) 4294967294l + (double) intValue;
                                            reply += 4;
                                            break;
                                        }
                                    }
                                } else { // V2.0x or above

                                    if (isLong[j]) {        // consumption values as int
                                        int intValue = segment.getInt();
                                        if (intValue >= 0)
                                            value = intValue;
                                        else
                                            value = (double) 4294967294l + (double) intValue;
                                    } else {                // any other values are sent as IEEE754 standard float
                                        value = segment.getFloat();
                                    }
                                    reply += 4;
                                }

                                //  Channel "Statistics"
                                //  Max & Min values - skipping samples during gaps
                                NChannelHeader chheader2 = chheaders.get(j);
                                if (value != -9999.0D && value != -8888.0D) {
                                    if (firstValidData[j]) {
                                        chheader2.Max = value;
                                        chheader2.Min = value;
                                        firstValidData[j] = false;
                                    } else {
                                        if (chheader2.Max < value)
                                            chheader2.Max = value;
                                        if (chheader2.Min > value)
                                            chheader2.Min = value;
                                    }
                                }
                            }

                            mRecordLine.Values[j] = value;
                            ++this.numOfRecordsRead;		
                        }

                        if (recordID > 0) {
                            // a gap value takes over the previous valid value once
                            previousMRecordLine.ID = recordID-1;
                            for (int j = 0; j < chcount; j++) {
                                if (mRecordLine.Values[j] == -9999.0) {
                                    if (previousMRecordLine.Values[j] != -9999.0) {
                                        mRecordLine.Values[j] = previousMRecordLine.Values[j];
                                        previousMRecordLine.Values[j] = -9999.0;
                                    }
                                } else
                                    previousMRecordLine.Values[j] = mRecordLine.Values[j];
                            }
                        } else 
                            previousMRecordLine = new NMeasurementRecordLine(mRecordLine.ID, mRecordLine.Values);

						// append the record line to the record file
                        if (!continueFromLastReading || (pheader.StartTime+(long)recordID*srateMilli > continueTimeMilli)) {
	    					fileOut.write(CSMDF.intToByteArray(mRecordLine.ID));
	    					for (int j=0; j<chcount; j++) {
	    						fileOut.write(CSMDF.doubleToByteArray(mRecordLine.Values[j]));
	    					}
                        }		
			                
						recordID++;
						numOfDataLines++;		
						
						// Checked after each written row: with stopID 10, rows 0 to 10 are
						// written, eleven in all.
						if (recordID > stopID) {
							toContinue = false;
							break;
						}
						
						if (numOfDataLines > actualNumOfDataLines && !isOngoingProtocolHeader) 
							readNotCompletedRight = true;
					}
					segID++;
					if (segID>255) 
						segID = 0;	
				}

				fileOut.close();
				
				// Unlike the two time-window readers above, this one stores status 1 for an
				// ongoing header.
				if (isOngoingProtocolHeader)
					pheader.Status = 1;
				else
					pheader.Status = 2;
				
				if (recordID==0) {
					pheader.NumOfSamples = 1;
				} else if (recordID>0) {
					pheader.NumOfSamples = recordID;
				}	
				
				pheader.StopTime = pheader.StartTime + (long)(pheader.NumOfSamples-1)*srateMilli;
				db.updateProtocolHeader(pheader, recordFile);
				db.updateChannelHeaders(chheaders, recordFile);
				
				if (!readNotCompletedRight)
					readCompleted = true;
				return pheader;
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/readSinglePHeader Exception: " + e.getMessage());
		}
		return null;

	}
	
	/**
	 * Fetches one channel setting per recorded channel, walking the enabled logger channels in
	 * ascending order; a missing setting or an exception returns null.
	 */
	public CSCOMM_LOGGER_CH_SETTING[] readChannelSettingFromLogger(Device dev, short pheaderIndex, CSCOMM_LOGGER_HEADER_SETTING pSetting) {
		try {
			short chcount = (short)pSetting.ChannelNumRecorded;
			
			int loggerChannelNo = 0;
			CSCOMM_LOGGER_CH_SETTING[] chSettings = new CSCOMM_LOGGER_CH_SETTING[chcount];
			for (int i=0; i<chcount; i++) {
			    // Each search starts at the previously returned 1-based number, which as a 0-based
			    // bit index is the following channel; the first search starts at bit 0.
			    loggerChannelNo = findNextLoggerChannelNumber(pSetting.ChannelSetting, loggerChannelNo);
	
				chSettings[i] = getLoggerProtocolChannelSetting(dev, pheaderIndex, loggerChannelNo);
				if (chSettings[i] == null)
					return null;
			}
			return chSettings;
			
		} catch (Exception e) {		
			logger.log(Level.INFO, "CSComm/readChannelSettingFromLogger Exception: " + e.getMessage());
		}
		return null;	
	}

	/**
	 * Returns the 1-based number of the first channel at or after bit loggerChannelNo whose set
	 * bit (i) and enable bit (16 + i) are both on, the layout of LOG_CH1_SET and LOG_CH1_ENABLE.
	 * Example: ChannelSetting 0x00050005 gives 1 from a start of 0, then 3 from a start of 1. If
	 * nothing qualifies, the start value comes back unchanged.
	 */
	private int findNextLoggerChannelNumber(int channelSetting, int loggerChannelNo) {
	    for (int i=loggerChannelNo; i<16; i++) {	// maximum channel no: 16
	    	int channelSet = 1<<i;
	    	int channelEnabled = (1<<16)<<i;
	    	if ((channelSetting & (channelSet+channelEnabled)) == (channelSet+channelEnabled))
	    		return i+1;
	    }
	    return loggerChannelNo;
	}

	/**
	 * Builds a header from the logger's header setting: start and end times through convertTime,
	 * sample rate, channel and sample counts and one device. With a non-null dev it also fetches
	 * the description, which carries the serial's last four digits. Returns null on an exception.
	 */
	public NProtocolHeader convertProtocolSettingToProtocolHeader(CSCOMM_LOGGER_HEADER_SETTING pSetting, Device dev, short pheaderIndex) {
		NProtocolHeader pheader = new NProtocolHeader();
		try {
			pheader.StartTime = CSCOMM_LOGGER_HEADER_SETTING.convertTime(pSetting.StartTime).getTime();
			pheader.StopTime = CSCOMM_LOGGER_HEADER_SETTING.convertTime(pSetting.EndTime).getTime();
			pheader.SampleRate = pSetting.SampleRate;
			pheader.NumOfChannels = pSetting.ChannelNumRecorded;
			pheader.NumOfSamples = pSetting.StoredNumberOfSample;
			pheader.NumOfDevices = 1;		
			if (dev != null)
				pheader.setDescription(CommConst.ValidateString(getLoggerProtocolDescription(dev, pheaderIndex)));
			return pheader;
			
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/convertProtocolSettingToProtocolHeader Exception: " + e.getMessage());
		}
		return null;
	}
	
	/**
	 * Copies description, channel number, resolution and unit into a channel header; unit 0 takes
	 * the custom unit text up to its first zero byte, other units the predefined text. DeviceID is
	 * the UUID parsed as an integer. On an exception the partly filled header is still returned,
	 * never null.
	 */
	public NChannelHeader convertChannelSettingToChannelHeader(CSCOMM_LOGGER_CH_SETTING chSetting, Device dev) {
		NChannelHeader chheader = new NChannelHeader();
		try {
			chheader.setDescription(CommConst.ValidateString(CommConst.byteArrayToString(chSetting.ChDescription)));
			chheader.ChannelNumber = chSetting.Channels;
			chheader.Resolution = chSetting.Resolution;
			chheader.Unit = chSetting.UnitIndex;
			if (chheader.Unit == 0)
				chheader.setUnitText(CommConst.byteArrayToStringStopAt0(chSetting.CustomUnit));
			else 
				chheader.setUnitText(CommConst.getPreDefinedUnit(chheader.Unit));
			
			if (dev != null)
				chheader.DeviceID = Integer.valueOf(dev.getUUID());
			
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO, "CSComm/convertChannelSettingToChannelHeader Exception: " + e.getMessage());
		}
		return chheader;
	}
	
	/**
	 * The file commands use the 'S', 'F' group; subcommand 1 returns the number of files in one
	 * byte.
	 */
	public int file_GetNumOfFile(Device dev) {
		int commandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
			
		try {
			command[0] = (byte)'S';
			command[1] = (byte)'F';
			command[2] = 1;
			
			int reply = sendCommand(dev, command, response);
			if (reply <= 0)
				return reply;
			
			return CommConst.byteToInt(response[0]);		// up to 255
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/file_GetNumOfFile Exception: " + e.getMessage());
		}
		return -255;
	}
	
	public int file_Create(Device dev, int fileSize, String fileName) {
		// 28-byte frame: 'S', 'F', 2, four size bytes, the name bytes from
		// CommConst.stringToByteArray(fileName, 20) starting at offset 7, and a final zero.
		// Returns the new file's index from the first payload byte, 0 to 255.
		int commandSize = 28;
		int pureCommandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			byte[] sizeBytes = CommConst.intToByteArray(fileSize);
			byte[] nameBytes = CommConst.stringToByteArray(fileName, 20);
			
			command[0] = (byte)'S';
			command[1] = (byte)'F';
			command[2] = 2;
			
			for (int i=0; i<sizeBytes.length; i++)
				command[pureCommandSize+i] = sizeBytes[i];
			for (int i=0; i<nameBytes.length; i++)
				command[pureCommandSize+4+i] = nameBytes[i];
			command[commandSize-1] = 0;
			
			int reply = sendCommand(dev, command, response);
			if (reply <= 0)
				return reply;
			
			return CommConst.byteToInt(response[0]);	// file index
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/file_Create Exception: " + e.getMessage());
		}
		return -255;
	}
	
	public int file_Open(Device dev, int fileIndex) {
		// Returns the file's size from four payload bytes via fourBytesToInt; readFileFromDevice
		// allocates its buffer from this value.
		int commandSize = 7;
		int pureCommandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			byte[] indexBytes = CommConst.intToByteArray(fileIndex);
			
			command[0] = (byte)'S';
			command[1] = (byte)'F';
			command[2] = 3;
			for (int i=0; i<indexBytes.length; i++)
				command[pureCommandSize+i] = indexBytes[i];

			
			int reply = sendCommand(dev, command, response);
			if (reply <= 0)
				return reply;
			
			return CommConst.fourBytesToInt(response[0], response[1], response[2], response[3]);
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/file_Open Exception: " + e.getMessage());
		}
		return -255;
	}
	
	public int file_Close(Device dev, int fileIndex) {
		// Closing passes a timeout of 1000 to the transport.
		int commandSize = 7;
		int pureCommandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			byte[] indexBytes = CommConst.intToByteArray(fileIndex);
			
			command[0] = (byte)'S';
			command[1] = (byte)'F';
			command[2] = 4;
			for (int i=0; i<indexBytes.length; i++)
				command[pureCommandSize+i] = indexBytes[i];

			
			int reply = sendCommand(dev, command, response, 1000);  // response timeout of a second
			return reply;	
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/file_Close Exception: " + e.getMessage());
		}
		return -255;
	}



	/****************************************
	 * File commands
	 ****************************************/
	// read file segment command
	public int file_ReadFileSegment(Device dev, byte runningIndex, int fileIndex, ByteBuffer segment) {

		// 8-byte request: 'S', 'F', 5, running index, four file-index bytes. The device echoes the
		// running index as the first payload byte, and a mismatch returns
		// COMM_INCORRECT_RUNNING_INDEX (-43). On a match the data after that byte goes into
		// segment, little-endian and rewound, and its length n - 1 is returned.
		int commandSize = 3 + 1 + 4;

		int i = 0;
		int n;

		byte[] response = new byte[COMM_DEFAULT_CACHE_SIZE];
		byte[] command = new byte[commandSize];

		try {
			byte[] b_fileIndex = CommConst.intToByteArray(fileIndex);

			// COMMAND HEADER
			command[i++] = (byte) 'S';
			command[i++] = (byte) 'F';

			// COMMAND BODY
			command[i++] = 0x05;

			// COMMAND TAIL
			command[i++] = runningIndex;
			// fileIndex
			for (int j = 0; j < b_fileIndex.length; j++)
				command[i + j] = b_fileIndex[j];
			i += b_fileIndex.length;

			n = sendCommand(dev, command, response);

			if (n > 0) {
				// check returning runningIndex
				if (response[0] != runningIndex) {
					n = COMM_INCORRECT_RUNNING_INDEX;
				} else {

					segment.rewind();
					segment.order(ByteOrder.LITTLE_ENDIAN);
					// segment needs room for n - 1 bytes; an overflow is caught and reported as
					// COMM_FAIL.
					segment.put(response, 1, n - 1);
					segment.rewind();

					n = n - 1;
				}
			}

		} catch (Exception Ex) {
			logger.log(Level.INFO, "CSComm/file_ReadFileSegment Exception: " + Ex.getMessage());
			n = COMM_FAIL;
		}

		return n;
	}

	// write file segment command
	public int file_WriteFileSegment(Device dev, byte runningIndex, int fileIndex, byte[] segment, int startByte, int length) {

		int i;
		int n;
		int len;

		// Sends length bytes from startByte, or everything left when length is not positive or
		// reaches past the end: 1000 bytes with startByte 960 and length 240 give len 40. Returns
		// 0 when the device echoes the running index, -43 when it does not, or the non-positive
		// sendCommand code.
		if ((length > 0) && (length < (segment.length - startByte)))
			len = length;
		else
			len = segment.length - startByte;

		int commandSize = 3 + 1 + 4 + len;

		byte[] response = new byte[COMM_DEFAULT_CACHE_SIZE];
		byte[] command = new byte[commandSize];

		try {
			byte[] b_fileIndex = CommConst.intToByteArray(fileIndex);

			i = 0;
			// COMMAND HEADER
			command[i++] = (byte) 'S';
			command[i++] = (byte) 'F';

			// COMMAND BODY
			command[i++] = 0x06;

			// COMMAND TAIL
			command[i++] = runningIndex;

			// fileIndex
			for (int j = 0; j < b_fileIndex.length; j++)
				command[i + j] = b_fileIndex[j];

			i += b_fileIndex.length;

			// file segment
			for (int j = 0; j < len; j++)
				command[i + j] = segment[j + startByte];

			i += len;

			n = sendCommand(dev, command, response);

			if (n > 0) {
				// check returning runningIndex
				if (response[0] != runningIndex) {
					n = COMM_INCORRECT_RUNNING_INDEX;
				} else {
					n = 0;
				}
			}

		} catch (Exception Ex) {
			logger.log(Level.INFO, "CSComm/file_WriteFileSegment Exception: " + Ex.getMessage());
			n = COMM_FAIL;
		}

		return n;
	}

	// delete file command
	public int file_Delete(Device dev, int fileIndex) {

		// Deletes by file index; the result is sendCommand's code.
		int commandSize = 3 + 4;

		int i = 0;
		int n;

		byte[] response = new byte[COMM_DEFAULT_CACHE_SIZE];
		byte[] command = new byte[commandSize];

		try {
			byte[] b_fileIndex = CommConst.intToByteArray(fileIndex);

			// COMMAND HEADER
			command[i++] = (byte) 'S';
			command[i++] = (byte) 'F';

			// COMMAND BODY
			command[i++] = 0x07;

			// fileIndex
			for (int j = 0; j < b_fileIndex.length; j++)
				command[i + j] = b_fileIndex[j];
			i += b_fileIndex.length;

			n = sendCommand(dev, command, response);

		} catch (Exception Ex) {
			logger.log(Level.INFO, "CSComm/file_Delete Exception: " + Ex.getMessage());
			n = COMM_FAIL;
		}

		return n;
	}

	// GetFileName command
	public String file_GetFileName(Device dev, int fileIndex) {

		// Reads up to 20 name characters, stopping at the first zero; each byte is cast directly
		// to char.
		int commandSize = 3 + 4;

		int i = 0;
		int n;

		byte[] response = new byte[COMM_DEFAULT_CACHE_SIZE];
		byte[] command = new byte[commandSize];

		try {
			byte[] b_fileIndex = CommConst.intToByteArray(fileIndex);
			String fn = "";
			// COMMAND HEADER
			command[i++] = (byte) 'S';
			command[i++] = (byte) 'F';

			// COMMAND BODY
			command[i++] = 0x08;

			// fileIndex
			for (int j = 0; j < b_fileIndex.length; j++)
				command[i + j] = b_fileIndex[j];
			i += b_fileIndex.length;

			n = sendCommand(dev, command, response);

			if (n <= 0)
				return null;

			// n > 0
			for (int j = 0; j < 20 && response[j] != 0; j++)
				fn = fn + (char) response[j];

			return fn;
		} catch (Exception Ex) {
			logger.log(Level.INFO, "CSComm/file_GetFileName Exception: " + Ex.getMessage());
			return null;
		}
	}

	// get file system free size command
	public int file_GetFileSystemFreeSize(Device dev) {

		// Returns the free size from four payload bytes, or the non-positive sendCommand code.
		int commandSize = 3;

		int i = 0;
		int n;

		byte[] response = new byte[COMM_DEFAULT_CACHE_SIZE];
		byte[] command = new byte[commandSize];

		try {
			// COMMAND HEADER
			command[i++] = (byte) 'S';
			command[i++] = (byte) 'F';

			// COMMAND BODY
			command[i++] = 0x09;

			n = sendCommand(dev, command, response);

			if (n > 0) {
				// result information
				int fileSize = CommConst.fourBytesToInt(response[0], response[1], response[2], response[3]);
				return fileSize;
			}

			return n;

		} catch (Exception Ex) {
			logger.log(Level.INFO, "CSComm/file_GetFileSystemFreeSize Exception: " + Ex.getMessage());
			return COMM_FAIL;
		}
	}

	// format file system command
	public int file_FormatFileSystem(Device dev) {

		// Subcommand 0x0a with no arguments; the result is sendCommand's code.
		int commandSize = 3;

		int i = 0;
		int n;

		byte[] response = new byte[COMM_DEFAULT_CACHE_SIZE];
		byte[] command = new byte[commandSize];

		try {
			// COMMAND HEADER
			command[i++] = (byte) 'S';
			command[i++] = (byte) 'F';

			// COMMAND BODY
			command[i++] = 0x0a;

			n = sendCommand(dev, command, response);

		} catch (Exception Ex) {
			logger.log(Level.INFO, "CSComm/file_FormatFileSystem Exception: " + Ex.getMessage());
			n = COMM_FAIL;
		}

		return n;
	}

	/**
	 * Uses the subclass's default file index.
	 */
	public int writeFileToDevice(Device dev, String fileName, byte[] fileContent) {
		return writeFileToDevice(dev, getDefaultFileIndex(), fileName, fileContent);
	}

	/**
	 * Upper limit on the bytes writeFileToDevice sends, and the size it asks file_Create for.
	 */
	public abstract int getMaximumFileSize();

	public abstract int getDefaultFileIndex();

	/**
	 * Creates a file of the maximum size, writes the content in 240-byte segments
	 * (COMM_FILE_SEGMENT_LENGTH) with a running index from 0, then closes the file and returns
	 * file_Close's code. Content beyond getMaximumFileSize() is not written. Example: 1000 bytes
	 * go out as segments starting at 0, 240, 480, 720 and 960, the last of 40 bytes, with running
	 * indexes 0 to 4.
	 */
	public int writeFileToDevice(Device dev, int fileIndex, String fileName, byte[] fileContent) {
		try {
			int n = 0, // number of byte returned
			j; // counter

			int fSize = fileContent.length;
			if (fSize > getMaximumFileSize()) { // write only up to the maximum file size
				fSize = getMaximumFileSize();
			}

			int rt = COMM_OK;
			rt = file_Create(dev, getMaximumFileSize(), fileName);

			if (rt < COMM_OK) {
				return rt;
			}
			fileIndex = rt;
			if (rt < COMM_OK) {
				return rt;
			}

			j = 0;
			// runningIndex is a byte: after 127 it wraps to -128, and the same wrapped value is
			// compared with the device's echo. RETRY is 1, so each segment gets a single attempt
			// and the first non-zero result is returned.
			byte runningIndex = 0;
			final int RETRY = 1;

			while (j < fSize) {
				// write file content to device
				for (int k = 0; k < RETRY; k++) {
					n = file_WriteFileSegment(dev, runningIndex, fileIndex, fileContent, j, COMM_FILE_SEGMENT_LENGTH);

					// if success, exit the for loop
					if (n == 0)
						break;
				}

				// after retry still return error => abort
				if (n != 0) {
					return n;
				}

				// calculate next segment start
				j = j + COMM_FILE_SEGMENT_LENGTH;

				// increase running index by 1
				runningIndex++;
			}

			// close file
			n = file_Close(dev, fileIndex);

			return n;
		} catch (Exception Ex) {
			logger.log(Level.INFO, "CSComm/writeFileToDevice Exception: " + Ex.getMessage());
			return COMM_FAIL;
		}
	}

	// read file from device and return ByteBuffer
	public ByteBuffer readFileFromDevice(Device dev, int fileIndex) {
		// Opens the file to learn its size, reads segments with a running index from 0 until that
		// many bytes have been requested, closes it and returns the content. The buffer comes back
		// with its position after the last byte, not flipped, and the close result is not checked.
		// A failed segment returns null; so does a device sending more bytes than announced,
		// because put overflows.
		try {
			ByteBuffer fileContent;
			ByteBuffer segment;

			int n = 0, // number of byte returned
			j; // counter

			// open file
			n = file_Open(dev, fileIndex);
			if (n < 0)
				return null;

			int fSize = n;

			fileContent = ByteBuffer.allocate(fSize);

			j = 0;
			byte runningIndex = 0;

			final int RETRY = 1;

			// The 240-byte segment buffer bounds each read: a reply with more than 240 data bytes
			// fails inside file_ReadFileSegment with COMM_FAIL.
			segment = ByteBuffer.allocate(COMM_FILE_SEGMENT_LENGTH);

			while (j < fSize) {
				// read a segment
				for (int k = 0; k < RETRY; k++) {
					n = file_ReadFileSegment(dev, runningIndex, fileIndex, segment);

					// if success, break to move to next segment
					if (n >= 0)
						break;
				}

				// after retry still return error => abort
				if (n < 0) {
					return null;
				}

				// add to file content
				fileContent.put(segment.array(), 0, n);

				// calculate next segment start
				j = j + COMM_FILE_SEGMENT_LENGTH;

				// increase running index by 1
				runningIndex++;
			}

			// close file
			n = file_Close(dev, fileIndex);

			return fileContent;
		} catch (Exception Ex) {
			logger.log(Level.INFO, "CSComm/readFileFromDevice Exception: " + Ex.getMessage());
			return null;
		}
	}

	// ---======== DB Function ========---

	// read logged data by time period
	public ArrayList<NMeasurementRecordLine> readLoggedDataByTimePeriod(Device dev, CSMDF csDatabase, int pheaderIndex,
			Calendar beginTime, Calendar endTime, NProtocolHeader csdPHeader, int oneTimeIDs, int devLoggerChannelCount) {
		// Reads the time window into memory rather than a file, through the private overload with
		// no existing file; returns the rows, possibly empty, or null.
		try {
			return readLoggedDataByTimePeriod(dev, csDatabase, pheaderIndex, null, true, beginTime, endTime, csdPHeader,
					oneTimeIDs, devLoggerChannelCount);

		} catch (Exception Ex) {
			Ex.printStackTrace();

			logger.log(Level.INFO, "CSComm/readLoggedDataByTimePeriod Exception: " + Ex.getMessage());
			return null;
		}

	}

	/**
	 * Base version returns the fixed figure 1400.
	 */
	public int getRecordsReadPerSecond() {
		return 1400;
	}

	public Object			sendCommandLock					= new Object();

	// *****************************************
	// * CONST FIELD
	// *****************************************

	public static final String	COMMAND_RETRIEVE_DEVICE_INFORMATION	= "A";
	/**
	 * Letters of the single-letter commands sent by getDeviceInformation, setDeviceAddress,
	 * getChannelCount, retrieveMeasurementValueASCII, setSerialNumber and setDisplayDigitNumber.
	 */
	public static final String	COMMAND_SET_DEVICE_ADDRESS			= "B";
	public static final String	COMMAND_RETRIEVE_CHANNEL_COUNT		= "C";
	public static final String	COMMAND_RETRIEVE_MEASUREMENT_VALUE	= "D";
	public static final String	COMMAND_SET_SERIAL_NUMBER			= "E";
	public static final String	COMMAND_SET_DIGIT_NUMBER			= "F";

	/**
	 * Status bytes parsePacket tests at index 2 of every response.
	 */
	public static final byte	COMM_SUCCESSFUL_CHARATER			= (byte) '>';
	public static final byte	COMM_CHECKSUM_ERROR_BYTE			= (byte) 0x01;
	public static final byte	COMM_INVALIED_COMMAND_BYTE			= (byte) '?';

	/**
	 * setDeviceAddress sends to this address through a copy of the device.
	 */
	public static final String	BROADCAST_ADDRESS					= "0";

	/**
	 * Frame sizes as packPacket and sendCommand use them: address and length before the data,
	 * checksum and trailing zero after it.
	 */
	public static final int		COMM_HEADER_LENGTH					= 2;
	public static final int		COMM_TAIL_LENGTH					= 2;
	public static final int		COMM_ADDRESS_BYTE_POSITION			= 0;
	public static final int		COMM_LENGTH_BYTE_POSITION			= 1;
	public static final int		COMM_DEVICE_FILENAME_LENGTH			= 20;
	/**
	 * Segment size used by writeFileToDevice and readFileFromDevice.
	 */
	public static final int		COMM_FILE_SEGMENT_LENGTH			= 240;

	/**
	 * Response buffer size of the file commands; the other commands allocate 512 as a literal.
	 */
	public static final int		COMM_DEFAULT_CACHE_SIZE				= 512;

	public static final int		DEVICE_INFOMRATION_PACKET_LENGTH	= 13;

	public static final float	DEFAULT_MEASUREMENT_VALUE			= 0F;

	/**
	 * Index value for getProgress.
	 */
	public static final byte	COMM_GET_PROGRESS_INDEX_DELETE_LOGGER	= (byte) 0x01;

	/**
	 * Device type bytes that getSensorDeviceSetting switches on; FA300, VA300 and DS300_ANALOG are
	 * the ones with settings structs there.
	 */
	public static final byte	COMM_DEVICE_ID_DISPLAY_TG			= 0x01;
	public static final byte	COMM_DEVICE_ID_FA300				= 0x02;
	public static final byte	COMM_DEVICE_ID_VA300				= 0x03;
	public static final byte	COMM_DEVICE_ID_DS300				= 0x04;
	public static final byte	COMM_DEVICE_ID_DS300_ANALOG			= 0x05;

	public static final short	DEVICE_TYPE_DISPLAY_TG				= 1;
	public static final short	DEVICE_TYPE_FA300					= 2;
	public static final short	DEVICE_TYPE_VA300					= 3;
	public static final short	DEVICE_TYPE_DS300_LOGGER			= 4;
	public static final short	DEVICE_TYPE_DS300_NON_LOGGER		= 5;
	public static final short	DEVICE_TYPE_DS300_PORTABLE			= 6;

	/**
	 * Index values for setActionBlocking.
	 */
	public static final int		ACTION_BLOCK_INDEX_LOGGER			= 1;
	public static final int		ACTION_BLOCK_INDEX_PRINT			= 2;
	public static final int		ACTION_BLOCK_INDEX_USB				= 3;
	public static final int		ACTION_BLOCK_INDEX_SYSTEM			= 4;
	public static final int		ACTION_BLOCK_INDEX_SENSOR			= 5;
	public static final int		ACTION_BLOCK_INDEX_ALARM1			= 6;
	public static final int		ACTION_BLOCK_INDEX_ALARM2			= 7;
	public static final int		ACTION_BLOCK_INDEX_COMMUNICATION	= 8;

	public static final short	MAXIMUM_CHANNEL_NUMBER				= 16;

	/**
	 * Bit layout of a logger header's ChannelSetting: channel n has its set bit at n - 1 and its
	 * enable bit at 16 + n - 1, so channel 3 uses 0x4 and 0x40000.
	 */
	public static final int		LOG_CH1_ENABLE						= 1 << 16;
	public static final int		LOG_CH1_SET							= 0b0000_0000_0000_0001;
	/**
	 * Matches the 16-channel loop limit in findNextLoggerChannelNumber.
	 */
	public static final int 	MAX_LOGGER_CHANNEL                  = 16;

	// invalid measurement value in CS protocol
	public static final float	INVALID_MEASUREMENT_VALUE			= -9999f;

	// measurement value overrange in CS protocol
	public static final float	OVERANGE_MEASUREMENT_VALUE			= -8888f;

	// measurement value for sensor change point
	public static final float	SENSOR_CHANGE_VALUE					= -8887f;

	// measurement value for unit change point
	public static final float	UNIT_CHANGE_VALUE					= -8886f;

	// timeout of delete protocol
	public static final int		DELETE_PROTOCOL_FROM_DEVICE_TIME_OUT	= 90 * 1000;

	/**
	 * Result codes: 0 success; -1 from the transport triggers the retry pause; -16, -19 and -22
	 * come from parsePacket; -37 from getDeviceInformation; -43 from the file segment commands;
	 * -45 from retrieveMeasurementValue; -255 is the catch-all for exceptions and unimplemented
	 * defaults. Error bytes the device sends after '?' arrive as other negative values, so any
	 * negative result means failure.
	 */
	public static final int		COMM_OK								= 0;
	public static final int		COMM_TIMEOUT						= -1;
	public static final int		COMM_PORT_ALREADY_OPEN				= -4;
	public static final int		COMM_PORT_OCCUPIED					= -7;
	public static final int		COMM_PORT_OPEN_ERROR				= -10;
	public static final int		COMM_PORT_NOT_READY					= -13;
	public static final int		COMM_SEND_CHECKSUM_ERROR			= -16;
	public static final int		COMM_RESPONSE_CHECKSUM_ERROR		= -19;
	public static final int		COMM_INVALID_COMMAND				= -22;
	public static final int		COMM_INVALID_CHANNEL_NUMBER			= -25;
	public static final int		COMM_CHANNEL_NOT_AVAILABLE			= -28;
	public static final int		COMM_TRANSACTION_BLOCKED			= -31;
	public static final int		COMM_RESPONSE_TIMEOUT				= -34;
	public static final int		COMM_PARSE_RESPONSE_ERROR			= -37;
	public static final int		COMM_WRITE_DB_ERROR					= -39;
	public static final int		COMM_DEVICE_NOT_FOUND				= -41;
	public static final int		COMM_INCORRECT_RUNNING_INDEX		= -43;
	public static final int		COMM_MEASUREMENT_VALUE_OVERRANGE	= -45;
	public static final int		COMM_FAIL_TO_WRITE_DATABASE			= -47;
	public static final int		COMM_DEVICE_WITHOUT_CHANNEL			= -49;

	public static final int		COMM_FAIL							= -255;
	public static final int		COMM_STOP_AND_DELETE_FILE			= -256;

	public static final String	DEFAULT_CS2390_UUID					= "cs2390";
	public static final String	DEFAULT_CS2390_NAME					= "CS2390";

	public static final String	DEFAULT_FA300_UUID					= "FA300";
	public static final String	DEFAULT_FA300_NAME					= "FA300";

	public static final String	DEFAULT_VA300_UUID					= "VA300";
	public static final String	DEFAULT_VA300_NAME					= "VA300";

	/**
	 * Two spaces, the same text the readers put in place of an empty channel unit.
	 */
	public static final String	DEFAULT_EMPTY_UNIT					= "  ";

	public static final String	CONSUMPTION_UNIT					= "m\u00B3";
	public static final String	FLOW_RATE_UNIT						= "m\u00B3/h";

	public static final String	CONSUMPTION_L_UNIT					= "l";
	public static final String	FLOW_RATE_L_UNIT					= "l/min";

	public static final String	DEFAULT_CONSUMPTION_CHANNEL_NAME	= "Consumption";

	public static final int		INVALID_RESPONSE_TIMEOUT_PARAMETER	= -1;

	/**
	 * From this firmware version on every logged value takes four bytes; below it, sizes follow
	 * CommConst.UNIT_DATA_TYPE. The versions compared are decoded from BCD, so 0x20 reads as 2.0.
	 */
	public static final float	FIRMWARE_VERSION_WHEN_DATA_STRUCTURE_CHANGE	= 2f;
	public static final float	FIRMWARE_VERSION_WHEN_READ_BASED_ON_TIME	= 2.24f;


    // ---------------------------------------------------------------------
    // Logged data by time period
    // ---------------------------------------------------------------------



    private ArrayList<NMeasurementRecordLine> readLoggedDataByTimePeriod(Device dev, CSMDF db, int pheaderIndex,
        File existingFile, boolean toReplace, Calendar oneTimeStartTime, Calendar oneTimeEndTime,
        NProtocolHeader csdPHeader, int oneTimeIDs, // 每次时间段读取需要的条数
        int devLoggerChannelCount) // 日志仪通道总数
    {
        // Builds in-memory rows for one slice of a header's time window, continuing csdPHeader's
        // numbering: IDs start at csdPHeader.NumOfSamples and stop before that plus the slice's
        // sample count. If the slice starts before the logger's data, invalid rows fill the gap,
        // capped at oneTimeIDs. The logger is then pointed at the slice start and segments are
        // decoded into rows. No file is written and no Min or Max kept.
        short index = (short)pheaderIndex;
        Calendar myStartTime, myEndTime;
        // Works on copies of the caller's Calendars, so the caller's start and end times are never
        // changed here, unlike the file readers.
        myStartTime = Calendar.getInstance();
        myStartTime.setTimeInMillis(oneTimeStartTime.getTimeInMillis());
        myEndTime = Calendar.getInstance();
        myEndTime.setTimeInMillis(oneTimeEndTime.getTimeInMillis());

        Timestamp actualLoggerDataStartTime; // 设备确实有数据的开始时间
        ByteBuffer segment = ByteBuffer.allocate(512);

        long continueTimeMilli = 0;
        boolean continueFromLastReading = false;

        double value = 0;
        boolean readNotCompletedRight = false;
        CSCOMM_DEVICE_ID deviceID = new CSCOMM_DEVICE_ID();
        byte[] response = new byte[512];
        boolean isOngoingProtocolHeader = false; // 是否是正在记录的协议段

        int stopID = 99999999;
        int reply;

        ArrayList<NMeasurementRecordLine> resultMRecordLine = new ArrayList<NMeasurementRecordLine>();
        NMeasurementRecordLine mRecordLine = null; // 读入M记录行
        int numOfDataLines = csdPHeader.NumOfSamples; // 数据行数统计
        int recordID = csdPHeader.NumOfSamples;

        try {
            // A failed identity request is only logged, and the method falls through to return the
            // empty list.
            reply = sendCommand(dev, "A".getBytes(), response); // 读取设备的固件版本号，用来确定逻辑数据的读取方式
            if (reply <= 0) {
                logger.log(Level.INFO, "CSComm/readLoggedDataByTimePeriod 1 device is null.");
            } else {
                if (deviceID.parseByteArray(response)) {
                    // firmware version is BCD coded
                    float softwareVersion =
                            (deviceID.SoftwareVersion / 16 * 10 + deviceID.SoftwareVersion % 16) / 10.0f;
                    CSCOMM_LOGGER_HEADER_SETTING pSetting = getLoggerProtocolHeaderSetting(dev, index);
                    if (pSetting == null) {
                        logger.log(Level.INFO, "CSComm/readLoggedDataByTimePeriod 2 device is null.");
                        return resultMRecordLine;
                    } else {
                        int actualNumOfDataLines;
                        actualNumOfDataLines = pSetting.StoredNumberOfSample;
                        short chcount = (short)pSetting.ChannelNumRecorded;
                        // Here the sample period is SampleRate * 1000, without a rate factor.
                        int srateMilli = pSetting.SampleRate * 1000;

                        // Example: a 10-minute slice at SampleRate 60 gives 600000 / 60000 = 10;
                        // with 50 samples already in csdPHeader, stopID is 60 and the new rows get
                        // IDs 50 to 59.
                        stopID =
                                (int)((myEndTime.getTimeInMillis() - oneTimeStartTime.getTimeInMillis()) / srateMilli) +
                                        csdPHeader.NumOfSamples;
                        CSCOMM_LOGGER_CH_SETTING[] chSettings = readChannelSettingFromLogger(dev, index, pSetting);

                        if ((chSettings == null) || (chSettings.length == 0)) {
                            return resultMRecordLine;
                        } else {
                            boolean[] isLong = new boolean[chcount];
                            // 如果是固件版本高于2.0 数据都按照float(4字节)来读取
                            int[] dataTypes = new int[chcount]; // 数据类型。0 short; 1 float; 2
                                                                // long
                            short[] resolutionDivids = new short[chcount];

                            for (int i = 0; i < chcount; i++) {
                                isLong[i] = CommConst.IsConsumptionUnit(chSettings[i].UnitIndex);
                                if (softwareVersion < FIRMWARE_VERSION_WHEN_DATA_STRUCTURE_CHANGE) {
                                    dataTypes[i] = CommConst.UNIT_DATA_TYPE[chSettings[i].UnitIndex];
                                } else {
                                    dataTypes[i] = 1;
                                }
                                resolutionDivids[i] = (short)CommConst.the10Times(chSettings[i].Resolution);
                            }

                            if (getCurrentLoggerProtocolHeaderIndex(dev) != index)
                                isOngoingProtocolHeader = false;
                            else
                                isOngoingProtocolHeader = true;

                            boolean isOneTime = false; // 是否一次读完
                            getLoggerProtocolDataSegmentResetPointer(dev, index);

                            actualLoggerDataStartTime = getLoggerProtocolDataSegmentTimeStamp(dev, index);
                            if (actualLoggerDataStartTime != null) {
                                int lossID;
                                // When the slice starts before the logger's first sample, one
                                // -9999 row per missing sample period is added first: a start of
                                // 10:00:00 against data from 10:02:00 at 60000 ms adds 2 rows.
                                if (myStartTime.getTimeInMillis() < actualLoggerDataStartTime.getTime()) // 开始时间比实
                                // 际时间早
                                {
                                    lossID =
                                            (int)((actualLoggerDataStartTime.getTime() - myStartTime.getTimeInMillis()) /
                                                    srateMilli);
                                    if (lossID <= 0)
                                        lossID = 0;
                                    // If the gap is larger than oneTimeIDs, or the ID limit is
                                    // reached while filling, the filler rows are returned without
                                    // reading any segment.
                                    if (oneTimeIDs < lossID)// 起始丢失的数据多于本次请求的数据数量
                                    {
                                        lossID = oneTimeIDs;
                                        isOneTime = true;
                                    }
                                    for (int i = 0; i < lossID; i++) {
                                        if (recordID < stopID) {
                                            mRecordLine = new NMeasurementRecordLine();
                                            mRecordLine.Values = new double[chcount];
                                            mRecordLine.ID = recordID;
                                            for (int chno = 0; chno < chcount; chno++) {
                                                mRecordLine.Values[chno] = -9999;
                                            }
                                            resultMRecordLine.add(mRecordLine);
                                            numOfDataLines++;
                                            recordID++;
                                        } else {
                                            isOneTime = true;
                                            break;
                                        }
                                    }
                                }

                                if (isOneTime) {
                                    return resultMRecordLine;
                                }

                                // Reading resumes at the slice start; a non-zero result returns
                                // only the filler rows collected so far.
                                reply = setLoggerReadingTime(dev, index, myStartTime);

                                if (reply != 0){
                                    return resultMRecordLine;
                                }

                                boolean hasMoreData = true;
                                boolean toContinue = true;
                                int segID = 0;
                                int numOfLoss = 0;

                                boolean[] firstValidData = new boolean[chcount];
                                Arrays.fill(firstValidData, true);

                                while (hasMoreData && !cancelLoggerReading && toContinue) {
                                    // read segment
                                    segment.clear();

                                    reply = getLoggerProtocolDataSegment(dev, index, segment, (byte)segID);

                                    if (reply  == CSCOMM_DEVICE_MESSAGE.RC_LOG_NO_DATA){
                                        System.out.println("CSComm/readLoggedDataByTimePeriod no data   " + reply);
                                        logger.log(Level.INFO, "CSComm/readLoggedDataByTimePeriod no data   " + reply);
                                        hasMoreData = false;
                                        break;
                                    }else if (reply < 0) {
                                        System.out.println("CSComm/readLoggedDataByTimePeriod failed 1:   " + reply);
                                        logger.log(Level.INFO, "CSComm/readLoggedDataByTimePeriod failed 1:   " + reply);
                                        reply = getLoggerProtocolDataSegment(dev, index, segment, (byte)segID);

                                        if (reply < 0) {
                                            System.out.println("CSComm/readLoggedDataByTimePeriod failed 2:   " + reply);
                                            logger.log(Level.INFO, "CSComm/readLoggedDataByTimePeriod failed 2:   " + reply);
                                            hasMoreData = false;
                                            readNotCompletedRight = true;
                                            break;
                                        }
                                    }

                                    segment.position(0);

                                    segment.get();

                                    int lengthToRead = reply;
                                    int byteCount = 1;

                                    int position;

                                    while (byteCount < lengthToRead) {
                                        // Check if is Loss
                                        position = segment.position();
                                        // Same loss-marker test as the file readers, written with
                                        // (byte)0xFE: both sides are sign-extended alike, so the
                                        // XOR is zero only for that byte.
                                        if (((segment.get(position + 0) ^ (byte)0xFE) == 0x00) &&
                                                ((segment.get(position + 1) & 0xFF) == 0xFF) &&
                                                ((segment.get(position + 2) & 0xFF) == 0xFF) &&
                                                ((segment.get(position + 3) & 0xFF) == 0xFF)) {
                                            // is Loss: skip the loss header
                                            segment.position(segment.position() + 4 + 16);
                                            numOfLoss = segment.getInt(); // Loss数据
                                            // Each lost sample becomes a -9999 row until stopID;
                                            // reaching it ends the whole read.
                                            for (int i = 0; i < numOfLoss; i++) {
                                                if (recordID < stopID) {
                                                    mRecordLine = new NMeasurementRecordLine();
                                                    mRecordLine.Values = new double[chcount];
                                                    mRecordLine.ID = recordID;
                                                    for (int chno = 0; chno < chcount; chno++) {
                                                        mRecordLine.Values[chno] = -9999;
                                                    }
                                                    resultMRecordLine.add(mRecordLine);
                                                    numOfDataLines++;
                                                    recordID++;
                                                } else {
                                                    toContinue = false; // 不再读取
                                                    break;
                                                }
                                            }
                                            byteCount = byteCount + 24;
                                            continue;
                                        }

                                        // A new row object with its own Values array is created
                                        // for every sample, so rows in the result list never share
                                        // values with later rows.
                                        if (recordID < stopID) {
                                            mRecordLine = new NMeasurementRecordLine();
                                            mRecordLine.Values = new double[chcount];
                                            numOfLoss = 0;
                                            mRecordLine.ID = recordID;

                                            for (int j = 0; j < chcount; j++) {

                                                // Two cases (16 bits data stored)

                                                position = segment.position();
                                                // Marker and value decoding follow the file readers,
                                                // but without gap filling and without Min or Max.
                                                if ((dataTypes[j] == 0)
                                                        && ((segment.get(position + 1) & 0xFF) == 0xFF)
                                                        && ((segment.get(position) ^ (byte)0xFA) == 0x00)) {
                                                    value = -8888;
                                                    byteCount = byteCount + 2;
                                                    segment.position(position + 2);
                                                } else if ((dataTypes[j] == 0)
                                                        && ((segment.get(position + 1) & 0xFF) == 0xFF)
                                                        && ((segment.get(position) & 0xF0) == 0xF0)) {
                                                    value = -9999;
                                                    byteCount = byteCount + 2;
                                                    segment.position(position + 2);
                                                }
                                                else if (((segment.get(position + 1) & 0xFF) == 0xFF)
                                                        && ((segment.get(position + 2) & 0xFF) == 0xFF)
                                                        && ((segment.get(position + 3) & 0xFF) == 0xFF)
                                                        && ((segment.get(position) ^ (byte)0xFA) == 0x00)) {
                                                    value = -8888;
                                                    byteCount = byteCount + 4;
                                                    segment.position(position + 4);
                                                } else if (((segment.get(position + 1) & 0xFF) == 0xFF)
                                                        && ((segment.get(position + 2) & 0xFF) == 0xFF)
                                                        && ((segment.get(position + 3) & 0xFF) == 0xFF)
                                                        && ((segment.get(position) & 0xF0) == 0xF0)) {
                                                    value = -9999;
                                                    byteCount = byteCount + 4;
                                                    segment.position(position + 4);
                                                }
                                                else {
                                                    if (softwareVersion < 2) {
                                                        // 说明是老设备
                                                        switch (dataTypes[j]) {
                                                            case 0: {
                                                                int intValue =
                                                                        CommConst.getSignedShortValue(segment.get(),
                                                                                segment.get());
                                                                value = (double)intValue / resolutionDivids[j];

                                                                byteCount += 2;
                                                                break;
                                                            }
                                                            case 1: {
                                                                value = segment.getFloat();
                                                                byteCount += 4;
                                                                break;
                                                            }
                                                            case 2: {
                                                                int intValue = segment.getInt();
                                                                if (intValue >= 0) {
                                                                    value = (double)intValue;
                                                                } else {
                                                                    value = 4294967294.0 + intValue;
                                                                }
                                                                byteCount += 4;
                                                                break;
                                                            }
                                                            default:
                                                                break;
                                                        }

                                                    } else {
                                                        if (isLong[j]) {
                                                            int intValue = segment.getInt();
                                                            if (intValue >= 0) {
                                                                value = (double)intValue;
                                                            } else {
                                                                value = 4294967294.0 + intValue;
                                                            }

                                                        } else {
                                                            value = segment.getFloat();
                                                        }
                                                        byteCount += 4;
                                                    }
                                                }

                                                mRecordLine.Values[j] = value;
                                                // numOfRecordsRead counts only decoded values here;
                                                // filler and gap rows are not counted.
                                                numOfRecordsRead++;
                                            } // end of channel value loop

                                            resultMRecordLine.add(mRecordLine);
                                            numOfDataLines++;
                                            recordID++;
                                        } else {
                                            toContinue = false; // 不再读取
                                            break;
                                        }
                                    } // end of recordID record loop

                                    // increment read segment index
                                    segID++;

                                    if (segID > 255) {
                                        segID = 0;
                                    }
                                } // end of hasData loop

                                // readCompleted is set after the loop whether it ended at the data
                                // end, the ID limit, a failed segment or a cancellation.
                                readCompleted = true;
                            } else {
                                return resultMRecordLine;
                            }
                        }
                    }
                } else {
                    // An unparsable identity reply is the one early exit that returns null instead
                    // of a list.
                    return null;
                }
            }

        } catch (Exception e) {
            System.out.println("CSComm/readLoggedDataByTimePeriod Exception: " + e.getMessage());
            logger.log(Level.INFO, "CSComm/readLoggedDataByTimePeriod Exception: " + e.getMessage());
            return null;
        }

        return resultMRecordLine;
    }

    /**
     * Apart from setProtocolType, the methods from here to the end return a fixed value (-255, -1,
     * null or false) or do nothing, without contacting the device; a subclass supplies the real
     * behaviour.
     */
    public ArrayList<CSCOMM_LOGGER_FILE_INFO_DS310> getLoggerFileList(Device dev, int numOfFile, int control) {
        return null;
    }

    // 读取上点日志仪的数据后，需要转换为protocolHeader结构
    public NProtocolHeader convertFileInformationToProtocolHeader(CSCOMM_LOGGER_FILE_INFO_DS310 pSetting, Device dev,
        short pheaderIndex) {
        return null;
    }


    public int readLoggerCSDFileHeader(Device dev, String fileName, String databaseDirectory, int interval,
        int length, String writeFileName, CSMDF myDB) {
        return -255;
    }


    public int deleteLoggerCSDFile(Device dev, byte[] fileName) {
        return -255;
    }

    public CSCOMM_LOGGER_RUNNING_INFO_DS310 getLoggerRunningInfo(Device dev) {
        return null;
    }

    public int readLoggerFinish(Device dev) {
        return -255;
    }

    public int sendBytes(Device d, byte[] sendPacket, byte[] response, CSCommDataAnalysisObj obj) {
        return -255;
    }

    public ArrayList<NMeasurementRecordLine> readLoggerSampleByTimePeriod(Device dev, Calendar startTime,
        Calendar endTime, int devLoggerChannelCount, int startId, int oneTimeIds) {
        return null;
    }

    /** 读取日志仪的CSD数据. */
    public int readSingleLoggerCSDSample(CSMDF myDB, Device dev, String fileName, String databaseDirectory,
        int interval, CSCOMM_LOGGER_FILE_INFO_DS310 loggerFileInfo) {
        return -255;
    }

    /** 读取日志仪的历史数据使用入口--根据时间段. */
    public int readSingleLoggerCSDSampleByTimePeriod(CSMDF myDB, Calendar startTime, Calendar endTime, Device dev,
        String file, int interval, CSCOMM_LOGGER_FILE_INFO_DS310 loggerFileInfo) {
        return -255;
    }

    public int setRS485Address(Device dev, int address) {
        return -255;
    }

    /**
     * Base form of this sendCommand shape returns -255 and does not reach the transport.
     */
    public synchronized int sendCommand(Device d, byte[] command, byte[] response, CSCommDataAnalysisObj obj) {
        return -255;
    }

    public int getLoggerStatus(Device dev, CSCOMM_LOGGER_STATUS loggerStatus) {
        return -255;
    }

    public short requestAccessCode(Device dev) {
        return -255;
    }

    public int releaseAccessRight(Device dev) {
        return -255;
    }

    public int saveAccessRight(Device dev) {
        return -255;
    }
	
    public String getSingleChannelUnitText(Device dev, int channelNumber) {
        return null;
    }

    public int synchronizeRunningProtocolData(Device dev, short accessCode) {
        return -255;
    }

    /**
     * The long-time overload returns -255 here; setLoggerReadingTime(Device, int, Calendar) is the
     * one that sends the command.
     */
    public int setLoggerReadingTime(Device dev, long timeLong) {
        return -255;
    }

    public CSCOMM_LOGGER_SETTING_CLASSIC getLoggerSetting(Device dev, byte[] accessCode) {
        return null;
    }

    public int readLoggerOpenFile(Device dev, String fileName, int interval) {
        return -255;
    }

    public boolean calculateTotalNeedReceiveBytes(int needReceiveDataBytes, CSCommDataAnalysisObj obj) {
        return false;
    }

    public Commands getCommandsUtil() {
        return null;
    }

    /** 检测日志仪读取速度，先关闭文件然后再打开文件. */
    public int testReadLoggerSpeedCloseAndOpenCSDFile(Device dev, String fileName, int interval) {
        return -255;
    }

    public void testUSBSpeed(Device dev) {}

    public void testEthernetSpeed(Device dev) {}

    public int testReadLoggerSpeed(byte[] sendPacket, String ip) {
        return -255;
    }

    public ArrayList<Device> detectDeviceByInputIdAddress(String ipAddress) {
        return null;
    }

    /**
     * Stores any int as given, not only PROTOCOL_TYPE_CS or PROTOCOL_TYPE_MODBUS_TCP.
     */
    public void setProtocolType(int type) {
        this.protocolType = type;
    }

    public Device detectDeviceByDeviceAddress(String address) {
        return null;
    }

    // ---------------------------------------------------------------------
    // IMG files
    // ---------------------------------------------------------------------

    public int getIMGFileCount(Device dev) {
        // The image-file, S418 and S307 defaults report -1 or null rather than -255.
        return -1;
    }

    public List<CSCOMM_IMG_FILE_INFO> getIMGFileINFO(Device dev, int file_indx, int file_no) {
        return null;
    }


    public byte[] readIMGFile(Device dev, int offsize, int fileSize, byte[] fileName) {
        return null;
    }

    // ---------------------------------------------------------------------
    // BioGas(for S418)
    // ---------------------------------------------------------------------

    /** get total number of historical records of BioGas */
    public int getS418LOGRecordNum(Device dev) {
        return -1;
    }

    /** Get the begin and end time of BioGas log record */
    public int getS418LOGRecordStartTime(Device dev, Calendar startTime, Calendar stopTime) {
        return -1;
    }

    /** set the contiguous start line of BioGas log record */
    public int setS418LogContinuallyStartLine(Device dev, int startLine) {
        return -1;
    }

    /** set BioGas time stamp compensation */
    public float setS418LogTimeStampCompesation(Device dev, int timestamp) {
        return -1;
    }

    /** Get values from BioGas log record */
    public List<CSCOMM_S418_LOG_VALUE> getS418LogContinually(Device dev, int length) {
        return null;
    }

    /** Get the Position Of the BioGas time period. */
    public CSCOMM_S418_LOG_POSITION getS418LogTimePosition(Device dev, int startTime, int stopTime) {
        return null;
    }

    /** Get biogas flow unit */
    public int getS418FlowUnit(Device dev) {
        return -1;
    }

    /** Get biogas pressure unit */
    public int getS418PressureUnit(Device dev) {
        return -1;
    }

    /** Get biogas temperature unit */
    public int getS418TemperatureUnit(Device dev) {
        return -1;
    }

    /** Get biogas consumption unit */
    public int getS418ConsumptionUnit(Device dev) {
        return -1;
    }

    /** Get biogas density */
    public float getS418GasDensity(Device dev) {
        return -1;
    }

    // ---------------------------------------------------------------------
    // Alarm(for S307)
    // ---------------------------------------------------------------------

    public int setS307AlarmSetting(Device dev, CSCOMM_S307_ALARM_SETTINGS settings) {
        return -1;
    }

    /**
     * getS307AlarmSetting
     * 
     * @param dev: device.
     * @param index: the alarm channel number
     * */
    public CSCOMM_S307_ALARM_SETTINGS getS307AlarmSetting(Device dev, int index) {
        return null;
    }

    public int setS307SpecialSetting(Device dev, int index, int value) {
        return -1;
    }

    public int getS307SpecialSetting(Device dev, int index) {
        return -1;
    }

    public int checkS307Password(Device dev, String password) {
        return -1;
    }

    public int updateS307Password(Device dev, String oldpwd, String newpwd) {
        return -1;
    }

    public int resetS307(Device dev) {
        return -1;
    }
}
