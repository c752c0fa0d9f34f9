// Stand-in for the HR common services' tip configuration, read from the store.
package kd.opmc.pbs.business.external.hrcs.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;

/**
 * Tips are rows of hrcs_tips {formid, key, content}. A "{field}" in the content is filled with that
 * field's value of the data object the tip is shown for.
 */
public class HRCSTipServiceImpl implements IHRCSTipService {
    @Override
    public List<String> getTips(String formId, String key, DynamicObject data) {
        List<String> tips = new ArrayList<>();
        QFilter filter = new QFilter("formid", "=", formId).and("key", "=", key);
        for (DynamicObject row : BusinessDataServiceHelper.load("hrcs_tips", "content", new QFilter[]{filter}, "id")) {
            String text = row.getString("content");
            if (data != null && text != null) {
                for (Map.Entry<String, Object> value : data.values().entrySet()) {
                    text = text.replace("{" + value.getKey() + "}", String.valueOf(data.getString(value.getKey())));
                }
            }
            tips.add(text);
        }
        return tips;
    }
}
