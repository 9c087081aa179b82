/*
 * Enumerates three levels, ERROR, INFO and WARN, whose ordinals follow declaration order.
 */
package org.eclipse.fenveren.standalone.servlet.constant;

public enum EventMsgLevel {
	ERROR,
	INFO,
	WARN
}
