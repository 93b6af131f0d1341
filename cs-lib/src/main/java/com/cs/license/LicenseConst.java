package com.cs.license;

import java.util.logging.Logger;

/**
 * Constants of the licence and trial check, and the logger that the library's classes share.
 */
public class LicenseConst {

	/** registry key under HKEY_LOCAL_MACHINE that holds the licence values */
	public static String REG_KEY_ROOT = "SOFTWARE\\CS\\CSSoft";

	public static String VERSION = "CSSoft3.0";

	public static String LICENSE_FILE_NAME = "cssoft.lic";

	public static String SOFT_TYPE = "CSSoft";

	/** name written into the header of an Excel export; empty writes none */
	public static String EXPORTEXCEL_SOFTWARENAME = "CS Soft";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	public static final long ONE_DAY_MILLS = 24L * 60 * 60 * 1000;

	/** length of the trial */
	public static final long EXPIRATION_PERIOD_MILLI = 30 * ONE_DAY_MILLS;

	/** set by the licence check: true once a registered licence was found */
	public static boolean IS_HAD_REG = false;

	public static boolean DISPLAY_ONLINE_REGISTRATION = false;

	/**
	 * All classes of the library log through this one logger.
	 */
	private static final Logger logger = Logger.getLogger("com.cs");

	public static Logger getLogger() {
		return logger;
	}
}
