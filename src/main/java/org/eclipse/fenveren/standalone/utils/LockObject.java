/*
 * Empty class whose instances can serve as monitors for synchronized blocks.
 */
package org.eclipse.fenveren.standalone.utils;

public class LockObject {

}
