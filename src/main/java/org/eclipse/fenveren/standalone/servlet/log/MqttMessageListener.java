/*
 * Callback interface that receives one MQTT message string per call.
 */
package org.eclipse.fenveren.standalone.servlet.log;

public interface MqttMessageListener {

    public void trace(String mqttmessage);
}
