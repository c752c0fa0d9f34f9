/*
 * Result page shown after an activity is saved and started. On binding, the result label takes the
 * "title" parameter or falls back to a localized success text. The btntoproc button is hidden when
 * the page was opened from epa_processmanage. Clicking it checks the current user's permission on
 * epa_activity. If the check passes, the activity id and name go back to the parent and the page
 * closes.
 */
package kd.opmc.epa.formplugin.web.activity;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public final class  ActivitySaveAndStartResultFormPlugin extends HRDataBaseEdit {

    public static final String BTNTOPROC = "btntoproc";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Label resultLab = this.getControl("result");
        String title = (String) this.getView().getFormShowParameter().getCustomParam("title");
        if (StringUtils.isNotBlank(title)) {
            resultLab.setText(title);
        } else {
            resultLab.setText(ResManager.loadKDString("启动成功", "ActivitySaveAndStartResultFormPlugin_0", "opmc-epa-formplugin", new Object[0]));
        }
        String source = (String) this.getView().getFormShowParameter().getCustomParam("source");
        // The button is hidden only when source equals "epa_processmanage"; any other or missing
        // source leaves it visible.
        if (StringUtils.isNotBlank(source)&&"epa_processmanage".equals(source)) {
            this.getView().setVisible(false,new String[]{BTNTOPROC});
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, clicks on btntoproc never reach click below.
        this.addClickListeners(new String[]{BTNTOPROC});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (HRStringUtils.equalsIgnoreCase(BTNTOPROC, source.getKey())) {
            long currUserId = RequestContext.get().getCurrUserId();
            String appId = this.getView().getFormShowParameter().getCheckRightAppId();
            // The check combines the current user id, the app id from this form's show parameters
            // and the given permission item; on failure only an error is shown and the page stays
            // open.
            boolean hasPermission = PermissionServiceHelper.checkPermission(currUserId, appId, "epa_activity", "37LTQSOQE94P");
            if (!hasPermission) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。", "ActivitySaveAndStartResultFormPlugin_1", "opmc-epa-formplugin", new Object[0]));
                return;
            } else {
                // activityId is cast to Long, so the caller must pass it as a Long; the parent
                // gets both values under the same keys they arrived with.
                Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activityId");
                String activityName = (String) getView().getFormShowParameter().getCustomParam("activityName");
                Map<String, Object> actMap = new HashMap<>(16);
                actMap.put("activityId", activityId);
                actMap.put("activityName", activityName);
                this.getView().returnDataToParent(actMap);
                this.getView().close();
            }
        }
    }
}
