// Stand-in for the platform's operation service: save/submit store, delete removes, other keys only report; all noted.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;

/** A seeded standin_operror row {"entity", "op", "message"} makes that operation fail with the message. */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operateKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : dataEntities) {
            ids.add(obj.getPkValue());
        }
        DynamicObject error = BusinessDataServiceHelper.loadSingle("standin_operror", "message",
                new QFilter[]{new QFilter("entity", "=", entityNumber), new QFilter("op", "=", operateKey)});
        if (error != null) {
            ValidateResult validate = new ValidateResult();
            for (Object id : ids) {
                validate.addErrorInfo(new OperateErrorInfo(id, error.getString("message")));
            }
            result.getValidateResult().addValidateError(validate);
            result.setSuccess(false);
            result.setMessage(error.getString("message"));
            Store.note("operation " + operateKey + " " + entityNumber + " " + ids + " failed: " + error.getString("message"));
            return result;
        }
        for (DynamicObject obj : dataEntities) {
            if ("save".equals(operateKey) || "submit".equals(operateKey)) {
                Store.save(obj);
            } else if ("delete".equals(operateKey)) {
                Store.delete(entityNumber, obj.getPkValue());
            }
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        Store.note("operation " + operateKey + " " + entityNumber + " " + result.getSuccessPkIds()
                + (option == null ? "" : " " + option));
        return result;
    }
}
