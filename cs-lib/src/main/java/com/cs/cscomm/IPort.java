package com.cs.cscomm;

/**
 * One device found by the UDP discovery: its IP address, MAC address and device number.
 */
public class IPort {
    private String ipAddr;
    private String macAddr;
    /**
     * Stays 0 until setDeviceNumber is called. autoDiscoverDevice queries a port only when this
     * number has an entry in RS485_CONVERT_ETHERNET_DEVICE_NUMBER_HASHMAP.
     */
    private int    deviceNumber = 0;

    public String getIpAddr() {
        return ipAddr;
    }

    public void setIpAddr(String ipAddr) {
        this.ipAddr = ipAddr;
    }

    public String getMacAddr() {
        return macAddr;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }

    public int getDeviceNumber() {
        return deviceNumber;
    }

    public void setDeviceNumber(int deviceNumber) {
        this.deviceNumber = deviceNumber;
    }
}
