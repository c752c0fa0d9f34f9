/*
 * Shows the confirmation history of one evaluation object as a card list, with a start summary and
 * a final summary. When new data is created, it loads the confirming-node records for the object
 * id passed in the show parameters. It fills one card row per record with status, label, score,
 * level name and end time. It sets the start summary from the first record and the final summary
 * from the last. It writes hide flags into the page cache, because they are computed during
 * creation but applied only when afterBindData runs later. afterBindData reads those flags and the
 * stored values to hide empty score and level labels. It also sizes the record panel and the
 * dashed connector line to the number of rows.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.cardentry.CardEntry;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.utils.ScoreAndLevelUtils;

/**
 * @description : 确认记录模板插件
 */
public final class ConfirmRecordTplFromPlugin extends AbstractBasePlugIn {

    /**
     * 新建单据后处理数据、设置属性
     *
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        // 获取相关数据：当前评估对象，当前评估对象确认节点的评价结果信息
        // 接收参数
        Long actevalobjId = (Long) this.getView().getFormShowParameter().getCustomParam("actevalobj");
        //评估对象记录实体服务
        ActivityObjRecordEntityService ACTIVITY_RECORD_ENTITY = new ActivityObjRecordEntityService();
        // 根据评估对象，节点查询评估记录
        DynamicObject[] confirmRecords = ACTIVITY_RECORD_ENTITY.queryRecordsByEvalIdAndNodeId(actevalobjId, AssessNodeStatusEnum.CONFIRMING.getNodeId());
        // With no confirmation records, nothing is filled and no cache flags are set, so
        // afterBindData later finds the start and end values empty and hides their labels.
        if (ObjectUtils.isEmpty(confirmRecords)) {
            return;
        }
        // 设置对应的属性值给对应的属性字段
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The entry is rebuilt between beginInit and endInit, then the view is refreshed and the
        // changed flag is cleared so that the loaded rows are not treated as user edits.
        model.beginInit();
        // 删除表单数据
        model.deleteEntryData("entryentity");
        // 创建分录批量赋值对象
        TableValueSetter vs = new TableValueSetter();
        // 设置专用属性
        // 节点状态
        vs.addField("nodestatus");
        // 记录标签
        vs.addField("label");
        // 总体评价结果
        vs.addField("ose");
        // 总体评价结果等级
        vs.addField("ole");
        // 结果确认时间
        vs.addField("confirmdate");
        //评估(组织)对象领域服务
        ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = new ActivityEvaluationObjectDomainService();
        // 获取当前评估对象
        DynamicObject[] evalObjs = EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvalObjWithScoreById(Collections.singletonList(actevalobjId));
        // The query is given a single id, and its first result is taken as the current evaluation
        // object.
        DynamicObject evalObj = evalObjs[0];
        long activityId = evalObj.getDynamicObject("activity").getLong("id");
        Long perfLevelId = evalObj.getLong("cfloplevel.id");
        Map<String, String> levelMap = new HashMap<>(16);
        // A null or zero level id means no performance-level scheme applies, so levelMap stays
        // empty and every level lookup falls back to "-".
        if (perfLevelId != null && perfLevelId != 0) {
            // 序号作为key
            Map<Long, Map<String, String>> perfLevelIdLevelSeqLevelNameMap = ScoreAndLevelUtils.getPerfLevelIdLevelSeqLevelNameMap(activityId, "seq", "levelname");
            // The map is keyed by level sequence, and records store that sequence in "ole"; a
            // record with ole "2" shows the name for sequence 2, or "-" if there is no match.
            levelMap = perfLevelIdLevelSeqLevelNameMap.get(perfLevelId) != null ? perfLevelIdLevelSeqLevelNameMap.get(perfLevelId) : levelMap;
        }
        // 设置专用属性值
        for (DynamicObject recordDy : confirmRecords) {
            // The status text comes from pairing the confirming node id with each record's own
            // status.
            AssessNodeStatusEnum assessNodeStatusEnum = AssessNodeStatusEnum.getEnumByIdAndStatus(AssessNodeStatusEnum.CONFIRMING.getNodeId(), recordDy.getString("nodestatus"));
            String labelStr = ResManager.loadKDString("确认结果：", "ConfirmRecordTplFormPlugin_0", "opmc-epa-formplugin");
            BigDecimal ose = recordDy.getBigDecimal("ose");
            // stripTrailingZeros turns 85.50 into 85.5, and toPlainString keeps 90.00 as "90"
            // rather than "9E+1"; a null score becomes an empty string, which later hides its
            // label.
            String oseStr = ose == null ? "" : ose.stripTrailingZeros().toPlainString();
            String ole = levelMap.get(recordDy.getString("ole"));
            Date confirmDate = recordDy.getDate("endtime");
            // Values must follow the field order above: status, label, score, level, date.
            vs.addRow(assessNodeStatusEnum.getText(), labelStr, oseStr, getOle(ole), confirmDate);
        }
        // 批量插入分录
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        this.getView().updateView("entryentity");
        this.getModel().setDataChanged(false);

        // 更新开始确认信息
        DynamicObject startConfirmRecord = confirmRecords[0];
        BigDecimal startOse = startConfirmRecord.getBigDecimal("ose");
        this.getModel().setValue("startose", startOse == null ? "" : startOse.stripTrailingZeros().toPlainString());
        this.getModel().setValue("startole", getOle(levelMap.get(startConfirmRecord.getString("ole"))));
        this.getModel().setValue("startdate", startConfirmRecord.getDate("endtime"));
        // 更新最终确认信息
        DynamicObject endConfirmRecord = confirmRecords[confirmRecords.length - 1];
        BigDecimal endOse = endConfirmRecord.getBigDecimal("ose");
        this.getModel().setValue("endose", endOse == null ? "" : endOse.stripTrailingZeros().toPlainString());
        this.getModel().setValue("endole", getOle(levelMap.get(endConfirmRecord.getString("ole"))));
        this.getModel().setValue("enddate", endConfirmRecord.getDate("endtime"));
        // 没有绩效等级时隐藏等级信息
        if (perfLevelId == null || perfLevelId == 0) {
            // Flags go into the page cache because the model has no field for them and
            // afterBindData runs as a separate event.
            this.getView().getPageCache().put("isHiddenOle", "true");
        }
        // 当前处于确认节点且为确认中、待申诉或终止状态时，隐藏最终确认信息
        DynamicObject node = evalObj.getDynamicObject("assessnode");
        // The final summary is hidden only while the object sits on the confirming node with
        // status confirming, to-be-appealed or terminated.
        if (node != null && AssessNodeStatusEnum.CONFIRMING.getNodeId() == node.getLong("id")
                && (HRStringUtils.equals(AssessNodeStatusEnum.CONFIRMING.getStatus(), evalObj.getString("nodestatus"))
                || HRStringUtils.equals(AssessNodeStatusEnum.TO_BE_APPEAL.getStatus(), evalObj.getString("nodestatus"))
                || HRStringUtils.equals(AssessNodeStatusEnum.TERMINATE.getStatus(), evalObj.getString("nodestatus")))) {
            this.getView().getPageCache().put("isHiddenLast", "true");
        }
    }

    private String getOle(String ole) {

        // The "-" placeholder doubles as a marker that oseAndOleHiddenHandle checks to hide level
        // labels.
        if (ole == null) {
            // 用横线作为占位符
            ole = "-";
        }
        return ole;
    }

    /**
     * 绑定数据后根据要隐藏的字段进行设置
     *
     * @param e 事件
     */
    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);
        // 根据单字段值,遍历要隐藏的字段并且设置其visible
        oseAndOleHiddenHandle();

        // 如果隐藏了最终确认记录
        String isHiddenLast = (String) this.getView().getPageCache().get("isHiddenLast");
        if (HRStringUtils.equals("true", isHiddenLast)) {
            // Hides the final-confirmation panel together with the dashed line and its companion
            // label.
            this.getView().setVisible(Boolean.FALSE, "flexpanelap2", "labelap511", "labelap5111");
        }

        CardEntry recordCard = this.getView().getControl("entryentity");
        // 确认记录边框默认展示的个数
        final int deTop = 5;
        // 确认记录的个数
        int length = recordCard.getEntryData().getEndIndex();
        // With more than five records the panel is fixed at 200px instead of growing.
        if (length > deTop) {
            Map<String, Object> map = new HashMap<>(16);
            map.put("h", new LocaleString("200px"));
            this.getView().updateControlMetadata("flexpanelap1", map);
        }

        // 根据确认记录的个数动态调整虚线的高度
        int sl = 10;
        // 一条确认记录高度为32px
        int rl = 32;
        // Integer addition runs before concatenation, so three records give 10 + 3 × 32 = 106,
        // producing "106px".
        String labelHeight = sl + length * rl + "px";
        Map<String, Object> map1 = new HashMap<>(16);
        map1.put("h", new LocaleString(labelHeight));
        this.getView().updateControlMetadata("labelap511", map1);

    }

    private void oseAndOleHiddenHandle() {
        // 取pageCache值
        String isHiddenOle = (String) this.getView().getPageCache().get("isHiddenOle");
        if (HRStringUtils.equals("true", isHiddenOle)) {
            // 隐藏开始与最终确认的等级信息及其竖线连接
            this.getView().setVisible(Boolean.FALSE, "labelap2", "startole", "labelap22", "endole");
        }
        String startOse = (String) this.getModel().getValue("startose");
        if (HRStringUtils.isEmpty(startOse)) {
            this.getView().setVisible(Boolean.FALSE, "labelap2", "startose");
        }
        String startOle = (String) this.getModel().getValue("startole");
        if (HRStringUtils.isEmpty(startOle) || HRStringUtils.equals("-", startOle)) {
            this.getView().setVisible(Boolean.FALSE, "labelap2", "startole");
        }
        String endOse = (String) this.getModel().getValue("endose");
        if (HRStringUtils.isEmpty(endOse)) {
            this.getView().setVisible(Boolean.FALSE, "labelap22", "endose");
        }
        String endOle = (String) this.getModel().getValue("endole");
        if (HRStringUtils.isEmpty(endOle) || HRStringUtils.equals("-", endOle)) {
            this.getView().setVisible(Boolean.FALSE, "labelap22", "endole");
        }
        CardEntry recordCard = this.getView().getControl("entryentity");
        // Each card row hides its own score or level label when the value is empty, or when the
        // level is the "-" placeholder.
        for (int i = 0; i < recordCard.getEntryData().getEndIndex(); i++) {
            String ose = (String) this.getModel().getValue("ose", i);
            if (HRStringUtils.isEmpty(ose)) {
                recordCard.setChildVisible(false, i, "labelap21", "ose");
            }
            String ole = (String) this.getModel().getValue("ole", i);
            if (HRStringUtils.isEmpty(ole) || HRStringUtils.equals("-", ole)) {
                recordCard.setChildVisible(false, i, "labelap21", "ole");
            }
        }

    }

}
