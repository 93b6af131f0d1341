package com.cs.cscomm;
import com.cs.cscomm.structs.CSCOMM_DEVICE_ID;
import com.cs.cscomm.structs.CSCOMM_DEVICE_MESSAGE;
import com.cs.cscomm.structs.CSCOMM_LOGGER_CH_SETTING;
import com.cs.cscomm.structs.CSCOMM_LOGGER_HEADER_SETTING;
import com.cs.database.CSMDF;
import com.cs.database.NChannelHeader;
import com.cs.database.NMeasurementRecordLine;
import com.cs.database.NProtocolHeader;
import com.cs.device.Device;
import com.cs.license.LicenseConst;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base for logger communication: reads stored protocols from a device into record files and wraps
 * its file commands. Subclasses supply the transport through the abstract calls.
 */
public abstract class CSComm {
	
	private Logger logger = LicenseConst.getLogger();
	
	private boolean readCompleted;
	private int numOfRecordsRead;
	
	private boolean cancelLoggerReading;
		
	/**
	 * Reads one stored protocol between startTime and endTime into a new record file, or appends
	 * it to existingFile. Returns the updated header, or null on any failure or exception.
	 * startTime may be moved forward to the protocol start.
	 */
	private NProtocolHeader readLoggerBasedOnTime(Device dev, CSMDF db, int pheaderIndex, File existingFile, boolean toReplace, Calendar startTime, Calendar endTime) {
		short index = (short)pheaderIndex;
		
		// One device data segment; reply gives how many of its bytes are valid.
		ByteBuffer segment = ByteBuffer.allocate(512);
		
		long continueTimeMilli = 0;
		boolean continueFromLastReading = false;
		
		double value = 0;
		boolean readNotCompletedRight = false;
		
		CSCOMM_DEVICE_ID deviceID = new CSCOMM_DEVICE_ID();
		byte[] response = new byte[512];
		
		boolean isOngoingProtocolHeader = false;
		
		// Upper bound on recordID until the real value is computed from the requested time span.
		int stopID = 99999999;
				
		try {
			int reply = sendCommand(dev, "A".getBytes(), response);
			if (reply <= 0)
				return null;

			if (deviceID.parseByteArray(response)) {
				// The version byte holds one decimal digit per nibble. For example, 0x21 = 33
				// gives 33/16*10 + 33%16 = 21, which is 2.1.
				float softwareVersion = ((deviceID.SoftwareVersion / 16 * 10) + (deviceID.SoftwareVersion % 16)) / (float)10;
				
				CSCOMM_LOGGER_HEADER_SETTING pSetting = getLoggerProtocolHeaderSetting(dev, index);
				if (pSetting == null)
					return null;
				
				int actualNumOfDataLines = pSetting.StoredNumberOfSample;
				
				NProtocolHeader pheader = convertProtocolSettingToProtocolHeader(pSetting, dev, index);
				if (pheader == null)
					return null;	
				
				if (startTime.getTimeInMillis() < pheader.StartTime)
					startTime.setTimeInMillis(pheader.StartTime);
				// The last record index to keep. For example, a one-hour span at a 10000 ms period
				// gives 3600000/10000 = 360, so records 0..360 (361 lines) are written.
				stopID = (int)((endTime.getTimeInMillis()-startTime.getTimeInMillis()) / (pheader.SampleRate * pheader.SampleRateFactor));
				
				pheader.Status = 3;
				pheader.DeviceID = deviceID.DeviceSerialNumber;
				pheader.StartTime = startTime.getTimeInMillis();
				
				short chcount = (short)pSetting.ChannelNumRecorded;
				
				CSCOMM_LOGGER_CH_SETTING[] chSettings = readChannelSettingFromLogger(dev, index, pSetting); 
				if (chSettings == null || chSettings.length == 0)
					return null;
				// These arrays are indexed by record channel, not by logger channel number.
				boolean[] isLong = new boolean[chcount];
				int[] dataTypes = new int[chcount];
				short[] resolutionDivids = new short[chcount];
				
				ArrayList<NChannelHeader> chheaders = new ArrayList<NChannelHeader>();
				NChannelHeader chheader;
				for (int i=0; i<chcount; i++) {
					chheader = convertChannelSettingToChannelHeader(chSettings[i], dev);
					isLong[i] = CommConst.IsConsumptionUnit(chSettings[i].UnitIndex);
                    // Before 2.0 the sample width depends on the unit's data type. From 2.0 the
                    // type is fixed at 1, and the width is chosen later by isLong.
                    if (softwareVersion < 2.0f) {
                        dataTypes[i] = CommConst.UNIT_DATA_TYPE[chSettings[i].UnitIndex];
                    } else {
                        dataTypes[i] = 1;
                    }

                    resolutionDivids[i] = (short)CommConst.the10Times(chSettings[i].Resolution);
					
					// An empty unit text is stored as two spaces.
					if (chheader.getUnitText()!= null && chheader.getUnitText().length() == 0)
						chheader.setUnitText("  ");
					
					chheaders.add(i, chheader);
				}								
				
				File recordFile;
				if (existingFile != null) {
					NProtocolHeader existingPHeader = db.readProtocolHeader(existingFile);
					// Appending is only allowed to the same device, the same start second and the
					// same channel count. Otherwise nothing is read.
					if (String.valueOf(existingPHeader.DeviceID).compareTo(dev.getUUID()) != 0 || existingPHeader.StartTime / 1000 != pheader.StartTime / 1000 
							|| existingPHeader.NumOfChannels != pheader.NumOfChannels)
						return null;
					
					existingPHeader.StopTime = pheader.StopTime;
					existingPHeader.NumOfSamples += pheader.NumOfSamples;
					
					// Samples at or before this time are already in the file and are not written
					// again.
					continueTimeMilli = existingPHeader.StopTime;
					pheader = existingPHeader;
					recordFile = existingFile;
					continueFromLastReading = true;
					
				} else {
					if (db.createRecordFile(dev.getName(), pheader, chheaders, toReplace) != 0) {
						return null;
					}
					recordFile = CSMDF.findRecordFile(pheader.Pref);
					if (recordFile == null)
						return null;
				}
				
				// Opened in append mode, so record lines follow the headers already written.
				FileOutputStream fileOut = new FileOutputStream(recordFile, true);
				int srateMilli = pheader.SampleRate * pheader.SampleRateFactor;
				
				NMeasurementRecordLine mRecordLine = new NMeasurementRecordLine();
				mRecordLine.Values = new double[chcount];
				
				NMeasurementRecordLine previousMRecordLine = new NMeasurementRecordLine();
				previousMRecordLine.Values = new double[chcount];
				
				// If the protocol is still being recorded, its stored sample count can keep
				// growing during the read.
				if (getCurrentLoggerProtocolHeaderIndex(dev) != index) 
					isOngoingProtocolHeader = false;
				else 
					isOngoingProtocolHeader = true;

				// The logger must be positioned at startTime before the first segment is
				// requested.
				reply = setLoggerReadingTime(dev, index, startTime);
				if (reply != 0) {
					fileOut.close();
					return null;
				}
				
				boolean hasMoreData = true;
				boolean toContinue = true;
				int segID = 0;
				
				int numOfDataLines = 0;
				int recordID = 0;
				int numOfLoss =0;
				
				boolean[] firstValidData = new boolean[chcount];
				Arrays.fill(firstValidData, true);
						
				while (hasMoreData && !cancelLoggerReading && toContinue) {
					// clear() resets position and limit so each segment is read from offset 0.
					segment.clear();
					reply = getLoggerProtocolDataSegment(dev, index, segment, (byte)segID);	
					if (reply == CSCOMM_DEVICE_MESSAGE.RC_LOG_NO_DATA) {
						System.out.println("no data   " + reply);
						hasMoreData = false;
						break;
					} else if (reply < 0) {
						System.out.println("failed 1:   " + reply);
						// A failed segment is retried exactly once. A second failure ends the read
						// and marks it incomplete.
						reply = getLoggerProtocolDataSegment(dev, index, segment, (byte)segID);
						if (reply < 0) {
							System.out.println("failed 2:   " + reply);
							hasMoreData = false;
							readNotCompletedRight = true;
							break;
						}					
					}

					segment.position(0);
					// Byte 0 is the segment index. reply counts consumed bytes and starts at 1 to
					// cover it.
					segment.get();		// index
					
					int totalBytes = reply;
					reply = 1; 
					while (reply < totalBytes) {
						int position = segment.position();
						// A sign-extended byte XOR 0xfffffffe is zero only when the byte is 0xFE.
						// With three following 0xFF bytes, this is the gap marker.
						if ((segment.get(position) ^ 0xfffffffe) == 0 && (segment.get(position + 1) & 255) == 255
		                    && (segment.get(position + 2) & 255) == 255 && (segment.get(position + 3) & 255) == 255) 
						{		
							// gap marker: skip the marker and 16 bytes, then read the number of lost samples
		                	
							segment.position(segment.position() + 4 + 16);

		                    // The marker (4 bytes), the skipped 16 bytes and this count (4 bytes)
		                    // add up to the 24 added to reply below.
		                    numOfLoss = segment.getInt();
		                    // Computed as a long so the subtraction cannot overflow. The fill is
		                    // clamped so it never passes stopID, and a negative count becomes
		                    // zero.
		                    long remainingSamples = Math.max(0L, (long)stopID - recordID + 1);
		                    if (numOfLoss < 0)
		                    	numOfLoss = 0;
		                    else if (numOfLoss > remainingSamples)
		                    	numOfLoss = (int)remainingSamples;
							for (int sampleNo=0; sampleNo<numOfLoss; sampleNo++) {		// fill-in missed samples
								mRecordLine = new NMeasurementRecordLine();
								mRecordLine.Values = new double[chcount];
											
								// Filled lines take IDs after recordID. recordID itself is only
								// advanced by numOfLoss when the next real record is parsed.
								mRecordLine.ID = recordID+sampleNo;

                                for (int chno = 0; chno < chcount; ++chno) {
                                    mRecordLine.Values[chno] = -9999.0D;
                                    ++this.numOfRecordsRead;
                                }

								
	  		                    // When continuing an existing file, only samples later than its
	  		                    // previous stop time are appended.
	  		                    if (!continueFromLastReading || (pheader.StartTime+(long)recordID*srateMilli > continueTimeMilli)) {
	            					fileOut.write(CSMDF.intToByteArray(mRecordLine.ID));
	            					for (int j=0; j<chcount; j++) {
	            						fileOut.write(CSMDF.doubleToByteArray(mRecordLine.Values[j]));
	            					}
	  		                    }	
							}
							reply += 24;	
							// The last filled line becomes the reference for the carry-over step
							// below.
							previousMRecordLine = new NMeasurementRecordLine(mRecordLine.ID, mRecordLine.Values);
		                    continue;
		                }
						
						// The lost samples are accounted for here, and numOfLoss is reset so they
						// are not counted twice.
						recordID += numOfLoss;
						numOfLoss = 0;
						mRecordLine.ID = recordID;

                        for (int j = 0; j < chcount; ++j) {
                            position = segment.position();
                            // The 2-byte markers are only tested for type-0 channels. Low byte
                            // 0xFA means -8888, and a high nibble of F means -9999. The 4-byte
                            // forms apply to every type.
                            if (dataTypes[j] == 0 && (segment.get(position + 1) & 255) == 255
                                    && (segment.get(position) ^ 0xfffffffa) == 0) {
                                value = -8888.0D;
                                reply += 2;
                                segment.position(position + 2);
                            } else if (dataTypes[j] == 0 && (segment.get(position + 1) & 255) == 255
                                    && (segment.get(position) & 240) == 240) {
                                value = -9999.0D;
                                reply += 2;
                                segment.position(position + 2);
                            } else if ((segment.get(position + 1) & 255) == 255 && (segment.get(position + 2) & 255) == 255
                                    && (segment.get(position + 3) & 255) == 255 && (segment.get(position) ^ 0xfffffffa) == 0) {
                                value = -8888.0D;
                                reply += 4;
                                segment.position(position + 4);
                            } else if ((segment.get(position + 1) & 255) == 255 && (segment.get(position + 2) & 255) == 255
                                    && (segment.get(position + 3) & 255) == 255 && (segment.get(position) & 240) == 240) {
                                value = -9999.0D;
                                reply += 4;
                                segment.position(position + 4);


                            } else {

                                // Each branch must advance reply by exactly the bytes consumed, or
                                // the record boundaries drift.
                                if (softwareVersion < 2.0f) {       // ones before 2.0x

                                    switch (dataTypes[j]) {
                                        case (0): {
                                            int intValue = CommConst.getSignedShortValue(segment.get(), segment.get());
                                            // The raw 16-bit count is scaled by the channel's
                                            // power-of-ten divider.
                                            value = (double) intValue / (double) resolutionDivids[j];
                                            reply += 2;
                                            break;
                                        }
                                        case (1): {
                                            value = segment.getFloat();
                                            reply += 4;
                                            break;
                                        }
                                        case (2): {
                                            int intValue = segment.getInt();
                                            if (intValue >= 0)
                                                value = intValue;
                                            else
                                                value = (double) 4294967294l + (double) intValue;
                                            reply += 4;
                                            break;
                                        }
                                    }
                                } else { // V2.0x or above

                                    if (isLong[j]) {        // consumption values as int
                                        int intValue = segment.getInt();
                                        if (intValue >= 0)
                                            value = intValue;
                                        else
                                            value = (double) 4294967294l + (double) intValue;
                                    } else {                // any other values are sent as IEEE754 standard float
                                        value = segment.getFloat();
                                    }
                                    reply += 4;
                                }

                                //  Channel "Statistics"
                                //  Max & Min values - skipping samples during gaps
                                NChannelHeader chheader2 = chheaders.get(j);
                                // Both marker values are left out of Max and Min. The first valid
                                // sample initialises both.
                                if (value != -9999.0D && value != -8888.0D) {
                                    if (firstValidData[j]) {
                                        chheader2.Max = value;
                                        chheader2.Min = value;
                                        firstValidData[j] = false;
                                    } else {
                                        if (chheader2.Max < value)
                                            chheader2.Max = value;
                                        if (chheader2.Min > value)
                                            chheader2.Min = value;
                                    }
                                }
                            }

                            mRecordLine.Values[j] = value;
                            ++this.numOfRecordsRead;		
                        }

                        // A -9999 sample is replaced once by the previous valid value of that
                        // channel. The stored value is then cleared, so a run of gaps is only
                        // filled for its first line.
                        if (recordID > 0) {
                            // a gap value takes over the previous valid value once
                            previousMRecordLine.ID = recordID-1;
                            for (int j = 0; j < chcount; j++) {
                                if (mRecordLine.Values[j] == -9999.0) {
                                    if (previousMRecordLine.Values[j] != -9999.0) {
                                        mRecordLine.Values[j] = previousMRecordLine.Values[j];
                                        previousMRecordLine.Values[j] = -9999.0;
                                    }
                                } else
                                    previousMRecordLine.Values[j] = mRecordLine.Values[j];
                            }
                        } else 
                            previousMRecordLine = new NMeasurementRecordLine(mRecordLine.ID, mRecordLine.Values);

						// append the record line to the record file
                        if (!continueFromLastReading || (pheader.StartTime+(long)recordID*srateMilli > continueTimeMilli)) {
	    					fileOut.write(CSMDF.intToByteArray(mRecordLine.ID));
	    					for (int j=0; j<chcount; j++) {
	    						fileOut.write(CSMDF.doubleToByteArray(mRecordLine.Values[j]));
	    					}
                        }		
			                
						recordID++;
						numOfDataLines++;		
						
						// Reading stops right after record stopID has been written.
						if (recordID > stopID) {
							toContinue = false;
							break;
						}
						
						// More lines than the header's stored count is only accepted for a
						// protocol still being recorded.
						if (numOfDataLines > actualNumOfDataLines && !isOngoingProtocolHeader) 
							readNotCompletedRight = true;
					}
					// The segment id is sent as a single byte, so it wraps from 255 back to 0.
					segID++;
					if (segID>255) 
						segID = 0;	
				}

				fileOut.close();
				
				if (isOngoingProtocolHeader)
					pheader.Status = 1;
				else
					pheader.Status = 2;
				
				// At least one sample is kept, so StopTime never falls before StartTime.
				if (recordID==0) {
					pheader.NumOfSamples = 1;
				} else if (recordID>0) {
					pheader.NumOfSamples = recordID;
				}	
				
				// For example, 361 samples at 10000 ms give StopTime = StartTime + 3600000.
				pheader.StopTime = pheader.StartTime + (long)(pheader.NumOfSamples-1)*srateMilli;
				db.updateProtocolHeader(pheader, recordFile);
				db.updateChannelHeaders(chheaders, recordFile);
				
				// readCompleted is only set here. It stays unchanged on failure.
				if (!readNotCompletedRight)
					readCompleted = true;
				return pheader;
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/readSinglePHeader Exception: " + e.getMessage());
		}
		return null;

	}
	
	/**
	 * Returns one setting per recorded channel, or null if any single read fails.
	 */
	public CSCOMM_LOGGER_CH_SETTING[] readChannelSettingFromLogger(Device dev, short pheaderIndex, CSCOMM_LOGGER_HEADER_SETTING pSetting) {
		try {
			short chcount = (short)pSetting.ChannelNumRecorded;
			
			int loggerChannelNo = 0;
			CSCOMM_LOGGER_CH_SETTING[] chSettings = new CSCOMM_LOGGER_CH_SETTING[chcount];
			for (int i=0; i<chcount; i++) {
			    loggerChannelNo = findNextLoggerChannelNumber(pSetting.ChannelSetting, loggerChannelNo);
	
				chSettings[i] = getLoggerProtocolChannelSetting(dev, pheaderIndex, loggerChannelNo);
				if (chSettings[i] == null)
					return null;
			}
			return chSettings;
			
		} catch (Exception e) {		
			logger.log(Level.INFO, "CSComm/readChannelSettingFromLogger Exception: " + e.getMessage());
		}
		return null;	
	}

	/**
	 * Bit i marks channel i as set and bit i+16 marks it enabled; both must be set. The result is
	 * the 1-based channel number, and passing it back continues the search after it.
	 */
	private int findNextLoggerChannelNumber(int channelSetting, int loggerChannelNo) {
	    for (int i=loggerChannelNo; i<16; i++) {	// maximum channel no: 16
	    	int channelSet = 1<<i;
	    	int channelEnabled = (1<<16)<<i;
	    	if ((channelSetting & (channelSet+channelEnabled)) == (channelSet+channelEnabled))
	    		return i+1;
	    }
	    // If no further channel is found, the input is returned unchanged, so the same number is
	    // requested again.
	    return loggerChannelNo;
	}

	/**
	 * Returns null if the time conversion or the description read throws.
	 */
	public NProtocolHeader convertProtocolSettingToProtocolHeader(CSCOMM_LOGGER_HEADER_SETTING pSetting, Device dev, short pheaderIndex) {
		NProtocolHeader pheader = new NProtocolHeader();
		try {
			pheader.StartTime = CSCOMM_LOGGER_HEADER_SETTING.convertTime(pSetting.StartTime).getTime();
			pheader.StopTime = CSCOMM_LOGGER_HEADER_SETTING.convertTime(pSetting.EndTime).getTime();
			pheader.SampleRate = pSetting.SampleRate;
			pheader.NumOfChannels = pSetting.ChannelNumRecorded;
			pheader.NumOfSamples = pSetting.StoredNumberOfSample;
			pheader.NumOfDevices = 1;		
			if (dev != null)
				pheader.setDescription(CommConst.ValidateString(getLoggerProtocolDescription(dev, pheaderIndex)));
			return pheader;
			
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/convertProtocolSettingToProtocolHeader Exception: " + e.getMessage());
		}
		return null;
	}
	
	/**
	 * On an exception the partly filled header is still returned, not null.
	 */
	public NChannelHeader convertChannelSettingToChannelHeader(CSCOMM_LOGGER_CH_SETTING chSetting, Device dev) {
		NChannelHeader chheader = new NChannelHeader();
		try {
			chheader.setDescription(CommConst.ValidateString(CommConst.byteArrayToString(chSetting.ChDescription)));
			chheader.ChannelNumber = chSetting.Channels;
			chheader.Resolution = chSetting.Resolution;
			chheader.Unit = chSetting.UnitIndex;
			// Unit 0 means a custom unit text taken from the setting. Other units use the
			// predefined text.
			if (chheader.Unit == 0)
				chheader.setUnitText(CommConst.byteArrayToStringStopAt0(chSetting.CustomUnit));
			else 
				chheader.setUnitText(CommConst.getPreDefinedUnit(chheader.Unit));
			
			if (dev != null)
				chheader.DeviceID = Integer.valueOf(dev.getUUID());
			
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO, "CSComm/convertChannelSettingToChannelHeader Exception: " + e.getMessage());
		}
		return chheader;
	}
	
