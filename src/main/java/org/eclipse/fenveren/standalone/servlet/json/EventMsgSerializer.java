/*
 * Serializes an EventMsg into a JSON object with eight properties, each copied directly from a
 * getter. No value is transformed or computed along the way.
 */
package org.eclipse.fenveren.standalone.servlet.json;

import com.telvolia.mdm.dbmger.entity.EventMsg;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class EventMsgSerializer implements JsonSerializer<EventMsg> {
	
	@Override
	public JsonElement serialize(EventMsg src, Type type, JsonSerializationContext jsonSerializationContext) {
		// The type and context parameters are unused, and a new JsonObject is returned on every
		// call.
		JsonObject element = new JsonObject();
		
		element.addProperty("eid", src.getEid());
		element.addProperty("devname", src.getDevname());
		// This key is the lowercase "deviceid", while the other serializers here write "deviceId".
		element.addProperty("deviceid", src.getDeviceId());
		element.addProperty("ts", src.getTs());
		element.addProperty("type", src.getType());
		element.addProperty("pkgname", src.getPkgname());
		element.addProperty("funcId", src.getFuncId());
		element.addProperty("content", src.getContent());
		
	    return element;
	    
	}
}
