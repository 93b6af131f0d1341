/*
 * Converts a 59-byte image file record: a 4-byte little-endian file size followed by a 55-byte
 * name field copied as raw bytes.
 */
package com.cs.cscomm.structs;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CSCOMM_IMG_FILE_INFO extends CSCOMM_BASE_STRUCT  implements Serializable{
	
	public CSCOMM_IMG_FILE_INFO()
	{
		size = 59;
	}

	@Override
	public boolean parseByteArray(byte[] byteArray) {
		try {
			ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
			byteBuf.order(ByteOrder.LITTLE_ENDIAN);
			File_Size = byteBuf.getInt();
			
			// Exactly 55 bytes are copied, so input shorter than 59 bytes throws, is caught and
			// returns false, with File_Size already set.
			byteBuf.get(File_Name, 0, 55);
			return true;

		} catch (Exception ex) {
			System.out.println("CSC0MM_IMG_FILE_INFO: "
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
			byteBuf.putInt(File_Size);
			// File_Name is written whole; an array longer than 55 bytes overflows the buffer and
			// null is returned.
			byteBuf.put(File_Name);

			return byteArray;
			
		} catch (Exception ex) {
			
		}

		return null;
	}

	public int    File_Size;
	public byte[] File_Name = new byte[55];
}
