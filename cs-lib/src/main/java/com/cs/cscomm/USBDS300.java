/*
 * Implements the CSComm transport over USB through the UsbIo library, talking to one DS300 unit
 * through an input and an output pipe. initiatePort scans device slots for the matching vendor and
 * product IDs, sets configuration 0 with two interfaces and binds both pipes. sendBytes writes a
 * request to the output pipe and reads the reply into the shared cache, opening the port on
 * demand. sendCommand closes the port and repeats the call once when the first attempt fails, and
 * closePort resets the device and unbinds both pipes. Only a fully successful initiatePort sets
 * the initialized flag, which sendBytes checks before any transfer.
 */
package com.cs.cscomm;

import com.cs.device.Device;

import de.thesycon.usbio.UsbIo;
import de.thesycon.usbio.UsbIoPipe;
import de.thesycon.usbio.structs.USBIO_CONFIGURATION_INFO;
import de.thesycon.usbio.structs.USBIO_DATA_BUFFER;
import de.thesycon.usbio.structs.USBIO_INTERFACE_SETTING;
import de.thesycon.usbio.structs.USBIO_SET_CONFIGURATION;
import de.thesycon.usbio.structs.USB_DEVICE_DESCRIPTOR;

import java.util.ArrayList;
import java.util.Vector;

/*
    DS300 USB comm
    - use pipe
 */
public class USBDS300 extends CSComm {
    
    /**
     * DEFAULT_UUID and DEFAULT_DEVICE_NAME label the single device that autoDiscoverDevice
     * reports.
     */
    public final static String DEFAULT_DS300_ADDRESS = "0";
    public final static String DEFAULT_DEVICE_NAME = "DS300";
    public final static String DEFAULT_UUID = "ds300";
    
    /**
     * Ignores its argument. Returns 0 on success or when already initialized. Returns -10 when no
     * slot from 0 to 127 opens a device with DS300_VID and DS300_PID, and -255 when reading the
     * configuration info or binding a pipe fails, or when any exception is thrown.
     */
    @Override
    public int initiatePort(String arg) {
        // if device is already initiated
        if(initialized) {
            return 0;
        }
        myUsbIo = new UsbIo();
        try {
            int devNo = 0;
            boolean openSuccess = false;
            myPipeIn = new UsbIoPipe();
            myPipeOut = new UsbIoPipe();
            
            // Create DeviceList
            Vector<String> DevList = new Vector<String>();
            Vector<String>  DevListNumber = new Vector<String>();
            
            // The device-list handle from the GUID is passed to every open and to both pipe binds
            // below.
            int gDevList = UsbIo.createDeviceList(GUID); 
            //Get Device List by GUID 
            for(int i = 0; i<128; i++){ 
                // On a match the loop breaks while the handle is still open, so close is reached
                // only for failed or non-matching slots; devNo keeps the matching slot index for
                // the pipe binds.
                long Status = myUsbIo.open(i, gDevList, GUID);
                
                if (Status == USBIO_ERR_SUCCESS) {
                    DevListNumber.add(Integer.toString(i));
                    
                    USB_DEVICE_DESCRIPTOR Desc = new USB_DEVICE_DESCRIPTOR();
                    myUsbIo.getDeviceDescriptor(Desc);
                    // Builds a descriptive line per opened device; DevList is only checked for
                    // size afterwards.
                    DevList.add( "Device" + i + " VID:0x" + CommConst.shortToString((short)Desc.idVendor) + " PID:0x" + CommConst.shortToString((short)Desc.idProduct));
                    
                    devNo = i;
                    
                    if( Desc.idProduct == DS300_PID &&
                            Desc.idVendor ==  DS300_VID){
                        openSuccess = true;
                        break;
                    }
                } 
                
                myUsbIo.close();
            }
            
            if(!openSuccess)
            {
                return -10;
            }
            
            
            // buil up the interface list         
            if(DevList.size() == 0)
                return -41;
            
            USBIO_SET_CONFIGURATION conf = new USBIO_SET_CONFIGURATION();
            conf.ConfigurationIndex = 0;
            // Two interfaces, indices 0 and 1, each at alternate setting 0 with a 0x40 (64-byte)
            // maximum transfer size.
            conf.NbOfInterfaces = 2;
            
            conf.InterfaceList[0] = new USBIO_INTERFACE_SETTING();
            conf.InterfaceList[0].AlternateSettingIndex = 0;
            conf.InterfaceList[0].InterfaceIndex = 0;
            conf.InterfaceList[0].MaximumTransferSize = 0x40;
            conf.InterfaceList[1] = new USBIO_INTERFACE_SETTING();
            conf.InterfaceList[1].AlternateSettingIndex = 0;
            conf.InterfaceList[1].InterfaceIndex = 1;
            conf.InterfaceList[1].MaximumTransferSize = 0x40;
            
            // This status is overwritten by the bind results; success of the configuration step is
            // judged by getConfigurationInfo below.
            long Status = myUsbIo.setConfiguration(conf);
            
            USBIO_CONFIGURATION_INFO Info = new USBIO_CONFIGURATION_INFO();
            long err = myUsbIo.getConfigurationInfo(Info);
            if (err == USBIO_ERR_SUCCESS) {
                
               
                for (int i =0; i < Info.NbOfPipes; ++i) {
                    byte   ep   = Info.PipeInfo[i].EndpointAddress;
                    int   type = Info.PipeInfo[i].PipeType;
                    String s = "0x"+CommConst.byteToString(ep)+"  "+type+" "+ep;
                }
                // The input pipe binds to endpoint PIPEIN_ADDRESS and the output pipe to
                // PIPEOUT_ADDRESS, both on devNo. Either bind failing destroys the device list,
                // closes the handle and returns -255.
                byte epAddress = PIPEIN_ADDRESS;                
                Status = myPipeIn.bind(devNo, epAddress, gDevList, GUID);
                
                if(Status != USBIO_ERR_SUCCESS) {
                    initialized = false;
                    UsbIo.destroyDeviceList(gDevList);
                    myUsbIo.close();
                    return -255;
                }
                
                // bind the output pipe
                
                epAddress = (byte)PIPEOUT_ADDRESS;
                Status = myPipeOut.bind(devNo, epAddress, gDevList, GUID);
                
                if(Status != USBIO_ERR_SUCCESS) {
                    initialized = false;
                    UsbIo.destroyDeviceList(gDevList);
                    myUsbIo.close();
                    
                    return -255;
                }
                
                initialized =true;
                
                return 0;
            } else
            {
                initialized = false;
                return -255;
            }
        } 
        catch(Exception e){
            // After printing the message, control falls through to the -255 return with
            // initialized cleared.
            System.out.println("exception:");
            System.out.println(e.getMessage());
        }
        
        initialized = false;
        return -255;
    }

