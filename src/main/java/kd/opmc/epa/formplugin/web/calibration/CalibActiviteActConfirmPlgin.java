/*
 * Confirmation dialog for adjusting a calibration activity: btnok returns a map with isJumpDetail
 * set to 1 to the parent and closes the dialog, and any other click does nothing.
 */
package kd.opmc.epa.formplugin.web.calibration;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 校准活动调整确认页面插件
 *
 */
public final class CalibActiviteActConfirmPlgin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        switch (key) {
            // 确认后通知父页面跳转详情
            case "btnok":
                // Capacity 2 is enough for the single entry; the parent receives the string "1",
                // not a boolean.
                Map<String, String> result = new HashMap<>(2);
                result.put("isJumpDetail", "1");
                this.getView().returnDataToParent(result);
                this.getView().close();
                break;
            default:
                break;
        }
    }
}
