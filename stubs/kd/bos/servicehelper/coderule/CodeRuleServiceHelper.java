// Stand-in for the platform's coding rules: prefix (a seeded standin_coderule row's, else "ENTITY-") and a running number.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;

public class CodeRuleServiceHelper {
    private static final Map<String, Integer> SEQ = new HashMap<>();

    static {
        Store.onReset(SEQ::clear);
    }

    /** The next number of the entity, e.g. "epa_activity-000001" or, with a rule {"entity", "prefix": "ACT"}, "ACT000001". */
    public static synchronized String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("standin_coderule", "prefix",
                new QFilter[]{new QFilter("entity", "=", entityNumber)});
        int seq = SEQ.merge(entityNumber, 1, Integer::sum);
        return (rule == null ? entityNumber + "-" : rule.getString("prefix")) + String.format("%06d", seq);
    }

    public static String[] getBatchNumber(String entityNumber, DynamicObject dataEntity, String orgId, int count) {
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = getNumber(entityNumber, dataEntity, orgId);
        }
        return numbers;
    }
}
