/*
 * Talks to devices on an RS485 bus reached through Ethernet converters over TCP, finding them by
 * sending an "A" command and reading back 13-byte ID replies. autoDiscoverDevice queries the
 * converters that a network broadcast turns up, while detectDeviceByInputIdAddress queries one
 * given IP. Both set the inherited autoDiscovering flag around each send, so recData puts replies
 * into a private 832-byte buffer instead of the parent's cache. Parsed replies become Device
 * objects keyed by a zero-padded serial-number string, so a device answering in several rounds is
 * kept once. Outside discovery, recData reads a normal reply into the inherited cache until the
 * length given in its second byte is reached.
 */
package com.cs.cscomm;

import com.cs.cscomm.structs.CSCOMM_DEVICE_ID;
import com.cs.device.Device;
import com.cs.license.LicenseConst;

import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Relies on state inherited from the parent: the socket map, the receive cache and its byte
 * counter, the discovery flag and the wait interval.
 */
public class TCP_IP_RS485 extends CSTCP_IP_RS485_Parent
{
   private Logger logger = LicenseConst.getLogger();

   /**
    * Given to the send call and to waitingCommandSleepInternval while discovering; ordinary
    * commands use COMM_WAITING_RESPONSE_SLEEP_INTERVAL instead.
    */
   private static final int WAITING_RESPONSE_SLEEP_INTERVAL_WHEN_AUTODISCOVERING  = 1000;

   /**
    * Receives raw discovery replies. recData writes here only while autoDiscovering is true, and
    * the parse loops cut it into 13-byte slices starting at offset 0.
    */
   private byte[] autoDiscoverCache;

   public TCP_IP_RS485()
   {
      super.initiateCache();
      // 832 bytes is 64 whole 13-byte ID packets; a single discovery read fills at most 512 bytes
      // of it.
      autoDiscoverCache = new byte[832];
   }

