/*
 * One row of values under an ID. The two-argument constructor stores its own copy of the array, so
 * later changes to the caller's array do not affect this row.
 */
package com.cs.database;

import java.util.Arrays;

public class NMeasurementRecordLine {
	public int ID;
	public double[] Values;
	
	public NMeasurementRecordLine () {	
	}
	
	public NMeasurementRecordLine (int id, double[] values) {
		ID = id;
		Values = Arrays.copyOf(values, values.length);
	}
}
