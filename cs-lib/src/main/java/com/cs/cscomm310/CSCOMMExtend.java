/*
 * Sends framed commands to data loggers and measurement devices and decodes their replies.
 * Outgoing data is wrapped by packPacket into one or more checksummed frames. Each reply is sized
 * in advance by calculateTotalNeedReceiveBytes, and its payload is read from offset 0 of the
 * response buffer, the place where parsePacket leaves it after stripping headers and checksums.
 * Logger work shares an access code stored on the Device: requestAccessCode fills it, most logger
 * commands embed it, saveAccessRight and releaseAccessRight lock and unlock with it, and a
 * successful release resets it to 0. Downloads run readLoggerFinish, readLoggerOpenFile,
 * setLoggerReadingTime, a series of reads, then readLoggerFinish again. The static
 * CommConstDS310.LOGGER_READ_ONETIME_SIZE is rewritten before each download and
 * CommConstDS310.isDeleteLoggerFile is polled so a download can be aborted with -256.
 */
package com.cs.cscomm310;

import com.cs.cscomm.CSComm;
import com.cs.cscomm.CommConst;
import com.cs.cscomm.structs.CSCOMM_ETHERNET_SETTING_DS310;
import com.cs.cscomm.structs.CSCOMM_LOGGER_HEADER_SETTING;
import com.cs.cscomm.structs.CSCOMM_LOGGER_SETTING_DS310;
import com.cs.cscomm.structs.CSCOMM_LOGGER_STATUS;
import com.cs.cscomm310.command.Commands;
import com.cs.device.Device;
import java.nio.ByteBuffer;
import java.util.Arrays;
import org.apache.log4j.Logger;
import com.cs.cscomm.structs.CSCOMM_EXT_ANA_ADDITIONAL_TYPE;
import com.cs.cscomm.structs.CSCOMM_LOGGER_SETTING_CLASSIC;
import com.cs.cscomm.structs.CSCOMM_MB_DRIVER_SETTING;
import com.cs.cscomm.structs.CSCOMM_STRUCT_VERSION;
import com.cs.cscomm.structs.CSCOMM_LOGGER_FILE_INFO_DS310;
import com.cs.cscomm.structs.CSCOMM_SERVICE_COMPANY_INFO;
import com.cs.database.CSMDF;
import com.cs.database.NChannelHeader;
import com.cs.database.NProtocolHeader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import com.cs.cscomm.structs.CSCOMM_DS310_CHANNEL_SETTING;
import com.cs.cscomm.structs.CSCOMM_DS310_DISPLAY_SETTING;
import com.cs.cscomm.structs.CSCOMM_LOCATION_CHANNEL;
import com.cs.cscomm.structs.CSCOMM_LOGGER_RUNNING_INFO_DS310;
import com.cs.database.NMeasurementRecordLine;
import java.util.List;
import com.cs.cscomm.structs.CSCOMM_ALARM_SETTINGS;
import com.cs.cscomm.structs.CSCOMM_CURVE_GRAPHIC_YAXIS;
import com.cs.cscomm.structs.CSCOMM_DEVICE_ID;
import com.cs.cscomm.structs.CSCOMM_S307_ALARM_SETTINGS;
import com.cs.cscomm.structs.CSCOMM_S331_ALARM_SETTING;
import java.math.BigDecimal;
import java.math.RoundingMode;
import com.cs.cscomm.structs.CSCOMM_MEASUREMENT_VALUE;
import com.cs.device.Channel;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import com.cs.cscomm.structs.CSCOMM_IMG_FILE_INFO;
import com.cs.cscomm.structs.CSCOMM_S418_LOG_POSITION;
import com.cs.cscomm.structs.CSCOMM_S418_LOG_VALUE;

/**
 * Device command wrappers on top of CSComm. Each call builds a command, sizes the reply buffer
 * from the expected payload length through calculateTotalNeedReceiveBytes, sends it and reads the
 * payload from the start of the buffer. A reply of zero or less counts as failure. Any exception
 * is printed and turns into a sentinel value rather than being thrown.
 *
 * Device commands that all follow one exchange. Size the reply buffer with
 * calculateTotalNeedReceiveBytes, call sendCommand, then decode the data starting at offset 0 of
 * the buffer. Int-returning methods pass a non-positive reply straight through and use -255 when
 * sizing fails or an exception is caught. Object-returning methods use null for the same cases.
 *
 * Adds device discovery, channel configuration loading, measurement polling and channel counting
 * on top of CSComm. Every method reports failure as a negative code or an empty list rather than
 * throwing.
 *
 * Device-protocol operations added on top of CSComm. Each call sizes a receive buffer with
 * calculateTotalNeedReceiveBytes, sends one command through sendCommand and decodes the payload
 * from the start of the response. Int methods return -255 when sizing fails or an exception is
 * caught.
 */
public abstract class CSCOMMExtend extends CSComm {

	/**
	 * Log4j logger shared by all instances. Logger downloads and the S418 methods write to it,
	 * while most other methods print to standard output or standard error instead.
	 */
	static Logger logger = Logger.getLogger(CSCOMMExtend.class.getName());

	/**
	 * Per-frame capacity that parsePacket reserves when it rebuilds a payload. The scratch buffer
	 * is 255 bytes times the frame count, which holds any frame because a frame's length byte
	 * can't exceed 255.
	 */
	protected static final int splitFrameDataLength = 0xff;

	public boolean autoDiscover = false;

	/**
	 * First channel number requested for DP500 and DP520 devices by getStructChannel and
	 * getStructChannelTransf. It replaces whatever start number the caller passes.
	 */
	private static final int DP_START_CHANNEL_NUMBER = 33;

	/**
	 * Upper bound on channel records kept by the batched channel-setting reads. Their loops stop
	 * as soon as this many records have parsed, even if more batches remain.
	 */
	private static final int MAX_CHANNEL_COUNT = 254;

	/**
	 * Payload bytes carried by one full received frame. calculateTotalNeedReceiveBytes divides by
	 * this value for replies of more than 250 bytes.
	 */
	private int dataBytesOfOneFullFrame = 188;

	protected static final int MAX_DEVICE_CONNETED_IN_SYSTEM = 255;

	protected final int BROADCAST_ONE_DEVICE_DATA_LEN = 8;

	protected final int RS485_BAUD_RATE = 115200;

	protected final int RS485_SPEED = 11520;

	protected final int RS485_RESPOND_MAX_DELAY = 1272;

	/**
	 * Builds the command byte arrays. Every method reaches it through getCommandsUtil, so
	 * setCommandsUtil changes the command set for all of them at once.
	 */
	private Commands commandsUtil = new Commands();

	/**
	 * Unwraps a received frame sequence in place. It checks the first frame's status byte,
	 * verifies each frame's checksum, joins the data bytes and copies the first
	 * getNeedReceivedDataSizeInt bytes back to the start of packet. It returns 0 on success; -16,
	 * -22, -255 or a negated device error code for a bad status; and -19 for a checksum mismatch
	 * or any exception, such as a packet shorter than its length bytes claim.
	 */
	protected int parsePacket(byte[] packet, CSCommDataAnalysisObj obj) {

		try {
			// obj must already hold the frame count and payload size, normally set by
			// calculateTotalNeedReceiveBytes. The discovery methods set these two values by hand
			// before each parse.
			int numOfFrameInt = obj.getNumOfFrameInt();
			byte[] byteArray = new byte[splitFrameDataLength * numOfFrameInt];
			ByteBuffer dataBytesBuf = ByteBuffer.wrap(byteArray);
			int length = 0;
			byte checksum = 0;
			int readLengthStartIndex = 0;

			for (int i = 0; i < numOfFrameInt; i++) {
				if (i == 0) {
					// Byte 1 of every frame is that frame's total length. It is read unsigned, so
					// lengths up to 255 survive.
					length = (0xff & packet[1]);

					// Only the first frame has a status byte at index 2. Any value other than 0x3E
					// is an error reply and ends parsing before any checksum is looked at.
					if (packet[2] != 0x3E) {

						if (packet[2] == 0x01) // 0x01 -- CS_ERROR_MEMORY
							return -16;

						if (packet[2] == 0x3F) {// 0x3F -- CS_ERROR_FIELD
							// An error frame of exactly 9 bytes carries a 4-byte code at indices 3
							// to 6, which is returned negated. For example, a code of 5 returns
							// -5. Other error lengths give -22.
							if (length == 9) {

								byte[] errorCode = new byte[4];
								System.arraycopy(packet, 3, errorCode, 0, 4);
								return (-1) * CommConst.byteArrayToInt(errorCode);

							} else {
								return -22;
							}
						}

						return -255;
					}

				} else {
					// Later frames are located by walking: each one starts where the previous
					// frame's length ended, so one wrong length byte shifts every following frame.
					length = (0xff & packet[readLengthStartIndex + 1]);
				}

				byte[] singleFramePacket = new byte[length];
				// A frame is laid out as header, data, a checksum at index length-2 and one more
				// byte at length-1. The checksum covers every byte before it, header included.
				singleFramePacket = Arrays.copyOfRange(packet, readLengthStartIndex, readLengthStartIndex + length);
				readLengthStartIndex += length;

				// A frame of 2 bytes or fewer has no room for a checksum and adds no data.
				if ((length - 2) > 0) {
					checksum = calculateChecksum(singleFramePacket, length - 2);
					if (checksum != singleFramePacket[length - 2])
						return -19;

					if (i == 0) {
						// In the first frame, the address, length and status bytes are skipped and
						// the 2 trailing bytes dropped, so a 9-byte frame yields 4 data bytes.
						dataBytesBuf.put(singleFramePacket, 3, length - 2 - 2 - 1); // 3: header
																						// packet length 2,
																						// 2: check sum
					} else {
						// Continuation frames have only address and length in front, so a 192-byte
						// frame yields 188 data bytes, which matches dataBytesOfOneFullFrame.
						dataBytesBuf.put(singleFramePacket, 2, length - 2 - 2); // 2: header, 2: check
																				// sum
					}
				}
			}

			// The joined payload overwrites the start of packet, which is why callers decode from
			// offset 0. Bytes beyond the payload keep their old contents.
			dataBytesBuf.rewind();
			dataBytesBuf.get(packet, 0, obj.getNeedReceivedDataSizeInt());
			return 0;

		} catch (Exception e) {
			e.printStackTrace();
			return -19;
		}
	}

	/**
	 * Wraps netData for device d. Up to 251 bytes go in a single frame whose length byte holds
	 * netData.length + 4, and 251 is the largest size whose length still fits in one byte (255).
	 * Longer data is split into 192-byte frames with 188 payload bytes each, followed by a shorter
	 * last frame. The first frame spends 4 of its 188 bytes on the total length and carries 184
	 * data bytes. An address that doesn't parse as an integer becomes 0.
	 */
	@Override
	protected byte[] packPacket(Device d, byte[] netData) {
		byte[] packet = null;
		if (netData.length > 251) {

			int addr = 0;
			byte checksum = 0;
			int count = 0;
			int length = 0;

			try {
				addr = Integer.parseInt(d.getAddress());

			} catch (Exception e) {
			}

			// The frame count covers the data plus the 4-byte total length at 188 bytes per frame.
			// Example: 300 bytes gives 304/188 = 1 with 116 left over, so 2 frames. 560 bytes
			// gives 564/188 = 3 with nothing left, so 3 frames.
			count = (netData.length + 4) / 188;
			int lastPacketLength = (netData.length + 4) % 188;
			if (lastPacketLength > 0)
				count++;

			// The total adds 4 bytes per frame (address, frame marker, checksum, trailing 0) plus
			// the 4-byte length field. For 300 bytes that is 2*4 + 300 + 4 = 312, made up of the
			// 192-byte first frame and a 120-byte last frame.
			length = (count * 4) + netData.length + 4;
			packet = new byte[length];

			// Send first frame
			byte[] firstPacket = new byte[192];

			// Byte 1 is 0 in the first frame and 1 in every later frame. It takes the place of the
			// length byte that a single frame carries there.
			firstPacket[0] = (byte) addr;
			firstPacket[1] = 0;
			int indexInNetData = 0;
			int indexInPacket = 0;

			// total
			System.arraycopy(CommConst.intToByteArray(length), 0, firstPacket, 2, 4);
			// data
			System.arraycopy(netData, indexInNetData, firstPacket, 6, 184);
			indexInNetData += 184;

			// checksum
			checksum = calculateChecksum(firstPacket, 190);
			// The checksum covers the first 190 bytes, header and data together. The final byte
			// stays 0, matching the single-frame layout.
			firstPacket[190] = checksum;

			// add 0
			firstPacket[191] = 0;

			System.arraycopy(firstPacket, 0, packet, indexInPacket, 192);
			indexInPacket += 192;

			// The first frame is already built and a partial last frame is handled separately. So
			// the middle-frame count is count minus 2 when there is a remainder and count minus 1
			// without one. For 560 bytes that gives 2 middle frames of 188, and 184 + 376 = 560.
			if (lastPacketLength > 0)
				count = count - 2;
			else
				count = count - 1;

			for (int i = 0; i < count; i++) {
				byte[] loopPacket = new byte[192];

				loopPacket[0] = (byte) addr;
				loopPacket[1] = 1;

				// data
				System.arraycopy(netData, indexInNetData, loopPacket, 2, 188);
				indexInNetData += 188;

				// checksum
				checksum = calculateChecksum(loopPacket, 190);
				loopPacket[190] = checksum;

				// add 0
				loopPacket[191] = 0;


				System.arraycopy(loopPacket, 0, packet, indexInPacket, 192);
				indexInPacket += 192;
			}

			if (lastPacketLength > 0) {
				// The last frame holds lastPacketLength data bytes plus 2 header and 2 trailer
				// bytes. For 300 bytes of data that is 116 + 4 = 120, exactly the data not sent in
				// the first frame.
				byte[] lastPacket = new byte[lastPacketLength + 2 + 2];

				lastPacket[0] = (byte) addr;
				lastPacket[1] = 1;

				// data
				System.arraycopy(netData, indexInNetData, lastPacket, 2, lastPacketLength);

				// checksum
				checksum = calculateChecksum(lastPacket, lastPacketLength + 2);
				lastPacket[lastPacketLength + 2] = checksum;

				// add 0
				lastPacket[lastPacketLength + 2 + 1] = 0;

				System.arraycopy(lastPacket, 0, packet, indexInPacket, lastPacketLength + 4);
			}

		} else {
			int addr = 0;
			int byteTotal = 0;

			// Single-frame layout: address, length byte, data, a checksum over the first
			// netData.length + 2 bytes, then 0. Ten data bytes give a 14-byte packet with 14 in
			// byte 1.
			packet = new byte[netData.length + 4];
			byte checksum = 0;
			try {
				addr = Integer.parseInt(d.getAddress());
				packet[0] = (byte) addr;
			} catch (Exception e) {
				packet[0] = 0x00;
			}

			byteTotal = netData.length + 2 + 2;

			packet[1] = (byte) byteTotal;

			for (int i = 0; i < netData.length; i++)
				packet[i + 2] = netData[i];

			checksum = calculateChecksum(packet, netData.length + 2);

			packet[netData.length + 2] = checksum;

			packet[netData.length + 3] = 0;
		}

		return packet;
	}

	// Computes the frame count and the total number of bytes to receive
	// (data plus 4 bytes per frame plus 1 trailing byte).
	@Override
	public boolean calculateTotalNeedReceiveBytes(int needReceiveDataBytes, CSCommDataAnalysisObj obj) {
		try {
			int numOfFrameInt = 0;
			int totalNeedReceiveBytes = 0;

			// A request of zero or fewer bytes leaves the frame count and total at 0. The values
			// are still stored and true is returned.
			if (needReceiveDataBytes > 0) {
				// Up to 250 bytes fit one frame. For example, 4 bytes need 4 + 5 = 9, which
				// matches a reply of address, length, status, 4 data bytes, checksum and trailer
				// as parsePacket reads it.
				if (needReceiveDataBytes > 250) {
					// Above 250 bytes, the frame count is the payload plus the status byte,
					// divided by 188 and rounded up. Example: 408 bytes gives 409/188 = 2
					// remainder 33, so 3 frames and 408 + 12 + 1 = 421 bytes. For 307 bytes it
					// gives 2 frames and 316 bytes.
					numOfFrameInt = (needReceiveDataBytes + 1) / dataBytesOfOneFullFrame; // 188 data bytes per full frame
					if (((needReceiveDataBytes + 1) % dataBytesOfOneFullFrame) > 0)
						numOfFrameInt++;

					totalNeedReceiveBytes = needReceiveDataBytes + numOfFrameInt * 4 + 1;

				} else {
					numOfFrameInt = 1;

					totalNeedReceiveBytes = needReceiveDataBytes + 4 + 1;
				}
			}

			obj.setNeedReceivedDataSizeInt(needReceiveDataBytes);
			obj.setNumOfFrameInt(numOfFrameInt);
			obj.setTotalNeedReceiveBytes(totalNeedReceiveBytes);

			// False comes back only when an exception is thrown, for instance when obj is null.
			// Every caller treats false as a sizing failure and returns its own failure value.
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// return value: < 0 indicates error, total received bytes means that we
	// received right data
	@Override
	public int getLoggerStatus(Device d, CSCOMM_LOGGER_STATUS loggerStatus) {
		try {

			byte[] comm = getCommandsUtil().commandLoggerGetStatus();

			// The status payload is 10 bytes. isAcPowerON and isSDCardIN send the same command and
			// each decode a different part of these 10 bytes.
			int needReceivedDataSizeInt = 3 * 2 + 4;

			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();

			if (calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj) == false)
				return -255;

			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

			int reply = sendCommand(d, comm, response, obj);

			// Only a positive reply fills loggerStatus. The success flag is set either way, so
			// callers such as readLoggerSampleByTimePeriod test the flag rather than the return
			// value.
			if (reply > 0) {
				loggerStatus.parseByteArray(response);
				loggerStatus.GET_LOGGER_STATUS_SUC = true;

			} else {
				loggerStatus.GET_LOGGER_STATUS_SUC = false;
			}

			return reply;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return -255;// error
	}

	// returns null on error
	public Boolean isAcPowerON(Device d) {
		try {
			byte[] comm = getCommandsUtil().commandLoggerGetStatus();

			int needReceivedDataSizeInt = 3 * 2 + 4;

			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();

			if (calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj) == false)
				return null;

			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

			int reply = sendCommand(d, comm, response, obj);

			if (reply <= 0)
				return null;

			// Reads the 4-byte word at payload offsets 4 to 7. It returns true only when both the
			// 0x0400 and the 0x4000 bits are set. A null return means the status could not be read
			// and is not the same as false.
			byte[] status = new byte[4];
			System.arraycopy(response, 4, status, 0, 4);

			int statusInt = CommConst.byteArrayToInt(status);
			if(((statusInt & 0x0400) == 0x0400) && ((statusInt & 0x4000) == 0x4000))
				return true;
			
			return false;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	// returns null on error
	public Boolean isSDCardIN(Device d) {
		try {
			byte[] comm = getCommandsUtil().commandLoggerGetStatus();

			int needReceivedDataSizeInt = 3 * 2 + 4;

			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();

			if (calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj) == false)
				return null;

			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

			int reply = sendCommand(d, comm, response, obj);

			if (reply <= 0)
				return null;

			// Reads the 2-byte value at payload offsets 8 and 9 and tests its lowest bit. A null
			// return means the status could not be read and is not the same as false.
			byte[] status = new byte[2];
			System.arraycopy(response, 8, status, 0, 2);

			int statusInt = CommConst.byteArrayToShort(status);
			if ((statusInt & 0x0001) == 0x0001)
				return true;

			return false;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public int setLoggerProtocolHeaderSetting(Device d, CSCOMM_LOGGER_HEADER_SETTING s) {
		// The DS310 settings are built from s: its recorded channels (bit i set and enabled), rate,
		// memory mode, averaging and start condition.
		CSCOMM_LOGGER_SETTING_DS310 loggerSetting = new CSCOMM_LOGGER_SETTING_DS310();
		byte[] channels = new byte[16];
		int count = 0;
		for (int i = 0; i < 16; i++) {
			// The mask 0x10001 << i needs both bit i and bit i+16 of ChannelSetting, and logical
			// channels are numbered from 1. Example: 0x00050005 sets both halves for bits 0 and 2,
			// so channels 1 and 3 are recorded. 0x00000005 on its own records none.
			if ((s.ChannelSetting & (0x10001 << i)) == (0x10001 << i))
				channels[count++] = (byte) (i + 1);
		}
		Calendar alarmTime = Calendar.getInstance();
		alarmTime.setTimeInMillis(CSCOMM_LOGGER_HEADER_SETTING.convertTime(s.AlarmTimeStart).getTime());
		// Only the first count entries are passed on. MemoryOrg 0, AverageValueFlag 1 and
		// StartCondition 1 become the three boolean options, and the description is empty. The
		// alarm time is taken from AlarmTimeStart through a Calendar in the default time zone.
		loggerSetting.initiateSettings(Arrays.copyOf(channels, count), s.SampleRate, s.MemoryOrg == 0, s.AverageValueFlag == 1,
				s.StartCondition == 1, alarmTime, "");

		return setLoggerSetting(d, loggerSetting);
	}

	/**
	 * Sends five partial-setting commands in a fixed order: channel count, rate, mode, alarm time
	 * and channel array. All five use one access code fetched at the start. The first reply of
	 * zero or less is returned at once, and the steps already applied stay on the device. A return
	 * of 0 means all five succeeded.
	 */
	public int setLoggerSetting(Device d, CSCOMM_LOGGER_SETTING_DS310 loggerSetting) {
		try {

			byte[] accessCode = CommConst.shortToByteArray(this.requestAccessCode(d));

			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if (calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj) == false)
				return -255;

			// One response buffer and one sizing object serve every step, because each step
			// expects the same 4-byte reply.
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

			byte[] comm = getCommandsUtil().commandLoggerSetLoggerSetting(CommConstDS310.LOG_CONTROL_LOG_SETTINGS_NUM_CH,
					loggerSetting, accessCode);

			int reply = sendCommand(d, comm, response, obj);

			if (reply <= 0)
				return reply;

			comm = getCommandsUtil().commandLoggerSetLoggerSetting(CommConstDS310.LOG_CONTROL_LOG_SETTINGS_RATE, loggerSetting, accessCode);
			reply = sendCommand(d, comm, response, obj);
			if (reply <= 0)
				return reply;

			comm = getCommandsUtil().commandLoggerSetLoggerSetting(CommConstDS310.LOG_CONTROL_LOG_SETTINGS_MODE, loggerSetting, accessCode);
			reply = sendCommand(d, comm, response, obj);
			if (reply <= 0)
				return reply;

			comm = getCommandsUtil().commandLoggerSetLoggerSetting(CommConstDS310.LOG_CONTROL_LOG_SETTINGS_ALARM_TIME,
					loggerSetting, accessCode);
			reply = sendCommand(d, comm, response, obj);
			if (reply <= 0)
				return reply;

			comm = getCommandsUtil().commandLoggerSetLoggerSetting(CommConstDS310.LOG_CONTROL_LOG_SETTINGS_CH_ARRAY,
					loggerSetting, accessCode);

			reply = sendCommand(d, comm, response, obj);
			System.out.println("setLoggerSetting reply="+reply );
			if (reply <= 0)
				return reply;

			return 0; // success

		} catch (Exception e) {
			e.printStackTrace();
		}

		return -255;// error
	}

	/**
	 * Returns the raw reply: positive on success, zero or negative as reported for a failure, and
	 * -255 on a sizing failure or exception.
	 */
	public int setEthernetSetting(Device d, CSCOMM_ETHERNET_SETTING_DS310 ethernetSetting) {
		int reply = -255;
		try {
			byte[] comm = getCommandsUtil().commandCommSetEthernetSetting(ethernetSetting);

			int needReceivedDataSizeInt = 4;

			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if (calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj) == false)
				return -255;

			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			reply = sendCommand(d, comm, response, obj);

			return reply;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return reply;// error
	}

	/**
	 * The 27-byte payload goes into a single frame of 32 bytes and is decoded by
	 * CSCOMM_ETHERNET_SETTING_DS310.parseByteArray. Any failure gives null.
	 */
	public CSCOMM_ETHERNET_SETTING_DS310 getEthernetSetting(Device d) {
		CSCOMM_ETHERNET_SETTING_DS310 setting = null;
		int reply = -255;
		try {

			byte[] comm = getCommandsUtil().commandCommGetEthernetSetting();
			int needReceivedDataSizeInt = 27;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if (calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj) == false)
				return null;

			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			reply = sendCommand(d, comm, response, obj);

			if (reply <= 0)
				return null;

			setting = new CSCOMM_ETHERNET_SETTING_DS310();
			setting.parseByteArray(response);

			return setting;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;// error
	}

	/**
	 * Unlike most getters here, a failed reply becomes -1 rather than being passed through. The
	 * address is the first payload byte read unsigned, so it ranges from 0 to 255.
	 */
	public int getRS485Address(Device d) {
		try {
			byte[] comm = getCommandsUtil().commandGetRS485Address();

			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if (calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj) == false)
				return -255;

			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

			int reply = sendCommand(d, comm, response, obj);
			if (reply <= 0)
				return -1;

			int address = CommConst.byteToInt(response[0]);
			return address;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1;// error
	}

	/**
	 * Changes the bus address. On a positive reply it also updates d, so later commands through d
	 * go to the new address. An exception returns -1.
	 */
	@Override
	public int setRS485Address(Device d, int address) {
		int reply = -255;
		try {
			byte[] comm = getCommandsUtil().commandSetRS485Address(address);

			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if (calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj) == false)
				return -255;

			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

			reply = sendCommand(d, comm, response, obj);

			if (reply > 0) {
				d.setAddress(String.valueOf(address));
			}

		} catch (Exception e) {
			e.printStackTrace();
			return -1;// error
		}

		return reply;
	}

	/**
	 * Sends the same command as setRS485Address, but d keeps its old address. Commands sent
	 * through d afterwards still use the old address until the caller changes it.
	 */
	public int setRS485AddressNoChanngeDeviceAddress(Device d, int address) {
		int reply = -255;
		try {
			byte[] comm = getCommandsUtil().commandSetRS485Address(address);

			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if (calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj) == false)
				return -255;

			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

			reply = sendCommand(d, comm, response, obj);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;// error
		}

		return reply;
	}

	/**
	 * Returns the raw reply, or -1 if an exception is thrown.
	 */
	public int setRS485Protocol(Device d, int protocol) {
		int reply = -255;
		try {
			byte[] comm = getCommandsUtil().commandSetRS485Protocol(protocol);

			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if (calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj) == false)
				return -255;

			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

			reply = sendCommand(d, comm, response, obj);

		} catch (Exception e) {
			e.printStackTrace();
			return -1;// error
		}

		return reply;
	}

