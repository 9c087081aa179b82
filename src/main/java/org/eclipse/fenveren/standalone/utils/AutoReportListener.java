/*
 * Callback for one reported value, carrying device, application, function and content details.
 */
package org.eclipse.fenveren.standalone.utils;

public interface AutoReportListener {

    void newValue(String endpoint, String devname, String appName, String funcId, String content, int type);
}
