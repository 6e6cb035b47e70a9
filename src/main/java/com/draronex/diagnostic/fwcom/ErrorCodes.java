/*
 * Integer error codes grouped by subsystem, each formed by OR-ing a small offset into a subsystem
 * base.
 */
package com.draronex.diagnostic.fwcom;

public class ErrorCodes {
	
	public static final int SUBSYS_CORE = 10000;
	/**
	 * OR acts like addition here because the base's low four bits are zero: 10000 | 3 = 10003. An
	 * offset of 16 would collide, because 10000 already has bit 4 set (10000 | 16 = 10000).
	 */
	public static final int ERR_CORE_NETWORK_LOST = SUBSYS_CORE | 1;
    public static final int ERR_CORE_DEVICE_NOT_ACTIVATED = SUBSYS_CORE | 2;
	public static final int ERR_CORE_USER_NOT_ACTIVATED = SUBSYS_CORE | 3;
	
	public static final int SUBSYS_CLOUD = 20000;
    public static final int ERR_CLOUD_CONNECTION_LOST = SUBSYS_CLOUD | 1;
	public static final int ERR_CLOUD_SERVICE_FAILED = SUBSYS_CLOUD | 2;
	public static final int ERR_CLOUD_SERVICE_SUCCESS = SUBSYS_CLOUD | 3;
	public static final int ERR_CLOUD_SESSION_INVALID = SUBSYS_CLOUD | 4;
	public static final int ERR_CLOUD_UPLOAD_FILE_FAILED = SUBSYS_CLOUD | 5;
	public static final int ERR_CLOUD_DOWNLOAD_FILE_FAILED = SUBSYS_CLOUD | 6;
	public static final int ERR_CLOUD_UPLOAD_FILE_SUCCESS = SUBSYS_CLOUD | 7;
	public static final int ERR_CLOUD_DOWNLOAD_FILE_SUCCESS = SUBSYS_CLOUD | 8;
	
	public static final int SUBSYS_DPKG = 30000;

	
}
