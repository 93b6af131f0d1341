/*
 * Swing test window that drives a USBDS300 connection by hand. The constructor builds the widgets,
 * fills a set of CSCOMM structs with fixed sample values, sizes the window and creates the
 * USBDS300 held in ds300. Initialize opens the USB port. Send passes the text field's bytes to
 * sendCommand and shows the reply as hex. Test Commands runs a fixed sequence of serial, address,
 * channel-count and channel-info calls against address "85". jButton3 exercises the CommConst byte
 * conversions and a sensor-setting read, and closing the window closes the port.
 */
package com.cs.cscomm;

import com.cs.cscomm.structs.CSCOMM_ALARM_SETTINGS;
import com.cs.cscomm.structs.CSCOMM_ANA_CH_SETTTING_TYPE;
import com.cs.cscomm.structs.CSCOMM_ANA_SETTINGS;
import com.cs.cscomm.structs.CSCOMM_COMM_CHANNEL_INFO;
import com.cs.cscomm.structs.CSCOMM_DEVICE_ID;
import com.cs.cscomm.structs.CSCOMM_FA300_SETTINGS;
import com.cs.cscomm.structs.CSCOMM_SENSOR_SETTING_STRUCT;
import com.cs.cscomm.structs.CSCOMM_VA300_SETTINGS;
import com.cs.cscomm.structs.CSCOMM_VALUE_DISPLAY_FORMAT;
import com.cs.device.Device;

import javax.swing.JFrame;

public class TestDialog extends JFrame{
    /**
     * Sample structs filled once by buildStructs; of these, only channelSetting is sent to the
     * device, by the Test Commands handler.
     */
    private                     CSCOMM_ALARM_SETTINGS                   alarmSetting;
    private                     CSCOMM_COMM_CHANNEL_INFO                channelSetting;
    private                     CSCOMM_DEVICE_ID                        deviceID;
    private                     CSCOMM_VALUE_DISPLAY_FORMAT             valueDisplayFormat;
    private                     CSCOMM_ANA_CH_SETTTING_TYPE             anaChSettingType;
    private                     CSCOMM_ANA_SETTINGS                     anaSetting;
    private     CSCOMM_FA300_SETTINGS       fa300Setting; 
    private     CSCOMM_VA300_SETTINGS       va300Setting;
    
    /** Creates new form TestDialog */
    public TestDialog() {
        myInit();
    }
    
    /**
     * ds300 is assigned here rather than at its declaration, and the Initialize, Send, Test
     * Commands and window-close handlers all dereference it.
     */
    private void myInit() {
        initComponents();
        
        buildStructs();
        
        // Runs after the pack() inside initComponents, so these fixed bounds replace the packed
        // size.
        setBounds(100,100,800,600);
        
        ds300 = new USBDS300();

    }

    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jButtonInit = new javax.swing.JButton();
        jButtonSend = new javax.swing.JButton();
        jTextSend = new javax.swing.JTextField();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jLabelStatus = new javax.swing.JLabel();
        jTextReceived = new javax.swing.JTextField();
        jButton3 = new javax.swing.JButton();
        jButtonTestCommands = new javax.swing.JButton();

        // With a null layout, each component is placed by its own absolute setBounds call after
        // being added, so moving a widget means editing its coordinates.
        getContentPane().setLayout(null);

