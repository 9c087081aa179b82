/*
 * Fan-out registry: reportData calls newValue on each added listener, in insertion order, with the
 * same arguments.
 */
package org.eclipse.fenveren.standalone.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AutoReportRegistry {

    /**
     * The copy-on-write list lets listeners be added or removed while a report is iterating,
     * without a ConcurrentModificationException.
     */
    private final List<AutoReportListener> listeners = new CopyOnWriteArrayList<>();
    
    public void reportData(String endpoint, String devname,
            String appName, String funcId, String content, int type) {
    	
    	for (AutoReportListener l : listeners) {
          l.newValue(endpoint, devname, appName, funcId, content, type);
        }
    	
    }
    
    public void addListener(AutoReportListener listener) {
        listeners.add(listener);
    }
    
    public void removeListener(AutoReportListener listener) {
        listeners.remove(listener);
    }
}
