/*
 * Gson serializer that writes a User as uid, name, role and ts only. Besides the blob store
 * settings, the repository and VNC addresses are not written either.
 */
package org.eclipse.fenveren.standalone.servlet.json;

import com.telvolia.mdm.dbmger.entity.User;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * JSON form of a user; the blob store keys are left out.
 */
public class UserSerializer implements JsonSerializer<User> {

    @Override
    public JsonElement serialize(User src, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonObject element = new JsonObject();
        element.addProperty("uid", src.getUid());
        element.addProperty("name", src.getName());
        element.addProperty("role", src.getRole());
        // ts is a boxed Long, so a user without a timestamp gets a JSON null in the tree.
        element.addProperty("ts", src.getTs());
        return element;
    }

}
