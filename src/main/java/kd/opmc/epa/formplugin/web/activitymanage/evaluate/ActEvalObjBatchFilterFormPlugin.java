/*
 * Drives the batch-evaluation filter dialog. It sets the evaluation-status filter from how the
 * dialog was opened: the status custom parameter and the parent's isShowAll page-cache flag decide
 * which options appear. It also limits the organization, position, job and employment-record
 * pickers to id lists passed in by the opener. After each successful button operation it resets
 * the fields, asks the parent view to run its filter-cancel or filter-confirm operation, or shows
 * the no-data label.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 批量评估筛选待评估名单插件
 */
public final class ActEvalObjBatchFilterFormPlugin extends HRDataBaseEdit {
    private static final String ADMINORG = "adminorg";
    private static final String POSITION = "position";
    private static final String JOB = "job";
    private static final String EMPPOSREL = "empposrel";
    private static final String EVALSTATUS = "evalstatus";
    private static final String NODATALABELAP = "nodatalabelap";
    private static final String RESET = "reset";
    private static final String CANCEL = "cancel";
    private static final String FILTER_CANCEL = "filter_cancel";
    private static final String FILTER_CONFIRM = "filter_confirm";
    private static final String NODATA = "nodata";

    /**
     * Whether the dialog serves the done list or the show-all list. Reads from the parent view's
     * page cache, so this dialog needs a parent view; a missing entry gives null, which is treated
     * as not "true".
     */
    private boolean isDoneOrShowAll() {
        String isShowAll = getView().getParentView().getPageCache().get("isShowAll");
        return "done".equals(getPageResource()) || HRStringUtils.equals(isShowAll, "true");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 根据页面状态 添加评估状态
        if (isDoneOrShowAll()) {
            List<ComboItem> list = new ArrayList(2);
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(ResManager.loadKDString("已评估", "ActEvalObjBatchFilterFormPlugin_0", "opmc-epa-formplugin", new Object[0])));
            comboItem.setValue("40");
            list.add(comboItem);
            ComboItem comboItem2 = new ComboItem();
            comboItem2.setCaption(new LocaleString(ResManager.loadKDString("已退回", "ActEvalObjBatchFilterFormPlugin_1", "opmc-epa-formplugin", new Object[0])));
            comboItem2.setValue("80");
            list.add(comboItem2);
            // Replacing the combo items leaves only 40 and 80 to choose from, and the field is
            // then preset to both, joined by a comma.
            ComboEdit evalstatus = (ComboEdit) this.getControl("evalstatus");
            evalstatus.setComboItems(list);
            getModel().setValue(EVALSTATUS, "40,80");
        } else {
            getModel().setValue(EVALSTATUS, "20,30");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Each picker is limited only when the opener passed a non-empty id list; an absent or
        // empty list leaves that picker unrestricted. Example: orgId [1001, 1002] restricts
        // adminorg lookups to those two ids.
        if (!HRObjectUtils.isEmpty(formShowParameter.getCustomParam("orgId"))) {
            List<Long> orgIds = (List) formShowParameter.getCustomParam("orgId");
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl(ADMINORG);
            basedataEdit.setQFilter(new QFilter("id", "in", orgIds));
        }
        if (!HRObjectUtils.isEmpty(formShowParameter.getCustomParam("positionId"))) {
            List<Long> positionIds = (List) formShowParameter.getCustomParam("positionId");
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl(POSITION);
            basedataEdit.setQFilter(new QFilter("id", "in", positionIds));
        }
        if (!HRObjectUtils.isEmpty(formShowParameter.getCustomParam("jobId"))) {
            List<Long> jobIds = (List) formShowParameter.getCustomParam("jobId");
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl(JOB);
            basedataEdit.setQFilter(new QFilter("id", "in", jobIds));
        }
        if (!HRObjectUtils.isEmpty(formShowParameter.getCustomParam("empposrelId"))) {
            List<Long> empposrelIds = (List) formShowParameter.getCustomParam("empposrelId");
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl(EMPPOSREL);
            basedataEdit.setQFilter(new QFilter("id", "in", empposrelIds));
        }
        // The no-data label starts hidden and is shown only by the nodata operation.
        getView().setVisible(false, new String[]{NODATALABELAP});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // A missing or failed operation result leaves the form unchanged, so the branches below
        // run only after successful operations.
        if (HRObjectUtils.isEmpty(args.getOperationResult()) || !args.getOperationResult().isSuccess()) {
            return;
        }
        getView().setVisible(false, new String[]{NODATALABELAP});
        FormOperate operate = (FormOperate) args.getSource();
        // 重置将过滤条件 重置为 初始值
        if (RESET.equals(operate.getOperateKey())) {
            // 所属组织 重置为空
            getModel().setValue(ADMINORG, null);
            // 任职岗位 重置为空
            getModel().setValue(POSITION, null);
            // 职务 重置为空
            getModel().setValue(JOB, null);
            // 任职经历 重置为空
            getModel().setValue(EMPPOSREL, null);
            // 评估状态 重置为 初始值
            getModel().setValue(EVALSTATUS, isDoneOrShowAll() ? "40,80" : "20,30");
            getView().setVisible(false, new String[]{NODATALABELAP});
        }
        // 取消按钮
        if (CANCEL.equals(operate.getOperateKey())) {
            // 调用主页面刷新数据
            getView().getParentView().invokeOperation(FILTER_CANCEL);
            getView().sendFormAction(getView().getParentView());
        }
        // 确定按钮
        if (HRStringUtils.equals("save", operate.getOperateKey())) {
            // 调用主页面刷新数据
            getView().getParentView().invokeOperation(FILTER_CONFIRM);
            getView().sendFormAction(getView().getParentView());
        }
        // 无数据 按钮
        if (HRStringUtils.equals(NODATA, operate.getOperateKey())) {
            // Every successful operation hides this label at the top of the method, so it stays
            // visible only until the next operation.
            getView().setVisible(true, new String[]{NODATALABELAP});
        }

    }
    /**
     * Returns null when the opener passed no status, in which case the non-done defaults apply
     * unless isShowAll is "true".
     */
    private String getPageResource(){
        return (String) getView().getFormShowParameter().getCustomParam("status");
    }
}
