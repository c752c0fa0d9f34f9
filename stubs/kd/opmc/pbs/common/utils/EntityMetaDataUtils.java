// Stand-in for the performance base services' lookup of the captions of combo and base data field values.
package kd.opmc.pbs.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ValueMapItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;

/** Captions of field values as the entity's metadata gives them. */
public class EntityMetaDataUtils {
    private EntityMetaDataUtils() {
    }

    /** The caption of a combo field's value, from the field's combo items; the value itself if none. */
    public static String getEntityComboFieldItemName(String entityNumber, String field, String value) {
        for (ValueMapItem item : Store.comboItems(entityNumber, field)) {
            if (item.getValue().equals(value)) {
                return item.getName().getLocaleValue();
            }
        }
        return value;
    }

    /** The name of the base data a field of the object refers to, read from its row where the object holds only the id. */
    public static String getEntityBaseDataFieldItemName(String entityNumber, String field, DynamicObject obj) {
        DynamicObject ref = obj.getDynamicObject(field);
        if (ref == null) {
            return "";
        }
        String name = ref.getString("name");
        String refEntity = ref.getDataEntityType() == null ? null : ref.getDataEntityType().getName();
        if (name == null && refEntity != null && !refEntity.isEmpty()) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(ref.getPkValue(), refEntity);
            name = row == null ? null : row.getString("name");
        }
        return name == null ? "" : name;
    }
}
