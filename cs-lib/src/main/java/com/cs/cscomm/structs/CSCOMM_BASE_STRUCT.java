/*
 * Common contract for fixed-size byte records: each subclass sets size and converts its fields to
 * and from bytes.
 */
package com.cs.cscomm.structs;

public abstract class CSCOMM_BASE_STRUCT {
	public abstract boolean parseByteArray(byte[] byteArray);
	public abstract byte[] buildByteArray();
	public int getSize(){
		return size;
	}
	protected int size; //struct size in bytes
}
