/*
 * Gson deserializer that rebuilds a Leshan node from JSON, choosing the node kind by the key
 * present: value or values give a resource, resources give an object instance, and instances give
 * an object. Nested entries are decoded through the context as LwM2mNode, so they pass through
 * whichever deserializer the Gson instance has for that type.
 */
package org.eclipse.fenveren.standalone.servlet.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

import org.eclipse.leshan.core.node.LwM2mNode;
import org.eclipse.leshan.core.node.LwM2mObject;
import org.eclipse.leshan.core.node.LwM2mObjectInstance;
import org.eclipse.leshan.core.node.LwM2mResource;
import org.eclipse.leshan.core.node.Value;

/**
 * Reads the JSON form written by LwM2mNodeSerializer back into a node.
 */
public class LwM2mNodeDeserializer implements JsonDeserializer<LwM2mNode> {

    @Override
    public LwM2mNode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (!json.isJsonObject() || !json.getAsJsonObject().has("id")) {
            throw new JsonParseException("node must be an object with an id");
        }
        JsonObject object = json.getAsJsonObject();
        int id = object.get("id").getAsInt();
        // Keys are tested in this order and the first one present wins, so an object holding both
        // value and resources becomes a resource.
        if (object.has("value")) {
            return new LwM2mResource(id, toValue(object.get("value")));
        } else if (object.has("values")) {
            JsonArray array = object.getAsJsonArray("values");
            Value<?>[] values = new Value<?>[array.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = toValue(array.get(i));
            }
            return new LwM2mResource(id, values);
        } else if (object.has("resources")) {
            JsonArray array = object.getAsJsonArray("resources");
            LwM2mResource[] resources = new LwM2mResource[array.size()];
            for (int i = 0; i < resources.length; i++) {
                // Each entry must decode to an LwM2mResource. An entry carrying instances decodes
                // to an object and fails the cast into this array.
                resources[i] = context.deserialize(array.get(i), LwM2mNode.class);
            }
            return new LwM2mObjectInstance(id, resources);
        } else if (object.has("instances")) {
            JsonArray array = object.getAsJsonArray("instances");
            LwM2mObjectInstance[] instances = new LwM2mObjectInstance[array.size()];
            for (int i = 0; i < instances.length; i++) {
                instances[i] = context.deserialize(array.get(i), LwM2mNode.class);
            }
            return new LwM2mObject(id, instances);
        }
        throw new JsonParseException("node has no value, values, resources or instances");
    }

    private Value<?> toValue(JsonElement element) {
        // Anything that is not a JSON primitive, such as an array, an object or null, makes
        // getAsJsonPrimitive throw IllegalStateException.
        JsonPrimitive p = element.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return Value.newBooleanValue(p.getAsBoolean());
        } else if (p.isNumber()) {
            double d = p.getAsDouble();
            // A whole number written without a decimal point becomes a long: 5 gives long 5, while
            // 5.0 and 2.5 give doubles. The point check means a double that LwM2mNodeSerializer
            // wrote as 5.0 comes back as a double.
            return d == Math.rint(d) && !p.getAsString().contains(".") ? Value.newLongValue(p.getAsLong()) : Value.newDoubleValue(d);
        }
        // A JSON string always stays a string, so "5" is not turned into a number.
        return Value.newStringValue(p.getAsString());
    }

}
