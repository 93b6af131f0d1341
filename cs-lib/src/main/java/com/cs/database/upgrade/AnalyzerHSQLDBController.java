package com.cs.database.upgrade;

import java.sql.DriverManager;

public class AnalyzerHSQLDBController extends HSQLDBController {
	final private static String VERSION_INFO = " 1.1 Analyzer HSQLDB driver";
	
	public AnalyzerHSQLDBController() {
	}
	
	/**
	 * Open the database for using.
	 * 
	 * @param dbName database file name
	 * @return true if database opened successfully
	 */
	public boolean openDatabase(String dbName) {
		opened = false;
		try {
			Class.forName("org.hsqldb.jdbcDriver");
			// The HSQLDB file URL means the database files are created next to dbName if they do
			// not exist.
			conn = DriverManager.getConnection("jdbc:hsqldb:file:" + dbName,"sa", DEFAULT_DB_ADMIN_PWD);
		}
		catch (Exception e) {
			System.out.println("openDatabase: " + e.getMessage());
			return false;
		}
		opened = true;
		return true;
	}

	/**
	 * @return the version information of the database driver
	 */
	public String getVersionInfo() {
		return VERSION_INFO;
	}

}
