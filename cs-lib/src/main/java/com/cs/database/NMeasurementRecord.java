/*
 * Serializable double value with its int id; VALUE_LENGTH and ID_LENGTH are the byte sizes of
 * those two types.
 */
package com.cs.database;

import java.io.Serializable;

public class NMeasurementRecord implements Serializable {
	public static final int VALUE_LENGTH = 8;
	public static final int ID_LENGTH = 4;
	
	public double value;
	public int id;
}
