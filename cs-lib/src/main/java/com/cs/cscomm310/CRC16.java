package com.cs.cscomm310;

/**
 * CRC-16 with the CCITT polynomial 0x1021, start value 0xFFFF, most significant bit first, no
 * final XOR.
 */
public class CRC16 {

	private static final int POLYNOMIAL = 0x1021;

	/**
	 * Empty input returns the start value 0xFFFF. The result is an unsigned 16-bit value carried
	 * in a char.
	 */
	public char caluCRC(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				if ((crc & 0x8000) != 0) {
					crc = (crc << 1) ^ POLYNOMIAL;
				} else {
					crc <<= 1;
				}
			}
			crc &= 0xFFFF;
		}
		return (char) crc;
	}
}
