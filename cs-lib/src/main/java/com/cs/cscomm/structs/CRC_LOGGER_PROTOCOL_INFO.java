package com.cs.cscomm.structs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This struct is only serialised here. parseByteArray ignores its input and always reports
 * success.
 */
public class CRC_LOGGER_PROTOCOL_INFO extends CSCOMM_BASE_STRUCT{
	
	public CRC_LOGGER_PROTOCOL_INFO() {
		// Field order below: 1 byte of channel count, four ints, two longs, two ints, 13 bytes of
		// file name, one int and one long. That gives 1+16+16+8+13+4+8 = 66.
		size = 1 + 4*4 + 8*2 + 4 + 4 + 13 + 4 + 8; //66
		
		fileName = new byte[13];
		
	}


	@Override
	public boolean parseByteArray(byte[] byteArray) {
		return true;
	}

	@Override
	public byte[] buildByteArray() {
		try{
			// The write order must match the byte layout counted in the constructor. The buffer is
			// little-endian throughout.
			byte[] byteArray = new byte[size];
			ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
			byteBuf.order(ByteOrder.LITTLE_ENDIAN);
			
			byteBuf.put(getNumberOfChannel()); 
			byteBuf.putInt(getSampleRate());
			byteBuf.putInt(getOffsetOfDataArea());
			byteBuf.putInt(getPointerToFirstSample());
			byteBuf.putInt(getPointerToEndOfProtocol());
			
			byteBuf.putLong(getTimeOfFirstSample());
			byteBuf.putLong(getTimeOfLastSample());
			byteBuf.putInt(getNumberOfSample());
			byteBuf.putInt(getStatus());
			// This writes the whole array. If the array were longer than 13 bytes, the buffer
			// would overflow and the method would return null.
			byteBuf.put(getFileName());
			byteBuf.putInt(getCurrentValueID());
			byteBuf.putLong(getPref());
			
			return byteArray;
		}
		catch(Exception e){
			// Any buffer overflow is reported as null instead of an exception, so callers have to
			// check for it.
			return null;
		}
	}


	/**
	 * @return the numberOfChannel
	 */
	public byte getNumberOfChannel() {
		return numberOfChannel;
	}


	/**
	 * @param numberOfChannel the numberOfChannel to set
	 */
	public void setNumberOfChannel(byte numberOfChannel) {
		this.numberOfChannel = numberOfChannel;
	}


	/**
	 * @return the sampleRate
	 */
	public int getSampleRate() {
		return sampleRate;
	}


	/**
	 * @param sampleRate the sampleRate to set
	 */
	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}


	/**
	 * @return the offsetOfDataArea
	 */
	public int getOffsetOfDataArea() {
		return offsetOfDataArea;
	}


	/**
	 * @param offsetOfDataArea the offsetOfDataArea to set
	 */
	public void setOffsetOfDataArea(int offsetOfDataArea) {
		this.offsetOfDataArea = offsetOfDataArea;
	}


	/**
	 * @return the pointerToFirstSample
	 */
	public int getPointerToFirstSample() {
		return pointerToFirstSample;
	}


	/**
	 * @param pointerToFirstSample the pointerToFirstSample to set
	 */
	public void setPointerToFirstSample(int pointerToFirstSample) {
		this.pointerToFirstSample = pointerToFirstSample;
	}


	/**
	 * @return the pointerToEndOfProtocol
	 */
	public int getPointerToEndOfProtocol() {
		return pointerToEndOfProtocol;
	}


	/**
	 * @param pointerToEndOfProtocol the pointerToEndOfProtocol to set
	 */
	public void setPointerToEndOfProtocol(int pointerToEndOfProtocol) {
		this.pointerToEndOfProtocol = pointerToEndOfProtocol;
	}


	/**
	 * @return the timeOfFirstSample
	 */
	public long getTimeOfFirstSample() {
		return timeOfFirstSample;
	}


	/**
	 * @param timeOfFirstSample the timeOfFirstSample to set
	 */
	public void setTimeOfFirstSample(long timeOfFirstSample) {
		this.timeOfFirstSample = timeOfFirstSample;
	}


	/**
	 * @return the timeOfLastSample
	 */
	public long getTimeOfLastSample() {
		return timeOfLastSample;
	}


	/**
	 * @param timeOfLastSample the timeOfLastSample to set
	 */
	public void setTimeOfLastSample(long timeOfLastSample) {
		this.timeOfLastSample = timeOfLastSample;
	}


	/**
	 * @return the numberOfSample
	 */
	public int getNumberOfSample() {
		return numberOfSample;
	}


	/**
	 * @param numberOfSample the numberOfSample to set
	 */
	public void setNumberOfSample(int numberOfSample) {
		this.numberOfSample = numberOfSample;
	}


	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}


	/**
	 * @param status the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}


	/**
	 * @return the fileName
	 */
	public byte[] getFileName() {
		return fileName;
	}


	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(byte[] fileName) {
		// Copies into the fixed 13-byte array. An input longer than 13 throws
		// ArrayIndexOutOfBoundsException, and a shorter one leaves the trailing bytes unchanged. A
		// null argument throws NullPointerException.
		int byteSize = fileName.length;
		for(int i=0;i<byteSize;i++) {
			this.fileName[i] = fileName[i];
		}
	}

	public int getCurrentValueID() {
		return currentValueID;
	}

	public void setCurrentValueID(int currentValueID) {
		this.currentValueID = currentValueID;
	}


	/**
	 * @return the pref
	 */
	public long getPref() {
		return pref;
	}


	/**
	 * @param pref the pref to set
	 */
	public void setPref(long pref) {
		this.pref = pref;
	}


	private byte numberOfChannel;
	private int sampleRate;
	private int offsetOfDataArea;
	private int pointerToFirstSample;
	private int pointerToEndOfProtocol;
	 
	private long timeOfFirstSample;
	private long timeOfLastSample;
	
	private int numberOfSample;
	private int status;
	
	private byte[] fileName;	// 13 bytes
	private int currentValueID = 0;
	
	private long pref;
}