        // Disposing the frame on close is what delivers the windowClosed event to the listener
        // below, which closes the USB port.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Test Dialog");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosed(java.awt.event.WindowEvent evt) {
                formWindowClosed(evt);
            }
        });

        jButtonInit.setText("Initialize");
        jButtonInit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonInitActionPerformed(evt);
            }
        });

        getContentPane().add(jButtonInit);
        jButtonInit.setBounds(150, 150, 93, 23);

        jButtonSend.setText("Send");
        jButtonSend.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSendActionPerformed(evt);
            }
        });

        getContentPane().add(jButtonSend);
        jButtonSend.setBounds(300, 150, 100, 23);

        jTextSend.setRequestFocusEnabled(false);
        getContentPane().add(jTextSend);
        jTextSend.setBounds(130, 50, 360, 20);

        jLabel1.setText("To Send:");
        getContentPane().add(jLabel1);
        jLabel1.setBounds(30, 50, 80, 15);

        jLabel2.setText("Received:");
        getContentPane().add(jLabel2);
        jLabel2.setBounds(30, 270, 54, 15);

        jLabelStatus.setText("not initialized");
        getContentPane().add(jLabelStatus);
        jLabelStatus.setBounds(130, 100, 290, 15);

        // Initial text only; each Send replaces it with the hex reply or clears it.
        jTextReceived.setText("使用默认设置");
        getContentPane().add(jTextReceived);
        jTextReceived.setBounds(130, 270, 370, 21);

        jButton3.setText("jButton3");
        jButton3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });

        getContentPane().add(jButton3);
        jButton3.setBounds(400, 210, 81, 23);

        jButtonTestCommands.setText("Test Commands");
        jButtonTestCommands.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonTestCommandsActionPerformed(evt);
            }
        });

        getContentPane().add(jButtonTestCommands);
        jButtonTestCommands.setBounds(120, 210, 120, 23);

        // myInit sets explicit bounds right after this, overriding the size computed here.
        pack();
    }//GEN-END:initComponents

    /**
     * Reads device information from address "9" through a FlowProcessor built with 3; a nonzero
     * return from getDeviceInformation is reported as a failure, otherwise the UUID it filled into
     * dev is printed.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        String oldAddr = "9";
        String newAddr = "11";
        String uuid="06090008";

        Device dev = new Device();
        dev.setAddress(oldAddr);
                        
                        FlowProcessor comm = new FlowProcessor(3);
                if( comm.getDeviceInformation(dev) !=0)
                    System.out.println("get info fail");
                else 
                    System.out.println("read serial number: "+dev.getUUID());
    }//GEN-LAST:event_jButton1ActionPerformed

    /**
     * Runs a fixed sequence against address "85": write serial 112242362, read device info into a
     * separate Device, change the address to "106" and back to "85", read the channel count, then
     * write and restore the communication channel info. Each checked reply that is nonzero prints
     * a numbered "wrong" marker; the serial and device-info replies are overwritten unchecked.
     */
    private void jButtonTestCommandsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonTestCommandsActionPerformed

    
        // test various commands
        
        // set serial number
        Device dev = new Device();
        dev.setAddress("85");
        String serial = "112242362";
        int reply = ds300.setSerialNumber(dev, serial);
        
        
                Device dev1 = new Device();
                dev1.setAddress("85");        
        // get device info
        reply = ds300.getDeviceInformation(dev1);
        
        // dev carries the serial just written as its UUID before the setDeviceAddress calls
        // receive it.
        dev.setUUID(serial);
        
        // set device address
        reply = ds300.setDeviceAddress(dev, "106");
        if(reply!=0)
            System.out.println("wrong 10");
        reply = ds300.setDeviceAddress(dev, "85");
        if(reply!=0)
            System.out.println("wrong 11");
        
        // get channel count
        reply = ds300.getChannelCount(dev);
        // The return value of getChannelCount is printed directly as the count.
        System.out.println("channel count:  "+reply);
        
        // get communication channel info, write a test setting, then restore the original
        CSCOMM_COMM_CHANNEL_INFO origcommchinfo = ds300.getCommunicationChannelInfo(dev, 1);        
        reply = ds300.setCommunicationChannelInfo(dev, channelSetting);        
        // The read-back after the test write is discarded; only the reply of the restoring write
        // is checked.
        ds300.getCommunicationChannelInfo(dev, 1);        
        reply = ds300.setCommunicationChannelInfo(dev, origcommchinfo);
        if(reply!=0)
            System.out.println("wrong 12");
    
    }//GEN-LAST:event_jButtonTestCommandsActionPerformed

    /**
     * Exercises CommConst conversions, then reads a sensor setting. Byte arrays are printed as
     * signed decimal values joined with no separator, because each byte is appended to a String.
     * The two fixed 4-byte patterns differ only in the top bit of the first byte. The short 3234
     * is converted to bytes and back, and both values are printed.
     */
    private void jButton3ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton3ActionPerformed
            
        float sentFloat = 1.23456f;

                byte[] byteArray = CommConst.floatToByteArray(sentFloat);
                System.out.println("converted byte: "+byteArray[0]+byteArray[1]+byteArray[2]+byteArray[3]);
       
                 sentFloat = -1.23456f;

                byteArray = CommConst.floatToByteArray(sentFloat);


                System.out.println("converted byte (2): "+byteArray[0]+byteArray[1]+
                        byteArray[2]+byteArray[3]);
                byteArray = new byte[4]; // 0x3F9E0610

                byteArray[0] = 0x3F;
                // The (byte) casts are needed for 0x9E and 0xBF because they exceed 127; 0x3F,
                // 0x06 and 0x10 fit a byte without one.
                byteArray[1] = (byte)0x9E;
                byteArray[2] = 0x06;
                byteArray[3] = 0x10;

                float converted = CommConst.byteArrayToFloat(byteArray);
                System.out.println("converted float: "+converted);
        
        // 0xBF9E0610
        byteArray[0] = (byte)0xBF;
        byteArray[1] = (byte)0x9E;
        byteArray[2] = 0x06;
        byteArray[3] = 0x10;
        

        converted = CommConst.byteArrayToFloat(byteArray);
        System.out.println("converted float: "+converted);
        
        short sh = 3234;
        byte[] shbyte = CommConst.shortToByteArray(sh);
        
        short sh1 = CommConst.byteArrayToShort(shbyte);
        
        System.out.println("before transfer: "+sh+"  after:  "+sh1+"  byte ");
        
        // A new local USBDS300, separate from the ds300 field used by the other handlers.
        USBDS300 ds300 = new USBDS300();
        
        byte deviceID = -1;
        // Reads sensor setting 1 with device ID -1 on an empty Device. The cast below throws
        // ClassCastException unless the result is null or a CSCOMM_VA300_SETTINGS.
        CSCOMM_SENSOR_SETTING_STRUCT sensor = ds300.getSensorDeviceSetting(new Device(), (byte)1, deviceID);
        CSCOMM_VA300_SETTINGS va300 = (CSCOMM_VA300_SETTINGS) sensor;

    }//GEN-LAST:event_jButton3ActionPerformed

    
    
    /** Closes the port when the window is closed */
    private void formWindowClosed(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosed
        // USBDS300.closePort ignores its argument and only acts when the port was initialized;
        // otherwise it just returns 0.
        ds300.closePort("");
    }//GEN-LAST:event_formWindowClosed

    /**
     * The text is sent as bytes in the platform default charset to DEVICE_ADDRESS. A positive
     * reply is taken as the number of response bytes, and that many are shown as space-separated
     * hex. For example, bytes 0x05 and (byte)0xFA show as "5 FA ", since %X prints a negative Byte
     * as its unsigned value. A zero or negative reply clears the field.
     */
    private void jButtonSendActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonSendActionPerformed
        int reply;
        
        byte[] response = new byte[512];
        
        Device d = new Device();
        d.setAddress(DEVICE_ADDRESS);
        
        
        reply = ds300.sendCommand(d, jTextSend.getText().getBytes(),response);
        if(reply > 0)
        {
            String responseStr="";
            for(int i=0; i<reply; i++)
                responseStr += String.format("%X ",response[i]);
            
            jTextReceived.setText(responseStr);
        } else
        {
            jTextReceived.setText("");
        }
    }//GEN-LAST:event_jButtonSendActionPerformed

    /**
     * initiatePort returns 0 both on success and when the port is already open; any other code is
     * shown as a failure.
     */
    private void jButtonInitActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonInitActionPerformed

        if(ds300.initiatePort("")==0){
            jLabelStatus.setText("device initialized");
        } else
        {
            jLabelStatus.setText("initialization failed");
        }
    }//GEN-LAST:event_jButtonInitActionPerformed

    
    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
        // invokeLater builds and shows the frame on the event dispatch thread.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new TestDialog().setVisible(true);
            }
        });
    }
    
    /**
     * Assigns fixed literal values to every field of each sample struct; anaSetting's nested
     * ChSetting is filled in place.
     */
    private void buildStructs(){
        // sim va300 setting struct
        
        
        va300Setting = new CSCOMM_VA300_SETTINGS();

        va300Setting.TubeDiamter = 232322;
        va300Setting.GasSelection = -33;
        va300Setting.FlowUnit = 32;
        va300Setting.VelocityUnit = 3;
        va300Setting.ConsumptionUnit = -111;
        va300Setting.RefTempreture = -38;
        va300Setting.RefPressure = 422;
        va300Setting.AnalogueOutSelection = -2;
        va300Setting.PulseMode = 112;
        va300Setting.TotalCounter = 12422;
        va300Setting.Value4MA = 43224224f;
        va300Setting.Value20MA = -122431.12f;
        va300Setting.SerialNumber = 293831124;
        va300Setting.ItemNumber = -2133;
        va300Setting.Date = -2112987866L;
        
        
        // the CSCOMM_FA300_SETTINGS struct
        fa300Setting = new CSCOMM_FA300_SETTINGS();
        
        
        fa300Setting.TemperatureUnit = 23;
        fa300Setting.HumidityUnitCh3 = -111;
        fa300Setting.Pressure = 2343253.2f;
        fa300Setting.AnalogueOutSelection = 2;
        fa300Setting.Value4MA = 23532.22f;
        fa300Setting.Value20MA = -12321314f;
        fa300Setting.SerialNumber = 23812428;
        fa300Setting.ItemNumber = 18712;
        fa300Setting.Date = 440420492L;
        
        
        // CSCOMM_ANA_SETTINGS  struct to structure setting
        anaSetting = new CSCOMM_ANA_SETTINGS();
        anaSetting.NumOfNnaChSupport = 121;        
        anaSetting.SerialNumber = 351412414;
        anaSetting.ItemNumber = -12412412;
        anaSetting.Date = 2125962244L;
        anaSetting.ChSetting.InputType = 99;
        anaSetting.ChSetting.ValueDisplayResolution = -68;
        anaSetting.ChSetting.Value1Ch = 9.28627E9f;
        anaSetting.ChSetting.Value2Ch = -902316672;

        // CSCOMM_ALARM_SETTINGS  struct to send 
        alarmSetting = new CSCOMM_ALARM_SETTINGS();
        
        // Byte fields take hex literals with explicit (byte) casts.
        alarmSetting.AlarmIndex = (byte)0x01;
        alarmSetting.EnableAcousticAlert = (byte)0x00;
        alarmSetting.EnableAlarm = (byte)0x01;
        alarmSetting.EnableOpticalAlert = (byte)0x00;
        // The (float) casts narrow double literals: 584234.125 is exactly representable as a
        // float, while 23.23 is rounded.
        alarmSetting.Hysteresis = (float)23.23;
        alarmSetting.LimitDirection = (byte)0x01;
        alarmSetting.LogicalChannelNum = (byte)0x02;
        alarmSetting.SetPoint = (float)584234.125;
       
        
        // CSCOMM_COMM_CHANNEL_INFO struct to send 
        channelSetting = new CSCOMM_COMM_CHANNEL_INFO();

        
        
        channelSetting.CommChannelNumber = 1;
        channelSetting.CommChannelType = 1;
        channelSetting.DeviceID = -31214;
        channelSetting.NumOfInternalMeasurementChannels = 3;
        
        
        // CSCOMM_DEVICE_ID struct to compare
        deviceID = new CSCOMM_DEVICE_ID();
        
        deviceID.BusVersion= 1;
        deviceID.DeviceIdentification = -20545;
        deviceID.DeviceSerialNumber = 328482378;
        deviceID.SoftwareVersion = 2;
        
        
        // CSCOMM_VALUE_DISPLAY_FORMAT struct to send
        valueDisplayFormat = new CSCOMM_VALUE_DISPLAY_FORMAT();
        
        valueDisplayFormat.ChannelNumber = 3;
        valueDisplayFormat.DisplayLine = 1;
        valueDisplayFormat.DisplayPage = 1;
        valueDisplayFormat.DisplaySize = 2;
        valueDisplayFormat.EnValueDisplay = 0;
        
        // CSCOMM_ANA_CH_SETTTING_TYPE 
        anaChSettingType = new CSCOMM_ANA_CH_SETTTING_TYPE();
        
        anaChSettingType.InputType = 1;
        anaChSettingType.Value1Ch = 233.123f;
        anaChSettingType.Value2Ch = -274.4633f;
        anaChSettingType.ValueDisplayResolution = 3;
        
        
    }
    
    /**
     * Address used by the Send handler; Test Commands uses the same "85" as a literal.
     */
    private final String DEVICE_ADDRESS = "85"; 
    //GEN-BEGIN:variables
    private javax.swing.JButton jButton3;
    private javax.swing.JButton jButtonInit;
    private javax.swing.JButton jButtonSend;
    private javax.swing.JButton jButtonTestCommands;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabelStatus;
    private javax.swing.JTextField jTextReceived;
    private javax.swing.JTextField jTextSend;
    //GEN-END:variables
    
    private USBDS300    ds300;                             
}
