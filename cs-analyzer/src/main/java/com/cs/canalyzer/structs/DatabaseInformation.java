package com.cs.canalyzer.structs;

/**
 * One database connection the user can choose: a name, a description and the folder that holds
 * the record files.
 */
public class DatabaseInformation {

	public static final String DEFAULT_NAME = "Database";
	public static final String DEFAULT_DESCRIPTION = "Folder of record files";

	public String Name = DEFAULT_NAME;
	public String Description = DEFAULT_DESCRIPTION;
	/**
	 * Starts empty, while Name and Description start at their defaults.
	 */
	public String DatabasePath = "";
}
