/*
 * Extends a measurement record with the channel's uuid and number and with a query start and end
 * time.
 */
package com.cs.database.upgrade;

public class QueryRecord extends MeasurementRecord {
    public String uuid;
    public short channelNumber;
    public java.sql.Timestamp queryStartTime;
    public java.sql.Timestamp queryEndTime;
}
