/*
 * Gson serializer that writes a Leshan node as a JSON object keyed by its kind, the form
 * LwM2mNodeDeserializer reads back. Objects and instances serialize their children's map values
 * through the context, and resources write their raw Java values, so the JSON nests as the node
 * tree does.
 */
package org.eclipse.fenveren.standalone.servlet.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.eclipse.leshan.core.node.LwM2mNode;
import org.eclipse.leshan.core.node.LwM2mObject;
import org.eclipse.leshan.core.node.LwM2mObjectInstance;
import org.eclipse.leshan.core.node.LwM2mResource;
import org.eclipse.leshan.core.node.Value;

/**
 * JSON form of a node: {"id", "value"} or {"id", "values"} for a resource, {"id", "resources"}
 * for an instance, {"id", "instances"} for an object.
 */
public class LwM2mNodeSerializer implements JsonSerializer<LwM2mNode> {

    @Override
    public JsonElement serialize(LwM2mNode src, Type type, JsonSerializationContext context) {
        JsonObject element = new JsonObject();
        // Every node gets its id; a node of none of the three kinds below is written with the id
        // alone.
        element.addProperty("id", src.getId());
        if (src instanceof LwM2mObject) {
            element.add("instances", context.serialize(((LwM2mObject) src).getInstances().values()));
        } else if (src instanceof LwM2mObjectInstance) {
            element.add("resources", context.serialize(((LwM2mObjectInstance) src).getResources().values()));
        } else if (src instanceof LwM2mResource) {
            LwM2mResource rsc = (LwM2mResource) src;
            if (rsc.isMultiInstances()) {
                JsonArray values = new JsonArray();
                // Only each Value's raw value is written, so its type is not recorded. A Long 5
                // appears as 5 and a string "5" as "5", and the reader infers the type again.
                for (Value<?> v : rsc.getValues()) {
                    values.add(context.serialize(v.value));
                }
                element.add("values", values);
            } else {
                element.add("value", context.serialize(rsc.getValue().value));
            }
        }
        return element;
    }

}