   @Override
   public ArrayList<Device> autoDiscoverDevice(ArrayList<Device> existingDevices)
   {
      ArrayList<Device> resultDevices = new ArrayList<Device>();

      // The broadcast returns every answering network port; only each port's IP, MAC and device
      // number are used below.
      DiscoverDevicesViaBroadcast bc = new DiscoverDevicesViaBroadcast("tcpipRs485");
      ArrayList<IPort> iportInfoList = bc.getIPortInfoList();
      int len = iportInfoList.size();
      String myIpAddress;
      int repeat = 0;
      int reply;
      CSCOMM_DEVICE_ID deviceID = new CSCOMM_DEVICE_ID();
      Hashtable<String, Device> devices = new Hashtable<String, Device>();
      for (int i = 0; i < len; i++)
      {
         try
         {
            IPort myIPort = iportInfoList.get(i);
            // Only RS485-to-Ethernet converters are queried
            if (RS485_CONVERT_ETHERNET_DEVICE_NUMBER_HASHMAP.get(myIPort.getDeviceNumber()) == null)
            {
               continue;
            }
            repeat = 0;
            // Drops the first character of the reported address before it is used as the device
            // IP.
            myIpAddress = iportInfoList.get(i).getIpAddr().substring(1);
            Device gateWay = new Device();
            gateWay.setIpAddress(myIpAddress);
            gateWay.setMacAddress(iportInfoList.get(i).getMacAddr());
            // The gateway is addressed as "0" with an empty UUID; it is only the target of the
            // query and is never added to the result.
            gateWay.setAddress("0");
            gateWay.setUUID("");

            try
            {
               // All three rounds run even after one succeeds, because nothing leaves the loop
               // early; the UUID table keeps devices that answer in several rounds from being
               // listed twice. A nonzero reply skips only that round.
               while (repeat < 3)
               {
                  repeat++;
                  // Pause 200 ms between attempts
                  long timer = System.currentTimeMillis();
                  while ((System.currentTimeMillis() - timer) < 200)
                  {
                  }

                  // recData routes bytes into autoDiscoverCache only while this flag is true, so
                  // it must be set before the send. The flag and the wait interval are restored
                  // right after, so later ordinary commands read into the normal cache with the
                  // normal wait.
                  autoDiscovering = true;
                  waitingCommandSleepInternval = WAITING_RESPONSE_SLEEP_INTERVAL_WHEN_AUTODISCOVERING;
                  // The query payload is the single ASCII byte "A", wrapped by packPacket for the
                  // gateway at address 0.
                  byte[] sendPacket = packPacket(gateWay, "A".getBytes());
                  reply = sendBytes(gateWay, sendPacket, WAITING_RESPONSE_SLEEP_INTERVAL_WHEN_AUTODISCOVERING);
                  autoDiscovering = false;
                  waitingCommandSleepInternval = COMM_WAITING_RESPONSE_SLEEP_INTERVAL;
                  if (reply != 0)
                  {
                     continue;
                  }

                  // Each device answers with a 13-byte ID packet
                  int j = 0;
                  byte[] singleDeviceIDPacket;
                  byte addressByte;
                  int startindex;
                  for (j = 0; j < numBytesReceived; j += 13)
                  {
                     singleDeviceIDPacket = Arrays.copyOfRange(autoDiscoverCache, j, j + 13);
                     // The first byte of each slice is taken as the device's bus address.
                     addressByte = singleDeviceIDPacket[0];
                     // A nonzero parsePacket result marks the slice as broken, and forward parsing
                     // for this round stops there.
                     if (parsePacket(singleDeviceIDPacket) != 0)
                     {
                        // Walk back from the end of the buffer until the broken packet is reached
                        for (startindex = numBytesReceived - 13; startindex > j; startindex -= 13)
                        {

                           // Example: with 65 bytes and a broken slice at offset 13, the walk
                           // tries offsets 52, 39 and 26. It stops at the first of them that also
                           // fails and never revisits offset 13, so devices after a broken slice
                           // are added last-first.
                           singleDeviceIDPacket = Arrays.copyOfRange(autoDiscoverCache, startindex, startindex + 13);
                           addressByte = singleDeviceIDPacket[0];
                           if (parsePacket(singleDeviceIDPacket) != 0)
                           {
                              break;
                           }

                           // deviceID is one object reused for every slice; its fields are read
                           // right after each successful parse.
                           if (deviceID.parseByteArray(singleDeviceIDPacket))
                           {
                              Device device = new Device();
                              device.setIdentification(deviceID.DeviceIdentification);
                              // The software version is written as a plain decimal number.
                              device.setSoftwareVersion(String.format("%d", deviceID.SoftwareVersion));
                              device.setBusVersion(deviceID.BusVersion);
                              // String.valueOf on a byte gives a signed value, so an address byte
                              // of 0x85 becomes "-123".
                              device.setAddress(String.valueOf(addressByte));
                              device.setIpAddress(myIpAddress);
                              device.setMacAddress(iportInfoList.get(i).getMacAddr());
                              String uuid = String.valueOf(deviceID.DeviceSerialNumber);
                              int jj = 0;
                              // The counter and the string length both grow on each pass, so the
                              // zeros added are half the gap to 8 rounded up: serial 1234 becomes
                              // "001234" and serial 5 becomes "00005".
                              while (jj < (8 - uuid.length()))
                              {
                                 uuid = "0" + uuid;
                                 jj++;
                              }
                              device.setUUID(uuid);
                              // Skip devices whose UUID was already found
                              Device existingDevice = devices.get(uuid);
                              if (existingDevice == null)
                              {
                                 devices.put(uuid, device);
                                 resultDevices.add(device);
                              }
                           }
                        }
                        // Ends this round's forward scan; the backward walk has already taken
                        // whatever it could from after the broken slice.
                        break;
                     }

                     // When parseByteArray returns false, the slice is skipped without adding a
                     // device.
                     if (deviceID.parseByteArray(singleDeviceIDPacket))
                     {
                        Device foundDevice = new Device();
                        foundDevice.setIdentification(deviceID.DeviceIdentification);
                        foundDevice.setSoftwareVersion(String.format("%d", deviceID.SoftwareVersion));
                        foundDevice.setBusVersion(deviceID.BusVersion);
                        foundDevice.setAddress(String.valueOf(addressByte));
                        foundDevice.setIpAddress(myIpAddress);
                        foundDevice.setMacAddress(iportInfoList.get(i).getMacAddr());
                        String uuid = String.valueOf(deviceID.DeviceSerialNumber);
                        int k = 0;
                        while (k < (8 - uuid.length()))
                        {
                           uuid = "0" + uuid;
                           k++;
                        }
                        foundDevice.setUUID(uuid);

                        // The first device seen for a UUID wins, across all rounds and all
                        // converters in this call, because the table is created once before the
                        // port loop.
                        Device existingDevice = devices.get(uuid);
                        if (existingDevice == null)
                        {
                           devices.put(uuid, foundDevice);
                           resultDevices.add(foundDevice);
                        }
                     }
                  }
               }
            }
            catch (Exception e)
            {
               // An error here abandons the remaining rounds for this converter only; the outer
               // loop moves on to the next port.
               System.out.println("TCP_IP_RS485/autoDiscoverDevice Exception 1: " + e.getMessage());
               logger.log(Level.SEVERE, "TCP_IP_RS485/autoDiscoverDevice Exception 1: " + e.getMessage());
            }
         }
         catch (SecurityException se)
         {
            // Only failures before the inner try land here, such as reading the port entry or its
            // address; later errors are caught by the inner handler.
            logger.log(Level.SEVERE, "TCP_IP_RS485/autoDiscoverDevice SecurityException : " + se.getMessage());
            System.err.println("TCP_IP_RS485/autoDiscoverDevice SecurityException : " + se.getMessage());
         }
         catch (Exception e)
         {
            logger.log(Level.SEVERE, "TCP_IP_RS485/autoDiscoverDevice Exception 2: " + e.getMessage());
            System.err.println("TCP_IP_RS485/autoDiscoverDevice Exception 2: " + e.getMessage());
         }
      }
      // Empty when the broadcast finds no converters or none of them reply.
      return resultDevices;
   }

