/*
 * Talks to devices over TCP, keeping one socket per IP address in a shared table that is opened on
 * first send and reused until closed. sendCommand packs a command, sendBytes opens or reuses the
 * socket, writes the packet and calls receiveData to fill the response buffer, and parsePacket
 * then checks the reply. autoDiscoverDevice finds addresses by broadcast and queries each through
 * getDeviceInformation while the autoDiscover flag is set, which lets sendCommand take the device
 * address from the first reply byte. The serial-style sendBytes overloads and the port-address
 * accessors throw UnsupportedOperationException.
 */
package com.cs.cscomm310;

import com.cs.cscomm.CommConst;
import com.cs.cscomm.DiscoverDevicesViaBroadcast;
import com.cs.cscomm.IPort;
import com.cs.device.Device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class CSEthernetBase extends CSCOMMExtend {
    /**
     * Size of the byte cache allocated by initiateCache.
     */
    protected int defaultCacheSize = 1024;
    /** Protocol port. */
    protected int thePort = Integer.getInteger("cs.tcp.gateway.port", 502);
    
    /**
     * Open sockets keyed by the exact IP string passed to initiatePort, so one host written two
     * ways gets two sockets; filled by initiateTCP and emptied by closeDevicePort and closeAll.
     */
    protected Hashtable<String, Socket> theAllSockets;
    /** bytes expected by one frame data from device */
    protected int oneFullFrameFromDeviceBytes = 192;
    /** bytes expected */
    protected int splitFrameDataLength = 255;
    /**
     * Read timeout in milliseconds set on every new socket; a read that blocks this long throws,
     * and receiveData then reports no reply.
     */
    protected int SOCKET_SO_TIME_OUT = 30000;

    public CSEthernetBase() {
        initiateCache();
    }
    
    @Override
    protected void initiateCache() {
        cache = new byte[defaultCacheSize];
        theAllSockets = new Hashtable<String,Socket>();
    }
    
    @Override
    public int initiatePort(String ip) {
        return initiateTCP(ip);
    }

    private int initiateTCP(String ip) {
         if (ip == null) {
             return -10;
        } else {
            if ("".equals(ip.trim()) || "0".equals(ip.trim())
                    || "0.0.0.0".equals(ip.trim())) {
                return -10;
            } else {
                try {
                    Socket socket = theAllSockets.get(ip);
                    if (socket != null) {
                        // the socket of the ip is already initiated
                        return 0;
                    } else {
                        socket = new Socket();
                        // Set before connecting so every later read on this socket is bounded; the
                        // connect itself is limited separately to 2000 ms.
                        socket.setSoTimeout(SOCKET_SO_TIME_OUT);
                        // thePort comes from the cs.tcp.gateway.port system property, or 502 when
                        // it is unset.
                        socket.connect(new InetSocketAddress(ip, thePort), 2000);
                        theAllSockets.put(ip, socket);
                    }        
                } catch (UnknownHostException unknownHostException) {
                    unknownHostException.printStackTrace();
                    return -10;
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                    return -10;
                } catch (Exception e) {
                    e.printStackTrace();
                    return -10;
                }
                return 0;
            }
        }
    }

    @Override
    public int getDefaultFileIndex() {
        return 1;
    }

    @Override
    public int getMaximumFileSize() {
        return 5888;
    }

    @Override
    protected int sendBytes(Device d, byte[] sendPacket) {
        // not supported yet
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected int sendBytes(Device d, byte[] sendPacket, int responseTimeOut) {
        // not supported yet
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected int sendBytes(byte[] sendPacket) {
        // not supported yet
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isPortInitialized() {
        return true;
    }

    @Override
    public int sendBytes(Device d, byte[] sendPacket, byte[] response, CSCommDataAnalysisObj obj) {
        String ip = d.getIpAddress();
         // Opens the socket on first use; later calls for the same IP reuse it.
         int i = initiatePort(ip);
        if (i == -10) {
            return -10;
        }
        if(theAllSockets != null) {
            OutputStream out;
            try {
                // Reset before each exchange so the count covers only this reply.
                numBytesReceived = 0;
                out = theAllSockets.get(ip).getOutputStream();
                out.write(sendPacket);
                boolean reply = receiveData(ip, response, obj);
                 // Returns 0 when any reply bytes arrived, and -255 when none did or when the
                 // write or read throws.
                 if (reply) return 0;
                 else return -255;

            } catch (IOException ioe) {
                ioe.printStackTrace();
                return -255;
            } catch (Exception e) {
                e.printStackTrace();
                return -255;
            } finally {
            }
        }
        return 0;
    }

    /**
     * Reads into response from index 0 until obj.getTotalNeedReceiveBytes() bytes are in, and
     * returns true when the count read is positive. A zero expected length returns false without
     * touching the socket; a read timeout, or a response buffer shorter than the expected length,
     * ends in false through the catch blocks.
     */
    protected boolean receiveData(String ip,byte[] response, CSCommDataAnalysisObj obj) {
        boolean isRec = false;
        try {
            int totalNeedReceiveBytes = obj.getTotalNeedReceiveBytes();
            if (totalNeedReceiveBytes == 0)
                return isRec;
            Socket socket = theAllSockets.get(ip);
            InputStream in = socket.getInputStream();
            int receivedBytes = 0;            
            while (receivedBytes < totalNeedReceiveBytes && (receivedBytes += in.read(response, receivedBytes, (totalNeedReceiveBytes - receivedBytes)) )!= -1) {}
            if (receivedBytes > 0) {
                isRec = true;
            }
            
        } catch (ArrayIndexOutOfBoundsException ex) {
            isRec = false;
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            isRec = false;
        } finally {
        }
        return isRec;
    }

    /**
     * Closes every socket and empties the table; if a close throws, clear is skipped and the table
     * keeps its entries.
     */
    private void closeAll() {
        try {
            if (theAllSockets != null) {
                Enumeration e = theAllSockets.elements();
                while (e.hasMoreElements()) {
                    Socket socket = (Socket) e.nextElement();
                    socket.close();
                }
            }
            theAllSockets.clear();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // close whatever sockets are still in the table
            try {
                if (theAllSockets != null) {
                    Enumeration e = theAllSockets.elements();
                    while (e.hasMoreElements()) {
                        Socket socket = (Socket) e.nextElement();
                        socket.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getSampleRate() {
            return -1;
    }

    @Override
    public int configDevice(String parameter, String value) {
            return -255;
    }

    @Override
    public ArrayList<Device> detectDeviceByInputIdAddress(String ipAddress) {
        return null;
    }

    @Override
    public ArrayList<Device> autoDiscoverDevice(ArrayList<Device> existingDevices) {
        ArrayList<Device> resultDevices = new ArrayList<Device>();
        // Broadcast discovery tagged "ds310"; each reply supplies an IP and a MAC address.
        DiscoverDevicesViaBroadcast bc = new DiscoverDevicesViaBroadcast("ds310");
        ArrayList iportInfoList = bc.getIPortInfoList();
        int len = iportInfoList.size();
        int index;
        int deviceDiscovered;
        try {
            for (int i = 0; i < len; i++) {
                try {
                    // substring(1) drops the first character of the address string returned by
                    // getIpAddr.
                    String myIpAddress = ((IPort) iportInfoList.get(i)).getIpAddr().substring(1);
                    System.out.println("DS310TCPIP/autoDiscoverDevice broadcast  myIpAddress = " + myIpAddress);
                    Device mySingleDevice = new Device();
                    mySingleDevice.setIpAddress(myIpAddress);
                    mySingleDevice.setAddress("0");
                    mySingleDevice.setUUID("");
                    index = 0;
                    // Up to two attempts per address: a nonzero result closes the socket so the
                    // retry reconnects, while a zero result sets index to 2 to end the loop.
                    while (index < 2) {
                        // Set on each attempt so sendCommand copies the first response byte into
                        // the device address.
                        autoDiscover = true;
                        deviceDiscovered = getDeviceInformation(mySingleDevice);
                        if (deviceDiscovered != 0) {
                            System.err.println("cs comm not ok!!!!");
                            closeDevicePort(mySingleDevice);
                            index++;
                        } else {
                            index = 2;
                        }

                    }
                    mySingleDevice.setMacAddress(((IPort) iportInfoList.get(i)).getMacAddr());
                    mySingleDevice.setStatus(-1);
                    // Added whether or not either attempt succeeded, with status -1; an exception
                    // skips the address and clears the flag.
                    resultDevices.add(mySingleDevice);
                    autoDiscover = false;

                } catch (SecurityException se) {
                    autoDiscover = false;
                } catch (Exception e) {
                    autoDiscover = false;
                }

            }
            return resultDevices;
        } finally {

        }
    }

    @Override
    public int closeDevicePort(Device dev) {
          // Returns -255 and keeps the table entry when close throws; otherwise returns 0,
          // including when no socket exists for the IP.
          String ip = dev.getIpAddress();
          Socket soc = theAllSockets.get(ip);
          if (soc!=null){
              try{
                  soc.close();
              }catch(Exception e){
                  return -255;
              }
              theAllSockets.remove(ip);
          }
        return 0;
    }

    @Override
    public int closePort(String portName) {
        // portName is not used; every socket is closed.
        closeAll();
        return 0;
    }

    @Override
    public String getPortAddress() {
        // not supported yet
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setPortAddress(String addr) {
        // not supported yet
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public int getRecordsReadPerSecond() {
        return 1200;
    }
    
    /**
     * Prints each byte as two uppercase hex digits and a space, e.g. 0x0A prints "0A ", with no
     * trailing newline; masking with 0xFF prints a negative byte such as -1 as "FF".
     */
    public static void printHexString(byte[] b) {
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            System.out.print(hex.toUpperCase() + " ");
        }
    }
    
    @Override
    public synchronized int sendCommand(Device d, byte[] command, byte[] response, CSCommDataAnalysisObj obj) {
        int result = -255;
        try {            
            byte[] sendCommandPacket = packPacket(d, command);
            result = sendBytes(d, sendCommandPacket, response, obj);
            // Any nonzero sendBytes result is returned unchanged, before any parsing.
            if (result != 0) {
                return result;
            }
            if (autoDiscover) {
                d.setAddress(String.valueOf(CommConst.byteToInt(response[0])));
            }            
            result = parsePacket(response, obj);
            if (result == 0) {
                // After a successful parse the result is the expected byte count minus four per
                // frame minus one, e.g. 100 expected bytes and 3 frames give 100 - 12 - 1 = 87.
                result = obj.getTotalNeedReceiveBytes() - obj.getNumOfFrameInt() * 4 - 1;
                return result;
            } else if (result == -22) {
                return result;
            } else if (result == -255 || result == -16 || result == -19) {
                System.out.println("sendCommand: receive packet parse error: " + result);
                return result;
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            result = -255;
            return result;
        } finally {
        }
    }
}
