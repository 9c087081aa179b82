/*
 * Gson serializer that writes any Leshan response as its status code, adding a content member only
 * for a value response whose content is set. A read answered with a bare code gets null content
 * from toResponse in the MQTT sender, so only the status is written.
 */
package org.eclipse.fenveren.standalone.servlet.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.eclipse.leshan.core.response.LwM2mResponse;
import org.eclipse.leshan.core.response.ValueResponse;

/**
 * JSON form of a device's answer: its status code, and the content of a value response.
 */
public class ResponseSerializer implements JsonSerializer<LwM2mResponse> {

    @Override
    public JsonElement serialize(LwM2mResponse src, Type type, JsonSerializationContext context) {
        JsonObject element = new JsonObject();
        element.addProperty("status", src.getCode().toString());
        if (src instanceof ValueResponse && ((ValueResponse) src).getContent() != null) {
            element.add("content", context.serialize(((ValueResponse) src).getContent()));
        }
        return element;
    }

}