	/**
	 * Returns the first payload byte as a signed value. The other three bytes copied along with it
	 * are not used.
	 */
	public int getRS485Protocol(Device d) {
		int reply = -255;
		try {

			byte[] comm = getCommandsUtil().commandGetRS485Protocol();
			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if (calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj) == false)
				return -255;

			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			reply = sendCommand(d, comm, response, obj);

			if (reply <= 0)
				return reply;

			byte[] status = new byte[4];
			System.arraycopy(response, 0, status, 0, 4);

			return status[0];

		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1;// error
	}

	/**
	 * Decodes the whole 4-byte payload as an int through CommConst.byteArrayToInt.
	 */
	public int getEthernetProtocol(Device d) {
		int reply = -255;
		try {
			byte[] comm = getCommandsUtil().commandGetEthernetProtocol();

			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if (calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj) == false)
				return -255;

			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

			reply = sendCommand(d, comm, response, obj);

			if (reply <= 0)
				return reply;

			byte[] status = new byte[4];
			System.arraycopy(response, 0, status, 0, 4);

			return CommConst.byteArrayToInt(status);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1;// error
	}

	/**
	 * Only the first 2 payload bytes are decoded, as a short.
	 */
	public int getEthernetMBAddress(Device d) {
		int reply = -255;
		try {
			byte[] comm = getCommandsUtil().commandGetEthernetMBAddress();
			
			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if (calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj) == false)
				return -255;

			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

			reply = sendCommand(d, comm, response, obj);

			if (reply <= 0)
				return reply;

			byte[] status = new byte[2];
			System.arraycopy(response, 0, status, 0, 2);

			return CommConst.byteArrayToShort(status);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1;// error
	}

	/**
	 * Returns the raw reply, or -1 if an exception is thrown.
	 */
	public int setEthernetProtocol(Device d, int protocol) {
		int reply = -255;
		try {
			byte[] comm = getCommandsUtil().commandSetEthernetProtocol(protocol);

			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if (calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj) == false)
				return -255;

			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

			reply = sendCommand(d, comm, response, obj);

		} catch (Exception e) {
			e.printStackTrace();
			return -1;// error
		}

