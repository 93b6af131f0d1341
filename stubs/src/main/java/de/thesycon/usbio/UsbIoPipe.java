/*
 * Stand-in for de.thesycon.usbio.UsbIoPipe of the USBIO Java API: a handle bound to one bulk pipe
 * of the device (see LoopbackDevice). writeSync sends the buffer's bytes over the device's
 * loopback TCP connection; readSync returns the bytes that come back, up to the buffer's
 * NumberOfBytesToTransfer, and reports the count as BytesTransferred.
 */
package de.thesycon.usbio;

import java.io.IOException;

import de.thesycon.usbio.structs.USBIO_DATA_BUFFER;

public class UsbIoPipe extends UsbIo {

	private byte endpointAddress;
	private boolean bound;

	public synchronized int bind(int deviceNumber, byte endpointAddress, int deviceList, String interfaceGuid) {
		if (bound) {
			return USBIO_ERR_ALREADY_OPEN;
		}
		int status = open(deviceNumber, deviceList, interfaceGuid);
		if (status != USBIO_ERR_SUCCESS) {
			return status;
		}
		if (!device.isConfigured() || !LoopbackDevice.hasPipe(endpointAddress)) {
			status = device.isConfigured() ? USBIO_ERR_INVALID_PARAMETER : USBIO_ERR_NOT_CONFIGURED;
			close();
			return status;
		}
		this.endpointAddress = endpointAddress;
		bound = true;
		return USBIO_ERR_SUCCESS;
	}

	public synchronized int unbind() {
		if (!bound) {
			return USBIO_ERR_NOT_OPEN;
		}
		close();
		return USBIO_ERR_SUCCESS;
	}

	@Override
	public synchronized void close() {
		bound = false;
		super.close();
	}

	public int writeSync(USBIO_DATA_BUFFER buf, int timeout) {
		LoopbackDevice target = boundDevice(false);
		if (target == null) {
			return bound ? USBIO_ERR_INVALID_PARAMETER : USBIO_ERR_NOT_OPEN;
		}
		int len = Math.min(buf.getNumberOfBytesToTransfer(), buf.Buffer().length);
		buf.setBytesTransferred(0);
		try {
			target.write(buf.Buffer(), len);
		} catch (IOException e) {
			return USBIO_ERR_DEVICE_GONE;
		}
		buf.setBytesTransferred(len);
		return USBIO_ERR_SUCCESS;
	}

	public int readSync(USBIO_DATA_BUFFER buf, int timeout) {
		LoopbackDevice source = boundDevice(true);
		if (source == null) {
			return bound ? USBIO_ERR_INVALID_PARAMETER : USBIO_ERR_NOT_OPEN;
		}
		int len = Math.min(buf.getNumberOfBytesToTransfer(), buf.Buffer().length);
		buf.setBytesTransferred(0);
		int received;
		try {
			received = source.read(buf.Buffer(), len, timeout);
		} catch (IOException e) {
			return USBIO_ERR_DEVICE_GONE;
		}
		buf.setBytesTransferred(received);
		return received > 0 || len == 0 ? USBIO_ERR_SUCCESS : USBIO_ERR_TIMEOUT;
	}

	/** The device when this pipe is bound to a pipe of the given direction, otherwise null. */
	private synchronized LoopbackDevice boundDevice(boolean in) {
		return bound && ((endpointAddress & 0x80) != 0) == in ? device : null;
	}
}
