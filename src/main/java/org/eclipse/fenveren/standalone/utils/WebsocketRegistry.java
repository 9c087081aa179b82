/*
 * Pushes device events to connected WebSocket sessions. reportData queries the current device
 * counts and builds one JSON text from the event fields plus a count summary. It then sends that
 * text to each registered JettyWebSocket, and addListener and removeListener maintain the list it
 * walks.
 */
package org.eclipse.fenveren.standalone.utils;

import com.telvolia.mdm.dbmger.bean.ClientDeviceBean;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.leshan.standalone.servlet.JettyWebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebsocketRegistry {
	private final static Logger LOG = LoggerFactory.getLogger(WebsocketRegistry.class);
    /**
     * Copy-on-write, so sockets can join or leave while a report is being sent.
     */
    private final List<JettyWebSocket> listeners = new CopyOnWriteArrayList<>();
    
    public void reportData(String endpoint, String devname,
            String appName, String funcId, String content, int type) {
    	ClientDeviceBean clientDeviceBean = new ClientDeviceBean();
    	Long onlinecount = clientDeviceBean.getOnlineClientDeviceCount();
    	Long totalcount = clientDeviceBean.getClientDeviceCount();
    	Long warningcount = clientDeviceBean.getOnlineClientDeviceAbnormalStatusCount(2L);
    	Long errorcount = clientDeviceBean.getOnlineClientDeviceAbnormalStatusCount(1L);
    	Long normalcount = clientDeviceBean.getOnlineClientDeviceAbnormalStatusCount(0L);
    	// The summary reads online/offline/warning/error/normal: 5 online of 8 total, with counts
    	// 1, 2 and 2, gives 5/3/1/2/2.
    	String num = onlinecount + "/" + (totalcount - onlinecount) + "/"
    			+ warningcount + "/" + errorcount + "/" + normalcount;
    	
    	// Values are appended verbatim between quotes, and the integer type becomes the level
    	// field as a string, so type 1 is sent as the string 1.
    	String data = new StringBuffer().append("{\"ep\":\"").append(endpoint)
    			                     .append("\",\"devname\":\"").append(devname)
    			                     .append("\",\"appname\":\"").append(appName)
    			                     .append("\",\"id\":\"").append(funcId)
    			                     .append("\",\"content\":\"").append(content)
    			                     .append("\",\"level\":\"").append(type)
    			                     .append("\",\"num\":\"").append(num)
    			                     .append("\"}").toString();
    	LOG.info("listener size:" + listeners.size());

    	// A send failure on one session is printed and the loop goes on to the remaining sessions.
    	for (JettyWebSocket item : listeners) {
    		LOG.info("websocketRegistry data:" + data);
			try {
				item.session.getRemote().sendString(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    }


    public void addListener(JettyWebSocket listener) {
        listeners.add(listener);
        LOG.info("add listener:" + listeners.size());
    }
    
    public void removeListener(JettyWebSocket listener) {
        listeners.remove(listener);
        LOG.info("remove listener:" + listeners.size());
    }
    
    public int getListenerCount() {
    	return listeners.size();
    }
}
