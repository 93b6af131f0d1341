/*
 * Sends commands to devices over TCP and reads back a fixed number of reply bytes, keeping one
 * open socket per device IP in a shared table. sendCommand packs the command, wraps it in a Modbus
 * TCP frame when protocolType asks for it, and hands it to sendBytes. sendBytes connects lazily
 * through initiatePort and reads with receiveData. The reply is then unwrapped, copied into the
 * caller's buffer and checked by parsePacket. The discovery methods set autoDiscover around
 * getDeviceInformation so that sendCommand records the device address from the first reply byte.
 * The wrap and unwrap steps rewrite obj's expected byte count, so they must run in that order.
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
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class CSEthernet310 extends CSCOMMExtend {

    protected int defaultCacheSize = 1024;
    /**
     * Integer.getInteger reads the system property cs.tcp.port and falls back to 502 when it is
     * absent or not a number.
     */
    protected int thePort = Integer.getInteger("cs.tcp.port", 502);
    /**
     * Keyed by the device IP string: initiateTCP adds entries, closeDevicePort removes one, and
     * closeAll clears them all.
     */
    protected Hashtable<String, Socket> theAllSockets;
    protected int oneFullFrameFromDeviceBytes = 192;
    protected int splitFrameDataLength = 255;

    public CSEthernet310() {
        // Builds the socket table here, so it exists before any send or close call uses it.
        initiateCache();
    }

    @Override
    protected void initiateCache() {
        cache = new byte[defaultCacheSize];
        theAllSockets = new Hashtable<String, Socket>();
    }

    @Override
    public int initiatePort(String ip) {
        return initiateTCP(ip);
    }

    private int initiateTCP(String ip) {
        if (ip == null) {
            return -10;
        }
        if ("".equals(ip.trim()) || "0".equals(ip.trim()) || "0.0.0.0".equals(ip.trim())) {
            return -10;
        }
        try {
            if (theAllSockets.get(ip) != null) {
                return 0;
            }
            Socket socket = new Socket();
            // The 30 second read timeout limits each read in receiveData, while connect gives up
            // after 2 seconds.
            socket.setSoTimeout(30000);
            socket.connect(new InetSocketAddress(ip, thePort), 2000);
            // The socket is stored only after connect succeeds, so a failed attempt leaves no
            // entry and the next call tries again.
            theAllSockets.put(ip, socket);
            return 0;
        } catch (UnknownHostException unknownHostException) {
            return -10;
        } catch (IOException ioException) {
            return -10;
        } catch (Exception e) {
            return -10;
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
    public boolean isPortInitialized() {
        // Returns true whatever the socket state, since sendBytes opens a connection on demand for
        // each device.
        return true;
    }

    @Override
    public int sendBytes(Device device, byte[] sendPacket, byte[] response, CSCommDataAnalysisObj obj) {
        String ip = device.getIpAddress();
        int reply;
        if (this.initiatePort(ip) == -10) {
            return -10;
        }
        if (theAllSockets != null) {
            try {
                numBytesReceived = 0;
                OutputStream out = theAllSockets.get(ip).getOutputStream();
                out.write(sendPacket);
                boolean reply1 = receiveData(ip, response, obj);
                if (reply1 == true) {
                    reply = 0;
                } else {
                    reply = -255;
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                reply = -255;
            } catch (Exception ex) {
                ex.printStackTrace();
                reply = -255;
            }
            return reply;
        }

        return 0;
    }

    /**
     * Fills response from offset 0 until obj's expected byte count has arrived. For example, with
     * 20 bytes expected and a first read of 12, the next read asks for the remaining 8 at offset
     * 12. An expected count of 0 gives false. So does a response buffer shorter than that count,
     * because read then throws.
     */
    protected boolean receiveData(String ip, byte[] response, CSCommDataAnalysisObj obj) {
        boolean isRec = false;
        try {
            int totalNeedReceiveBytes = obj.getTotalNeedReceiveBytes();
            if (totalNeedReceiveBytes == 0) {
                return isRec;
            }
            Socket socket = theAllSockets.get(ip);
            InputStream in = socket.getInputStream();
            int receivedBytes = 0;
            while (receivedBytes < totalNeedReceiveBytes) {
                receivedBytes += in.read(response, receivedBytes, totalNeedReceiveBytes - receivedBytes);
                if (receivedBytes == -1) {
                    break;
                }
            }
            if (receivedBytes > 0) {
                isRec = true;
            }
        } catch (ArrayIndexOutOfBoundsException indexException) {
            isRec = false;
        } catch (SocketTimeoutException timeoutException) {
            isRec = true;
        } catch (Exception ex) {
            isRec = false;
        }
        return isRec;
    }

    /**
     * When any close throws, clear is skipped and the finally block walks the remaining entries
     * again, trying to close them; after a normal run the table is already empty and that second
     * pass does nothing.
     */
    private void closeAll() {
        try {
            if (theAllSockets != null) {
                Enumeration sockets = theAllSockets.elements();
                while (sockets.hasMoreElements()) {
                    Socket socket = (Socket) sockets.nextElement();
                    socket.close();
                }
            }
            theAllSockets.clear();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (theAllSockets != null) {
                    Enumeration sockets = theAllSockets.elements();
                    while (sockets.hasMoreElements()) {
                        Socket socket = (Socket) sockets.nextElement();
                        socket.close();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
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
    public ArrayList<Device> autoDiscoverDevice(ArrayList<Device> existingDevices) {
        ArrayList<Device> resultDevices = new ArrayList<Device>();
        IPort myIPort;
        Device mySingleDevice;
        String myIpAddress;

        DiscoverDevicesViaBroadcast bc = new DiscoverDevicesViaBroadcast("ds310");
        ArrayList<IPort> ports = bc.getIPortInfoList();
        int len = ports.size();
        for (int i = 0; i < len; i++) {
            try {
                myIPort = ports.get(i);
                if (myIPort.getDeviceNumber() == IPORT_DEVICE_NUMBER) {
                    // Drops the first character of the broadcast address string before using it as
                    // the device IP.
                    myIpAddress = ports.get(i).getIpAddr().substring(1);
                    System.out.println("DS310TCPIP/autoDiscoverDevice broadcast  myIpAddress = " + myIpAddress);
                    mySingleDevice = new Device();
                    mySingleDevice.setIpAddress(myIpAddress);
                    mySingleDevice.setAddress("0");
                    mySingleDevice.setUUID("");
                    // After a failed try the socket is closed so the second try reconnects;
                    // setting index to 2 ends the loop after the first success.
                    for (int index = 0; index < 2; index++) {
                        // While this flag is set, sendCommand stores byte 0 of each reply as the
                        // device address.
                        autoDiscover = true;
                        int getDeviceInfo = getDeviceInformation(mySingleDevice);
                        if (getDeviceInfo != 0) {
                            System.err.println("cs comm not ok!!!!");
                            closeDevicePort(mySingleDevice);
                            continue;
                        }
                        index = 2;
                        mySingleDevice.setMacAddress(ports.get(i).getMacAddr());
                        mySingleDevice.setStatus(-1);
                        resultDevices.add(mySingleDevice);
                    }
                    autoDiscover = false;
                }
            } catch (SecurityException securityException) {
                autoDiscover = false;
                continue;
            } catch (Exception ex) {
                autoDiscover = false;
                continue;
            }
        }
        return resultDevices;
    }

    @Override
    public synchronized int sendCommand(Device device, byte[] command, byte[] response, CSCommDataAnalysisObj obj) {
        int reply = -255;
        try {
            byte[] sendPacket = command;
            byte[] sendCommandPacket = packPacket(device, sendPacket);
            // Sized before wrapping; the embed step raises obj's expected count, so the buffer is
            // allocated again inside the Modbus branch.
            byte[] receiveResponse = new byte[obj.getTotalNeedReceiveBytes()];
            if (protocolType == PROTOCOL_TYPE_MODBUS_TCP) {
                byte[] sendPacketEmbededModbus = embedCSProtocolToModbusTcpProtocol(sendCommandPacket, obj);
                if (sendPacketEmbededModbus == null) {
                    return -255;
                }
                receiveResponse = new byte[obj.getTotalNeedReceiveBytes()];
                sendCommandPacket = new byte[sendPacketEmbededModbus.length];
                System.arraycopy(sendPacketEmbededModbus, 0, sendCommandPacket, 0, sendPacketEmbededModbus.length);
            }
            // A nonzero result (-10 or -255) is returned as is, before any unwrapping.
            reply = sendBytes(device, sendCommandPacket, receiveResponse, obj);
            if (reply != 0) {
                return reply;
            }
            if (protocolType == PROTOCOL_TYPE_MODBUS_TCP) {
                byte[] csProtocolFramePacket = extractCSProtocolFromModbusTcpProtocol(receiveResponse, obj);
                if (csProtocolFramePacket == null) {
                    return -255;
                }
                // The extract step has already lowered obj's expected count to the payload length,
                // so this buffer matches the unwrapped frames.
                receiveResponse = new byte[obj.getTotalNeedReceiveBytes()];
                System.arraycopy(csProtocolFramePacket, 0, receiveResponse, 0, obj.getTotalNeedReceiveBytes());
            }
            // The caller's response array must hold at least obj's expected count of bytes,
            // otherwise the copy throws and -255 is returned.
            System.arraycopy(receiveResponse, 0, response, 0, obj.getTotalNeedReceiveBytes());
            if (autoDiscover) {
                device.setAddress(String.valueOf(CommConst.byteToInt(response[0])));
            }
            reply = parsePacket(response, obj);
            // Example: 37 expected bytes over 2 frames give 37 - 8 - 1 = 28 payload bytes.
            if (reply == 0) {
                // payload size: received bytes minus 4 overhead bytes per frame and one trailing byte
                int numOfBytesReceived = obj.getTotalNeedReceiveBytes() - obj.getNumOfFrameInt() * 4 - 1;
                return numOfBytesReceived;
            }
            // Every nonzero parse result is returned unchanged; -255, -16 and -19 are additionally
            // logged.
            if (reply == -22) {
                return reply;
            }
            if (reply == -255 || reply == -16 || reply == -19) {
                System.out.println("sendCommand: receive packet parse error: " + reply);
                return reply;
            }
            return reply;
        } catch (Exception ex) {
            ex.printStackTrace();
            reply = -255;
        }
        return reply;
    }

    @Override
    public int closeDevicePort(Device device) {
        String ip = device.getIpAddress();
        Socket soc = theAllSockets.get(ip);
        if (soc != null) {
            try {
                soc.close();
            } catch (Exception ex) {
                return -255;
            }
            theAllSockets.remove(ip);
        }
        return 0;
    }

    @Override
    public int closePort(String port) {
        // The port argument is ignored; every open socket is closed.
        this.closeAll();
        return 0;
    }

    @Override
    public int getRecordsReadPerSecond() {
        return 1200;
    }

    @Override
    protected int sendBytes(Device device, byte[] sendPacket, int responseTimeOut) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected int sendBytes(Device device, byte[] sendPacket) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected int sendBytes(byte[] sendPacket) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * print a byte array as upper-case hex, space separated
     */
    public static void printHexString(byte[] b) {
        // Masking with 0xFF prints negative bytes as two hex digits, so bytes 0x0A and 0xFF print
        // as "0A FF ".
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            System.out.print(hex.toUpperCase() + " ");
        }
    }

    @Override
    public String getPortAddress() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setPortAddress(String addr) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ArrayList<Device> detectDeviceByInputIdAddress(String ipAddress) {
        ArrayList<Device> detectedDevices = new ArrayList<Device>();
        Device mySingleDevice = null;
        int getDeviceInfo;
        try {
            System.out.println("detectDeviceByInputIdAddress IpAddress = " + ipAddress);
            mySingleDevice = new Device();
            mySingleDevice.setIpAddress(ipAddress);
            mySingleDevice.setAddress("0");
            mySingleDevice.setUUID("");
            for (int i = 0; i < 3; i++) {
                autoDiscover = true;
                // Each failed attempt closes the socket, so the next attempt opens a fresh
                // connection.
                getDeviceInfo = getDeviceInformation(mySingleDevice);
                if (getDeviceInfo != 0) {
                    System.err.println("cs comm not ok!!!!");
                    closeDevicePort(mySingleDevice);
                    mySingleDevice.setDetectStatus("Invalid");
                    continue;
                }
                mySingleDevice.setDetectStatus("Valid");
                i = 3;
                mySingleDevice.setStatus(-1);
                if (mySingleDevice != null) {
                    detectedDevices.add(mySingleDevice);
                }
            }
        } catch (SecurityException securityException) {
            autoDiscover = false;
            return null;
        } catch (Exception ex) {
            autoDiscover = false;
            return null;
        } finally {
            autoDiscover = false;
        }
        return detectedDevices;
    }

    /**
     * DS310: wrap a CS protocol packet into a Modbus TCP frame
     */
    private byte[] embedCSProtocolToModbusTcpProtocol(byte[] sendPacket, CSCommDataAnalysisObj obj) {
        if (obj != null) {
            if (obj.getTotalNeedReceiveBytes() > 0) {
                int mbProtocolLen = 9;
                int csProtocolLen = sendPacket.length;

                // The length field counts the unit id, the function code and header byte 8 plus
                // the whole CS packet, so a 10-byte packet gives 13 and a 19-byte frame.
                short mbapLenFlag = (short) (csProtocolLen + 3);
                byte[] mbapLenFlagByte = toHH(mbapLenFlag);

                int modbusPackLen = mbProtocolLen + csProtocolLen;
                byte[] sendPacketEmbededModbus = new byte[modbusPackLen];

                // Bytes 0 to 3 are the transaction and protocol identifiers, all sent as zero.
                sendPacketEmbededModbus[0] = 0x00;
                sendPacketEmbededModbus[1] = 0x00;
                sendPacketEmbededModbus[2] = 0x00;
                sendPacketEmbededModbus[3] = 0x00;
                sendPacketEmbededModbus[4] = mbapLenFlagByte[0];
                sendPacketEmbededModbus[5] = mbapLenFlagByte[1];
                sendPacketEmbededModbus[6] = sendPacket[0];//Device id of Slave
                sendPacketEmbededModbus[7] = 0x47;//functionCallCode 
                sendPacketEmbededModbus[8] = sendPacket[1];

                System.arraycopy(sendPacket, 0, sendPacketEmbededModbus, 9, csProtocolLen);
                // Every reply frame carries its own 9-byte header, so 2 frames with 100 payload
                // bytes expected become 9 * 2 + 100 = 118 bytes to read.
                obj.setTotalNeedReceiveBytes(mbProtocolLen * obj.getNumOfFrameInt() + obj.getTotalNeedReceiveBytes());

                return sendPacketEmbededModbus;
            }
            return null;
        }
        return null;
    }

    /**
     * DS310: strip the Modbus TCP headers from a response and join the CS protocol frames
     */
    private byte[] extractCSProtocolFromModbusTcpProtocol(byte[] response, CSCommDataAnalysisObj obj) {
        if (obj != null) {
            int csProtocolLen = 0;
            int mbProtocolLen = 9;
            int mbProtocolLengthFlagIndex = 8;//modbus response length field index
            if (response == null || response.length < mbProtocolLen) {
                return null;
            }
            if (obj.getNumOfFrameInt() == 1) {
                // Single frame: a length byte of 0x14 copies 20 bytes starting at offset 9 and
                // sets the expected count to 20.
                csProtocolLen = 0xFF & response[mbProtocolLengthFlagIndex];
                if (csProtocolLen > response.length - mbProtocolLen) {
                    return null;
                }

                byte[] csProtocolResponse = new byte[csProtocolLen];
                obj.setTotalNeedReceiveBytes(csProtocolLen);
                System.arraycopy(response, mbProtocolLen, csProtocolResponse, 0, csProtocolLen);
                return csProtocolResponse;
            } else if (obj.getNumOfFrameInt() > 1) {
                int numOfFrameInt = obj.getNumOfFrameInt();
                int readLengthStartIndex = 0;

                // Example: frames of 20 and 15 payload bytes arrive as 53 bytes, and 53 - 2 * 9 =
                // 35 payload bytes are expected.
                int csProtocolFramePacketLen = obj.getTotalNeedReceiveBytes() - numOfFrameInt * mbProtocolLen;
                if (csProtocolFramePacketLen < 0) {
                    return null;
                }
                obj.setTotalNeedReceiveBytes(csProtocolFramePacketLen);
                byte[] csProtocolFramePacket = new byte[csProtocolFramePacketLen];
                int readLenForCSProtocol = 0;
                for (int i = 0; i < numOfFrameInt; i++) {
                    if (readLengthStartIndex + mbProtocolLen > response.length) {
                        return null;
                    }
                    if (i == 0) {
                        csProtocolLen = 0xFF & response[mbProtocolLengthFlagIndex];
                    } else {
                        // each frame's length field sits at the length field index past the end of the previous frame
                        csProtocolLen = 0xFF & response[readLengthStartIndex + mbProtocolLengthFlagIndex];
                    }
                    // The first check keeps the copy inside the received bytes, the second keeps
                    // it inside the joined payload buffer; either failing returns null instead of
                    // throwing.
                    if (csProtocolLen > response.length - readLengthStartIndex - mbProtocolLen
                            || csProtocolLen > csProtocolFramePacketLen - readLenForCSProtocol) {
                        return null;
                    }
                    System.arraycopy(response, readLengthStartIndex + mbProtocolLen, csProtocolFramePacket, readLenForCSProtocol, csProtocolLen);
                    // In the 20-and-15 example the second frame starts at 29, so its length byte
                    // is read at 37.
                    readLengthStartIndex += csProtocolLen + mbProtocolLen;
                    readLenForCSProtocol += csProtocolLen;
                }
                return csProtocolFramePacket;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * convert a short number to a 2-byte big-endian array
     */
    public static byte[] toHH(short n) {
        byte[] b = new byte[2];
        b[1] = (byte) (n & 0xff);
        b[0] = (byte) (n >> 8 & 0xff);
        return b;
    }
}
