/*
 * Dialog for confirming a return with a reason. Only the "btnok" button is registered. Clicking it
 * validates the "reason" field, sends a map with "confirm" set to "true" and the reason back to
 * the parent view, and closes the dialog. Any other click source returns "confirm" set to "false"
 * with no reason. When validation fails, the dialog stays open and shows a tip.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;

public final class EvalBackConfirmDynamicPlugin extends AbstractFormPlugin {

    public static final String BTNOK = "btnok";

    private static final Log LOG = LogFactory.getLog(EvalBackConfirmDynamicPlugin.class);


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        // The map defaults to "confirm" = "false", so any path that skips the OK branch still
        // returns a negative answer.
        Map<String,Object> result = new HashMap<>();
        result.put("confirm","false");

        if (HRStringUtils.equals(key, BTNOK)) {
            // Returning early skips both returnDataToParent and close, so the user can correct the
            // reason.
            if(checkMustInput()){
                return;
            }
            String reason = this.getView().getModel().getDataEntity().getString("reason");
            result.put("confirm","true");
            result.put("reason",reason);

        }
        this.getView().returnDataToParent(result);
        this.getView().close();

    }

    /**
     * Returns true when there is an error. A blank reason and a reason longer than 255 characters
     * each show a tip and count as errors, so 255 characters pass and 256 fail. Only one tip is
     * shown per check.
     */
    public boolean checkMustInput(){

        boolean hasError = false;

        String reason = this.getView().getModel().getDataEntity().getString("reason");
        if(HRStringUtils.isBlank(reason)){
            String tips = ResManager.loadKDString("请填写退回原因。", "EvalBackConfirmDynamicPlugin_0","opmc-epa-formplugin", new Object[0]);
            this.getView().showTipNotification(tips);
            hasError = true;
        }else if(reason.length()>255){
            String tips = ResManager.loadKDString("“退回原因”字段输入长度超出限定范围，最大长度[0,255]。", "EvalBackConfirmDynamicPlugin_1","opmc-epa-formplugin", new Object[0]);
            this.getView().showTipNotification(tips);
            hasError = true;
        }


        return hasError;
    }
}
