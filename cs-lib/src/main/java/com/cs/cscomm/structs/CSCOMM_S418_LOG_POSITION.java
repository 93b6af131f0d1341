/*
 * Converts a log's begin and end position between its two int fields and the 8-byte little-endian
 * byte form. parseByteArray fills both fields from a received array, and buildByteArray writes
 * them back in the same order once the setters have filled them.
 */
package com.cs.cscomm.structs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Begin and end position of a logged time period: two little-endian ints, 8 bytes.
 */
public class CSCOMM_S418_LOG_POSITION extends CSCOMM_BASE_STRUCT
{
	private int beginPosition;

	private int endPosition;

	public CSCOMM_S418_LOG_POSITION()
	{
		this.size = 4 + 4;
	}

	@Override
	public boolean parseByteArray(byte[] byteArray)
	{
		// An array shorter than 8 bytes underflows the buffer, and the exception is caught and
		// false is returned, possibly after beginPosition alone was set. Bytes past the eighth are
		// ignored.
		try
		{
			ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
			byteBuf.order(ByteOrder.LITTLE_ENDIAN);

			beginPosition = byteBuf.getInt();
			endPosition = byteBuf.getInt();
		}
		catch (Exception e)
		{
			System.out.println("CSCOMM_S418_LOG_POSITION parseByteArray: " + e.getMessage());
			return false;
		}
		return true;
	}

	@Override
	public byte[] buildByteArray()
	{
		byte[] byteArray = new byte[size];
		ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
		byteBuf.order(ByteOrder.LITTLE_ENDIAN);
		byteBuf.putInt(beginPosition);
		byteBuf.putInt(endPosition);
		return byteArray;
	}

	public void setBeginPosition(int beginPosition)
	{
		this.beginPosition = beginPosition;
	}

	public void setEndPosition(int endPosition)
	{
		this.endPosition = endPosition;
	}
}
