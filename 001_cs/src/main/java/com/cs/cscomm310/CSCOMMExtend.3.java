package com.cs.cscomm310;

import com.cs.cscomm.CSComm;
import com.cs.cscomm.CommConst;
import com.cs.cscomm.structs.CSCOMM_LOGGER_FILE_INFO_DS310;
import com.cs.cscomm.structs.CSCOMM_SERVICE_COMPANY_INFO;
import com.cs.database.CSMDF;
import com.cs.database.NChannelHeader;
import com.cs.database.NProtocolHeader;
import com.cs.device.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.apache.log4j.Logger;

public abstract class CSCOMMExtend extends CSComm {
   static Logger logger = Logger.getLogger(CSCOMMExtend.class.getName());

   /**
    * Stop logger
    */
   @Override
   public int stopLogger(Device dev) {
      int reply = -255;
      try {
         // Stopping needs a fresh access code, which is sent with the command and released
         // afterwards.
         requestAccessCode(dev);
         byte[] comm = getCommandsUtil().commandLoggerStopLogger(CommConstDS310.LOG_STOP_TASK_ID, CommConstDS310.LOG_STOP_REASON_LOG_STOP_CMD, CommConst.shortToByteArray(dev.getLoggerAccessCode()));

         int needReceivedDataSizeInt = 4;
         CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();

         // The 4-byte payload size is expanded into the full frame size the response buffer must
         // hold; if that fails nothing is sent.
         if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
            return -255;
         }

         byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

         reply = sendCommand(dev, comm, response, obj);

         if (reply < 0) {
            System.out.println("stop logger fail!");
            return reply;
         } else {

            // Authority Lock:
            reply = releaseAccessRight(dev);
            if (reply < 0) {
               // Logger busy: retry the release for up to about 20 seconds
               int loggerIsBusy = -100663321;
               if (reply == loggerIsBusy) {
                  Thread.sleep(100);
                  for (int j = 0; j < 200; j++) {
                     reply = releaseAccessRight(dev);
                     if (reply != loggerIsBusy) {
                        break;
                     }

                     Thread.sleep(100);
                  }
               }

               // A later successful release counts as a successful stop.
               if (reply >= 0) {
                  return reply;
               } else {
                  // Any negative reply other than a late success is reported as a release failure,
                  // hiding the device code.
                  return ErrorCode.ERROR_RELEASE_ACCESS_CODE;
               }
            } else {
               System.out.println("stop logger succ!");
               return reply;
            }
         }

      } catch (Exception e) {
         System.out.println("stop logger err!");
         e.printStackTrace();
         return -255;
      }
   }

   /**
    * Set device time
    */
   @Override
   public int setDeviceTime(Device dev, Calendar timeC) {
      int reply = -255;
      try {
         // The calendar is packed into the device RTC encoding and sent as 8 little-endian bytes;
         // getDeviceTime reads it back the same way.
         long time = CommConstDS310.RTCTimeToLong(CommConstDS310.CalendarToRTCTime(timeC));

         byte[] byteArray = new byte[8];
         ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
         byteBuf.order(ByteOrder.LITTLE_ENDIAN);

         byteBuf.putLong(time);
         byte[] byteTime = byteArray;
         byte[] comm = getCommandsUtil().commandSetDeviceTime(byteTime);
         int needReceivedDataSizeInt = 4;
         CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();

         if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
            return -255;
         }

         byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

         reply = sendCommand(dev, comm, response, obj);
         // Unlike stopLogger, a zero reply is treated as failure here and in the other commands.
         if (reply <= 0) {
            System.out.println("Set device time fail!");
            return reply;
         } else {
            System.out.println("Set device time succ!");
            return reply;
         }
      } catch (Exception e) {
         System.out.println("Set device time err!");
         e.printStackTrace();
         return -255;
      }
   }

   /**
    * Set device service information
    */
   public int setServiceInfo(Device dev, CSCOMM_SERVICE_COMPANY_INFO info) {
      int reply = -255;
      try {
         byte[] comm = getCommandsUtil().commandSetServiceINFO(info);
         int needReceivedDataSizeInt = 4;
         CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();

         if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
            return -255;
         }

         byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

         reply = sendCommand(dev, comm, response, obj);

         if (reply <= 0) {
            System.out.println("Set service info fail!");
            return reply;
         } else {
            System.out.println("Set service info succ!");
            return reply;
         }
      } catch (Exception e) {
         System.out.println("\"Set service info err!");
         e.printStackTrace();
         return -255;
      }
   }

   /**
    * Get device service information
    */
   public CSCOMM_SERVICE_COMPANY_INFO getServiceInfo(Device dev) {
      int reply = -255;
      try {
         byte[] comm = getCommandsUtil().commandGetServiceINFO();
         // The service information record is 116 bytes of payload.
         int needReceivedDataSizeInt = 116;
         CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();

         if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
            return null;
         }

         byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

         reply = sendCommand(dev, comm, response, obj);

         if (reply <= 0) {
            System.out.println("Get service info fail!");
            return null;
         } else {

            CSCOMM_SERVICE_COMPANY_INFO info = new CSCOMM_SERVICE_COMPANY_INFO();
            // The whole response buffer is parsed, so the struct must find its fields at the start
            // of the payload.
            info.parseByteArray(response);

            return info;
         }
      } catch (Exception e) {
         System.out.println("\"Get service info err!");
         e.printStackTrace();
         return null;
      }
   }

   @Override
   public int getDeviceTime(Device dev, Calendar time) {
      int reply = -255;
      try {

         byte[] comm = getCommandsUtil().commandGetDeviceTime();
         int needReceivedDataSizeInt = 8;
         CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();

         if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
            return -255;
         }

         byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

         reply = sendCommand(dev, comm, response, obj);

         if (reply <= 0) {
            System.out.println("Get device time fail!");
            return reply;
         } else {
            byte[] byteArray = new byte[8];

            System.arraycopy(response, 0, byteArray, 0, 8);

            ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
            byteBuf.order(ByteOrder.LITTLE_ENDIAN);

            long longResult = byteBuf.getLong();

            CommConstDS310.RTCLongToTime(time, longResult);

            System.out.println("Get device time succ!");
            return reply;
         }
      } catch (Exception e) {
         System.out.println("Get device time err!");
         e.printStackTrace();
         return -255;
      }
   }

   /**
    * Logger
    */

   @Override
   public int getLoggerNumberOfProtocolHeader(Device dev) {
      return getLoggerNumOfFiles(dev);
   }

   @Override
   public NProtocolHeader convertFileInformationToProtocolHeader(CSCOMM_LOGGER_FILE_INFO_DS310 pSetting, Device dev, short pheaderIndex) {
      NProtocolHeader pheader = new NProtocolHeader();
      try {
         Calendar time = Calendar.getInstance();
         CommConstDS310.RTCLongToTime(time, pSetting.timeFirstSample);

         // Drops milliseconds so StartTime is a whole second; e.g. 1234567 ms becomes 1234000.
         pheader.StartTime = time.getTimeInMillis() / 1000 * 1000;
         pheader.SampleRate = pSetting.sampleRate;
         pheader.NumOfChannels = CommConst.byteToInt(pSetting.numOfChannel);
         pheader.NumOfSamples = pSetting.numOfSample;
         // A logger file always comes from a single device.
         pheader.NumOfDevices = 1;
         pheader.setDescription(CommConst.ValidateString(byteArrayToUTFStringStopAt0(pSetting.decription)));
         pheader.FileName = CommConst.ValidateString(byteArrayToUTFStringStopAt0(pSetting.fileName));
      } catch (Exception e) {
         // Any failure while converting yields null rather than a partly filled header.
         return null;
      }
      return pheader;
   }

   private int getLoggerNumOfFiles(Device dev) {
      int reply = -255;
      try {
         byte[] comm = getCommandsUtil().commandLoggerGetFileNumber();
         int needReceivedDataSizeInt = 4;
         CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();

         if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
            return -255;
         }

         byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

         reply = sendCommand(dev, comm, response, obj);

         if (reply <= 0) {
            return reply;
         } else {
            byte[] status = new byte[4];
            System.arraycopy(response, 0, status, 0, 4);
            // The first 4 response bytes hold the file count returned to callers; a non-positive
            // send reply is returned as is.
            return CommConst.byteArrayToInt(status);
         }

      } catch (Exception e) {
         e.printStackTrace();
         reply = -255;
      }
      return reply;
   }

   @Override
   public ArrayList<CSCOMM_LOGGER_FILE_INFO_DS310> getLoggerFileList(Device dev, int numOfFile, int control) {
      int reply = -255;
      try {
         requestAccessCode(dev);

         // 161 bytes per file entry plus one leading count byte
         short length = (short) ((161 * numOfFile) + 1);
         int needReceivedDataSizeInt = length;
         CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();

         if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
            return null;
         }

         byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
         byte[] comm = getCommandsUtil().commandLoggerGetFileList(CommConst.shortToByteArray(length), (byte) control, CommConst.shortToByteArray(dev.getLoggerAccessCode()));
         reply = sendCommand(dev, comm, response, obj);

         ArrayList<CSCOMM_LOGGER_FILE_INFO_DS310> ds310List = null;
         if (reply <= 0) {
            return null;
         } else {
            ds310List = new ArrayList<CSCOMM_LOGGER_FILE_INFO_DS310>();

            int oneLen = 161;
            int i = 1;

            // The first response byte holds the count of entries actually returned, which can be
            // fewer than requested; the loop walks only that many 161-byte records. A count byte
            // read as negative gives a length of 1 or less and an empty list.
            length = (short) (oneLen * response[0] + 1);

            while (i < length) {
               byte[] singlePacket = Arrays.copyOfRange(response, i, i + oneLen);
               CSCOMM_LOGGER_FILE_INFO_DS310 structValue = new CSCOMM_LOGGER_FILE_INFO_DS310();
               // Entries that fail to parse are skipped but still consume their 161 bytes, so
               // later entries stay aligned.
               if (structValue.parseByteArray(singlePacket)) {
                  ds310List.add(structValue);
                  i += oneLen;
               } else {
                  i += oneLen;
               }
            }
         }

         return ds310List;
      } catch (Exception e) {
         e.printStackTrace();
      }
      return null;
   }

   @Override
   public int readLoggerFinish(Device dev) {
      byte[] comm = getCommandsUtil().commandLoggerReadingFinished(CommConst.shortToByteArray(dev.getLoggerAccessCode()));

      int needReceivedDataSizeInt = 4;
      CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
      if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
         return -255;
      }

      byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

      int reply = sendCommand(dev, comm, response, obj);

      logger.info("Read logger Finish. reply = " + reply);
      return reply;
   }

   @Override
   public int readLoggerOpenFile(Device dev, String fileName, int interval) {
      // A null or blank name is rejected before anything is sent; the name is packed into a fixed
      // 12-byte field.
      if (fileName == null) {
         return -255;
      } else if ("".equals(fileName.trim())) {
         return -255;
      } else {

         byte[] comm = getCommandsUtil().commandLoggerOpenFile(CommConst.stringToByteArray(fileName, 12), (byte) interval, CommConst.shortToByteArray(dev.getLoggerAccessCode()));

         int needReceivedDataSizeInt = 4;
         CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();
         if (!calculateTotalNeedReceiveBytes(needReceivedDataSizeInt, obj)) {
            return -255;
         }

         byte[] response = new byte[obj.getTotalNeedReceiveBytes()];

         int reply = sendCommand(dev, comm, response, obj);

         logger.info("Read Logger Open file. reply = " + reply);
         return reply;
      }
   }

   @Override
   public int readLoggerCSDFileHeader(Device dev, String fileName, String databaseDirectory, int interval, int length, String writeFileName, CSMDF myDB) {
      logger.info("Read logger CSD file header.");
      int reply = -255;

      File csdFile = new File(databaseDirectory + writeFileName);

      FileOutputStream fileOut = null;
      try {
         // isDeleteLoggerFile is checked before each device step and each chunk so a pending
         // delete aborts the transfer with -256, distinct from the -255 used for other failures.
         if (CommConstDS310.isDeleteLoggerFile) {
            if (fileOut != null) {
               fileOut.close();
            }
            return -256;
         }

         requestAccessCode(dev);
         // Any previous read session is closed before the file is opened; a non-positive reply
         // aborts before anything is written.
         reply = readLoggerFinish(dev);
         if (reply <= 0) {
            return -255;
         }

         reply = readLoggerOpenFile(dev, fileName, interval);

         if (reply > 0) {     
            if (CommConstDS310.isDeleteLoggerFile) {
               if (fileOut != null) {
                  fileOut.close();
               }

               return -256;
            }

            // Opened in append mode, so data from an earlier run with the same target name is kept
            // and new chunks follow it.
            fileOut = new FileOutputStream(csdFile, true);

            // The chunk size is chosen per connection: 1024 bytes for the DS300 device id, 2048
            // when the stop task id is the Ethernet one, otherwise 32768. It is written into a
            // static field, so every caller sees the last value set.
            if (CommConstDS310.DS300_DEVICE_ID == dev.getIdentification()) {
               CommConstDS310.LOGGER_READ_ONETIME_SIZE = 1024;
            } else if (CommConstDS310.LOG_STOP_TASK_ID == CommConstDS310.LOG_STOP_TASK_ID_ETHERNET) {
               CommConstDS310.LOGGER_READ_ONETIME_SIZE = 2048;
            } else {
               CommConstDS310.LOGGER_READ_ONETIME_SIZE = 32768;
            }

            int oneTimeRecLen = CommConstDS310.LOGGER_READ_ONETIME_SIZE;
            // Rounds up to the number of read commands needed; e.g. length 5000 with 2048-byte
            // chunks gives 2 full chunks plus a remainder, so 3 sends.
            int sendTimes = length / oneTimeRecLen;
            if (length % oneTimeRecLen > 0) {
               sendTimes++;
            }

            CSCommDataAnalysisObj obj = new CSCommDataAnalysisObj();

            // Reading time is set to 0 before the chunk loop; its reply is only logged and does
            // not stop the transfer.
            reply = setLoggerReadingTime(dev, 0);
            logger.info("Set logger reading time. reply = " + reply);

            for (int i = 1; i <= sendTimes; i++) {
               if (CommConstDS310.isDeleteLoggerFile) {
                  if (fileOut != null) {
                     fileOut.close();
                  }

                  logger.error("COMM STOP AND DELETE FILE");

                  return -256;
               }

               // On the last round oneTimeRecLen shrinks to the remainder so only the bytes still
               // owed are requested; e.g. length 70000 with 32768-byte chunks gives three rounds
               // of 32768, 32768 and 4464 bytes.
               if (i * oneTimeRecLen > length) {
                  oneTimeRecLen = length - (i - 1) * oneTimeRecLen;
               }

               // The access code is requested again before every chunk because each read command
               // carries it.
               requestAccessCode(dev);

               if (!calculateTotalNeedReceiveBytes(oneTimeRecLen, obj)) {
                  return -255;
               }

               byte[] response = new byte[obj.getTotalNeedReceiveBytes()];
               byte[] comm = getCommandsUtil().commandLoggerReadFile(CommConst.intToByteArray(oneTimeRecLen), CommConst.shortToByteArray(dev.getLoggerAccessCode()));

               reply = sendCommand(dev, comm, response, obj);
               // A failed chunk ends the loop but keeps the bytes already written; the
               // non-positive reply is returned after the header rewrite below.
               if (reply <= 0) {
                  logger.error("Logger Read File. reply = " + reply);
                  break;
               }

               byte[] values = new byte[oneTimeRecLen];

               System.arraycopy(response, 0, values, 0, oneTimeRecLen);

               fileOut.write(values);
            }

            if (fileOut != null) {
               fileOut.close();
            }

            // When the file is saved under a new name, it receives a fresh Pref (milliseconds
            // times 100 plus a random 0 to 99) so it does not collide with existing records, and
            // that Pref is written into the protocol header and every channel header.
            if (!fileName.equals(writeFileName)) {
               try {
                  NProtocolHeader myPHeader = myDB.readProtocolHeader(csdFile);

                  myPHeader.Pref = System.currentTimeMillis() * 100 + (int) (Math.random() * 100);

                  RandomAccessFile ranFile = new RandomAccessFile(csdFile, "rwd");// Rest
                  // of
                  // attr.
                  // excluding
                  // Pref
                  // and
                  // number of
                  // channels
                  myPHeader.writePrefAndCRCIntoFile(ranFile, CSMDF.POSITION_PROTOCOL_HEADER, myPHeader.Pref, writeFileName);

                  ArrayList<NChannelHeader> CHeaders = CSMDF.findChannelHeaders(myPHeader.Pref);

                  int chSize = CHeaders.size();
                  long position = 0;

                  for (int i = 0; i < chSize; i++) {
                     NChannelHeader chheader = (NChannelHeader) CHeaders.get(i);
                     chheader.Pref = myPHeader.Pref;
                     // Each channel header sits at a fixed 918-byte stride after the first channel
                     // header position, indexed by ChannelNumber.
                     position = CSMDF.POSITION_1ST_CHANNEL_HEADER + chheader.ChannelNumber * 918L;
                     chheader.writePrefIntoFile(ranFile, position, chheader.Pref);
                  }
                  ranFile.close();

                  if (CommConstDS310.isDeleteLoggerFile) {

                     if (fileOut != null) {
                        fileOut.close();
                     }

                     if (ranFile != null) {
                        ranFile.close();
                     }

                     return -256;
                  }
               } catch (Exception e) {
                  if (CommConstDS310.isDeleteLoggerFile) {
                     return -256;
                  } else {
                     return -255;
                  }
               }
            }

            // The read session is closed on the device after a successful open, whether or not
            // every chunk arrived.
            readLoggerFinish(dev);
         }
         return reply;
      } catch (Exception e) {
         if (fileOut != null) {
            try {
               fileOut.close();
            } catch (IOException ex) {
               logger.error(ex.getMessage());
            }
         }
         e.printStackTrace();
         return -255;
      }
   }
}
