/*
 * Backs the form for one indicator requirement inside an area instance. A new record is linked to
 * its instance and numbered after the requirements already present. Its score field is shown only
 * when evaluation is allowed. On save the form reads the area score and the other requirements
 * from the parent view. It then passes the area score, the system maximum and the sum of the other
 * requirements' scores to the save operation's options as strings.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * AssignIndicatorGenAreaIndReqEdit
 * 区域指标要求编辑（指定指标）
 */
public final class AssignIndicatorGenAreaIndReqEdit extends HRDataBaseEdit {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        //关联所属实例
        Long instanceId = (Long)parameter.getCustomParam("instanceid");
        // The instance id is read as a Long custom parameter and stored as given.
        getModel().setValue("instanceid",instanceId);
        //序号取传入的已有指标数量
        Integer indReqSize = null == parameter.getCustomParam("indReqSize") ? 0 : (Integer) parameter.getCustomParam("indReqSize");
        getModel().setValue("entryseq",indReqSize);
        //根据是否允许评估控制分数字段的可见性
        Boolean isAllowEval = (Boolean) parameter.getCustomParam("isAllowEval");
        // Score visibility follows the Boolean isAllowEval parameter passed by the opener.
        this.getView().setVisible(isAllowEval,new String[]{"score"});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        // Only save collects the score context; other operations pass through after the base class
        // has run.
        if (!HRStringUtils.equals("save", operateKey)) {
            return;
        }
        collectScoreContext(op.getOption());
    }

    /**
     * 收集与指标赋分相关的规则上下文相关的变量，放到操作的选项中（字符串类型）
     * @param option 表单操作的选项
     */
    private void collectScoreContext(OperateOption option) {
        BigDecimal areaScore;
        DynamicObjectCollection indicatorEntry;
        // 判断是否是在单元测试中执行，决定是否从其他表单中获取参数。
        // 单元测试中不能很好的打开多个不同表单，因此这里额外处理一下
        if (!HRStringUtils.isEmpty((String) getView().getFormShowParameter().getCustomParam("isUnitTest"))) {
            // 单元测试获取假数据
            areaScore = new BigDecimal("50");
            // With this empty entry list the sum of other scores is always 0.
            indicatorEntry = new DynamicObjectCollection();
        } else {
            // The area score and the requirement entries come from the parent form's model, so
            // this form relies on being opened from that form.
            areaScore = (BigDecimal) getView().getParentView().getModel().getValue("areascore");
            indicatorEntry = getView().getParentView().getModel().getEntryEntity("indreqentity");
        }
        // The system maximum is read as text from the parent page cache when a parent form is open.
        String maxScoreOfSystemStr = getView().getParentView() == null ? null
                : getView().getParentView().getPageCache().get("maxScoreOfSystem");
        // 当前指标的主键
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        // 排除本指标外的其他指标的得分的总和，注意：这里是在已有数据集中排除
        BigDecimal otherSum = indicatorEntry.stream().filter(Objects::nonNull)
                .filter(indicator -> !indicator.getPkValue().equals(pkValue))
                .map(indicator -> {
                    // A null score counts as 0, so for entries scored 10, null and 20, where the
                    // 20 is the record being edited, otherSum is 10 + 0 = 10.
                    BigDecimal tmp;
                    if (indicator.getBigDecimal("score") == null) {
                        tmp = BigDecimal.ZERO;
                    } else {
                        tmp = indicator.getBigDecimal("score");
                    }
                    return tmp;
                })
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Values are passed as plain strings: a null area score becomes "0", and toPlainString
        // writes 1E+2 as "100", so no exponent notation reaches the option.
        option.setVariableValue("genAreaIndReq_areaScore", areaScore == null ? "0" : areaScore.toPlainString());
        // An empty cached maximum is sent as "0".
        option.setVariableValue("genAreaIndReq_maxScoreOfSystem", HRStringUtils.isEmpty(maxScoreOfSystemStr) ? "0" : maxScoreOfSystemStr);
        option.setVariableValue("genAreaIndReq_otherIndSum", otherSum.toPlainString());
    }
}