		return reply;
	}

	/**
	 * The address is passed to the command builder as a short. Returns the raw reply, or -1 on
	 * exception.
	 */
	public int setEthernetMBAddress(Device d, short address) {
		int reply = -255;
		try {
			byte[] comm = getCommandsUtil().commandSetEthernetMBAddress(address);

			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if (calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj) == false)
				return -255;

			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

			reply = sendCommand(d, comm, response, obj);

		} catch (Exception e) {
			e.printStackTrace();
			return -1;// error
		}

		return reply; 
	}
	
	/**
	 * Sends struct_version and eep_status together in one command and returns the raw reply. An
	 * exception gives -1.
	 */
	public int setStructVersion(Device d, int struct_version, int eep_status) {
		int reply = -255;
		try {
			byte[] comm = getCommandsUtil().commandSetStructVersion(struct_version, eep_status);

			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if (calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj) == false)
				return -255;

			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

			reply = sendCommand(d, comm, response, obj);

		} catch (Exception e) {
			e.printStackTrace();
			return -1;// error
		}

		return reply;
	}




    /**
     * The 4-byte payload is decoded by CSCOMM_STRUCT_VERSION.parseByteArray. Any failure gives
     * null.
     */
    public CSCOMM_STRUCT_VERSION getStructVersion(Device dev) {
        int reply = -255;
        try {
            byte[] comm = getCommandsUtil().commandGetStructVersion();
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return null;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0) {
                return null;
            } else {
                CSCOMM_STRUCT_VERSION version = new CSCOMM_STRUCT_VERSION();
                version.parseByteArray(response);
                return version;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Returns the raw reply. Sizing failure gives -255 and an exception gives -1.
     */
    public int setDeviceLanguage(Device dev, int languageIndex) {
        int reply = -255;
        try {
            byte[] comm = getCommandsUtil().commandSetLANGUAGE(languageIndex);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return -255;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            return reply;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * Returns the language index as the first payload byte read unsigned. A reply of zero or less
     * passes through.
     */
    public int getDeviceLanguage(Device dev) {
        int reply = -255;
        try {
            byte[] comm = getCommandsUtil().commandGetLANGUAGE();
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return -255;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0) {
                return reply;
            } else {
                return CommConst.byteToInt(response[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * The argument named languageIndex is the value passed to the access-right command builder.
     * Returns the raw reply, or -1 on exception.
     */
    public int setDeviceAccessRigth(Device dev, int languageIndex) {
        int reply = -255;
        try {
            byte[] comm = getCommandsUtil().commandSetDeviceAccessRigth(languageIndex);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return -255;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            return reply;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * Returns the first payload byte read unsigned, or the reply when it is zero or less.
     */
    public int getDeviceAccessRigth(Device dev) {
        int reply = -255;
        try {
            byte[] comm = getCommandsUtil().commandGetDeviceAccessRight();
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return -255;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0) {
                return reply;
            } else {
                return CommConst.byteToInt(response[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * Returns the raw reply, or -255 on sizing failure or exception.
     */
    public int setMB485MDriverSetting(Device dev, CSCOMM_MB_DRIVER_SETTING setting) {
        int reply = -255;
        try {
            byte[] comm = getCommandsUtil().commandSetMB485MDriverSetting(setting);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return -255;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            return reply;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reply;
    }


    /**
     * Returns the raw reply, or -1 if an exception is thrown.
     */
    public int setMeasureErrorValue(Device dev, float value) {
        int reply = -255;
        try {
            byte[] comm = getCommandsUtil().commandSetMeasureErrorValue(value);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return -255;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            return reply;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * index selects which entry the command writes. Returns the raw reply, or -1 on exception.
     */
    public int setEXTANAADDITIONAL_TYPE(Device dev, int index, CSCOMM_EXT_ANA_ADDITIONAL_TYPE value) {
        int reply = -255;
        try {
            byte[] comm = getCommandsUtil().commandSetEXTANAADDITIONAL_TYPE(index, value);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return -255;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            return reply;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * Expects a 47-byte payload, which calculateTotalNeedReceiveBytes frames as a single 52-byte
     * reply. Any failure gives null.
     */
    public CSCOMM_EXT_ANA_ADDITIONAL_TYPE getEXTANAADDITIONAL_TYPE(Device dev, int index) {
        int reply = -255;
        CSCOMM_EXT_ANA_ADDITIONAL_TYPE cSCOMM_EXT_ANA_ADDITIONAL_TYPE = null;
        try {
            byte[] comm = getCommandsUtil().commandGetEXTANAADDITIONAL_TYPE(index);
            int needReceivedDataSizeInt = 47;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return null;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0) {
                return null;
            } else {
                cSCOMM_EXT_ANA_ADDITIONAL_TYPE = new CSCOMM_EXT_ANA_ADDITIONAL_TYPE();
                cSCOMM_EXT_ANA_ADDITIONAL_TYPE.parseByteArray(response);
                return cSCOMM_EXT_ANA_ADDITIONAL_TYPE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Returns the raw reply, or -1 if an exception is thrown.
     */
    public int setEXTANAADDITIONAL_TYPE_CRC(Device dev, short crc) {
        int reply = -255;
        try {
            byte[] comm = getCommandsUtil().commandSetEXTANAADDITIONAL_TYPE_CRC(crc);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return -255;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            return reply;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * Returns the 2-byte payload as a short. A failed reply or sizing gives -255 and an exception
     * gives -1.
     */
    public short getEXTANAADDITIONAL_TYPE_CRC(Device dev) {
        int reply = -255;
        try {
            byte[] comm = getCommandsUtil().commandGetEXTANAADDITIONAL_TYPE_CRC();
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return -255;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0) {
                return -255;
            } else {
                byte[] value = new byte[2];
                System.arraycopy(response, 0, value, 0, 2);
                return CommConst.byteArrayToShort(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * Failure values are folded into the float result: -255.0 for sizing, the reply itself as a
     * float for a reply of zero or less, and -1.0 for an exception.
     */
    public float getMeasureErrorValue(Device dev) {
        int reply = -255;
        try {
            byte[] comm = getCommandsUtil().commandGetMeasureErrorValue();
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return -255.0F;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            if (reply > 0) {
                byte[] value = new byte[4];
                System.arraycopy(response, 0, value, 0, 4);
                return CommConst.byteArrayToFloat(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1.0F;
        }
        return reply;
    }


    /**
     * Expects a 22-byte payload in one frame. Any failure gives null.
     */
    public CSCOMM_MB_DRIVER_SETTING getMB485MDriverSetting(Device dev) {
        CSCOMM_MB_DRIVER_SETTING setting = null;
        int reply = -255;
        try {
            byte[] comm = getCommandsUtil().commandGetMB485MDriverSetting();
            int needReceivedDataSizeInt = 22;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return null;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0) {
                return null;
            } else {
                setting = new CSCOMM_MB_DRIVER_SETTING();
                setting.parseByteArray(response);
                return setting;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Returns the raw reply, or -255 on sizing failure or exception.
     */
    public int setMB485SDriverSetting(Device dev, CSCOMM_MB_DRIVER_SETTING setting) {
        int reply = -255;
        try {
            byte[] comm = getCommandsUtil().commandSetMB485SDriverSetting(setting);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return -255;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);

            return reply;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reply;
    }


    /**
     * Same 22-byte layout as getMB485MDriverSetting, requested with the S command variant. Any
     * failure gives null.
     */
    public CSCOMM_MB_DRIVER_SETTING getMB485SDriverSetting(Device dev) {
        CSCOMM_MB_DRIVER_SETTING setting = null;
        int reply = -255;
        try {
            byte[] comm = getCommandsUtil().commandGetMB485SDriverSetting();
            int needReceivedDataSizeInt = 22;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return null;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0) {
                return null;
            } else {
                setting = new CSCOMM_MB_DRIVER_SETTING();
                setting.parseByteArray(response);
                return setting;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Fetches an access code and sends the automatic start-time command with it. A reply of zero
     * or less is printed to standard error and returned.
     */
    public int setLoggerStartTimeAuto(Device dev) {
        int reply = -255;
        try {
            byte[] accessCode = CommConst.shortToByteArray(requestAccessCode(dev));
            byte[] comm = getCommandsUtil().commandLoggerStartTimeAuto(accessCode);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return -255;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            if (reply > 0) {
                return reply;
            }
            System.err.println("set log error 7 err = " + reply);
            return reply;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reply;
    }


    /**
     * Writes logger settings step by step and fetches a fresh access code before almost every
     * step. The order is: description; channel count, only when numberOfChannel is non-zero; rate;
     * mode; alarm time, only when needSetTime is set; and the channel array, only when
     * numberOfChannel is non-zero. Each early step returns its reply as soon as it is zero or
     * less. A return of 0 means every step succeeded.
     */
    public int setLoggerSettingByConfigSW(Device dev, CSCOMM_LOGGER_SETTING_DS310 loggerSetting, boolean needSetTime) {

        int reply = -255;
        try {
            byte[] accessCode = CommConst.shortToByteArray(requestAccessCode(dev));
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return -255;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

            byte[] comm = getCommandsUtil().commandLoggerSetLoggerSetting(CommConstDS310.LOG_CONTROL_LOG_SETTINGS_DESP,
                    loggerSetting, accessCode);
            reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0) {
                System.err.println("set log error 1");
                return reply;
            }

            if (loggerSetting.numberOfChannel != 0) {
                accessCode = CommConst.shortToByteArray(requestAccessCode(dev));

                comm = getCommandsUtil().commandLoggerSetLoggerSetting(CommConstDS310.LOG_CONTROL_LOG_SETTINGS_NUM_CH,
                        loggerSetting, accessCode);
                reply = sendCommand(dev, comm, response, obj);
                if (reply <= 0) {
                    System.err.println("set log error 2");
                    return reply;
                }
            }

            accessCode = CommConst.shortToByteArray(requestAccessCode(dev));
            comm = getCommandsUtil().commandLoggerSetLoggerSetting(CommConstDS310.LOG_CONTROL_LOG_SETTINGS_RATE,
                    loggerSetting, accessCode);
            reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0) {
                System.err.println("set log error 3+ reply = " + reply);
                return reply;
            }

            accessCode = CommConst.shortToByteArray(requestAccessCode(dev));
            comm = getCommandsUtil().commandLoggerSetLoggerSetting(CommConstDS310.LOG_CONTROL_LOG_SETTINGS_MODE,
                    loggerSetting, accessCode);
            reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0) {
                System.err.println("set log error 4");
                return reply;
            }
            if (needSetTime) {
                accessCode = CommConst.shortToByteArray(requestAccessCode(dev));
                comm = getCommandsUtil().commandLoggerSetLoggerSetting(
                        CommConstDS310.LOG_CONTROL_LOG_SETTINGS_ALARM_TIME, loggerSetting, accessCode);
                reply = sendCommand(dev, comm, response, obj);
                if (reply <= 0) {
                    System.err.println("set log error 5");
                    return reply;
                }
                // S331 devices also get the automatic start-time command, reusing the access code
                // fetched for the alarm-time step. If it fails, the failure is only printed and
                // the sequence continues.
                if (dev.getIdentification() == CommConstDS310.S331_DEVICE_ID) {
                    comm = getCommandsUtil().commandLoggerStartTimeAuto(accessCode);
                    reply = sendCommand(dev, comm, response, obj);
                    if (reply < 0) {
                        System.err.println("set log error 7 error = " + reply);
                    }
                }
            }

            if (loggerSetting.numberOfChannel != 0) {
                // The channel array is built for the device's maximum channel count, read from the
                // first payload byte. If that query fails, 100 is used.
                comm = getCommandsUtil().commandGetMaxChannelCount();
                reply = sendCommand(dev, comm, response, obj);

                int maxCount = 100;
                if (reply > 0) {
                    maxCount = CommConst.byteToInt(response[0]);
                }

                accessCode = CommConst.shortToByteArray(requestAccessCode(dev));
                comm = getCommandsUtil().commandLoggerSetLoggerArray(maxCount, loggerSetting, accessCode);
                reply = sendCommand(dev, comm, response, obj);

            }
            // This check sees only the last command sent. When the channel array is skipped, that
            // is the mode, alarm-time or start-time reply.
            if (reply <= 0) {
                return reply;
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -255;
    }


    /**
     * Reads every setting at once as a 307-byte payload (two frames, 316 bytes on the wire) into
     * the classic structure. Returns null if the reply fails or the structure doesn't parse.
     */
    @Override
    public CSCOMM_LOGGER_SETTING_CLASSIC getLoggerSetting(Device dev, byte[] accessCode) {
        CSCOMM_LOGGER_SETTING_CLASSIC loggerSetting = null;
        int reply = -255;
        try {
            byte[] comm = getCommandsUtil().commandLoggerGetLoggerSetting(CommConstDS310.LOG_CONTROL_LOG_SETTINGS_ALL,
                    accessCode);
            int needReceivedDataSizeInt = 307;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return null;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0) {
                return null;
            } else {
                loggerSetting = new CSCOMM_LOGGER_SETTING_CLASSIC();
                if (!loggerSetting.parseByteArray(response)) {
                    return null;

                }
                return loggerSetting;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Same full read with the new command variant. The 408-byte payload arrives as 421 bytes over
     * three frames and is parsed into the DS310 structure.
     */
    public CSCOMM_LOGGER_SETTING_DS310 getLoggerSettingNew(Device dev, byte[] accessCode) {
        CSCOMM_LOGGER_SETTING_DS310 loggerSetting = null;
        int reply = -255;
        try {
            byte[] comm = getCommandsUtil().commandLoggerGetLoggerSettingNew(CommConstDS310.LOG_CONTROL_LOG_SETTINGS_ALL,
                    accessCode);
            int needReceivedDataSizeInt = 408;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return null;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0) {
                return null;
            } else {
                loggerSetting = new CSCOMM_LOGGER_SETTING_DS310();
                if (!loggerSetting.parseByteArray(response)) {
                    return null;

                }
                return loggerSetting;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Starts logging in this order: request an access code (stored on dev), save the access right,
     * then send the start command with the stored code. A failed save returns -255 without
     * starting. A negative start reply releases the access right again. A reply of zero or more
     * keeps the right held and is returned.
     */
    @Override
    public int startLogger(Device dev) {
        int reply = -255;
        int reponseSaveAccessCode = -1;
        try {
            requestAccessCode(dev);

            reponseSaveAccessCode = saveAccessRight(dev);
            if (reponseSaveAccessCode < 0) {
                return -255;
            }

            byte[] comm = getCommandsUtil().commandLoggerStartLogger(CommConstDS310.LOG_CONTROL_LOG_START_ALARM_TIME,
                    CommConst.shortToByteArray(dev.getLoggerAccessCode()));
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return -255;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            if (reply < 0) {
                releaseAccessRight(dev);
                return reply;
            }
            return reply;
        } catch (Exception e) {
            // The access right is released only if saveAccessRight had returned a non-negative
            // value. An exception before or during the save skips the release.
            if (reponseSaveAccessCode >= 0) {
                releaseAccessRight(dev);
            }
            e.printStackTrace();
        }
        return -255;
    }

    // Starts the logger directly, without saving the access right
    public int startLoggerByCSNoNeedSaveAccessRight(Device dev) {
        int reply = -255;
        try {
            // Uses the code that requestAccessCode returns instead of re-reading dev. Both
            // branches below return the reply unchanged, so positive, zero and negative replies
            // all reach the caller.
            byte[] accessCode = CommConst.shortToByteArray(requestAccessCode(dev));
            byte[] comm = getCommandsUtil().commandLoggerStartLogger(CommConstDS310.LOG_CONTROL_LOG_START_ALARM_TIME,
                    accessCode);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return -255;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0) {
               return reply;
            } else {
               return reply;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -255;
    }




   /**
    * Stop logger
    */
   @Override
   public int stopLogger(Device dev) {
      int reply = -255;
      try {
         // The stop command carries the stored access code, the task id from
         // CommConstDS310.LOG_STOP_TASK_ID and the stop-command reason.
         requestAccessCode(dev);
         byte[] comm = getCommandsUtil().commandLoggerStopLogger(CommConstDS310.LOG_STOP_TASK_ID, CommConstDS310.LOG_STOP_REASON_LOG_STOP_CMD, CommConst.shortToByteArray(dev.getLoggerAccessCode()));

         int needReceivedDataSizeInt = 4;
         CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();

         if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
            return -255;
         }

         byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

         reply = sendCommand(dev, comm, response, obj);

         // A negative stop reply returns without releasing the access right. A reply of zero or
         // more goes on to the release.
         if (reply < 0) {
            System.out.println("stop logger fail!");
            return reply;
         } else {

            // Authority Lock:
            reply = releaseAccessRight(dev);
            if (reply < 0) {
               // Logger busy: retry the release for up to about 20 seconds
               int loggerIsBusy = ErrorCode.ERROR_LOG_BUSY;
               // releaseAccessRight already retries busy replies up to 200 times by itself, so
               // this loop only adds further rounds when it still reports busy. Any other negative
               // release result is replaced by ERROR_RELEASE_ACCESS_CODE, while a non-negative one
               // is returned.
               if (reply == loggerIsBusy) {
                  Thread.sleep(100);
                  for (int j = 0; j < 200; j++) {
                     reply = releaseAccessRight(dev);
                     if (reply != loggerIsBusy) {
                        break;
                     }

                     Thread.sleep(100);
                  }
               }

               if (reply >= 0) {
                  return reply;
               } else {
                  return ErrorCode.ERROR_RELEASE_ACCESS_CODE;
               }
            } else {
               System.out.println("stop logger succ!");
               return reply;
            }
         }

      } catch (Exception e) {
         System.out.println("stop logger err!");
         e.printStackTrace();
         return -255;
      }
   }

   /**
    * Set device time
    */
   @Override
   public int setDeviceTime(Device dev, Calendar timeC) {
      int reply = -255;
      try {
         // The calendar is converted to the device RTC form and then to a long, which is sent as 8
         // little-endian bytes. getDeviceTime reverses the same steps.
         long time = CommConstDS310.RTCTimeToLong(CommConstDS310.CalendarToRTCTime(timeC));

         byte[] byteArray = new byte[8];
         ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
         byteBuf.order(ByteOrder.LITTLE_ENDIAN);

         byteBuf.putLong(time);
         byte[] byteTime = byteArray;
         byte[] comm = getCommandsUtil().commandSetDeviceTime(byteTime);
         int needReceivedDataSizeInt = 4;
         CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();

         if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
            return -255;
         }

         byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

         reply = sendCommand(dev, comm, response, obj);
         if (reply <= 0) {
            System.out.println("Set device time fail!");
            return reply;
         } else {
            System.out.println("Set device time succ!");
            return reply;
         }
      } catch (Exception e) {
         System.out.println("Set device time err!");
         e.printStackTrace();
         return -255;
      }
   }

   /**
    * Set device service information
    */
   public int setServiceInfo(Device dev, CSCOMM_SERVICE_COMPANY_INFO info) {
      int reply = -255;
      try {
         byte[] comm = getCommandsUtil().commandSetServiceINFO(info);
         int needReceivedDataSizeInt = 4;
         CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();

         if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
            return -255;
         }

         byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

         reply = sendCommand(dev, comm, response, obj);

         if (reply <= 0) {
            System.out.println("Set service info fail!");
            return reply;
         } else {
            System.out.println("Set service info succ!");
            return reply;
         }
      } catch (Exception e) {
         System.out.println("\"Set service info err!");
         e.printStackTrace();
         return -255;
      }
   }

   /**
    * Get device service information
    */
   public CSCOMM_SERVICE_COMPANY_INFO getServiceInfo(Device dev) {
      int reply = -255;
      try {
         byte[] comm = getCommandsUtil().commandGetServiceINFO();
         // Expects a 116-byte payload in one frame, decoded by
         // CSCOMM_SERVICE_COMPANY_INFO.parseByteArray. Any failure gives null.
         int needReceivedDataSizeInt = 116;
         CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();

         if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
            return null;
         }

         byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

         reply = sendCommand(dev, comm, response, obj);

         if (reply <= 0) {
            System.out.println("Get service info fail!");
            return null;
         } else {

            CSCOMM_SERVICE_COMPANY_INFO info = new CSCOMM_SERVICE_COMPANY_INFO();
            info.parseByteArray(response);

            return info;
         }
      } catch (Exception e) {
         System.out.println("\"Get service info err!");
         e.printStackTrace();
         return null;
      }
   }

   @Override
   public int getDeviceTime(Device dev, Calendar time) {
      int reply = -255;
      try {

         byte[] comm = getCommandsUtil().commandGetDeviceTime();
         int needReceivedDataSizeInt = 8;
         CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();

         if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
            return -255;
         }

         byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

         reply = sendCommand(dev, comm, response, obj);

         if (reply <= 0) {
            System.out.println("Get device time fail!");
            return reply;
         } else {
            byte[] byteArray = new byte[8];

            // The 8-byte payload is read little-endian, matching setDeviceTime, and decoded into
            // the caller's Calendar, which is changed in place.
            System.arraycopy(response, 0, byteArray, 0, 8);

            ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
            byteBuf.order(ByteOrder.LITTLE_ENDIAN);

            long longResult = byteBuf.getLong();

            CommConstDS310.RTCLongToTime(time, longResult);

            System.out.println("Get device time succ!");
            return reply;
         }
      } catch (Exception e) {
         System.out.println("Get device time err!");
         e.printStackTrace();
         return -255;
      }
   }

   /**
    * Logger
    */

   @Override
   public int getLoggerNumberOfProtocolHeader(Device dev) {
      // Each logger file is reported as one protocol header, so the header count is the file count
      // from getLoggerNumOfFiles.
      return getLoggerNumOfFiles(dev);
   }

   @Override
   public NProtocolHeader convertFileInformationToProtocolHeader(CSCOMM_LOGGER_FILE_INFO_DS310 pSetting, Device dev, short pheaderIndex) {
      NProtocolHeader pheader = new NProtocolHeader();
      try {
         Calendar time = Calendar.getInstance();
         CommConstDS310.RTCLongToTime(time, pSetting.timeFirstSample);

         // The start time is cut to whole seconds by integer division: 1234567 ms becomes 1234000.
         pheader.StartTime = time.getTimeInMillis() / 1000 * 1000;
         pheader.SampleRate = pSetting.sampleRate;
         // The channel count is read unsigned. Each file is described as coming from exactly one
         // device.
         pheader.NumOfChannels = CommConst.byteToInt(pSetting.numOfChannel);
         pheader.NumOfSamples = pSetting.numOfSample;
         pheader.NumOfDevices = 1;
         // Text fields stop at the first zero byte, are decoded as UTF-8 and then go through
         // CommConst.ValidateString. An exception anywhere in the conversion returns null instead
         // of a partly filled header.
         pheader.setDescription(CommConst.ValidateString(byteArrayToUTFStringStopAt0(pSetting.decription)));
         pheader.FileName = CommConst.ValidateString(byteArrayToUTFStringStopAt0(pSetting.fileName));
      } catch (Exception e) {
         return null;
      }
      return pheader;
   }

   /**
    * The 4-byte payload is the number of files on the logger. A reply of zero or less passes
    * through.
    */
   private int getLoggerNumOfFiles(Device dev) {
      int reply = -255;
      try {
         byte[] comm = getCommandsUtil().commandLoggerGetFileNumber();
         int needReceivedDataSizeInt = 4;
         CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();

         if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
            return -255;
         }

         byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

         reply = sendCommand(dev, comm, response, obj);

         if (reply <= 0) {
            return reply;
         } else {
            byte[] status = new byte[4];
            System.arraycopy(response, 0, status, 0, 4);
            return CommConst.byteArrayToInt(status);
         }

      } catch (Exception e) {
         e.printStackTrace();
         reply = -255;
      }
      return reply;
   }

   @Override
   public ArrayList<CSCOMM_LOGGER_FILE_INFO_DS310> getLoggerFileList(Device dev, int numOfFile, int control) {
      int reply = -255;
      try {
         // An access code is fetched first because the list command embeds the stored code.
         requestAccessCode(dev);

         // 161 bytes per file entry plus one leading count byte
         short length = (short) ((161 * numOfFile) + 1);
         // length is cast to short, so numOfFile up to 203 keeps it positive (161*203 + 1 =
         // 32684). The same short value is also sent inside the command.
         int needReceivedDataSizeInt = length;
         CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();

         if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
            return null;
         }

         byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
         // control is truncated to one byte. The stored access code goes in as 2 bytes.
         byte[] comm = getCommandsUtil().commandLoggerGetFileList(CommConst.shortToByteArray(length), (byte) control, CommConst.shortToByteArray(dev.getLoggerAccessCode()));
         reply = sendCommand(dev, comm, response, obj);

         ArrayList<CSCOMM_LOGGER_FILE_INFO_DS310> ds310List = null;
         if (reply <= 0) {
            return null;
         } else {
            ds310List = new ArrayList<CSCOMM_LOGGER_FILE_INFO_DS310>();

            int oneLen = 161;
            int i = 1;

            // The first response byte holds the count of entries actually returned, which can be
            // fewer than requested; the loop walks only that many 161-byte records. The count
            // byte is read unsigned.
            length = (short) (oneLen * CommConst.byteToInt(response[0]) + 1);

            while (i < length) {
               byte[] singlePacket = Arrays.copyOfRange(response, i, i + oneLen);
               CSCOMM_LOGGER_FILE_INFO_DS310 structValue = new CSCOMM_LOGGER_FILE_INFO_DS310();
               // Records that fail to parse are skipped, so the list can be shorter than the count
               // byte says.
               if (structValue.parseByteArray(singlePacket)) {
                  ds310List.add(structValue);
                  i += oneLen;
               } else {
                  i += oneLen;
               }
            }
         }

         return ds310List;
      } catch (Exception e) {
         e.printStackTrace();
      }
      return null;
   }

   /**
    * Uses whatever access code dev already holds and does not request one, so callers run
    * requestAccessCode first. The download methods call it before opening a file and again after
    * reading.
    */
   @Override
   public int readLoggerFinish(Device dev) {
      byte[] comm = getCommandsUtil().commandLoggerReadingFinished(CommConst.shortToByteArray(dev.getLoggerAccessCode()));

      int needReceivedDataSizeInt = 4;
      CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
      if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
         return -255;
      }

      byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

      int reply = sendCommand(dev, comm, response, obj);

      logger.info("Read logger Finish. reply = " + reply);
      return reply;
   }

   /**
    * A null or blank name returns -255 without sending anything. The name is packed into 12 bytes
    * by CommConst.stringToByteArray, interval into one byte, and the stored access code is used as
    * it is.
    */
   @Override
   public int readLoggerOpenFile(Device dev, String fileName, int interval) {
      if (fileName == null) {
         return -255;
      } else if ("".equals(fileName.trim())) {
         return -255;
      } else {

         byte[] comm = getCommandsUtil().commandLoggerOpenFile(CommConst.stringToByteArray(fileName, 12), (byte) interval, CommConst.shortToByteArray(dev.getLoggerAccessCode()));

         int needReceivedDataSizeInt = 4;
         CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
         if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
            return -255;
         }

         byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

         int reply = sendCommand(dev, comm, response, obj);

         logger.info("Read Logger Open file. reply = " + reply);
         return reply;
      }
   }

   /**
    * Copies length raw bytes of a logger file and appends them to databaseDirectory +
    * writeFileName. The sequence is finish, open, set reading time to 0, chunked reads each with a
    * fresh access code, and a final finish. Setting CommConstDS310.isDeleteLoggerFile stops the
    * work with -256 at each checkpoint. When writeFileName differs from fileName, the copied file
    * gets a new Pref written into its protocol and channel headers.
    */
   @Override
   public int readLoggerCSDFileHeader(Device dev, String fileName, String databaseDirectory, int interval, int length, String writeFileName, CSMDF myDB) {
      logger.info("Read logger CSD file header.");
      int reply = -255;

      File csdFile = new File(databaseDirectory + writeFileName);

      FileOutputStream fileOut = null;
      try {
         if (CommConstDS310.isDeleteLoggerFile) {
            if (fileOut != null) {
               fileOut.close();
            }
            return -256;
         }

         requestAccessCode(dev);
         reply = readLoggerFinish(dev);
         // A finish reply of zero or less aborts with -255 before the logger file is opened.
         if (reply <= 0) {
            return -255;
         }

         reply = readLoggerOpenFile(dev, fileName, interval);

         if (reply > 0) {     
            if (CommConstDS310.isDeleteLoggerFile) {
               if (fileOut != null) {
                  fileOut.close();
               }

               return -256;
            }

            fileOut = new FileOutputStream(csdFile, true);

            // Chunk size depends on the link: 1024 bytes for DS300 devices, 2048 when the stop
            // task id is the Ethernet one, and 32768 otherwise. The value lives in a static field,
            // so it is shared by every instance and every download.
            if (CommConstDS310.DS300_DEVICE_ID == dev.getIdentification()) {
               CommConstDS310.LOGGER_READ_ONETIME_SIZE = 1024;
            } else if (CommConstDS310.LOG_STOP_TASK_ID == CommConstDS310.LOG_STOP_TASK_ID_ETHERNET) {
               CommConstDS310.LOGGER_READ_ONETIME_SIZE = 2048;
            } else {
               CommConstDS310.LOGGER_READ_ONETIME_SIZE = 32768;
            }

            int oneTimeRecLen = CommConstDS310.LOGGER_READ_ONETIME_SIZE;
            // The chunk count rounds up. Length 70000 with 32768-byte chunks needs 3 reads of
            // 32768, 32768 and 4464 bytes.
            int sendTimes = length / oneTimeRecLen;
            if (length % oneTimeRecLen > 0) {
               sendTimes++;
            }

            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();

            // Reading starts at time 0. The reply is only logged and does not stop the download.
            reply = setLoggerReadingTime(dev, 0);
            logger.info("Set logger reading time. reply = " + reply);

            for (int i = 1; i <= sendTimes; i++) {
               if (CommConstDS310.isDeleteLoggerFile) {
                  if (fileOut != null) {
                     fileOut.close();
                  }

                  logger.error("COMM STOP AND DELETE FILE");

                  return -256;
               }

               // Only the last chunk can go past length, so the shrink happens at most once.
               if (i * oneTimeRecLen > length) {
                  oneTimeRecLen = length - (i - 1) * oneTimeRecLen;
               }

               requestAccessCode(dev);

               if (!calculateTotalNeedReceiveBytes(oneTimeRecLen, obj)) {
                  return -255;
               }

               byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
               byte[] comm = getCommandsUtil().commandLoggerReadFile(CommConst.intToByteArray(oneTimeRecLen), CommConst.shortToByteArray(dev.getLoggerAccessCode()));

               reply = sendCommand(dev, comm, response, obj);
               // A failed chunk ends the loop. Bytes already written stay in the file, the header
               // update and final finish still run, and the failing reply is returned.
               if (reply <= 0) {
                  logger.error("Logger Read File. reply = " + reply);
                  break;
               }

               byte[] values = new byte[oneTimeRecLen];

               System.arraycopy(response, 0, values, 0, oneTimeRecLen);

               fileOut.write(values);
            }

            if (fileOut != null) {
               fileOut.close();
            }

            if (!fileName.equals(writeFileName)) {
               try {
                  NProtocolHeader myPHeader = myDB.readProtocolHeader(csdFile);

                  // The new Pref is time-based: the current time in milliseconds times 100, plus a
                  // random value from 0 to 99.
                  myPHeader.Pref = System.currentTimeMillis() * 100 + (int) (Math.random() * 100);

                  // The file is opened in rwd mode, so every write of file content reaches storage
                  // synchronously.
                  RandomAccessFile ranFile = new RandomAccessFile(csdFile, "rwd");// Rest
                  // of
                  // attr.
                  // excluding
                  // Pref
                  // and
                  // number of
                  // channels
                  myPHeader.writePrefAndCRCIntoFile(ranFile, CSMDF.POSITION_PROTOCOL_HEADER, myPHeader.Pref, writeFileName);

                  // Each channel header's Pref is rewritten at POSITION_1ST_CHANNEL_HEADER plus
                  // 918 bytes per channel number. For example, channel 3 is at that position +
                  // 2754.
                  ArrayList<NChannelHeader> CHeaders = CSMDF.findChannelHeaders(myPHeader.Pref);

                  int chSize = CHeaders.size();
                  long position = 0;

                  for (int i = 0; i < chSize; i++) {
                     NChannelHeader chheader = (NChannelHeader) CHeaders.get(i);
                     chheader.Pref = myPHeader.Pref;
                     position = CSMDF.POSITION_1ST_CHANNEL_HEADER + chheader.ChannelNumber * 918L;
                     chheader.writePrefIntoFile(ranFile, position, chheader.Pref);
                  }
                  ranFile.close();

                  if (CommConstDS310.isDeleteLoggerFile) {

                     if (fileOut != null) {
                        fileOut.close();
                     }

                     if (ranFile != null) {
                        ranFile.close();
                     }

                     return -256;
                  }
               } catch (Exception e) {
                  // Any failure in the header update returns -255, or -256 when the abort flag is
                  // set, and skips the final finish.
                  if (CommConstDS310.isDeleteLoggerFile) {
                     return -256;
                  } else {
                     return -255;
                  }
               }
            }

            // The reply from the last open or read is returned, so a positive value means every
            // chunk arrived.
            readLoggerFinish(dev);
         }
         return reply;
      } catch (Exception e) {
         if (fileOut != null) {
            try {
               fileOut.close();
            } catch (IOException ex) {
               logger.error(ex.getMessage());
            }
         }
         e.printStackTrace();
         return -255;
      }
   }



    /**
     * Appends every sample of one logger file to an existing local file and renumbers the records
     * from 0. For files still marked running, it also updates the local protocol header and each
     * channel's min and max. Returns the last read reply, -255 for a missing file or a failure, or
     * -256 when the abort flag is set.
     */
    @Override
    public int readSingleLoggerCSDSample(CSMDF myDB, Device dev,
            String fileName, String databaseDirectory,
            int interval, CSCOMM_LOGGER_FILE_INFO_DS310 loggerFileInfo) {
        int reply = -255;
        FileOutputStream fileOut = null;
        try {
            File csdFile = new File(databaseDirectory + fileName);
            // The local file must already exist, since it is only appended to. Otherwise the
            // method returns -255 without contacting the device.
            if (!csdFile.exists()) {
                return reply;
            }
            if (CommConstDS310.isDeleteLoggerFile) {
                if (fileOut != null) {
                    fileOut.close();
                }
                return -256;
            }
            requestAccessCode(dev);
            readLoggerFinish(dev);
            reply = readLoggerOpenFile(dev, CommConst.byteArrayToString(loggerFileInfo.fileName), interval);
            if (reply > 0) {
                fileOut = new FileOutputStream(csdFile, true);
                if (CommConstDS310.isDeleteLoggerFile) {
                    if (fileOut != null) {
                        fileOut.close();
                    }
                    return -256;
                }
                int recordID = 0;
                /*
                 * The buffer size = CommConstDS310.LOGGER_READ_ONETIME_SIZE
                 */
                int oneSampleLength = CommConst.byteToInt(loggerFileInfo.numOfChannel) * 8 + 4;
                if (oneSampleLength <= 0) {
                    return -255;
                }
                int numOfSample = loggerFileInfo.numOfSample;
                if (CommConstDS310.DS300_DEVICE_ID == dev.getIdentification()) {
                    CommConstDS310.LOGGER_READ_ONETIME_SIZE = 1024;
                } else if (CommConstDS310.LOG_STOP_TASK_ID == CommConstDS310.LOG_STOP_TASK_ID_ETHERNET) {
                    CommConstDS310.LOGGER_READ_ONETIME_SIZE = 2048;
                } else {
                    CommConstDS310.LOGGER_READ_ONETIME_SIZE = 32768;
                }
                // Each sample is a 4-byte record id plus an 8-byte value per channel, and each
                // read takes as many whole samples as fit in a chunk. Example: 4 channels make
                // 36-byte samples, so 32768/36 = 910 samples or 32760 bytes per read.
                int oneTimeRecSample = CommConstDS310.LOGGER_READ_ONETIME_SIZE / oneSampleLength;
                int oneTimeRecLen = oneTimeRecSample * oneSampleLength;
                // Reading starts at the file's first sample time. On failure the method waits 500
                // ms, fetches a new access code and tries once more, then closes the file and
                // returns the error.
                int result = setLoggerReadingTime(dev, loggerFileInfo.timeFirstSample);
                logger.info("Set logger reading time. with arg = " + loggerFileInfo.timeFirstSample + " reply = " + result);
                if (result < 0) {
                    Thread.sleep(500L);
                    if (CommConstDS310.isDeleteLoggerFile) {
                        if (fileOut != null) {
                            fileOut.close();
                        }
                        return -256;
                    }
                    requestAccessCode(dev);
                    result = setLoggerReadingTime(dev, loggerFileInfo.timeFirstSample);
                    if (result < 0) {
                        logger.error("readSingleLoggerCSDSample setLoggerReadingTime result=" + result);
                        fileOut.close();
                        return result;
                    }
                }
                // The strict comparison leaves a final read of 1 to oneTimeRecSample samples for
                // after the loop, so an exact multiple ends with one full-sized remainder read.
                while (numOfSample > oneTimeRecSample) {
                    if (CommConstDS310.isDeleteLoggerFile) {
                        if (fileOut != null) {
                            fileOut.close();
                        }
                        return -256;
                    }
                    ByteBuffer reBuf = ByteBuffer.allocate(oneTimeRecLen);
                    reply = readLoggerSample(dev, reBuf, oneTimeRecLen);
                    if (reply <= 0) {
                        logger.error("readSingleLoggerCSDSample result=" + result);
                        break;
                    }
                    if (reBuf != null) {
                        //write Rec ID to reBuf && write to the file
                        for (int i = 1; i <= oneTimeRecSample; i++) {
                            // The device's record id in each sample is overwritten with a running
                            // number. putInt writes at the sample's start, then position jumps to
                            // the next sample, 36 bytes later for 4 channels.
                            reBuf.putInt(recordID);
                            reBuf.position(oneSampleLength * i);
                            recordID++;
                        }
                    }
                    reBuf.rewind();
                    byte[] values = new byte[oneTimeRecLen];
                    reBuf.get(values, 0, oneTimeRecLen);
                    fileOut.write(values);
                    numOfSample -= oneTimeRecSample;
                }
                //remain number, send command receive data
                if (numOfSample > oneTimeRecSample) {
                    // The sample count can still exceed one chunk here only when the loop stopped
                    // on a failed read. In that case the file is closed and -255 returned.
                    if (fileOut != null) {
                        fileOut.close();
                    }
                    logger.error("readSingleLoggerCSDSample result= Number of Sample > One time rec sample");
                    return -255;
                }
                if (numOfSample > 0) {
                    if (CommConstDS310.isDeleteLoggerFile) {
                        if (fileOut != null) {
                            fileOut.close();
                        }
                        return -256;
                    }
                    // The remainder read is sized to exactly the samples left: 25 samples of 36
                    // bytes is 900 bytes.
                    oneTimeRecLen = numOfSample * oneSampleLength;
                    ByteBuffer reBuf = ByteBuffer.allocate(oneTimeRecLen);
                    reply = readLoggerSample(dev, reBuf, oneTimeRecLen);
                    if (reply > 0) {
                        //write Rec ID to reBuf && write to the file
                        if (reBuf != null) {
                            for (int i = 1; i <= numOfSample; i++) {
                                reBuf.putInt(recordID);
                                reBuf.position(oneSampleLength * i);
                                recordID++;
                            }
                        }
                        reBuf.rewind();
                        byte[] values = new byte[oneTimeRecLen];
                        reBuf.get(values, 0, oneTimeRecLen);
                        fileOut.write(values);
                    } else {
                        logger.error("readSingleLoggerCSDSample result=" + result);
                    }
                }

                if (fileOut != null) {
                    fileOut.close();
                }

                if ((loggerFileInfo.status & CommConstDS310.LOG_STATUS_RUN) == CommConstDS310.LOG_STATUS_RUN) {
                    /*
                     * Stopped by power loss: only log the status.
                     * Otherwise update the CSD header and the channel min/max values.
                     */
                    if ((loggerFileInfo.status & CommConstDS310.LOG_STATUS_STOP_POWERLOSS) == CommConstDS310.LOG_STATUS_STOP_POWERLOSS) {
                        logger.info("loggerFileInfo.status=" + loggerFileInfo.status);
                    } else {
                        if (CommConstDS310.isDeleteLoggerFile) {
                            if (fileOut != null) {
                                fileOut.close();
                            }
                            return -256;
                        }
                        // Header values are rebuilt from the download. The sample count is the
                        // number of records actually written, the start is the file's first sample
                        // time, and the stop is start + (count - 1) * rate seconds. Ten samples at
                        // rate 60 put the stop 540000 ms after the start.
                        NProtocolHeader myPHeader = myDB.readProtocolHeader(csdFile);
                        ArrayList<NChannelHeader> CHeaders = CSMDF.findChannelHeaders(myPHeader.Pref);
                        Calendar time = Calendar.getInstance();
                        CommConstDS310.RTCLongToTime(time, loggerFileInfo.timeFirstSample);
                        myPHeader.NumOfSamples = recordID;
                        myPHeader.StartTime = time.getTimeInMillis();
                        myPHeader.StopTime = myPHeader.StartTime + (myPHeader.NumOfSamples - 1) * 1000L * myPHeader.SampleRate;
                        myPHeader.Status = 0x0002;
                        //write
                        if (CommConstDS310.isDeleteLoggerFile) {
                            if (fileOut != null) {
                                fileOut.close();
                            }
                            return -256;
                        }
                        myDB.updateProtocolHeader(myPHeader, csdFile);
                        // Channel min and max are fetched from the device into CHeaders, then
                        // written into the file at each channel header's position plus 852.
                        getRunningChannelMinMax(dev, CHeaders);
                        if (CommConstDS310.isDeleteLoggerFile) {
                            if (fileOut != null) {
                                fileOut.close();
                            }
                            return -256;
                        }
                        RandomAccessFile ranFile = new RandomAccessFile(csdFile, "rwd");
                        long position = 0;
                        for (com.cs.database.NChannelHeader chheader : CHeaders) {
                            position = CSMDF.POSITION_1ST_CHANNEL_HEADER + chheader.ChannelNumber * 918L + 852L;
                            chheader.writeMaxMinValueIntoFile(ranFile, position, chheader.Max, chheader.Min);
                        }
                        ranFile.close();
                        if (CommConstDS310.isDeleteLoggerFile) {
                            if (fileOut != null) {
                                fileOut.close();
                            }
                            if (ranFile != null) {
                                ranFile.close();
                            }
                            return -256;
                        }
                    }
                }
                // Finish runs only after a successful open. A failed open returns its reply
                // without finishing.
                readLoggerFinish(dev);
            }
        } catch (Exception e) {
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException ex) {
                }
            }
            return -255;
        }
        return reply;
    }

    /**
     * Fills Min and Max of each header, in list order, from a reply of 16 bytes per channel with
     * the minimum first. A null or empty list returns -255 without sending. A failed reply leaves
     * the headers unchanged.
     */
    private int getRunningChannelMinMax(Device dev, ArrayList<com.cs.database.NChannelHeader> CHeaders) {
        int reply = -255;
        try {
            if (CHeaders == null) {
                return reply;
            }
            int size = CHeaders.size();
            if (size <= 0) {
                return reply;
            }
            byte[] comm = getCommandsUtil().commandLoggerGetRunningChannelMinMax();
            int recSize = size * 16; // The size of 'minValue' is a CSCOMM_NUMBER (double = 8 bytes) * 2 for Min/Max
            int needReceivedDataSizeInt = recSize;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
                return -255;
            }
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            reply = sendCommand(dev, comm, response, obj);
            if (reply > 0) {
                ByteBuffer reBuf = ByteBuffer.allocate(recSize);
                reBuf.rewind();
                reBuf.put(response, 0, recSize);
                reBuf.rewind();
                for (int i = 0; i < size; i++) {
                    // Each double is read big-endian by ByteBuffer and then passed through
                    // CommConst's double conversions before it is stored.
                    CHeaders.get(i).Min = CommConst.byteArrayToDouble(CommConst.doubleToByteArray(reBuf.getDouble()));
                    CHeaders.get(i).Max = CommConst.byteArrayToDouble(CommConst.doubleToByteArray(reBuf.getDouble()));
                }
            } else {
                System.out.println("getRunningChannelMinMax fail.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -255;
        }
        return reply;
    }

    @Override
    public int readSingleLoggerCSDSampleByTimePeriod(CSMDF myDB, Calendar startTime, Calendar endTime,
            Device dev, String file, int interval, CSCOMM_LOGGER_FILE_INFO_DS310 loggerFileInfo) {
        int reply = -255;
        //calculate the number of sample in the period
        int numOfSample = (int) ((endTime.getTimeInMillis() - startTime.getTimeInMillis()) / 1000L / loggerFileInfo.sampleRate);
        // The sample count is the span in seconds divided by the rate: one hour at rate 10 gives
        // 360. This runs before the try block, so sampleRate must be non-zero. A span shorter than
        // one sample returns -255.
        logger.info("Read logger by time period. number of sample = " + numOfSample);
        if (numOfSample <= 0) {
            return reply;
        }
        FileOutputStream fileOut = null;
        try {
            if (CommConstDS310.isDeleteLoggerFile) {
                if (fileOut != null) {
                    fileOut.close();
                }
                return -256;
            }
            File csdFile = new File(file);
            if (!csdFile.exists()) {
                return reply;
            }
            NProtocolHeader myPHeader = myDB.readProtocolHeader(csdFile);
            ArrayList<com.cs.database.NChannelHeader> CHeaders = CSMDF.findChannelHeaders(myPHeader.Pref);
            //assert database channel number = device channel number
            int devLoggerChannelCount = CommConst.byteToInt(loggerFileInfo.numOfChannel);
            // The local file must have one channel header per logger channel. Otherwise the method
            // returns -255 without contacting the device.
            if (CHeaders.size() != devLoggerChannelCount) {
                return reply;
            }
            if (CommConstDS310.isDeleteLoggerFile) {
                if (fileOut != null) {
                    fileOut.close();
                }
                return -256;
            }
            requestAccessCode(dev);
            if (CommConstDS310.isDeleteLoggerFile) {
                if (fileOut != null) {
                    fileOut.close();
                }
                return -256;
            }
            readLoggerFinish(dev);
            if (CommConstDS310.isDeleteLoggerFile) {
                if (fileOut != null) {
                    fileOut.close();
                }
                return -256;
            }
            reply = readLoggerOpenFile(dev, CommConst.byteArrayToString(loggerFileInfo.fileName), interval);
            if (reply > 0) {
                fileOut = new FileOutputStream(csdFile, true);
                if (CommConstDS310.isDeleteLoggerFile) {
                    if (fileOut != null) {
                        fileOut.close();
                    }
                    return -256;
                }
                int recordID = 0;
                /*
                 * The buffer size = CommConstDS310.LOGGER_READ_ONETIME_SIZE
                 */
                int oneSampleLength = devLoggerChannelCount * 8 + 4;
                if (oneSampleLength <= 0) {
                    return -255;
                }
                //send time message
                long startTimeLong = CommConstDS310.RTCTimeToLong(CommConstDS310.CalendarToRTCTime(startTime));
                if (CommConstDS310.DS300_DEVICE_ID == dev.getIdentification()) {
                    CommConstDS310.LOGGER_READ_ONETIME_SIZE = 1024;
                } else if (CommConstDS310.LOG_STOP_TASK_ID == CommConstDS310.LOG_STOP_TASK_ID_ETHERNET) {
                    CommConstDS310.LOGGER_READ_ONETIME_SIZE = 2048;
                } else {
                    CommConstDS310.LOGGER_READ_ONETIME_SIZE = 32768;
                }
                // Chunk size follows the same device and link rules as readLoggerCSDFileHeader.
                // Samples are devLoggerChannelCount * 8 + 4 bytes long, so 4 channels give 910
                // samples per 32768-byte read.
                int oneTimeRecSample = CommConstDS310.LOGGER_READ_ONETIME_SIZE / oneSampleLength;
                int oneTimeRecLen = oneTimeRecSample * oneSampleLength;
                int result = 0;
                double value = 0.0;
                //**For calculate Max Min**//
                for (int k = 0; k < devLoggerChannelCount; k++) {
                    // Both limits start at -9999.0, one of the values the loop ignores, so the
                    // first valid reading replaces them.
                    CHeaders.get(k).Max = -9999.0;
                    CHeaders.get(k).Min = -9999.0;
                }
                //**For calculate Max Min**//
                result = setLoggerReadingTime(dev, startTimeLong);
                // Reading is positioned at the requested start time, not at the file's first
                // sample. A failure is retried once after 500 ms with a fresh access code.
                if (result < 0) {
                    //sleep and then execute again
                    Thread.sleep(500L);
                    if (CommConstDS310.isDeleteLoggerFile) {
                        if (fileOut != null) {
                            fileOut.close();
                        }
                        return -256;
                    }
                    requestAccessCode(dev);
                    result = setLoggerReadingTime(dev, startTimeLong);
                    if (result < 0) {
                        logger.error("readSingleLoggerCSDSampleByTimePeriod setLoggerReadingTime result=" + result);
                        fileOut.close();
                        return result;
                    }
                }
                while (numOfSample > oneTimeRecSample) {
                    if (CommConstDS310.isDeleteLoggerFile) {
                        if (fileOut != null) {
                            fileOut.close();
                        }
                        return -256;
                    }
                    //send command receive data
                    ByteBuffer reBuf = ByteBuffer.allocate(oneTimeRecLen);
                    reply = readLoggerSample(dev, reBuf, oneTimeRecLen);
                    if (reply <= 0) {
                        logger.error("readSingleLoggerCSDSampleByTimePeriod has error.");
                        break;
                    }
                    if (reBuf != null) {
                        //write Rec ID to reBuf && write to the file
                        for (int i = 1; i <= oneTimeRecSample; i++) {
                            // putInt overwrites the record id and moves 4 bytes forward. The
                            // getDouble calls then read this sample's channel values and leave the
                            // position at the start of the next sample.
                            reBuf.putInt(recordID);
                            //**********calculate Max Min of every channel**********//
                            for (int chno = 0; chno < devLoggerChannelCount; chno++) {
                                value = reBuf.getDouble();
                                // Values equal to -9999.0, -8888.0, -8887.0 or -8886.0 are not
                                // counted. retrieveAllMeasurementValues stores the first two for
                                // invalid and over-range readings.
                                if ((value != -9999.0)
                                        && (value != -8888.0)
                                        && (value != -8887.0)
                                        && (value != -8886.0)) {
                                    // Record 0 sets both limits directly. Later records replace a
                                    // limit when the value beats it, or when the limit still holds
                                    // one of the four ignored values.
                                    if (recordID == 0) {
                                        CHeaders.get(chno).Max = value;
                                        CHeaders.get(chno).Min = value;
                                    } else {
                                        if (((CHeaders.get(chno).Max < value) || (CHeaders.get(chno).Max == -9999.0)
                                                || (CHeaders.get(chno).Max == -8888.0)
                                                || (CHeaders.get(chno).Max == -8887.0)
                                                || (CHeaders.get(chno).Max == -8886.0))) {
                                            CHeaders.get(chno).Max = value;
                                        }
                                        if (((CHeaders.get(chno).Min > value) || (CHeaders.get(chno).Min == -9999.0)
                                                || (CHeaders.get(chno).Min == -8888.0)
                                                || (CHeaders.get(chno).Min == -8887.0)
                                                || (CHeaders.get(chno).Min == -8886.0))) {
                                            CHeaders.get(chno).Min = value;
                                        }
                                    }
                                }
                            }
                            //**********calculate Max Min of every channel**********//
                            recordID++;
                        }
                    }
                    reBuf.rewind();
                    byte[] values = new byte[oneTimeRecLen];
                    reBuf.get(values, 0, oneTimeRecLen);
                    fileOut.write(values);
                    numOfSample -= oneTimeRecSample;
                }
                //remain number, send command receive data
                if (numOfSample > oneTimeRecSample) {
                    // Reachable only when the loop stopped on a failed read. The file is closed
                    // and -255 returned, and the headers are left unchanged.
                    if (fileOut != null) {
                        fileOut.close();
                    }
                    return -255;
                }
                if (numOfSample > 0) {
                    if (CommConstDS310.isDeleteLoggerFile) {
                        if (fileOut != null) {
                            fileOut.close();
                        }
                        return -256;
                    }
                    oneTimeRecLen = numOfSample * oneSampleLength;
                    ByteBuffer reBuf = ByteBuffer.allocate(oneTimeRecLen);
                    reply = readLoggerSample(dev, reBuf, oneTimeRecLen);
                    if (reply > 0) {
                        //write Rec ID to reBuf && write to the file
                        if (reBuf != null) {
                            for (int i = 1; i <= numOfSample; i++) {
                                reBuf.putInt(recordID);
                                //**********calculate Max Min of every channel**********//
                                for (int chno = 0; chno < devLoggerChannelCount; chno++) {
                                    value = reBuf.getDouble();
                                    if ((value != -9999.0)
                                            && (value != -8888.0)
                                            && (value != -8887.0)
                                            && (value != -8886.0)) {
                                        if (recordID == 0) {
                                            CHeaders.get(chno).Max = value;
                                            CHeaders.get(chno).Min = value;
                                        } else {
                                            if (((CHeaders.get(chno).Max < value) || (CHeaders.get(chno).Max == -9999.0)
                                                    || (CHeaders.get(chno).Max == -8888.0)
                                                    || (CHeaders.get(chno).Max == -8887.0)
                                                    || (CHeaders.get(chno).Max == -8886.0))) {
                                                CHeaders.get(chno).Max = value;
                                            }
                                            if (((CHeaders.get(chno).Min > value) || (CHeaders.get(chno).Min == -9999.0)
                                                    || (CHeaders.get(chno).Min == -8888.0)
                                                    || (CHeaders.get(chno).Min == -8887.0)
                                                    || (CHeaders.get(chno).Min == -8886.0))) {
                                                CHeaders.get(chno).Min = value;
                                            }
                                        }
                                    }
                                }
                                //**********calculate Max Min of every channel**********//
                                recordID++;
                            }
                        }
                        reBuf.rewind();
                        byte[] values = new byte[oneTimeRecLen];
                        reBuf.get(values, 0, oneTimeRecLen);
                        fileOut.write(values);
                    } else {
                        logger.error("222readSingleLoggerCSDSampleByTimePeriod has error.");
                    }
                }
                if (fileOut != null) {
                    fileOut.close();
                }

                //update protocol and channel headers
                myPHeader.NumOfSamples = recordID;
                // The headers record the samples actually written and the requested start. The
                // stop is start + (count - 1) * rate seconds.
                myPHeader.StartTime = startTime.getTimeInMillis();
                myPHeader.StopTime = myPHeader.StartTime + (myPHeader.NumOfSamples - 1) * 1000L * myPHeader.SampleRate;
                myPHeader.Status = 0x0002;
                myDB.updateProtocolHeader(myPHeader, csdFile);
                // Channel headers, including the new limits, are written back through myDB, and
                // the device read session is then finished.
                myDB.updateChannelHeaders(CHeaders, csdFile);
                readLoggerFinish(dev);
            }
        } catch (Exception e) {
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException ex) {
                    logger.error(ex.getMessage());
                }
            }
            e.printStackTrace();
            return -255;
        }
        return reply;
    }



	/**
	 * Returns oneTimeIds measurement rows from startTime onward, with IDs counting up from
	 * startId, read straight from the device rather than into a file. Rows for times before the
	 * logger's first sample, and rows for chunks that fail to read, hold -9999.0 in every channel.
	 * Returns null when the status can't be read, no SD card is reported, the rate is unusable or
	 * positioning fails twice.
	 */
	@Override
	public ArrayList<NMeasurementRecordLine> readLoggerSampleByTimePeriod(Device dev, Calendar startTime, Calendar endTime,
				  int devLoggerChannelCount, int startId, int oneTimeIds){
		try {
			boolean hasData = false;			
			CSCOMM_LOGGER_STATUS loggerStatus = new CSCOMM_LOGGER_STATUS();
            int status = this.getLoggerStatus(dev, loggerStatus);
            if(!loggerStatus.GET_LOGGER_STATUS_SUC){
            	return null;
            }
            // check the sd card inserted
            if(!loggerStatus.LOG_DISK_SD_IN){
            	return null;
            }
            
            // check logger status
            status = CommConstDS310.checkLoggerStatus(loggerStatus);
            
            long startTimeLong = CommConstDS310.RTCTimeToLong(CommConstDS310.CalendarToRTCTime(startTime));
            long endTimeLong = CommConstDS310.RTCTimeToLong(CommConstDS310.CalendarToRTCTime(endTime));
            long loggerFirstSampleTime = startTimeLong;
            int numOfSample = 0;
            byte[] fileName = null;
           
            int rate = 0;
            // A running logger is read from its active file, taken from the running info, after
            // the device is asked to synchronize that file's protocol data. Otherwise the first
            // entry of the file list is used.
            if(status == CommConstDS310.LOG_STATUS_RUN_CYCLE || status == CommConstDS310.LOG_STATUS_RUN){                        
                CSCOMM_LOGGER_RUNNING_INFO_DS310 loggerInfo = this.getLoggerRunningInfo(dev);
                loggerFirstSampleTime = loggerInfo.timeOfFirstSample;
                fileName = loggerInfo.fileName;
                numOfSample = loggerInfo.numOfSample;
                rate = loggerInfo.rate;
                this.requestAccessCode(dev);
                this.synchronizeRunningProtocolData(dev, dev.getLoggerAccessCode());
            } else {           
            	ArrayList<CSCOMM_LOGGER_FILE_INFO_DS310> fileList = this.getLoggerFileList(dev, 1, 0);                
                if(fileList != null && fileList.size() > 0){
                	loggerFirstSampleTime = fileList.get(0).timeFirstSample;
                    fileName = fileList.get(0).fileName;
                    numOfSample = fileList.get(0).numOfSample;
                    rate = fileList.get(0).sampleRate;
                }
            }
            
            // Rate starts at 0, so this also covers the case where the file list is empty or null.
            if(rate <= 0){
            	return null;
            }
            // Available data ends at the first sample time plus numOfSample * rate * 1000. When
            // endTime lies later, the request shrinks to the rows up to that end: a gap of 60000
            // from startTimeLong at rate 10 leaves 60000/1000/10 = 6.
            long currentEndTime = loggerFirstSampleTime + numOfSample * rate * 1000L;
            if(endTimeLong > currentEndTime){
            	oneTimeIds = (int)((currentEndTime - startTimeLong)/1000/rate);
            	if(oneTimeIds <= 0){
            		return null;
            	}
            }
            
            ArrayList<NMeasurementRecordLine> resultMRecordLine = new ArrayList<NMeasurementRecordLine>();
            NMeasurementRecordLine mRecordLine = null;
            int recordID = startId; 			           
            int numOfLoss = 0;
            
            // if logger first sample time is greater than the start time, something has missed.
            if(startTimeLong < loggerFirstSampleTime){
            	// Missing rows before the first sample are counted at one per rate interval. A gap
            	// of 30000 at rate 10 gives 3 placeholder rows, and reading then starts at the
            	// first sample.
            	numOfLoss = (int)((loggerFirstSampleTime - startTimeLong)/1000/rate);
            	if(numOfLoss <= 0){
            		numOfLoss = 0;
            	}
            	startTimeLong = loggerFirstSampleTime;
            	// If the gap covers all requested rows, only placeholders are returned and the
            	// device is not read.
            	if(numOfLoss >= oneTimeIds){                		
            		for(int i = 0; i < oneTimeIds; i++){
            			mRecordLine = new NMeasurementRecordLine();								
						mRecordLine.Values = new double[devLoggerChannelCount];
						mRecordLine.ID = recordID;
						for(int chno = 0; chno < devLoggerChannelCount; chno++)
						{										 								
							mRecordLine.Values[chno] = -9999.0;
						}												
						resultMRecordLine.add(mRecordLine);										
						recordID++;
            		}
            		return resultMRecordLine;
            	} else {
            		for(int i = 0; i < numOfLoss; i++){
						mRecordLine = new NMeasurementRecordLine();								
						mRecordLine.Values = new double[devLoggerChannelCount];
						mRecordLine.ID = recordID;
						for(int chno = 0; chno < devLoggerChannelCount; chno++)
						{										 								
							mRecordLine.Values[chno] = -9999.0;
						}    										
						resultMRecordLine.add(mRecordLine);										
						recordID++;
					}
            		// The placeholders count toward the request, so that many fewer samples are
            		// read.
            		oneTimeIds = oneTimeIds - numOfLoss;
            	}            	
            }
            
            // read all data
            int oneSampleSize = devLoggerChannelCount * 8 + 4;
            if(oneSampleSize <= 0){
            	return null;
            }
            int totalNumOfSample = oneTimeIds;
            if(CommConstDS310.DS300_DEVICE_ID == dev.getIdentification()){
            	CommConstDS310.LOGGER_READ_ONETIME_SIZE = 1024;
            }else {
            	if(CommConstDS310.LOG_STOP_TASK_ID == CommConstDS310.LOG_STOP_TASK_ID_ETHERNET){
                	CommConstDS310.LOGGER_READ_ONETIME_SIZE = 2048;
                } else {
                	CommConstDS310.LOGGER_READ_ONETIME_SIZE = 1024 * 32;
                }
            }
            
            int oneTimeRecSize = CommConstDS310.LOGGER_READ_ONETIME_SIZE;
            // Samples per read are capped by the request. At 32768 bytes, 4 channels allow 910
            // samples, but a request of 50 reads all 50 at once.
            int oneTimeRecSample = oneTimeRecSize/oneSampleSize; 
            if(oneTimeRecSample <= 0){
            	return null;
            }
            if(oneTimeRecSample > totalNumOfSample){
            	oneTimeRecSample = totalNumOfSample;
            }
            
            int reply = -1;
            int leftIds = 0;
            // The read count rounds up: 2000 samples at 910 per read need 3 reads of 910, 910 and
            // 180.
            int recTimes = totalNumOfSample/oneTimeRecSample;
            if(totalNumOfSample % oneTimeRecSample > 0){
            	recTimes++;
            }
            
            // The read session is reset with finish and reopened with interval 0. The replies of
            // both calls are not checked.
            this.requestAccessCode(dev);
            int reValue = readLoggerFinish(dev);
            reValue = this.readLoggerOpenFile(dev, CommConst.byteArrayToString(fileName), 0);
            reply = this.setLoggerReadingTime(dev, startTimeLong);                                                     
            if(reply < 0){
            	Thread.sleep(500);
            	reply = this.setLoggerReadingTime(dev, startTimeLong);
            	if(reply < 0){   
            		System.out.println("readLoggerSampleByTimePeriod setLoggerReadingTime reply=" + reply);
            		return null;
            	}
            }
            
            // read logger package one by one
            oneTimeRecSize = oneTimeRecSample * oneSampleSize;
            for(int k = 1; k <= recTimes; k++){
            	if(k*oneTimeRecSample > totalNumOfSample){
                	oneTimeRecSample = totalNumOfSample - (k - 1) * oneTimeRecSample;
                	oneTimeRecSize = oneTimeRecSample * oneSampleSize;
                }
				
				// reply here is the non-negative result of the positioning call, so every chunk is
				// attempted.
				if(reply >= 0){
					ByteBuffer reBuf = ByteBuffer.allocate(oneTimeRecSize);
					hasData = false;
					if(this.readLoggerSample(dev, reBuf, oneTimeRecSize) <= 0){
						reBuf = null;
					}
					// A failed read clears reBuf, so nothing is parsed and placeholder rows are
					// added below instead.
					if(reBuf != null){ 																				
						for(int i = 0; i < oneTimeRecSample; i++){
							mRecordLine = new NMeasurementRecordLine();								
							mRecordLine.Values = new double[devLoggerChannelCount];
							mRecordLine.ID = recordID;
							// The 4-byte record id from the device is skipped. IDs come from
							// recordID, which continues from startId across placeholders and
							// chunks.
							reBuf.getInt();
							for(int chno = 0; chno < devLoggerChannelCount; chno++)
							{										 								
								mRecordLine.Values[chno] = reBuf.getDouble();
							}												
							resultMRecordLine.add(mRecordLine);										
							recordID++;
						}
						hasData = true;
					}														
				}
				
				// In the first chunk, the placeholder count is reduced by numOfLoss. numOfLoss is
				// set to 0 after every chunk, so a later failed chunk adds its full sample count.
				if(!hasData){
					// no data is got
					leftIds = oneTimeRecSample - numOfLoss;					
					for(int i = 0; i < leftIds; i++){
						mRecordLine = new NMeasurementRecordLine();								
						mRecordLine.Values = new double[devLoggerChannelCount];
						mRecordLine.ID = recordID;
						for(int chno = 0; chno < devLoggerChannelCount; chno++)
						{										 								
							mRecordLine.Values[chno] = -9999.0;
						}												
						resultMRecordLine.add(mRecordLine);										
						recordID++;
					}
				}	
				numOfLoss = 0;
            }
           
			this.readLoggerFinish(dev);            
			
			return resultMRecordLine;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Reads recSize bytes of the open logger file with a fresh access code and tries at most
	 * twice. On success the payload is copied into reBuf from position 0 and reBuf is rewound, so
	 * callers read from the start. After two failures the second reply is returned and reBuf is
	 * untouched.
	 */
	private int readLoggerSample(Device dev, ByteBuffer reBuf, int recSize){
        try {
        	this.requestAccessCode(dev);
        	byte[] comm = getCommandsUtil()
				.commandLoggerReadFile(
						CommConst.intToByteArray(recSize), CommConst.shortToByteArray(dev.getLoggerAccessCode()));
			
        	int needReceivedDataSizeInt = recSize;
        	CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
    		if (!this.calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
    			return -255;
    		}
    					
    		byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
    		int reply = -255;
    		for(int i = 0; i < 2; i++){
    			reply = this.sendCommand(dev, comm, response, obj);
    	        if(reply > 0){
    	        	reBuf.rewind();
    				reBuf.put(response, 0, recSize);
    				reBuf.rewind();
    	        	return reply;
    	        }
    	        logger.error("ReadLoggerSample fail ! reply[" + i + "]=" + reply);
    		}        	        	        	
        	
    		return reply;
        } catch (Exception e) {
                e.printStackTrace();
                return -255;
        }
	}
	
	/**
	 * Positions the open logger file at timeLong, sent as 8 little-endian bytes with a fresh
	 * access code. A negative reply is printed and returned as it is.
	 */
	@Override
	public int setLoggerReadingTime(Device dev, long timeLong) {
        try {
            this.requestAccessCode(dev);

            byte[] byteArray = new byte[8];
            ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
            byteBuf.order(ByteOrder.LITTLE_ENDIAN);
            byteBuf.putLong(timeLong);

            byte[] byteTime = byteArray;
    			
    		byte[] comm = getCommandsUtil()
				.commandLoggerSetReadingTime(
						byteTime,
                        CommConst.shortToByteArray(dev.getLoggerAccessCode()));
			
    		int needReceivedDataSizeInt = 4;
        	CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
    		if (!this.calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
    			return -255;
    		}
    					
    		byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
    		int reply = this.sendCommand(dev, comm, response, obj);
        	
        	if(reply < 0){
        		System.out.println("Set logger reading time fail!");
        	}
        	return reply;
        } catch (Exception e) {
                e.printStackTrace();
                return -255;
        }
    }
	
	/**
	 * Deletes a logger file by name after ending any read with readLoggerFinish. A busy reply is
	 * retried up to 200 times, 100 ms apart. Each retry is a full recursive call that fetches an
	 * access code, finishes and can run its own retry loop.
	 */
	@Override
	public int deleteLoggerCSDFile(Device dev, byte[] fileName){
        int reply = -255;
        try {
                // The access code is fetched inside the print statement, so the request happens
                // only because of this line.
                System.out.println("deleteLoggerCSDFile loggerAccessCode=" + this.requestAccessCode(dev));
                this.readLoggerFinish(dev);
                byte[] comm = getCommandsUtil()
				.commandLoggerDeleteFile(
						fileName, CommConst.shortToByteArray(dev.getLoggerAccessCode()));
							
    			int needReceivedDataSizeInt = 4;
            	CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
        		if (!this.calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
        			return -255;
        		}
        					
        		byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
        		reply = this.sendCommand(dev, comm, response, obj);
                	
                if(checkIfBusy(reply)){
                		Thread.sleep(100);
                		for(int j = 0; j < 200; j++){
                			reply = this.deleteLoggerCSDFile(dev, fileName);
                			if(!checkIfBusy(reply)){
                				break;
                			}
                			Thread.sleep(100);
                		}
                }                 
                System.out.println("deleteLoggerCSDFile reply=" + reply);
                
                return reply;
        } catch (Exception e) {
                e.printStackTrace();
                return -255;
        }		 
	}
	
	 /**
	  * True only for ErrorCode.ERROR_LOG_BUSY. Every other value, success included, gives false.
	  */
	 private boolean checkIfBusy(int replyValue){
         int reply = replyValue;
         int loggerIsBusy = ErrorCode.ERROR_LOG_BUSY;
         if(reply == loggerIsBusy){
                 return true;
         }
         return false;
 }

/**
 * Expects a 40-byte payload. Returns null if the reply fails or the structure doesn't parse.
 */
@Override
public CSCOMM_LOGGER_RUNNING_INFO_DS310 getLoggerRunningInfo(Device dev) {
    int reply = -255;
    try {
    	byte[] comm = getCommandsUtil().commandLoggerGetRunningInfo();
    	
    	int needReceivedDataSizeInt = 40;
    	CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
		if (!this.calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
			return null;
		}
					
		byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
        reply = this.sendCommand(dev, comm, response, obj);
        if (reply <= 0) {
            return null;               
        }
        
        CSCOMM_LOGGER_RUNNING_INFO_DS310 structValue = new CSCOMM_LOGGER_RUNNING_INFO_DS310();
        
        if(!structValue.parseByteArray(response)){
           	return null;
       	}
        
        return structValue;
        
    } catch (Exception e) {
    	 e.printStackTrace();
         return null;
    }
   
}

	// CSCOMM_DS310_CHANNEL_SETTING	
	public void setStructChannel(Device dev, int channelNumber, CSCOMM_DS310_CHANNEL_SETTING set){
		// Writes one channel's settings. Nothing is returned, so the caller can't see a failure
		// except through the printed stack trace.
		try {
			byte[] comm = null;
	    	
	    	comm = getCommandsUtil().commandSetMeasurementChannelSetting(channelNumber, set);
	    	
	    	int needReceivedDataSizeInt = 4;
	    	CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if (!this.calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
				return;
			}
					
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
	        this.sendCommand(dev, comm, response, obj); 
		} catch (Exception e) {
            e.printStackTrace();
		} catch (Throwable e) {
			return;
		}			
	}

	/**
	 * Reads channel settings as 204-byte records, in batches of 10, or of 5 when the stop task id
	 * is the Ethernet one. A record that fails to parse is skipped but still uses up its slot.
	 * Reading stops after MAX_CHANNEL_COUNT parsed records or when every batch has been sent.
	 */
	public ArrayList<CSCOMM_DS310_CHANNEL_SETTING> getStructChannel(Device dev, int startChannelNumber, int totalChannelNum){
		try {
			 ArrayList<CSCOMM_DS310_CHANNEL_SETTING> ds310List = new ArrayList<CSCOMM_DS310_CHANNEL_SETTING>();
			 int channelCount = MAX_CHANNEL_COUNT;
			 byte[] comm = null;
			 if(channelCount < 0){
             	return null;
             }
             if(channelCount == 0){
             	return ds310List;
             }
             if(channelCount > MAX_CHANNEL_COUNT){
             	channelCount = MAX_CHANNEL_COUNT;
             }    
             // DP500 and DP520 devices always start at channel 33, whatever start number is
             // passed.
             if(CommConstDS310.DP500_DEVICE_ID == dev.getIdentification() || CommConstDS310.DP520_DEVICE_ID == dev.getIdentification()){
                 startChannelNumber = DP_START_CHANNEL_NUMBER;
             }
             
             
             int oneTimeCount = 10;
             if(CommConstDS310.LOG_STOP_TASK_ID == CommConstDS310.LOG_STOP_TASK_ID_ETHERNET){
              	oneTimeCount = 5;
             }
             // A total below the batch size becomes the batch size. A total of 0 makes the batch
             // 0, the division below throws, and the catch returns null.
             if(totalChannelNum < oneTimeCount){
             	oneTimeCount = totalChannelNum;
             }
                          
             // The batch count rounds up: 23 channels in batches of 10 means 3 requests for 10, 10
             // and 3 channels.
             int sendTimes = totalChannelNum/oneTimeCount;
             
             if(totalChannelNum % oneTimeCount > 0){
             	sendTimes++;
             }
		    
    		int receivedChannelCount = 0;
    		CSCommDataAnalysisObj obj = null;
         	for(int k = 1; k <= sendTimes; k++){
          	boolean isFull = false;
          	// Only the last batch shrinks, to the channels still left.
          	if(k*oneTimeCount > totalChannelNum){
          		oneTimeCount = totalChannelNum - (k - 1) * oneTimeCount;
          	}
          	comm = getCommandsUtil().commandGetMeasurementChannelSetting(startChannelNumber, oneTimeCount);           	
          	
          	// The start number moves on before the request is sized, so a batch skipped by a
          	// sizing failure is never requested again.
          	startChannelNumber += oneTimeCount;
          	
          	obj = new CSCommDataAnalysisObj();
          	// A batch of 10 is 2040 payload bytes in 11 frames, so 2085 bytes on the wire.
          	if(!this.calculateTotalNeedReceiveBytes(oneTimeCount * 204, obj)){
    				continue;
    			}
    				
    			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
    			int reply = this.sendCommand(dev, comm, response, obj); 
    			if(reply > 0){
    				byte[] singleChannelPacket = null;
    				int oneChannelLen = 204;
    				int copyLen = 0;
    				int needReceivedDataSizeInt = obj.getNeedReceivedDataSizeInt();
    				for(int i = 0; i < needReceivedDataSizeInt; i = i + oneChannelLen){
    					copyLen = i + oneChannelLen;
    					singleChannelPacket = Arrays.copyOfRange(response, i, copyLen);
    					CSCOMM_DS310_CHANNEL_SETTING structValue = new CSCOMM_DS310_CHANNEL_SETTING();
    					if(structValue.parseByteArray(singleChannelPacket)){
    						ds310List.add(structValue);
    						receivedChannelCount++;
    						if(channelCount == receivedChannelCount){
    							isFull = true;
    							break;
    						}
    					}
    				}
    			}
    			if(isFull){
    				break;
    			}
         }	
         return ds310List;
		} catch (Exception e) {
            e.printStackTrace();
            return null;
		}
	}

	/**
	 * Batches exactly like getStructChannel but builds requests with
	 * commandGetMeasurementChannelSettingTransf. refreshChannelInformation uses it for device ids
	 * 4196 to 4199 at version 1.54 or later.
	 */
	public ArrayList<CSCOMM_DS310_CHANNEL_SETTING> getStructChannelTransf(Device dev, int startChannelNumber, int totalChannelNum){
		try {
			 ArrayList<CSCOMM_DS310_CHANNEL_SETTING> ds310List = new ArrayList<CSCOMM_DS310_CHANNEL_SETTING>();
			 int channelCount = MAX_CHANNEL_COUNT;
			 byte[] comm = null;
			 if(channelCount < 0){
             	return null;
             }
             if(channelCount == 0){
             	return ds310List;
             }
             if(channelCount > MAX_CHANNEL_COUNT){
             	channelCount = MAX_CHANNEL_COUNT;
             }    
             if(CommConstDS310.DP500_DEVICE_ID == dev.getIdentification() || CommConstDS310.DP520_DEVICE_ID == dev.getIdentification()){
                 startChannelNumber = DP_START_CHANNEL_NUMBER;
             }
             
             
             int oneTimeCount = 10;
             if(CommConstDS310.LOG_STOP_TASK_ID == CommConstDS310.LOG_STOP_TASK_ID_ETHERNET){
              	oneTimeCount = 5;
             }
             if(totalChannelNum < oneTimeCount){
             	oneTimeCount = totalChannelNum;
             }
                          
             int sendTimes = totalChannelNum/oneTimeCount;
             
             if(totalChannelNum % oneTimeCount > 0){
             	sendTimes++;
             }
		    
    		int receivedChannelCount = 0;
    		CSCommDataAnalysisObj obj = null;
         	for(int k = 1; k <= sendTimes; k++){
          	boolean isFull = false;
          	if(k*oneTimeCount > totalChannelNum){
          		oneTimeCount = totalChannelNum - (k - 1) * oneTimeCount;
          	}
          	comm = getCommandsUtil().commandGetMeasurementChannelSettingTransf(startChannelNumber, oneTimeCount);           	
          	
          	startChannelNumber += oneTimeCount;
          	
          	obj = new CSCommDataAnalysisObj();
          	if(!this.calculateTotalNeedReceiveBytes(oneTimeCount * 204, obj)){
    				continue;
    			}
    				
    			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
    			int reply = this.sendCommand(dev, comm, response, obj); 
    			if(reply > 0){
    				byte[] singleChannelPacket = null;
    				int oneChannelLen = 204;
    				int copyLen = 0;
    				int needReceivedDataSizeInt = obj.getNeedReceivedDataSizeInt();
    				for(int i = 0; i < needReceivedDataSizeInt; i = i + oneChannelLen){
    					copyLen = i + oneChannelLen;
    					singleChannelPacket = Arrays.copyOfRange(response, i, copyLen);
    					CSCOMM_DS310_CHANNEL_SETTING structValue = new CSCOMM_DS310_CHANNEL_SETTING();
    					if(structValue.parseByteArray(singleChannelPacket)){
    						ds310List.add(structValue);
    						receivedChannelCount++;
    						if(channelCount == receivedChannelCount){
    							isFull = true;
    							break;
    						}
    					}
    				}
    			}
    			if(isFull){
    				break;
    			}
         }	
         return ds310List;
		} catch (Exception e) {
            e.printStackTrace();
            return null;
		}
	}

	/**
	 * Writes pageCount display pages starting at startPage. The reply is discarded.
	 */
	public void setDisplaySetting(Device dev, int startPage, int pageCount, ArrayList<CSCOMM_DS310_DISPLAY_SETTING> sets){
    	try {
			byte[] comm = null;
	    	
	    	comm = getCommandsUtil().commandSetDisplaySetting(startPage, pageCount, sets); 	   		    	
	    	int needReceivedDataSizeInt = 4;
	    	CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
    		if (!this.calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
    			return;
    		}
    					
    		byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            this.sendCommand(dev, comm, response, obj); 
		} catch (Exception e) {
            e.printStackTrace();			
		} catch (Throwable e) {
			return;
		}
    		
    }
    
    /**
     * Returns the first payload byte read unsigned after a positive reply. Otherwise it returns
     * the reply, or -255 on sizing failure or exception.
     */
    public int setLocations(Device dev, List<CSCOMM_LOCATION_CHANNEL> sets){
    	try {
			byte[] comm = null;
	    	
	    	comm = getCommandsUtil().commandSetLocationChannels(sets);
	    	
	    	int needReceivedDataSizeInt = 4;
	    	CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
    		if (!this.calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
    			return -255;
    		}
    					
    		byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
    		int reply = this.sendCommand(dev, comm, response, obj); 
    		if(reply <= 0){
        		return reply;
        	}
        		return CommConst.byteToInt(response[0]);
		} catch (Exception e) {
            e.printStackTrace();
            return -255;
		}
    }

	


    /**
     * The whole alarm list goes out in one command. The first payload byte is returned unsigned.
     */
    public int setS331AlarmSettings(Device dev, List<CSCOMM_S331_ALARM_SETTING> alarms) {
        try {
            byte[] comm = null;
            comm = getCommandsUtil().commandSetS331AlarmSettings(alarms);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return -255;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0)
                return reply;
            return CommConst.byteToInt(response[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -255;
    }

    /**
     * Returns the first payload byte read unsigned after a positive reply, otherwise the reply.
     */
    public int clearS331Alarm(Device dev) {
        try {
            byte[] comm = null;
            comm = getCommandsUtil().commandClearS331AlarmSettings();
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return -255;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0)
                return reply;
            return CommConst.byteToInt(response[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -255;
    }

    /**
     * Returns the first payload byte read unsigned after a positive reply, otherwise the reply.
     */
    public int setAlarmDelayTime(Device dev, int delayTime) {
        try {
            byte[] comm = null;
            comm = getCommandsUtil().commandSetAlarmDelayTime(delayTime);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return -255;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0)
                return reply;
            return CommConst.byteToInt(response[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -255;
    }

    /**
     * The delay is the 4-byte payload decoded as an int.
     */
    public int getAlarmDelayTime(Device dev) {
        try {
            byte[] comm = null;
            comm = getCommandsUtil().commandGetAlarmDelayTime();
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return -255;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0)
                return reply;
            byte[] countArray = new byte[4];
            countArray[0] = response[0];
            countArray[1] = response[1];
            countArray[2] = response[2];
            countArray[3] = response[3];
            int delay = CommConst.byteArrayToInt(countArray);
            return delay;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -255;
    }

    /**
     * Returns the first payload byte read unsigned after a positive reply, otherwise the reply.
     */
    public int setCurveGraphicYAxis(Device dev, CSCOMM_CURVE_GRAPHIC_YAXIS set) {
        try {
            byte[] comm = null;
            comm = getCommandsUtil().commandSetCurveGraphicYAxis(set);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return -255;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0)
                return reply;
            return CommConst.byteToInt(response[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -255;
    }

    /**
     * Expects a 51-byte payload for the axis at index. Any failure gives null.
     */
    public CSCOMM_CURVE_GRAPHIC_YAXIS getCurveGraphicYAxis(Device dev, int index) {
        CSCOMM_CURVE_GRAPHIC_YAXIS bean = null;
        try {
            byte[] comm = null;
            comm = getCommandsUtil().commandGetCurveGraphicYAxis(index);
            int needReceivedDataSizeInt = 51;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return null;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0)
                return null;
            bean = new CSCOMM_CURVE_GRAPHIC_YAXIS();
            bean.parseByteArray(response);
            return bean;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Requests count location records of 68 bytes each in one go. A failed reply gives an empty
     * list rather than null, and records that fail to parse are left out.
     */
    public ArrayList<CSCOMM_LOCATION_CHANNEL> getLocations(Device dev, int count) {
        try {
            byte[] comm = null;
            comm = getCommandsUtil().commandGetLocationChannels(count);
            int needReceivedDataSizeInt = 68 * count;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return null;
            ArrayList<CSCOMM_LOCATION_CHANNEL> ds310List = new ArrayList<>();
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            if (reply > 0) {
                // split the response into fixed-size records
                int oneLen = 68;
                int copyLen = 0;
                int i = 0;
                while (i < needReceivedDataSizeInt) {
                    copyLen = i + oneLen;
                    byte[] singlePagePacket = Arrays.copyOfRange(response, i, copyLen);
                    CSCOMM_LOCATION_CHANNEL structValue = new CSCOMM_LOCATION_CHANNEL();
                    if (structValue.parseByteArray(singlePagePacket)) {
                        ds310List.add(structValue);
                    }
                    // The offset moves past every record, parsed or not, so the loop reaches the
                    // end.
                    i += oneLen;
                }
            }
            return ds310List;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Requests count alarm records of 19 bytes each, starting at index. A failed reply gives an
     * empty list, and records that fail to parse are left out.
     */
    public List<CSCOMM_S331_ALARM_SETTING> getS331AlarmSettings(Device dev, int index, int count) {
        try {
            byte[] comm = null;
            comm = getCommandsUtil().commandGetS331AlarmSettings(index, count);
            int needReceivedDataSizeInt = 19 * count;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return null;
            List<CSCOMM_S331_ALARM_SETTING> ds310List = new ArrayList<>();
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            if (reply > 0) {
                int oneLen = 19;
                int copyLen = 0;
                int i = 0;
                while (i < needReceivedDataSizeInt) {
                    copyLen = i + oneLen;
                    byte[] singlePagePacket = Arrays.copyOfRange(response, i, copyLen);
                    CSCOMM_S331_ALARM_SETTING structValue = new CSCOMM_S331_ALARM_SETTING();
                    if (structValue.parseByteArray(singlePagePacket)) {
                        ds310List.add(structValue);
                    }
                    i += oneLen;
                }
            }
            return ds310List;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Queries the page count first and returns null if it is 0 or less. It then requests noOfPages
     * 5-byte pages from startPageNO and stops once as many pages have parsed as the device
     * reports, even if more were requested.
     */
    public ArrayList<CSCOMM_DS310_DISPLAY_SETTING> getDisplaySetting(Device dev, int startPageNO, int noOfPages) {
        try {
            ArrayList<CSCOMM_DS310_DISPLAY_SETTING> ds310List = new ArrayList<>();
            byte[] comm = null;
            int displayCount = getDisplayPagesCount(dev);
            if (displayCount <= 0)
                return null;
            int receivedPageCount = 0;
            comm = getCommandsUtil().commandGetDisplaySetting(startPageNO, noOfPages);
            int needReceivedDataSizeInt = noOfPages * 5;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return null;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            if (reply > 0) {
                int onePageLen = 5;
                int copyLen = 0;
                int i = 0;
                while (i < needReceivedDataSizeInt) {
                    copyLen = i + onePageLen;
                    byte[] singlePagePacket = Arrays.copyOfRange(response, i, copyLen);
                    CSCOMM_DS310_DISPLAY_SETTING structValue = new CSCOMM_DS310_DISPLAY_SETTING();
                    if (structValue.parseByteArray(singlePagePacket)) {
                        ds310List.add(structValue);
                        receivedPageCount++;
                        // stop once all pages the device reports have been read
                        if (displayCount == receivedPageCount)
                            break;
                    }
                    i += onePageLen;
                }
            }
            return ds310List;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        }
        return null;
    }

    /**
     * Returns the first payload byte read unsigned after a positive reply, otherwise the reply.
     */
    public int clearLocationChannels(Device dev) {
        try {
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return -255;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, getCommandsUtil().commandClearLocationChannels(), response, obj);
            if (reply <= 0)
                return reply;
            return CommConst.byteToInt(response[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -255;
    }

    /**
     * The count is the 4-byte payload decoded as an int. A reply of zero or less passes through.
     */
    public int getS331AlarmCount(Device dev) {
        try {
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return -255;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, getCommandsUtil().commandGetS331AlarmCount(), response, obj);
            if (reply <= 0)
                return reply;
            byte[] countArray = new byte[4];
            countArray[0] = response[0];
            countArray[1] = response[1];
            countArray[2] = response[2];
            countArray[3] = response[3];
            int count = CommConst.byteArrayToInt(countArray);
            return count;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -255;
    }

    /**
     * Expects a 28-byte payload for the alarm at alarmIndex. Any failure gives null.
     */
    public CSCOMM_ALARM_SETTINGS getAlarmSetting(Device dev, int alarmIndex) {
        CSCOMM_ALARM_SETTINGS setting = null;
        try {
            byte[] comm = null;
            comm = getCommandsUtil().commandGetAlarmSetting(alarmIndex);
            int needReceivedDataSizeInt = 28;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return null;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0)
                return null;
            setting = new CSCOMM_ALARM_SETTINGS();
            setting.parseByteArray(response);
            return setting;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the raw reply, or -255 on sizing failure or exception.
     */
    @Override
    public int setAlarmSetting(Device dev, CSCOMM_ALARM_SETTINGS sets) {
        try {
            byte[] comm = null;
            comm = getCommandsUtil().commandSetAlarmSetting(sets);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return -255;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            return reply;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -255;
    }

    /**
     * Returns the raw reply, or -255 on sizing failure or exception.
     */
    @Override
    public int setS307AlarmSetting(Device dev, CSCOMM_S307_ALARM_SETTINGS sets) {
        try {
            byte[] comm = null;
            comm = getCommandsUtil().commandSetS307AlarmSetting(sets);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return -255;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            return reply;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -255;
    }

    /**
     * Expects a 48-byte payload. After parsing, AlarmIndex is overwritten with the requested
     * index.
     */
    @Override
    public CSCOMM_S307_ALARM_SETTINGS getS307AlarmSetting(Device dev, int index) {
        CSCOMM_S307_ALARM_SETTINGS setting = null;
        try {
            byte[] comm = null;
            comm = getCommandsUtil().commandGetS307AlarmSetting(index);
            int needReceivedDataSizeInt = 48;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return null;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0)
                return null;
            setting = new CSCOMM_S307_ALARM_SETTINGS();
            setting.parseByteArray(response);
            setting.AlarmIndex = (byte) index;
            return setting;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the raw reply, or -255 on sizing failure or exception.
     */
    @Override
    public int setS307SpecialSetting(Device dev, int index, int value) {
        try {
            byte[] comm = null;
            comm = getCommandsUtil().commandSetS307SpecialSetting(index, value);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return -255;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            return reply;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -255;
    }

    /**
     * Returns the 4-byte payload decoded as an int.
     */
    @Override
    public int getS307SpecialSetting(Device dev, int index) {
        try {
            byte[] comm = null;
            comm = getCommandsUtil().commandGetS307SpecialSetting(index);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return -255;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0)
                return reply;
            byte[] countArray = new byte[4];
            countArray[0] = response[0];
            countArray[1] = response[1];
            countArray[2] = response[2];
            countArray[3] = response[3];
            int value = CommConst.byteArrayToInt(countArray);
            return value;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -255;
    }

    /**
     * Returns the first payload byte as a signed value after a positive reply, otherwise the
     * reply.
     */
    @Override
    public int checkS307Password(Device dev, String password) {
        try {
            byte[] comm = null;
            comm = getCommandsUtil().commandCheckS307Password(password);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return -255;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0)
                return reply;
            return response[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -255;
    }

    /**
     * Sends old and new passwords in one command. Returns the first payload byte as a signed value
     * after a positive reply.
     */
    @Override
    public int updateS307Password(Device dev, String oldpwd, String newpwd) {
        try {
            byte[] comm = null;
            comm = getCommandsUtil().commandUpdateS307Password(oldpwd, newpwd);
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return -255;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0)
                return reply;
            return response[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -255;
    }

    /**
     * Returns the first payload byte as a signed value after a positive reply, otherwise the
     * reply.
     */
    @Override
    public int resetS307(Device dev) {
        try {
            byte[] comm = null;
            comm = getCommandsUtil().commandResetS307();
            int needReceivedDataSizeInt = 4;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return -255;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            if (reply <= 0)
                return reply;
            return response[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -255;
    }

    /**
     * Unlike getStructChannel, asks for all channels in a single request and does not cap the
     * number of records.
     */
    public ArrayList<CSCOMM_DS310_CHANNEL_SETTING> getMeasureChannelSetting(Device dev, int startChannelNumber,
                                                                            int totalChannelNum) {
        try {
            ArrayList<CSCOMM_DS310_CHANNEL_SETTING> ds310List = new ArrayList<>();
            byte[] comm = null;
            comm = getCommandsUtil().commandGetMeasurementChannelSetting(startChannelNumber, totalChannelNum);
            int needReceivedDataSizeInt = totalChannelNum * 204;
            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
            if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
                return null;
            byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            int reply = sendCommand(dev, comm, response, obj);
            if (reply > 0) {
                int oneChannelLen = 204;
                int copyLen = 0;
                int i = 0;
                while (i < needReceivedDataSizeInt) {
                    copyLen = i + oneChannelLen;
                    byte[] singleChannelPacket = Arrays.copyOfRange(response, i, copyLen);
                    CSCOMM_DS310_CHANNEL_SETTING structValue = new CSCOMM_DS310_CHANNEL_SETTING();
                    if (structValue.parseByteArray(singleChannelPacket)) {
                        ds310List.add(structValue);
                    }
                    i += oneChannelLen;
                }
            }
            return ds310List;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        }

        return null;
    }

    /**
     * Sends the single byte 'A' and reads an 8-byte identification payload into dev:
     * identification, software version, bus version and an 8-digit UUID. Returns 0 on success, -37
     * when the payload doesn't parse, the reply when it is zero or less, and -255 on sizing
     * failure or exception.
     */
    @Override
    public int getDeviceInformation(Device dev) {
        CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
        if (!calculateTotalNeedReceiveBytes(8, obj))
            return -255;
        byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
        try {
            int reply = sendCommand(dev, "A".getBytes(), response, obj);
            if (reply > 0) {
                CSCOMM_DEVICE_ID deviceID = new CSCOMM_DEVICE_ID();
                if (deviceID.parseByteArray(response)) {
                    dev.setIdentification(deviceID.DeviceIdentification);
                    // unsigned version byte shown with two decimals
                    int num = deviceID.SoftwareVersion;
                    num = num < 0 ? num + 256 : num;
                    // num/10*10 + num%10 equals num, so the result is num/100. BigDecimal built
                    // from the float 1.54f is slightly below 1.54, and setScale(2, HALF_UP) rounds
                    // it back to 1.54.
                    BigDecimal bd = new BigDecimal((float) (num / 10 * 10 + (num % 10)) / 100);
                    bd = bd.setScale(2, RoundingMode.HALF_UP);
                    // Versions made this way run from 0.00 to 2.55 and always have one integer
                    // digit. That keeps the string comparisons in refreshChannelInformation and
                    // checkAccessCode in numeric order.
                    String softwareVersion = bd.toString();
                    if (softwareVersion != null)
                        dev.setSoftwareVersion(softwareVersion.trim());
                    else
                        dev.setSoftwareVersion("0");
                    dev.setBusVersion(deviceID.BusVersion);
                    // serial number left-padded with zeros to 8 digits
                    String uuid = String.valueOf(deviceID.DeviceSerialNumber);
                    int length = uuid.length();
                    // Zero padding example: serial 12345 becomes 00012345. Serials of 8 or more
                    // digits are kept as they are.
                    for (int i = 0; i < 8 - length; ++i) {
                        uuid = "0" + uuid;
                    }
                    dev.setUUID(uuid);
                    return 0;
                }
                return -37;
            } else {
                return reply;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -255;
        }
    }



	/**
	 * Get all devices in the same bus subnet.
	 */
	public ArrayList<Device> getDeviceInformationList(int totalReceivedDataSizeInt) {
		// Broadcasts 'A' to address 0 once and decodes every 13-byte identification reply found in
		// the received bytes. Returns one Device per distinct UUID, in the order received.
		int maxRepeatNumber = 1;
		int repeat = 0;
		Hashtable<String, Device> devices = new Hashtable<String, Device>();
		ArrayList<Device> resultDevices = new ArrayList<Device>();

		CSCOMM_DEVICE_ID deviceID = new CSCOMM_DEVICE_ID();
		Device broadcastDev = new Device();
		broadcastDev.setAddress("0");
		int reply = 0;
		while (repeat < maxRepeatNumber) {
			try {
				repeat++;
				// Used for calling back method to receive data.
				CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();

				// The reply size comes from the caller rather than from
				// calculateTotalNeedReceiveBytes, because the number of devices that will answer
				// is not known in advance.
				obj.setTotalNeedReceiveBytes(totalReceivedDataSizeInt);
				byte[] response = new byte[totalReceivedDataSizeInt];
				reply = this.sendCommand(broadcastDev, "A".getBytes(), response, obj);
				if (reply >= 0) {
					// Records are 13 bytes each: an 8-byte payload in one frame (8 + 5).
					// numBytesReceived bounds the walk and is reset to 0 afterwards, as it also is
					// on exception.
					for (int i = 0; i < numBytesReceived; ) {
						byte[] singleDeviceIDPacket = Arrays.copyOfRange(response, i, i + 13);
						// The address is taken from the record's first byte before parsePacket
						// overwrites the record with its payload.
						byte addressByte = singleDeviceIDPacket[0];
						// obj is set to one frame with an 8-byte payload before each parse,
						// matching the 13-byte record.
						obj.setNeedReceivedDataSizeInt(8);
						obj.setNumOfFrameInt(1);
						reply = this.parsePacket(singleDeviceIDPacket, obj);
						if (0 == reply) {
							// deviceID is reused for every record, so each parse overwrites the
							// previous record's fields.
							if (deviceID.parseByteArray(singleDeviceIDPacket)) {
								Device device = new Device();
								device.setIdentification(deviceID.DeviceIdentification);
								int num = deviceID.SoftwareVersion;
								if (num < 0) {// byte is signed, convert to 0~255
									num = num + 256;
								}
								int tmp1 = num / 10;
								int tmp2 = num % 10;
								num = tmp1 * 10 + tmp2;
								// version is given in hundredths, e.g. 154 -> 1.54
								float versionF = num / 100f;
								BigDecimal bd = new BigDecimal(versionF);
								bd = bd.setScale(2, RoundingMode.HALF_UP);
								String softwareVersion = bd.toString();

								if (softwareVersion != null) {
									device.setSoftwareVersion(softwareVersion.trim());
								} else {
									device.setSoftwareVersion("0");
								}
								device.setBusVersion(deviceID.BusVersion);
								device.setAddress(String.valueOf(addressByte));
								// pad the serial number with leading zeros
								String uuid = String.valueOf(deviceID.DeviceSerialNumber);
								for(int j = 0; j < (8 - uuid.length() ); j++) {
									uuid = "0" + uuid;
								}
								device.setUUID(uuid);
								// Handling duplicated devices.
								Device existingDevice = devices.get(uuid);
								// A UUID seen before is dropped, keeping the first device that
								// reported it.
								if (existingDevice == null) { // new device
									devices.put(uuid, device);
									resultDevices.add(device);
								}
							}
							i += 13;
						} else {
							// scan the remaining packets backwards from the end of the received data
							final int needReceivedDataSize = 13;
							int pos = 0;
							int startindex = numBytesReceived - needReceivedDataSize;
							// The backward scan starts at the last full record and stops before
							// the failed record at i, or at the first record that also fails.
							// After the scan the walk ends.
							for (pos = startindex; pos > i; pos -= needReceivedDataSize) {
								singleDeviceIDPacket = Arrays.copyOfRange(response, pos, pos + needReceivedDataSize);
								addressByte = singleDeviceIDPacket[0];
								reply = this.parsePacket(singleDeviceIDPacket, obj);
								if (0 != reply) {
									break;
								} else if (deviceID.parseByteArray(singleDeviceIDPacket)) {
									Device device = new Device();
									device.setIdentification(deviceID.DeviceIdentification);

									int num = deviceID.SoftwareVersion;
									if (num < 0) {// byte is signed, convert to 0~255
										num = num + 256;
									}
									int tmp1 = num / 10;
									int tmp2 = num % 10;
									num = tmp1 * 10 + tmp2;
									// version is given in hundredths, e.g. 154 -> 1.54
									float versionF = num / 100f;
									BigDecimal bd = new BigDecimal(versionF);
									bd = bd.setScale(2, RoundingMode.HALF_UP);
									String softwareVersion = bd.toString();
									if (softwareVersion != null) {
										device.setSoftwareVersion(softwareVersion.trim());
									} else {
										device.setSoftwareVersion("0");
									}
									device.setBusVersion(deviceID.BusVersion);
									device.setAddress(String.valueOf(addressByte));
									// pad the serial number with leading zeros
									String uuid = String.valueOf(deviceID.DeviceSerialNumber);
									for(int j = 0; j < (8 - uuid.length() ); j++) {
										uuid = "0" + uuid;
									}
									device.setUUID(uuid);
									// Handling duplicated devices.
									Device existingDevice = devices.get(uuid);
									if (existingDevice == null) { // new device
										devices.put(uuid, device);
										resultDevices.add(device);

									}
								}
							}
							break;
						}
					} // For loop for numBytesReceived
					numBytesReceived = 0;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				numBytesReceived = 0;
				System.out.println("autoDiscoverDevice: " + ex.getMessage());
			}
		}
		return resultDevices;
	}

	/**
	 * Decodes replies the same way as getDeviceInformationList, but the broadcast goes through
	 * broadCastDevice. Each found device inherits its IP and MAC address and has its detect status
	 * set to Valid. A null broadCastDevice returns null.
	 */
	public ArrayList<Device> getDeviceInformationListViaEthernetToRS485(Device broadCastDevice, int totalReceivedDataSizeInt) {
		if (broadCastDevice == null) {
			return null;
		}
		int maxRepeatNumber = 1;
		int repeat = 0;
		Hashtable<String, Device> devices = new Hashtable<String, Device>();
		ArrayList<Device> resultDevices = new ArrayList<Device>();
		CSCOMM_DEVICE_ID deviceID = new CSCOMM_DEVICE_ID();

		int reply = 0;
		while (repeat < maxRepeatNumber) {
			try {
				repeat++;
				// Used for calling back method to receive data.
				CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();

				obj.setTotalNeedReceiveBytes(totalReceivedDataSizeInt);
				byte[] response = new byte[totalReceivedDataSizeInt];
				reply = this.sendCommand(broadCastDevice, "A".getBytes(), response, obj);
				if (reply >= 0) {
					for (int i = 0; i < numBytesReceived; ) {
						byte[] singleDeviceIDPacket = Arrays.copyOfRange(response, i, i + 13);
						byte addressByte = singleDeviceIDPacket[0];
						obj.setNeedReceivedDataSizeInt(8);
						obj.setNumOfFrameInt(1);
						reply = this.parsePacket(singleDeviceIDPacket, obj);
						if (0 == reply) {
							if (deviceID.parseByteArray(singleDeviceIDPacket)) {
								Device device = new Device();
								device.setIdentification(deviceID.DeviceIdentification);
								int num = deviceID.SoftwareVersion;
								if (num < 0) {// byte is signed, convert to 0~255
									num = num + 256;
								}
								int tmp1 = num / 10;
								int tmp2 = num % 10;
								num = tmp1 * 10 + tmp2;
								// version is given in hundredths, e.g. 154 -> 1.54
								float versionF = num / 100f;
								BigDecimal bd = new BigDecimal(versionF);
								bd = bd.setScale(2, RoundingMode.HALF_UP);
								String softwareVersion = bd.toString();

								if (softwareVersion != null) {
									device.setSoftwareVersion(softwareVersion.trim());
								} else {
									device.setSoftwareVersion("0");
								}
								device.setBusVersion(deviceID.BusVersion);
								device.setAddress(String.valueOf(addressByte));
								device.setIpAddress(broadCastDevice.getIpAddress());
								device.setMacAddress(broadCastDevice.getMacAddress());
								device.setDetectStatus("Valid");

								// pad the serial number with leading zeros
								String uuid = String.valueOf(deviceID.DeviceSerialNumber);
								for(int j = 0; j < (8 - uuid.length() ); j++) {
									uuid = "0" + uuid;
								}
								device.setUUID(uuid);
								// Handling duplicated devices.
								Device existingDevice = devices.get(uuid);
								if (existingDevice == null) { // new device
									devices.put(uuid, device);
									resultDevices.add(device);
								}
							}
							i += 13;
						} else {
							// scan the remaining packets backwards from the end of the received data
							final int needReceivedDataSize = 13;
							int pos = 0;
							int startindex = numBytesReceived - needReceivedDataSize;
							for (pos = startindex; pos > i; pos -= needReceivedDataSize) {
								singleDeviceIDPacket = Arrays.copyOfRange(response, pos, pos + needReceivedDataSize);
								addressByte = singleDeviceIDPacket[0];
								reply = this.parsePacket(singleDeviceIDPacket, obj);
								if (0 != reply) {
									break;
								} else if (deviceID.parseByteArray(singleDeviceIDPacket)) {
									Device device = new Device();
									device.setIdentification(deviceID.DeviceIdentification);

									int num = deviceID.SoftwareVersion;
									if (num < 0) {// byte is signed, convert to 0~255
										num = num + 256;
									}
									int tmp1 = num / 10;
									int tmp2 = num % 10;
									num = tmp1 * 10 + tmp2;
									// version is given in hundredths, e.g. 154 -> 1.54
									float versionF = num / 100f;
									BigDecimal bd = new BigDecimal(versionF);
									bd = bd.setScale(2, RoundingMode.HALF_UP);
									String softwareVersion = bd.toString();
									if (softwareVersion != null) {
										device.setSoftwareVersion(softwareVersion.trim());
									} else {
										device.setSoftwareVersion("0");
									}
									device.setBusVersion(deviceID.BusVersion);
									device.setAddress(String.valueOf(addressByte));
									device.setIpAddress(broadCastDevice.getIpAddress());
									device.setMacAddress(broadCastDevice.getMacAddress());
									device.setDetectStatus("Valid");

									// pad the serial number with leading zeros
									String uuid = String.valueOf(deviceID.DeviceSerialNumber);
									for(int j = 0; j < (8 - uuid.length() ); j++) {
										uuid = "0" + uuid;
									}
									device.setUUID(uuid);
									// Handling duplicated devices.
									Device existingDevice = devices.get(uuid);
									if (existingDevice == null) { // new device
										devices.put(uuid, device);
										resultDevices.add(device);

									}
								}
							}
							break;
						}
					} // For loop for numBytesReceived
					numBytesReceived = 0;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				numBytesReceived = 0;
				System.out.println("autoDiscoverDevice: " + ex.getMessage());
			}
		}
		return resultDevices;
	}

	/**
	 * Refresh channels' configuration.
	 *
	 * @param dev
	 * @return 0 on success, a negative error code otherwise
	 */
	@Override
	public int refreshChannelInformation(Device dev) {
		int startChNum = 1;
		int totalChNum = 100;
		// The channel count comes from getMaxChannelCount, with 100 used when that query fails.
		int maxCount = this.getMaxChannelCount(dev);

		if (maxCount > 0)
			totalChNum = maxCount;

		ArrayList<CSCOMM_DS310_CHANNEL_SETTING> values = null;
		try {
			// Device ids 4196 to 4199 at software version 1.54 or later use the Transf command.
			// The version test is a string comparison.
			if (dev.getIdentification() == 4196 ||
					dev.getIdentification() == 4197 ||
					dev.getIdentification() == 4198 ||
					dev.getIdentification() == 4199) {
				if (dev.getSoftwareVersion().compareTo("1.54") >= 0) {
					values = this.getStructChannelTransf(dev, startChNum, totalChNum);
				} else {
					values = this.getStructChannel(dev, startChNum, totalChNum);
				}
			} else {
				values = this.getStructChannel(dev, startChNum, totalChNum);
			}
			// NA-type channels are dropped before the device's channel table is cleared and
			// rebuilt.
			values = filterNAMeasureType(values);
			if (values != null) {
				int len = values.size();
				// Existing channels are removed before the new ones are set up. An exception part
				// way through leaves the device with only the channels handled up to that point.
				dev.removeAllChannelsDS310();
				dev.setMaxChannelCount(totalChNum);
				for (int i = 0; i < len; i++) {
					CSCOMM_DS310_CHANNEL_SETTING oneDS310Channel = values.get(i);
					// Channels are addressed by their logical number read unsigned, not by list
					// position.
					Channel tmpChannel = dev.getChannel(CommConst.byteToInt(oneDS310Channel.LogicalChannelNo));
					if (oneDS310Channel == null) {
						return -49;
					}
					tmpChannel.setResolution(CommConst.byteToInt(oneDS310Channel.Resolution));
					// Unit index 0 means the unit text comes from the record itself. Any other
					// index selects a predefined unit.
					if (CommConst.byteToInt(oneDS310Channel.UnitIndex) == 0) {
						dev.setMeasurementUnit(CommConst.byteToInt(oneDS310Channel.LogicalChannelNo),
								byteArrayToUTFStringStopAt0(oneDS310Channel.UnitInASCII));
					} else {
						dev.setMeasurementUnit(CommConst.byteToInt(oneDS310Channel.LogicalChannelNo),
								getPreDefinedUnit(CommConst.byteToInt(oneDS310Channel.UnitIndex)));
					}
					// an empty unit is replaced by a single space
					if (dev.getMeasurementUnit(CommConst.byteToInt(oneDS310Channel.LogicalChannelNo)) != null
							&& "".equals(dev.getMeasurementUnit(CommConst.byteToInt(oneDS310Channel.LogicalChannelNo)))) {
						dev.setMeasurementUnit(CommConst.byteToInt(oneDS310Channel.LogicalChannelNo), " ");
					}
					tmpChannel.setChannelNoInDevice(
							CommConst.byteToInt(oneDS310Channel.LogicalChannelNo));
					tmpChannel.setDeviceID(oneDS310Channel.DeviceID);
					tmpChannel.setSubDeviceID(oneDS310Channel.SubDeviceID);
					tmpChannel.setSensorID(oneDS310Channel.SensorID);
					tmpChannel.setChannelID(oneDS310Channel.ChannelID);

					String description = byteArrayToUTFStringStopAt0(oneDS310Channel.SubDevDescription);
					if (description != null) {
						tmpChannel.setSubDeviceDescription(description.trim());
					}
					description = byteArrayToUTFStringStopAt0(oneDS310Channel.SensorDescription);
					if (description != null) {
						tmpChannel.setSensorName(description.trim());
					}

					tmpChannel.setMBOutputValueType(
							CommConst.byteToInt(oneDS310Channel.MBOutputValueType));
					tmpChannel.setChOptionalConfig(
							CommConst.byteToInt(oneDS310Channel.ChOptionalConfig));

					// description format: slaveType&slaveAddr&subDeviceID&sensorID:channelDescription
					description = CommConst.byteToInt(oneDS310Channel.SlaverType) + "&" +
							CommConst.byteToInt(oneDS310Channel.SlaverAddr) + "&" +
							oneDS310Channel.SubDeviceID + "&" +
							oneDS310Channel.SensorID + ":" +
							byteArrayToUTFStringStopAt0(oneDS310Channel.ChannelDescription);
					if (description != null) {
						tmpChannel.setDescription(description.trim());
					}

					tmpChannel.setSlaveAddress(CommConst.byteToInt(oneDS310Channel.SlaverAddr));
				}
				return 0;
			} else {
				return -255;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -255;

	}

	/**
	 * Same rebuild as refreshChannelInformation, but it always uses the plain command. The three
	 * description strings are decoded one byte per char instead of as UTF-8.
	 */
	public int refreshChannelInformationCSC(Device dev) {
		int startChNum = 1;
		int totalChNum = 100;
		int maxCount = this.getMaxChannelCount(dev);

		if (maxCount > 0)
			totalChNum = maxCount;

		ArrayList<CSCOMM_DS310_CHANNEL_SETTING> values = null;
		try {
			values = this.getStructChannel(dev, startChNum, totalChNum);
			values = filterNAMeasureType(values);

			if (values != null) {
				int len = values.size();
				dev.removeAllChannelsDS310();
				dev.setMaxChannelCount(totalChNum);
				for (int i = 0; i < len; i++) {
					CSCOMM_DS310_CHANNEL_SETTING oneDS310Channel = values.get(i);
					Channel tmpChannel = dev.getChannel(CommConst.byteToInt(oneDS310Channel.LogicalChannelNo));
					if (oneDS310Channel == null) {
						return -49;
					}
					tmpChannel.setResolution(CommConst.byteToInt(oneDS310Channel.Resolution));

					if (CommConst.byteToInt(oneDS310Channel.UnitIndex) == 0) {
						dev.setMeasurementUnit(CommConst.byteToInt(oneDS310Channel.LogicalChannelNo),
								byteArrayToUTFStringStopAt0(oneDS310Channel.UnitInASCII));
					} else {
						dev.setMeasurementUnit(CommConst.byteToInt(oneDS310Channel.LogicalChannelNo),
								getPreDefinedUnit(CommConst.byteToInt(oneDS310Channel.UnitIndex)));
					}
					// an empty unit is replaced by a single space
					if (dev.getMeasurementUnit(CommConst.byteToInt(oneDS310Channel.LogicalChannelNo))!=null&&"".equals(
							dev.getMeasurementUnit(CommConst.byteToInt(oneDS310Channel.LogicalChannelNo)))){
						dev.setMeasurementUnit(CommConst.byteToInt(oneDS310Channel.LogicalChannelNo), " ");
					}

					tmpChannel.setChannelNoInDevice(CommConst.byteToInt(oneDS310Channel.LogicalChannelNo));
					tmpChannel.setDeviceID(oneDS310Channel.DeviceID);
					tmpChannel.setSubDeviceID(oneDS310Channel.SubDeviceID);
					tmpChannel.setSensorID(oneDS310Channel.SensorID);
					tmpChannel.setChannelID(oneDS310Channel.ChannelID);


					String description = byteArrayToString(oneDS310Channel.SubDevDescription);
					if (description != null) {
						tmpChannel.setSubDeviceDescription(description.trim());
					}
					description = byteArrayToString(oneDS310Channel.SensorDescription);
					if (description != null) {
						tmpChannel.setSensorName(description.trim());
					}

					tmpChannel.setMBOutputValueType(CommConst.byteToInt(oneDS310Channel.MBOutputValueType));
					tmpChannel.setChOptionalConfig(CommConst.byteToInt(oneDS310Channel.ChOptionalConfig));

					// description format: slaveType&slaveAddr&subDeviceID&sensorID:channelDescription
					description = CommConst.byteToInt(oneDS310Channel.SlaverType) + "&" +
							CommConst.byteToInt(oneDS310Channel.SlaverAddr) + "&" +
							oneDS310Channel.SubDeviceID + "&" +
							oneDS310Channel.SensorID + ":" +
							byteArrayToString(oneDS310Channel.ChannelDescription);
					if (description != null) {
						tmpChannel.setDescription(description.trim());
					}

					tmpChannel.setSlaveAddress(CommConst.byteToInt(oneDS310Channel.SlaverAddr));
				}
				return 0;
			} else {
				return -255;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -255;

	}

	/**
	 * Converts each byte to a char until the first zero byte.
	 *
	 * @param byteArray
	 * @return the converted string
	 */
	private static String byteArrayToString(byte[] byteArray) {
		String sValue = "";
		for (int i = 0; i < byteArray.length; i++) {
			if (byteArray[i] == 0) {
				break;
			}
			char c;
			// Each byte is masked to 0 to 255 and used as a char, so bytes map to ISO-8859-1
			// characters: 0x41 0xE9 0x00 gives "Aé".
			c = (char) (0xff & byteArray[i]);
			sValue = sValue + c;
		}
		return sValue;
	}

	/**
	 * Decodes the bytes before the first zero as UTF-8: 0x48 0x69 0x00 0x58 gives "Hi". An array
	 * with no zero byte is decoded whole.
	 */
	public static String byteArrayToUTFStringStopAt0(byte[] byteArray) {
		String sValue = "";
		// without a zero byte the whole array is used
		int count = byteArray.length;
		for (int i = 0; i < byteArray.length; i++) {
			if (byteArray[i] == 0) {
				count = i;
				break;
			}

		}
		byte tmp[] = new byte[count];
		for (int i = 0; i < count; i++) {
			tmp[i] = byteArray[i];
		}
		try {
			sValue = new String(tmp, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		return sValue;
	}


	/**
	 * Retrieve measurement values of all channels
	 *
	 * @param dev
	 * @return 0 on success, otherwise the reply or error code
	 */
	@Override
	public int retrieveAllMeasurementValues(Device dev) {
		int reply = -255;

		int startChannelNumber = 1;
		// Reads every channel up to the device's stored maximum channel count in one request of 7
		// bytes per channel. 100 channels make 700 payload bytes and 717 bytes on the wire.
		int totalChannelNum = dev.getMaxChannelCount();
		try {
			byte[] comm = this.getCommandsUtil().commandGetOnlineMeasurementValue(startChannelNumber, totalChannelNum);
			final int needReceivedDataSizeInt = totalChannelNum * 7;
			// Used for calling back method to receive data.
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if (!this.calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
				return -255;
			}

			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			reply = this.sendCommand(dev, comm, response, obj);
			if (reply > 0) {
				int i = 0, oneMeasurementValueLen = 7, copyLen = 0;

				// Channel numbers start at 1 and advance with each 7-byte record, whether it
				// parsed or not.
				int channelIndex = 1;
				for (i = 0; i < needReceivedDataSizeInt; ) {
					copyLen = i + oneMeasurementValueLen;
					byte[] singleMeasurementPacket = Arrays.copyOfRange(response, i, copyLen);
					CSCOMM_MEASUREMENT_VALUE structValue = new CSCOMM_MEASUREMENT_VALUE();
					// Parsing uses the channel's MBOutputValueType. A record that fails to parse
					// leaves that channel's value and status as they were.
					if (structValue.parseByteArray(singleMeasurementPacket, dev.getChannel(channelIndex).getMBOutputValueType())) {

						if (structValue == null) {
							return -255;
						}

						// Invalid readings store -9999.0 with status 2, over-range readings store
						// -8888.0 with status 1, and good readings store their value with status
						// 0.
						if (structValue.isInvalid()) {
							dev.setMeasurementValue(channelIndex, -9999.0);
							dev.getChannel(channelIndex).setMeasurementValueStatus(2);
						} else if (structValue.isOverRange()) {
							dev.getChannel(channelIndex).setMeasurementValueStatus(1);
							dev.setMeasurementValue(channelIndex, -8888.0);
						} else {
							dev.getChannel(channelIndex).setMeasurementValueStatus(0);

							dev.setMeasurementValue(channelIndex, structValue.Value);

							// For device ids 4622 to 4625, a non-zero unit index in the reading
							// also updates the channel's unit and resolution.
							if (dev.getIdentification() == 4622 ||
									dev.getIdentification() == 4623 ||
									dev.getIdentification() == 4624 ||
									dev.getIdentification() == 4625) {
								if (structValue.UnitIndex != 0) {
									dev.setMeasurementUnit(channelIndex, getPreDefinedUnit(structValue.UnitIndex));
									dev.getChannel(channelIndex).setResolution(CommConst.byteToInt(structValue.Resolution));
								}
							}
						}
					} // if(structValue.parseByteArray(singleMeasurementPacket))

					channelIndex++;
					i += oneMeasurementValueLen;
				} // for loop

				// Returns 0 after a positive reply. Otherwise it returns the reply, or -255 after
				// an exception.
				return 0;
			}


		} catch (Exception e) {
			e.printStackTrace();
		}

		return reply;
	}

	/**
	 * Returns the first payload byte read unsigned. A reply of zero or less passes through.
	 */
	@Override
	public int getChannelCount(Device dev) {
		try {
			int needReceivedDataSizeInt = 4;
			// Used for calling back method to receive data.
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if (!this.calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
				return -255;
			}


			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			int reply = this.sendCommand(dev, this.getCommandsUtil().commandGetChannelCount(), response, obj);
			if (reply > 0) {
				return CommConst.byteToInt(response[0]);
			}
			return reply;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return -255;
	}


	/**
	 * Returns the first payload byte read unsigned, or the reply when it is zero or less.
	 * refreshChannelInformation and setLoggerSettingByConfigSW both fall back to 100 when this
	 * fails.
	 */
	public int getMaxChannelCount(Device dev) {
		try{
			int needReceivedDataSizeInt = 4;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandGetMaxChannelCount(),response,obj);
			if(reply>0)return CommConst.byteToInt(response[0]);
			return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;
		}	
	}
	/**
	 * Returns the first payload byte read unsigned, or the reply when it is zero or less.
	 */
	public int getDeviceAppID(Device dev) {
		try{
			int needReceivedDataSizeInt = 4;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandGetDeviceAppID(),response,obj);
			if(reply>0)return CommConst.byteToInt(response[0]);
			return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;
		}	
	}
	public int getStartPICID(Device dev) {
		try{
			int needReceivedDataSizeInt = 4;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandGetStartPICID(),response,obj);
			if(reply>0)return CommConst.byteToInt(response[0]);
			return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;
		}	
	}
	public int getSensorVersion(Device dev){
		try{
			int needReceivedDataSizeInt = 4;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandGetSersorVersion(),response,obj);
			if(reply>0)return CommConst.byteToInt(response[0]);
			return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;
		}	
	}
	/**
	 * Returns the first payload byte read unsigned, or the reply when it is zero or less.
	 * setDeviceControl writes the same value as a single byte.
	 */
	public int getDeviceControl(Device dev) {
		try{
			int needReceivedDataSizeInt = 4;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandGetDeviceControl(),response,obj);
			if(reply>0)return CommConst.byteToInt(response[0]);
			return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;
		}
	}
	public int setDeviceControl(Device dev,byte control) {
		try{
			int needReceivedDataSizeInt = 4;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandSetDeviceControl(control),response,obj);
			if(reply>0)return CommConst.byteToInt(response[0]);
			return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;
		}
	}
	/**
	 * The option board id for terminalID is the first 2 payload bytes decoded as a short.
	 */
	public int getDeviceOptionBoardId(Device dev, int terminalID) {
		try{
			int needReceivedDataSizeInt = 4;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandGetOptionBoardId(terminalID),response,obj);
			if(reply>0) {
				byte[] singlePacket = new byte[2];
				singlePacket = Arrays.copyOfRange(response, 0, 2);
				short boardID=CommConst.byteArrayToShort(singlePacket);
				return boardID;
				}
			else return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;
		}	
	}	
	/**
	 * Returns the first payload byte read unsigned after a positive reply, otherwise the reply.
	 */
	public int setChannelCount(Device dev,int num) {
		try{
			int needReceivedDataSizeInt = 4;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandSetChannelCount( num),response,obj);
			if(reply>0)return CommConst.byteToInt(response[0]);
			return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;
		}	
	}
	/**
	 * Returns the page count as the first payload byte read unsigned. getDisplaySetting uses it to
	 * stop reading.
	 */
	public int getDisplayPagesCount(Device dev) {
		try{
			int needReceivedDataSizeInt = 4;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandGetDisplayPagesCount(),response,obj);
			if(reply>0)return CommConst.byteToInt(response[0]);
			return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;
		}	
	}
	public int getLocationChannelCount(Device dev) {
		try{
			int needReceivedDataSizeInt = 4;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandGetLocationChannelCount(),response,obj);
			if(reply>0)return CommConst.byteToInt(response[0]);
			return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;
		}	
	}
	public int setDisplayPagesCount(Device dev,int num) {
		try{
			int needReceivedDataSizeInt = 4;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandSetDisplayPagesCount( num),response,obj);
			if(reply>0)return CommConst.byteToInt(response[0]);
			return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;
		}	
	}
	// Writes the config file in chunks of at most maxSize bytes.
	public int setConfigFile(Device dev, byte[] data) {
		// Sends chunks of 225 bytes along with their offsets: 500 bytes go as 225 at 0, 225 at 225
		// and 50 at 450. An empty array sends nothing and returns 0. Any negative chunk reply
		// stops the transfer with -255.
		int maxSize = 225;
		int offset = 0;
		int size = data.length;
		byte[] tmp = null;
		// The strict comparison sends the last 225 bytes of an exact multiple as the remainder
		// chunk.
		while((size > maxSize))
		{			
			tmp = new byte[maxSize];
			System.arraycopy(data, offset, tmp, 0, maxSize);
			System.out.println("offset = "+offset+"  size = "+maxSize);
			int reply =setConfigFile (dev,maxSize,offset,tmp);
			System.out.println(reply);
			if(reply < 0)
				return -255;
			size -= maxSize;
			offset += maxSize;
		}		
		if(size != 0)
		{
			tmp = new byte[size];			
			System.arraycopy(data, offset, tmp, 0, size);
			System.out.println("offset = "+offset+"  size = "+size);
			int reply =setConfigFile (dev,size,offset,tmp);
			if(reply < 0)
				return -255;
		}
		return 0;
	}
	/**
	 * Returns the first payload byte read unsigned after a positive reply, otherwise the reply.
	 */
	public int setConfigFile(Device dev,int size,int offset,byte[] data) {
		try{
			int needReceivedDataSizeInt = 4;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandSetConfigFile(size,offset,data),response,obj);
			if(reply>0)return CommConst.byteToInt(response[0]);
			return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;
		}
	}
	/**
	 * A reply of zero or less becomes -255. The size is decoded by passing the whole response to
	 * CommConst.byteArrayToInt.
	 */
	public int getConfigFileSize(Device dev) {
		try{
			int needReceivedDataSizeInt = 4;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandGetConfigFileSize(),response,obj);
			if(reply>0)return CommConst.byteArrayToInt(response);
			return -255;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;
		}
	}
	// Reads the config file in chunks of at most maxSize bytes.
	public byte[] getConfigFile(Device dev, int size){		
		// Reads size bytes in 225-byte pieces into a new array: 500 bytes arrive as 225 at 0, 225
		// at 225 and 50 at 450. Any failed piece returns null. Size 0 returns an empty array
		// without sending anything.
		byte[] array = new byte[size];
		int offset = 0;
		int maxSize = 225;
		while((size-offset) > maxSize)
		{			
			byte[] tmp = new byte[maxSize];
			tmp = getConfigFile (dev,maxSize,offset);	
			System.out.println("offset = "+offset+"  size = "+maxSize);
			if(tmp == null)
				return null;	
			System.arraycopy(tmp, 0, array, offset, maxSize);
			offset += maxSize;		
		}	
		if(offset != size)
		{
			byte[] tmp = new byte[size-offset];
			tmp = getConfigFile (dev,size-offset,offset);
			if(tmp == null)
				return null;
			System.arraycopy(tmp, 0, array, offset, size-offset);		
			offset +=size-offset;	
			System.out.println("offset = "+offset+"  size = "+(size-offset));
		}
		return array;
	}
	/**
	 * Returns the whole response buffer, which is longer than size. The payload is its first size
	 * bytes.
	 */
	public byte[] getConfigFile(Device dev,int size,int offset) {
		try{
			int needReceivedDataSizeInt = size;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return null;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandGetConfigFile(size,offset),response,obj);
			if(reply>0)return response;
			System.out.println(reply);
			return null;		
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Returns the first payload byte read unsigned after a positive reply, otherwise the reply.
	 */
	public int actRestart(Device dev) {
		try{
			int needReceivedDataSizeInt = 4;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandRestartDevice(),response,obj);
			if(reply>0)return CommConst.byteToInt(response[0]);
			return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;		}
	}
	/**
	 * Returns the first payload byte read unsigned after a positive reply, otherwise the reply.
	 */
	public int actSaveConfigure(Device dev) {
		try{
			int needReceivedDataSizeInt = 4;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandACTSaveConfigure(),response,obj);
			if(reply>0)return CommConst.byteToInt(response[0]);
			return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;	
			}	
	}
	/**
	 * The count is the 4-byte payload decoded as an int.
	 */
	@Override
	public int getIMGFileCount(Device dev) {
		try{
			int needReceivedDataSizeInt = 4;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandGetIMGFileCount(),response,obj);
			if(reply>0) {
				byte[] countArray=new byte[4];
				countArray[0]=response[0];
				countArray[1]=response[1];
				countArray[2]=response[2];
				countArray[3]=response[3];
				int count=CommConst.byteArrayToInt(countArray);
				return count;
			}			
				return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;
		}	
	}
	/**
	 * Requests file_no records of 59 bytes each, starting at file_indx. A failed reply gives null,
	 * and records that fail to parse are left out.
	 */
	@Override
	public List<CSCOMM_IMG_FILE_INFO> getIMGFileINFO(Device dev, int file_indx, int file_no) {
		List<CSCOMM_IMG_FILE_INFO> imgFileInfoList=null;		
		try{
			// each file info record is 59 bytes
			int needReceivedDataSizeInt = 59*file_no;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return null;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandGetIMGFileInfo(file_indx,file_no),response,obj);
			if(reply>0) {
				imgFileInfoList=new ArrayList<CSCOMM_IMG_FILE_INFO>();
				int oneLen=59;
				int j=0;
				for(int i=0;i<needReceivedDataSizeInt;) {
					j=i+oneLen;
					byte[] singlePacket = Arrays.copyOfRange(response, i, j); 
					CSCOMM_IMG_FILE_INFO structValue=new CSCOMM_IMG_FILE_INFO();
					if(structValue.parseByteArray(singlePacket))
						imgFileInfoList.add(structValue);
					i+=oneLen;
				}
				return imgFileInfoList;
				}			
				return null;		
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}	
	}
	/**
	 * Returns the whole response buffer with the fileSize payload bytes at its start, or null.
	 */
	@Override
	public byte[] readIMGFile(Device dev, int offsize, int fileSize,byte[] fileName) {
		try{
			int needReceivedDataSizeInt = fileSize;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return null;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandReadIMGFile(offsize,fileSize,fileName),response,obj);
			if(reply>0) {
				return response;
				}			
				return null;		
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}	
	}
	@Override
	public Commands getCommandsUtil() {
		return commandsUtil;
	}
	/**
	 * Replacing the builder affects every later command from this instance.
	 */
	public void setCommandsUtil(Commands commandsUtil) {
		this.commandsUtil = commandsUtil;
	}
	/**
	 * Reuses dev's stored code when checkAccessCode accepts it. Otherwise it asks the device for a
	 * new 2-byte code and stores it on dev. The stored code is returned even if the request fails,
	 * so a failure shows only as an unchanged code. Sizing failure or an exception returns -255.
	 */
	@Override
	public short requestAccessCode(Device dev) {
		try{
			if(this.checkAccessCode(dev)>=0) {
				return dev.getLoggerAccessCode();
			}
			int needReceivedDataSizeInt = 4;			
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandLoggerRequestAccessCode(),response,obj);
			if(reply>=0) {
				dev.setLoggerAccessCode(CommConst.bytesToShort(response[0],response[1]));
				logger.info("Access code "+CommConst.bytesToShort(response[0],response[1]));
			}
			return dev.getLoggerAccessCode();		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;		}
	}
	/**
	 * Returns -1 without sending when the software version is unknown. It also returns -1 when the
	 * device is not an S331, S551 or S551_P6 and its version is 1.51 or lower in string order, so
	 * those devices always get a new code. Otherwise it sends the stored code for checking and
	 * returns the reply.
	 */
	private int checkAccessCode(Device dev) {	
		int reply = -1;
		try{			
			if(dev.getSoftwareVersion()==null)
				return reply;			
			if(dev.getIdentification()!=CommConstDS310.S331_DEVICE_ID && dev.getIdentification()!=CommConstDS310.S551_DEVICE_ID && dev.getIdentification()!=CommConstDS310.S551_P6_DEVICE_ID)
			{
				String firmwareVersion = "1.51";
				if(firmwareVersion.compareTo(dev.getSoftwareVersion().trim())>=0)
					return reply;
			}
			int needReceivedDataSizeInt = 4;			
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			byte[] accessCodeByte = CommConst.shortToByteArray(dev.getLoggerAccessCode());			 						
			reply = sendCommand(dev, getCommandsUtil().commandLoggerCheckAccessCode(accessCodeByte), response, obj);
			return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;		}
		
	}

	/**
	 * Locks the logger with dev's stored code. A busy reply is retried up to 200 times, 100 ms
	 * apart; each retry requests an access code and calls saveAccessRight again, which can start
	 * its own retry loop. Returns the last reply, and a non-negative value means the right was
	 * saved.
	 */
	@Override
	public int saveAccessRight(Device dev) {		
		try{			
			int needReceivedDataSizeInt = 4;			
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];	
			System.out.println("saveAccessRight dev.getLoggerAccessCode()="+dev.getLoggerAccessCode());
			int reply = sendCommand(dev, getCommandsUtil().commandLoggerSaveAccessRight(CommConst.shortToByteArray(dev.getLoggerAccessCode())),response,obj);
			System.out.println("saveAccessRight reply="+reply);
			if(reply>=0) {
				System.out.println("saveAccessRight suc access code is "+dev.getLoggerAccessCode());
				return reply;
			}
			else if(checkIfBusy(reply))
			{
				Thread.sleep(100);
				for(int j=0;j<200;j++) {
					requestAccessCode(dev);
					reply=saveAccessRight(dev);
					if(!checkIfBusy(reply))break;
					Thread.sleep(100);
				}
			}
			System.out.println("saveAccessRight fail access code is "+dev.getLoggerAccessCode());
			return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;		}	
		}
	/**
	 * Unlocks with dev's stored code. On a non-negative reply it resets the stored code to 0,
	 * which stays there until the next requestAccessCode. Busy replies are retried recursively in
	 * the same way as saveAccessRight.
	 */
	@Override
	public int releaseAccessRight(Device dev) {		
		try{			
			int needReceivedDataSizeInt = 4;			
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandLoggerReleaseAccessRight(CommConst.shortToByteArray(dev.getLoggerAccessCode())),response,obj);
			if(reply>=0) {
				short resetAccessCode=0;
				dev.setLoggerAccessCode(resetAccessCode);
				return reply;
			}
			else if(checkIfBusy(reply))
			{
				Thread.sleep(100);
				for(int j=0;j<200;j++) {
					reply=releaseAccessRight(dev);
					if(!checkIfBusy(reply))break;
					Thread.sleep(100);
				}
			}
			return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;		}	
		}


	/**
	 * Reads one 204-byte channel record and returns its unit: the record's own text when the unit
	 * index is 0, otherwise the predefined unit. Any failure gives null.
	 */
	@Override
	public String getSingleChannelUnitText(Device dev, int channelNumber) {
		try 
		{
			int oneTimeCount=1;
			
			byte[] comm = getCommandsUtil().commandGetMeasurementChannelSetting(channelNumber, oneTimeCount);

			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(oneTimeCount*204, obj))
				return null;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

			int reply=sendCommand(dev, comm, response, obj);
			if(reply<=0)
				return null;
			
			byte[] singleChannelPacket=Arrays.copyOfRange(response, 0, 204);
			CSCOMM_DS310_CHANNEL_SETTING structValue=new CSCOMM_DS310_CHANNEL_SETTING();
			if(!structValue.parseByteArray(singleChannelPacket))
				return null;
			
			// unit index 0 means a user-defined unit given as ASCII text
			if(CommConst.byteToInt(structValue.UnitIndex)==0)
				return byteArrayToUTFStringStopAt0(structValue.UnitInASCII);
			else
			{
				//预定义单位
				return getPreDefinedUnit(CommConst.byteToInt(structValue.UnitIndex));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Uses the access code passed in rather than dev's. Any non-negative reply counts as success.
	 */
	@Override
	public int synchronizeRunningProtocolData(Device dev, short accessCode) {
		try 
		{
			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				return     -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			
			System.out.println("synchronizeRunningProtocolData/accessCode="+accessCode);

			int reply = sendCommand(dev, getCommandsUtil().commandLoggerSynchronizeRunningFile(CommConst.shortToByteArray(accessCode)), response, obj);
			if(reply>=0)
			{
				System.out.println(" synchronizeRunningProtocolData suc  ");
			}
			else
			{
				System.out.println("synchronizeRunningProtocolData fail ");
			}
			return reply;
		} catch (Exception e) {
			e.printStackTrace();
			return     -255;
		}
	}
	
	/**
	 * Returns a new list without NA-type channels from external analog slaves. It also drops
	 * NA-type bus-sensor channels whose SubDeviceID minus 32768 minus SlaverAddr equals
	 * DEVICE_TYPE_EXT_ANALOGUE. Remaining entries keep their order, and a null list throws.
	 */
	private ArrayList<CSCOMM_DS310_CHANNEL_SETTING> filterNAMeasureType(ArrayList<CSCOMM_DS310_CHANNEL_SETTING> values)
	{
		ArrayList<CSCOMM_DS310_CHANNEL_SETTING> list=new ArrayList<CSCOMM_DS310_CHANNEL_SETTING>();
		for(CSCOMM_DS310_CHANNEL_SETTING value:values)
		{
			if(value.SlaverType==CSCOMM_DS310_CHANNEL_SETTING.MEA_SLAVE_TYPE_EXTERANL_ANA && value.MeasureType==CSCOMM_DS310_CHANNEL_SETTING.MEASURE_TYPE_NA)
				continue;
			if( value.SlaverType==CSCOMM_DS310_CHANNEL_SETTING.MEA_SLAVE_TYPE_BUS_SENSOR && value.MeasureType==CSCOMM_DS310_CHANNEL_SETTING.MEASURE_TYPE_NA
				&& value.SubDeviceID-32768-value.SlaverAddr==CSCOMM_DS310_CHANNEL_SETTING.DEVICE_TYPE_EXT_ANALOGUE)
				continue;
			list.add(value);
		}
		return list;
	}
	
	/**
	 * Builds a new Device for the given address and fills it from an 8-byte identification reply,
	 * with the same version and UUID formatting as getDeviceInformation. Returns null on sizing
	 * failure, a failed reply, a parse failure or an exception.
	 */
	public Device getDeviceInfoByDeviceAddress(String address)
	{
		
		Device mySingleDevice=null;
		byte[] comm = getCommandsUtil().commandGetDeviceInfo();
		CSCommDataAnalysisObj obj=new CSCommDataAnalysisObj();
		if(!calculateTotalNeedReceiveBytes(8, obj))
			return mySingleDevice;
		byte []response=new byte[obj.getTotalNeedReceiveBytes()];
		try 
		{
			mySingleDevice=new Device();
			mySingleDevice.setAddress(address);
			mySingleDevice.setUUID("");//返回的deviceid没有硬件的唯一的uuid，所以uuid暂设为""

			int reply=sendCommand(mySingleDevice,comm, response, obj);
			if(reply>0)
			{
				CSCOMM_DEVICE_ID deviceID = new CSCOMM_DEVICE_ID();
				if(deviceID.parseByteArray(response))
				{
					mySingleDevice.setIdentification(deviceID.DeviceIdentification);
					
					int num = (int)deviceID.SoftwareVersion;
				    if(num < 0)
					    num = 256+num;
				    
				    //小数点转换(1.52)
					java.math.BigDecimal bd = new java.math.BigDecimal((num/10*10 + num%10)/100.0f);
					bd = bd.setScale(2,RoundingMode.HALF_UP);
					String softwareVersion = bd.toString();
				
					if(softwareVersion != null)
						mySingleDevice.setSoftwareVersion(softwareVersion.trim());
					else
						mySingleDevice.setSoftwareVersion("0");
					
					mySingleDevice.setBusVersion(deviceID.BusVersion);
					String uuid = String.valueOf(deviceID.DeviceSerialNumber);
					int length = uuid.length();
					for(int i=0;i<8-length;i++)
					{
						uuid = "0"+ uuid;
					}
					mySingleDevice.setUUID(uuid);
				}
				else
					mySingleDevice = null;
			}
			else{
				 mySingleDevice = null;
			}
		}
		catch (Exception e) 
		{
			mySingleDevice = null;
		}
		return mySingleDevice;
	}
	
	/**
	 * @param size 更新文件大小
	 */
	public int startTransferUpgradeFile(Device dev,int size)
	{
		// Upgrade transfer runs in this order: this call with the total size, transferUpgradeFile
		// for each piece, then transferUpgradeFileFinished, with readUpgradeProgress available for
		// polling. All of these treat any non-negative reply as success.
		try 
		{
			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				return     -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

			int reply = sendCommand(dev, getCommandsUtil().commandStartTransferUpgradeFile(size), response, obj);
			if(reply>=0)
			{
				System.out.println(" startTransferUpgradeFile suc  ");
			}
			else
			{
				System.out.println("startTransferUpgradeFile fail ");
			}
			return reply;
		} catch (Exception e) {
			e.printStackTrace();
			return     -255;
		}
	}
	
	/**
	 * @param offset 偏移量
	 * @param length 大小
	 * @param data   数据
	 */
	public int transferUpgradeFile(Device dev,int offset, int length, byte[] data)
	{
		// Sends one piece of the upgrade file at offset with length bytes and returns the raw
		// reply.
		try 
		{
			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				return     -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
		
			int reply = sendCommand(dev, getCommandsUtil().commandTransferUpgradeFile(offset,length,data), response, obj);
			if(reply>=0)
			{
				System.out.println(" transferUpgradeFile suc  ");
			}
			else
			{
				System.out.println("transferUpgradeFile fail ");
			}
			return reply;
		} catch (Exception e) {
			e.printStackTrace();
			return     -255;
		}
	}
	
	/**
	 * Ends the transfer. sys_type is passed to the command unchanged.
	 */
	public int transferUpgradeFileFinished(Device dev,int sys_type)
	{
		try 
		{
			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				return     -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			
			int reply = sendCommand(dev, getCommandsUtil().commandTransferUpgradeFinished(sys_type), response, obj);
			if(reply>=0)
			{
				System.out.println(" transferUpgradeFileFinished suc  ");
			}
			else
			{
				System.out.println("transferUpgradeFileFinished fail ");
			}
			return reply;
		} catch (Exception e) {
			e.printStackTrace();
			return     -255;
		}
	}
	
	/***
	 * 获取彩屏系统类型
	 */
	public int getColorDisplaySystemType(Device dev)
	{
		// Expects a 5-byte payload and returns its first byte as a signed value on any
		// non-negative reply.
		try 
		{
			int needReceivedDataSizeInt = 5;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				return     -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			
			int reply = sendCommand(dev, getCommandsUtil().commandGetColorDisplaySystemType(), response, obj);
			if(reply>=0)
			{
				System.out.println("getColorDisplaySystemType suc  ");
				return response[0];

			}
			else
			{
				System.out.println("getColorDisplaySystemType fail ");
				return reply;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return     -255;
		}
	}
	
	/***
	 * 获取升级进度
	 */
	public int readUpgradeProgress(Device dev)
	{
		// Returns the first payload byte as a signed value on any non-negative reply, otherwise
		// the reply.
		try 
		{
			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				return     -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			
			int reply = sendCommand(dev, getCommandsUtil().commandReadUpgradeProgress(), response, obj);
			if(reply>=0)
			{
				System.out.println("readUpgradeProgress suc  ");
				return response[0];
			}
			else
			{
				System.out.println("readUpgradeProgress fail ");
				return reply;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return     -255;
		}
	}
	/**
	 * The record count is the 4-byte payload decoded as an int. A reply of zero or less passes
	 * through.
	 */
	@Override
	public int getS418LOGRecordNum(Device dev) 
	{
		try 
		{
			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				return     -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			
			int reply = sendCommand(dev, getCommandsUtil().commandGetS418LOGRecordNum(), response, obj);
			if(reply<=0)
				return reply;
			
			byte []countArray=new byte[4];
			countArray[0]=response[0];
			countArray[1]=response[1];
			countArray[2]=response[2];
			countArray[3]=response[3];
			int count=CommConst.byteArrayToInt(countArray);
			return count;
		} catch (Exception e) {
			e.printStackTrace();
			return     -255;
		}
	}

	/**
	 * Two 4-byte values in seconds become Calendar milliseconds, so 1000000 sets 1000000000 ms.
	 * Returns 1 on success rather than the reply.
	 */
	@Override
	public int getS418LOGRecordStartTime(Device dev,Calendar startTime,Calendar stopTime) 
	{
		try 
		{
			int needReceivedDataSizeInt = 8;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				return     -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			
			int reply = sendCommand(dev, getCommandsUtil().commandGetS418LOGRecordStartEndTime(), response, obj);
			if(reply<=0)
				return reply;
			
			byte []countArray=new byte[4];
			countArray[0]=response[0];
			countArray[1]=response[1];
			countArray[2]=response[2];
			countArray[3]=response[3];
			int startTimeT=CommConst.byteArrayToInt(countArray);
			logger.info("start time = "+startTimeT);
			startTime.setTimeInMillis(startTimeT*1000L);

			countArray=new byte[4];
			countArray[0]=response[4];
			countArray[1]=response[5];
			countArray[2]=response[6];
			countArray[3]=response[7];
			int endTime=CommConst.byteArrayToInt(countArray);
			logger.info("endTime time = "+endTime);
			stopTime.setTimeInMillis(endTime*1000L);
			return 1;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return     -255;
		}
	}

	/**
	 * Returns the raw reply, or -255 on sizing failure or exception.
	 */
	@Override
	public int setS418LogContinuallyStartLine(Device dev, int startLine) 
	{
		try 
		{
			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				return     -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			
			int reply = sendCommand(dev, getCommandsUtil().commandSetS418LOGRecordStartLine(startLine), response, obj);
			return reply;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return     -255;
		}
	}
	
	/**
	 * The send result is not checked. The first 4 response bytes are decoded as a float whatever
	 * the reply was.
	 */
	@Override
	public float setS418LogTimeStampCompesation(Device dev, int timestamp) 
	{
		try 
		{
			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				return     -255.0F;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			
			sendCommand(dev, getCommandsUtil().commandSetS418LogTimeStampCompesation(timestamp), response, obj);
			byte []countArray=new byte[4];
			countArray[0]=response[0];
			countArray[1]=response[1];
			countArray[2]=response[2];
			countArray[3]=response[3];
			float valueF= CommConst.byteArrayToFloat(countArray);
			return valueF;
		} catch (Exception e) {
			e.printStackTrace();
			return     -255.0F;
		}
	}

	/**
	 * Requests length records of 24 bytes each. Records are decoded only when the reply is a
	 * multiple of 24, and a record that fails to parse is still added after being logged. A
	 * positive reply that is not a multiple of 24 gives an empty list. A failed reply or an
	 * exception gives null.
	 */
	@Override
	public List<CSCOMM_S418_LOG_VALUE> getS418LogContinually(Device dev, int length) 
	{
		List<CSCOMM_S418_LOG_VALUE> list=new ArrayList<CSCOMM_S418_LOG_VALUE>();
		try 
		{
			int needReceivedDataSizeInt =  24*length;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				return     null;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			
			int reply = sendCommand(dev, getCommandsUtil().commandGetS418LOGContinually(length), response, obj);
			if(reply>0)
			{
				if(reply%24==0)
				{
					for(int i=0;i<needReceivedDataSizeInt;i+=24)
					{
						byte[] singlePacket=Arrays.copyOfRange(response, i,i+24);
						CSCOMM_S418_LOG_VALUE structValue=new CSCOMM_S418_LOG_VALUE();
						if(!structValue.parseByteArray(singlePacket))
							logger.error("getS418LogContinually parseByteArray error.");

						list.add(structValue);
					}
				}
				return list;
			}
			logger.error("getS418LogContinually length = "+length+" reply="+reply);
			return null;
		} catch (Exception e) {
			logger.error(e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns a positions object whose begin and end are the two 4-byte payload values. On a
	 * failed reply it is returned as constructed, so only null signals an exception.
	 */
	@Override
	public CSCOMM_S418_LOG_POSITION getS418LogTimePosition(Device dev, int startTime, int stopTime) 
	{
		CSCOMM_S418_LOG_POSITION positions=new CSCOMM_S418_LOG_POSITION();
		try 
		{
			int needReceivedDataSizeInt =8;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			
			int reply = sendCommand(dev, getCommandsUtil().commandGetS418TimePosition(startTime,stopTime), response, obj);
			if(reply>0)
			{
				byte[] countArray = new byte[4];
				countArray[0] = response[0];
				countArray[1] = response[1];
				countArray[2] = response[2];
				countArray[3] = response[3];
				int p1 = CommConst.byteArrayToInt(countArray);
				positions.setBeginPosition(p1);
				
				countArray = new byte[4];
				countArray[0] = response[4];
				countArray[1] = response[5];
				countArray[2] = response[6];
				countArray[3] = response[7];
				int p2 = CommConst.byteArrayToInt(countArray);
				positions.setEndPosition(p2);

			}
			else
			{
				logger.error("getS418LogTimePosition reply = "+reply);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return positions;
	}

	/**
	 * Returns the first payload byte as a signed value. Any failure gives -1.
	 */
	@Override
	public int getS418FlowUnit(Device dev) 
	{
		try 
		{
			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				return -1;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			
			int reply = sendCommand(dev, getCommandsUtil().commandGetS418FlowUnit(), response, obj);
			if(reply>0)
			{
				return response[0];
			}
			else
			{
				logger.error("getS418FlowUnit reply = "+reply);				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Returns the first payload byte as a signed value. Any failure gives -1.
	 */
	@Override
	public int getS418ConsumptionUnit(Device dev) 
	{
		try 
		{
			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				return -1;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			
			int reply = sendCommand(dev, getCommandsUtil().commandGetS418ConsumptionUnit(), response, obj);
			if(reply>0)
			{
				return response[0];
			}
			else
			{
				logger.error("getS418ConsumptionUnit reply = "+reply);				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Returns the first payload byte as a signed value. Any failure gives -1.
	 */
	@Override
	public int getS418TemperatureUnit(Device dev) 
	{
		try 
		{
			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				return -1;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			
			int reply = sendCommand(dev, getCommandsUtil().commandGetS418TemperatureUnit(), response, obj);
			if(reply>0)
			{
				return response[0];
			}
			else
			{
				logger.error("getS418TemperatureUnit reply = "+reply);				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Returns the first payload byte as a signed value. Any failure gives -1.
	 */
	@Override
	public int getS418PressureUnit(Device dev) 
	{
		try 
		{
			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				return -1;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			
			int reply = sendCommand(dev, getCommandsUtil().commandGetS418PressureUnit(), response, obj);
			if(reply>0)
			{
				return response[0];
			}
			else
			{
				logger.error("getS418PressureUnit reply = "+reply);				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Decodes the 4-byte payload as a float. Any failure gives -1.
	 */
	@Override
	public float getS418GasDensity(Device dev) 
	{
		try 
		{
			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				return -1;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			
			int reply = sendCommand(dev, getCommandsUtil().commandGetS418GasDensity(), response, obj);
			if(reply>0)
			{
				byte[] value=new byte[4];
				System.arraycopy(response, 0, value, 0, 4);
				return CommConst.byteArrayToFloat(value);
			}
			else
			{
				logger.error("getS418GasDensity reply = "+reply);				
			}
			
		} catch (Exception e) {
			logger.error(e.getMessage());			
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Reads one 7-byte measurement record for channel lcn and returns its Resolution byte as a
	 * signed int. It uses the single-argument parse, unlike retrieveAllMeasurementValues.
	 */
	@Override
	public int retrieveChannelResolution(Device dev, int lcn) 
	{
        int reply = -255;
        try 
		{
			byte[] comm = getCommandsUtil().commandGetOnlineMeasurementValue(lcn, 1);
			int needReceivedDataSizeInt=7;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				return     -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

			reply=sendCommand(dev, comm, response, obj);
			if(reply<=0)
				return reply;
			
			CSCOMM_MEASUREMENT_VALUE structValue=new CSCOMM_MEASUREMENT_VALUE();
			if(!structValue.parseByteArray(response))
				return -255;

			return  structValue.Resolution;
		} catch (Exception e) {
			e.printStackTrace();
			return reply;
		}
	}
}
