/*
 * Talks to a USB measuring device through the UsbIo driver library, exchanging command and
 * response packets over two bulk pipes. initiatePort scans device instances under one driver GUID,
 * opens the first one whose vendor and product IDs match, sets a configuration and binds the bulk
 * IN and OUT endpoints. sendBytes calls initiatePort on demand, writes a packet and reads a
 * response whose length comes from the analysis object. sendCommand wraps that exchange with
 * inherited packing and parsing. Failures come back as negative integer codes rather than
 * exceptions, and the initialized flag decides whether the next send reopens the port.
 */
package com.cs.cscomm310;

import com.cs.cscomm.CommConst;
import com.cs.device.Device;

import de.thesycon.usbio.UsbIo;
import de.thesycon.usbio.UsbIoPipe;
import de.thesycon.usbio.structs.USBIO_CONFIGURATION_INFO;
import de.thesycon.usbio.structs.USBIO_DATA_BUFFER;
import de.thesycon.usbio.structs.USBIO_INTERFACE_SETTING;
import de.thesycon.usbio.structs.USBIO_SET_CONFIGURATION;
import de.thesycon.usbio.structs.USB_DEVICE_DESCRIPTOR;

import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JOptionPane;

public class CSUSB310 extends CSCOMMExtend {

    public static final String DEFAULT_DS300_ADDRESS = "0";
    public static final String DEFAULT_DEVICE_NAME = "DS3XX";
    public static final String DEFAULT_UUID = "ds3XX";
    /**
     * Driver interface GUID passed to createDeviceList, open and both pipe binds; these calls must
     * use the same value to refer to the same device list.
     */
    private final String GUID = "{325ddf96-938c-11d3-9e34-0080c82727f4}";
    private final int DS300_PID = 0x640;//the product ID of DS300
    private final int S331_PID = 0x646;//the product ID of S331
    private final int DS300_VID = 0x16c0;//the vendor ID of DS300
    private final byte PIPEIN_ADDRESS = (byte) 0x82;
    private final int PIPEOUT_ADDRESS = 0x01;
    private final int CACHE_SIZE = 1024;
    private final int MAX_BUF_SIZE = 0x400;
    /**
     * Base read timeout; sendBytes adds one unit per 200 expected bytes, so a 1000-byte response
     * waits 30000 + 1000/200 = 30005.
     */
    private final int RESPONSE_TIME_OUT = 30000;
    private final int SEND_BYTE_TIME_OUT = 1000;
    private final int COMM_SEND_COMMAND_INTERVAL = 10;
    public static final int COMM_RETRY_INTERVAL = 500;
    /**
     * Driver status codes compared against return values: an already-configured result counts as
     * success when setting the configuration, and a timeout maps to -34 in sendBytes.
     */
    static final long USBIO_ERR_SUCCESS = 0L;
    static final long USBIO_ERR_ALREADY_CONFIG = -536866811L;
    static final long USBIO_ERR_TIMEOUT = -536866804L;
    private volatile UsbIo myUsbIo;
    private UsbIoPipe myPipeIn;
    private UsbIoPipe myPipeOut;
    private boolean initialized = false;
    private String deviceDescription = "";
    private int BUF_SIZE = MAX_BUF_SIZE;
    /**
     * Static, so shared by every instance; sendBytes recreates both buffers on each call, sized to
     * the outgoing packet and to the expected response.
     */
    private static USBIO_DATA_BUFFER bufSend;  // class for send data buffer
    private static USBIO_DATA_BUFFER bufRead;  // class for read data buffer
    private static int sendBufSize; // buffer size
    public Object sendByteLock = new Object();
    /**
     * Cleared by sendBytes on both its success and exception paths.
     */
    public volatile boolean isLocked = false;
    /**
     * Keeps the USB init failure dialog to one showing until a later successful initiatePort
     * resets it.
     */
    private boolean usbInitErrorMsgAlreadyPop = false;

