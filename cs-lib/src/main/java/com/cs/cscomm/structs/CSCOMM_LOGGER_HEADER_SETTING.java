/*
 * Holds the 81-byte little-endian logger header and converts it to and from bytes, packing each of
 * the five clock values as eight BCD bytes through getRTCTime and putRTCTime. parseByteArray and
 * buildByteArray walk the fields in the same fixed order, so a field added to one needs the same
 * place in the other and a new size. initiateSettings sets the channel word, rate, flags and alarm
 * start from caller choices and leaves serial number, addresses and counters unchanged.
 */
package com.cs.cscomm.structs;

import com.cs.device.Channel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Timestamp;
import java.util.Calendar;

public class CSCOMM_LOGGER_HEADER_SETTING extends CSCOMM_BASE_STRUCT {

    public CSCOMM_LOGGER_HEADER_SETTING() {
        // 21 bytes of leading scalars, four 8-byte clock values, two 4-byte addresses, one more
        // clock value and three 4-byte counters add up to 81.
        size = 81;
        // Every RTCTIME must exist before parsing, because getRTCTime fills the object it is given
        // and does not create one.
        AlarmTimeStart = new RTCTIME();
        AlarmTimeEnd = new RTCTIME();
        StartTime = new RTCTIME();
        EndTime = new RTCTIME();
        TimeOfFlashStartAddr = new RTCTIME();
    }

    public int SerialNumber;
    public int ChannelSetting;
    public byte ChannelNumRecorded;
    public int SampleRate;
    public byte MemoryOrg;
    public int Status;
    public byte StartCondition;
    public byte StopCondition;
    public byte AverageValueFlag;
    public RTCTIME AlarmTimeStart;
    public RTCTIME AlarmTimeEnd;
    public RTCTIME StartTime;
    public RTCTIME EndTime;
    public int FlashStartAddr;
    public int FlashEndAddr;
    public RTCTIME TimeOfFlashStartAddr;
    public int ProtocolStartAddr;
    public int ProtocolEndAddr;
    public int StoredNumberOfSample;

