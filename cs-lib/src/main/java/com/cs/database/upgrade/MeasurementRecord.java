package com.cs.database.upgrade;

import java.io.Serializable;

/**
 * Messwerttupel
 */

public class MeasurementRecord implements Serializable {
    public float value;      // Messwert
    public int id;         // sortierte Messzeit 1..n

    /**
     * Same field order as the ProtocolHeader in com.cs.database, with the same serialVersionUID.
     */
    public int cref;         // Fremdschluessel
}
