package com.cs.cscomm310;

public class ErrorCode {
	/**
	 * Negative int codes, since the top bit of each hex value is set.
	 */
	public static int ERROR_LOG_BUSY = 0xF9FFFFE7;
	public static int ERROR_LOG_NO_DISK = 0xF9FFFFF0;
	
	//ch:释放权限出现错误
	//eng:an error occurs when releasing permission
	public static int ERROR_RELEASE_ACCESS_CODE = 0xFFFFFEFF; 
}
