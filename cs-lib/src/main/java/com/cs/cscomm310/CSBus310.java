/*
 * Drives a serial bus through a javax.comm port: it opens the port on demand, writes a framed
 * command and reads a reply whose length the caller states, within a timeout derived from that
 * length and the baud rate. The port, its streams and the open flag are static, so all instances
 * share one connection. sendCommand frames the command, calls the four-argument sendBytes, then
 * parses the reply or, during auto-discovery, takes its first byte as a device address.
 */
package com.cs.cscomm310;

import com.cs.cscomm.CommConst;
import com.cs.device.Device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.swing.JOptionPane;

public class CSBus310 extends CSCOMMExtend {
    protected final int RS485_RESPOND_BASE_TIME_OUT = 10000;
    private  final int GET_DEVICE_INFORMATION_TIME_OUT = 1000;
    private final int WAITING_SLEEP_INTERVAL = 8;
    /**
     * Static like the port objects below, so opening or closing through one instance affects all
     * of them; initiatePort returns -4 while it is true, and sendBytes reopens the port when it is
     * false.
     */
    protected static boolean isPortInited = false;
    static CommPortIdentifier portId;
    static SerialPort serialPort;
    static OutputStream out;
    static InputStream in;
    protected int myPortNumber = 1;
    /**
     * 0 makes initiatePort fall back to the 115200 in the port string, but sendBytes divides by
     * this value in auto-discovery mode, so it must be non-zero there.
     */
    protected int myBaudrate = 0x1C200;
    private static final int MAX_BAUD_RATE = 0x1C200;

    public CSBus310(){

    }

    public CSBus310(int portNumber,int baudrate){
        myPortNumber = portNumber;
        myBaudrate = baudrate;
        System.out.println("CSBus310 port number: " + myPortNumber);
    }

    public static final String CS_BUS_PORT_OPEN_FORMAT_ARGUMENT =
            "COM%d,115200,8,1,0";
    /**
     * Per instance: once set, later failures show no dialog; it is also set after a successful
     * open.
     */
    private boolean initPortWarningDisplayed = false;
    private static final int MAX_DELAY_IN_BUS = 270;
    public static final String BROADCAST_ADDRESS = "0";
    public static final int MAX_DEVICES_ALLOWED = 255;
    public static final int DEVICE_ADDRESS_START = 1;
    public static final int DEVICE_ADDRESS_END = 255;
    public static final String REG_KEY_USB_CS_I567X_ADAPTOR_ROOT = "SYSTEM\\CurrentControlSet\\Enum\\USB\\Vid_16c0&Pid_0644";
    public static final String REG_SAVE_FILE_NAME = "CSAdaptor.reg";

    @Override
    protected void initiateCache() {
        cache = new byte[512];
    }

    /**
     * Returns 0 on success, -4 if the shared port is already open, -255 if the converter check
     * fails, -7 if the port is in use and -10 for any other failure; arg is overwritten below, so
     * only myPortNumber and myBaudrate shape the settings.
     */
    public int initiatePort(String arg) {
        if (isPortInited) {
            return -4;
        }

        if (!existCSConverter()) {
            if (!initPortWarningDisplayed) {
                JOptionPane.showMessageDialog(
                        null, "<html>Failed to communicate to CS I-756x converter.<br> "
                                + "<br>Please make sure you connect to a CS I-756x converter and set the right COM port number <br>in the Communication Settings."
                        + "<br><br></html>");
                initPortWarningDisplayed = true;
            }
            return -255;
        }
        try {
            // For port 3, "COM3,115200,8,1,0" yields the name "COM3", then baud 115200 (unless
            // myBaudrate is non-zero), 8 data bits, 1 stop bit and parity 0, each cut off the
            // front of arg in turn.
            arg = String.format("COM%d,115200,8,1,0", myPortNumber);
            String portName = arg.substring(0, arg.indexOf(","));
            // Cleared before opening so the catch blocks close only a port opened by this call.
            serialPort = null;
            arg = arg.substring(arg.indexOf(",") + 1);
            portId =
                    CommPortIdentifier.getPortIdentifier(portName);
            // Opens under the owner name "CS-Bus", waiting up to 1000 ms; an unknown port name
            // throws and ends in the generic catch with -10.
            serialPort = (SerialPort) portId.open("CS-Bus", 1000);

            if (serialPort == null) {
                return -10;
            }
            int baudrate = myBaudrate!=0?myBaudrate:Integer.parseInt(arg.substring(0, arg.indexOf(",")));
            System.out.println("CSBus310 baudrate: " + baudrate);
            arg = arg.substring(arg.indexOf(",") + 1);
            int dataBits = Integer.parseInt(arg.substring(0, arg.indexOf(",")));
            arg = arg.substring(arg.indexOf(",") + 1);

            int stopBits = Integer.parseInt(arg.substring(0, arg.indexOf(",")));
            arg = arg.substring(arg.indexOf(",") + 1);
            int parity = Integer.parseInt(arg);
            serialPort.setSerialPortParams(baudrate,
                    dataBits,
                    stopBits,
                    parity);
            serialPort.notifyOnDataAvailable(true);
            serialPort.enableReceiveTimeout(2000);
            out = serialPort.getOutputStream();
            in = serialPort.getInputStream();
            initPortWarningDisplayed = true;
        } catch (PortInUseException pe) {
            pe.printStackTrace();
            System.out.println("CSBus310 initialPort - Port In Use: " + pe.getMessage());
            if (!initPortWarningDisplayed) {
                JOptionPane.showMessageDialog(null,
                        "COM port occupied. Please close other program that may be using it and try again.",
                        "Failure", 0);
                initPortWarningDisplayed = true;
            }

            return -7;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            System.out.println("CSBus310 initialPort -io =============: " + ioe.getMessage());
            if (serialPort != null) {
                serialPort.close();
            }
            return -10;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("CSBus310 initialPort: " + e);
            if (serialPort != null) {
                serialPort.close();
            }
            if (!initPortWarningDisplayed) {
                initPortWarningDisplayed = true;
            }
            return -10;
        }
        isPortInited = true;

        return 0;
    }

