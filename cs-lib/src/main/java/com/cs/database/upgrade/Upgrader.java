/*
 * Contract for upgrading a database: check whether it was already upgraded, run the upgrade,
 * import from an earlier export, write a report file and read back an array of results. Outcomes
 * are int codes, where 0 means success and each negative constant names a kind of failure, such as
 * user cancel or a missing database.
 */
package com.cs.database.upgrade;

import com.cs.database.CSMDF;

import java.io.File;

public interface Upgrader {
    public static final String REPORT_FILE_NAME = "DB_Upgrade_Report.txt";
    
    public static final int DB_UPGRADE_OK = 0;
    public static final int DB_UPGRADE_FAIL = -1;
    public static final int DB_UPGRADE_USER_CANCEL = -2;
    public static final int DB_UPGRADE_FAIL_TO_CREATE_FILE = -3;
    public static final int DB_UPGRADE_DATABASE_NOT_EXIST = -5;
    public static final int DB_UPGRADE_DATABASE_ALREADY_UPGRADED = -7;
    public static final int DB_UPGRADE_DATABASE_NOT_YET_UPGRADED = -9;
    public static final int DB_UPGRADE_FAIL_TO_OPEN_OLD_DATABASE = -11;
    
    /**
     * import query result from the exported file
     * 
     * @param exportedFileName
     * @param mdf
     */
    int importFromPreviousExportation(String exportedFileName, CSMDF mdf);

    int checkIfDatabaseAlreadyUpgraded();
    
    int doUpgrade();
    
    boolean writeReportFile(int result);
    boolean writeReportFile(int result, String message);
    File getReportFile();
    
    int[] getUpgradeResults();
}
