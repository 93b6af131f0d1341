/*
 * Describes one channel of a logger: foreign key pref, channel key cref, logger name, uuid,
 * physical channel count, identification, name, number in the logger, unit, decimal places, max,
 * min and two alarm labels. copy takes every field from another header and builds new String
 * objects. A string that is null in the source leaves this object's current value in place instead
 * of clearing it.
 */
package com.cs.database.upgrade;

import java.io.Serializable;

public class ChannelHeader implements Serializable {
	public void copy(ChannelHeader chheader) //deep copy
	{
		pref = chheader.pref;
		cref = chheader.cref;
		// With a null source, dname keeps its previous value (default "") rather than turning
		// null; the other string fields below behave the same way.
		if(chheader.dname != null)
			dname = new String(chheader.dname);
		if (chheader.uuid != null)
		    uuid = new String(chheader.uuid);
				
		chcount = chheader.chcount;

		if(chheader.identification != null)
			identification = new String(chheader.identification);
		if(chheader.name != null)
			name = new String(chheader.name);
		number = chheader.number;
		if(chheader.unit != null)
			unit = new String(chheader.unit);
		resolution = chheader.resolution;
		max = chheader.max;
		min = chheader.min;
		if(chheader.alarm1 != null)
			alarm1 = new String(chheader.alarm1);
		if(chheader.alarm2 != null)
			alarm2 = new String(chheader.alarm2);
	}
	
    public int pref;         // Fremdschluessel
    /**
     * HSQLDBController's Excel export fetches a channel's measurement records by this key.
     */
    public int cref = -1;
    
    public String dname = "";   // Geraetename
    public String uuid;      // unique id
    public short chcount;    // number of the physical channels used by this logger
    public String identification = "";   // Identifikationsbez.
    public String name = "";           // Name
    public short number;             // Messwertnummer im Logger
    public String unit = "";    // Einheit
    public short resolution;         // Kommastellen
    public float max;
    public float min;
    public String alarm1 = "";  // Bezeichnung
    public String alarm2 = "";  // paar zum speichern

}
