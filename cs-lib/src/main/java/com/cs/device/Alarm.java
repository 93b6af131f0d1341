/*
 * Holds one alarm's settings and live state as a serializable value: an enable flag, two separate
 * double limits (threadHold and threshold), a direction flag, a hysteresis value, and alarming,
 * dismiss and download flags. It has no logic beyond accessors. Channel keeps ALARM_PER_CHANNEL of
 * these and deep-copies them through the copy constructor. A new instance starts with every flag
 * false and every number 0.0.
 */
package com.cs.device;

import java.io.Serializable;

public class Alarm implements Serializable {

	private static final long serialVersionUID = 1867017189571342120L;

	public static final int UPPER_LIMIT = 1;
	public static final int LOWER_LIMIT = 2;

	public Alarm() {

	}

	/**
	 * Copy constructor, copy all the data members
	 * 
	 * @param obj
	 *            object to be copied from
	 */
	public Alarm(Alarm obj) {
		// Assigns each of the eight instance fields, so the copy is fully independent. All fields
		// are primitives, so nothing is shared with obj.
		ascending = obj.ascending;
		hysteresys = obj.hysteresys;
		isEnabled = obj.isEnabled;
		threadHold = obj.threadHold;
		downloadToDevice = obj.downloadToDevice;
		threshold = obj.threshold;
		alarming = obj.alarming;
		dismiss = obj.dismiss;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean enable) {
		isEnabled = enable;
	}

	public double getThreadHold() {
		return threadHold;
	}

	public void setThreadHold(double threadHold) {
		this.threadHold = threadHold;
	}

	public boolean isAscending() {
		return ascending;
	}

	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}

	public double getHysteresys() {
		return hysteresys;
	}

	public void setHysteresys(double hysteresys) {
		this.hysteresys = hysteresys;
	}

	private boolean downloadToDevice = false;

	public boolean isDismiss() {
		return dismiss;
	}

	public void setDismiss(boolean dismiss) {
		this.dismiss = dismiss;
	}

	public boolean isAlarming() {
		return alarming;
	}

	public void setAlarming(boolean alarming) {
		this.alarming = alarming;
	}

	public boolean isDownloadToDevice() {
		return downloadToDevice;
	}

	public void setDownloadToDevice(boolean downloadToDevice) {
		this.downloadToDevice = downloadToDevice;
	}

	public double getThreshold() {
		return threshold;
	}

	public void setThreshold(double threshold) {
		this.threshold = threshold;
	}

	private boolean isEnabled;
	/**
	 * threadHold and threshold are independent fields, so setting one never changes the other.
	 */
	private double threadHold;
	private boolean ascending;
	private double hysteresys;
	private double threshold;
	private boolean alarming;
	private boolean dismiss;

}
