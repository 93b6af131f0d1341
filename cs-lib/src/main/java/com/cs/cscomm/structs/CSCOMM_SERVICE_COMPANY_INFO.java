/*
 * Converts a fixed 116-byte record to three raw byte-array fields and back: company name (32
 * bytes), telephone (20) and email (64), stored one after another with no length prefixes.
 */
package com.cs.cscomm.structs;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class CSCOMM_SERVICE_COMPANY_INFO extends CSCOMM_BASE_STRUCT implements Serializable {

    public CSCOMM_SERVICE_COMPANY_INFO() {
        this.size = 116;
    }

    public boolean parseByteArray(byte[] bValue) {
        try {
            ByteBuffer byteBuf = ByteBuffer.wrap(bValue);
            byteBuf.order(java.nio.ByteOrder.LITTLE_ENDIAN);

            // Each get copies a fixed count, or throws before copying if fewer bytes remain; the
            // exception is caught and false returned, but any field read before it keeps its new
            // bytes.
            byteBuf.get(this.COMPANY_NAME, 0, 32);

            byteBuf.get(this.TELEPHONE, 0, 20);

            byteBuf.get(this.EMAIL, 0, 64);

            return true;
        } catch (Exception ex) {
            System.out.println("CSCOMM_SERVICE_COMPANY_INFO: " + ex.getMessage());
            return false;
        }
    }

    public byte[] buildByteArray() {
        try {
            byte[] bValue = new byte[this.size];
            ByteBuffer byteBuf = ByteBuffer.wrap(bValue);
            byteBuf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
            byteBuf.put(this.COMPANY_NAME);
            byteBuf.put(this.TELEPHONE);
            byteBuf.put(this.EMAIL);

            return bValue;
        } catch (Exception ex) {
            return null;
        }
    }

    public byte[] COMPANY_NAME = new byte[32];
    public byte[] TELEPHONE = new byte[20];
    public byte[] EMAIL = new byte[64];
}
