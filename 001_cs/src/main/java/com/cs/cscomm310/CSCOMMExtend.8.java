package com.cs.cscomm310;

import com.cs.cscomm.CSComm;
import com.cs.cscomm.CommConst;
import com.cs.cscomm.structs.CSCOMM_IMG_FILE_INFO;
import com.cs.cscomm310.command.Commands;
import com.cs.device.Device;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class CSCOMMExtend extends CSComm{
	static Logger logger = Logger.getLogger(CSCOMMExtend.class.getName());
	private Commands commandsUtil = new Commands();
	/**
	 * Each getter or setter follows the same pattern. It sizes the buffer from a 4-byte payload,
	 * sends the command, and on a positive reply returns the first response byte as an int.
	 * Otherwise it returns the reply as is. A sizing failure or an exception gives -255.
	 */
	public int getMaxChannelCount(Device dev) {
		try{
			int needReceivedDataSizeInt = 4;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			// When the expected size cannot be computed, nothing is sent.
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandGetMaxChannelCount(),response,obj);
			if(reply>0)return CommConst.byteToInt(response[0]);
			return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;
		}	
	}
	public int getDeviceAppID(Device dev) {
		try{
			int needReceivedDataSizeInt = 4;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandGetDeviceAppID(),response,obj);
			if(reply>0)return CommConst.byteToInt(response[0]);
			return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;
		}	
	}
	public int getStartPICID(Device dev) {
		try{
			int needReceivedDataSizeInt = 4;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandGetStartPICID(),response,obj);
			if(reply>0)return CommConst.byteToInt(response[0]);
			return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;
		}	
	}
	public int getSensorVersion(Device dev){
		try{
			int needReceivedDataSizeInt = 4;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandGetSersorVersion(),response,obj);
			if(reply>0)return CommConst.byteToInt(response[0]);
			return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;
		}	
	}
	public int getDeviceControl(Device dev) {
		try{
			int needReceivedDataSizeInt = 4;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandGetDeviceControl(),response,obj);
			if(reply>0)return CommConst.byteToInt(response[0]);
			return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;
		}
	}
	public int setDeviceControl(Device dev,byte control) {
		try{
			int needReceivedDataSizeInt = 4;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandSetDeviceControl(control),response,obj);
			if(reply>0)return CommConst.byteToInt(response[0]);
			return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;
		}
	}
	public int getDeviceOptionBoardId(Device dev, int terminalID) {
		try{
			int needReceivedDataSizeInt = 4;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandGetOptionBoardId(terminalID),response,obj);
			if(reply>0) {
				// Only the first two response bytes hold the board id. A negative short passes
				// through as a negative int, which cannot be told apart from an error code.
				byte[] singlePacket = new byte[2];
				singlePacket = Arrays.copyOfRange(response, 0, 2);
				short boardID=CommConst.byteArrayToShort(singlePacket);
				return boardID;
				}
			else return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;
		}	
	}	
	public int setChannelCount(Device dev,int num) {
		try{
			int needReceivedDataSizeInt = 4;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandSetChannelCount( num),response,obj);
			if(reply>0)return CommConst.byteToInt(response[0]);
			return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;
		}	
	}
	public int getDisplayPagesCount(Device dev) {
		try{
			int needReceivedDataSizeInt = 4;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandGetDisplayPagesCount(),response,obj);
			if(reply>0)return CommConst.byteToInt(response[0]);
			return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;
		}	
	}
	public int getLocationChannelCount(Device dev) {
		try{
			int needReceivedDataSizeInt = 4;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandGetLocationChannelCount(),response,obj);
			if(reply>0)return CommConst.byteToInt(response[0]);
			return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;
		}	
	}
	public int setDisplayPagesCount(Device dev,int num) {
		try{
			int needReceivedDataSizeInt = 4;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandSetDisplayPagesCount( num),response,obj);
			if(reply>0)return CommConst.byteToInt(response[0]);
			return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;
		}	
	}
	// Writes the config file in chunks of at most maxSize bytes.
	public int setConfigFile(Device dev, byte[] data) {
		// Writes are split into chunks of at most 225 bytes, each sent with its offset.
		int maxSize = 225;
		int offset = 0;
		int size = data.length;
		byte[] tmp = null;
		// Only chunks strictly larger than maxSize enter the loop. With 500 bytes this sends 225
		// at offset 0, then 225 at offset 225, and the tail below sends 50 at offset 450.
		while((size > maxSize))
		{			
			tmp = new byte[maxSize];
			System.arraycopy(data, offset, tmp, 0, maxSize);
			System.out.println("offset = "+offset+"  size = "+maxSize);
			int reply =setConfigFile (dev,maxSize,offset,tmp);
			System.out.println(reply);
			// Any negative chunk reply aborts the upload with -255. Chunks already written are
			// left on the device.
			if(reply < 0)
				return -255;
			size -= maxSize;
			offset += maxSize;
		}		
		// An empty array sends nothing and returns 0. An exact multiple of maxSize leaves no tail.
		if(size != 0)
		{
			tmp = new byte[size];			
			System.arraycopy(data, offset, tmp, 0, size);
			System.out.println("offset = "+offset+"  size = "+size);
			int reply =setConfigFile (dev,size,offset,tmp);
			if(reply < 0)
				return -255;
		}
		return 0;
	}
	public int setConfigFile(Device dev,int size,int offset,byte[] data) {
		try{
			int needReceivedDataSizeInt = 4;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandSetConfigFile(size,offset,data),response,obj);
			if(reply>0)return CommConst.byteToInt(response[0]);
			return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;
		}
	}
	public int getConfigFileSize(Device dev) {
		try{
			int needReceivedDataSizeInt = 4;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandGetConfigFileSize(),response,obj);
			if(reply>0)return CommConst.byteArrayToInt(response);
			// Unlike the other getters, every non-positive reply is folded into -255. The first
			// bytes of the response are read as an int.
			return -255;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;
		}
	}
	// Reads the config file in chunks of at most maxSize bytes.
	public byte[] getConfigFile(Device dev, int size){		
		// A negative size throws NegativeArraySizeException here, because this method has no
		// catch.
		byte[] array = new byte[size];
		int offset = 0;
		int maxSize = 225;
		// Mirrors the write split. For size 500 this reads 225, 225, then 50. A size of 0 returns
		// an empty array without contacting the device.
		while((size-offset) > maxSize)
		{			
			byte[] tmp = new byte[maxSize];
			tmp = getConfigFile (dev,maxSize,offset);	
			System.out.println("offset = "+offset+"  size = "+maxSize);
			// A failure on any chunk discards everything read so far.
			if(tmp == null)
				return null;	
			// Only the first maxSize bytes are copied, since the response buffer can be larger
			// than the requested chunk.
			System.arraycopy(tmp, 0, array, offset, maxSize);
			offset += maxSize;		
		}	
		if(offset != size)
		{
			byte[] tmp = new byte[size-offset];
			tmp = getConfigFile (dev,size-offset,offset);
			if(tmp == null)
				return null;
			System.arraycopy(tmp, 0, array, offset, size-offset);		
			// The offset is advanced before the print, so the printed size is always 0.
			offset +=size-offset;	
			System.out.println("offset = "+offset+"  size = "+(size-offset));
		}
		return array;
	}
	public byte[] getConfigFile(Device dev,int size,int offset) {
		try{
			// The expected payload equals the requested chunk size, not the 4-byte status used by
			// the setters.
			int needReceivedDataSizeInt = size;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return null;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandGetConfigFile(size,offset),response,obj);
			// The whole buffer is returned, which may extend past the requested size.
			if(reply>0)return response;
			System.out.println(reply);
			return null;		
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	public int actRestart(Device dev) {
		try{
			int needReceivedDataSizeInt = 4;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandRestartDevice(),response,obj);
			if(reply>0)return CommConst.byteToInt(response[0]);
			return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;		}
	}
	public int actSaveConfigure(Device dev) {
		try{
			int needReceivedDataSizeInt = 4;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandACTSaveConfigure(),response,obj);
			if(reply>0)return CommConst.byteToInt(response[0]);
			return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;	
			}	
	}
	@Override
	public int getIMGFileCount(Device dev) {
		try{
			int needReceivedDataSizeInt = 4;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandGetIMGFileCount(),response,obj);
			if(reply>0) {
				// The first four response bytes are decoded as one int count.
				byte[] countArray=new byte[4];
				countArray[0]=response[0];
				countArray[1]=response[1];
				countArray[2]=response[2];
				countArray[3]=response[3];
				int count=CommConst.byteArrayToInt(countArray);
				return count;
			}			
				return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;
		}	
	}
	@Override
	public List<CSCOMM_IMG_FILE_INFO> getIMGFileINFO(Device dev, int file_indx, int file_no) {
		List<CSCOMM_IMG_FILE_INFO> imgFileInfoList=null;		
		try{
			// each file info record is 59 bytes
			int needReceivedDataSizeInt = 59*file_no;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return null;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandGetIMGFileInfo(file_indx,file_no),response,obj);
			if(reply>0) {
				imgFileInfoList=new ArrayList<CSCOMM_IMG_FILE_INFO>();
				int oneLen=59;
				int j=0;
				// Slicing stops at the requested record count, not at the reply length. Records
				// that fail to parse are skipped, so the list can hold fewer than file_no entries.
				for(int i=0;i<needReceivedDataSizeInt;) {
					j=i+oneLen;
					byte[] singlePacket = Arrays.copyOfRange(response, i, j); 
					CSCOMM_IMG_FILE_INFO structValue=new CSCOMM_IMG_FILE_INFO();
					if(structValue.parseByteArray(singlePacket))
						imgFileInfoList.add(structValue);
					i+=oneLen;
				}
				return imgFileInfoList;
				}			
				return null;		
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}	
	}
	@Override
	public byte[] readIMGFile(Device dev, int offsize, int fileSize,byte[] fileName) {
		try{
			// The whole file is read in one request, so the buffer must hold fileSize bytes plus
			// whatever calculateTotalNeedReceiveBytes adds.
			int needReceivedDataSizeInt = fileSize;		
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return null;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandReadIMGFile(offsize,fileSize,fileName),response,obj);
			if(reply>0) {
				return response;
				}			
				return null;		
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}	
	}
	@Override
	public Commands getCommandsUtil() {
		return commandsUtil;
	}
	/**
	 * Replacing this changes the command builder used by every request in this class.
	 */
	public void setCommandsUtil(Commands commandsUtil) {
		this.commandsUtil = commandsUtil;
	}
	@Override
	public short requestAccessCode(Device dev) {
		try{
			// A non-negative check result means the stored code is still accepted, so it is reused
			// and no new code is requested.
			if(this.checkAccessCode(dev)>=0) {
				return dev.getLoggerAccessCode();
			}
			int needReceivedDataSizeInt = 4;			
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandLoggerRequestAccessCode(),response,obj);
			// A reply of zero also stores a code here, unlike the data getters, which treat only
			// positive replies as success. The first two response bytes make up the short code.
			if(reply>=0) {
				dev.setLoggerAccessCode(CommConst.bytesToShort(response[0],response[1]));
				logger.info("Access code "+CommConst.bytesToShort(response[0],response[1]));
			}
			// When the request fails, the previously stored code is returned unchanged.
			return dev.getLoggerAccessCode();		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;		}
	}
	/**
	 * Returns -1 when the check is skipped, -255 on a sizing failure or an exception, and
	 * otherwise the raw reply.
	 */
	private int checkAccessCode(Device dev) {	
		int reply = -1;
		try{			
			// With no software version known, -1 is returned, and requestAccessCode then asks for
			// a new code.
			if(dev.getSoftwareVersion()==null)
				return reply;			
			// The S331, S551 and S551_P6 ids are always checked. Other devices are skipped when
			// their version string sorts at or below "1.51". The comparison is by string, not by
			// number, so "1.6" sorts above "1.51", and "10.0" sorts below it.
			if(dev.getIdentification()!=CommConstDS310.S331_DEVICE_ID && dev.getIdentification()!=CommConstDS310.S551_DEVICE_ID && dev.getIdentification()!=CommConstDS310.S551_P6_DEVICE_ID)
			{
				String firmwareVersion = "1.51";
				if(firmwareVersion.compareTo(dev.getSoftwareVersion().trim())>=0)
					return reply;
			}
			int needReceivedDataSizeInt = 4;			
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			byte[] accessCodeByte = CommConst.shortToByteArray(dev.getLoggerAccessCode());			 						
			reply = sendCommand(dev, getCommandsUtil().commandLoggerCheckAccessCode(accessCodeByte), response, obj);
			return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;		}
		
	}

	@Override
	public int saveAccessRight(Device dev) {		
		try{			
			int needReceivedDataSizeInt = 4;			
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];	
			System.out.println("saveAccessRight dev.getLoggerAccessCode()="+dev.getLoggerAccessCode());
			int reply = sendCommand(dev, getCommandsUtil().commandLoggerSaveAccessRight(CommConst.shortToByteArray(dev.getLoggerAccessCode())),response,obj);
			System.out.println("saveAccessRight reply="+reply);
			if(reply>=0) {
				System.out.println("saveAccessRight suc access code is "+dev.getLoggerAccessCode());
				return reply;
			}
			else if(checkIfBusy(reply))
			{
				Thread.sleep(100);
				// Each retry first requests the access code again and then calls saveAccessRight
				// recursively, so one busy reply can nest up to 200 retries per level. The loop
				// stops at the first reply that is not busy.
				for(int j=0;j<200;j++) {
					requestAccessCode(dev);
					reply=saveAccessRight(dev);
					if(!checkIfBusy(reply))break;
					Thread.sleep(100);
				}
			}
			System.out.println("saveAccessRight fail access code is "+dev.getLoggerAccessCode());
			return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;		}	
		}
	@Override
	public int releaseAccessRight(Device dev) {		
		try{			
			int needReceivedDataSizeInt = 4;			
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt,obj))return -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];		
			int reply = sendCommand(dev, getCommandsUtil().commandLoggerReleaseAccessRight(CommConst.shortToByteArray(dev.getLoggerAccessCode())),response,obj);
			if(reply>=0) {
				// A code of zero marks the device as holding no access right.
				short resetAccessCode=0;
				dev.setLoggerAccessCode(resetAccessCode);
				return reply;
			}
			else if(checkIfBusy(reply))
			{
				Thread.sleep(100);
				// Retries recurse into releaseAccessRight, and each nested call can start its own
				// retry loop when it is busy. The access code is cleared only when a reply is
				// non-negative.
				for(int j=0;j<200;j++) {
					reply=releaseAccessRight(dev);
					if(!checkIfBusy(reply))break;
					Thread.sleep(100);
				}
			}
			return reply;		
		} catch (Exception e) {
			e.printStackTrace();
			return -255;		}	
		}
}
