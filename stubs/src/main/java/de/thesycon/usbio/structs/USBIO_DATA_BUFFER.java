/*
 * Stand-in for de.thesycon.usbio.structs.USBIO_DATA_BUFFER of the USBIO Java API: the data buffer
 * of one pipe transfer, with the number of bytes to transfer and the number actually transferred.
 */
package de.thesycon.usbio.structs;

public class USBIO_DATA_BUFFER {

	private final byte[] buffer;
	private int numberOfBytesToTransfer;
	private int bytesTransferred;

	public USBIO_DATA_BUFFER(int size) {
		buffer = new byte[size];
	}

	public byte[] Buffer() {
		return buffer;
	}

	public int getNumberOfBytesToTransfer() {
		return numberOfBytesToTransfer;
	}

	public void setNumberOfBytesToTransfer(int numberOfBytesToTransfer) {
		this.numberOfBytesToTransfer = numberOfBytesToTransfer;
	}

	public int getBytesTransferred() {
		return bytesTransferred;
	}

	public void setBytesTransferred(int bytesTransferred) {
		this.bytesTransferred = bytesTransferred;
	}
}
