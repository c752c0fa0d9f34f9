// Stand-in for the platform's operation service: save/submit store, delete removes, other keys report what was set; all noted.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;

/**
 * An option "onlyvalidate" = "true" runs the checks only, storing nothing. A seeded standin_operror
 * row {"entity", "op", "message"[, "field", "value"]} makes that operation fail with the message
 * (for the objects holding the value).
 */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operateKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        DynamicObject error = BusinessDataServiceHelper.loadSingle("standin_operror", "message",
                new QFilter[]{new QFilter("entity", "=", entityNumber), new QFilter("op", "=", operateKey)});
        if (error != null) {
            // with "field" and "value" only the objects holding that value fail; the others go on
            QFilter only = error.getString("field") == null ? null : new QFilter(error.getString("field"), "=", error.get("value"));
            List<DynamicObject> passed = new ArrayList<>();
            List<Object> failed = new ArrayList<>();
            ValidateResult validate = new ValidateResult();
            for (DynamicObject obj : dataEntities) {
                if (only == null || only.test(obj)) {
                    failed.add(obj.getPkValue());
                    validate.addErrorInfo(new OperateErrorInfo(obj.getPkValue(), error.getString("message")));
                } else {
                    passed.add(obj);
                }
            }
            if (!failed.isEmpty()) {
                result.getValidateResult().addValidateError(validate);
                result.setSuccess(false);
                result.setMessage(error.getString("message"));
                Store.note("operation " + operateKey + " " + entityNumber + " " + failed + " failed: " + error.getString("message"));
                if (passed.isEmpty()) {
                    return result;
                }
            }
            dataEntities = passed.toArray(new DynamicObject[0]);
        }
        boolean onlyValidate = option != null && "true".equals(option.getVariableValue("onlyvalidate", "false"));
        boolean writes = "save".equals(operateKey) || "submit".equals(operateKey) || "delete".equals(operateKey);
        List<String> changed = new ArrayList<>();
        for (DynamicObject obj : dataEntities) {
            if (onlyValidate) {
                result.getSuccessPkIds().add(obj.getPkValue());
                continue;
            }
            String set = changes(obj);
            if (!writes && !set.isEmpty()) {
                changed.add(obj.getPkValue() + set);
            }
            if ("save".equals(operateKey) || "submit".equals(operateKey)) {
                Store.save(obj);
            } else if ("delete".equals(operateKey)) {
                Store.delete(entityNumber, obj.getPkValue());
            }
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        Store.note("operation " + operateKey + " " + entityNumber + " " + result.getSuccessPkIds()
                + (option == null ? "" : " " + option) + (changed.isEmpty() ? "" : " set " + String.join(" ", changed)));
        return result;
    }

    /** The properties set on the object since it was loaded or saved, with their values: {name=value, ...}; "" if none. */
    private static String changes(DynamicObject obj) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (obj.getDataEntityState().getBizChangedProperties().isEmpty()) {
            return "";
        }
        for (IDataEntityProperty p : obj.getDataEntityState().getBizChangedProperties()) {
            Object v = obj.get(p.getName());
            m.put(p.getName(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return m.toString();
    }
}
