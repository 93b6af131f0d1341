/*
 * Models one measurement channel as a mutable, serializable object. It holds the channel's
 * identity and numbering in the GUI and in the device, the latest measured value with its unit,
 * status and resolution, display, recording and alarm flags, and a fixed array of
 * ALARM_PER_CHANNEL Alarm objects. The default constructor fills every alarm slot. The copy
 * constructor and copy() replace each alarm with a new Alarm, so copies never share alarm objects
 * with their source. Device's copy constructor relies on this constructor to deep-copy each of its
 * channels.
 */
package com.cs.device;

import java.io.Serializable;

public class Channel implements Serializable {
	private static final long serialVersionUID = 5403496565117941756L;

	/**
	 * Field initializers run before this body, so the alarms array already exists with
	 * ALARM_PER_CHANNEL null slots. Filling each slot here means getAlarm returns a non-null Alarm
	 * for any index from 0 to ALARM_PER_CHANNEL - 1 until setAlarm stores something else.
	 */
	public Channel() {
		for (int i = 0; i < DeviceConst.ALARM_PER_CHANNEL; i++) {
			alarms[i] = new Alarm();
		}
	}

	public Channel(Channel channel) {
		// new String(...) throws NullPointerException on null. The source's measurementUnit, name,
		// description and address must therefore be non-null, even though their setters accept
		// null. Every other String field shares the source's reference.
		measurementUnit = new String(channel.measurementUnit);
		measurementValue = channel.measurementValue;
		resolution = channel.resolution;
		name = new String(channel.name);
		description = new String(channel.description);
		enableRecording = channel.enableRecording;
		address = new String(channel.address);
		type = channel.type;
		valueStatus = channel.valueStatus;

		// Every field is listed by hand. A field added to the class must also be added here and in
		// copy(), or copies keep that field's default value.
		enalbeDisplay = channel.enalbeDisplay;
		enalbeAlarm = channel.enalbeAlarm;
		deviceName = channel.deviceName;
		deviceNoInGUI = channel.deviceNoInGUI;
		sensorLocation = channel.sensorLocation;
		sensorName = channel.sensorName;
		channelNoInGUI = channel.channelNoInGUI;
		channelUUID = channel.channelUUID;
		channelNoInDevice = channel.channelNoInDevice;
		alarmEventType = channel.alarmEventType;
		alarmIndex = channel.alarmIndex;
		deviceID = channel.deviceID;
		subDeviceID = channel.subDeviceID;
		subDeviceDescription = channel.subDeviceDescription;
		showSubDeviceDescription = channel.showSubDeviceDescription;
		sensorID = channel.sensorID;
		channelID = channel.channelID;
		slaveAddress = channel.slaveAddress;
		enalbeEditSensorName = channel.enalbeEditSensorName;
		MBOutputValueType = channel.MBOutputValueType;
		ChOptionalConfig = channel.ChOptionalConfig;
		// Each source alarm is wrapped in a new Alarm, so the source's slots must all be non-null.
		// Changing a copied alarm's limits leaves the source channel untouched.
		for (int i = 0; i < DeviceConst.ALARM_PER_CHANNEL; i++) {
			alarms[i] = new Alarm(channel.getAlarm(i));
		}
	}

	/**
	 * Copy every attribute from {@code channel}
	 * 
	 * @param channel
	 *            channel object to be copied from.
	 */
	public void copy(Channel channel) {
		// Overwrites this existing instance with the same fields the copy constructor sets. Code
		// already holding a reference to this Channel sees the new values. The same non-null rules
		// apply to the four strings passed to new String.
		measurementUnit = new String(channel.measurementUnit);
		measurementValue = channel.measurementValue;
		resolution = channel.resolution;
		name = new String(channel.name);
		description = new String(channel.description);
		enableRecording = channel.enableRecording;
		address = new String(channel.address);
		type = channel.type;
		valueStatus = channel.valueStatus;

		this.enalbeDisplay = channel.enalbeDisplay;
		this.enalbeAlarm = channel.enalbeAlarm;
		// These setters only assign, so routing through them has the same effect as the direct
		// assignments above.
		this.setDeviceName(channel.getDeviceName());
        this.setDeviceNoInGUI(channel.getDeviceNoInGUI());
		this.setSensorLocation(channel.getSensorLocation());
		this.setSensorName(channel.getSensorName());
		this.setChannelNoInGUI(channel.getChannelNoInGUI());
		this.setChannelUUID(channel.getChannelUUID());
		this.setChannelNoInDevice(channel.getChannelNoInDevice());
		this.setAlarmEventType(channel.getAlarmEventType());
		this.setAlarmIndex(channel.getAlarmIndex());
		this.deviceID = channel.deviceID;
		this.subDeviceID = channel.subDeviceID;
		this.subDeviceDescription = channel.subDeviceDescription;
		this.showSubDeviceDescription = channel.showSubDeviceDescription;
		this.sensorID = channel.sensorID;
		this.channelID = channel.channelID;
		this.slaveAddress = channel.slaveAddress;
		this.enalbeEditSensorName = channel.enalbeEditSensorName;
		this.setMBOutputValueType(channel.getMBOutputValueType());
		this.setChOptionalConfig(channel.getChOptionalConfig());
		
		// Puts new Alarm objects into the slots instead of updating the old ones. An Alarm
		// obtained earlier from getAlarm on this channel is no longer part of it afterwards.
		for (int i = 0; i < DeviceConst.ALARM_PER_CHANNEL; i++) {
			alarms[i] = new Alarm(channel.getAlarm(i));
		}
	}

