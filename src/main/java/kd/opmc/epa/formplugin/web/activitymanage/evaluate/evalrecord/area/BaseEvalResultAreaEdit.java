/*
 * Opens the evaluation detail dialog for one indicator after the "evalview" operation finishes.
 * The dialog shows the single row selected in "entryentity" and opens modal. It receives the
 * indicator's primary key, the current record's "actevalobj.id" and the rule parameters copied
 * from this page's own show parameter. Subclasses supply the dialog's form id and its caption.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.area;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 结果确认阶段——区域编辑页面基类：“evalview”打开选中指标的评估详情对话框
 */
public abstract class BaseEvalResultAreaEdit extends HRDataBaseEdit {

    /** 评估表单参数，原样传给评估详情对话框 */
    private static final String[] RULE_PARAMS = new String[] {"ruleid", "confid", "scorecalcway", "evalway",
        "numaccuracy", "scoresystem", "scaletype", "issupcalcsum", "consistentwitharea"};

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The parent's handling runs for every operation, and only "evalview" goes past the key
        // check.
        super.afterDoOperation(args);
        if (!HRStringUtils.equals(args.getOperateKey(), "evalview")) {
            return;
        }
        // 仅选中一行指标时打开
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // No selection or a multi-row selection opens nothing, so the dialog always refers to
        // exactly one indicator row.
        if (selectRows.length != 1) {
            return;
        }
        DynamicObject indicatorDy = this.getModel().getEntryEntity("entryentity").get(selectRows[0]);
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(this.getEvalDialogViewNumber());
        showParameter.setCaption(this.formatEvalDialogCaption(indicatorDy));
        showParameter.setCustomParam("indicatorId", indicatorDy.getPkValue());
        showParameter.setCustomParam("actevalobjId", this.getModel().getDataEntity().getLong("actevalobj.id"));
        FormShowParameter currParam = this.getView().getFormShowParameter();
        // Each rule parameter is forwarded under the same key, so the dialog works with the same
        // scoring settings as this page.
        for (String param : RULE_PARAMS) {
            showParameter.setCustomParam(param, currParam.getCustomParam(param));
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    /**
     * 评估详情对话框的表单标识
     */
    protected abstract String getEvalDialogViewNumber();

    /**
     * 评估详情对话框的标题
     */
    protected abstract String formatEvalDialogCaption(DynamicObject indicatorDy);
}
