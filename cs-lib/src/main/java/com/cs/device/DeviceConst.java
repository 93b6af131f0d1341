package com.cs.device;

public final class DeviceConst {
	/**
	 * Not final: Device.removeAllChannelsDS310 changes this at runtime, and the change is global.
	 */
	public static int MAX_CHANNEL_PER_DEVICE = 10;
	// In default, one channel is allowed to have 2 alarms (one lower alarm and
	// one upper alarm)
	public static final int ALARM_PER_CHANNEL = 2;
	/**
	 * Nothing in these classes reads this value.
	 */
	public static final int MAX_CHANNEL_PER_SENSOR = 4;
}
