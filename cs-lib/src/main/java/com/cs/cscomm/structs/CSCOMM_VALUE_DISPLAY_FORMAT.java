/*
 * Packs five one-byte display settings (channel number, enable flag, size, page and line) into a
 * 5-byte record and unpacks them in the same order; byte order has no effect because every field
 * is a single byte.
 */
package com.cs.cscomm.structs;

import java.nio.ByteBuffer;

public class CSCOMM_VALUE_DISPLAY_FORMAT extends CSCOMM_BASE_STRUCT {

  public CSCOMM_VALUE_DISPLAY_FORMAT() {
                                      this.size = 5;
                                  }

  public boolean parseByteArray(byte[] bValue) {
                                  try {
                                      ByteBuffer byteBuf = ByteBuffer.wrap(bValue);
                                      byteBuf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
                                      this.ChannelNumber = byteBuf.get();
                                      this.EnValueDisplay = byteBuf.get();
                                      this.DisplaySize = byteBuf.get();
                                      this.DisplayPage = byteBuf.get();
                                      this.DisplayLine = byteBuf.get();
                                      return true;
                                  } catch (Exception ex) {
                                      System.out.println("CSC0MM_VALUE_DISPLAY_FORMAT: " + ex.getMessage());
                                      return false;
                                  }
                              }

  public byte[] buildByteArray() {
                                  try {
                                      // The buffer holds exactly size bytes, so the five puts fill
                                      // it completely and parseByteArray reads the same values
                                      // back.
                                      byte[] bValue = new byte[this.size];
                                      ByteBuffer byteBuf = ByteBuffer.wrap(bValue);
                                      byteBuf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
                                      byteBuf.put(this.ChannelNumber);
                                      byteBuf.put(this.EnValueDisplay);
                                      byteBuf.put(this.DisplaySize);
                                      byteBuf.put(this.DisplayPage);
                                      byteBuf.put(this.DisplayLine);
                                      return bValue;
                                  } catch (Exception ex) {
                                      return null;
                                  }
                              }
  public byte ChannelNumber;
  public byte EnValueDisplay;
  public byte DisplaySize;
  public byte DisplayPage;
  public byte DisplayLine;
}
