// Stand-in for the platform portal's serialization helpers: the same as the data entity ones.
package kd.bos.portal.util;

public class SerializationUtils extends kd.bos.dataentity.serialization.SerializationUtils {
}
