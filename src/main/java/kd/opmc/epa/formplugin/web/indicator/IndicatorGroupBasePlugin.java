/*
 * Edits an indicator group whose parent form lists groups in indicatorgroupentry. New records get
 * a code-rule number after binding. Before any operation the name must be present and unique among
 * the parent's other groups. Saving a record whose key is still 0 also copies area rows from the
 * activity's assessment form. After save the key goes back to the parent, and closing skips the
 * unsaved-changes check.
 */
package kd.opmc.epa.formplugin.web.indicator;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.common.utils.CodeRuleUtil;
import kd.opmc.epa.formplugin.web.utils.AssignIndicatorPageUtils;

import org.apache.commons.lang.ObjectUtils;

/**
 * 新增 编辑指标分组
 */
public final class IndicatorGroupBasePlugin extends HRDataBaseEdit {
    protected static final String SAVE = "save";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void beforeBindData(final EventObject ev) {
        super.beforeBindData(ev);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // Only a newly added record gets a generated number; an edited record keeps the number it
        // was loaded with.
        if (ObjectUtils.equals(OperationStatus.ADDNEW, this.getView().getFormShowParameter().getStatus())) {
			getModel().setValue("number",
					  CodeRuleUtil.getNumber(getModel(),getView()));
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate source = (FormOperate) args.getSource();
        // The name check runs for every operation, not just save, so any operation with an empty
        // or duplicate name is cancelled.
        final Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        if (!checkName()) {
            args.setCancel(true);
            return;
        }

        // Area rows are added only when saving a record whose primary key is still 0, so saving an
        // existing group does not create them again.
        if (SAVE.equals(source.getOperateKey()) && 0L == pkValue) {
            addIndicatorArea();
        }
    }

    /**
     * Returns false after showing an error; as a side effect, writes the trimmed name back to the
     * model when it had surrounding spaces.
     */
    private boolean checkName() {
        final Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
		final String nameOri = getModel().getDataEntity().getString("name");
		if (HRStringUtils.isEmpty(nameOri)) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请填写必填项。", "IndicatorGroupBasePlugin_0", "opmc-epa-formplugin", new Object[0]));
			return false;
		}
		// Later comparisons use the trimmed name, so " Sales " collides with an existing group
		// named "Sales"; the match is exact and case-sensitive.
		final String name = nameOri.trim();
		if (!nameOri.equals(name))
			getModel().setValue("name", name);
		final DynamicObjectCollection indicatorGroupEntry = this.getView().getParentView().getModel()
				.getDataEntity(true).getDynamicObjectCollection("indicatorgroupentry");
		if (indicatorGroupEntry.size() == 0) {
			return true;
		} else {
			for (final DynamicObject dynamicObject : indicatorGroupEntry) {
				final DynamicObject indicatorGroup = dynamicObject.getDynamicObject("indicatorgroup");
				if (indicatorGroup == null) {
					continue;
				}
				final String indicatorGroupName = indicatorGroup.getString("name");
				final Long pkVal = (Long) indicatorGroup.getPkValue();
				// The parent row holding this same group is skipped, so saving a group without
				// renaming it is not reported as a duplicate.
				if (pkVal.equals(pkValue)) {
					continue;
				}
				final String groupName=AssignIndicatorPageUtils.getIndicatorGroupMetaName();
				if (HRStringUtils.isNotEmpty(indicatorGroupName) && indicatorGroupName.equals(name)) {
					this.getView()
							.showErrorNotification(ResManager.loadKDString("制定分组的“{0}”名称已存在。", "IndicatorGroupBasePlugin_1",
									"opmc-epa-formplugin", new Object[] { groupName }));
					return false;
				}
			}
		}
        return true;
    }

    private void addIndicatorArea() {
        final String activityId = (String) this.getView().getFormShowParameter().getCustomParam("activityid");
        // Without an activity id or an assessment form there is nothing to copy, and returning
        // before beginInit leaves the model untouched.
        if (HRStringUtils.isEmpty(activityId))
            return;
        final IndicatorGroupApplicationService indicatorGroupApplicationService = new IndicatorGroupApplicationService();
        final DynamicObject assessForm = indicatorGroupApplicationService
                .queryAssessFormByActivityId(Long.parseLong(activityId));
        if (assessForm == null)
            return;
        final DynamicObjectCollection assTableConfOfRule = assessForm.getDynamicObjectCollection("areaconfentry");
        final AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();

        // Fields are registered in the same order as the values of each addRow below: area id,
        // area instance id, area configuration id.
        final TableValueSetter valueSetter = new TableValueSetter(new String[0]);
        valueSetter.addField("area", new Object[0]);
        valueSetter.addField("areainstance", new Object[0]);
        valueSetter.addField("areaconf", new Object[0]);
        for (final DynamicObject assTableConf : assTableConfOfRule) {
            final DynamicObject areaReg = assTableConf.getDynamicObject("areareg");
            // Each configuration row creates a new area instance through the service, and that
            // instance's id is stored in the entry row.
            final Long areaInstanceId = indicatorGroupApplicationService.initIndicatorArea(areaReg,
                    assTableConf.getLong("areaconf"));
            valueSetter
                    .addRow(new Object[] { areaReg.getLong("id"), areaInstanceId, assTableConf.getLong("areaconf") });
        }
        // All rows go in with one batch call, and updateView then refreshes the entry grid so the
        // new rows show.
        model.batchCreateNewEntryRow("indareaconfentry", valueSetter);

        this.getView().updateView("indareaconfentry");
        model.setValue("activity", Long.parseLong(activityId));
        model.endInit();
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String key = args.getOperateKey();
        // Passing the saved key back lets the parent view pick up the new or edited group.
        if ("save".equals(key) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            this.getView().returnDataToParent(getModel().getDataEntity().getPkValue());
        }
    }

    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns off the data-change check, so closing the form does not prompt about unsaved
        // edits.
        e.setCheckDataChange(Boolean.FALSE);
    }

}
