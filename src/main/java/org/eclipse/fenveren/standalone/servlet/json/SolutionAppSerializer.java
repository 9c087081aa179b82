/*
 * Maps a SolutionApp to a JSON object with six properties copied straight from getters. No
 * property is renamed except where the key differs in case.
 */
package org.eclipse.fenveren.standalone.servlet.json;

import com.telvolia.mdm.dbmger.entity.SolutionApp;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class SolutionAppSerializer implements JsonSerializer<SolutionApp> {

    @Override
    public JsonElement serialize(SolutionApp src, Type type, JsonSerializationContext jsonSerializationContext) {
        // Built fresh per call; the type and context arguments play no part.
        JsonObject element = new JsonObject();

        element.addProperty("name", src.getName());
        element.addProperty("appname", src.getAppname());
        element.addProperty("description", src.getDescription());
        element.addProperty("iconAddress", src.getIconAddress());
        element.addProperty("url", src.getUrl());
        // The said identifier is added last, so it appears at the end of the written JSON object.
        element.addProperty("said", src.getSaid());

        return element;
    }

}