   @Override
   protected int sendBytes(Device d, byte[] sendPacket)
   {
      // Forwards to the parent's overload with the device's IP address, its name and a fixed 1000.
      return sendBytes(d.getIpAddress(), sendPacket, d.getName(), 1000);
   }

   /**
    * Reads one reply from the socket stored for ip and sets theDataReceived on success. It returns
    * false on end of stream, on an ip with no stored socket (the null socket throws and is
    * caught), or on an I/O error.
    */
   @Override
   protected boolean recData(String ip)
   {
      boolean isRec = false;
      Socket socket;
      InputStream in;
      int received = -1;

      try
      {
         socket = theAllSockets.get(ip);
         in = socket.getInputStream();
         received = -1;

         // Reads only when the counter is zero, so a call made before the counter is cleared
         // returns false without touching the socket; this also means the reads below always start
         // at offset 0.
         if (numBytesReceived != 0)
         {
            return isRec;
         }

         if (autoDiscovering)
         {
            // One read of up to 512 bytes. Replies from several devices share no length header, so
            // whatever this read returns is taken as the whole answer.
            received = in.read(autoDiscoverCache, numBytesReceived, 512);
            if (received < 0)
            {
               return isRec;
            }
            numBytesReceived += received;
         }
         else
         {
            received = in.read(cache, numBytesReceived, 512);
            if (received < 0)
            {
               return isRec;
            }
            numBytesReceived += received;
         }

         if (autoDiscovering)
         {
            theDataReceived = true;
            return true;
         }

         // The second byte of a normal reply gives its total length in bytes.
         int count = CommConst.byteToInt(cache[1]);
         if (count == numBytesReceived)
         {
            theDataReceived = true;
            isRec = true;
            return isRec;
         }

         // A length larger than the cache cannot be held, so the method returns false, leaving the
         // bytes already read counted.
         if (count > cache.length)
         {
            return isRec;
         }

         // Example: a first read of 6 bytes with a length byte of 10 asks for 4 more. Each read
         // asks only for what is still missing, so nothing past the packet is consumed; a length
         // smaller than the bytes already read skips the loop.
         while (numBytesReceived < count)
         {
            received = in.read(cache, numBytesReceived, count - numBytesReceived);
            if (received == -1)
            {
               break;
            }
            numBytesReceived += received;
         }

         theDataReceived = true;
         isRec = true;
      }
      catch (Exception e)
      {
         e.printStackTrace();
         System.err.println("TCP_IP_RS485/recData Exception : " + e.getMessage());
         isRec = false;
      }
      return isRec;
   }

   @Override
   public int getRecordsReadPerSecond()
   {
      // A fixed value, not measured from traffic.
      return 700;
   }
   
