/*
 * Converts a WorkorderStatus into a flat JSON object of twelve properties, each copied from one
 * getter under a fixed key. No value is computed or filtered.
 */
package org.eclipse.fenveren.standalone.servlet.json;

import com.telvolia.mdm.dbmger.entity.WorkorderStatus;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class WorkorderStatusSerializer implements JsonSerializer<WorkorderStatus> {

    @Override
    public JsonElement serialize(WorkorderStatus src, Type type, JsonSerializationContext jsonSerializationContext) {
        // A fresh JsonObject is built per call, and its insertion order sets the field order; the
        // type and context arguments are unused.
        JsonObject element = new JsonObject();

        element.addProperty("taskname", src.getTaskname());
        element.addProperty("pkgname", src.getPkgname());
        element.addProperty("filename", src.getFilename());
        element.addProperty("versionname", src.getVersionname());
        element.addProperty("tsEnd", src.getTsEnd());
        // This key is camel-case "errorCode", while the other status serializers here write
        // "errorcode" for the same getter.
        element.addProperty("errorCode", src.getErrorCode());
        element.addProperty("target", src.getTarget());
        element.addProperty("deviceId", src.getDeviceId());
        element.addProperty("ts", src.getTs());
        // The wsid identifier is added late in the sequence, so it appears near the end of the
        // written object.
        element.addProperty("wsid", src.getWsid());
        element.addProperty("status", src.getStatus());
        element.addProperty("devname", src.getDevname());
        
        return element;
    }

}
