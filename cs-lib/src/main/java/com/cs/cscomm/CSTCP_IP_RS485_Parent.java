/*
 * Exchanges request and reply packets with devices over TCP, keeping one socket per IP address in
 * a shared table and reading replies into the inherited cache. sendBytes connects through
 * initiatePort, writes the packet, spins for waitingCommandSleepInternval milliseconds and then
 * calls recData, which collects the number of bytes named by the reply's second byte. A stored
 * socket is reused only while it is not closed; otherwise it is replaced, and a failed write or
 * read drops it so the next call reconnects. autoDiscoverDevice probes every broadcast entry,
 * while detectDeviceByInputIdAddress returns null.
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

public class CSTCP_IP_RS485_Parent extends CSComm
{
/**
 * Size of the reply buffer, and also the length asked for by recData's first read, which starts at
 * offset 0.
 */
protected int TCP_DEFAULT_CACHE_SIZE_PACKAGE_SIZE = 1024;
protected final static int COMM_COMMAND_INTERVAL = 500;
protected final static int COMM_WAITING_RESPONSE_SLEEP_INTERVAL = 15;
protected String theDeviceIpAddress;
protected boolean theDataReceived;   // indicate the data is received;
/**
 * Read from the system property cs.tcp.gateway.port, falling back to 502 when it is absent or not
 * an integer; all addresses use this port.
 */
protected int thePort = Integer.getInteger("cs.tcp.gateway.port", 502);         // the port used for connection, default is 502

protected Hashtable<String, Socket> theAllSockets;
/**
 * Starts at 15 ms, the time sendBytes spins after each write before reading; subclasses can change
 * it.
 */
protected int waitingCommandSleepInternval = COMM_WAITING_RESPONSE_SLEEP_INTERVAL;
protected boolean autoDiscovering=false;
private Logger logger = LicenseConst.getLogger();

