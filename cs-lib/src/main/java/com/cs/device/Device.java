/*
 * Represents one device: its identity, network, version and status fields plus an array of
 * Channels numbered from 1, where slot 0 stays unused and channelCount is the highest slot in use.
 * Both the array's starting size and addChannel's limit come from the mutable static
 * DeviceConst.MAX_CHANNEL_PER_DEVICE. removeAllChannelsDS310 raises that static to 254, which
 * changes the limit for every Device created or extended afterwards. setIdentification also sets
 * the newCSDevice flag by looking the identifier up in a fixed list. Channels are stored and
 * returned by reference, and only the copy constructor duplicates them.
 */
package com.cs.device;

import java.io.Serializable;
import java.util.Arrays;

public class Device implements Serializable {
	private static final long serialVersionUID = -8960468898868374675L;

	public int getMaxChannelCount() {
		return maxChannelCount;
	}

	public void setMaxChannelCount(int maxChannelCount) {
		this.maxChannelCount = maxChannelCount;
	}

	private String detectStatus = null;
	private String detectType = null;
	private short loggerAccessCode = 0;
	private boolean initChannel = false;
	private boolean newCSDevice = false;
	private int maxChannelCount = 100;
	public static final String DETECT_STATUS_INVALID = "Invalid";
	public static final String DETECT_STATUS_VALID = "Valid";
	public static final String DETECT_TYPE_AUTO = "Auto";
	public static final String DETECT_TYPE_MANUAL = "Manual";
	
	/**
	 * Membership in this list decides newCSDevice. For example, setIdentification(4177) sets it to
	 * true, while 4180, which is not listed, sets it to false.
	 */
	private static int[] NEW_CS_PROTOCOL_DEVICE_ID = { 4177, 4178, 4179, 4181, 4192, 4224, 4226, 4193, 4194, 4196, 4197, 4198, 4199, 4200, 4202, 4203 , 4618, 4619 , 4620 , 4621 , 4622, 4623, 4624, 4625};
	/**
	 * Each instance takes this size from the array length when it is constructed, and
	 * isNewCSProtocolDevice scans only that many entries.
	 */
	private int defaultNewCSProtocolDeviceSize = NEW_CS_PROTOCOL_DEVICE_ID.length;
	
	public Device() {
		// The capacity comes from the static MAX_CHANNEL_PER_DEVICE at construction time; a
		// later change to that static is picked up by addChannel when it needs more room.
		myChannels = new Channel[DeviceConst.MAX_CHANNEL_PER_DEVICE + 1]; // Channels
																			// start
																			// from
																			// 1,
																			// index
																			// 0
																			// is
																			// unused.
		UUID = "New Device " + System.currentTimeMillis();
	}

	/**
	 * Keeps the caller's UUID as given, unlike the no-arg constructor, which builds one from the
	 * current time.
	 */
	public Device(String theUUID) {
		myChannels = new Channel[DeviceConst.MAX_CHANNEL_PER_DEVICE + 1];
		UUID = theUUID;
	}

