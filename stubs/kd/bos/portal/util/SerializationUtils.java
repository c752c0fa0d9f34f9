// Stand-in for the platform portal's serialization helpers: the same as the data entity ones.
package kd.bos.portal.util;

public class SerializationUtils extends kd.bos.dataentity.serialization.SerializationUtils {

    /** As the data entity one, typed Object: callers cast it, or log it as one argument. */
    public static Object deSerializeFromBase64(String text) {
        return kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(text);
    }
}
