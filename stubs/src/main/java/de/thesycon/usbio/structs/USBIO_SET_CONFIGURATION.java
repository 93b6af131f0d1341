/*
 * Stand-in for de.thesycon.usbio.structs.USBIO_SET_CONFIGURATION of the USBIO Java API: the
 * configuration to select and the settings of its first NbOfInterfaces interfaces.
 */
package de.thesycon.usbio.structs;

public class USBIO_SET_CONFIGURATION {

	public static final int USBIO_MAX_INTERFACES = 32;

	public int ConfigurationIndex;
	public int NbOfInterfaces;
	public USBIO_INTERFACE_SETTING[] InterfaceList = new USBIO_INTERFACE_SETTING[USBIO_MAX_INTERFACES];
}