    /**
     * Only acts when initialized: resets the device, unbinds both pipes and closes the handle. It
     * returns -255 if any step throws, leaving initialized true, and 0 otherwise, including when
     * nothing was open.
     */
    @Override
    public int closePort(String arg) {
        if(initialized)
        try {             
            
            int reply = myUsbIo.resetDevice();
            reply = myPipeIn.unbind();
            reply = myPipeOut.unbind();
            myUsbIo.close();
            
            initialized = false;
        } catch (Exception e) {
            return -255;
        }
        return 0;
    }

    /**
     * Makes no USB access and reports at most one device. It returns null when the caller already
     * holds any device; otherwise it returns a one-element list with DEFAULT_DEVICE_NAME and
     * DEFAULT_UUID.
     */
    @Override
    public ArrayList<Device> autoDiscoverDevice(ArrayList<Device> existingDevices) {
        // a device has already been discovered
        if(existingDevices.size() > 0)
            return null;
        
        // only one DS300 available to one computer, not support more than 1
        ArrayList<Device> devices = new ArrayList<Device>();
        Device ds300 = new Device();
        ds300.setUUID(DEFAULT_UUID);
        ds300.setName(DEFAULT_DEVICE_NAME);
        
        devices.add(ds300);

        return devices;
    }

    @Override
    public int configDevice(String parameter, String value) {
        // Unsupported here; -255 is the generic failure code used throughout this class.
        return -255;
    }

    @Override
    public void setPortAddress(String address) {
    }

    @Override
    public String getPortAddress() {
        return "";
    }

    @Override
    public boolean isPortInitialized() {
        return this.initialized;
    }
    
    /**
     * The Device-taking overloads ignore the Device. All of these funnel into sendBytes(byte[],
     * int), with RESPONSE_TIME_OUT (1000) as the default read timeout.
     */
    @Override
    protected int sendBytes(Device dev,byte[] toSend){
        return sendBytes(toSend);
    }
    
    @Override
    protected int sendBytes(Device d,byte[] toSend, int responseTimeOut){
        return sendBytes(toSend, responseTimeOut);
    }
    
    @Override
    protected int sendBytes(byte[] toSend){
        return sendBytes(toSend, RESPONSE_TIME_OUT);
    }
    
