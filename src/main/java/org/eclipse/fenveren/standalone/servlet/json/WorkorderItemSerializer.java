/*
 * Maps a WorkorderItem to a JSON object with six properties, each copied from one getter. The
 * object is built fresh per call, and the type and context parameters are ignored.
 */
package org.eclipse.fenveren.standalone.servlet.json;

import com.telvolia.mdm.dbmger.entity.WorkorderItem;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class WorkorderItemSerializer implements JsonSerializer<WorkorderItem> {

    @Override
    public JsonElement serialize(WorkorderItem src, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonObject element = new JsonObject();
        element.addProperty("filename", src.getFilename());
        element.addProperty("pkgname", src.getPkgname());
        element.addProperty("versionname", src.getVersionname());
        // The identifier comes from the lowercase getter getwiid and is written as "wiid".
        element.addProperty("wiid", src.getwiid());
        element.addProperty("target", src.getTarget());
        // Fields keep insertion order, so "address" is the last key in the output.
        element.addProperty("address", src.getAddress());
        return element;
    }

}
