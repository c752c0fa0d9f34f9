/*
 * Renders a result-confirmation area whose content is an attachment upload. The attachment
 * configuration named by the Long "confid" show parameter is loaded twice: once while custom
 * control metadata is built, so DrawAreaUtils can draw the attachment controls, and again after
 * data binding to fill the area name label and the tips. Both steps need the opening form to
 * supply "confid".
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.area;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.epa.formplugin.web.utils.EvalResultViewUtils;

/**
 * 结果确认阶段——附件上传类型的区域编辑页面插件
 */
public final class EvalResultAttachAreaEdit extends HRDataBaseEdit {
    @Override
    public void loadCustomControlMetas(final LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        // The show parameter is taken from the event source here, whereas afterBindData reads it
        // from the view.
        final FormShowParameter formShowParameter = (FormShowParameter)args.getSource();
        final Long confId = (Long)formShowParameter.getCustomParam("confid");
        final AssessActivityApplicationService service = new AssessActivityApplicationService();
        final DynamicObject conf = service.queryAttachConfigByPk(confId);
        // 绘制附件控件
        DrawAreaUtils.customDrawAttachAreaOfEvalResult(args, conf);
    }
    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final Long confId = (Long)formShowParameter.getCustomParam("confid");
        final AssessActivityApplicationService service = new AssessActivityApplicationService();
        // The configuration is queried again rather than kept in a field, so each callback reads
        // it on its own.
        final DynamicObject conf = service.queryAttachConfigByPk(confId);
        // 设置区域名称
        final Label areaNameLab = (Label)this.getControl("lblareaname");
        areaNameLab.setText(conf.getString("areacustname"));
        // 设置区域Tips
        setAreaTips(conf);
    }
    /**
     * 设置区域Tips
     */
    private void setAreaTips(final DynamicObject conf) {
        final String areaName = conf.getString("areacustname");
        String description = conf.getString("description");
        // Only a non-empty description is wrapped in the localized "描述：" template; an area without
        // one passes its empty value straight to the tips.
        if (!HRStringUtils.isEmpty(description)) {
            description = ResManager.loadKDString("描述：{0}", "EvalResultAttachAreaEdit_0", "opmc-epa-formplugin", new Object[] {description});
        }
        EvalResultViewUtils.showAreaInfoTips(this.getView(), areaName, description);
    }
}
