/*
 * Stand-in for de.thesycon.usbio.UsbIo of the USBIO Java API. Every device list holds the one
 * device of LoopbackDevice at index 0, and opening it succeeds only while its loopback TCP port
 * (system property cs.usb.port, default 4790) answers. Methods return USBIO status codes: 0 is
 * success, 0xE0001005 already configured and 0xE000100C timeout; the other codes are this
 * stand-in's own.
 */
package de.thesycon.usbio;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import de.thesycon.usbio.structs.USBIO_CONFIGURATION_INFO;
import de.thesycon.usbio.structs.USBIO_SET_CONFIGURATION;
import de.thesycon.usbio.structs.USB_DEVICE_DESCRIPTOR;

public class UsbIo {

	static final int USBIO_ERR_SUCCESS = 0;
	static final int USBIO_ERR_ALREADY_CONFIGURED = 0xE0001005;
	static final int USBIO_ERR_TIMEOUT = 0xE000100C;
	static final int USBIO_ERR_INVALID_PARAMETER = 0xE0002001;
	static final int USBIO_ERR_NO_SUCH_DEVICE = 0xE0002002;
	static final int USBIO_ERR_NOT_OPEN = 0xE0002003;
	static final int USBIO_ERR_NOT_CONFIGURED = 0xE0002004;
	static final int USBIO_ERR_ALREADY_OPEN = 0xE0002005;
	static final int USBIO_ERR_DEVICE_GONE = 0xE0002006;

	private static final Set<Integer> DEVICE_LISTS = new HashSet<Integer>();
	private static int nextDeviceList = 1;

	LoopbackDevice device;

	public static synchronized int createDeviceList(String interfaceGuid) {
		int handle = nextDeviceList++;
		DEVICE_LISTS.add(handle);
		return handle;
	}

	public static synchronized void destroyDeviceList(int deviceList) {
		DEVICE_LISTS.remove(deviceList);
	}

	private static synchronized boolean isDeviceList(int deviceList) {
		return DEVICE_LISTS.contains(deviceList);
	}

	public synchronized int open(int deviceNumber, int deviceList, String interfaceGuid) {
		if (device != null) {
			return USBIO_ERR_ALREADY_OPEN;
		}
		if (!isDeviceList(deviceList)) {
			return USBIO_ERR_INVALID_PARAMETER;
		}
		if (deviceNumber != 0) {
			return USBIO_ERR_NO_SUCH_DEVICE;
		}
		try {
			device = LoopbackDevice.acquire();
		} catch (IOException e) {
			return USBIO_ERR_NO_SUCH_DEVICE;
		}
		return USBIO_ERR_SUCCESS;
	}

	public synchronized void close() {
		if (device != null) {
			LoopbackDevice.release(device);
			device = null;
		}
	}

	public synchronized int getDeviceDescriptor(USB_DEVICE_DESCRIPTOR desc) {
		if (device == null) {
			return USBIO_ERR_NOT_OPEN;
		}
		desc.idVendor = LoopbackDevice.VENDOR_ID;
		desc.idProduct = LoopbackDevice.PRODUCT_ID;
		return USBIO_ERR_SUCCESS;
	}

	public synchronized int setConfiguration(USBIO_SET_CONFIGURATION conf) {
		return device == null ? USBIO_ERR_NOT_OPEN : device.setConfiguration(conf);
	}

	public synchronized int getConfigurationInfo(USBIO_CONFIGURATION_INFO info) {
		return device == null ? USBIO_ERR_NOT_OPEN : device.getConfigurationInfo(info);
	}

	public synchronized int resetDevice() {
		return device == null ? USBIO_ERR_NOT_OPEN : device.reset();
	}
}
