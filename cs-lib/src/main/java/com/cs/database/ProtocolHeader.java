/*
 * Holds the header of one recorded protocol as a serializable bean: record id, start and end
 * timestamps, sample rate in seconds, start and end conditions, and a description. copy overwrites
 * every field from another instance. It makes new Timestamp and String objects, so the two headers
 * share no mutable timestamp.
 */
package com.cs.database;

import java.io.Serializable;

public class ProtocolHeader implements Serializable {
    private static final long serialVersionUID = -5933918513927273268L;
    
	public void copy(ProtocolHeader pheader) //deep copy
	{
		pref = pheader.pref;
		// stime is copied without a null check, so the source must already have a start time or
		// copy throws a NullPointerException.
		stime = new java.sql.Timestamp(pheader.stime.getTime());
		if(pheader.etime != null)
		    etime = new java.sql.Timestamp(pheader.etime.getTime());
		else
		    etime = null;
		srate = pheader.srate;
		if(pheader.scondition != null)
			scondition = new String(pheader.scondition);
		else
			scondition = null;
		if(pheader.econdition != null)
			econdition = new String(pheader.econdition);
		else
			econdition = null;
		if(pheader.description != null)
			description = new String(pheader.description);
		else
			description = null;
	}
	
    public int pref;      // ID der Table-record
    public java.sql.Timestamp stime;  // Startzeit
    public java.sql.Timestamp etime;  // Endzeit
    public short srate;      // Sample rate (sec)
    public String scondition;   // Startbedingung
    public String econdition;   // Endbedingung
    public String description;  // Beschreibung

    public ProtocolHeader() {
        // -1 marks a header whose table record id has not been assigned yet.
        pref = -1;
        // Muss noch gesetzt werden.
    }
}
