/*
 * Stand-in for de.thesycon.usbio.structs.USBIO_CONFIGURATION_INFO of the USBIO Java API: the pipes
 * of the active configuration, filled in by UsbIo.getConfigurationInfo.
 */
package de.thesycon.usbio.structs;

public class USBIO_CONFIGURATION_INFO {

	public static final int USBIO_MAX_PIPES = 32;

	public int NbOfPipes;
	public USBIO_PIPE_CONFIGURATION_INFO[] PipeInfo = new USBIO_PIPE_CONFIGURATION_INFO[USBIO_MAX_PIPES];
}
