/*
 * Dialog for choosing how an activity is started. Clicking one of two panels writes 2 or 1 into
 * radiogroupfield and refreshes that field. The OK button checks the current user's permission on
 * epa_activity. Without it, an error naming the form's caption is shown and the dialog stays open.
 * With it, the id from the "activity_id" parameter and the selected value go back to the parent
 * and the dialog closes.
 */
package kd.opmc.epa.formplugin.web.activity;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 启动时，选择保存目标，只启动 or 启动并新增
 */
public final class ActivityStartUpPlugin extends AbstractFormPlugin implements ClickListener, ItemClickListener {

    /**
     * In click, STARTUP_ONLY sets radio value 2 and STARTUP_AND_ADD sets value 1.
     */
    private static final String STARTUP_ONLY = "flexpanelap31";
    private static final String STARTUP_AND_ADD = "flexpanelap3";
    public static final String BTNOK = "btnok";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All three keys must be registered, otherwise click never fires for them.
        this.addClickListeners(new String[]{BTNOK, STARTUP_ONLY, STARTUP_AND_ADD});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // On every load, before data binding, flexpanelap1 is shown and flexpanelap11 is hidden.
        this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap1"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap11"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (HRStringUtils.equalsIgnoreCase(STARTUP_ONLY, source.getKey())) {
            this.getModel().setValue("radiogroupfield", 2);
            this.getView().updateView("radiogroupfield");
        } else if (HRStringUtils.equalsIgnoreCase(STARTUP_AND_ADD, source.getKey())) {
            this.getModel().setValue("radiogroupfield", 1);
            this.getView().updateView("radiogroupfield");
        } else if (HRStringUtils.equalsIgnoreCase(BTNOK, source.getKey())) {
            // The caption is the epa_activity form caption in the current locale; it fills the %s
            // in the localized error message.
            String caption = FormMetadataCache.getFormConfig("epa_activity").getCaption().getLocaleValue();
            long currUserId = RequestContext.get().getCurrUserId();
            String appId = this.getView().getFormShowParameter().getCheckRightAppId();
            boolean hasPermission = PermissionServiceHelper.checkPermission(currUserId, appId, "epa_activity", "1//K7E3YE3D6");
            if (!hasPermission) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“%s”的“启动”权限，请联系管理员。", "ActivityStartUpPlugin_0", "opmc-epa-formplugin", new Object[0]), caption));
            } else {
                //return activity id and startup data to parent page
                Map<String, Object> result = new HashMap<>();
                result.put("activityId", this.getView().getFormShowParameter().getCustomParam("activity_id"));
                // data holds 1 or 2 after a panel click, or the field's initial value if no panel
                // was clicked.
                result.put("data", this.getModel().getValue("radiogroupfield"));
                this.getView().returnDataToParent(result);
                this.getView().close();
            }

        }
    }
}