	public double getMeasurementValue() {
		return measurementValue;
	}

	public void setMeasurementValue(double measurementValue) {
		this.measurementValue = measurementValue;
	}

	public String getMeasurementUnit() {
		return measurementUnit;
	}

	public void setMeasurementUnit(String measurementUnit) {
		this.measurementUnit = measurementUnit;
	}

	public int getResolution() {
		return resolution;
	}

	/**
	 * Clamps negative input to 0, so -3 is stored as 0. No upper bound is applied, and the default
	 * is 2.
	 */
	public void setResolution(int resolution) {
		if (resolution < 0) {
			resolution = 0;
		}
		this.resolution = resolution;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isEnableRecording() {
		return enableRecording;
	}

	public void setEnableRecording(boolean enableRecording) {
		this.enableRecording = enableRecording;
	}

	/**
	 * Only the upper bound is checked: with ALARM_PER_CHANNEL at 2, index 2 returns null, while -1
	 * throws ArrayIndexOutOfBoundsException. The stored object itself is returned, so changes made
	 * through it alter this channel.
	 */
	public Alarm getAlarm(int aIndex) {
		if (aIndex >= DeviceConst.ALARM_PER_CHANNEL)
			return null;
		return alarms[aIndex];
	}

	/**
	 * Stores the given reference, null included, and returns false only for an index that is too
	 * large. A null stored here later makes the copy constructor and copy() throw.
	 */
	public boolean setAlarm(Alarm alarm, int aIndex) {
		if (aIndex >= DeviceConst.ALARM_PER_CHANNEL)
			return false;
		alarms[aIndex] = alarm;
		return true;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public short getType() {
		return type;
	}

	public void setType(short type) {
		this.type = type;
	}

	/**
	 * The value is meant to be one of the VALUE_STATUS_* constants, but neither accessor checks
	 * it.
	 */
	public int getMeasurementValueStatus() {
		return valueStatus;
	}

	public void setMeasurementValueStatus(int status) {
		valueStatus = status;
	}

	/**
	 * The array length is fixed at ALARM_PER_CHANNEL for the channel's lifetime, and setAlarm
	 * cannot grow it.
	 */
	private Alarm alarms[] = new Alarm[DeviceConst.ALARM_PER_CHANNEL];
	private String name = "";
	private String description = "";
	/**
	 * -9999 is also what Device.getMeasurementValue returns for a missing channel, so that value
	 * alone cannot tell "no reading yet" from "no channel".
	 */
	private double measurementValue = -9999;
	private String measurementUnit = "";
	private int resolution = 2;
	private boolean enableRecording = false;
	private String address = "";
	/**
	 * setType does not check its argument against the five type constants below.
	 */
	private short type = NORMAL_CHANNEL;
	private int valueStatus = 0;
	public static final short NORMAL_CHANNEL = 0; // Normal channel
	public static final short FLOW_RATE_CHANNEL = 1; // Calculated flow per
														// second channel
	public static final short CONSUMPTION_CHANNEL = 2; // Calculated total
														// consumption channel
	public static final short FLOW_RATE_L_CHANNEL = 3; // Calculated flow per
														// second channel, L/s
														// measurement unit
														// only.
	public static final short CONSUMPTION_L_CHANNEL = 4; // Calculated total
															// consumption
															// channel for L/s.

	public static final int VALUE_STATUS_NORMAL = 0; // Status of measurement
														// value normal, no
														// channel failure
														// flag.
	public static final int VALUE_STATUS_OVERRANGED = 1; // The flag of measured
															// value out of
															// range(channel
															// failure).
	public static final int VALUE_STATUS_INVALID = 2; // The measured value is
														// invalid(obsolete
														// data). Current
														// measured value cannot
														// be obtained because
														// of some failure.

	private boolean enalbeDisplay = false;
	private boolean enalbeAlarm = false;
	private int deviceNoInGUI = -1;
	private int channelNoInGUI = -1;
	private String deviceName = "";
	private String sensorLocation = "";
	private String sensorName = "";
	private String channelUUID = "";
	/**
	 * Unlike the other numbering fields, which start at -1, this one has no initializer and so
	 * starts at 0.
	 */
	private int channelNoInDevice;
	private String alarmEventType = "";
	private int alarmIndex = -1;
	private boolean enalbeEditSensorName = false;
	private int deviceID = -1;
	private int subDeviceID = -1;
	private String subDeviceDescription = "";
	private boolean showSubDeviceDescription = false;
	private int sensorID = -1;
	private int channelID = -1;
	private int slaveAddress = 0;
	private int MBOutputValueType = 0;
	private int ChOptionalConfig = 0;

	public int getChannelID() {
		return channelID;
	}

	public void setChannelID(int channelID) {
		this.channelID = channelID;
	}

	public int getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(int deviceID) {
		this.deviceID = deviceID;
	}

	public boolean isEnalbeDisplay() {
		return enalbeDisplay;
	}

	public void setEnalbeDisplay(boolean enalbeDisplay) {
		this.enalbeDisplay = enalbeDisplay;
	}

	public boolean isEnalbeAlarm() {
		return enalbeAlarm;
	}

	public void setEnalbeAlarm(boolean enalbeAlarm) {
		this.enalbeAlarm = enalbeAlarm;
	}

	public int getDeviceNoInGUI() {
		return deviceNoInGUI;
	}

	public void setDeviceNoInGUI(int deviceNo) {
		this.deviceNoInGUI = deviceNo;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getSensorLocation() {
		return sensorLocation;
	}

	public void setSensorLocation(String sensorLocation) {
		this.sensorLocation = sensorLocation;
	}

	public String getSensorName() {
		return sensorName;
	}

	public void setSensorName(String sensorName) {
		this.sensorName = sensorName;
	}

	public int getChannelNoInGUI() {
		return channelNoInGUI;
	}

	public void setChannelNoInGUI(int channelNo) {
		this.channelNoInGUI = channelNo;
	}

	public String getChannelUUID() {
		return channelUUID;
	}

	public void setChannelUUID(String channelUUID) {
		this.channelUUID = channelUUID;
	}

	public int getChannelNoInDevice() {
		return channelNoInDevice;
	}

	public void setChannelNoInDevice(int channelInDeviceNo) {
		this.channelNoInDevice = channelInDeviceNo;
	}

	public String getAlarmEventType() {
		return alarmEventType;
	}

	public void setAlarmEventType(String alarmEventType) {
		this.alarmEventType = alarmEventType;
	}

	public int getAlarmIndex() {
		return alarmIndex;
	}

	public void setAlarmIndex(int alarmIndex) {
		this.alarmIndex = alarmIndex;
	}

	public boolean isEnalbeEditSensorName() {
		return enalbeEditSensorName;
	}

	public void setEnalbeEditSensorName(boolean enalbeEditSensorName) {
		this.enalbeEditSensorName = enalbeEditSensorName;
	}

	public int getSubDeviceID() {
		return subDeviceID;
	}

	public void setSubDeviceID(int subDeviceID) {
		this.subDeviceID = subDeviceID;
	}

	public String getSubDeviceDescription() {
		return subDeviceDescription;
	}

	public void setSubDeviceDescription(String subDeviceDescription) {
		this.subDeviceDescription = subDeviceDescription;
	}

	public boolean isShowSubDeviceDescription() {
		return showSubDeviceDescription;
	}

	public void setShowSubDeviceDescription(boolean showSubDeviceDescription) {
		this.showSubDeviceDescription = showSubDeviceDescription;
	}

	public int getSensorID() {
		return sensorID;
	}

	public void setSensorID(int sensorID) {
		this.sensorID = sensorID;
	}

	public int getMBOutputValueType() {
		return MBOutputValueType;
	}

	public void setMBOutputValueType(int MBOutputValueType) {
		this.MBOutputValueType = MBOutputValueType;
	}

	public int getChOptionalConfig() {
		return ChOptionalConfig;
	}

	public void setChOptionalConfig(int ChOptionalConfig) {
		this.ChOptionalConfig = ChOptionalConfig;
	}

	public int getSlaveAddress() {
		return slaveAddress;
	}

	public void setSlaveAddress(int slaveAddress) {
		this.slaveAddress = slaveAddress;
	}
}
