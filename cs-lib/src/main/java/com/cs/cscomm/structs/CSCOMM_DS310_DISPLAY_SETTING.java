/*
 * Converts a 5-byte display record: the first byte packs a line number in its low three bits and a
 * status in the bits above, then four one-byte logical channel numbers follow. parseByteArray
 * allocates and fills LCN, so buildByteArray needs LCN set first, by parsing or by the caller.
 */
package com.cs.cscomm.structs;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CSCOMM_DS310_DISPLAY_SETTING extends CSCOMM_BASE_STRUCT  implements Serializable{
	
	public CSCOMM_DS310_DISPLAY_SETTING()
	{
		size = 5;
	}

	@Override
	public boolean parseByteArray(byte[] byteArray) {
		try {
			ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
			byteBuf.order(ByteOrder.LITTLE_ENDIAN);
			
			int tmp = byteBuf.get();
			LineNum = 7 & tmp;
			// The byte is sign-extended, so 0x8A (-118) gives LineNum 2 and LogStuas -15, and
			// building (-15 << 3) + 2 = -118 restores 0x8A.
			LogStuas = tmp >> 3;
			
			LCN = new int[4];
			for (int i = 0; i < LCN.length; i++){
				LCN[i] = byteBuf.get();
			}
			
			return true;

		} catch (Exception ex) {
			System.out.println("CSCOMM_DS310_CHANNEL_SETTING: "
					+ ex.getMessage());
		}
		return false;
	}

	
	@Override
	public byte[] buildByteArray() {
		try {
			byte[] byteArray = new byte[size];
			ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
			byteBuf.order(ByteOrder.LITTLE_ENDIAN);

			int tmp = (LogStuas << 3) + LineNum;
			byteBuf.put((byte)tmp);
			
			for (int i = 0; i < LCN.length; i++){
				byteBuf.put((byte)LCN[i]);
			}
			
			return byteArray;
			
			
		} catch (Exception ex) {
			
		}

		return null;
	}

	public int LineNum = 0;
	public int LogStuas = 0;
	public int[] LCN;
}
