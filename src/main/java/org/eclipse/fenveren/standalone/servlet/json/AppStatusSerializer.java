/*
 * Converts a DeviceInstallAppStatus into a flat JSON object by copying fifteen getter values under
 * fixed key names. Gson calls serialize once per object when this class is registered as the
 * adapter for that type.
 */
package org.eclipse.fenveren.standalone.servlet.json;

import com.telvolia.mdm.dbmger.entity.DeviceInstallAppStatus;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class AppStatusSerializer implements JsonSerializer<DeviceInstallAppStatus> {
	
	/**
	 * Builds a new JsonObject on each call. The type and jsonSerializationContext parameters go
	 * unused, so no value is handed back to Gson for nested serialization.
	 */
	@Override
	public JsonElement serialize(DeviceInstallAppStatus src, Type type, JsonSerializationContext jsonSerializationContext) {
		JsonObject element = new JsonObject();
		element.addProperty("aisid", src.getaisid());
		element.addProperty("deviceId", src.getDeviceId());
		element.addProperty("filename", src.getFilename());
		element.addProperty("taskname", src.getTaskname());
		element.addProperty("pkgname", src.getPkgname());
		element.addProperty("versionname", src.getVersionname());
		element.addProperty("status", src.getStatus());
		element.addProperty("ts", src.getTs());
		element.addProperty("tsEnd", src.getTsEnd());
		element.addProperty("address", src.getAddress());
		// The key is the all-lowercase "errorcode" although the getter is getErrorCode. Output
		// keys are fixed here and are not derived from getter names.
		element.addProperty("errorcode", src.getErrorCode());	    
		element.addProperty("devname", src.getDevname());
		element.addProperty("versioncode", src.getVersioncode());
		element.addProperty("target", src.getTarget());
		element.addProperty("type", src.getType());
	    return element;
	    
	}
}
