/*
 * Plain holder for one analog channel's settings, filled by CSCOMM_ANA_SETTINGS.
 */
package com.cs.cscomm.structs;

public class CSCOMM_ANA_CH_SETTTING_TYPE {
	public byte InputType;
	public byte ValueDisplayResolution;
	public float Value1Ch;
	public float Value2Ch;
}
