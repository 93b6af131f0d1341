/*
 * Maps one y-axis of a curve graph to a 51-byte little-endian record. Both methods use the same
 * field order, so an array built by one reads back field for field in the other.
 */
package com.cs.cscomm.structs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CSCOMM_CURVE_GRAPHIC_YAXIS extends CSCOMM_BASE_STRUCT {
	
	private static final int LENGTH_21 = 21;
	
	public CSCOMM_CURVE_GRAPHIC_YAXIS(){
		// The terms are grouped by size, not by layout. They are three single bytes, the 21-byte
		// name, the 8-byte color plus two doubles, and three more single bytes.
		size = 1 + 1 + 1 + LENGTH_21 + 8 + 8 + 8 + 1 + 1 + 1;  //51
	}

	@Override
	public boolean parseByteArray(byte[] byteArray) {
		try{
			ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
			byteBuf.order(ByteOrder.LITTLE_ENDIAN);
			Index = byteBuf.get();
			Enable = byteBuf.get();
			Active = byteBuf.get();
			// Color fills offsets 3 to 10, so Min_SCALE starts at 11, ShortName at 29 and LCN at
			// 50.
			byteBuf.get(Color, 0, 8);		// 8 bytes
			Min_SCALE = byteBuf.getDouble();
			Interval = byteBuf.getDouble();
			Segment = byteBuf.get();
			AutoScale = byteBuf.get();
			byteBuf.get(ShortName, 0, LENGTH_21);
			LCN = byteBuf.get();
			return true;
		}catch(Exception e){
			System.out.println("CSCOMM_CURVE_GRAPHIC_YAXIS: "+e.getMessage());
		}
		return false;
	}

	@Override
	public byte[] buildByteArray() {
		try{
			byte[] byteArray = new byte[size];
			ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
			byteBuf.order(ByteOrder.LITTLE_ENDIAN);
			byteBuf.put(Index);
			byteBuf.put(Enable);
			byteBuf.put(Active);
			// Color and ShortName are written at their current lengths, so arrays longer than 8 or
			// 21 bytes overflow and null is returned.
			byteBuf.put(Color);
			byteBuf.putDouble(Min_SCALE);
			byteBuf.putDouble(Interval);
			byteBuf.put(Segment);
			byteBuf.put(AutoScale);
			byteBuf.put(ShortName);
			byteBuf.put(LCN);
			return byteArray;
		}catch(Exception e){
			return null;
		}
	}
	
	public byte Index = 0;
	public byte Enable = 0;
	public byte Active = 0;
	public byte[] Color = new byte[8];
	public double Min_SCALE = 0;
	public double Interval = 0;
	public byte Segment = 0;
	public byte AutoScale = 0;
	public byte[] ShortName = new byte[LENGTH_21];
	public byte LCN;
	
}
