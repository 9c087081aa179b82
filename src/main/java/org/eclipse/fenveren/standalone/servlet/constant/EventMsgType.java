/*
 * Enumerates four kinds, REGISTRATION, DEREGISTRATION, NOTIFICATION and AUTOREPORT, with ordinals
 * in declaration order.
 */
package org.eclipse.fenveren.standalone.servlet.constant;

public enum EventMsgType {
	REGISTRATION,
	DEREGISTRATION,
	NOTIFICATION,
	AUTOREPORT
}
