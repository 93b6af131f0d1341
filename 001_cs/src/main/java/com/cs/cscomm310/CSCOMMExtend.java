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

public abstract class CSCOMMExtend extends CSComm {

	static Logger logger = Logger.getLogger(CSCOMMExtend.class.getName());

	protected static final int splitFrameDataLength = 0xff;

	public boolean autoDiscover = false;

	private static final int DP_START_CHANNEL_NUMBER = 33;

	private static final int MAX_CHANNEL_COUNT = 254;

	private int dataBytesOfOneFullFrame = 188;

	protected static final int MAX_DEVICE_CONNETED_IN_SYSTEM = 255;

	protected final int BROADCAST_ONE_DEVICE_DATA_LEN = 8;

	protected final int RS485_BAUD_RATE = 115200;

	protected final int RS485_SPEED = 11520;

	protected final int RS485_RESPOND_MAX_DELAY = 1272;

	private Commands commandsUtil = new Commands();

	/**
	 * Removes the frame headers and checksums from the response in place. The first
	 * needReceivedDataSize bytes of packet then hold only the data. Returns 0 on success, or a
	 * negative code on a device error, a checksum mismatch, or any exception such as a short
	 * packet.
	 */
	protected int parsePacket(byte[] packet, CSCommDataAnalysisObj obj) {

		try {
			int numOfFrameInt = obj.getNumOfFrameInt();
			byte[] byteArray = new byte[splitFrameDataLength * numOfFrameInt];
			ByteBuffer dataBytesBuf = ByteBuffer.wrap(byteArray);
			int length = 0;
			byte checksum = 0;
			int readLengthStartIndex = 0;

			for (int i = 0; i < numOfFrameInt; i++) {
				if (i == 0) {
					length = (0xff & packet[1]);

					// Byte 2 of the first frame is a status: 0x3E means data follows, and any
					// other value ends parsing with an error code.
					if (packet[2] != 0x3E) {

						if (packet[2] == 0x01) // 0x01 -- CS_ERROR_MEMORY
							return -16;

						if (packet[2] == 0x3F) {// 0x3F -- CS_ERROR_FIELD
							// A field error carries a 4-byte code after the status, and the code
							// is returned negated. Example: a code of 5 returns -5.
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
					length = (0xff & packet[readLengthStartIndex + 1]);
				}

				byte[] singleFramePacket = new byte[length];
				// The length byte at offset 1 of each frame counts the whole frame, so adding it
				// to the read index gives the start of the next frame.
				singleFramePacket = Arrays.copyOfRange(packet, readLengthStartIndex, readLengthStartIndex + length);
				readLengthStartIndex += length;

				// The checksum sits two bytes before the end of the frame, followed by one more
				// byte.
				if ((length - 2) > 0) {
					checksum = calculateChecksum(singleFramePacket, length - 2);
					if (checksum != singleFramePacket[length - 2])
						return -19;

					if (i == 0) {
						// The first frame drops address, length and status at the front; later
						// frames drop only address and length. Both drop checksum and trailing
						// byte at the end.
						dataBytesBuf.put(singleFramePacket, 3, length - 2 - 2 - 1); // 3: header
																						// packet length 2,
																						// 2: check sum
					} else {
						dataBytesBuf.put(singleFramePacket, 2, length - 2 - 2); // 2: header, 2: check
																				// sum
					}
				}
			}

			dataBytesBuf.rewind();
			// Only the data actually requested is copied back. Padding at the end of byteArray is
			// discarded.
			dataBytesBuf.get(packet, 0, obj.getNeedReceivedDataSizeInt());
			return 0;

		} catch (Exception e) {
			e.printStackTrace();
			return -19;
		}
	}

	@Override
	protected byte[] packPacket(Device d, byte[] netData) {
		byte[] packet = null;
		// Longer payloads do not fit in one frame whose length field is a single byte, so they are
		// split into 192-byte frames. Frame type 0 is the first frame and carries a 4-byte total
		// length; type 1 follows.
		if (netData.length > 251) {

			int addr = 0;
			byte checksum = 0;
			int count = 0;
			int length = 0;

			try {
				// If the address cannot be parsed, the frames go out with address 0.
				addr = Integer.parseInt(d.getAddress());

			} catch (Exception e) {
			}

			// Frames carry 188 data bytes each; the first frame spends 4 of them on the total
			// length, hence the +4. Example: 600 data bytes give 604 / 188 = 3 with 40 left over,
			// so count is 4.
			count = (netData.length + 4) / 188;
			int lastPacketLength = (netData.length + 4) % 188;
			if (lastPacketLength > 0)
				count++;

			// Each frame adds 4 bytes (address, type, checksum, trailing 0) around its data, and
			// the first frame also adds the 4-byte total. Example: 600 data bytes and 4 frames
			// give 4*4 + 600 + 4 = 620.
			length = (count * 4) + netData.length + 4;
			packet = new byte[length];

			// Send first frame
			byte[] firstPacket = new byte[192];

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
			firstPacket[190] = checksum;

			// add 0
			firstPacket[191] = 0;

			System.arraycopy(firstPacket, 0, packet, indexInPacket, 192);
			indexInPacket += 192;

			// The first frame has already been written and a short remainder frame is written
			// after the loop, so only the full middle frames are counted here.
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

			// This last frame holds only the remainder, so it is shorter than 192 bytes and packet
			// ends exactly at its fourth byte.
			if (lastPacketLength > 0) {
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

			packet = new byte[netData.length + 4];
			byte checksum = 0;
			try {
				addr = Integer.parseInt(d.getAddress());
				packet[0] = (byte) addr;
			} catch (Exception e) {
				packet[0] = 0x00;
			}

			// The length byte counts the address, itself, the data, the checksum and the trailing
			// 0, so netData of at most 251 bytes keeps it at 255 or below.
			byteTotal = netData.length + 2 + 2;

			packet[1] = (byte) byteTotal;

			for (int i = 0; i < netData.length; i++)
				packet[i + 2] = netData[i];

			// The checksum covers the address, the length byte and the data, but not itself or the
			// trailing 0.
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

			// Zero or a negative value leaves both the frame count and the total at 0.
			if (needReceiveDataBytes > 0) {
				if (needReceiveDataBytes > 250) {
					// Uses 188-byte frames as packPacket does. The +1 matches the 1 extra byte
					// added to the total below. Example: 400 bytes give 401 / 188 = 2 with a
					// remainder, so 3 frames and 400 + 12 + 1 = 413 bytes.
					numOfFrameInt = (needReceiveDataBytes + 1) / dataBytesOfOneFullFrame; // 188 data bytes per full frame
					if (((needReceiveDataBytes + 1) % 188) > 0)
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

			// The status reply holds 10 data bytes. isAcPowerON reads a 4-byte value at offset 4,
			// and isSDCardIN reads a 2-byte value at offset 8.
			int needReceivedDataSizeInt = 3 * 2 + 4;

			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();

			if (calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj) == false)
				return -255;

			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

			int reply = sendCommand(d, comm, response, obj);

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

			byte[] status = new byte[4];
			System.arraycopy(response, 4, status, 0, 4);

			int statusInt = CommConst.byteArrayToInt(status);
			// Both the 0x0400 and the 0x4000 bits must be set; either one alone returns false.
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
		// The argument s is not used; the stored DS310 logger settings are sent instead.
		CSCOMM_LOGGER_SETTING_DS310 loggerSetting = CommConstDS310.loggerSettings;

		return setLoggerSetting(d, loggerSetting);
	}

	/**
	 * Sends the logger settings as five separate commands in this order, all with one access code.
	 * It stops at the first reply that is not positive and returns that reply, so the earlier
	 * settings may already be applied.
	 */
	public int setLoggerSetting(Device d, CSCOMM_LOGGER_SETTING_DS310 loggerSetting) {
		try {

			byte[] accessCode = CommConst.shortToByteArray(this.requestAccessCode(d));

			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if (calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj) == false)
				return -255;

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

	public CSCOMM_ETHERNET_SETTING_DS310 getEthernetSetting(Device d) {
		CSCOMM_ETHERNET_SETTING_DS310 setting = null;
		int reply = -255;
		try {

			byte[] comm = getCommandsUtil().commandCommGetEthernetSetting();
			// The Ethernet setting reply is 27 data bytes long, so it still fits in a single
			// frame.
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

			// The address is the first data byte of the reply, which parsePacket has moved to the
			// start of response.
			int address = CommConst.byteToInt(response[0]);
			return address;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1;// error
	}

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

			// The stored device address is updated only after the device accepts the change, so
			// later commands go to the new address.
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
	 * This sends the same command as setRS485Address but leaves d's stored address unchanged.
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

			// Only the first of the four bytes read is returned. It is a signed byte.
			return status[0];

		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1;// error
	}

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


}
