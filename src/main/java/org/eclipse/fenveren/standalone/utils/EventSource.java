/*
 * Callbacks for an event stream: onOpen is given an Emitter for writing named events, data lines
 * and comments, and onClose marks the end.
 */
package org.eclipse.fenveren.standalone.utils;

import java.io.IOException;

public interface EventSource {

    void onOpen(final Emitter emitter)  throws IOException ;

    void onClose();

    public interface Emitter {

        void event(String event, String data) throws IOException ;

        void data(String data) throws IOException ;

        void comment(String comment) throws IOException ;

        void close();
    }

}
