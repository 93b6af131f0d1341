/*
 * Stand-in for de.thesycon.usbio.structs.USBIO_PIPE_CONFIGURATION_INFO of the USBIO Java API: one
 * pipe of the active configuration (PipeType 2 is bulk; bit 7 of the address marks an IN pipe).
 */
package de.thesycon.usbio.structs;

public class USBIO_PIPE_CONFIGURATION_INFO {

	public byte EndpointAddress;
	public int PipeType;
}
