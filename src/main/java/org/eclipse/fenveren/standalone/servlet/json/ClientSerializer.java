/*
 * Gson serializer that writes a registered Client as a flat JSON object with its endpoint,
 * registration id, two dates, lifetime, LwM2M version and root path. Device fields set during
 * registration, such as OS or board name, are not written.
 */
package org.eclipse.fenveren.standalone.servlet.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.eclipse.leshan.server.client.Client;

/**
 * JSON form of a registered client.
 */
public class ClientSerializer implements JsonSerializer<Client> {

    @Override
    public JsonElement serialize(Client src, Type type, JsonSerializationContext context) {
        JsonObject element = new JsonObject();
        element.addProperty("endpoint", src.getEndpoint());
        element.addProperty("registrationId", src.getRegistrationId());
        // Dates go through the context, so they follow whatever date format the Gson instance is
        // configured with.
        element.add("registrationDate", context.serialize(src.getRegistrationDate()));
        element.add("lastUpdate", context.serialize(src.getLastUpdate()));
        element.addProperty("lifetime", src.getLifeTimeInSec());
        element.addProperty("lwM2mVersion", src.getLwM2mVersion());
        element.addProperty("rootPath", src.getRootPath());
        return element;
    }

}
