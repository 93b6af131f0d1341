/*
 * Declares an abstract subtype of CSCOMM_BASE_STRUCT that adds no members of its own.
 */
package com.cs.cscomm.structs;

public abstract class CSCOMM_SENSOR_SETTING_STRUCT extends CSCOMM_BASE_STRUCT
{
}
