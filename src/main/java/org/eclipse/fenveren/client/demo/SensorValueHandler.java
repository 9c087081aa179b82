/*
 * Single-method callback type: implementations are handed a SensorValueRecieveEvent to process.
 */
package org.eclipse.fenveren.client.demo;

public interface SensorValueHandler {

	void receiveSensingValue(SensorValueRecieveEvent event);

}
