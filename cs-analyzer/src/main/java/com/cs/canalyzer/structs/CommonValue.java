package com.cs.canalyzer.structs;

import com.cs.database.CSMDF;
import com.cs.database.NChannelHeader;
import com.cs.database.NProtocolHeader;

import java.util.ArrayList;

/**
 * Values the analyzer's windows share: the open database, the list of known database connections
 * and the index of the one that is open.
 */
public class CommonValue {

	private final ArrayList<DatabaseInformation> databaseInformations = new ArrayList<DatabaseInformation>();
	/**
	 * Starts at 0 even while the list is empty; nothing here checks it against the list's size.
	 */
	private int selectedDatabaseIndex = 0;
	/**
	 * null until setDataBase is called.
	 */
	private CSMDF dataBase;

	/**
	 * The list itself, not a copy: the database dialog adds, replaces and removes entries in it.
	 */
	public ArrayList<DatabaseInformation> getDatabaseInformations() {
		return databaseInformations;
	}

	public int getSelectedDatabaseIndex() {
		return selectedDatabaseIndex;
	}

	public void setSelectedDatabaseIndex(int index) {
		selectedDatabaseIndex = index;
	}

	public CSMDF getDataBase() {
		return dataBase;
	}

	public void setDataBase(CSMDF db) {
		dataBase = db;
	}

	/**
	 * The column heading of a channel, written as the library's exports write it: the channel
	 * description followed by its unit in brackets, e.g. "Flow(l/min)".
	 */
	public static String getViewChannelFullName(NProtocolHeader pheader, NChannelHeader chheader) {
		// String concatenation writes a null description or unit as "null", e.g. "Flow(null)".
		return chheader.getDescription() + "(" + chheader.getUnitText() + ")";
	}
}
