package com.cs.canalyzer.structs;

/**
 * The service company shown on reports. The dialog that edits it reads ServiceCompanyName's
 * length, so that one is never null; a null logo path means no logo.
 */
public class BasicSetting {

	public String ServiceCompanyName = "";
	public String ServiceAddressLine1 = "";
	public String ServiceAddressLine2 = "";
	public String ServiceAddressLine3 = "";
	public String ServiceResponsiblePerson = "";
	public String ServicePhone = "";
	public String ServiceFax = "";
	public String ServiceEmail = "";
	public String ServiceWebpage = "";
	public String ServiceLogoFilePath = null;
}