	/**
	 * Returns the file count (0..255), the non-positive send result, or -255 on exception.
	 */
	public int file_GetNumOfFile(Device dev) {
		int commandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
			
		try {
			command[0] = (byte)'S';
			command[1] = (byte)'F';
			command[2] = 1;
			
			int reply = sendCommand(dev, command, response);
			if (reply <= 0)
				return reply;
			
			return CommConst.byteToInt(response[0]);		// up to 255
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/file_GetNumOfFile Exception: " + e.getMessage());
		}
		return -255;
	}
	
	/**
	 * Command layout: 'S','F',2, then a 4-byte size at offset 3, a 20-byte name at offset 7, and a
	 * final zero byte: 3+4+20+1 = 28.
	 */
	public int file_Create(Device dev, int fileSize, String fileName) {
		int commandSize = 28;
		int pureCommandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			byte[] sizeBytes = CommConst.intToByteArray(fileSize);
			byte[] nameBytes = CommConst.stringToByteArray(fileName, 20);
			
			command[0] = (byte)'S';
			command[1] = (byte)'F';
			command[2] = 2;
			
			for (int i=0; i<sizeBytes.length; i++)
				command[pureCommandSize+i] = sizeBytes[i];
			for (int i=0; i<nameBytes.length; i++)
				command[pureCommandSize+4+i] = nameBytes[i];
			command[commandSize-1] = 0;
			
			int reply = sendCommand(dev, command, response);
			if (reply <= 0)
				return reply;
			
			return CommConst.byteToInt(response[0]);	// file index
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/file_Create Exception: " + e.getMessage());
		}
		return -255;
	}
	
	/**
	 * Command layout: 'S','F',3, then the 4-byte index at offset 3. The reply's first four bytes
	 * form the result.
	 */
	public int file_Open(Device dev, int fileIndex) {
		int commandSize = 7;
		int pureCommandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			byte[] indexBytes = CommConst.intToByteArray(fileIndex);
			
			command[0] = (byte)'S';
			command[1] = (byte)'F';
			command[2] = 3;
			for (int i=0; i<indexBytes.length; i++)
				command[pureCommandSize+i] = indexBytes[i];

			
			int reply = sendCommand(dev, command, response);
			if (reply <= 0)
				return reply;
			
			return CommConst.fourBytesToInt(response[0], response[1], response[2], response[3]);
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/file_Open Exception: " + e.getMessage());
		}
		return -255;
	}
	
	/**
	 * Returns the raw send result and does not read the response.
	 */
	public int file_Close(Device dev, int fileIndex) {
		int commandSize = 7;
		int pureCommandSize = 3;
		byte[] response = new byte[512];
		byte[] command = new byte[commandSize];
		
		try {
			byte[] indexBytes = CommConst.intToByteArray(fileIndex);
			
			command[0] = (byte)'S';
			command[1] = (byte)'F';
			command[2] = 4;
			for (int i=0; i<indexBytes.length; i++)
				command[pureCommandSize+i] = indexBytes[i];

			
			int reply = sendCommand(dev, command, response, 1000);  // response timeout of a second
			return reply;	
		} catch (Exception e) {
			logger.log(Level.INFO, "CSComm/file_Close Exception: " + e.getMessage());
		}
		return -255;
	}
}
