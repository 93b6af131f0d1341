/*
 * Stand-in for de.thesycon.usbio.structs.USB_DEVICE_DESCRIPTOR of the USBIO Java API: the vendor
 * and product IDs of the device, filled in by UsbIo.getDeviceDescriptor.
 */
package de.thesycon.usbio.structs;

public class USB_DEVICE_DESCRIPTOR {

	public int idVendor;
	public int idProduct;
}
