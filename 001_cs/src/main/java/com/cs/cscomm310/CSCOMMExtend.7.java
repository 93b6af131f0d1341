package com.cs.cscomm310;

import com.cs.cscomm.CSComm;
import com.cs.cscomm.CommConst;
import com.cs.cscomm.structs.CSCOMM_DEVICE_ID;
import com.cs.cscomm.structs.CSCOMM_DS310_CHANNEL_SETTING;
import com.cs.cscomm.structs.CSCOMM_MEASUREMENT_VALUE;
import com.cs.device.Channel;
import com.cs.device.Device;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Adds device discovery, channel configuration loading, measurement polling and channel counting
 * on top of CSComm. Every method reports failure as a negative code or an empty list rather than
 * throwing.
 */
public abstract class CSCOMMExtend extends CSComm {

	/**
	 * Get all devices in the same bus subnet.
	 */
	public ArrayList<Device> getDeviceInformationList(int totalReceivedDataSizeInt) {
		// With maxRepeatNumber 1 the broadcast is sent exactly once.
		int maxRepeatNumber = 1;
		int repeat = 0;
		Hashtable<String, Device> devices = new Hashtable<String, Device>();
		ArrayList<Device> resultDevices = new ArrayList<Device>();

		CSCOMM_DEVICE_ID deviceID = new CSCOMM_DEVICE_ID();
		Device broadcastDev = new Device();
		// Address "0" is used as the broadcast target for the "A" discovery command.
		broadcastDev.setAddress("0");
		int reply = 0;
		while (repeat < maxRepeatNumber) {
			try {
				repeat++;
				// Used for calling back method to receive data.
				CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();

				obj.setTotalNeedReceiveBytes(totalReceivedDataSizeInt);
				byte[] response = new byte[totalReceivedDataSizeInt];
				reply = this.sendCommand(broadcastDev, "A".getBytes(), response, obj);
				if (reply >= 0) {
					for (int i = 0; i < numBytesReceived; ) {
						// Each discovery reply is a 13-byte frame whose first byte is the bus
						// address. copyOfRange pads with zero bytes when i + 13 runs past the end
						// of response, so a short tail still yields a 13-byte frame.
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
								// pad the serial number with leading zeros
								String uuid = String.valueOf(deviceID.DeviceSerialNumber);
								for(int j = 0; j < (8 - uuid.length() ); j++) {
									uuid = "0" + uuid;
								}
								device.setUUID(uuid);
								// Handling duplicated devices.
								Device existingDevice = (Device) devices.get(uuid);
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
							// Frames are taken from the last whole 13-byte boundary back toward i,
							// stopping at the first frame that fails parsePacket. The frame at i
							// already failed, so it is excluded by pos > i. For example, with 65
							// bytes received and a failure at i = 13, the positions 52, 39 and 26
							// are tried.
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
									Device existingDevice = (Device) devices.get(uuid);
									if (existingDevice == null) { // new device
										devices.put(uuid, device);
										resultDevices.add(device);

									}
								}
							}
							// After one bad frame the forward scan never resumes. The backward
							// scan above is the only recovery.
							break;
						}
					} // For loop for numBytesReceived
					// numBytesReceived is shared instance state filled by sendCommand. It is
					// cleared here and in the catch block so the next request does not parse stale
					// length.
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
	 * Same discovery as above, but sent through the given gateway device. Returns null, not an
	 * empty list, when broadCastDevice is null. Each found device inherits the gateway's IP and
	 * MAC address and is marked "Valid".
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
					// Frame layout and backward recovery are identical to
					// getDeviceInformationList.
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
								Device existingDevice = (Device) devices.get(uuid);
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
							// Same backward scan as the serial-bus variant; see the comments
							// there.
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
									Device existingDevice = (Device) devices.get(uuid);
									if (existingDevice == null) { // new device
										devices.put(uuid, device);
										resultDevices.add(device);

									}
								}
							}
							break;
						}
					} // For loop for numBytesReceived
					// Cleared for the same reason as in getDeviceInformationList.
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
		// When the device reports no positive channel count, 100 channels are requested.
		int maxCount = this.getMaxChannelCount(dev);

		if (maxCount > 0)
			totalChNum = maxCount;

		ArrayList<CSCOMM_DS310_CHANNEL_SETTING> values = null;
		try {
			if (dev.getIdentification() == 4196 ||
					dev.getIdentification() == 4197 ||
					dev.getIdentification() == 4196 ||
					dev.getIdentification() == 4196) {
				// This is a plain string comparison, which orders versions correctly only while
				// they share the "d.dd" shape produced by discovery. For example, "1.60" >= "1.54"
				// holds, but a two-digit major such as "10.00" would sort below "1.54".
				if (dev.getSoftwareVersion().compareTo("1.54") >= 0) {
					values = this.getStructChannelTransf(dev, startChNum, totalChNum);
				} else {
					values = this.getStructChannel(dev, startChNum, totalChNum);
				}
			} else {
				values = this.getStructChannel(dev, startChNum, totalChNum);
			}
			// Results pass through filterNAMeasureType before use. A null result is reported as
			// -255.
			values = filterNAMeasureType(values);
			if (values != null) {
				int len = values.size();
				// Existing channels are dropped before repopulating. An exception partway through
				// therefore leaves the device with only the channels processed so far.
				dev.removeAllChannelsDS310();
				dev.setMaxChannelCount(totalChNum);
				for (int i = 0; i < len; i++) {
					CSCOMM_DS310_CHANNEL_SETTING oneDS310Channel = (CSCOMM_DS310_CHANNEL_SETTING) values.get(i);
					// LogicalChannelNo is read as an unsigned byte and selects the channel slot.
					// Settings are applied to that slot, not by list position.
					Channel tmpChannel = dev.getChannel(CommConst.byteToInt(oneDS310Channel.LogicalChannelNo));
					if (oneDS310Channel == null) {
						return -49;
					}
					tmpChannel.setResolution(CommConst.byteToInt(oneDS310Channel.Resolution));
					// A UnitIndex of 0 means the unit text is carried in UnitInASCII. Any other
					// value selects a predefined unit.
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

					// Descriptions are decoded as UTF-8 up to the first zero byte, then trimmed.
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
		// Reached only after an exception.
		return -255;

	}

	/**
	 * Same as refreshChannelInformation, but always uses getStructChannel. It also decodes
	 * description bytes one byte per char instead of as UTF-8.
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
					CSCOMM_DS310_CHANNEL_SETTING oneDS310Channel = (CSCOMM_DS310_CHANNEL_SETTING) values.get(i);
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


					// byteArrayToString maps each byte to the char of the same unsigned value, so
					// multi-byte UTF-8 text is not combined here.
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
		// Each byte 0..255 becomes the char with that code. Conversion stops at the first zero
		// byte; an array with no zero byte is converted in full.
		String sValue = "";
		for (int i = 0; i < byteArray.length; i++) {
			if (byteArray[i] == 0) {
				break;
			}
			char c;
			// Masking with 0xff keeps bytes 0x80..0xFF from turning into negative, sign-extended
			// chars.
			c = (char) (0xff & byteArray[i]);
			sValue = sValue + c;
		}
		return sValue;
	}

	/**
	 * Decodes bytes as UTF-8 up to, but excluding, the first zero byte. A leading zero byte gives
	 * "".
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
			// UTF-8 is always available in Java, so the catch does not run in practice, and sValue
			// stays "" if it did.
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
		int totalChannelNum = dev.getMaxChannelCount();
		try {
			byte[] comm = this.getCommandsUtil().commandGetOnlineMeasurementValue(startChannelNumber, totalChannelNum);
			// Each channel returns 7 bytes, so for example 100 channels need 700 bytes before
			// framing overhead.
			final int needReceivedDataSizeInt = totalChannelNum * 7;
			// Used for calling back method to receive data.
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			// calculateTotalNeedReceiveBytes sizes the receive buffer in obj, including framing. A
			// false result aborts with -255.
			if (!this.calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
				return -255;
			}

			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			reply = this.sendCommand(dev, comm, response, obj);
			// Unlike discovery, a reply of 0 counts as failure here and is returned unchanged.
			if (reply > 0) {
				int i = 0, oneMeasurementValueLen = 7, copyLen = 0;

				int channelIndex = 1;
				// The loop walks the expected size, not numBytesReceived. Channel indexes start at
				// 1 to match startChannelNumber.
				for (i = 0; i < needReceivedDataSizeInt; ) {
					copyLen = i + oneMeasurementValueLen;
					byte[] singleMeasurementPacket = Arrays.copyOfRange(response, i, copyLen);
					CSCOMM_MEASUREMENT_VALUE structValue = new CSCOMM_MEASUREMENT_VALUE();
					// The channel's MBOutputValueType decides how the 7 bytes are decoded. A
					// channel that fails to parse keeps its previous value and status.
					if (structValue.parseByteArray(singleMeasurementPacket, dev.getChannel(channelIndex).getMBOutputValueType())) {

						if (structValue == null) {
							return -255;
						}

						if (structValue.isInvalid()) {
							// Invalid readings are stored as -9999.0 with status 2. Over-range
							// readings are stored as -8888.0 with status 1. Good readings have
							// status 0.
							dev.setMeasurementValue(channelIndex, -9999.0);
							dev.getChannel(channelIndex).setMeasurementValueStatus(2);
						} else if (structValue.isOverRange()) {
							dev.getChannel(channelIndex).setMeasurementValueStatus(1);
							dev.setMeasurementValue(channelIndex, -8888.0);
						} else {
							dev.getChannel(channelIndex).setMeasurementValueStatus(0);

							dev.setMeasurementValue(channelIndex, structValue.Value);

							// For these identifications each reading may carry its own unit and
							// resolution. These override the configured ones only when UnitIndex
							// is nonzero.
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

				return 0;
			}


		} catch (Exception e) {
			e.printStackTrace();
		}

		return reply;
	}

	@Override
	public int getChannelCount(Device dev) {
		try {
			// The channel count reply is 4 bytes of payload.
			int needReceivedDataSizeInt = 4;
			// Used for calling back method to receive data.
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if (!this.calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
				return -255;
			}


			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			int reply = this.sendCommand(dev, this.getCommandsUtil().commandGetChannelCount(), response, obj);
			if (reply > 0) {
				// The first byte is the count, read unsigned, so the result ranges from 0 to 255.
				return CommConst.byteToInt(response[0]);
			}
			return reply;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return -255;
	}

}
