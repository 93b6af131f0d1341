/*
 * Serializable record pairing an int id with a float value, tagged with cref.
 */
package com.cs.database;

import java.io.Serializable;

public class MeasurementRecord implements Serializable {
	public int id;
	public float value;
	
	public int cref;
}
