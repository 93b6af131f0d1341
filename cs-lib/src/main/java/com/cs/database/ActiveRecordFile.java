/*
 * Tracks one recording in progress: its file, protocol header, channel headers and latest values.
 * activate resets all of these and marks the recording active. deactivate stamps the stop status
 * and stop time into PHeader and asks the CSMDF database to store it against RecordFile.
 */
package com.cs.database;

import java.io.File;
import java.util.Hashtable;

public class ActiveRecordFile {
	public  File RecordFile;
	public  NProtocolHeader PHeader;
	public  Hashtable<String,NChannelHeader> ChHeaders;
	public  double[] MValues;
	public  int RecordID;
	
	private boolean isActivated = false;
	
	private CSMDF myDB;
	
	public ActiveRecordFile(CSMDF db) {
		myDB = db;
		initVariable();
	}
	
	private void initVariable () {
		RecordFile = null;
		PHeader = new NProtocolHeader();
		ChHeaders = new Hashtable <String,NChannelHeader>();
		MValues = new double[1];
		RecordID = 0;
	}
	
	public int getCRef(int channelNumber) {
		int cref = 0;
		
		return cref;
	}
	
	public NChannelHeader findChannelHeader(long Pref, int channelNo) {
		if (Pref != PHeader.Pref)
			return null;
		
		for (NChannelHeader chheader: ChHeaders.values())
		{
			if (chheader.ChannelNumber == channelNo)
			{
				
			}
		}
		return null;
	}
	
	/**
	 * Replaces the header, channel map and value array with fresh objects and clears RecordFile,
	 * so setRecordFile has to come after activate, not before.
	 */
	public void activate () {
		initVariable();
		isActivated = true;
	}
	
	public void deactivate () {
		PHeader.Status = NProtocolHeader.STATUS_STOP;
		// A negative RecordID is clamped to 0, which makes StopTime equal StartTime.
		if (RecordID<=0) RecordID=0;
		
		// Example: StartTime 1000, RecordID 5, SampleRate 2 and SampleRateFactor 3 give a StopTime
		// of 1030; the cast makes RecordID a long before the multiplication.
		PHeader.StopTime = PHeader.StartTime + (long) RecordID*PHeader.SampleRate*PHeader.SampleRateFactor;
		PHeader.Status = NProtocolHeader.STATUS_STOP;
		
		// A failed update is only printed, and the recording is still marked inactive.
		try {
			myDB.updateProtocolHeader(PHeader,RecordFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		isActivated = false;
	}
	
	public boolean isActivated() {
		return isActivated;
	}
	
	public boolean isRecordFileCreated() {
		if(RecordFile == null) {
			return false;
		} else {
			return true;
		}
	}
	
	public boolean setRecordFile(File file) {
		try	{
			RecordFile = file;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}
}
