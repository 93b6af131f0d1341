/*
 * Holds one sensor's device identity (UUID, name, address, IP and MAC), its location, name, ID,
 * online status, channel count and four lists of channel numbers for the GUI, as a Serializable
 * bean. State is plain fields behind getters and setters with no validation. The only logic is in
 * the copy constructor, which replaces null IP and MAC addresses with "0" and starts three of the
 * four lists empty.
 */
package com.cs.device;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This is class to define sensor.
 */

public class Sensor implements Serializable {
	
	/**
	 * Kept fixed so that serialized Sensors stay readable while the field layout stays compatible;
	 * changing it makes earlier serialized forms fail to deserialize.
	 */
	private static final long serialVersionUID = -3669203869015956117L;

	/**
	 * These defaults are what a Sensor built with the no-argument constructor reports: empty UUID,
	 * name "New Device", and "0" for address, IP and MAC.
	 */
	private String deviceUUID = "";

	private String deviceName = "New Device";

	private String deviceAddress = "0";

	private String deviceIpAddress = "0";

	private String deviceMacAddress = "0";

	private String sensorLocation = "";

	private String sensorName = "";
	
	/**
	 * sensorID has no default, so it is null until it is set or copied.
	 */
	private String sensorID;

	/**
	 * Meant to hold DEVICE_STATUS_OFFLINE (-1) or DEVICE_STATUS_ONLINE (1), but setStatus stores
	 * any int without checking.
	 */
	private int status = -1; // -1: offline 1: online

	/**
	 * Kept separately from the lists; nothing here ties it to the size of channelNoInGUIList.
	 */
	private int channelCount = 0;

	private ArrayList<Integer> channelNoInGUIList = new ArrayList<Integer>();
	/**
	 * These three lists have no field initializer, so each constructor creates them, and the
	 * setters can replace them with any list, null included.
	 */
	private ArrayList<Integer> displayChannelNoInGUIList ;
	private ArrayList<Integer> alarmChannelNoInGUIList ;
	private ArrayList<Integer> logChannelNoInGUIList ;
	
	public static final int DEVICE_STATUS_OFFLINE = -1;

	public static final int DEVICE_STATUS_ONLINE = 1;
	
	private int deviceIdentification;

	/**
	 * The main channel list is already created by its field initializer, so only the other three
	 * lists are made here.
	 */
	public Sensor() {
		displayChannelNoInGUIList = new ArrayList<Integer>();
		alarmChannelNoInGUIList = new ArrayList<Integer>();
		logChannelNoInGUIList = new ArrayList<Integer>();
	}

	/**
	 * Copies every scalar field from s. The display, alarm and log lists of s are not copied; the
	 * copy starts them empty.
	 */
	public Sensor(Sensor s) {
		this.sensorID = s.getSensorID();
		this.deviceUUID = s.getDeviceUUID();
		this.deviceName = s.getDeviceName();
		this.deviceAddress = s.getDeviceAddress();
		// A null IP or MAC in the source is stored as "0", matching the field default. Other
		// strings are copied as they are, null included.
		if (s.getDeviceIpAddress()!=null) {
			this.deviceIpAddress = s.getDeviceIpAddress();
		} else {
			this.deviceIpAddress = "0";
		}
		if (s.getDeviceMacAddress()!=null) {
			this.deviceMacAddress = s.getDeviceMacAddress();
		} else {
			this.deviceMacAddress = "0";
		}
		this.sensorLocation = s.getSensorLocation();
		this.sensorName = s.getSensorName();
		this.channelCount = s.getChannelCount();
		this.status = s.getStatus();
		// Assigns the same list object, so s and the copy share it, and a channel number added
		// through one Sensor shows in the other.
		this.channelNoInGUIList = s.getChannelNoInGUIList();
		this.deviceIdentification = s.getDeviceIdentification();
		displayChannelNoInGUIList = new ArrayList<Integer>();
		alarmChannelNoInGUIList = new ArrayList<Integer>();
		logChannelNoInGUIList = new ArrayList<Integer>();
	}

	public int getChannelCount() {
		return channelCount;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * @param status
	 *            The status to set.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceID) {
		this.deviceUUID = deviceID;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}

	public String getDeviceIpAddress() {
		return deviceIpAddress;
	}

	public void setDeviceIpAddress(String deviceIpAddress) {
		this.deviceIpAddress = deviceIpAddress;
	}

	public String getDeviceMacAddress() {
		return deviceMacAddress;
	}

	public void setDeviceMacAddress(String deviceMacAddress) {
		this.deviceMacAddress = deviceMacAddress;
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
	
	public String getSensorID() {
		return sensorID;
	}

	public void setSensorID(String sensorID) {
		this.sensorID = sensorID;
	}

	/**
	 * Returns the live list, not a copy, so a caller who changes it changes this Sensor's state.
	 */
	public ArrayList<Integer> getChannelNoInGUIList() {
		return channelNoInGUIList;
	}

	public void setChannelNoInGUIList(ArrayList<Integer> channelNoInGUIList) {
		this.channelNoInGUIList = channelNoInGUIList;
	}

	public void setChannelCount(int channelCount) {
		this.channelCount = channelCount;
	}

	public ArrayList<Integer> getDisplayChannelNoInGUIList() {
		return displayChannelNoInGUIList;
	}

	public void setDisplayChannelNoInGUIList(
			ArrayList<Integer> displayChannelNoInGUIList) {
		this.displayChannelNoInGUIList = displayChannelNoInGUIList;
	}

	/**
	 * These methods read and set the alarm channel list, despite the spelling in their names.
	 */
	public ArrayList<Integer> getAlramChannelNoInGUIList() {
		return alarmChannelNoInGUIList;
	}

	public void setAlramChannelNoInGUIList(
			ArrayList<Integer> alramChannelNoInGUIList) {
		this.alarmChannelNoInGUIList = alramChannelNoInGUIList;
	}

	public ArrayList<Integer> getLogChannelNoInGUIList() {
		return logChannelNoInGUIList;
	}

	public void setLogChannelNoInGUIList(
			ArrayList<Integer> logChannelNoInGUIList) {
		this.logChannelNoInGUIList = logChannelNoInGUIList;
	}

	public int getDeviceIdentification() {
		return deviceIdentification;
	}

	public void setDeviceIdentification(int deviceIdentification) {
		this.deviceIdentification = deviceIdentification;
	}
}
