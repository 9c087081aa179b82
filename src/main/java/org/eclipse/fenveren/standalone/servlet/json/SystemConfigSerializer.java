/*
 * Gson serializer that writes a SystemConfig as a JSON object whose only property is "proxyIp", so
 * no other field of the entity reaches the output.
 */
package org.eclipse.fenveren.standalone.servlet.json;

import com.telvolia.mdm.dbmger.entity.SystemConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class SystemConfigSerializer implements JsonSerializer<SystemConfig> {


    @Override
    public JsonElement serialize(SystemConfig src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject element = new JsonObject();
        element.addProperty("proxyIp", src.getProxyIp());
        return element;
    }
}