    // send byte to usb port with overwrite response time
    protected int sendBytes(byte[] toSend, int time_out) {
        
        // Opens the port on demand and returns -13 if that fails.
        if(!initialized) {
            if(initiatePort("")!=0)
            return -13;
        }
        // when port is initialized properly
        int sendBufSize = toSend.length;
        // Reset before the transfer, so every early return leaves zero bytes counted.
        numBytesReceived = 0;
        
        try{
            // lock the cache while sending and receiving
            synchronized (cache) {
                
                // Holding the cache lock for the whole write-then-read exchange keeps two threads
                // from interleaving a request with another's reply. Requests longer than BUF_SIZE
                // (1024) are rejected with -255 before anything is written.
                USBIO_DATA_BUFFER buf = new USBIO_DATA_BUFFER(BUF_SIZE);
                USBIO_DATA_BUFFER bufRead = new USBIO_DATA_BUFFER(BUF_SIZE);
                
                if (sendBufSize > BUF_SIZE)
                {
                    isLocked = false;
                    return -255;
                }

                // write to the output pipe
                for (int i = 0; i<sendBufSize; i++) {
                    buf.Buffer()[i] = toSend[i];
                }
                
                buf.setNumberOfBytesToTransfer(sendBufSize);
                // The write uses SEND_BYTE_TIME_OUT (100); a timeout status maps to -34 and any
                // other failure to -255, for the read below as well.
                long Status = myPipeOut.writeSync(buf, SEND_BYTE_TIME_OUT);
                if(Status!=USBIO_ERR_SUCCESS)
                {
                    if(Status ==USBIO_ERR_TIMEOUT)
                        return -34;
                    return -255;
                }
                
                // Allows a reply of up to BUF_SIZE bytes within the caller's timeout.
                bufRead.setNumberOfBytesToTransfer(BUF_SIZE );
                
                Status = myPipeIn.readSync(bufRead,time_out  );
                
                if(Status!=USBIO_ERR_SUCCESS) {
                    if(Status ==USBIO_ERR_TIMEOUT)
                        return -34;
                    return -255;
                }

                
                // initiateCache sizes cache at CACHE_SIZE, which equals BUF_SIZE, so a full-size
                // reply fits when copied.
                numBytesReceived = bufRead.getBytesTransferred();
                for (int i = 0; i < numBytesReceived; i++)
                {
                    cache[i] = bufRead.Buffer()[i];
                }
            }
        }
        catch (Exception e)
        {
            isLocked = false;
            return -255;
        }

            isLocked = false;
        
        // Success returns 0; the reply length is in numBytesReceived and the bytes are in cache.
        return 0;
    }

    @Override
    public int sendCommand(Device d, byte[] command, byte[] response) {
        
        // re-try twice
        int reply = sendCommand(d,command,response,2,-1,true);
        // if fail
        if(reply <0)
        {
            // closePort clears initialized, so the next initiatePort rescans and rebinds instead
            // of returning early.
            closePort("");
            reply = sendCommand(d,command,response,2,-1,true);
        }
        
        
        return reply;
    }
    
    @Override
    public int setDisplayDigitNumber(Device dev, byte numOfDigit) {
        return -255;
    }
    
    @Override
    protected void initiateCache() {
        this.cache = new byte[CACHE_SIZE];
    }
    
    @Override
    public int getSampleRate() {
        return -255;
    }
    
    /**
     * Fixed values reported for this device: a maximum file size of 5888 and a default file index
     * of 1.
     */
    @Override
    public int getMaximumFileSize() {
        return 5888;
    }
    
    @Override
    public int getDefaultFileIndex() {
        return 1;
    }
    
    ////////////////////////////////////////////
    // constants
    ////////////////////////////////////////////
    private final   String          GUID = "{325ddf96-938c-11d3-9e34-0080c82727f4}";
    /**
     * Compared against idVendor and idProduct from each device descriptor during the initiatePort
     * scan.
     */
    private final   int             DS300_PID = 0x640;
    private final   int             DS300_VID = 0x16C0;
    /**
     * 0x82 has the USB direction bit set, marking IN endpoint 2; 0x01 is OUT endpoint 1.
     */
    private final   byte            PIPEIN_ADDRESS = (byte)0x82;
    private final   int             PIPEOUT_ADDRESS = 0x01;
    private final   int             CACHE_SIZE        = 1024;
    private final   int             MAX_BUF_SIZE = 1024;
    /**
     * RESPONSE_TIME_OUT is the default read timeout for sendBytes; SEND_BYTE_TIME_OUT is the write
     * timeout.
     */
    private final   int             RESPONSE_TIME_OUT = 1000;
    private final   int             SEND_BYTE_TIME_OUT = 100;
    private final   int             COMM_SEND_COMMAND_INTERVAL = 10;
    public static final int         COMM_RETRY_INTERVAL = 500;
    
    
    // the error returned from fns showed when data is not properly send or received        
    static final long USBIO_ERR_SUCCESS = 0x00000000;       
    /**
     * UsbIo status codes compared against the results of open, bind, writeSync and readSync.
     */
    static final long USBIO_ERR_TIMEOUT = 0xE000100C;
       
    ////////////////////////////////////////////
    // private fields
    ////////////////////////////////////////////
    
    private volatile            UsbIo                               myUsbIo;
    private                     UsbIoPipe                           myPipeIn;
    private                     UsbIoPipe                           myPipeOut;
                                
    /**
     * Set true only at the end of a fully successful initiatePort, and cleared by closePort and by
     * initiatePort's failure paths.
     */
    private                     boolean                             initialized = false;
    private                     String                              deviceDescription ="";
    /**
     * Bounds both a single request and a single reply in sendBytes.
     */
    private                     int BUF_SIZE = 1024;
                                public Object                      sendByteLock = new Object();
                                /**
                                 * Reset to false on several exit paths of sendBytes.
                                 */
                                public volatile boolean   isLocked = false;

    /**
     * Ignores the Device and closes the whole USB port.
     */
    @Override
    public int closeDevicePort(Device dev) {
        return closePort("");
    }
}
