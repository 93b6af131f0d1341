/*
 * Records one alarm event as a serializable value. It holds the time and event as plain strings,
 * the sensor, channel and device naming, the channel number, the threshold and unit, and a boolean
 * direction. There is no logic beyond accessors.
 */
package com.cs.device;

import java.io.Serializable;

public class AlarmHistory implements Serializable{
	public AlarmHistory(){
		
	}
	
	public AlarmHistory(AlarmHistory ah){
		// Copies all ten fields. The string fields share the source's String instances, which
		// cannot change, so later setter calls on either object do not affect the other.
		time = ah.time;
		location = ah.location;
		sensorName = ah.sensorName;
		channelNo = ah.channelNo;
		threshold = ah.threshold;
		direction = ah.direction;
		unit = ah.unit;
		event = ah.event;
		channelName = ah.channelName;
		deviceSerialNumber = ah.deviceSerialNumber;
	}
		
	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public int getChannelNo() {
		return channelNo;
	}

	public void setChannelNo(int channelNo) {
		this.channelNo = channelNo;
	}

	public double getThreshold() {
		return threshold;
	}

	public void setThreshold(double threshold) {
		this.threshold = threshold;
	}
	
	public boolean isDirection() {
		return direction;
	}

	public void setDirection(boolean direction) {
		this.direction = direction;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public String getDeviceSerialNumber() {
		return deviceSerialNumber;
	}

	public void setDeviceSerialNumber(String deviceSerialNumber) {
		this.deviceSerialNumber = deviceSerialNumber;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getSensorName() {
		return sensorName;
	}

	public void setSensorName(String sensorName) {
		this.sensorName = sensorName;
	}

	/**
	 * The time is kept as a String, and no format is checked or parsed here.
	 */
	private String time;
	private String location;
	private String sensorName;
	private int channelNo;
	private double threshold;
	/**
	 * The direction is a single boolean, so only two directions can be recorded.
	 */
	private boolean direction;
	private String unit;
	private String event;
	private String channelName;
	private String deviceSerialNumber;
}