   /**
    * Runs the same three-round "A" query and 13-byte parsing as autoDiscoverDevice against one
    * given IP. It uses no broadcast and no converter-type check, and sets no MAC address; each
    * device found is marked "Valid".
    */
   @Override
   public ArrayList<Device> detectDeviceByInputIdAddress(String ipAddress)
   {
	  ArrayList<Device> resultDevices = new ArrayList<Device>();

      int repeat = 0;
      int reply;
      CSCOMM_DEVICE_ID deviceID = new CSCOMM_DEVICE_ID();
      Hashtable<String, Device> devices = new Hashtable<String, Device>();
      try
      {
         repeat = 0;
         Device gateWay = new Device();
         // The given address is used as is; unlike in discovery, no leading character is removed.
         gateWay.setIpAddress(ipAddress);
         gateWay.setAddress("0");
         gateWay.setUUID("");

         try
         {
            while (repeat < 3)
            {
               repeat++;
               // Pause 200 ms between attempts
               long timer = System.currentTimeMillis();
               while ((System.currentTimeMillis() - timer) < 200)
               {
               }

               // The same flag and interval swap as in autoDiscoverDevice, needed for recData to
               // fill autoDiscoverCache.
               autoDiscovering = true;
               waitingCommandSleepInternval = WAITING_RESPONSE_SLEEP_INTERVAL_WHEN_AUTODISCOVERING;
               byte[] sendPacket = packPacket(gateWay, "A".getBytes());
               reply = sendBytes(gateWay, sendPacket, WAITING_RESPONSE_SLEEP_INTERVAL_WHEN_AUTODISCOVERING);
               autoDiscovering = false;
               waitingCommandSleepInternval = COMM_WAITING_RESPONSE_SLEEP_INTERVAL;
               if (reply != 0)
               {
                  continue;
               }

               // Each device answers with a 13-byte ID packet
               int j = 0;
               byte[] singleDeviceIDPacket;
               byte addressByte;
               int startindex;
               for (j = 0; j < numBytesReceived; j += 13)
               {
                  singleDeviceIDPacket = Arrays.copyOfRange(autoDiscoverCache, j, j + 13);
                  addressByte = singleDeviceIDPacket[0];
                  if (parsePacket(singleDeviceIDPacket) != 0)
                  {
                     // Walk back from the end of the buffer until the broken packet is reached
                     for (startindex = numBytesReceived - 13; startindex > j; startindex -= 13)
                     {

                        singleDeviceIDPacket = Arrays.copyOfRange(autoDiscoverCache, startindex, startindex + 13);
                        addressByte = singleDeviceIDPacket[0];
                        if (parsePacket(singleDeviceIDPacket) != 0)
                        {
                           break;
                        }

                        if (deviceID.parseByteArray(singleDeviceIDPacket))
                        {
                           Device device = new Device();
                           device.setIdentification(deviceID.DeviceIdentification);
                           device.setSoftwareVersion(String.format("%d", deviceID.SoftwareVersion));
                           device.setBusVersion(deviceID.BusVersion);
                           device.setAddress(String.valueOf(addressByte));
                           device.setIpAddress(ipAddress);
                           device.setDetectStatus("Valid");
                           String uuid = String.valueOf(deviceID.DeviceSerialNumber);
                           int jj = 0;
                           while (jj < (8 - uuid.length()))
                           {
                              uuid = "0" + uuid;
                              jj++;
                           }
                           device.setUUID(uuid);
                           // Skip devices whose UUID was already found
                           Device existingDevice = devices.get(uuid);
                           if (existingDevice == null)
                           {
                              devices.put(uuid, device);
                              resultDevices.add(device);
                           }
                        }
                     }
                     break;
                  }

                  if (deviceID.parseByteArray(singleDeviceIDPacket))
                  {
                     Device foundDevice = new Device();
                     foundDevice.setIdentification(deviceID.DeviceIdentification);
                     foundDevice.setSoftwareVersion(String.format("%d", deviceID.SoftwareVersion));
                     foundDevice.setBusVersion(deviceID.BusVersion);
                     foundDevice.setAddress(String.valueOf(addressByte));
                     foundDevice.setIpAddress(ipAddress);
                     foundDevice.setDetectStatus("Valid");
                     String uuid = String.valueOf(deviceID.DeviceSerialNumber);
                     int k = 0;
                     while (k < (8 - uuid.length()))
                     {
                        uuid = "0" + uuid;
                        k++;
                     }
                     foundDevice.setUUID(uuid);

                     Device existingDevice = devices.get(uuid);
                     if (existingDevice == null)
                     {
                        devices.put(uuid, foundDevice);
                        resultDevices.add(foundDevice);
                     }
                  }
               }
            }
         }
         catch (Exception e)
         {
            // The log text carries the autoDiscoverDevice label, which is what to search for when
            // tracing this method.
            System.out.println("TCP_IP_RS485/autoDiscoverDevice Exception 1: " + e.getMessage());
            logger.log(Level.SEVERE, "TCP_IP_RS485/autoDiscoverDevice Exception 1: " + e.getMessage());
         }
      }
      catch (SecurityException se)
      {
         logger.log(Level.SEVERE, "TCP_IP_RS485/autoDiscoverDevice SecurityException : " + se.getMessage());
         System.err.println("TCP_IP_RS485/autoDiscoverDevice SecurityException : " + se.getMessage());
      }
      catch (Exception e)
      {
         logger.log(Level.SEVERE, "TCP_IP_RS485/autoDiscoverDevice Exception 2: " + e.getMessage());
         System.err.println("TCP_IP_RS485/autoDiscoverDevice Exception 2: " + e.getMessage());
      }
      // Empty when the address gives no usable reply in any of the three rounds.
      return resultDevices;
   }
   
}