    private boolean existCSConverter() {
        return true;
    }

    @Override
    public int closePort(String art) {
        if (isPortInited == false) {
            return 0;
        }
        serialPort.close();
        isPortInited = false;
        return 0;
    }

    @Override
    protected int sendBytes(byte[] sendPacket) {
        throw new UnsupportedOperationException("Not supported yet.");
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
    public int sendBytes(Device d, byte[] sendPacket, byte[] response,
                            final CSCommDataAnalysisObj obj) {
        // Opens the port lazily; initiatePort replaces the string passed here, and any non-zero
        // result, including -4, becomes -10.
        if (!isPortInited) {
            if (this.initiatePort("COM%d,19200,8,1,0") != 0) {
                return -10;
            }
        }

        try {
            numBytesReceived = 0;
            dataReceived = false;
            out.write(sendPacket);

            final int totalNeedReceiveBytes = obj.getTotalNeedReceiveBytes();

            final int[] receivedBytes = new int[1];
            receivedBytes[0] = 0;

            int timeOut = 0;
            if (autoDiscover == true) {
                // The auto-discovery timeout grows as the baud rate falls: at 115200 it is 10000 +
                // 1×270 + 0 (130/115200 by integer division) = 10270 ms; at 9600 it is 10000 +
                // 12×270 + 0 = 13240 ms.
                timeOut = 10000 + ((115200 / myBaudrate) * MAX_DELAY_IN_BUS) + (130 / myBaudrate);
            } else {
                // Adds one second per full 11520 expected bytes plus 1272 ms; for 100 bytes that
                // is 10000 + 0 + 1272 = 11272, and the check below adds 1000 for 12272 ms.
                timeOut = 10000 + (totalNeedReceiveBytes / 11520) * 1000 + 1272;
            }

            if (totalNeedReceiveBytes % 11520 > 0) {
                timeOut = timeOut + 1000;
            }
            long timer = System.currentTimeMillis();
            // Each read asks only for the bytes still missing and writes at the running offset, so
            // a reply split across several reads is reassembled in place; response must hold at
            // least totalNeedReceiveBytes.
            while (receivedBytes[0] < totalNeedReceiveBytes
                    && (System.currentTimeMillis() - timer) < timeOut) {
                int recNum = in.read(response, receivedBytes[0], totalNeedReceiveBytes - receivedBytes[0]);
                if (recNum == -1) {
                    break;
                } else {
                    receivedBytes[0] += recNum;
                }
            }
            if (autoDiscover == true) {
                numBytesReceived = receivedBytes[0];
            }

            // Only a reply with no bytes counts as a timeout (-1), which includes a
            // totalNeedReceiveBytes of 0; a partial reply still returns 0.
            if (receivedBytes[0] <= 0) {
                return -1;
            }

            return 0;
        } catch (IOException ie) {
            System.out.println("CSBus310 sendBytes: " + ie.getMessage());
            return fixWaitCommEventError();
        } catch (Exception e) {
            System.out.println("CSBus310 sendBytes: " + e.getMessage());
            return -255;
        }
    }

    @Override
    public boolean isPortInitialized() {
        return isPortInited;
    }

    @Override
    public ArrayList<Device> autoDiscoverDevice(ArrayList<Device> existingDevices) {
        try {
            autoDiscover = true;

            return getDeviceInformationList(3315);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("autoDiscoverDevice: " + ex.getMessage());
        } finally {
            autoDiscover = false;
        }
        return null;
    }

    /**
     * Closes both streams, logging rather than throwing on close errors, then detaches listeners,
     * closes the port and clears the shared flag so the next send reopens it; -255 is passed back
     * as the send result.
     */
    private int fixWaitCommEventError() {
        try {
            out.close();
        } catch (IOException ex) {
            Logger.getLogger(CSBus310.class.getName()).log(Level.SEVERE, null, ex);
        }
        try {
            in.close();
        } catch (IOException ex) {
            Logger.getLogger(CSBus310.class.getName()).log(Level.SEVERE, null, ex);
        }
        serialPort.removeEventListener();
        serialPort.close();
        isPortInited = false;
        return -255;
    }

    private boolean dataReceived;
    private int responseTimeOut = 800;

    @Override
    public synchronized int sendCommand(Device d, byte[] command, byte[] response, final CSCommDataAnalysisObj dataObject) {
        int reply = -255;
        int retryTimes = 1;
        for (int retry = 0; retry < retryTimes; retry++) {
            try {
                byte[] sendPacket = packPacket(d, command);
                reply = sendBytes(d, sendPacket, response, dataObject);

                if (reply >= 0) {
                    if (autoDiscover) {
                        // In auto-discovery the first reply byte, read unsigned, becomes the
                        // device address and parsing is skipped, so reply stays 0.
                        d.setAddress(String.valueOf(CommConst.byteToInt(response[0])));
                    }
                    if (!autoDiscover) {
                        reply = parsePacket(response, dataObject);
                    }
                    if (reply == 0) {
                        // Returns the payload length, which is total expected bytes less 4 per
                        // frame and 1 more; for 105 bytes and one frame, 105 - 4 - 1 = 100.
                        return dataObject.getTotalNeedReceiveBytes() - dataObject.getNumOfFrameInt() * 4 - 1;
                    } else if (reply == -22) {
                        return reply;
                    } else if (reply == -255 || reply == -16 || reply == -19) {
                        System.out.println("sendCommand: receive packet parse error: " + reply);
                        continue;
                    } else {
                        return reply;
                    }
                } else {
                    if (reply == -1) {
                        System.out.println("485 sendCommand COMM_TIMEOUT reply=" + reply);
                        return -1;
                    } else {
                        System.out.println("485 sendCommand COMM_FAIL reply=" + reply);
                        return -255;
                    }
                }
            } catch (Exception ex) {
                System.out.println("sendCommand: " + ex.getMessage());
                return -255;
            }
        }
        return reply;
    }

    @Override
    public Device detectDeviceByDeviceAddress(String dest) {
        int i;
        Device mySingleDevice = null;
        try {
            for (i = 0; i < 3; i++) {
                System.out.println("detectDeviceByDeviceAddress address = " + dest);
                mySingleDevice = getDeviceInfoByDeviceAddress(dest);
                if (mySingleDevice != null) {
                    mySingleDevice.setDetectStatus("Valid");
                    mySingleDevice.setStatus(-1);
                    break;
                } else {
                    System.err.println("cs comm not ok!!!!");
                    closeDevicePort(mySingleDevice);
                }
            }
        } catch (SecurityException sex) {
            mySingleDevice = null;
        } catch (Exception e) {
            mySingleDevice = null;
        }
        return mySingleDevice;
    }

    @Override
    public boolean clearLoggedMemory() {
        return false;
    }

    @Override
    public int configDevice(String address, String interval) {
        return -255;
    }

    @Override
    public Timestamp getDeviceTime() {
        return new Timestamp(System.currentTimeMillis());
    }

    @Override
    public int getSampleRate() {
        return -1;
    }

    @Override
    public int getMaximumFileSize() {
        return 5888;
    }

    @Override
    public int getDefaultFileIndex() {
        return 1;
    }

    public static void retryInterval() {
        try {
            Thread.sleep(500);
        } catch (Exception e) {
        }
    }

    @Override
    public int closeDevicePort(Device dev) {
        return closePort(null);
    }

    @Override
    public String getPortAddress() {
        return "";
    }

    @Override
    public void setPortAddress(String addr) {
    }
}
