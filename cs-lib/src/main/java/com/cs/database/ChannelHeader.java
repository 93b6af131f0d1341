/*
 * Serializable value holder for one channel's settings; copy makes this object take over another
 * header's values field by field.
 */
package com.cs.database;

import java.io.Serializable;

public class ChannelHeader implements Serializable {
	public int pref;
	public int cref = -1;
	public String dname = "";
	public String uuid;
	public short chcount;
	public String identification = "";
	public String name = "";
	public short number;
	public String unit = "";
	public short resolution;
	public float max;
	public float min;
	public String alarm1 = "";
	public String alarm2 = "";
	
	/**
	 * Primitives are assigned directly. Each string is copied into a new String only when the
	 * source's string is non-null, so a null in the source leaves this object's current value,
	 * such as the "" default, in place.
	 */
	public void copy (ChannelHeader chheader) {
		pref = chheader.pref;
		cref = chheader.cref;
		if (chheader.dname != null)
			dname = new String (chheader.dname);
		if (chheader.uuid != null)
			uuid = new String (chheader.uuid);
		chcount = chheader.chcount;
		if (chheader.identification != null)
			identification = new String (chheader.identification);
		if (chheader.name != null)
			name = new String (chheader.name);
		number = chheader.number;
		if (chheader.unit != null)
			unit = new String (chheader.unit);
		resolution = chheader.resolution;
		max = chheader.max;
		min = chheader.min;
		if (chheader.alarm1 != null)
			alarm1 = new String (chheader.alarm1);
		if (chheader.alarm2 != null)
			alarm2 = new String (chheader.alarm2);
	}
}
