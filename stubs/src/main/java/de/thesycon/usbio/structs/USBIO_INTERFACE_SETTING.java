/*
 * Stand-in for de.thesycon.usbio.structs.USBIO_INTERFACE_SETTING of the USBIO Java API: one
 * interface entry of a USBIO_SET_CONFIGURATION request.
 */
package de.thesycon.usbio.structs;

public class USBIO_INTERFACE_SETTING {

	public int InterfaceIndex;
	public int AlternateSettingIndex;
	public int MaximumTransferSize;
}
