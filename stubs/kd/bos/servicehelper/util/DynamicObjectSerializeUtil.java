// Stand-in for the platform's data object serializer: Base64 text of the objects, read back into the given type.
package kd.bos.servicehelper.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;

public class DynamicObjectSerializeUtil {
    public static String serialize(Object[] objects, DynamicObjectType type) {
        return SerializationUtils.serializeToBase64(objects);
    }

    /** New objects of the type holding the serialized values. */
    public static Object[] deserialize(String text, DynamicObjectType type) {
        Object[] read = SerializationUtils.deSerializeFromBase64(text);
        Object[] out = new Object[read.length];
        for (int i = 0; i < read.length; i++) {
            DynamicObject obj = new DynamicObject(type);
            for (Map.Entry<String, Object> e : ((DynamicObject) read[i]).values().entrySet()) {
                obj.set(e.getKey(), e.getValue());
            }
            obj.getDataEntityState().clear();
            out[i] = obj;
        }
        return out;
    }
}
