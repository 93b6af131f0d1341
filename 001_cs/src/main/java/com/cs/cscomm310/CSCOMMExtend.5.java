package com.cs.cscomm310;

import com.cs.cscomm.CSComm;
import com.cs.cscomm.CommConst;
import com.cs.cscomm.structs.CSCOMM_DS310_CHANNEL_SETTING;
import com.cs.cscomm.structs.CSCOMM_DS310_DISPLAY_SETTING;
import com.cs.cscomm.structs.CSCOMM_LOCATION_CHANNEL;
import com.cs.cscomm.structs.CSCOMM_LOGGER_FILE_INFO_DS310;
import com.cs.cscomm.structs.CSCOMM_LOGGER_RUNNING_INFO_DS310;
import com.cs.cscomm.structs.CSCOMM_LOGGER_STATUS;
import com.cs.database.NMeasurementRecordLine;
import com.cs.device.Device;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class CSCOMMExtend extends CSComm {
	static Logger logger = Logger.getLogger(CSCOMMExtend.class.getName());

	@Override
	public ArrayList<NMeasurementRecordLine> readLoggerSampleByTimePeriod(Device dev, Calendar startTime, Calendar endTime,
				  int devLoggerChannelCount, int startId, int oneTimeIds){
		try {
			boolean hasData = false;			
			CSCOMM_LOGGER_STATUS loggerStatus = new CSCOMM_LOGGER_STATUS();
            int status = this.getLoggerStatus(dev, loggerStatus);
            if(!loggerStatus.GET_LOGGER_STATUS_SUC){
            	return null;
            }
            // check the sd card inserted
            if(!loggerStatus.LOG_DISK_SD_IN){
            	return null;
            }
            
            // check logger status
            status = CommConstDS310.checkLoggerStatus(loggerStatus);
            
            long startTimeLong = CommConstDS310.RTCTimeToLong(CommConstDS310.CalendarToRTCTime(startTime));
            long endTimeLong = CommConstDS310.RTCTimeToLong(CommConstDS310.CalendarToRTCTime(endTime));
            long loggerFirstSampleTime = startTimeLong;
            int numOfSample = 0;
            byte[] fileName = null;
           
            int rate = 0;
            if(status == CommConstDS310.LOG_STATUS_RUN_CYCLE || status == CommConstDS310.LOG_STATUS_RUN){                        
                CSCOMM_LOGGER_RUNNING_INFO_DS310 loggerInfo = this.getLoggerRunningInfo(dev);
                loggerFirstSampleTime = loggerInfo.timeOfFirstSample;
                fileName = loggerInfo.fileName;
                numOfSample = loggerInfo.numOfSample;
                rate = loggerInfo.rate;
                this.requestAccessCode(dev);
                this.synchronizeRunningProtocolData(dev, dev.getLoggerAccessCode());
            } else {           
            	ArrayList<CSCOMM_LOGGER_FILE_INFO_DS310> fileList = this.getLoggerFileList(dev, 1, 0);                
                if(fileList != null && fileList.size() > 0){
                	loggerFirstSampleTime = fileList.get(0).timeFirstSample;
                    fileName = fileList.get(0).fileName;
                    numOfSample = fileList.get(0).numOfSample;
                    rate = fileList.get(0).sampleRate;
                }
            }
            
            if(rate <= 0){
            	return null;
            }
            // This is the time just past the last stored sample, in milliseconds. For example, 100
            // samples at rate 10 s give first + 1,000,000 ms. The int product numOfSample * rate
            // is formed before the long multiply, so very large counts can overflow.
            long currentEndTime = loggerFirstSampleTime + numOfSample * rate * 1000L;
            if(endTimeLong > currentEndTime){
            	// When the requested end lies beyond the stored data, the batch is trimmed to the
            	// samples from the start time up to the last stored sample. For example, 50,000 ms
            	// at rate 10 gives 5 IDs.
            	oneTimeIds = (int)((currentEndTime - startTimeLong)/1000/rate);
            	if(oneTimeIds <= 0){
            		return null;
            	}
            }
            
            ArrayList<NMeasurementRecordLine> resultMRecordLine = new ArrayList<NMeasurementRecordLine>();
            NMeasurementRecordLine mRecordLine = null;
            int recordID = startId; 			           
            int numOfLoss = 0;
            
            // if logger first sample time is greater than the start time, something has missed.
            if(startTimeLong < loggerFirstSampleTime){
            	// This counts the whole sample slots between the requested start and the first
            	// stored sample. Each slot is returned as a -9999.0 placeholder row so record IDs
            	// stay contiguous with startId.
            	numOfLoss = (int)((loggerFirstSampleTime - startTimeLong)/1000/rate);
            	if(numOfLoss <= 0){
            		numOfLoss = 0;
            	}
            	// Reading resumes at the first stored sample, because the logger has nothing
            	// earlier to seek to.
            	startTimeLong = loggerFirstSampleTime;
            	// When the gap covers the whole batch, only placeholder rows are returned and the
            	// device is never read.
            	if(numOfLoss >= oneTimeIds){                		
            		for(int i = 0; i < oneTimeIds; i++){
            			mRecordLine = new NMeasurementRecordLine();								
						mRecordLine.Values = new double[devLoggerChannelCount];
						mRecordLine.ID = recordID;
						for(int chno = 0; chno < devLoggerChannelCount; chno++)
						{										 								
							mRecordLine.Values[chno] = -9999.0;
						}												
						resultMRecordLine.add(mRecordLine);										
						recordID++;
            		}
            		return resultMRecordLine;
            	} else {
            		for(int i = 0; i < numOfLoss; i++){
						mRecordLine = new NMeasurementRecordLine();								
						mRecordLine.Values = new double[devLoggerChannelCount];
						mRecordLine.ID = recordID;
						for(int chno = 0; chno < devLoggerChannelCount; chno++)
						{										 								
							mRecordLine.Values[chno] = -9999.0;
						}    										
						resultMRecordLine.add(mRecordLine);										
						recordID++;
					}
            		// The placeholder rows already used part of the batch, so only the rest is
            		// read from the device.
            		oneTimeIds = oneTimeIds - numOfLoss;
            	}            	
            }
            
            // read all data
            int oneSampleSize = devLoggerChannelCount * 8 + 4;
            if(oneSampleSize <= 0){
            	return null;
            }
            int totalNumOfSample = oneTimeIds;
            if(CommConstDS310.DS300_DEVICE_ID == dev.getIdentification()){
            	// This writes a static field shared by every instance, so the chunk size follows
            	// whichever device was read most recently.
            	CommConstDS310.LOGGER_READ_ONETIME_SIZE = 1024;
            }else {
            	if(CommConstDS310.LOG_STOP_TASK_ID == CommConstDS310.LOG_STOP_TASK_ID_ETHERNET){
                	CommConstDS310.LOGGER_READ_ONETIME_SIZE = 2048;
                } else {
                	CommConstDS310.LOGGER_READ_ONETIME_SIZE = 1024 * 32;
                }
            }
            
            int oneTimeRecSize = CommConstDS310.LOGGER_READ_ONETIME_SIZE;
            // This is the number of whole samples that fit in one read. For example, 1024 / 36 =
            // 28. A channel count whose sample does not fit in one chunk ends the call with null.
            int oneTimeRecSample = oneTimeRecSize/oneSampleSize; 
            if(oneTimeRecSample <= 0){
            	return null;
            }
            if(oneTimeRecSample > totalNumOfSample){
            	oneTimeRecSample = totalNumOfSample;
            }
            
            int reply = -1;
            int leftIds = 0;
            // This is the ceiling of total / per-read. For example, 100 samples at 28 per read
            // need 4 reads, and the last read carries 16.
            int recTimes = totalNumOfSample/oneTimeRecSample;
            if(totalNumOfSample % oneTimeRecSample > 0){
            	recTimes++;
            }
            
            this.requestAccessCode(dev);
            // Any open read session is finished before the file is opened, so the read position
            // starts fresh from the seek below.
            int reValue = readLoggerFinish(dev);
            reValue = this.readLoggerOpenFile(dev, CommConst.byteArrayToString(fileName), 0);
            // The read time is set once, and each later readLoggerSample call continues from where
            // the previous one stopped. One retry after 500 ms is made before giving up.
            reply = this.setLoggerReadingTime(dev, startTimeLong);                                                     
            if(reply < 0){
            	Thread.sleep(500);
            	reply = this.setLoggerReadingTime(dev, startTimeLong);
            	if(reply < 0){   
            		System.out.println("readLoggerSampleByTimePeriod setLoggerReadingTime reply=" + reply);
            		return null;
            	}
            }
            
            // read logger package one by one
            oneTimeRecSize = oneTimeRecSample * oneSampleSize;
            for(int k = 1; k <= recTimes; k++){
            	if(k*oneTimeRecSample > totalNumOfSample){
                	// On the last pass only the remaining samples are requested, so the final read
                	// is smaller than the others.
                	oneTimeRecSample = totalNumOfSample - (k - 1) * oneTimeRecSample;
                	oneTimeRecSize = oneTimeRecSample * oneSampleSize;
                }
				
				if(reply >= 0){
					ByteBuffer reBuf = ByteBuffer.allocate(oneTimeRecSize);
					this.readLoggerSample(dev, reBuf, oneTimeRecSize);
					// reBuf is allocated just above and is never null here, so a failed read still
					// parses the buffer, and all its values come back as 0.0.
					if(reBuf != null){ 																				
						for(int i = 0; i < oneTimeRecSample; i++){
							mRecordLine = new NMeasurementRecordLine();								
							mRecordLine.Values = new double[devLoggerChannelCount];
							mRecordLine.ID = recordID;
							// Each sample record is a 4-byte leading int, skipped here, followed
							// by one 8-byte double per channel, which matches oneSampleSize =
							// channels * 8 + 4.
							reBuf.getInt();
							for(int chno = 0; chno < devLoggerChannelCount; chno++)
							{										 								
								mRecordLine.Values[chno] = reBuf.getDouble();
							}												
							resultMRecordLine.add(mRecordLine);										
							recordID++;
						}
						hasData = true;
					}														
				}
				
				if(!hasData){
					// no data is got
					leftIds = oneTimeRecSample - numOfLoss;					
					for(int i = 0; i < leftIds; i++){
						mRecordLine = new NMeasurementRecordLine();								
						mRecordLine.Values = new double[devLoggerChannelCount];
						mRecordLine.ID = recordID;
						for(int chno = 0; chno < devLoggerChannelCount; chno++)
						{										 								
							mRecordLine.Values[chno] = -9999.0;
						}												
						resultMRecordLine.add(mRecordLine);										
						recordID++;
					}
				}	
				numOfLoss = 0;
            }
           
			// This closes the file read session that readLoggerOpenFile opened.
			this.readLoggerFinish(dev);            
			
			return resultMRecordLine;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * This reads recSize bytes from the open logger file into reBuf, trying the send at most
	 * twice. On success reBuf is rewound to position 0 so the caller can parse it from the start.
	 * The return value is the send reply, or -255 on a setup or exception failure.
	 */
	private int readLoggerSample(Device dev, ByteBuffer reBuf, int recSize){
        try {
        	this.requestAccessCode(dev);
        	byte[] comm = getCommandsUtil()
				.commandLoggerReadFile(
						CommConst.intToByteArray(recSize), CommConst.shortToByteArray(dev.getLoggerAccessCode()));
			
        	int needReceivedDataSizeInt = recSize;
        	CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
    		if (!this.calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
    			return -255;
    		}
    					
    		byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
    		int reply = -255;
    		for(int i = 0; i < 2; i++){
    			reply = this.sendCommand(dev, comm, response, obj);
    	        if(reply > 0){
    	        	reBuf.rewind();
    				// Only the first recSize bytes of the response are copied. The response array
    				// can be larger because calculateTotalNeedReceiveBytes sizes it.
    				reBuf.put(response, 0, recSize);
    				reBuf.rewind();
    	        	return reply;
    	        }
    	        logger.error("ReadLoggerSample fail ! reply[" + i + "]=" + reply);
    		}        	        	        	
        	
    		return reply;
        } catch (Exception e) {
                e.printStackTrace();
                return -255;
        }
	}
	
	@Override
	public int setLoggerReadingTime(Device dev, long timeLong) {
        try {
            this.requestAccessCode(dev);

            byte[] byteArray = new byte[8];
            ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
            // The time is sent as an 8-byte little-endian long.
            byteBuf.order(ByteOrder.LITTLE_ENDIAN);
            byteBuf.putLong(timeLong);

            byte[] byteTime = byteArray;
    			
    		byte[] comm = getCommandsUtil()
				.commandLoggerSetReadingTime(
						byteTime,
                        CommConst.shortToByteArray(dev.getLoggerAccessCode()));
			
    		int needReceivedDataSizeInt = 4;
        	CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
    		if (!this.calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
    			return -255;
    		}
    					
    		byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
    		int reply = this.sendCommand(dev, comm, response, obj);
        	
        	if(reply < 0){
        		System.out.println("Set logger reading time fail!");
        	}
        	return reply;
        } catch (Exception e) {
                e.printStackTrace();
                return -255;
        }
    }
	
	/**
	 * After reading finishes, the file is deleted. While the logger reports busy, the delete is
	 * retried at 100 ms intervals. Each retry calls this method again, which can loop up to 200
	 * times itself, so the total retries are nested.
	 */
	@Override
	public int deleteLoggerCSDFile(Device dev, byte[] fileName){
        int reply = -255;
        try {
                System.out.println("deleteLoggerCSDFile loggerAccessCode=" + this.requestAccessCode(dev));
                this.readLoggerFinish(dev);
                byte[] comm = getCommandsUtil()
				.commandLoggerDeleteFile(
						fileName, CommConst.shortToByteArray(dev.getLoggerAccessCode()));
							
    			int needReceivedDataSizeInt = 4;
            	CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
        		if (!this.calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
        			return -255;
        		}
        					
        		byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
        		reply = this.sendCommand(dev, comm, response, obj);
                	
                if(checkIfBusy(reply)){
                		Thread.sleep(100);
                		for(int j = 0; j < 200; j++){
                			reply = this.deleteLoggerCSDFile(dev, fileName);
                			if(!checkIfBusy(reply)){
                				break;
                			}
                			Thread.sleep(100);
                		}
                }                 
                System.out.println("deleteLoggerCSDFile reply=" + reply);
                
                return reply;
        } catch (Exception e) {
                e.printStackTrace();
                return -255;
        }		 
	}
	
	 private boolean checkIfBusy(int replyValue){
         int reply = replyValue;
         // This is the reply value that the device returns while it is busy.
         int loggerIsBusy = -100663321;
         if(reply == loggerIsBusy){
                 return true;
         }
         return false;
 }

@Override
public CSCOMM_LOGGER_RUNNING_INFO_DS310 getLoggerRunningInfo(Device dev) {
    int reply = -255;
    try {
    	byte[] comm = getCommandsUtil().commandLoggerGetRunningInfo();
    	
    	// The running-info reply carries 40 bytes of data, which parseByteArray decodes.
    	int needReceivedDataSizeInt = 40;
    	CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
		if (!this.calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
			return null;
		}
					
		byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
        reply = this.sendCommand(dev, comm, response, obj);
        if (reply <= 0) {
            return null;               
        }
        
        CSCOMM_LOGGER_RUNNING_INFO_DS310 structValue = new CSCOMM_LOGGER_RUNNING_INFO_DS310();
        
        if(!structValue.parseByteArray(response)){
           	return null;
       	}
        
        return structValue;
        
    } catch (Exception e) {
    	 e.printStackTrace();
         return null;
    }
   
}

	// CSCOMM_DS310_CHANNEL_SETTING	
	public void setStructChannel(Device dev, int channelNumber, CSCOMM_DS310_CHANNEL_SETTING set){
		try {
			byte[] comm = null;
	    	
	    	comm = getCommandsUtil().commandSetMeasurementChannelSetting(channelNumber, set);
	    	
	    	int needReceivedDataSizeInt = 4;
	    	CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if (!this.calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
				return;
			}
					
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
	        this.sendCommand(dev, comm, response, obj); 
		} catch (Exception e) {
            e.printStackTrace();
		} catch (Throwable e) {
			return;
		}			
	}

	public ArrayList<CSCOMM_DS310_CHANNEL_SETTING> getStructChannel(Device dev, int startChannelNumber, int totalChannelNum){
		try {
			 ArrayList<CSCOMM_DS310_CHANNEL_SETTING> ds310List = new ArrayList<CSCOMM_DS310_CHANNEL_SETTING>();
			 // channelCount is fixed at 254, so the checks below never trigger. It caps how many
			 // parsed settings are collected.
			 int channelCount = 254;
			 byte[] comm = null;
			 if(channelCount < 0){
             	return null;
             }
             if(channelCount == 0){
             	return ds310List;
             }
             if(channelCount > 254){
             	channelCount = 254;
             }    
             // For these device IDs, the start channel is forced to 33 whatever the caller passed.
             if(CommConstDS310.DP500_DEVICE_ID == dev.getIdentification() || CommConstDS310.DP520_DEVICE_ID == dev.getIdentification()){
                 startChannelNumber = 33;
             }
             
             
             // This is the number of channel settings requested per command, reduced to 5 for the
             // Ethernet stop task. If totalChannelNum is 0 or less, the division below throws, and
             // the method returns null.
             int oneTimeCount = 10;
             if(CommConstDS310.LOG_STOP_TASK_ID == CommConstDS310.LOG_STOP_TASK_ID_ETHERNET){
              	oneTimeCount = 5;
             }
             if(totalChannelNum < oneTimeCount){
             	oneTimeCount = totalChannelNum;
             }
                          
             int sendTimes = totalChannelNum/oneTimeCount;
             
             if(totalChannelNum % oneTimeCount > 0){
             	sendTimes++;
             }
		    
    		int receivedChannelCount = 0;
    		CSCommDataAnalysisObj obj = null;
         	for(int k = 1; k <= sendTimes; k++){
          	boolean isFull = false;
          	if(k*oneTimeCount > totalChannelNum){
          		oneTimeCount = totalChannelNum - (k - 1) * oneTimeCount;
          	}
          	comm = getCommandsUtil().commandGetMeasurementChannelSetting(startChannelNumber, oneTimeCount);           	
          	
          	startChannelNumber += oneTimeCount;
          	
          	obj = new CSCommDataAnalysisObj();
          	// Each channel setting is a 204-byte record. A batch whose size cannot be computed is
          	// skipped, but startChannelNumber has already advanced past it.
          	if(!this.calculateTotalNeedReceiveBytes(oneTimeCount * 204, obj)){
    				continue;
    			}
    				
    			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
    			int reply = this.sendCommand(dev, comm, response, obj); 
    			if(reply > 0){
    				byte[] singleChannelPacket = null;
    				int oneChannelLen = 204;
    				int copyLen = 0;
    				int needReceivedDataSizeInt = obj.getNeedReceivedDataSizeInt();
    				// The response is split into 204-byte records. A record that fails to parse is
    				// dropped and does not count toward channelCount.
    				for(int i = 0; i < needReceivedDataSizeInt; i = i + oneChannelLen){
    					copyLen = i + oneChannelLen;
    					singleChannelPacket = Arrays.copyOfRange(response, i, copyLen);
    					CSCOMM_DS310_CHANNEL_SETTING structValue = new CSCOMM_DS310_CHANNEL_SETTING();
    					if(structValue.parseByteArray(singleChannelPacket)){
    						ds310List.add(structValue);
    						receivedChannelCount++;
    						if(channelCount == receivedChannelCount){
    							isFull = true;
    							break;
    						}
    					}
    				}
    			}
    			if(isFull){
    				break;
    			}
         }	
         return ds310List;
		} catch (Exception e) {
            e.printStackTrace();
            return null;
		}
	}

	/**
	 * This matches getStructChannel except that it uses the Transf form of the get command.
	 */
	public ArrayList<CSCOMM_DS310_CHANNEL_SETTING> getStructChannelTransf(Device dev, int startChannelNumber, int totalChannelNum){
		try {
			 ArrayList<CSCOMM_DS310_CHANNEL_SETTING> ds310List = new ArrayList<CSCOMM_DS310_CHANNEL_SETTING>();
			 int channelCount = 254;
			 byte[] comm = null;
			 if(channelCount < 0){
             	return null;
             }
             if(channelCount == 0){
             	return ds310List;
             }
             if(channelCount > 254){
             	channelCount = 254;
             }    
             if(CommConstDS310.DP500_DEVICE_ID == dev.getIdentification() || CommConstDS310.DP520_DEVICE_ID == dev.getIdentification()){
                 startChannelNumber = 33;
             }
             
             
             int oneTimeCount = 10;
             if(CommConstDS310.LOG_STOP_TASK_ID == CommConstDS310.LOG_STOP_TASK_ID_ETHERNET){
              	oneTimeCount = 5;
             }
             if(totalChannelNum < oneTimeCount){
             	oneTimeCount = totalChannelNum;
             }
                          
             int sendTimes = totalChannelNum/oneTimeCount;
             
             if(totalChannelNum % oneTimeCount > 0){
             	sendTimes++;
             }
		    
    		int receivedChannelCount = 0;
    		CSCommDataAnalysisObj obj = null;
         	for(int k = 1; k <= sendTimes; k++){
          	boolean isFull = false;
          	if(k*oneTimeCount > totalChannelNum){
          		oneTimeCount = totalChannelNum - (k - 1) * oneTimeCount;
          	}
          	comm = getCommandsUtil().commandGetMeasurementChannelSettingTransf(startChannelNumber, oneTimeCount);           	
          	
          	startChannelNumber += oneTimeCount;
          	
          	obj = new CSCommDataAnalysisObj();
          	if(!this.calculateTotalNeedReceiveBytes(oneTimeCount * 204, obj)){
    				continue;
    			}
    				
    			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
    			int reply = this.sendCommand(dev, comm, response, obj); 
    			if(reply > 0){
    				byte[] singleChannelPacket = null;
    				int oneChannelLen = 204;
    				int copyLen = 0;
    				int needReceivedDataSizeInt = obj.getNeedReceivedDataSizeInt();
    				for(int i = 0; i < needReceivedDataSizeInt; i = i + oneChannelLen){
    					copyLen = i + oneChannelLen;
    					singleChannelPacket = Arrays.copyOfRange(response, i, copyLen);
    					CSCOMM_DS310_CHANNEL_SETTING structValue = new CSCOMM_DS310_CHANNEL_SETTING();
    					if(structValue.parseByteArray(singleChannelPacket)){
    						ds310List.add(structValue);
    						receivedChannelCount++;
    						if(channelCount == receivedChannelCount){
    							isFull = true;
    							break;
    						}
    					}
    				}
    			}
    			if(isFull){
    				break;
    			}
         }	
         return ds310List;
		} catch (Exception e) {
            e.printStackTrace();
            return null;
		}
	}

	public void setDisplaySetting(Device dev, int startPage, int pageCount, ArrayList<CSCOMM_DS310_DISPLAY_SETTING> sets){
    	try {
			byte[] comm = null;
	    	
	    	comm = getCommandsUtil().commandSetDisplaySetting(startPage, pageCount, sets); 	   		    	
	    	int needReceivedDataSizeInt = 4;
	    	CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
    		if (!this.calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
    			return;
    		}
    					
    		byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
            this.sendCommand(dev, comm, response, obj); 
		} catch (Exception e) {
            e.printStackTrace();			
		} catch (Throwable e) {
			return;
		}
    		
    }
    
    /**
     * This returns the first response byte as an int on success. Otherwise it returns the send
     * reply when that is 0 or less, or -255 on failure.
     */
    public int setLocations(Device dev, List<CSCOMM_LOCATION_CHANNEL> sets){
    	try {
			byte[] comm = null;
	    	
	    	comm = getCommandsUtil().commandSetLocationChannels(sets);
	    	
	    	int needReceivedDataSizeInt = 4;
	    	CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
    		if (!this.calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
    			return -255;
    		}
    					
    		byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
    		int reply = this.sendCommand(dev, comm, response, obj); 
    		if(reply <= 0){
        		return reply;
        	}
        		return CommConst.byteToInt(response[0]);
		} catch (Exception e) {
            e.printStackTrace();
            return -255;
		}
    }

	
}
