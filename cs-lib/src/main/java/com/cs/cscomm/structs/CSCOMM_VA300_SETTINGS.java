/*
 * Converts a 66-byte little-endian sensor settings block to typed fields and back. Both methods
 * walk the same order: tube diameter, four unit and selection bytes, reference temperature and
 * pressure, two output bytes, total counter, the 4 mA and 20 mA values, serial and item numbers,
 * and an 8-byte date.
 */
package com.cs.cscomm.structs;

import java.nio.ByteBuffer;

public class CSCOMM_VA300_SETTINGS extends CSCOMM_SENSOR_SETTING_STRUCT {

    public CSCOMM_VA300_SETTINGS() {
        this.size = 66;
    }

    public boolean parseByteArray(byte[] bValue) {
        try {
            ByteBuffer byteBuf = ByteBuffer.wrap(bValue);
            byteBuf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
            // Fields fill offsets 0 to 45 (RefTempreture at 8, TotalCounter at 18, Date at 38),
            // and bytes 46 to 65 are not read, so a 46-byte input parses; shorter input throws,
            // and false is returned with the earlier fields already overwritten.
            this.TubeDiamter = byteBuf.getFloat();
            this.GasSelection = byteBuf.get();
            this.FlowUnit = byteBuf.get();
            this.VelocityUnit = byteBuf.get();
            this.ConsumptionUnit = byteBuf.get();
            this.RefTempreture = byteBuf.getFloat();
            this.RefPressure = byteBuf.getFloat();
            this.AnalogueOutSelection = byteBuf.get();
            this.PulseMode = byteBuf.get();
            this.TotalCounter = byteBuf.getInt();
            this.Value4MA = byteBuf.getFloat();
            this.Value20MA = byteBuf.getFloat();
            this.SerialNumber = byteBuf.getInt();
            this.ItemNumber = byteBuf.getInt();
            this.Date = byteBuf.getLong();
            return true;
        } catch (Exception ex) {
            System.out.println("CSCOMM_VA300_SETTINGS: " + ex.getMessage());
            return false;
        }
    }

    public byte[] buildByteArray() {
        try {
            // The array is new, so the 20 bytes after Date (offsets 46 to 65) go out as zeros; the
            // puts must stay in the same order as the gets above, or every later field shifts.
            byte[] bValue = new byte[this.size];
            ByteBuffer byteBuf = ByteBuffer.wrap(bValue);
            byteBuf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
            byteBuf.putFloat(this.TubeDiamter);
            byteBuf.put(this.GasSelection);
            byteBuf.put(this.FlowUnit);
            byteBuf.put(this.VelocityUnit);
            byteBuf.put(this.ConsumptionUnit);
            byteBuf.putFloat(this.RefTempreture);
            byteBuf.putFloat(this.RefPressure);
            byteBuf.put(this.AnalogueOutSelection);
            byteBuf.put(this.PulseMode);
            byteBuf.putInt(this.TotalCounter);
            byteBuf.putFloat(this.Value4MA);
            byteBuf.putFloat(this.Value20MA);
            byteBuf.putInt(this.SerialNumber);
            byteBuf.putInt(this.ItemNumber);
            byteBuf.putLong(this.Date);
            return bValue;
        } catch (Exception ex) {
            return null;
        }
    }
    public float TubeDiamter;
    public byte GasSelection;
    public byte FlowUnit;
    public byte VelocityUnit;
    public byte ConsumptionUnit;
    public float RefTempreture;
    public float RefPressure;
    public byte AnalogueOutSelection;
    public byte PulseMode;
    public int TotalCounter;
    public float Value4MA;
    public float Value20MA;
    public int SerialNumber;
    public int ItemNumber;
    public long Date;
    private byte[] Reserved = new byte[20];
}
