/*
 * Jetty WebSocket write callback that keeps the session and the message it was sending. When an
 * asynchronous send fails, it resends that message once.
 */
package org.eclipse.fenveren.standalone.utils;

import java.io.IOException;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WriteCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WriteCallbackImpl implements WriteCallback {
    private String data = "";
    private Session session;

    private static final Logger LOG = LoggerFactory.getLogger(WriteCallbackImpl.class);

    public WriteCallbackImpl(Session session, String data) {
        this.session = session;
        this.data = data;
    }

    @Override
    public void writeFailed(Throwable throwable) {
        throwable.printStackTrace();
        LOG.error("websocket send msg error:" + throwable.getMessage());
        try {
            session.getRemote().sendString(data);
        } catch (IOException e) {
            e.printStackTrace();
            LOG.error("send msg error:" + e.getMessage());
        }


    }

    /**
     * A successful write needs no follow-up.
     */
    @Override
    public void writeSuccess() {

    }
}
