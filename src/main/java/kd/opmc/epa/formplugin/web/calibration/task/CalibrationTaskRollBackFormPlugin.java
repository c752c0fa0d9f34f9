/*
 * Returns the rollback dialog's result to its parent. Only a successful "confirm" operation sends
 * a map holding the entered "reason" value and the operation key. Failed operations and other keys
 * close nothing and return nothing from here.
 */
package kd.opmc.epa.formplugin.web.calibration.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;

/**
 * 校准任务回退节点
 */
public final class CalibrationTaskRollBackFormPlugin extends AbstractBasePlugIn{

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args){
        super.afterDoOperation(args);

        OperationResult operationResult = args.getOperationResult();
        // A failed operation returns no data, so the parent receives nothing in that case.
        if (operationResult.isSuccess()){
            String operateKey = args.getOperateKey();
            if ("confirm".equals(operateKey)){
                Map<String, Object> returnMap = new HashMap<>(16);
                Object reason = getModel().getValue("reason");
                returnMap.put("reason", reason);
                returnMap.put("operateKey", operateKey);
                getView().returnDataToParent(returnMap);
            }
        }
    }

}
