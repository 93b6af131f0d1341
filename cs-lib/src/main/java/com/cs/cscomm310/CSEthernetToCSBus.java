/*
 * Reaches devices on an RS-485 bus through Ethernet converters, reusing the base socket table and
 * the sendCommand path. Discovery, either by broadcast or from one given IP, sets the autoDiscover
 * flag for its duration and clears it in finally. While the flag is set, receiveData bounds the
 * read by elapsed time and publishes progress in numBytesReceived, and sendBytes reports success
 * even without reply bytes. Each gateway is queried through
 * getDeviceInformationListViaEthernetToRS485 with 3315, and the devices it returns are merged into
 * one list.
 */
package com.cs.cscomm310;

import com.cs.cscomm.DiscoverDevicesViaBroadcast;
import com.cs.cscomm.IPort;
import com.cs.device.Device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

/**
 * This class is to communicate with 485 devices through ethernet to a converter.
 */
public class CSEthernetToCSBus extends CSEthernetBase {

    /** Creates a new instance of CSEthernetToCSBus */
    public CSEthernetToCSBus() {
        // Runs after the base constructor has already run, replacing its cache and socket table
        // with new empty ones.
        super.initiateCache();
    }

    @Override
    public ArrayList<Device> autoDiscoverDevice(ArrayList<Device> existingDevices) {
        try {
            autoDiscover = true;
            DiscoverDevicesViaBroadcast bc = new DiscoverDevicesViaBroadcast("tcpipRs485");
            ArrayList iportInfoList = bc.getIPortInfoList();
            int len = iportInfoList.size();
            String myIpAddress;
            ArrayList<Device> devices = new ArrayList<Device>();
            for (int i = 0; i < len; i++) {
                IPort myIPort = (IPort) iportInfoList.get(i);
                // Only converters whose device number is a key in
                // RS485_CONVERT_ETHERNET_DEVICE_NUMBER_HASHMAP are queried; other broadcast
                // replies are skipped.
                if (RS485_CONVERT_ETHERNET_DEVICE_NUMBER_HASHMAP.get(myIPort.getDeviceNumber()) != null) {
                    myIpAddress = myIPort.getIpAddr().substring(1);
                    Device gateWay = new Device();
                    gateWay.setIpAddress(myIpAddress);
                    gateWay.setMacAddress(((IPort) iportInfoList.get(i)).getMacAddr());
                    gateWay.setAddress("0");
                    gateWay.setUUID("");
                    ArrayList<Device> devicesTemp = this.getDeviceInformationListViaEthernetToRS485(gateWay, 3315);
                    // A null or empty result adds nothing.
                    if (devicesTemp != null && devicesTemp.size() > 0) {
                        devices.addAll(devicesTemp);
                    }
                }
            }
            return devices;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("autoDiscoverDevice: " + e.getMessage());
            // Any exception discards the devices gathered so far and returns null.
            return null;
        } finally {
            autoDiscover = false;
        }
    }

    @Override
    protected boolean receiveData(String ip, byte[] response, CSCommDataAnalysisObj obj) {
        boolean isRec = false;
        // In discovery mode the progress count starts from zero.
        if (autoDiscover) {
            numBytesReceived = 0;
        }
        try {
            int totalNeedReceiveBytes = obj.getTotalNeedReceiveBytes();
            if (totalNeedReceiveBytes == 0) {
                return isRec;
            }
            Socket socket = theAllSockets.get(ip);
            InputStream in = socket.getInputStream();
            int receivedBytes = 0;
            if (autoDiscover) {
                // one extra second for every started block of 11520 bytes
                int timeOut = SOCKET_SO_TIME_OUT + (totalNeedReceiveBytes / 11520*1000)+1272;
                if ((totalNeedReceiveBytes % 11520) > 0) {
                    timeOut += 1 * 1000;
                }
                System.out.println("timeOut(s)==" + timeOut);
                long timer = System.currentTimeMillis();
                // Elapsed time is checked only between reads, so one blocking read can still run
                // up to SOCKET_SO_TIME_OUT past the limit; stopping at the limit with some bytes
                // read still returns true.
                while (receivedBytes < totalNeedReceiveBytes && (System.currentTimeMillis() - timer) < timeOut && (receivedBytes += in.read(response, receivedBytes, (totalNeedReceiveBytes - receivedBytes)) )!= -1) {
                    System.out.println("receivedBytes=" + receivedBytes);
                    // receivedBytes is already the running total, so it is copied, not added.
                    numBytesReceived = receivedBytes;
                }
            } else {
                // Outside discovery the reads are bounded only by the socket timeout, and
                // numBytesReceived is not updated.
                while (receivedBytes < totalNeedReceiveBytes && (receivedBytes += in.read(response, receivedBytes, (totalNeedReceiveBytes - receivedBytes)) )!= -1) {
                }
            }
                if (receivedBytes > 0) {
                    isRec = true;
                }
            
        } catch (ArrayIndexOutOfBoundsException ex) {
            isRec = false;
        } catch (Exception e) {
            isRec = false;
        } finally {
        }
        return isRec;
    }

    @Override
    public int sendBytes(Device d, byte[] sendPacket, byte[] response, CSCommDataAnalysisObj obj) {
        String ip = d.getIpAddress();
        int i = initiatePort(ip);
        if (i == -10) {
            return -10;
        }
        if (theAllSockets != null) {
            OutputStream out;
            try {
                numBytesReceived = 0;
                out = theAllSockets.get(ip).getOutputStream();
                out.write(sendPacket);
                boolean reply = receiveData(ip, response, obj);                
                // During discovery a missing reply still returns 0, so the caller goes on to parse
                // whatever the response buffer holds.
                if (autoDiscover || reply) {
                    return 0;
                } else {
                    return -255;
                }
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

    @Override
    public ArrayList<Device> detectDeviceByInputIdAddress(String ipAddress) {
        try {
            autoDiscover = true;
            ArrayList<Device> devices = new ArrayList<Device>();
            Device gateWay = new Device();
            gateWay.setIpAddress(ipAddress);
            gateWay.setAddress("0");
            gateWay.setUUID("");
            ArrayList<Device> devicesTemp = this.getDeviceInformationListViaEthernetToRS485(gateWay, 3315);
            if (devicesTemp != null && devicesTemp.size() > 0) {
                devices.addAll(devicesTemp);
            }
            return devices;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("autoDiscoverDevice: " + e.getMessage());
            return null;
        } finally {
            autoDiscover = false;
        }
    }
}
