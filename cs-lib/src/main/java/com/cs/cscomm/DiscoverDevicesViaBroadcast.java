/*
 * Finds devices on the local network by broadcasting a fixed UDP command and collecting the
 * replies that arrive within a time window. Each constructor does all the work up front. send()
 * binds a datagram socket and sends the command. A receiveIportData variant turns each reply into
 * an IPort record with the sender address, MAC text and device number. For the first two
 * constructors, getDevicesInfo then maps those records to Device entries. The datagram socket
 * field is shared by send, the receive loops and close, so send must run before any receive. There
 * is also a per-address TCP query, getDeviceInfo(String), that reads identification data.
 */
package com.cs.cscomm;

import com.cs.cscomm.structs.CSCOMM_DEVICE_ID;
import com.cs.device.Device;
import com.cs.license.LicenseConst;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DiscoverDevicesViaBroadcast {


    private Logger logger = LicenseConst.getLogger();
    //iPort info

    private InetAddress         iportBroadcastIP;
    /**
     * Filled only by the String constructor; the other two constructors leave it as an empty list
     * and pass the received records straight to getDevicesInfo.
     */
    private ArrayList           iportInfoList;
    private DatagramPacket      iportDataPacket;
    /**
     * Created in send(), read by both receive loops and released by close().
     */
    private DatagramSocket      iportDataSocket;
    private byte[]              iportBroadcastCom;
    /**
     * Integer.getInteger reads the system property cs.discovery.port and falls back to 8800 when
     * it is absent or not a number.
     */
    private final static int    IPORT_BROADCAST_PORT            = Integer.getInteger("cs.discovery.port", 8800);
    /**
     * Taken from the system property cs.discovery.address; the default is the limited broadcast
     * address, so replies can come from any host on the local segment.
     */
    private final static String IPORT_BROADCAST_IP              = System.getProperty("cs.discovery.address", "255.255.255.255"); // Broadcast ip
    /**
     * Serves as both the socket read timeout and the total length of the collection window, in
     * milliseconds.
     */
    private static       int    IPORT_TIME_OUT                  = 1500;
    /**
     * Size of the receive buffer; DatagramPacket drops any bytes of a reply beyond this length.
     */
    private static       int    DATAGRAM_LENGTH                 = 1024;

    //device info

    private static final int DEVICE_BROADCAST_PORT = Integer.getInteger("cs.tcp.port", 502);
    /**
     * Fixed local port the datagram socket binds to; if another socket already holds it, the
     * constructor fails inside send() and the error is only logged.
     */
    private int LOCAL_DATAGRAM_PORT       = 6789;
    /**
     * Pause in milliseconds between writing the TCP command and reading the reply.
     */
    private static int COMM_COMMAND_INTERVAL = 100;
    private ArrayList    devicesInfoList;
    private CSComm       cscomm;

    /**
     * Closes the given CSComm port first, then broadcasts, collects and converts. The device
     * argument is only checked for null.
     */
    public DiscoverDevicesViaBroadcast(CSComm mycomm, Device device) {
        mycomm.closePort("");
        iportBroadcastCom = initIPortBraodcastComm();
        iportInfoList      = new ArrayList();
        cscomm             = mycomm;
        send();
        devicesInfoList    = getDevicesInfo(receiveIportData(), device);
        System.out.println("DiscoverDevicesViaBroadcast/devicesInfoList="+devicesInfoList.size());
    }

    /**
     * Passes a fresh Device so that the null check in getDevicesInfo passes; cscomm is left unset
     * here.
     */
    public DiscoverDevicesViaBroadcast() {
        iportBroadcastCom = initIPortBraodcastComm();
        iportInfoList     = new ArrayList();
        send();
        devicesInfoList = getDevicesInfo(receiveIportData(), new Device());
    }

    /**
     * Keeps the raw IPort records in iportInfoList and never sets devicesInfoList, so
     * getDevicesInfoList returns null for this constructor.
     */
    public DiscoverDevicesViaBroadcast(String csbus) {
        iportBroadcastCom = initIPortBraodcastComm();
        send();
        iportInfoList = receiveIportData(csbus);
    }



    /**
     * Builds the fixed six-byte payload sent in every broadcast.
     */
    private byte[] initIPortBraodcastComm(){
        // 0xA1 0x15 0x02 0x00 0x00 0xFF
        byte[] myCom = new byte[6];
        myCom[0] =  (byte)0xA1;
        myCom[1] =  0x15;
        myCom[2] =  0x02;
        myCom[3] =  0x00;
        myCom[4] =  0x00;
        myCom[5] =  (byte)0xFF;
        return myCom;
    }

    /**
     * Any failure here is logged and the socket closed, with nothing rethrown, so the calling
     * constructor still goes on to its receive loop.
     */
    private void send() {
        try {
            iportBroadcastIP = InetAddress.getByName(IPORT_BROADCAST_IP);
            iportDataPacket  = new DatagramPacket(iportBroadcastCom, iportBroadcastCom.length, iportBroadcastIP, IPORT_BROADCAST_PORT);
            iportDataSocket  = new DatagramSocket(LOCAL_DATAGRAM_PORT);

            // The timeout is set before sending, so every later receive() blocks for at most
            // IPORT_TIME_OUT ms.
            iportDataSocket.setSoTimeout(IPORT_TIME_OUT);
            iportDataSocket.send(iportDataPacket);
        }catch ( SocketException sex){
            logger.log(Level.WARNING, "DiscoverDevicesViaBroadcast/send SocketException : "+ sex.getMessage());
            close();
        } catch (UnknownHostException nhex){
            logger.log(Level.WARNING, "DiscoverDevicesViaBroadcast/send UnknownHostException : "+ nhex.getMessage());
            close();
        } catch (Exception e){
            logger.log(Level.WARNING, "DiscoverDevicesViaBroadcast/send Exception : "+ e.getMessage());
            close();
        }
    }

    private ArrayList receiveIportData() {
        ArrayList myIPortInfoList = new ArrayList();
        long recStaTime = System.currentTimeMillis();
        byte[] myRB = new byte[DATAGRAM_LENGTH];
        DatagramPacket myPacket = new DatagramPacket(myRB, DATAGRAM_LENGTH);
        // The elapsed-time check only runs between receives, so the loop ends after the first
        // timeout past the window. Example: replies arrive at 200 and 600 ms, and the next receive
        // times out near 2100 ms, so the loop exits with two entries.
        while ((System.currentTimeMillis() - recStaTime) < IPORT_TIME_OUT) {
            // A new IPort is made on each pass. Its values are copied out of the shared buffer
            // myRB before the next receive can overwrite it.
            IPort iportInfo = new IPort();
            try {
                iportDataSocket.receive(myPacket);
                // InetAddress.toString() has the form "host/ip" and starts with the slash when no
                // host name is attached; getDevicesInfo strips that first character.
                iportInfo.setIpAddr(myPacket.getAddress().toString());
                iportInfo.setMacAddr(getIPortMACAddress(myRB));
                iportInfo.setDeviceNumber(getIPortDeviceNumber(myRB));
                System.out.println("device number is "+iportInfo.getDeviceNumber());
                myIPortInfoList.add(iportInfo);
            } catch (Exception e) {
                logger.log(Level.WARNING, "DiscoverDevicesViaBroadcast/receiveIportData Exception : "+ e.getMessage());
                close();
            }
        }
        System.out.println("DiscoverDevicesViaBroadcast/receiveIportData myIPortInfoList == "+myIPortInfoList.size());
        close();
        return myIPortInfoList;
    }

    /**
     * Same loop as receiveIportData(), without the size printout; the csbus argument is not read.
     */
    private ArrayList receiveIportData(String csbus) {
        ArrayList myIPortInfoList = new ArrayList();
        long recStaTime = System.currentTimeMillis();
        byte[] myRB = new byte[DATAGRAM_LENGTH];
        DatagramPacket myPacket = new DatagramPacket(myRB, DATAGRAM_LENGTH);
        while ((System.currentTimeMillis() - recStaTime) < IPORT_TIME_OUT) {
            IPort iportInfo = new IPort();
            try {
                iportDataSocket.receive(myPacket);
                iportInfo.setIpAddr(myPacket.getAddress().toString());
                iportInfo.setMacAddr(getIPortMACAddress(myRB));
                iportInfo.setDeviceNumber(getIPortDeviceNumber(myRB));
                System.out.println("device number is "+iportInfo.getDeviceNumber());
                myIPortInfoList.add(iportInfo);
            } catch (Exception e) {
                logger.log(Level.WARNING, "DiscoverDevicesViaBroadcast/receiveIportData Exception : "+ e.getMessage());
                close();
            }
        }
        close();
        return myIPortInfoList;
    }

    /**
     * Reads bytes 4 to 9 of the reply as signed decimals, each appended after a leading "0".
     * Example: 00 1A 2B 3C 4D FF gives "0:0:26:43:60:77:-1". The buffer always has DATAGRAM_LENGTH
     * bytes, so a short reply still indexes in range.
     */
    private String getIPortMACAddress(byte[] myRB) {
        int myIntMacLeg = 6;
        byte[] myMac = new byte[myIntMacLeg];
        String myStrMacAddr = "0";
        for (int i = 0; i < myIntMacLeg; i++) {
            myMac[i] = myRB[i + 4];
            myStrMacAddr = myStrMacAddr + ":" + myMac[i];
        }
        return myStrMacAddr;
    }

    /**
     * Byte 14 is sign-extended, so raw values 0x80 to 0xFF come back negative. The length check
     * always passes for the DATAGRAM_LENGTH buffer.
     */
    private int getIPortDeviceNumber(byte[] myRB) {
        int intToReturn = 0;
        if(myRB != null && myRB.length > 14){
            intToReturn = myRB[14];
        }
        return intToReturn;
    }

    /**
     * DatagramSocket.close() has no effect on an already closed socket, so the repeated calls from
     * the loops are harmless.
     */
    private void close() {
        if(iportDataSocket!=null){
            iportDataSocket.close();
        }
    }


    public ArrayList getDevicesInfoList(){
        return devicesInfoList;
    }

    public ArrayList getIPortInfoList(){
        return iportInfoList;
    }


    /**
     * Maps each IPort to a Device carrying only its IP and MAC; an entry that throws is logged and
     * skipped, so the result can be shorter than the input. Returns null when device is null.
     */
    private ArrayList getDevicesInfo(ArrayList iportInfoList, Device device) {
        if(iportInfoList.size()<0){
            return null;
        }
        if(device == null){
            return null;
        }
        int leg = iportInfoList.size();
        System.out.println("DiscoverDevicesViaBroadcast/getDevicesInfo/leg="+leg);
        ArrayList myRecDevInfoList = new ArrayList();
        if (leg > 0) {
            for (int i = 0; i < leg; i++) {
                try {
                    // Both receiveIportData variants fill the list with IPort entries.
                    IPort myIPortInfo = (IPort) iportInfoList.get(i);
                    Device dInfo = new Device();
                        // Removes the leading slash of the "/ip" text from InetAddress.toString().
                        String myIP = myIPortInfo.getIpAddr().substring(1);
                    // The bus address is fixed to "0" here; getDeviceInfo(String) takes it from
                    // the reply instead.
                    dInfo.setAddress("0");
                        dInfo.setIpAddress(myIP);
                        dInfo.setMacAddress(myIPortInfo.getMacAddr());
                        myRecDevInfoList.add(dInfo);
                }catch(SecurityException sex){
                    logger.log(Level.WARNING, "DiscoverDevicesViaBroadcast/getDevicesInfoList SecurityException : "+ sex.getMessage());
                    close();
                } catch(Exception e){
                    logger.log(Level.WARNING, "DiscoverDevicesViaBroadcast/getDevicesInfoList Exception : "+ e.getMessage());
                    close();
                }
            }
        }
        return myRecDevInfoList;
    }

    /**
     * Fills a Device through the CSComm given to the first constructor.
     */
    private Device getDeviceInfo(){
        Device myDv = new Device();
        cscomm.getDeviceInformation(myDv);
        return myDv;
    }

    /**
     * Sends the five-byte command over TCP, waits COMM_COMMAND_INTERVAL ms and reads once. It
     * takes byte 0 of the reply as the address and parses the rest with CSCOMM_DEVICE_ID. Returns
     * null for a null or blank ip or on any exception. If parsing fails, it returns a Device with
     * default fields.
     */
    private Device getDeviceInfo(String ip){
        if(ip==null||"".equals(ip.trim())){return null;}
        byte[] myComm = initDeviceBroadcastComm();
        String myIP = ip;
        Socket myS = new Socket();
        byte addressByte = 0;
        byte[] myRecByte = new byte[DATAGRAM_LENGTH];
        Device device = new Device();
        CSCOMM_DEVICE_ID deviceID = new CSCOMM_DEVICE_ID();
        try{
            // Replaces the unconnected placeholder socket; the 500 ms read timeout bounds the read
            // below.
            myS = new Socket(myIP, DEVICE_BROADCAST_PORT);
            myS.setSoTimeout(500);
            OutputStream myOS = myS.getOutputStream();
            myOS.write(myComm);
            InputStream myIS = myS.getInputStream();
            long timer = System.currentTimeMillis();
            // give the device time to answer before reading
            while(System.currentTimeMillis()-timer< COMM_COMMAND_INTERVAL){}
                // A single read takes whatever has arrived; buffer bytes past that stay zero.
                myIS.read(myRecByte);
                addressByte = myRecByte[0];
             if(deviceID.parseByteArray(myRecByte)){
                device.setIdentification(deviceID.DeviceIdentification);
                device.setSoftwareVersion(String.format("%d",deviceID.SoftwareVersion));
                device.setBusVersion(deviceID.BusVersion);
                device.setAddress(String.valueOf(addressByte));
                String uuid = String.valueOf(deviceID.DeviceSerialNumber);

                // Left-pads the serial to eight digits, so 1234 becomes "00001234"; longer values
                // are kept as they are.
                for(int j=uuid.length();j<8;j++){uuid = "0" + uuid;}

                device.setUUID(uuid);
             }
             // Closing again in the finally block is harmless, since a closed Socket ignores
             // further close() calls.
             closeAll(myS, myOS, myIS);
        }catch (UnknownHostException uhex){
            logger.log(Level.WARNING, "DiscoverDevicesViaBroadcast/getDeviceInfo UnknownHostException : "+ uhex.getMessage());
            device = null;
        } catch (IOException ioe) {
            logger.log(Level.WARNING, "DiscoverDevicesViaBroadcast/getDeviceInfo IOException : "+ ioe.getMessage());
            device = null;
        } catch (SecurityException sex){
            logger.log(Level.WARNING, "DiscoverDevicesViaBroadcast/getDeviceInfo SecurityException : "+ sex.getMessage());
            device = null;
        } catch (Exception e) {
            logger.log(Level.WARNING, "DiscoverDevicesViaBroadcast/getDeviceInfo Exception : "+ e.getMessage());
            device = null;
        } finally{
            // Runs on every path, including failures that occur before closeAll is reached.
            close(myS);}
        return device;
    }

    /**
     * Builds the fixed five-byte command for the TCP query.
     */
    private byte[] initDeviceBroadcastComm(){
        byte[] myCom = new byte[5];
        myCom[0] =  0x00;
        myCom[1] =  0x05;
        myCom[2] =  0x41;
        myCom[3] =  (byte)0xBA;
        myCom[4] =  0x00;
        return myCom;
    }


    /**
     * Closes both streams while the socket is still open, then the socket; errors are printed to
     * stderr and never rethrown.
     */
    public static void close(Socket myS){
        if (myS != null) {
            try{
                if(!myS.isClosed()){
                    myS.getOutputStream().close();
                    myS.getInputStream().close();
                }
                myS.close();
            } catch (UnknownHostException uhex){
                System.err.println("DiscoverDevicesViaBroadcast/close UnknownHostException : "+ uhex.getMessage());
            } catch (IOException ioe) {
                System.err.println("DiscoverDevicesViaBroadcast/close IOException : "+ ioe.getMessage());
            } catch (SecurityException sex){
                System.err.println("DiscoverDevicesViaBroadcast/close SecurityException : "+ sex.getMessage());
            } catch (Exception e){
                System.err.println("DiscoverDevicesViaBroadcast/close Exception : "+ e.getMessage());
            }
        }
    }

    /**
     * The first close that fails skips the rest, but the finally block still releases the socket
     * through close(Socket).
     */
    private static void closeAll(Socket myS, OutputStream myOS, InputStream myIS){
        try{
            if (myOS != null) {myOS.close();}
            if (myIS != null) {myIS.close();}
            if (myS != null) {myS.close();}
        } catch (UnknownHostException uhex){
            System.err.println("DiscoverDevicesViaBroadcast/closeAll UnknownHostException : "+ uhex.getMessage());
        } catch (IOException ioe) {
            System.err.println("DiscoverDevicesViaBroadcast/closeAll IOException : "+ ioe.getMessage());
        } catch (SecurityException sex){
            System.err.println("DiscoverDevicesViaBroadcast/closeAll SecurityException : "+ sex.getMessage());
        } catch (Exception e){
            System.err.println("DiscoverDevicesViaBroadcast/closeAll Exception : "+ e.getMessage());
        } finally {close(myS);}
    }
}
