/*
 * Enumerates three roles, ADMINISTRATOR, SUPERUSER and GENERALUSER; ordinal() and compareTo follow
 * this order.
 */
package org.eclipse.fenveren.standalone.servlet.constant;

public enum UserRole {
	ADMINISTRATOR,
	SUPERUSER,
	GENERALUSER
}
