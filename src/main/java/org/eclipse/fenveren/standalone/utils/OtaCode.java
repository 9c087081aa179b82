/*
 * Integer constants for over-the-air update states and the error codes that go with them.
 */
package org.eclipse.fenveren.standalone.utils;

public class OtaCode {
	
	/**
	 * Status values reuse the same numbers as error codes, so a value's meaning depends on which
	 * field it came from.
	 */
	public static int OTA_UPDATE_STATUS_IS_RUNNING = 0;
	public static int OTA_UPDATE_STATUS_FAIL = 1;
	public static int OTA_UPDATE_STATUS_SUCCESS = 2;
	public static int OTA_UPDATE_STATUS_WAITING = 3;
	
	public static int NO_ERROR = 0;
	public static int ERROR_WIFI_NOT_AVAILABLE = 1;
	public static int ERROR_CANNOT_FIND_SERVER = 2;
	public static int ERROR_PACKAGE_VERIFY_FAILED = 3;
	public static int ERROR_WRITE_FILE_ERROR = 4;
	public static int ERROR_NETWORK_ERROR = 5;
	public static int ERROR_PACKAGE_INSTALL_FAILED = 6;
	public static int ERROR_PACKAGE_DEPLOY_TIMEOUT = 7;
	public static int ERROR_PACKAGE_VERSION_CHECK_ERROR = 8;
	public static int ERROR_PACKAGE_STATUS_SYNC_ERROR = 9;
	
	/**
	 * The second error group starts at thirty and the scheduling error sits at forty, so the
	 * numbering leaves gaps.
	 */
	public static int ERROR_INITIAL_PHASE = 30;
	public static int ERROR_APPLICATION_RUNNING = 31;
	public static int ERROR_DEVICE_OFFLINE = 32;
	public static int ERROR_DOWNLOAD_FAILED = 33;
	public static int ERROR_REQUEST_TIMEOUT = 34;
	public static int ERROR_DISCARD = 35;
	public static int NOT_SUPPORT = 36;
	public static int ERROR_SCHEDULETIME = 40;

}
