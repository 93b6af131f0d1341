package com.cs.cscomm310;

import com.cs.cscomm.CSComm;
import com.cs.cscomm.CommConst;
import com.cs.cscomm.structs.CSCOMM_DEVICE_ID;
import com.cs.cscomm.structs.CSCOMM_DS310_CHANNEL_SETTING;
import com.cs.cscomm.structs.CSCOMM_MEASUREMENT_VALUE;
import com.cs.cscomm.structs.CSCOMM_S418_LOG_POSITION;
import com.cs.cscomm.structs.CSCOMM_S418_LOG_VALUE;
import com.cs.device.Device;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Device-protocol operations added on top of CSComm. Each call sizes a receive buffer with
 * calculateTotalNeedReceiveBytes, sends one command through sendCommand and decodes the payload
 * from the start of the response. Int methods return -255 when sizing fails or an exception is
 * caught.
 */
public abstract class CSCOMMExtend extends CSComm {

	static Logger logger=Logger.getLogger(CSCOMMExtend.class.getName());  
	@Override
	public String getSingleChannelUnitText(Device dev, int channelNumber) {
		try 
		{
			int oneTimeCount=1;
			
			byte[] comm = getCommandsUtil().commandGetMeasurementChannelSetting(channelNumber, oneTimeCount);

			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			// Exactly one 204-byte channel setting is requested, so the receive size is 204.
			if(!calculateTotalNeedReceiveBytes(oneTimeCount*204, obj))
				return null;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

			int reply=sendCommand(dev, comm, response, obj);
			if(reply<=0)
				return null;
			
			// Only the first 204 bytes hold the setting. Anything after them in the buffer is not
			// part of the struct.
			byte[] singleChannelPacket=Arrays.copyOfRange(response, 0, 204);
			CSCOMM_DS310_CHANNEL_SETTING structValue=new CSCOMM_DS310_CHANNEL_SETTING();
			if(!structValue.parseByteArray(singleChannelPacket))
				return null;
			
			// unit index 0 means a user-defined unit given as ASCII text
			if(CommConst.byteToInt(structValue.UnitIndex)==0)
				return byteArrayToUTFStringStopAt0(structValue.UnitInASCII);
			else
			{
				//预定义单位
				return getPreDefinedUnit(CommConst.byteToInt(structValue.UnitIndex));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	public int synchronizeRunningProtocolData(Device dev, short accessCode) {
		try 
		{
			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				return     -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			
			System.out.println("synchronizeRunningProtocolData/accessCode="+accessCode);

			int reply = sendCommand(dev, getCommandsUtil().commandLoggerSynchronizeRunningFile(CommConst.shortToByteArray(accessCode)), response, obj);
			// A reply of 0 counts as success here. The S418 readers below require a reply greater
			// than 0.
			if(reply>=0)
			{
				System.out.println(" synchronizeRunningProtocolData suc  ");
			}
			else
			{
				System.out.println("synchronizeRunningProtocolData fail ");
			}
			return reply;
		} catch (Exception e) {
			e.printStackTrace();
			return     -255;
		}
	}
	
	/**
	 * Drops channels with measure type NA that stand for external analogue inputs. These are
	 * either a direct external-analogue slave, or a bus sensor whose SubDeviceID minus 32768 minus
	 * its address gives the external-analogue device type. All other entries are kept in their
	 * original order.
	 */
	private ArrayList<CSCOMM_DS310_CHANNEL_SETTING> filterNAMeasureType(ArrayList<CSCOMM_DS310_CHANNEL_SETTING> values)
	{
		ArrayList<CSCOMM_DS310_CHANNEL_SETTING> list=new ArrayList<CSCOMM_DS310_CHANNEL_SETTING>();
		for(CSCOMM_DS310_CHANNEL_SETTING value:values)
		{
			if(value.SlaverType==CSCOMM_DS310_CHANNEL_SETTING.MEA_SLAVE_TYPE_EXTERANL_ANA && value.MeasureType==CSCOMM_DS310_CHANNEL_SETTING.MEASURE_TYPE_NA)
				continue;
			if( value.SlaverType==CSCOMM_DS310_CHANNEL_SETTING.MEA_SLAVE_TYPE_BUS_SENSOR && value.MeasureType==CSCOMM_DS310_CHANNEL_SETTING.MEASURE_TYPE_NA
				&& value.SubDeviceID-32768-value.SlaverAddr==CSCOMM_DS310_CHANNEL_SETTING.DEVICE_TYPE_EXT_ANALOGUE)
				continue;
			list.add(value);
		}
		return list;
	}
	
	/**
	 * Opens the device at the given address with no prior knowledge and reads its identity.
	 * Returns null on any failure, whether sizing, no reply, a parse error or an exception.
	 */
	public Device getDeviceInfoByDeviceAddress(String address)
	{
		
		Device mySingleDevice=null;
		byte[] comm = getCommandsUtil().commandGetDeviceInfo();
		CSCommDataAnalysisObj obj=new CSCommDataAnalysisObj();
		if(!calculateTotalNeedReceiveBytes(8, obj))
			return mySingleDevice;
		byte []response=new byte[obj.getTotalNeedReceiveBytes()];
		try 
		{
			mySingleDevice=new Device();
			mySingleDevice.setAddress(address);
			// Placeholder until the serial number is read. If the device call fails, the method
			// returns null, not this object.
			mySingleDevice.setUUID("");//返回的deviceid没有硬件的唯一的uuid，所以uuid暂设为""

			int reply=sendCommand(mySingleDevice,comm, response, obj);
			if(reply>0)
			{
				CSCOMM_DEVICE_ID deviceID = new CSCOMM_DEVICE_ID();
				if(deviceID.parseByteArray(response))
				{
					mySingleDevice.setIdentification(deviceID.DeviceIdentification);
					
					int num = (int)deviceID.SoftwareVersion;
				    // The byte is signed in Java; adding 256 maps -1..-128 onto 255..128 so
				    // versions above 127 decode correctly.
				    if(num < 0)
					    num = 256+num;
				    
				    //小数点转换(1.52)
					java.math.BigDecimal bd = new java.math.BigDecimal((num/10*10 + num%10)/100.0f);
					bd = bd.setScale(2,RoundingMode.HALF_UP);
					String softwareVersion = bd.toString();
				
					if(softwareVersion != null)
						mySingleDevice.setSoftwareVersion(softwareVersion.trim());
					else
						mySingleDevice.setSoftwareVersion("0");
					
					mySingleDevice.setBusVersion(deviceID.BusVersion);
					String uuid = String.valueOf(deviceID.DeviceSerialNumber);
					int length = uuid.length();
					// Left-pads the serial number with zeros to at least 8 digits, e.g. 1234
					// becomes "00001234". Longer numbers are left as they are.
					for(int i=0;i<8-length;i++)
					{
						uuid = "0"+ uuid;
					}
					mySingleDevice.setUUID(uuid);
				}
				else
					mySingleDevice = null;
			}
			else{
				 mySingleDevice = null;
			}
		}
		catch (Exception e) 
		{
			mySingleDevice = null;
		}
		return mySingleDevice;
	}
	
	/**
	 * @param size 更新文件大小
	 */
	public int startTransferUpgradeFile(Device dev,int size)
	{
		try 
		{
			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				return     -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

			int reply = sendCommand(dev, getCommandsUtil().commandStartTransferUpgradeFile(size), response, obj);
			if(reply>=0)
			{
				System.out.println(" startTransferUpgradeFile suc  ");
			}
			else
			{
				System.out.println("startTransferUpgradeFile fail ");
			}
			return reply;
		} catch (Exception e) {
			e.printStackTrace();
			return     -255;
		}
	}
	
	/**
	 * @param offset 偏移量
	 * @param length 大小
	 * @param data   数据
	 */
	public int transferUpgradeFile(Device dev,int offset, int length, byte[] data)
	{
		try 
		{
			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				return     -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
		
			int reply = sendCommand(dev, getCommandsUtil().commandTransferUpgradeFile(offset,length,data), response, obj);
			if(reply>=0)
			{
				System.out.println(" transferUpgradeFile suc  ");
			}
			else
			{
				System.out.println("transferUpgradeFile fail ");
			}
			return reply;
		} catch (Exception e) {
			e.printStackTrace();
			return     -255;
		}
	}
	
	public int transferUpgradeFileFinished(Device dev,int sys_type)
	{
		try 
		{
			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				return     -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			
			int reply = sendCommand(dev, getCommandsUtil().commandTransferUpgradeFinished(sys_type), response, obj);
			if(reply>=0)
			{
				System.out.println(" transferUpgradeFileFinished suc  ");
			}
			else
			{
				System.out.println("transferUpgradeFileFinished fail ");
			}
			return reply;
		} catch (Exception e) {
			e.printStackTrace();
			return     -255;
		}
	}
	
	/***
	 * 获取彩屏系统类型
	 */
	public int getColorDisplaySystemType(Device dev)
	{
		try 
		{
			int needReceivedDataSizeInt = 5;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				return     -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			
			int reply = sendCommand(dev, getCommandsUtil().commandGetColorDisplaySystemType(), response, obj);
			if(reply>=0)
			{
				System.out.println("getColorDisplaySystemType suc  ");
				// Returns the first payload byte as a signed Java byte, so values above 127 come
				// back negative.
				return response[0];

			}
			else
			{
				System.out.println("getColorDisplaySystemType fail ");
				return reply;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return     -255;
		}
	}
	
	/***
	 * 获取升级进度
	 */
	public int readUpgradeProgress(Device dev)
	{
		try 
		{
			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				return     -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			
			int reply = sendCommand(dev, getCommandsUtil().commandReadUpgradeProgress(), response, obj);
			if(reply>=0)
			{
				System.out.println("readUpgradeProgress suc  ");
				// Progress is the first payload byte, read signed. The rest of the 4-byte reply is
				// ignored.
				return response[0];
			}
			else
			{
				System.out.println("readUpgradeProgress fail ");
				return reply;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return     -255;
		}
	}
	@Override
	public int getS418LOGRecordNum(Device dev) 
	{
		try 
		{
			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				return     -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			
			int reply = sendCommand(dev, getCommandsUtil().commandGetS418LOGRecordNum(), response, obj);
			if(reply<=0)
				return reply;
			
			// The first 4 payload bytes hold the record count, decoded by
			// CommConst.byteArrayToInt.
			byte []countArray=new byte[4];
			countArray[0]=response[0];
			countArray[1]=response[1];
			countArray[2]=response[2];
			countArray[3]=response[3];
			int count=CommConst.byteArrayToInt(countArray);
			return count;
		} catch (Exception e) {
			e.printStackTrace();
			return     -255;
		}
	}

	@Override
	public int getS418LOGRecordStartTime(Device dev,Calendar startTime,Calendar stopTime) 
	{
		try 
		{
			int needReceivedDataSizeInt = 8;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				return     -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			
			int reply = sendCommand(dev, getCommandsUtil().commandGetS418LOGRecordStartEndTime(), response, obj);
			if(reply<=0)
				return reply;
			
			byte []countArray=new byte[4];
			countArray[0]=response[0];
			countArray[1]=response[1];
			countArray[2]=response[2];
			countArray[3]=response[3];
			int startTimeT=CommConst.byteArrayToInt(countArray);
			logger.info("start time = "+startTimeT);
			// The device returns seconds. The value is widened to long before multiplying by 1000
			// so the milliseconds do not overflow int.
			startTime.setTimeInMillis(startTimeT*1000L);

			countArray=new byte[4];
			countArray[0]=response[4];
			countArray[1]=response[5];
			countArray[2]=response[6];
			countArray[3]=response[7];
			int endTime=CommConst.byteArrayToInt(countArray);
			logger.info("endTime time = "+endTime);
			stopTime.setTimeInMillis(endTime*1000L);
			// Returns 1 on success, or the reply when it is 0 or below. The calendars are changed
			// only on success.
			return 1;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return     -255;
		}
	}

	@Override
	public int setS418LogContinuallyStartLine(Device dev, int startLine) 
	{
		try 
		{
			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				return     -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			
			int reply = sendCommand(dev, getCommandsUtil().commandSetS418LOGRecordStartLine(startLine), response, obj);
			return reply;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return     -255;
		}
	}
	
	@Override
	public float setS418LogTimeStampCompesation(Device dev, int timestamp) 
	{
		try 
		{
			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				return     -255.0F;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			
			// The reply is not checked, so on failure the float is decoded from whatever the
			// buffer holds, usually zeros.
			sendCommand(dev, getCommandsUtil().commandSetS418LogTimeStampCompesation(timestamp), response, obj);
			byte []countArray=new byte[4];
			countArray[0]=response[0];
			countArray[1]=response[1];
			countArray[2]=response[2];
			countArray[3]=response[3];
			float valueF= CommConst.byteArrayToFloat(countArray);
			return valueF;
		} catch (Exception e) {
			e.printStackTrace();
			return     -255.0F;
		}
	}

	@Override
	public List<CSCOMM_S418_LOG_VALUE> getS418LogContinually(Device dev, int length) 
	{
		List<CSCOMM_S418_LOG_VALUE> list=new ArrayList<CSCOMM_S418_LOG_VALUE>();
		try 
		{
			// Each log record is 24 bytes, so length records need 24*length bytes. A length of 0
			// or less yields an empty or invalid request.
			int needReceivedDataSizeInt =  24*length;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				return     null;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			
			int reply = sendCommand(dev, getCommandsUtil().commandGetS418LOGContinually(length), response, obj);
			if(reply>0)
			{
				// A reply that is not a multiple of 24 returns an empty list rather than null.
				if(reply%24==0)
				{
					// Loops over the requested size, not over reply. A record that fails to parse
					// is logged and still added.
					for(int i=0;i<needReceivedDataSizeInt;i+=24)
					{
						byte[] singlePacket=Arrays.copyOfRange(response, i,i+24);
						CSCOMM_S418_LOG_VALUE structValue=new CSCOMM_S418_LOG_VALUE();
						if(!structValue.parseByteArray(singlePacket))
							logger.error("getS418LogContinually parseByteArray error.");

						list.add(structValue);
					}
				}
				return list;
			}
			logger.error("getS418LogContinually length = "+length+" reply="+reply);
			return null;
		} catch (Exception e) {
			logger.error(e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public CSCOMM_S418_LOG_POSITION getS418LogTimePosition(Device dev, int startTime, int stopTime) 
	{
		CSCOMM_S418_LOG_POSITION positions=new CSCOMM_S418_LOG_POSITION();
		try 
		{
			int needReceivedDataSizeInt =8;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			
			int reply = sendCommand(dev, getCommandsUtil().commandGetS418TimePosition(startTime,stopTime), response, obj);
			// On failure the positions object is still returned with its default values. Null is
			// returned only when an exception occurs.
			if(reply>0)
			{
				byte[] countArray = new byte[4];
				countArray[0] = response[0];
				countArray[1] = response[1];
				countArray[2] = response[2];
				countArray[3] = response[3];
				int p1 = CommConst.byteArrayToInt(countArray);
				positions.setBeginPosition(p1);
				
				countArray = new byte[4];
				countArray[0] = response[4];
				countArray[1] = response[5];
				countArray[2] = response[6];
				countArray[3] = response[7];
				int p2 = CommConst.byteArrayToInt(countArray);
				positions.setEndPosition(p2);

			}
			else
			{
				logger.error("getS418LogTimePosition reply = "+reply);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return positions;
	}

	@Override
	public int getS418FlowUnit(Device dev) 
	{
		try 
		{
			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				return -1;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			
			int reply = sendCommand(dev, getCommandsUtil().commandGetS418FlowUnit(), response, obj);
			if(reply>0)
			{
				// The unit code is the first payload byte, read signed. A return of -1 means
				// failure.
				return response[0];
			}
			else
			{
				logger.error("getS418FlowUnit reply = "+reply);				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	@Override
	public int getS418ConsumptionUnit(Device dev) 
	{
		try 
		{
			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				return -1;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			
			int reply = sendCommand(dev, getCommandsUtil().commandGetS418ConsumptionUnit(), response, obj);
			if(reply>0)
			{
				return response[0];
			}
			else
			{
				logger.error("getS418ConsumptionUnit reply = "+reply);				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	@Override
	public int getS418TemperatureUnit(Device dev) 
	{
		try 
		{
			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				return -1;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			
			int reply = sendCommand(dev, getCommandsUtil().commandGetS418TemperatureUnit(), response, obj);
			if(reply>0)
			{
				return response[0];
			}
			else
			{
				logger.error("getS418TemperatureUnit reply = "+reply);				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	@Override
	public int getS418PressureUnit(Device dev) 
	{
		try 
		{
			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				return -1;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			
			int reply = sendCommand(dev, getCommandsUtil().commandGetS418PressureUnit(), response, obj);
			if(reply>0)
			{
				return response[0];
			}
			else
			{
				logger.error("getS418PressureUnit reply = "+reply);				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	@Override
	public float getS418GasDensity(Device dev) 
	{
		try 
		{
			int needReceivedDataSizeInt = 4;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				return -1;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
			
			int reply = sendCommand(dev, getCommandsUtil().commandGetS418GasDensity(), response, obj);
			if(reply>0)
			{
				byte[] value=new byte[4];
				System.arraycopy(response, 0, value, 0, 4);
				// Density is a 4-byte float at offset 0. A return of -1 means failure, which a
				// real reading of -1 cannot be told apart from.
				return CommConst.byteArrayToFloat(value);
			}
			else
			{
				logger.error("getS418GasDensity reply = "+reply);				
			}
			
		} catch (Exception e) {
			logger.error(e.getMessage());			
			e.printStackTrace();
		}
		return -1;
	}
	
	@Override
	public int retrieveChannelResolution(Device dev, int lcn) 
	{
        int reply = -255;
        try 
		{
			// Reads one online measurement value for channel lcn only to take its Resolution
			// field.
			byte[] comm = getCommandsUtil().commandGetOnlineMeasurementValue(lcn, 1);
			int needReceivedDataSizeInt=7;
			CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
			if(!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj))
				return     -255;
			byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

			reply=sendCommand(dev, comm, response, obj);
			if(reply<=0)
				return reply;
			
			CSCOMM_MEASUREMENT_VALUE structValue=new CSCOMM_MEASUREMENT_VALUE();
			if(!structValue.parseByteArray(response))
				return -255;

			return  structValue.Resolution;
		} catch (Exception e) {
			e.printStackTrace();
			// Returns the last reply, or -255 if the exception happened before any send.
			return reply;
		}
	}
}
