// Stand-in for the performance base services' configured tips of forms and controls.
package kd.opmc.pbs.business.tips;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;

/** Tips come from the HR common services' tip configuration (rows of hrcs_tips). */
public class ShowConfigTipsUtils {
    private ShowConfigTipsUtils() {
    }

    /** Every tip text configured for the form, by field or control key. */
    public static Map<String, Set<String>> getTipsByFormId(String formId) {
        Map<String, Set<String>> tips = new LinkedHashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("hrcs_tips", "key,content",
                new QFilter[]{new QFilter("formid", "=", formId)}, "id")) {
            tips.computeIfAbsent(row.getString("key"), k -> new LinkedHashSet<>()).add(row.getString("content"));
        }
        return tips;
    }

    /** Shows the first tip configured for key of the form on the control or panel. */
    public static void showPanelOrControlTips(IFormView view, String key, String controlKey, String formId) {
        List<String> texts = IHRCSTipService.getInstance().getTips(formId, key, null);
        if (texts.isEmpty()) {
            return;
        }
        Tips tips = new Tips();
        tips.setType("text");
        tips.setContent(new LocaleString(texts.get(0)));
        Map<String, Object> props = new HashMap<>(2);
        props.put("tips", tips);
        view.updateControlMetadata(controlKey, props);
    }
}