    /**
     * return 0 if initial ok
     */
    @Override
    public int initiatePort(String arg) {

        // Returns at once when already open, so the on-demand call from sendBytes costs nothing
        // after the first success.
        if (initialized) {
            return 0;

        } else {
            myUsbIo = new UsbIo();

            try {

                // open the device
                int devNo = 0;
                boolean openSuccess = false;
                this.myPipeIn = new UsbIoPipe();
                this.myPipeOut = new UsbIoPipe();
                int g_hDeviceList;

                Vector<String> DevList = new Vector<String>();
                Vector<String> DevListNumber = new Vector<String>();

                g_hDeviceList = UsbIo.createDeviceList(GUID);

                //check if PID of the available devices are matched
                int Status;
                // Probes indexes 0 to 127; each opened instance that does not match is closed
                // before the next index. A match breaks out first, leaving myUsbIo open on it with
                // devNo holding its index for the pipe binds.
                for (int i = 0; i < 128; i++) {
                    Status = myUsbIo.open(i, g_hDeviceList, GUID);
                    if (Status == USBIO_ERR_SUCCESS) {
                        // device found
                        DevListNumber.add(Integer.toString(i));
                        USB_DEVICE_DESCRIPTOR Desc = new USB_DEVICE_DESCRIPTOR();
                        myUsbIo.getDeviceDescriptor(Desc);
                        DevList.add("Device" + i + " VID:0x"
                                + CommConst.shortToString((short) Desc.idVendor)
                                + " PID:0x"
                                + CommConst.shortToString((short) Desc.idProduct));
                        devNo = i;
                        // Accepts vendor DS300_VID with either product DS300_PID or S331_PID.
                        if (((Desc.idProduct == DS300_PID) && (Desc.idVendor == DS300_VID)) || ((Desc.idProduct == S331_PID) && (Desc.idVendor == DS300_VID))) {
                            openSuccess = true;
                            break;
                        }

                    }
                    myUsbIo.close();
                }

                // did we find our device?
                if (openSuccess == false) {
                    // -10 means no probed instance had a matching vendor and product ID.
                    return -10;
                } else if (DevList.size() == 0) {
                    return -41;
                }

                // set the configuration
                USBIO_SET_CONFIGURATION conf = new USBIO_SET_CONFIGURATION();
                // Tries configuration index 0 with two interfaces first; if the driver rejects it,
                // the same structure is reused for index 1 with one interface, and a second
                // rejection returns -255.
                conf.ConfigurationIndex = 0;    // select configuration 1
                conf.NbOfInterfaces = 2;
                conf.InterfaceList[0] = new USBIO_INTERFACE_SETTING();
                conf.InterfaceList[0].AlternateSettingIndex = 0;
                conf.InterfaceList[0].InterfaceIndex = 0;
                conf.InterfaceList[0].MaximumTransferSize = 64 * 1024;
                conf.InterfaceList[1] = new USBIO_INTERFACE_SETTING();
                conf.InterfaceList[1].AlternateSettingIndex = 0;
                conf.InterfaceList[1].InterfaceIndex = 1;
                conf.InterfaceList[1].MaximumTransferSize = 64 * 1024;

                Status = myUsbIo.setConfiguration(conf);
                System.out.println("setting configuration:  " + Status);
                if (Status == USBIO_ERR_SUCCESS || Status == USBIO_ERR_ALREADY_CONFIG) {
                } else {
                    // setting configuration 2
                    conf.ConfigurationIndex = 1;    // select configuration 2
                    conf.NbOfInterfaces = 1;
                    Status = myUsbIo.setConfiguration(conf);
                    if (Status == USBIO_ERR_SUCCESS || Status == USBIO_ERR_ALREADY_CONFIG) {
                    } else {
                        this.initialized = false;
                        return -255;
                    }
                }
                USBIO_CONFIGURATION_INFO Info = new USBIO_CONFIGURATION_INFO();
                int err = myUsbIo.getConfigurationInfo(Info);
                if (err == USBIO_ERR_SUCCESS) {
                    // Walks every pipe of the active configuration and binds only bulk pipes (type
                    // 2); the endpoint's high bit picks the direction, so 0x82 binds myPipeIn and
                    // 0x01 binds myPipeOut.
                    for (int i = 0; i < Info.NbOfPipes; i++) {
                        byte ep = (byte) Info.PipeInfo[i].EndpointAddress;
                        int type = (int) Info.PipeInfo[i].PipeType;
                        String pipeDescription = "0x" + CommConst.byteToString(ep)
                                + "  " + type + " " + ep;

                        // bulk pipes: IN endpoints have the high bit set
                        if (((ep & (byte) 0x80) == (byte) 0x80)
                                && (type == 2)) {
                            Status = myPipeIn.bind(devNo, ep,
                                    g_hDeviceList, GUID);
                            if (Status != USBIO_ERR_SUCCESS) {
                                this.initialized = false;
                                UsbIo.destroyDeviceList(g_hDeviceList);
                                myUsbIo.close();
                                return -255;
                            }

                        } else if (type == 2) {
                            Status = myPipeOut.bind(devNo, ep,
                                    g_hDeviceList, GUID);
                            if (Status != USBIO_ERR_SUCCESS) {
                                this.initialized = false;
                                UsbIo.destroyDeviceList(g_hDeviceList);
                                myUsbIo.close();
                                return -255;
                            }
                        }
                    }

                    //连接成功
                    this.initialized = true;
                    usbInitErrorMsgAlreadyPop = false;

                    return 0;

                } else {
                    this.initialized = false;
                    return -255;
                }

            } catch (Exception e) {
                // Any exception from the driver ends as -255 with the port marked uninitialized.
                System.out.println(e.getMessage());
                this.initialized = false;
                return -255;
            }
        }
    }

