// Stand-in for the performance base services' helper that runs an entity operation in process.
package kd.opmc.pbs.common.utils;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Runs an operation of an entity on stored rows (by id) or on given objects. */
public class OperationServiceUtil {
    private OperationServiceUtil() {
    }

    public static OperationResult localInvokeOperation(Long[] ids, String entityNumber, String operationKey,
                                                       OperateOption option) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(ids, BusinessDataServiceHelper
                .newDynamicObject(entityNumber).getDynamicObjectType());
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, rows, option);
    }

    /** With onlyValidate the operation only runs its checks ("onlyvalidate") and saves nothing. */
    public static OperationResult localInvokeOperation(Long[] ids, String entityNumber, String operationKey,
                                                       boolean onlyValidate) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("onlyvalidate", String.valueOf(onlyValidate));
        return localInvokeOperation(ids, entityNumber, operationKey, option);
    }

    public static OperationResult localInvokeOperation(DynamicObject[] entities, String operationKey,
                                                       OperateOption option) {
        String entityNumber = entities.length == 0 ? "" : entities[0].getDataEntityType().getName();
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, entities, option);
    }
}
