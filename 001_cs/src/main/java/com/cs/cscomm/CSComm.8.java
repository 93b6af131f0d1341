package com.cs.cscomm;

import com.cs.database.CSMDF;
import com.cs.database.NMeasurementRecordLine;
import com.cs.database.NProtocolHeader;
import com.cs.device.Device;
import com.cs.license.LicenseConst;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class CSComm {

	private Logger		logger							= LicenseConst.getLogger();

	/****************************************
	 * File commands
	 ****************************************/
	// read file segment command
	public int file_ReadFileSegment(Device dev, byte runningIndex, int fileIndex, ByteBuffer segment) {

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
					// A reply whose first byte is not the running index just sent is treated as
					// out of sequence. Without this check a stale or repeated segment would be
					// copied as if it were the next one.
					n = COMM_INCORRECT_RUNNING_INDEX;
				} else {

					segment.rewind();
					segment.order(ByteOrder.LITTLE_ENDIAN);
					// Copies the reply after its echoed running-index byte, so n - 1 payload
					// bytes. A segment buffer smaller than n - 1 makes put throw, and the caller
					// gets COMM_FAIL.
					segment.put(response, 1, n - 1);
					segment.rewind();

					// On success this returns the payload length, not the raw reply length. A
					// reply of only the index byte gives 0, which still counts as success.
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

		// A positive length shorter than the rest of the array is used as is. Zero, negative or
		// too-large lengths fall back to everything from startByte to the end, so the last segment
		// of a file is shorter.
		if ((length > 0) && (length < (segment.length - startByte)))
			len = length;
		else
			len = segment.length - startByte;

		// Frame layout: 'S', 'F', opcode, running index, four fileIndex bytes, then the payload.
		// With a 240-byte segment this gives 248 bytes.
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
					// Success is reported as 0 rather than a byte count. writeFileToDevice tests
					// for exactly 0.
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

		// Frame layout: 'S', 'F', opcode, four fileIndex bytes. Unlike read and write, this frame
		// carries no running-index byte.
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

			// Zero or negative sendCommand results give null, so callers cannot tell a timeout
			// from any other failure.
			if (n <= 0)
				return null;

			// n > 0
			for (int j = 0; j < 20; j++)
				fn = fn + (char) response[j];

			return fn;
		} catch (Exception Ex) {
			logger.log(Level.INFO, "CSComm/file_GetFileName Exception: " + Ex.getMessage());
			return null;
		}
	}

	// get file system free size command
	public int file_GetFileSystemFreeSize(Device dev) {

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

	public int writeFileToDevice(Device dev, String fileName, byte[] fileContent) {
		return writeFileToDevice(dev, getDefaultFileIndex(), fileName, fileContent);
	}

	public abstract int getMaximumFileSize();

	public abstract int getDefaultFileIndex();

	public int writeFileToDevice(Device dev, int fileIndex, String fileName, byte[] fileContent) {
		try {
			int n = 0, // number of byte returned
			j; // counter

			int fSize = fileContent.length;
			if (fSize > getMaximumFileSize()) { // write only up to the maximum file size
				fSize = getMaximumFileSize();
			}

			int rt = COMM_OK;
			// The file is created with the maximum size rather than fSize, so content longer than
			// the maximum is cut off at fSize.
			rt = file_Create(dev, getMaximumFileSize(), fileName);

			if (rt < COMM_OK) {
				return rt;
			}
			// This repeats the check above and can never be reached with a negative rt.
			if (rt < COMM_OK) {
				return rt;
			}

			j = 0;
			byte runningIndex = 0;
			// With RETRY at 1 each segment is tried once. Raising it resends the same segment with
			// the same running index.
			final int RETRY = 1;

			while (j < fSize) {
				// write file content to device
				for (int k = 0; k < RETRY; k++) {
					// Each call writes at most 240 bytes starting at j. Example: 500 bytes go out
					// as 240, 240 and 20, with running indexes 0, 1 and 2.
					n = file_WriteFileSegment(dev, runningIndex, fileIndex, fileContent, j, COMM_FILE_SEGMENT_LENGTH);

					// if success, exit the for loop
					if (n == 0)
						break;
				}

				// after retry still return error => abort
				if (n != 0) {
					// An aborted write returns without calling file_Close, so the device file
					// stays open.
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
		try {
			ByteBuffer fileContent;
			ByteBuffer segment;

			int n = 0, // number of byte returned
			j; // counter

			// open file
			n = file_Open(dev, fileIndex);
			// file_Open's non-negative result is taken as the file size. Zero yields an empty
			// buffer with no segment reads.
			if (n < 0)
				return null;

			int fSize = n;

			fileContent = ByteBuffer.allocate(fSize);

			j = 0;
			// The byte running index wraps after 127 to -128. The device must echo it the same way
			// for files over 128 segments.
			byte runningIndex = 0;

			final int RETRY = 1;

			segment = ByteBuffer.allocate(COMM_FILE_SEGMENT_LENGTH);

			// j moves by 240 per segment whatever n is. A device that returns fewer bytes per
			// segment leaves the tail of fileContent unfilled, and a device that returns more
			// overflows it, which is caught as an exception.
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

			// The buffer's position is at the end of the written data. Callers must flip or rewind
			// it before reading.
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
		try {
			// Passes null and true for the two extra parameters of the full overload.
			return readLoggedDataByTimePeriod(dev, csDatabase, pheaderIndex, null, true, beginTime, endTime, csdPHeader,
					oneTimeIDs, devLoggerChannelCount);

		} catch (Exception Ex) {
			Ex.printStackTrace();

			logger.log(Level.INFO, "CSComm/readLoggedDataByTimePeriod Exception: " + Ex.getMessage());
			return null;
		}

	}

	public int getRecordsReadPerSecond() {
		return 1400;
	}

	/**
	 * This is a shared monitor for callers that send commands, so request-response pairs on one
	 * device do not interleave.
	 */
	public Object			sendCommandLock					= new Object();

	// *****************************************
	// * CONST FIELD
	// *****************************************

	public static final String	COMMAND_RETRIEVE_DEVICE_INFORMATION	= "A";
	public static final String	COMMAND_SET_DEVICE_ADDRESS			= "B";
	public static final String	COMMAND_RETRIEVE_CHANNEL_COUNT		= "C";
	public static final String	COMMAND_RETRIEVE_MEASUREMENT_VALUE	= "D";
	public static final String	COMMAND_SET_SERIAL_NUMBER			= "E";
	public static final String	COMMAND_SET_DIGIT_NUMBER			= "F";

	public static final byte	COMM_SUCCESSFUL_CHARATER			= (byte) '>';
	public static final byte	COMM_CHECKSUM_ERROR_BYTE			= (byte) 0x01;
	public static final byte	COMM_INVALIED_COMMAND_BYTE			= (byte) '?';

	public static final String	BROADCAST_ADDRESS					= "0";

	public static final int		COMM_HEADER_LENGTH					= 2;
	public static final int		COMM_TAIL_LENGTH					= 2;
	public static final int		COMM_ADDRESS_BYTE_POSITION			= 0;
	public static final int		COMM_LENGTH_BYTE_POSITION			= 1;
	public static final int		COMM_DEVICE_FILENAME_LENGTH			= 20;
	/**
	 * This is the payload size per read or write segment. It must fit in COMM_DEFAULT_CACHE_SIZE
	 * together with the index byte and any framing sendCommand adds.
	 */
	public static final int		COMM_FILE_SEGMENT_LENGTH			= 240;

	public static final int		COMM_DEFAULT_CACHE_SIZE				= 512;

	public static final int		DEVICE_INFOMRATION_PACKET_LENGTH	= 13;

	public static final float	DEFAULT_MEASUREMENT_VALUE			= 0F;

	public static final byte	COMM_GET_PROGRESS_INDEX_DELETE_LOGGER	= (byte) 0x01;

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
	 * The enable flags sit in the upper 16 bits and the set flags in the lower 16, one bit per
	 * channel up to MAX_LOGGER_CHANNEL.
	 */
	public static final int		LOG_CH1_ENABLE						= 1 << 16;
	public static final int		LOG_CH1_SET							= 0b0000_0000_0000_0001;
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
	 * Status codes are 0 for success and negative for failure. Methods that return counts rely on
	 * any positive value meaning data was received.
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

	public static final String	DEFAULT_EMPTY_UNIT					= "  ";

	public static final String	CONSUMPTION_UNIT					= "m\u00B3";
	public static final String	FLOW_RATE_UNIT						= "m\u00B3/h";

	public static final String	CONSUMPTION_L_UNIT					= "l";
	public static final String	FLOW_RATE_L_UNIT					= "l/min";

	public static final String	DEFAULT_CONSUMPTION_CHANNEL_NAME	= "Consumption";

	public static final int		INVALID_RESPONSE_TIMEOUT_PARAMETER	= -1;

	public static final float	FIRMWARE_VERSION_WHEN_DATA_STRUCTURE_CHANGE	= 2f;
	public static final float	FIRMWARE_VERSION_WHEN_READ_BASED_ON_TIME	= 2.24f;
}