    @Override
    public int closePort(String arg) {

        // Closes both pipes before the device handle; if a close throws, -255 is returned and
        // initialized stays true.
        if (initialized) {
            try {
                myPipeIn.close();
                myPipeOut.close();
                myUsbIo.close();
                this.initialized = false;
} catch (Exception e) {
    return -255;
}
        }
        return 0;

    }
    
    @Override
    public int closeDevicePort(Device dev){
        // The device argument is ignored because the port is found by searching rather than by a
        // stored address.
        return closePort("");
    }

    @Override
    public int configDevice(String parameter, String value) {
        // Reports -255 because this port does not accept configuration parameters.
        return -255;
    }

    @Override
    public void setPortAddress(String address) {
        /*
         * 使用自动搜寻设备动作，因此不存有地址实例
         */
    }

    @Override
    public String getPortAddress() {
        /*
         * 使用自动搜寻设备动作，因此不存有地址实例
         */
        return "";
    }

    @Override
    public boolean isPortInitialized() {
        return initialized;
    }

    @Override
    public int setDisplayDigitNumber(Device dev, byte numOfDigit) {
        return -255;
    }

    @Override
    public int getSampleRate() {
        return -255;
    }

    @Override
    public int getMaximumFileSize() {
        return 5888;
    }

    @Override
    public int getDefaultFileIndex() {
        return 1;
    }

    @Override
    public int sendBytes(Device d, byte[] sendPacket, byte[] response, CSCommDataAnalysisObj obj) {

        if (!initialized) {
            // Opens the port on demand; on failure the localized usb_init_fail message is shown
            // once and -13 is returned.
            int init_reply = initiatePort("");
            if (init_reply != 0) {
                if (!usbInitErrorMsgAlreadyPop) {
                    JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("com/cs/cslibText").getString("usb_init_fail"));
                    usbInitErrorMsgAlreadyPop = true;
                }
                return -13;
            }

        }

        int totalNeedReceiveBytes = 0;
        totalNeedReceiveBytes = obj.getTotalNeedReceiveBytes();
        // The expected response length sizes the read buffer, so zero returns -255 before any
        // transfer is attempted.
        if (totalNeedReceiveBytes == 0) {
            return -255;
        }

