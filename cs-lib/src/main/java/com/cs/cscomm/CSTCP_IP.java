/*
 * Sends request packets to devices over TCP and reads their replies, keeping one open socket per
 * IP address in a shared table so that later exchanges reuse it. sendBytes first calls
 * initiatePort, which connects on demand, then writes the packet and calls recData to read the
 * reply into the inherited cache. numBytesReceived and theDataReceived carry the read's progress
 * and outcome between these calls, so sendBytes resets both before each write. A failed write or
 * read closes that address's socket and drops it from the table, and closeDevicePort and closePort
 * close one socket or all of them. autoDiscoverDevice and detectDeviceByInputIdAddress build
 * Device objects from a broadcast list or a given address and probe each one with
 * getDeviceInformation, retrying after a failure.
 */
package com.cs.cscomm;

import com.cs.device.Device;
import com.cs.license.LicenseConst;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CSTCP_IP  extends CSComm
{
/**
 * Size of the reply buffer created in initiateCache, and also the length asked for by the first
 * read in recData; that read starts at offset 0, so it fits the buffer exactly.
 */
protected int TCP_DEFAULT_CACHE_SIZE_PACKAGE_SIZE = 1024;
protected final static int COMM_COMMAND_INTERVAL = 100;
protected final static int COMM_WAITING_RESPONSE_SLEEP_INTERVAL = 10;
protected String theDeviceIpAddress;
protected boolean theDataReceived;   // indicate the data is received;
/**
 * Read once per instance from the system property cs.tcp.port, falling back to 502 when the
 * property is absent or not an integer; every address in the table is connected on this same port.
 */
protected int thePort = Integer.getInteger("cs.tcp.port", 502);         // the port used for connection, default is 502

/**
 * Keys are the exact strings passed in, so one host written two different ways gets two separate
 * sockets.
 */
protected Hashtable<String, Socket> theAllSockets;
protected int waitingCommandSleepInternval = COMM_WAITING_RESPONSE_SLEEP_INTERVAL;
private Logger logger = LicenseConst.getLogger();

public CSTCP_IP()
  {
  // Because initiateCache is protected, a subclass override runs here, before that subclass's own
  // field initializers, so the override must not rely on them.
  this.initiateCache();
  }




protected void initiateCache()
{
cache = new byte[TCP_DEFAULT_CACHE_SIZE_PACKAGE_SIZE];
theAllSockets = new Hashtable<>();
}

public int initiatePort(String arg)
{
return initiateTCP(arg);
}


//==================================================
//When the ip address requires initializing,
//if the socket has not been opened, try to open
//the socket communication port, and put
//the Socket info into the hashtable theAllSockets.
//The hash key is the IP address.
//=================================================
private int initiateTCP(String ip)
  {
   // Hashtable rejects null keys, so a null address has to be turned away before any lookup.
   if(ip == null)
     {
     return -10;
     }


   // The trim only affects these checks; the untrimmed ip is still used as the table key and as
   // the connect target.
   if("".equals(ip.trim()) || "0".equals(ip.trim()) || "0.0.0.0".equals(ip.trim()))
     {
     return -10;
     }



   try{
       // Any socket already in the table is reused without checking whether it is still connected.
       // After a dropped link, only a failed write or read, closeDevicePort or closePort will force a new connect.
       if(theAllSockets.get(ip)!= null)
         {
        return 0;
       }
      Socket socket = new Socket();
      socket.setSoTimeout(2000);
      // The same 2000 ms limit is used for connecting and, through setSoTimeout, for every later
      // read. A reply slower than 2 s makes recData's read throw SocketTimeoutException, which
      // recData handles by dropping the socket.
      socket.connect(new InetSocketAddress(ip, this.thePort), 2000);
      // The socket is stored only after connect succeeds, so a failed attempt leaves no entry and
      // the next call tries again.
      theAllSockets.put(ip,socket);
     return 0;
      }
    catch(UnknownHostException unknownHostException)
     {
     System.err.println("CSTCP_IP/initiateTCP UnknownHostException : " + unknownHostException.getMessage());
     logger.log(Level.SEVERE, "CSTCP_IP/initiateTCP UnknownHostException : " + unknownHostException.getMessage());
     return -10;
     }
   catch(IOException ioException)
     {
     System.err.println("CSTCP_IP/initiateTCP IOException : " + ioException.getMessage());
     logger.log(Level.SEVERE, "CSTCP_IP/initiateTCP IOException : " + ioException.getMessage());
     return -10;
     }

 catch(Exception e)
     {
     // This also catches runtime errors, such as the IllegalArgumentException InetSocketAddress
     // throws when cs.tcp.port is outside 0..65535.
     System.err.println("CSTCP_IP/initiateTCP Exception : " + e.getMessage());
     logger.log(Level.SEVERE, "CSTCP_IP/initiateTCP Exception : " + e.getMessage());
     return -10;
     }
 }

private boolean resetIPort(String ip)
  {
   int resetPort  = 3003;
   String modecom = "AT+MODE=0\r\n";
   String checkLoginStatus = "AT\r\n";
   String loginComm = "AT+LOGIN=88888\r\n";
   String resetIportComm = "AT+RESET=88888\r\n";
   return true;
  }

  public String getPortAddress() {
    return theDeviceIpAddress;
  }

  public void setPortAddress(String ipAddr) {
    theDeviceIpAddress = ipAddr;
  }


    public int getDefaultFileIndex()
    {
         return 1;
    }

   public int getMaximumFileSize()
   {
       return 5888;
   }
   public boolean isPortInitialized()
   {
       return true;
   }


protected int sendBytes(Device d, byte[] sendPacket)
 {
    // The 300 ms response timeout is passed on, but the wait for a reply is actually bounded by
    // the 2000 ms socket read timeout set in initiateTCP.
    return  sendBytes(d.getIpAddress(),sendPacket, d.getName(),300);
 }

protected int sendBytes(Device d, byte[] sendPacket,int responseTimeOut)
 {
    return  sendBytes(d.getIpAddress(),sendPacket, d.getName(), responseTimeOut);
 }

/**
 * Returns -10 when no connection can be made, 0 when a complete reply is in cache, -1 when the
 * reply is short or the read failed, and -255 when the write or anything else throws. For example,
 * after writing a packet, recData reads a reply whose length byte gives 8 and gathers 8 bytes;
 * theDataReceived is then true and 0 is returned.
 */
protected int sendBytes(String ip, byte[] sendPacket, String deviceName,int responseTimeOut)
 {

   int reply = initiatePort(ip);
   if(reply == -10)
     {
      return -10;
     }


 if(theAllSockets != null)
  {
  long timer  = System.currentTimeMillis();
  try
   {
   // Both must be cleared first, because recData returns without reading while numBytesReceived is
   // nonzero, and theDataReceived is the only result checked below.
   numBytesReceived = 0;
   theDataReceived = false;
   OutputStream out = theAllSockets.get(ip).getOutputStream();
   out.write(sendPacket);

   timer = System.currentTimeMillis();
   // The boolean that recData returns is ignored; the return code comes from theDataReceived,
   // which recData sets.
   recData(ip);
   if(theDataReceived)
     {
     return 0;
     }
    else
     {
     return -1;
     }


     }

  catch (IOException ie)
    {
    System.err.println("CSTCP_IP/sendBytes IOException : " + ie.getMessage());
    logger.log(Level.SEVERE, "CSTCP_IP/sendBytes IOException : " + ie.getMessage());
    // Removing the socket makes the next initiatePort open a fresh connection instead of reusing
    // this one.
    dropSocket(ip);
    return -255;
    }
  catch (Exception e)
    {
    // Unlike the IOException branch, this branch leaves the socket in the table.
    System.err.println("CSTCP_IP/sendBytes Exception : " + e.getMessage());
    logger.log(Level.SEVERE, "CSTCP_IP/sendBytes Exception : " + e.getMessage());
    return  -255;
    }

  }// the if ends
  return 0;
 }

protected int sendBytes(byte[] sendPacket)
 {
 return 0;
 }

/**
 * Reads one reply for ip into cache, taking CommConst.byteToInt of cache[1] as the whole reply
 * length counted from index 0. The first read takes whatever has arrived; if more is needed, the
 * loop asks for exactly the missing bytes until the length is reached or the stream ends. Example:
 * the first read returns 5 bytes and the length is 12, so the loop asks for 7; reads of 4 and then
 * 3 bring numBytesReceived to 12, and theDataReceived is set.
 */
protected boolean recData(String ip)
  {
    boolean isRec = false;
    try
    {
    Socket socket  = theAllSockets.get(ip);
    InputStream in = socket.getInputStream();
    int received  = -1;
    // This stops a second read into the same reply; sendBytes zeroes numBytesReceived before every
    // call, so normal calls pass.
    if(numBytesReceived != 0)
     {
     return isRec;
     }
      received = in.read(cache,numBytesReceived,TCP_DEFAULT_CACHE_SIZE_PACKAGE_SIZE);
      numBytesReceived = numBytesReceived + received;
      int count = CommConst.byteToInt(cache[1]);
    // If the first read returns more bytes than count, the loop and the shortfall check are both
    // skipped and the reply is still marked as received.
    if(count == numBytesReceived)
      {
       theDataReceived = true;
       isRec = true;
       return isRec;
      }
      while (numBytesReceived < count && (received = in.read(cache, numBytesReceived, count - numBytesReceived)) != -1)
      {
      numBytesReceived += received;
      }
      // This is reached when the stream ended before count bytes arrived; theDataReceived stays
      // false, so sendBytes returns -1.
      if(numBytesReceived < count)
      {
       return isRec;
      }
       theDataReceived = true;
       isRec = true;
       return isRec;
   }

   catch(ArrayIndexOutOfBoundsException ex)
    {
    // Unlike the general branch below, this branch keeps the socket in the table.
    isRec = false;
    System.err.println("Errrrrrrrrrrrrrrrrrrrrrrrrrrrr");
    return isRec;
    }
    catch(Exception e)
    {
       System.err.println("CSTCP_IP/recData Exception : " + e.getMessage());
       logger.log(Level.SEVERE, "CSTCP_IP/recData Exception : " + e.getMessage());
     // Any other failure, including a read timeout, drops the socket so that the next send
     // reconnects.
     dropSocket(ip);
     isRec = false;
     return isRec;
    }

}
/**
 * Closes the socket of the given IP address and removes it from the table, so the next exchange
 * connects again.
 */
private void dropSocket(String ip)
{
  // Hashtable.remove throws on a null key, so a null ip is turned away here.
  if(ip == null || theAllSockets == null)
  {
    return;
  }
  Socket socket = theAllSockets.remove(ip);
  if(socket != null)
  {
    try
    {
      socket.close();
    }
    catch(IOException ce)
    {
      // The entry has already been removed, so a failed close is only logged.
      logger.log(Level.WARNING, "CSTCP_IP/dropSocket IOException : " + ce.getMessage());
    }
  }
}
/**
 * Closes every socket and then empties the table. The finally block walks the table again, and it
 * still holds entries only when the first pass threw before the clear.
 */
private void closeAll()
{
  try
  {
    if(theAllSockets!= null)
    {
    Enumeration e=theAllSockets.elements();
   while(e.hasMoreElements())
    {
    Socket socket=(Socket)e.nextElement();
     socket.close();
    }
    }
  //==============================================
  //Must clear the sockets hash table
  //==============================================
  theAllSockets.clear();
  }
  catch(Exception e)
      {
       e.printStackTrace();
      }
  finally
  {
    try
    {
    if(theAllSockets!= null)
    {
    Enumeration e=theAllSockets.elements();
   while(e.hasMoreElements())
    {
    Socket socket=(Socket)e.nextElement();
     socket.close();
    }
    }
    }
    catch(Exception e)
    {
     e.printStackTrace();
    }
  }
 }


public int getSampleRate()
 {
  return -1;
 }

 public int configDevice(String parameter, String value)
 {
  return -255;
 }



/**
 * existingDevices is not read. Each matching broadcast entry gets a Device with address "0" and an
 * empty UUID, is probed at most twice, and is given status -1 whatever the probe result. An
 * exception in one entry skips only that entry.
 */
public ArrayList<Device> autoDiscoverDevice(ArrayList<Device> existingDevices)
{
     ArrayList<Device>  resultDevices = new ArrayList<Device>();
     DiscoverDevicesViaBroadcast  bc = new DiscoverDevicesViaBroadcast("csbus");
     ArrayList iportInfoList = bc.getIPortInfoList();
     int len = iportInfoList.size();
     for (int i = 0; i < len; i++)
     {
     try {
         //================
         //Only the device type 35 is handled here
         //================
         IPort  myIPort = (IPort) iportInfoList.get(i);
         // IPORT_DEVICE_NUMBER comes from the parent class.
         if(myIPort.getDeviceNumber() != IPORT_DEVICE_NUMBER)
         {
          continue;
         }
         //==================
         String myIpAddress = ((IPort) iportInfoList.get(i)).getIpAddr().substring(1);
         System.out.println("CSTCPIP/autoDiscoverDevice broadcast  myIpAddress = " + myIpAddress);

         //try twice
         Device mySingleDevice = new Device();
         mySingleDevice.setIpAddress(myIpAddress);
         mySingleDevice.setAddress("0");//the default address is "0"
         mySingleDevice.setUUID("");
         //=====================================================
         // in case there IS a device, however, the device can't
         // be found, retry two times
         //=====================================================
         for(int index = 0; index < 2; index++ )
         {
         if(this.getDeviceInformation(mySingleDevice) != 0)
         {
          System.err.println("cs comm not ok!!!!");
          // Closing and removing this address's socket means the retry connects afresh.
          this.closeDevicePort( mySingleDevice);
         }
         else
           {
            // Setting index to 2 ends the retry loop after a success, the same as a break.
            index = 2;
           }
         }//finish retry
         //=========================================================================
         mySingleDevice.setMacAddress(((IPort) iportInfoList.get(i)).getMacAddr());

         mySingleDevice.setStatus(-1);
         System.out.println("CSTCPIP/autoDiscoverDevice uuid =  DeviceSerialNumber = " + mySingleDevice.getUUID());
         //===add the device here always=====

         resultDevices.add(mySingleDevice);



     } catch (SecurityException sex) {
         System.err.println("CSTCP_IP/autoDiscoverDevice SecurityException : " + sex.getMessage());
         logger.log(Level.SEVERE, "CSTCP_IP/autoDiscoverDevice SecurityException : " + sex.getMessage());
     } catch (Exception e) {
         System.err.println("CSTCP_IP/autoDiscoverDevice Exception : " + e.getMessage());
         logger.log(Level.SEVERE, "CSTCP_IP/autoDiscoverDevice Exception : " + e.getMessage());
     }
     }//finish for loop

     return resultDevices;
}//finish method autoDiscoverDevice



//==============================================
//Shutdown the connection for the corresponding
// Device, and remove information from the hash
// table theAllSockets
//==============================================
public int closeDevicePort(Device dev)
{
  String ip = dev.getIpAddress();
  Socket soc = theAllSockets.get(ip);
  if(soc != null)
   {
    try
      {
       soc.close();
      }
   catch(Exception e)
     {
      return -255;
     }
     theAllSockets.remove(ip);
   }
   return 0;
}



public int closePort(String art)
{
// The argument is ignored; every socket in the table is closed.
closeAll();
return 0;
}


public static void main(String[] agrs)
{

}

public boolean isTheDataReceived() {
    return theDataReceived;
}

public void setTheDataReceived(boolean theDataReceived) {
    this.theDataReceived = theDataReceived;
}

//=============================
//Each call just read one single data point
//the time used is 1/records per seconds
//=============================
public int getRecordsReadPerSecond()
{
 return 1200;
}

/**
 * Probes the given address up to three times and stops at the first success, so the detect status
 * reflects the last try. Returns a one-element list, or null if an exception escapes the probing.
 */
public ArrayList<Device> detectDeviceByInputIdAddress(String ipAddress)
{
    ArrayList<Device>  detectedDevices = new ArrayList<Device>();
    Device mySingleDevice = null;
    try{
        String myIpAddress = ipAddress;
         System.out.println("CSTCPIP/detectDeviceByInputIdAddress  myIpAddress = " + myIpAddress);

         //try three times
         mySingleDevice = new Device();
         mySingleDevice.setIpAddress(myIpAddress);
         mySingleDevice.setAddress("0");//the default address is "0"
         mySingleDevice.setUUID("");
         //=====================================================
         // in case there IS a device, however, the device can't
         // be found, retry three times
         //=====================================================
         for(int index = 0; index < 3; index++ )
         {
         if(this.getDeviceInformation(mySingleDevice) != 0)
         {
              System.err.println("cs comm not ok!!!!");
              // The socket is closed so that the next try reconnects rather than reusing the
              // failed link.
              this.closeDevicePort( mySingleDevice);
             // set the detect status to be "Invalid" here.
         mySingleDevice.setDetectStatus("Invalid");
         }
         else
           {
                // set the detect status to be "Valid" here.
         mySingleDevice.setDetectStatus("Valid");
         break;
           }
         }//finish retry
         // Status is set to -1 in both outcomes; only the detect status records whether the probe
         // succeeded.
         mySingleDevice.setStatus(-1);
         System.out.println("CSTCPIP/detectDeviceByInputIdAddress uuid = " + mySingleDevice.getUUID());
         //===add the device here always=====
     }catch (SecurityException sex) {
     logger.log(Level.SEVERE, "CSTCP_IP/connectByIdAddress SecurityException : " + sex.getMessage());
     return null;
     } catch (Exception e) {
     logger.log(Level.SEVERE, "CSTCP_IP/connectByIdAddress Exception : " + e.getMessage());
     return null;
     }
     // Always true here, since any exception has already returned null.
     if(mySingleDevice != null)
     {
     detectedDevices.add(mySingleDevice);
     }


     return detectedDevices;
}//finish method detectDeviceByInputIdAddress

}
