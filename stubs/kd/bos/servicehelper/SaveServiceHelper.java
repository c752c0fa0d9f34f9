// Stand-in for the platform's save service: stores the objects in the store.
package kd.bos.servicehelper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Store;

public class SaveServiceHelper {
    /** Stores each object (new ones get ids) and returns them. */
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            Store.save(obj);
        }
        return dataEntities;
    }

    public static Object[] save(DynamicObject[] dataEntities, OperateOption option) {
        return save(dataEntities);
    }

    /** Stores the objects as the save operation of the entity does; the result lists their ids. */
    public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject obj : dataEntities) {
            result.getSuccessPkIds().add(Store.save(obj));
        }
        return result;
    }
}
