/*
 * Confirmation dialog that reports the user's choice back to its parent and then closes. Every
 * registered click sends a map with "confirm" set to "true" when the key is btnok and "false"
 * otherwise.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;

public final class EvaluateCrossSubmitDynamicPlugin extends AbstractFormPlugin {

    public static final String BTNOK = "btnok";


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTNOK});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // "false" is the default, so a click on any control other than btnok returns a refusal.
        Map<String, Object> result = new HashMap<>();
        result.put("confirm", "false");
        if (HRStringUtils.equals(key, BTNOK)) {
            result.put("confirm", "true");
        }
        // The result is returned before close, so the parent's close callback receives it.
        getView().returnDataToParent(result);
        getView().close();
    }
}
