// Stand-in for the platform's local operation service: runs the operation as OperationServiceHelper does.
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Store;

public class OperationServiceImpl {
    public OperationResult localInvokeOperation(String operateKey, DynamicObject[] dataEntities, OperateOption option) {
        String entity = dataEntities.length == 0 ? "" : dataEntities[0].getDataEntityType().getName();
        return OperationServiceHelper.executeOperate(operateKey, entity, dataEntities, option);
    }

    /** Runs the operation on the stored rows of those ids. */
    public OperationResult localInvokeOperation(String operateKey, String entityNumber, Object[] pks,
                                                OperateOption option) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(pks, Store.type(entityNumber));
        return OperationServiceHelper.executeOperate(operateKey, entityNumber, rows, option);
    }
}