	/**
	 * Copy constructor.
	 * 
	 * @param rhs
	 *            device to be copied from
	 */
	public Device(Device rhs) {
		// The copy keeps at least the source's capacity and the current maximum, so addChannel
		// on the copy has room up to the count limit.
		myChannels = new Channel[Math.max(rhs.myChannels.length, DeviceConst.MAX_CHANNEL_PER_DEVICE + 1)];
		// new String(...) requires the source's UUID, name, address, location, description and
		// softwareVersion to be non-null. ipAddress and macAddress fall back to "0" when null.
		// status and initChannel are not copied, so the copy starts at -1 and false.
		UUID = new String(rhs.UUID);
		identification = rhs.identification;
		busVersion = rhs.getBusVersion(); // set up the bus version
											// when copy the object from the
											// other object
		name = new String(rhs.name);
		address = new String(rhs.address);
		if(rhs.ipAddress!= null) {
			ipAddress = new String(rhs.ipAddress);
		}
		else {
			ipAddress = "0";
		}

		if(rhs.macAddress != null) {
			macAddress = new String(rhs.macAddress);
		}
		else {
			macAddress = "0";
		}
		
		location = new String(rhs.location);
		description = new String(rhs.description);
		softwareVersion = new String(rhs.softwareVersion);
		channelCount = rhs.channelCount;
		// Walks slots 0 to channelCount. Slot 0 is normally null and is skipped. A null slot
		// inside the range stays null in the copy.
		for (int i = 0; i <= rhs.channelCount; i++) {
			if (rhs.myChannels[i] != null)
				myChannels[i] = new Channel(rhs.myChannels[i]);
		}
		// identification was assigned directly rather than through setIdentification, so
		// newCSDevice is taken from the source as-is, not recomputed.
		newCSDevice = rhs.newCSDevice;
		loggerAccessCode = rhs.loggerAccessCode;
		detectStatus = rhs.detectStatus;
		detectType = rhs.detectType;
		
		maxChannelCount = rhs.getMaxChannelCount();
	}

	/**
	 * With channelCount 3, channels 0 and 4 both return -9999 without touching the array. An
	 * in-range slot that is null throws NullPointerException, which is caught and also yields
	 * -9999.
	 */
	public double getMeasurementValue(int channel) {
		if (channel > channelCount || channel < 1)
			return -9999;
		try {
			return myChannels[channel].getMeasurementValue();
		} catch (Exception e) {
		}
		return -9999;
	}

