package org.eclipse.fenveren.standalone.servlet.constant;

/**
 * Shared constants for task status codes, policy labels and device resource paths. The public
 * static final Strings are compile-time constants, so they are inlined into callers and changing
 * one needs callers recompiled.
 */
public class StatusType {
	/**
	 * Static String for APP
	 */
	public static final String APP_INSTALL_SINGLE = "sg";
	/**
	 * Most codes end in sg for a single device or bt for a batch; keep every code distinct.
	 */
	public static final String APP_INSTALL_BATCH = "bt";
	public static final String APP_EXEC_BATCH = "appbt";
	public static final String APP_WHITELIST_BATCH = "wlbt";
	/**
	 * Static String for deploy file
	 */
	public static final String FILE_DEPLOY_SINGLE = "fdsg";
	public static final String FILE_DEPLOY_BATCH = "fdbt";
	/**
	 * Static String for windows package
	 */
	public static final String WIN_PKG_SINGLE = "winsg";
	public static final String WIN_PKG_BATCH = "winbt";
	/**
	 * Static String for docker deploy
	 */
	public static final String DOCKER_DEPLOY_SINGLE = "dksg";
	public static final String DOCKER_DEPLOY_BATCH = "dkbt";
	/**
	 * Static String for docker exec single
	 */
	public static final String COMPOSE_EXEC_SINGLE = "dcsg";
	public static final String SERVICE_EXEC_SINGLE = "svsg";
	public static final String CONTAINER_EXEC_SINGLE = "ctsg";
	public static final String IMAGE_EXEC_SINGLE = "imsg";
	/**
	 * Static String for docker exec batch
	 */
	public static final String COMPOSE_EXEC_BATCH = "dcbt";
	public static final String CONTAINER_EXEC_BATCH = "ctbt";
	public static final String IMAGE_EXEC_BATCH = "imbt";
	/**
	 * Static String for deb
	 */
	public static final String DEB_DEPLOY_SINGLE = "debsg";
	public static final String DEB_DEPLOY_BATCH = "debbt";
	/**
	 * Static String for system setup
	 */
	public static final String SYSTEM_SETUP_BATCH = "ssb";
	public static final String SOFTWARE_MONITOR_BATCH = "smb";
	/**
	 * Static String for policy type
	 */
	public static final String SETTHRESHOLD = "Set Threshold";
	/**
	 * Policy labels carry spaces and capitals, so any match against them must use this exact text.
	 */
	public static final String SETAPPMONITOR = "Set APP Monitor";
	public static final String SETPROCESSMONITOR = "Set Process Monitor";
	public static final String SETDOCKERMONITOR = "Set Docker Monitor";
	/**
	 * Update status values
	 */
	final int UPDATE_STATUS_IDLE = 0;
	/**
	 * These three are neither public nor static: only same-package code can read them, and only
	 * through a StatusType instance.
	 */
	final int UPDATE_STATUS_FAIL = 1;
	final int UPDATE_STATUS_SUCCESS = 2;
	/**
	 * Static String for APP TARGET
	 */
	public static final String APP_INSTALL_TARGET = "/40004/0/27308";
	/**
	 * Targets are object/instance/resource paths, all on instance 0 except BSP_UPDATE_TARGET;
	 * changing a number addresses a different device resource.
	 */
	public static final String APP_ADD_WL_TARGET = "/40004/0/27311";
	public static final String APP_REMOVE_WL_TARGET = "/40004/0/27312";
	public static final String APP_SETKIOSK_TARGET = "/40004/0/27314";
	public static final String APP_CANCELKIOSK_TARGET = "/40004/0/27315";
	public static final String APP_UNINSTALL_TARGET = "/40004/0/27305";
	public static final String APP_START_TARGET = "/40004/0/27306";
	public static final String APP_STOP_TARGET = "/40004/0/27309";
	public static final String APP_ENABLE_TARGET = "/40004/0/27302";
	public static final String APP_DISABLE_TARGET = "/40004/0/27303";
	/**
	 * Static String for BSP
	 */
	public static final String BSP_UPDATE_TARGET = "/5/1/2";
	/**
	 * Static String for WD
	 */
	public static final String INSTALL_WD_TARGET = "/40004/0/27313";
	/**
	 * Objects 40003, 40004 and 70001 are shared across groups, so resource ids under one object
	 * must not repeat.
	 */
	public static final String KIOSK_WD_TARGET = "/40003/0/27204";
	public static final String BOOTANIMATION_WD_TARGET = "/40003/0/27205";
	public static final String DOCKERCOMPOSE_WD_TARGET = "/70001/0/27300";
	public static final String LINUXPKG_WD_TARGET = "/70001/0/27301";
	public static final String DOCKERSWARM_WD_TARGET = "/70001/0/27302";
	public static final String WEXE_WD_TARGET = "/70001/0/28300";
	public static final String WZIP_WD_TARGET = "/70001/0/28301";
	/**
	 * Static String for deploy file TARGET
	 */
	public static final String FILE_DEPLOY_TARGET = "/40003/0/27206";
	/**
	 * Static String for extend action
	 */
	public static final String EXTEND_GET_TARGET = "/40007/0/27600";
	public static final String EXTEND_PUT_TARGET = "/40007/0/27601";
	/**
	 * Static String for Windows TARGET
	 */
	public static final String WIN_INSTALL_TARGET = "/50001/0/27301";
	public static final String WIN_UNINSTALL_TARGET = "/50001/0/27302";
	public static final String WIN_UPGRADE_TARGET = "/50001/0/27303";
	/**
	 * Static String for Windows package
	 */
	public static final String WZIP_INSTALL_TARGET = "/50001/0/28301";
	public static final String WZIP_UNINSTALL_TARGET = "/50001/0/28302";
	public static final String WZIP_UPGRADE_TARGET = "/50001/0/28303";
	/**
	 * Static String for docker TARGET
	 */
	public static final String DOCKER_INSTALL_TARGET = "/60001/0/27301";
	public static final String DOCKER_UNINSTALL_TARGET = "/60001/0/27302";
	/**
	 * Static String for SWARM TARGET
	 */
	public static final String SWARM_INSTALL_TARGET = "/60001/0/27401";
	public static final String SWARM_UNINSTALL_TARGET = "/60001/0/27402";
	/**
	 * Static String for Deb TARGET
	 */
	public static final String DEB_PKG_INSTALL_TARGET = "/60001/0/28301";
	/**
	 * DEB_PKG targets reuse resource ids 28301 to 28303 of the WZIP targets and differ only by
	 * object id, 60001 versus 50001.
	 */
	public static final String DEB_PKG_UNINSTALL_TARGET = "/60001/0/28302";
	public static final String DEB_PKG_UPGRADE_TARGET = "/60001/0/28303";
	/**
	 * Static String for Docker compose TARGET
	 */
	public static final String COMPOSE_STOP_TARGET = "/60002/0/1017";
	/**
	 * Compose, container, image, service and swarm commands all share object 60002; each resource
	 * id from 1009 to 1038 must stay unique.
	 */
	public static final String COMPOSE_START_TARGET = "/60002/0/1018";
	public static final String COMPOSE_RESTART_TARGET = "/60002/0/1019";
	/**
	 * Static String for Docker Container TARGET
	 */
	public static final String CONTAINER_START_TARGET = "/60002/0/1009";
	public static final String CONTAINER_STOP_TARGET = "/60002/0/1010";
	public static final String CONTAINER_RESTART_TARGET = "/60002/0/1011";
	public static final String CONTAINER_KILL_TARGET = "/60002/0/1012";
	public static final String CONTAINER_PAUSE_TARGET = "/60002/0/1013";
	public static final String CONTAINER_RESUME_TARGET = "/60002/0/1014";
	public static final String CONTAINER_REMOVE_TARGET = "/60002/0/1015";
	/**
	 * Static String for Docker Image TARGET
	 */
	public static final String IMAGE_REMOVE_TARGET = "/60002/0/1016";
	public static final String IMAGE_FREMOVE_TARGET = "/60002/0/1021";
	/**
	 * Static String for Docker Service TARGET
	 */
	public static final String SERVICE_REMOVE_TARGET = "/60002/0/1032";
	/**
	 * Static String for SWARM TARGET
	 */
	public static final String SWARM_STOP_TARGET = "/60002/0/1036";
	/**
	 * This swarm group lives on object 60002, while the install group above uses 60001.
	 */
	public static final String SWARM_START_TARGET = "/60002/0/1037";
	public static final String SWARM_RESTART_TARGET = "/60002/0/1038";
	public static final String SWARM_CONTENT_TARGET = "/60002/0/1035";
}
