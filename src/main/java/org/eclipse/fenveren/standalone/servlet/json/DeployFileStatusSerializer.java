/*
 * Turns a DeviceDeployFileStatus into a flat JSON object of twelve properties. Each property is
 * copied from one getter under a fixed key, and Gson calls this once per object when it is
 * registered as the adapter.
 */
package org.eclipse.fenveren.standalone.servlet.json;

import com.telvolia.mdm.dbmger.entity.DeviceDeployFileStatus;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class DeployFileStatusSerializer implements JsonSerializer<DeviceDeployFileStatus> {
	
	@Override
	public JsonElement serialize(DeviceDeployFileStatus src, Type type, JsonSerializationContext jsonSerializationContext) {
		// JsonObject keeps insertion order, so the JSON fields come out in the order of the
		// addProperty calls below.
		JsonObject element = new JsonObject();
		element.addProperty("dfid", src.getdfid());
		element.addProperty("deviceId", src.getDeviceId());
		element.addProperty("taskname", src.getTaskname());
		element.addProperty("status", src.getStatus());
		element.addProperty("ts", src.getTs());
		element.addProperty("tsEnd", src.getTsEnd());
		element.addProperty("savepath", src.getSavepath());
		// If a getter returns null, addProperty stores JsonNull under that key.
		element.addProperty("errorcode", src.getErrorCode());	    
		element.addProperty("devname", src.getDevname());
		element.addProperty("address", src.getAddress());
		element.addProperty("filename", src.getFilename());
		element.addProperty("target", src.getTarget());
	    return element;
	    
	}
}
