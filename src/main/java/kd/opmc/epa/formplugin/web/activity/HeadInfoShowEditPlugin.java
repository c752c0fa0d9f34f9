/*
 * Fills the header area of an evaluation page once data is bound. It loads the bill's activity,
 * takes that activity's assess form id and loads the executed assess form. When the form's
 * employee-info configuration has any visible field beyond those already on the header, it adds a
 * hover tip to the name label. It sets the avatar, name and number from the employee and caches
 * the assess form id, numaccuracy and scaletype in the page cache. Finally it fills the scope and
 * scoring-rule labels or hides their panels.
 */
package kd.opmc.epa.formplugin.web.activity;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.Tips;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.assessrule.entityservice.EmpInfoConfigEntityService;

/**
 * 基础信息展示插件
 */
public final class HeadInfoShowEditPlugin extends HRDataBaseEdit {
    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        final DynamicObject billObj = this.getModel().getDataEntity(true);

        final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE =
            new AssessActivityApplicationService();
        final DynamicObject actObj =
            ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(billObj.getLong("activity.id"));
        // With no activity the id falls back to 0, and the assess form is then never queried, so
        // the tip, the precision cache entries and the scoring-rule label are all skipped.
        final long ruleId = actObj == null ? 0 : actObj.getLong("assessform.id");

        final ActEvalObjDetailApplicationService APP_SERVICE =
            new ActEvalObjDetailApplicationService();
        final DynamicObject assessformDy =
            ruleId == 0 ? null : APP_SERVICE.queryExecuteAssessForm(ruleId);
        if (assessformDy != null) {
            this.showPersonInfoTips(assessformDy);
        }

        final Image image = (Image) this.getView().getControl("headsculpture");
        image.setUrl(HRImageUrlUtil
            .getImageFullUrl(String.valueOf(this.getModel().getDataEntity().getString("employee.headsculpture"))));

        final Label nameLabel = this.getControl("name");
        nameLabel.setText(this.getModel().getDataEntity().getString("employee.name"));

        final Label numberLabel = this.getControl("number");
        numberLabel.setText(this.getModel().getDataEntity().getString("employee.empnumber"));

        // 将考核表id缓存起来
        final Long assessFormId = this.getModel().getDataEntity().getLong("activity.assessform.id");
        this.getPageCache().put("assessform.id", String.valueOf(assessFormId));

        final ActEvalObjDetailApplicationService actEvalObjDetailApplicationService =
            new ActEvalObjDetailApplicationService();
        // When no assess form is found, nothing is written for numaccuracy or scaletype.
        if (assessformDy != null) {
            // 缓存数值精度字段
            this.getPageCache().put("numaccuracy", assessformDy.getString("numaccuracy"));
            this.getPageCache().put("scaletype", assessformDy.getString("scaletype"));
        }

        // The execute scheme is loaded from the bill's activity.executescheme.id, independently of
        // the assess form lookup.
        final DynamicObject executeScheme =
            actEvalObjDetailApplicationService
                .queryExecuteScheme(this.getModel().getDataEntity().getLong("activity.executescheme.id"));

        this.setActivityInfo(executeScheme, assessformDy);

    }

    private void showPersonInfoTips(final DynamicObject assessformDy) {
        final EmpInfoConfigEntityService EMP_INFO_CONFIG_ENTITY_SERVICE = new EmpInfoConfigEntityService();
        final DynamicObject empInfoConfDy =
            EMP_INFO_CONFIG_ENTITY_SERVICE.queryOne(assessformDy.getLong("empinfoconf"));
        if (empInfoConfDy == null) {
            return;
        }
        final DynamicObjectCollection empInfoConfEntry = empInfoConfDy.getDynamicObjectCollection("entryentity");
        // These three fields are already shown by the header controls set in afterBindData, so a
        // visible entry among them alone does not trigger the tip.
        final List<String> blackList = Arrays.asList("headsculpture", "name", "number");
        Boolean isShowPersonInfoTips = false;
        // Entries without an areafield are skipped, and the loop stops at the first visible field
        // not in the excluded list.
        for (final DynamicObject empInfo : empInfoConfEntry) {
            final DynamicObject field = empInfo.getDynamicObject("areafield");
            if (field == null) {
                continue;
            }
            final String fieldKey = field.getString("number");
            if (blackList.contains(fieldKey)) {
                continue;
            }
            if (empInfo.getBoolean("isshow")) {
                isShowPersonInfoTips = true;
                break;
            }
        }
        if (isShowPersonInfoTips) {
            // The tip opens the epa_personinfo bill on hover below the name label, with no title
            // and no icon.
            final Tips tips = new Tips();
            tips.setTitle(null);
            tips.setTriggerType("hover");
            tips.setShowIcon(Boolean.FALSE);
            tips.setPlace("bottom");
            tips.setBillno("epa_personinfo");
            tips.setType("bill");
            final Label nameLab = (Label) this.getControl("name");
            nameLab.addTips(tips);
        }
    }

    private void setActivityInfo(final DynamicObject executeSchemeDy, final DynamicObject assessformDy) {
        this.getModel().getDataEntity().getDynamicObject("activity");

        // Without an execute scheme, the scope label is left unset and panel flexpanelap71 is
        // hidden.
        if (executeSchemeDy != null) {
            // 考核范围
            this.setLabelText("assessscopelab", executeSchemeDy.getString("assessscope.name"));
        } else {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap71");
        }

        // Without an assess form, the scoring-rule label is cleared and panel flexpanelap91 is
        // hidden.
        if (assessformDy != null) {
            // 计分规则
            this.setLabelText("scoresystemlab", assessformDy.getString("scoresystem.name"));
        } else {
            this.setLabelText("scoresystemlab", "");
            this.getView().setVisible(Boolean.FALSE, "flexpanelap91");

        }
    }

    private void setLabelText(final String label, final String text) {
        // The control under this key is cast to Label, so the key must name a label control.
        final Label activityNameLab = (Label) this.getControl(label);
        activityNameLab.setText(text);
    }

}
