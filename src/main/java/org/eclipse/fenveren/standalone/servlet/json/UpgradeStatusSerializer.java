/*
 * Converts a DeviceUpgradeStatus into a JSON object with eighteen properties, each from one
 * getter. Several keys differ from the getter names, so changing a key here changes the JSON that
 * callers receive. Gson calls it per object once it is registered.
 */
package org.eclipse.fenveren.standalone.servlet.json;

import com.telvolia.mdm.dbmger.entity.DeviceUpgradeStatus;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class UpgradeStatusSerializer implements JsonSerializer<DeviceUpgradeStatus> {

	@Override
	public JsonElement serialize(DeviceUpgradeStatus src, Type type, JsonSerializationContext jsonSerializationContext) {
		// A new object is built on each call; neither the declared type nor the context is
		// consulted.
		JsonObject element = new JsonObject();
		element.addProperty("deviceId", src.getDeviceId());
		element.addProperty("dusid", src.getDusid());
		// getDeployName is written under the lowercase key "deployname".
		element.addProperty("deployname", src.getDeployName());
		element.addProperty("pkgname", src.getPkgName());
		// The key "type" holds getPkgType, not a general type field.
		element.addProperty("type", src.getPkgType());
		element.addProperty("version", src.getVersion());
		element.addProperty("os", src.getOs());
		element.addProperty("arch", src.getArch());
		// getExtVersion is emitted as "extversion", and getUpdstatus just below is emitted as
		// "updstatus", next to the separate "status".
		element.addProperty("extversion", src.getExtVersion());
		element.addProperty("status", src.getStatus());
		element.addProperty("comment", src.getComment());	    
		element.addProperty("updstatus", src.getUpdstatus());
		element.addProperty("errorcode", src.getErrorCode());
		element.addProperty("ts", src.getTs());
		element.addProperty("tsEnd", src.getTsEnd());
		element.addProperty("address", src.getAddress());
		element.addProperty("devname", src.getDevname());
		element.addProperty("boardname", src.getBoardname());

		return element;

	}
}
