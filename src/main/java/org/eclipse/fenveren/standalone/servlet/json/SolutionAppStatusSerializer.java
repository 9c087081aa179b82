/*
 * Serializes a SolutionAppStatus into a flat JSON object of twelve properties. Each property is
 * read from one getter and stored under a fixed key; the type and context parameters are not used.
 */
package org.eclipse.fenveren.standalone.servlet.json;

import com.telvolia.mdm.dbmger.entity.SolutionAppStatus;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class SolutionAppStatusSerializer implements JsonSerializer<SolutionAppStatus> {
	
	@Override
	public JsonElement serialize(SolutionAppStatus src, Type type, JsonSerializationContext jsonSerializationContext) {
		// Because JsonObject preserves insertion order, the field order in the output matches the
		// order of the calls below.
		JsonObject element = new JsonObject();
		
		element.addProperty("sasid", src.getsasid());
		element.addProperty("deviceId", src.getDeviceId());
		element.addProperty("taskname", src.getTaskname());
		element.addProperty("status", src.getStatus());
		element.addProperty("ts", src.getTs());
		element.addProperty("tsEnd", src.getTsEnd());
		// Key "errorcode" is lowercase although the getter is getErrorCode. A null result is
		// stored as JsonNull.
		element.addProperty("errorcode", src.getErrorCode());	    
		element.addProperty("devname", src.getDevname());
		element.addProperty("value", src.getValue());
		element.addProperty("target", src.getTarget());
		element.addProperty("type", src.getType());
		element.addProperty("funcId", src.getFuncId());
		
		return element;
	    
	}
}
