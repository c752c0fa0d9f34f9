/*
 * Result-confirmation area for attachments. Its controls are drawn in loadCustomControlMetas from
 * the attachment configuration. getAreaConfig serves both that step and the base afterBindData, so
 * the configuration is queried twice each time the form is opened. No customHandle override
 * exists, so only the name, tip and permission handling from the base class apply.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.area;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;

public final class ConfirmAttachAreaEdit extends BaseConfirmAreaEdit {
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        // confid is read from the show parameter carried by the event, and the configuration is
        // loaded from it.
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        DynamicObject conf = getAreaConfig(confId);
        // draw the attachment area controls from the configuration
        DrawAreaUtils.customDrawAttachAreaOfEvalResult(args, conf);
    }

    @Override
    protected DynamicObject getAreaConfig(Long confId) {
        AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
        return ACTIVITY_SERVICE.queryAttachConfigByPk(confId);
    }

    @Override
    protected String getEvalDialogViewNumber() {
        // Returns null, so this area supplies no evaluation dialog form id.
        return null;
    }
}
