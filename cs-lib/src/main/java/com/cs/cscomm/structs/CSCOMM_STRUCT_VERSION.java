/*
 * Reads a two-byte version pair from the start of a reply: the current structure version, then the
 * EEPROM structure version.
 */
package com.cs.cscomm.structs;

import java.nio.ByteBuffer;

public class CSCOMM_STRUCT_VERSION extends CSCOMM_BASE_STRUCT {

    public static final int SIZE = 2;
    public static final int DEVICE_EEP_STRUCT_CONFIG_MATCHED = 3;

    public CSCOMM_STRUCT_VERSION() {
        this.size = 4;
    }

    public boolean parseByteArray(byte[] bValue) {
        try {
            ByteBuffer byteBuf = ByteBuffer.wrap(bValue);
            byteBuf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
            // get returns a signed byte, so versions 128 to 255 are stored as negative ints; with
            // fewer than two input bytes the method returns false and the second field keeps its
            // old value.
            CurrentStructureVersion = byteBuf.get();
            EepromStructureVersion = byteBuf.get();
            return true;
        } catch (Exception ex) {
            System.out.println("CSC0MM_DEVICE_ID: " + ex.getMessage());
            return false;
        }
    }

    public byte[] buildByteArray() {
        try {
            byte[] bValue = new byte[this.size];
            ByteBuffer byteBuf = ByteBuffer.wrap(bValue);
            byteBuf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
            return bValue;
        } catch (Exception ex) {
            return null;
        }
    }
    public int CurrentStructureVersion;
    public int EepromStructureVersion;
}