public CSTCP_IP_RS485_Parent()
  {
  // A subclass override of initiateCache runs here, before that subclass's field initializers.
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
   // Hashtable rejects null keys, so a null address is turned away first.
   if(ip == null)
     {
     return -10;
     }


   // Only these checks see the trimmed value; the table key and the connect target use ip exactly
   // as given.
   if("".equals(ip.trim()) || "0".equals(ip.trim()) || "0.0.0.0".equals(ip.trim()))
     {
     return -10;
     }



   try{
       if(theAllSockets.get(ip)!= null)
         {
         // reuse the socket only while it is still connected,
         // otherwise close it and open a new one
          if(theAllSockets.get(ip).isConnected() && !theAllSockets.get(ip).isClosed())
           {
             return 0;
           }
        // isConnected stays true once a socket has connected, so only a socket already closed in
        // this process fails the test above.
        theAllSockets.get(ip).close();
        theAllSockets.remove(ip);
       }
      Socket socket = new Socket();
      socket.setSoTimeout(5000);
      // Five seconds both for connecting and, through setSoTimeout, for each read in recData; a
      // timeout there drops the socket.
      socket.connect(new InetSocketAddress(ip, this.thePort), 5000);
      // The socket is stored only after connect succeeds, so a failed attempt is retried on the
      // next call.
      theAllSockets.put(ip,socket);
     return 0;
      }
    catch(UnknownHostException unknownHostException)
     {
     System.err.println("CSTCP_IP_RS485_Parent/initiateTCP UnknownHostException : " + unknownHostException.getMessage());
     logger.log(Level.SEVERE, "CSTCP_IP_RS485_Parent/initiateTCP UnknownHostException : " + unknownHostException.getMessage());
     return -10;
     }
   catch(IOException ioException)
     {
     System.err.println("CSTCP_IP_RS485_Parent/initiateTCP IOException : " + ioException.getMessage());
     logger.log(Level.SEVERE, "CSTCP_IP_RS485_Parent/initiateTCP IOException : " + ioException.getMessage());
     return -10;
     }

 catch(Exception e)
     {
     System.err.println("CSTCP_IP_RS485_Parent/initiateTCP Exception : " + e.getMessage());
     logger.log(Level.SEVERE, "CSTCP_IP_RS485_Parent/initiateTCP Exception : " + e.getMessage());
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
    // The 300 ms value is passed on, but the read is bounded by the 5000 ms socket timeout
    // instead.
    return  sendBytes(d.getIpAddress(),sendPacket, d.getName(),300);
 }

protected int sendBytes(Device d, byte[] sendPacket,int responseTimeOut)
 {
    return sendBytes(d.getIpAddress(),sendPacket, d.getName(), responseTimeOut);
 }

/**
 * Returns -10 when no connection can be made, 0 for a complete reply, -1 for a short or failed
 * read, and -255 when the write or anything else throws.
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
   // Both are cleared because recData skips reading while numBytesReceived is nonzero, and
   // theDataReceived alone decides the result.
   numBytesReceived = 0;
   theDataReceived = false;
   OutputStream out = theAllSockets.get(ip).getOutputStream();
   // The busy wait that follows runs for waitingCommandSleepInternval milliseconds on the CPU,
   // without sleeping, before reading starts. Example: with 15 ms, a reply arriving after 40 ms is
   // still read, because the blocking read then waits up to 5000 ms.
   out.write(sendPacket);

   //=======TIME OUT control========================
   timer = System.currentTimeMillis();
   // when continuous sending data, we have to wait for the command to be  responded
   while ((System.currentTimeMillis() - timer)< waitingCommandSleepInternval)
       {
       }
   //======finish TIME OUT control==================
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
    System.err.println("CSTCP_IP_RS485_Parent/sendBytes IOException : " + ie.getMessage());
    logger.log(Level.SEVERE, "CSTCP_IP_RS485_Parent/sendBytes IOException : " + ie.getMessage());
    // Dropping the socket forces a fresh connection on the next call.
    dropSocket(ip);
    return -255;
    }
  catch (Exception e)
    {
    // This branch keeps the socket in the table.
    System.err.println("CSTCP_IP_RS485_Parent/sendBytes Exception : " + e.getMessage());
    logger.log(Level.SEVERE, "CSTCP_IP_RS485_Parent/sendBytes Exception : " + e.getMessage());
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
 * Reads one reply into cache, using CommConst.byteToInt of cache[1] as the total length counted
 * from index 0, and keeps reading the missing bytes until that length is reached or the stream
 * ends. Example: a first read of 3 bytes with a length of 9 leads to a request for 6 more.
 */
protected boolean recData(String ip)
  {
   boolean isRec = false;
    try
    {
    Socket socket  = theAllSockets.get(ip);
    InputStream in = socket.getInputStream();
    int received  = -1;
    // sendBytes zeroes numBytesReceived first, so only a repeated call without that reset returns
    // here.
    if(numBytesReceived != 0)
     {
     return isRec;
     }

      received = in.read(cache,numBytesReceived,TCP_DEFAULT_CACHE_SIZE_PACKAGE_SIZE);

       numBytesReceived = numBytesReceived + received;

      int count = CommConst.byteToInt(cache[1])  ;
    // A first read longer than count also ends as received, because both the loop and the
    // shortfall check are skipped.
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
      // This is reached when the stream ended early; the caller then sees theDataReceived as false
      // and returns -1.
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
    // This branch keeps the socket, unlike the general branch below.
    isRec = false;
    System.err.println("Errrrrrrrrrrrrrrrrrrrrrrrrrrrr");
     logger.log(Level.SEVERE, "CSTCP_IP_RS485_Parent/recData iOException : " + ex.getMessage());
    return isRec;
    }
    catch(Exception e)
    {
       System.err.println("CSTCP_IP_RS485_Parent/recData Exception : " + e.getMessage());
       logger.log(Level.SEVERE, "CSTCP_IP_RS485_Parent/recData Exception : " + e.getMessage());
     // Timeouts and other read errors drop the socket so the next send reconnects.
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
  // Callers reach this only with an address initiatePort has accepted, so ip is non-null, as
  // Hashtable.remove requires.
  Socket broken = theAllSockets.remove(ip);
  if(broken != null)
    {
    // The entry is already gone, so a failed close is ignored.
    try { broken.close(); } catch (IOException ce) { }
    }
}
/**
 * Closes all sockets and clears the table; the finally pass finds entries only if the first pass
 * threw before the clear.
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
       logger.log(Level.SEVERE, "CSTCP_IP_RS485_Parent/closeAll Exception : " + e.getMessage());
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
     logger.log(Level.SEVERE, "CSTCP_IP_RS485_Parent/closeAll Exception : " + e.getMessage());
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
 * Unlike a filtered search, this probes every broadcast entry, up to twice each, and adds each one
 * with status -1 whatever the result; existingDevices is not read.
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
         // The first character of getIpAddr's text is dropped; an empty string throws, and the
         // catch below skips the entry.
         String myIpAddress = ((IPort) iportInfoList.get(i)).getIpAddr().substring(1);
         System.out.println("CSTCP_IP_RS485_Parent/autoDiscoverDevice broadcast  myIpAddress = " + myIpAddress);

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
              // Removing the socket makes the second try reconnect.
              this.closeDevicePort( mySingleDevice);
         }
         else
           {
            // Setting index to 2 ends the loop after a success.
            index = 2;
           }
         }//finish retry
         //=========================================================================
         mySingleDevice.setMacAddress(((IPort) iportInfoList.get(i)).getMacAddr());

         mySingleDevice.setStatus(-1);
         System.out.println("CSTCP_IP_RS485_Parent/autoDiscoverDevice uuid =  DeviceSerialNumber = " + mySingleDevice.getUUID());
         //===add the device here always=====

         resultDevices.add(mySingleDevice);



     } catch (SecurityException sex) {
         System.err.println("CSTCP_IP_RS485_Parent/autoDiscoverDevice SecurityException : " + sex.getMessage());
         logger.log(Level.SEVERE, "CSTCP_IP_RS485_Parent/autoDiscoverDevice SecurityException : " + sex.getMessage());
     } catch (Exception e) {
         System.err.println("CSTCP_IP_RS485_Parent/autoDiscoverDevice Exception : " + e.getMessage());
         logger.log(Level.SEVERE, "CSTCP_IP_RS485_Parent/autoDiscoverDevice Exception : " + e.getMessage());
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
// The argument is ignored; every socket is closed.
closeAll();
return 0;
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
 * Callers must handle a null result from this class.
 */
public ArrayList<Device> detectDeviceByInputIdAddress(String ipAddress)
{
    //====
    //This function is not implemented for CSTCP_IP_RS485_Parent
    //=====
    return null;
}

}
