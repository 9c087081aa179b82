/*
 * Serializes a Workorder into a JSON object of five properties read straight from getters. Gson
 * calls it per object when it is registered as the adapter.
 */
package org.eclipse.fenveren.standalone.servlet.json;

import com.telvolia.mdm.dbmger.entity.Workorder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class WorkorderSerializer implements JsonSerializer<Workorder> {

    @Override
    public JsonElement serialize(Workorder src, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonObject element = new JsonObject();

        element.addProperty("name", src.getName());
        element.addProperty("description", src.getDescription());
        element.addProperty("ts", src.getTs());
        element.addProperty("wid", src.getWid());
        // getType is written under the key "wdtype" rather than "type", unlike the other
        // serializers here.
        element.addProperty("wdtype", src.getType());

        return element;
    }

}