    @Override
    public boolean parseByteArray(byte[] byteArray) {
        try {
            ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
            byteBuf.order(ByteOrder.LITTLE_ENDIAN);

            SerialNumber = byteBuf.getInt();
            ChannelSetting = byteBuf.getInt();
            ChannelNumRecorded = byteBuf.get();
            SampleRate = byteBuf.getInt();
            MemoryOrg = byteBuf.get();
            Status = byteBuf.getInt();
            StartCondition = byteBuf.get();
            StopCondition = byteBuf.get();
            AverageValueFlag = byteBuf.get();

            getRTCTime(AlarmTimeStart, byteBuf);
            getRTCTime(AlarmTimeEnd, byteBuf);
            getRTCTime(StartTime, byteBuf);
            getRTCTime(EndTime, byteBuf);

            FlashStartAddr = byteBuf.getInt();
            FlashEndAddr = byteBuf.getInt();

            getRTCTime(TimeOfFlashStartAddr, byteBuf);

            ProtocolStartAddr = byteBuf.getInt();
            ProtocolEndAddr = byteBuf.getInt();
            StoredNumberOfSample = byteBuf.getInt();
        } catch (Exception e) {
            System.out.println("CSCOMM_LOGGER_HEADER_SETTING: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Reads one 8-byte clock value in this order: seconds, minutes, hour, day, weekday, month, the
     * year's last two digits, then the century. Each byte is decoded from BCD.
     */
    private void getRTCTime(RTCTIME rtcTime,ByteBuffer byteBuf){
        rtcTime.Time.Sec = ConvertFromBCD(byteBuf.get());
        rtcTime.Time.Min = ConvertFromBCD(byteBuf.get());
        rtcTime.Time.Hour = ConvertFromBCD(byteBuf.get());
        rtcTime.Date.Day = ConvertFromBCD(byteBuf.get());
        rtcTime.Date.DayOfWeek = ConvertFromBCD(byteBuf.get());
        rtcTime.Date.Month = ConvertFromBCD(byteBuf.get());
        byte lowYear = ConvertFromBCD(byteBuf.get());
        byte highYear = ConvertFromBCD(byteBuf.get());
        // The last two digits arrive first and the century second, so the year is rebuilt as low
        // plus high times 100.
        rtcTime.Date.Year = lowYear + highYear * 100;
    }
    
    public static byte ConvertFromBCD(byte bcd) {
        // The upper nibble is the tens digit and the lower nibble the units, so 0x47 (71) gives 4
        // * 10 + 7 = 47.
        return (byte) (bcd / 16 * 10 + bcd % 16);
    }

    @Override
    public byte[] buildByteArray() {
        try{
            byte[] byteArray = new byte[size];
            ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
            byteBuf.order(ByteOrder.LITTLE_ENDIAN);
            byteBuf.putInt(SerialNumber);
            byteBuf.putInt(ChannelSetting);
            byteBuf.put(ChannelNumRecorded);
            byteBuf.putInt(SampleRate);
            byteBuf.put(MemoryOrg);
            byteBuf.putInt(Status);
            byteBuf.put(StartCondition);
            byteBuf.put(StopCondition);
            byteBuf.put(AverageValueFlag);

            putRTCTime(AlarmTimeStart,byteBuf);
            putRTCTime(AlarmTimeEnd,byteBuf);
            putRTCTime(StartTime,byteBuf);
            putRTCTime(EndTime,byteBuf);
            
            byteBuf.putInt(FlashStartAddr);
            byteBuf.putInt(FlashEndAddr);
            
            putRTCTime(TimeOfFlashStartAddr,byteBuf);
            
            byteBuf.putInt(ProtocolStartAddr);
            byteBuf.putInt(ProtocolEndAddr);
            byteBuf.putInt(StoredNumberOfSample);
            return byteArray;
        } catch(Exception e){
            return null;
        }
    }

    /**
     * Writes the same eight bytes in the same order that getRTCTime reads them, splitting the year
     * into its last two digits and its century.
     */
    private void putRTCTime(RTCTIME rtcTime,ByteBuffer byteBuf){
        byteBuf.put(ConvertToBCD(rtcTime.Time.Sec));
        byteBuf.put(ConvertToBCD(rtcTime.Time.Min));
        byteBuf.put(ConvertToBCD(rtcTime.Time.Hour));
        byteBuf.put(ConvertToBCD(rtcTime.Date.Day));
        byteBuf.put(ConvertToBCD(rtcTime.Date.DayOfWeek));
        byteBuf.put(ConvertToBCD(rtcTime.Date.Month));
        byteBuf.put(ConvertToBCD((byte) (rtcTime.Date.Year % 100)));
        byteBuf.put(ConvertToBCD((byte) (rtcTime.Date.Year / 100)));        
    }
    
    public static byte ConvertToBCD(byte oct) {
        // Tens go to the upper nibble and units to the lower, so 47 gives 4 * 16 + 7 = 71, which
        // is 0x47.
        return (byte) (oct / 10 * 16 + oct % 10);
    }
    
    public static Timestamp convertTime(RTCTIME rtcTime){
        // Uses the default time zone, so the same RTC fields map to different instants on machines
        // set to different zones.
        Calendar time = Calendar.getInstance();
        // Calendar months count from 0, so the RTC month, which runs 1 to 12, is moved down by
        // one.
        time.set(rtcTime.Date.Year,rtcTime.Date.Month-1,rtcTime.Date.Day,rtcTime.Time.Hour,rtcTime.Time.Min,rtcTime.Time.Sec);
        time.set(Calendar.MILLISECOND, 0); // an RTC time holds no milliseconds
        Timestamp timestamp = new Timestamp(time.getTimeInMillis());
        return timestamp;
    }
    
    public RTCTIME CalendarToRTCTime(Calendar time) {
        RTCTIME rtc = new RTCTIME();
        rtc.Date.Day = (byte) time.get(Calendar.DAY_OF_MONTH);//Date
        // Calendar numbers weekdays from 1 (Sunday) to 7 (Saturday), and that number is stored
        // unchanged.
        rtc.Date.DayOfWeek = (byte) time.get(Calendar.DAY_OF_WEEK);//DayOfWeek
        rtc.Date.Month = (byte) (time.get(Calendar.MONTH) + 1);//Month
        rtc.Date.Year = (short) time.get(Calendar.YEAR);//Year
        rtc.Time.Hour = (byte) time.get(Calendar.HOUR_OF_DAY);//Hour
        rtc.Time.Min = (byte) time.get(Calendar.MINUTE);//Min
        rtc.Time.Sec = (byte) time.get(Calendar.SECOND);//Sec
        return rtc;
    }
    
    public void initiateSettings(Channel[] logChannels,int sampleRate,boolean stopWhenMemoryFull,boolean timeStart,boolean averageRecording,long AlarmStartTime){
        ChannelSetting = calculateChannelSetting(logChannels);
        SampleRate = sampleRate;
        // MemoryOrg is 0x00 to stop when memory fills and 0x01 otherwise.
        if(stopWhenMemoryFull){
            MemoryOrg = 0x00;
        }else {
            MemoryOrg = 0x01;
        }
        
        if(timeStart){
            StartCondition = 0x01;
        }else {
            StartCondition = 0x03;
        }
        // The stop condition is 0x03 whatever the arguments are.
        StopCondition = 0x03;
        if(averageRecording){
            AverageValueFlag = 0x01;
        }else {
            AverageValueFlag = 0x00;
        }
        
        // The alarm start arrives as epoch milliseconds and passes through Calendar in the default
        // time zone. The result replaces the AlarmTimeStart object instead of updating it.
        Calendar stime = Calendar.getInstance();
        stime.setTimeInMillis(AlarmStartTime);
        AlarmTimeStart = CalendarToRTCTime(stime); 
    }
    
    /**
     * Builds the channel word. A channel numbered n, counting from 1, sets bit n-1 from
     * LOG_CHANNEL_SET and bit n+15 from LOG_CHANNEL_ENABLE, so channels 1 and 3 give 0x00050005. A
     * null array gives 0, and a channel number outside 1 to 16 throws
     * ArrayIndexOutOfBoundsException.
     */
    private int calculateChannelSetting(Channel[] channels){
        int setting = 0;
        if(channels != null){
            for(int i=0;i<channels.length;i++){
                setting = setting | LOG_CHANNEL_SET[channels[i].getChannelNoInDevice()-1] |  LOG_CHANNEL_ENABLE[channels[i].getChannelNoInDevice()-1];
            }
        }
        return setting;
    }
    
    /**
     * The low half-word has one bit per channel 1 to 16, indexed by channel number minus one.
     */
    private final int[] LOG_CHANNEL_SET = { 0x00000001, 0x00000002, 0x00000004, 0x00000008, 0x00000010, 0x00000020, 0x00000040, 0x00000080, 0x00000100, 0x00000200, 0x00000400, 0x00000800,
        0x00001000, 0x00002000, 0x00004000, 0x00008000};
    /**
     * The high half-word holds the matching bit for each channel, 16 places higher.
     */
    private final int[] LOG_CHANNEL_ENABLE = { 0x00010000, 0x00020000, 0x00040000, 0x00080000, 0x00100000, 0x00200000, 0x00400000, 0x00800000, 0x01000000, 0x02000000, 0x04000000, 0x08000000,
                                        0x10000000, 0x20000000, 0x40000000, 0x80000000};
    
    private class TIME{
        public byte Sec;
        public byte Min;
        public byte Hour;
    }
    
    private class DATE{
        public byte Day;
        public byte DayOfWeek;
        public byte Month;
        public int Year;
    }
    
    /**
     * A clock value held as a separate time part and date part. The constructor creates both so
     * callers can assign fields directly.
     */
    private class RTCTIME{
        public RTCTIME(){
            Time = new TIME();
            Date = new DATE();
        }
        public TIME Time;
        public DATE Date;
    }
}
