/*
 * Converts a DeviceExecStatus into a JSON object of ten properties, each taken from one getter
 * under a fixed key. Gson invokes it per object once it is registered for that type.
 */
package org.eclipse.fenveren.standalone.servlet.json;

import com.telvolia.mdm.dbmger.entity.DeviceExecStatus;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ExecStatusSerializer implements JsonSerializer<DeviceExecStatus> {
	
	@Override
	public JsonElement serialize(DeviceExecStatus src, Type type, JsonSerializationContext jsonSerializationContext) {
		// The object is filled in call order, and JsonObject keeps that order when written.
		JsonObject element = new JsonObject();
		element.addProperty("aeid", src.getaeid());
		element.addProperty("deviceId", src.getDeviceId());
		element.addProperty("taskname", src.getTaskname());
		element.addProperty("status", src.getStatus());
		element.addProperty("ts", src.getTs());
		element.addProperty("tsEnd", src.getTsEnd());
		element.addProperty("errorcode", src.getErrorCode());	    
		element.addProperty("devname", src.getDevname());
		// The "value" key carries getValue as returned. The addProperty overload chosen depends on
		// that getter's return type.
		element.addProperty("value", src.getValue());
		element.addProperty("target", src.getTarget());
	    return element;
	}
}
