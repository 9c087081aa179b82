/*
 * Static hub that hands MQTT message text to every listener registered under an endpoint key.
 */
package org.eclipse.fenveren.standalone.servlet.log;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MqttMessageTracer {
	/**
	 * One listener per endpoint: adding again with the same key replaces the earlier listener.
	 */
	private static final Map<String, MqttMessageListener> listeners = new ConcurrentHashMap<>();

	public static void addListener(String endpoint,
			MqttMessageListener listener) {
		listeners.put(endpoint, listener);
	}

	public static void removeListener(String endpoint) {
		listeners.remove(endpoint);
	}

	public static void trace(String endpoint, String message) {

		// The concurrent map's iterator is weakly consistent, so an add or remove during a trace
		// does not throw.
		Iterator<Map.Entry<String, MqttMessageListener>> entries = listeners
				.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<String, MqttMessageListener> entry = entries.next();
			entry.getValue().trace(message);
		};
	}
}
