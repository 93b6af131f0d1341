/*
 * Integer status codes for database operations: CSDB_OK is 0, CSDB_FAIL is -1 and every other code
 * is a distinct negative value, so any result below zero marks a failure and the exact value tells
 * which one.
 */
package com.cs.database;

public class DBMessage {
	public static final int CSDB_OK = 0;
	public static final int CSDB_FAIL = -1;
	public static final int CSDB_INVALID_HEADER_RECORD = -3;
	public static final int CSDB_FILE_ALREADY_EXIST = -5;
	public static final int CSDB_FILE_DOES_NOT_EXIST = -7;
	public static final int CSDB_FAIL_TO_DELETE_EXISTING_FILE = -9;
	public static final int CSDB_FAIL_TO_CREATE_NEW_FILE = -11;
	public static final int CSDB_FAIL_TO_WRITE_INTO_FILE = -13;
	public static final int CSDB_INVALID_NUMBER_OF_CHANNEL = -15;
	public static final int CSDB_INVALID_NUMBER_OF_RECORD = -16;
	public static final int CSDB_FAIL_TO_READ_FILE_CONTENT = -17;
	public static final int EXPORT_RECORDS_EXCEED_LIMIT = -19;
	public static final int CSDB_FILE_CURRENTLY_OPENED = -21;
	public static final int CSDB_NO_DATA_AVAILABLE = -23;
	public static final int CSDB_EXPORT_FAIL = -25;
}