	/**
	 * There is no check against channelCount. A null slot or an index outside the array raises an
	 * exception, which is caught and turned into null.
	 */
	public String getMeasurementUnit(int channel) {
		try {
			return myChannels[channel].getMeasurementUnit();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Only the upper bound is checked. Channel 0, a negative index or a null slot fails inside the
	 * try, so the method returns false.
	 */
	public boolean setMeasurementValue(int channel, double value) {
		if (channel > channelCount)
			return false;
		try {
			myChannels[channel].setMeasurementValue(value);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public boolean setMeasurementUnit(int channel, String unit) {
		try {
			// An empty unit is stored as a single space, so "" becomes " ". null passes through
			// unchanged. channelCount is not consulted.
			if (unit != null && unit.equals(""))
				unit = " ";
			myChannels[channel].setMeasurementUnit(unit);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public boolean addChannel(Channel c) {
		// Refuses once the count reaches the current static maximum. With the default of 10 and 10
		// channels, it returns false.
		if (channelCount >= DeviceConst.MAX_CHANNEL_PER_DEVICE) {
			System.out
					.println("Exceed the max channel number allowed. Add channel failed.");
			return false;
		}
		// The array grows only when the static maximum has been raised since this device was
		// built. For example, an array of length 11 holding 10 channels, after the maximum is
		// raised to 254, is copied into a length-255 array before the 11th channel is stored.
		if (channelCount + 1 >= myChannels.length) {
			myChannels = Arrays.copyOf(myChannels, DeviceConst.MAX_CHANNEL_PER_DEVICE + 1);
		}
		channelCount++;
		// Stores the given reference, which may be null, and does not update the channel's own
		// numbering fields.
		myChannels[channelCount] = c;
		return true;
	}

	/**
	 * Remove a channel and shift all the following channels by one space.
	 * Be very cautious as this call changes the channel numbering.
	 * 
	 * @param channel
	 *            the channel number to be deleted. It starts from 1.
	 * @return true if success otherwise false.
	 */
	public boolean removeChannel(int channel) {
		if (channel > channelCount) {
			System.out
					.println("Channel doesn't exist. Remove channel failed.");
			return false;
		}

		// For channel 3 of 5, slots 4 and 5 move down to 3 and 4, slot 5 is set to null, and the
		// count becomes 4. The removed channel's object is overwritten, not returned.
		for (int i = 1; i <= channelCount; i++) {
			if (i > channel) {
				myChannels[i - 1] = myChannels[i];
				myChannels[i] = null;
			}
		}
		channelCount--;
		return true;
	}

	/**
	 * Remove all channels from the device.
	 */
	public void removeAllChannels() {
		// Clears only slots 1 to channelCount and keeps the array at its current size.
		for (int i = 1; i <= channelCount; i++) {
			myChannels[i] = null;
		}
		channelCount = 0;
	}

	public Channel getChannel(int channel) {
		// Only the upper bound is checked. getChannel(0) returns slot 0, which is normally null,
		// and a negative index throws ArrayIndexOutOfBoundsException.
		if (channel > channelCount)
			return null;
		return myChannels[channel];
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUUID() {
		return UUID;
	}

	public int getChannelCount() {
		return channelCount;
	}

	public void setUUID(String uuid) {
		UUID = uuid;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getIdentification() {
		return identification;
	}

	public void setIdentification(int identification) {
		this.identification = identification;
		// Keeps newCSDevice in step with the identifier. A later setNewCSDevice call can still
		// override it.
		setNewCSDevice(isNewCSProtocolDevice(identification));
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getSoftwareVersion() {
		return softwareVersion;
	}

	public void setSoftwareVersion(String softwareVersion) {
		this.softwareVersion = softwareVersion;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getBusVersion() {
		return busVersion;
	}

	public void setBusVersion(int busVersion) {
		this.busVersion = busVersion;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	private String UUID = "";
	private int identification;
	private int busVersion; // The bus version which the device belongs to.
	private String name = "New Device";
	private String address = "0";
	private String location = "";
	private String description = "";
	private String softwareVersion = ""; // The version of software in the
										 // device.
	private int status = -1;
	private String ipAddress = "0";
	private String macAddress = "0";
	/**
	 * Valid channel numbers run from 1 to channelCount inclusive.
	 */
	private int channelCount = 0;
	private Channel[] myChannels;
	public static final int DEVICE_STATUS_OFFLINE = -1; // The status of device
														 // is offline.
	public static final int DEVICE_STATUS_ONLINE = 1; // The status of device is
														 // online.

	
	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	/**
	 * Special to support features related DS310 device type.
	 */
	public void removeAllChannelsDS310() {
		// Sets the count to 254 at once, with a new default Channel in each of slots 1 to 254. The
		// static it raises is shared, so later Device() calls allocate 255 slots. addChannel on
		// this device then returns false, because its count already equals the new maximum.
		channelCount = 254;
		DeviceConst.MAX_CHANNEL_PER_DEVICE = 254;
		myChannels = new Channel[DeviceConst.MAX_CHANNEL_PER_DEVICE + 1]; // Channels
																			// start
																			// from
																			// 1,
																			// index
																			// 0
																			// is
																			// unused.
		for (int i = 1; i <= channelCount; i++) {
			myChannels[i] = new Channel();
		}
	}

	public short getLoggerAccessCode() {
		return loggerAccessCode;
	}

	public void setLoggerAccessCode(short loggerAccessCode) {
		this.loggerAccessCode = loggerAccessCode;
	}

	/**
	 * Scans the list linearly and returns on the first match. Duplicate entries would not change
	 * the result.
	 */
	private boolean isNewCSProtocolDevice(int identification) {
		for(int i =0; i< defaultNewCSProtocolDeviceSize; i ++) {
			if(identification == NEW_CS_PROTOCOL_DEVICE_ID[i]) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean isNewCSDevice() {
		return newCSDevice;
	}

	public void setNewCSDevice(boolean newCSDevice) {
		this.newCSDevice = newCSDevice;
	}

	public boolean isInitChannel() {
		return initChannel;
	}

	public void setInitChannel(boolean initChannel) {
		this.initChannel = initChannel;
	}

	public String getDetectStatus() {
		return detectStatus;
	}

	public void setDetectStatus(String detectStatus) {
		this.detectStatus = detectStatus;
	}

	public String getDetectType() {
		return detectType;
	}

	public void setDetectType(String detectType) {
		this.detectType = detectType;
	}
}
