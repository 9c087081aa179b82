/*
 * Maps a DeviceGroup to a JSON object with six properties, each read from one getter. The
 * description is written under the short key "desc".
 */
package org.eclipse.fenveren.standalone.servlet.json;

import com.telvolia.mdm.dbmger.entity.DeviceGroup;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class DeviceGroupSerializer implements JsonSerializer<DeviceGroup> {

    @Override
    public JsonElement serialize(DeviceGroup src, Type type, JsonSerializationContext jsonSerializationContext) {
        // A fresh object is built per call from getters alone; the declared type and the context
        // parameter are ignored.
        JsonObject element = new JsonObject();
        
        element.addProperty("gid", src.getGid());
        element.addProperty("name", src.getName());
        element.addProperty("desc", src.getDescription());
		// Fields appear in insertion order, so total and online come last.
		element.addProperty("type", src.getType());
		element.addProperty("total", src.getTotal());
		element.addProperty("online", src.getOnline());
        
        return element;
    }

}
