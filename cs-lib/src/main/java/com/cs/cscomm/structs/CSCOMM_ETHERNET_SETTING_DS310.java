/*
 * Maps a 27-byte network settings record in one fixed order: a 6-byte default IP, two 4-byte MAC
 * halves, one config byte, a 6-byte default router and a 6-byte subnet mask (6 + 4 + 4 + 1 + 6 + 6
 * = 27). Parsing and building walk the same order and return false or null on any exception, such
 * as input shorter than 27 bytes.
 */
package com.cs.cscomm.structs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CSCOMM_ETHERNET_SETTING_DS310 extends CSCOMM_BASE_STRUCT{

	public CSCOMM_ETHERNET_SETTING_DS310() {
		size = 27;
	}

	@Override
	public boolean parseByteArray(byte[] byteArray) {
		try {
			ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
			byteBuf.order(ByteOrder.LITTLE_ENDIAN);

			byteBuf.get(DEF_IP, 0, 6);
			byteBuf.get(MAC_HI, 0, 4);
			byteBuf.get(MAC_LO, 0, 4);
			CONFIG = byteBuf.get();
			byteBuf.get(DEFAUTL_ROUTER, 0, 6);
			byteBuf.get(SUBNET_MASK, 0, 6);

			return true;

		} catch (Exception ex) {
			System.out.println("CSCOMM_ETHERNET_SETTING_DS310: " + ex.getMessage());
		}
		return false;
	}

	@Override
	public byte[] buildByteArray() {
		try {
			byte[] byteArray = new byte[size];
			ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
			byteBuf.order(ByteOrder.LITTLE_ENDIAN);

			// Each array is written whole, so the lengths must stay 6, 4, 4, 6 and 6; a longer
			// array overflows the 27-byte buffer and null is returned.
			byteBuf.put(DEF_IP);
			byteBuf.put(MAC_HI);
			byteBuf.put(MAC_LO);
			byteBuf.put(CONFIG);
			byteBuf.put(DEFAUTL_ROUTER);
			byteBuf.put(SUBNET_MASK);

			return byteArray;

		} catch (Exception ex) {

		}

		return null;
	}

	public byte[]             DEF_IP = new byte[6]; // setting for default ip
	public byte[]             MAC_HI = new byte[4];
	public byte[]             MAC_LO = new byte[4];
	public byte               CONFIG;
	public byte[]             DEFAUTL_ROUTER = new byte[6];// setting for default router address
	public byte[]             SUBNET_MASK = new byte[6];
}