        sendBufSize = sendPacket.length;
        try {
            bufSend = new USBIO_DATA_BUFFER(sendBufSize); // create buffer for send data
            bufRead = new USBIO_DATA_BUFFER(totalNeedReceiveBytes);    // create buffer for read data

            // Copies the packet byte by byte into the driver-owned send buffer and then declares
            // the whole length for transfer.
            for (int i = 0; i < sendBufSize; i++) {
                bufSend.Buffer()[i] = sendPacket[i];
            }
            bufSend.setNumberOfBytesToTransfer(sendBufSize);

            int Status;
            // A write timeout returns -34 and leaves the port open. Any other write failure clears
            // initialized, so the next call reopens the device.
            Status = myPipeOut.writeSync(bufSend, SEND_BYTE_TIME_OUT);
            if (Status != USBIO_ERR_SUCCESS) {
                if (Status == USBIO_ERR_TIMEOUT) {
                    return -34;
                }
                this.initialized = false;
                return -255;
            } else {
                bufRead.setNumberOfBytesToTransfer(totalNeedReceiveBytes);

                // larger responses get a longer read timeout
                int responseTimeOut = totalNeedReceiveBytes / 200 + RESPONSE_TIME_OUT;
                // A read timeout returns -34 and any other read failure returns -255; neither
                // clears initialized.
                Status = myPipeIn.readSync(bufRead, responseTimeOut);
                if (Status != USBIO_ERR_SUCCESS) {
                    if (Status == USBIO_ERR_TIMEOUT) {
                        return -34;
                    } else {
                        return -255;
                    }
                } else {
                    // Copies only the bytes actually received, so response must be at least that
                    // long; a shorter array makes arraycopy throw, which the catch turns into
                    // -255.
                    System.arraycopy(bufRead.Buffer(), 0, response, 0, bufRead.getBytesTransferred());
                }
            }
        } catch (Exception e) {
            this.isLocked = false;
            return -255;
        }
        this.isLocked = false;
        return 0;
    }

    @Override
    protected int sendBytes(Device d, byte[] sendPacket) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected int sendBytes(Device d, byte[] sendPacket, int responseTimeOut) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected int sendBytes(byte[] sendPacket) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ArrayList<Device> autoDiscoverDevice(ArrayList<Device> existingDevices) {
        // only discover when no device is known yet
        if (existingDevices.size() > 0) {
            // Discovery runs only when no device is known yet; otherwise null is returned.
            return null;
        }

        try {
            // While this flag is set, sendCommand stores the first response byte as the device
            // address; the finally block clears it even when an exception escapes.
            autoDiscover = true;
            ArrayList<Device> result = new ArrayList<Device>();
            Device dev = new Device();
            result.add(dev);

            // The inherited getDeviceInformation drives a full command exchange on the new Device;
            // a negative reply means the device did not answer properly and discovery yields null.
            int reply = getDeviceInformation(dev);

            if (reply < 0) {
                System.err.println("cs comm is not ok!!!!");
                return null;
            }
            System.err.println("cs comm is ok!!!!");

            return result;

        } catch (Exception e) {
            return null;
        } finally {
            autoDiscover = false;
        }
    }

    @Override
    protected void initiateCache() {
        this.cache = new byte[CACHE_SIZE];
    }

    @Override
    public synchronized int sendCommand(Device d, byte[] command, byte[] response, CSCommDataAnalysisObj obj) {
        int reply = -255;

        try {
            byte[] sendCommandPacket = packPacket(d, command);

            reply = sendBytes(d, sendCommandPacket, response, obj);
            if (reply != 0) {
                return reply;
            }

            if (autoDiscover) {
                // The first response byte is the device address, stored as a decimal string; 0x05
                // becomes "5".
                d.setAddress(String.valueOf(CommConst.byteToInt(response[0])));
            }

            reply = parsePacket(response, obj);
            if (reply == 0) {
                // On success, returns the payload length: the total expected bytes minus 4 per
                // frame minus the leading address byte. For example, 101 bytes with 5 frames give
                // 101 - 20 - 1 = 80.
                return obj.getTotalNeedReceiveBytes() - (obj.getNumOfFrameInt() * 4) - 1;//-1是为了扣除返回结果的第一个字节：地址

            } else if (reply == -22) {
                return reply;
            } else if (reply == -255 || reply == -16 || reply == -19) {
                System.out.println("sendCommand: receive packet parse error: " + reply);
                return reply;
            } else {
                return reply;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return -255;
        }
    }
    
    
}
