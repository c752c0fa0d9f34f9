/*
 * Builds the read-only summary card for one evaluation object. It collects the summary records,
 * the processed batch score-adjustment records and one placeholder row per cross node, and writes
 * them into the entry. It then reads the rows back sorted by node index, formats score, level and
 * comment, and writes them again. Finally it sets each row's visibility from the configured area
 * fields, the display settings, the permission set and anonymity. All model changes happen between
 * beginInit and endInit, and the dirty flag is cleared afterwards, so the rebuild never counts as
 * a user edit.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

public final class ConfirmSumAreaTplEdit extends BaseConfirmAreaTplEdit {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        LocaleString forTitle = ResManager.getLocaleString(ResManager.loadKDString("总评详情",
                        "ConfirmSumAreaTplEdit_0", "opmc-epa-formplugin"),
                "ConfirmSumAreaTplEdit_0","opmc-epa-formplugin");
        getView().setFormTitle(forTitle);
        Long actevalObjId = (Long) this.getView().getFormShowParameter().getCustomParam("actevalobj");
        ActEvalObjDetailApplicationService appService = new ActEvalObjDetailApplicationService();
        DynamicObject[] recordList = appService.querySumAreaEvalRecord(actevalObjId);
        // With no summary records the method stops here, so adjustment records and cross nodes are
        // not shown either. Later code can therefore rely on the entry having at least one row.
        if(ObjectUtils.isEmpty(recordList)){
            return;
        }

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Init mode holds back change events while the entry is rebuilt twice. It ends at the
        // endInit call further down, and the early return above happens before this point, so the
        // two calls stay paired.
        model.beginInit();
        model.deleteEntryData("sumrecordentry");
        // The order of addField calls fixes the column order, and every addRow array below must
        // list its values in that same order.
        TableValueSetter rowSetter = new TableValueSetter(new String[0]);
        rowSetter.addField("handler", new Object[0]);
        rowSetter.addField("sumrecord", new Object[0]);
        rowSetter.addField("flowrunode", new Object[0]);
        rowSetter.addField("flowrurole", new Object[0]);
        rowSetter.addField("objadjrecord", new Object[0]);
        for (DynamicObject recordDy : recordList) {
            // Summary rows take handler, node and role through the linked task and leave the
            // adjustment column null.
            rowSetter.addRow(new Object[]{recordDy.get("flowrutask.handler.id"), recordDy.getPkValue(), recordDy.get("flowrutask.flowrunode.id"), recordDy.get("flowrutask.flowrurole.id"), null});
        }

        // 批量调分记录
        DynamicObject[] adjScoreRecords = appService.queryBatchAdjScoreRecord(actevalObjId);
        for (DynamicObject adjScoreRecord : adjScoreRecords) {
            // 仅处理状态为已处理的
            if (HRStringUtils.equals(adjScoreRecord.getString("flowrutask.taskstatus"), FlowRuTaskStatusEnum.PROCESSED.getCode())) {
                // Adjustment rows have no summary record, and they read node and role directly
                // from the adjustment record rather than through its task.
                rowSetter.addRow(new Object[]{
                        adjScoreRecord.get("flowrutask.handler.id"),
                        null,
                        adjScoreRecord.get("flowrunode.id"),
                        adjScoreRecord.get("flowrurole.id"),
                        adjScoreRecord.getPkValue()
                });
            }
        }

        // 每个跨节点只取一个任务
        String evalFlowInstId = (String) this.getView().getFormShowParameter().getCustomParam("evalflowins");
        // Long.parseLong throws NumberFormatException if the evalflowins parameter is missing or
        // not numeric.
        DynamicObject[] taskObjs = appService.queryEvalTaskByProcId(Long.parseLong(evalFlowInstId));
        // The set makes the filter keep state, so only the first task met for each cross node
        // passes. For example, cross tasks A(node 1), B(node 1), C(node 2) give the ids [A, C].
        Set<Object> nodeIds = new HashSet<>(16);
        List<Long> crossTaskIdList = Arrays.stream(taskObjs)
                .filter(record -> record.getBoolean("flowrunode.iscrossnode"))
                .filter(record -> {
                    if (nodeIds.contains(record.get("flowrunode.id"))) {
                        return false;
                    }
                    nodeIds.add(record.get("flowrunode.id"));
                    return true;
                })
                .map(record -> record.getLong("id"))
                .collect(Collectors.toList());

        // 跨节点任务
        Arrays.stream(taskObjs)
                .filter(record -> crossTaskIdList.contains(record.getLong("id")))
                .forEach(record -> rowSetter.addRow(new Object[]{
                        "",
                        "",
                        record.get("flowrunode.id"),
                        record.get("flowrurole.id"),
                        ""
                }));


        // These rows are created before sorting so that the node, role and handler references can
        // be read through paths such as flowrunode.index.
        model.batchCreateNewEntryRow("sumrecordentry", rowSetter);


        DynamicObjectCollection sumRecordEntry = getModel().getEntryEntity("sumrecordentry");
        // The stream sort is stable, so rows with the same node index keep the order they were
        // added in: summary rows, then adjustment rows, then cross placeholders.
        List<DynamicObject> sumRecordList = sumRecordEntry.stream().sorted(Comparator.comparingInt(dy -> dy.getInt
                ("flowrunode.index")))
                .collect(Collectors.toList());
        TableValueSetter sortedRowSetter = new TableValueSetter(new String[0]);
        sortedRowSetter.addField("handler", new Object[0]);
        sortedRowSetter.addField("sumrecord", new Object[0]);
        sortedRowSetter.addField("flowrunode", new Object[0]);
        sortedRowSetter.addField("flowrurole", new Object[0]);
        sortedRowSetter.addField("nodeweight", new Object[0]);
        sortedRowSetter.addField("roleweight", new Object[0]);
        sortedRowSetter.addField("handlerhead", new Object[0]);
        sortedRowSetter.addField("ose", new Object[0]);
        sortedRowSetter.addField("evaldes", new Object[0]);
        sortedRowSetter.addField("ole", new Object[0]);
        sortedRowSetter.addField("objadjrecord", new Object[0]);


        Long assessFormId = (Long) this.getView().getFormShowParameter().getCustomParam("assessformId");
        DynamicObject assessformDy = appService.queryAssessForm(assessFormId);
        // numaccuracy is stored as a string, and parseInt throws if it is not numeric.
        Integer numAccuracy =  Integer.parseInt(assessformDy.getString("numaccuracy"));
        String scaleType = assessformDy.getString("scaletype");
        List<ComboItem> perfLevelItems = appService.queryPerfLevelItemByRule(assessFormId);
        // Maps each level value to its localized caption, so that stored level codes display as
        // captions.
        Map<String, String> levelMap = new HashMap<>(16);
        for (ComboItem perfLevelItem : perfLevelItems) {
            levelMap.put(perfLevelItem.getValue(), perfLevelItem.getCaption().getLocaleValue());
        }
        // The enum's type is passed as the int rounding-mode argument of BigDecimal.setScale for
        // every score shown below.
        int roundingMode = ScalaTypeEnum.get(scaleType).getType();

        for (DynamicObject recordDy : sumRecordList) {
            Object oseValue = null;
            DynamicObject sumRecord = recordDy.getDynamicObject("sumrecord");
            if (sumRecord != null) {
                BigDecimal ose = sumRecord.getBigDecimal("ose", true);
                // Example: ose 87.456 with numAccuracy 2 and a half-up mode gives 87.46.
                oseValue = (ose == null ? null : ose.setScale(numAccuracy, roundingMode));
            }
            Object eval = recordDy.get("sumrecord.eval");
            Object oleValue = levelMap.get(recordDy.get("sumrecord.ole"));

            DynamicObject objAdjRecord = recordDy.getDynamicObject("objadjrecord");
            // Adjustment rows replace the score, comment and level with their own values,
            // formatted as before → after.
            if (objAdjRecord != null) {
                oseValue = formatAdjOse(numAccuracy, roundingMode, objAdjRecord);
                eval = objAdjRecord.get("ins");
                oleValue = formatAdjOle(levelMap, objAdjRecord);
            }
            // An empty comment shows as "-", and a missing level caption shows as an empty string.
            if (ObjectUtils.isEmpty(eval)) {
                eval = "-";
            }
            if(ObjectUtils.isEmpty(oleValue)){
                oleValue = "";
            }
            // The values follow the sortedRowSetter field order, and the handler's picture field
            // fills handlerhead.
            sortedRowSetter.addRow(new Object[]{recordDy.get("handler.id"), recordDy.get("sumrecord.id"), recordDy
                    .get("flowrunode.id"), recordDy.get("flowrurole.id"), recordDy.get("flowrunode.nodeweight"), recordDy.get("flowrurole.roleweight"), recordDy.get("handler.picturefield"), oseValue, eval, oleValue,recordDy.get("objadjrecord.id")});
        }
        // Replaces the unsorted rows with the sorted, formatted ones.
        model.deleteEntryData("sumrecordentry");
        model.batchCreateNewEntryRow("sumrecordentry", sortedRowSetter);
        model.endInit();
        this.getView().updateView("sumrecordentry");
        // Clearing the flag keeps the rebuilt rows from counting as unsaved changes.
        getModel().setDataChanged(false);
        CardEntry sumRecordCard = (CardEntry) this.getControl("sumrecordentry");
        this.getView().setVisible(Boolean.FALSE, new String[]{"oseap", "oleap", "evalap"});
        DynamicObject sumConf = appService.querySumConfInfoById(assessformDy.getLong("sumconf"));
        DynamicObjectCollection fieldEntries = sumConf.getDynamicObjectCollection("entryentity");

        // Maps each node id to TRUE, and the merge function keeps the first value when ids repeat.
        // The loop below flips an entry to FALSE at the node's first row, so only that row keeps
        // nodeinfoap. For example, node ids [1, 1, 2] show node info on rows 0 and 2 only.
        Map<Long, Boolean> nodeIdMap = sumRecordEntry.stream().collect(Collectors.toMap(info -> {
            return info.getLong("flowrunode.id");
        }, info -> {
            return Boolean.TRUE;
        },(v1, v2) -> v1));
        for (int i = 0; i < sumRecordEntry.size(); i++) {
            Long nodeId = ((DynamicObject) sumRecordEntry.get(i)).getLong("flowrunode.id");
            if (nodeIdMap.get(nodeId)) {
                nodeIdMap.put(nodeId, Boolean.FALSE);
            } else {
                sumRecordCard.setChildVisible(false, i, new String[]{"nodeinfoap"});
            }
            // 默认隐藏得分、等级、评语及跨节点标识
            sumRecordCard.setChildVisible(false, i, new String[]{"oseap", "oleap", "evalap","iscrosslab"});

            // 批量调分记录不显示权重
            Long objadjrecordId = ((DynamicObject) sumRecordEntry.get(i)).getLong("objadjrecord.id");
            // A row without an adjustment record reads as 0 here, so both null and 0 mean that the
            // weight labels stay visible.
            if (objadjrecordId != null && objadjrecordId != 0) {
                sumRecordCard.setChildVisible(false, i, new String[]{"labelap21","nodeweight","labelap41"});
            }
        }
        boolean isConfigEval = false;
        // For each configured area field, non-cross rows show that field's panel. Cross rows hide
        // the score panel and the comment, and show the cross label instead.
        for (DynamicObject fieldInfo : fieldEntries) {
            DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
            String fieldKey = areaField.getString("number");
            int size = sumRecordEntry.size();
            for (int i = 0; i < size; i++) {
                boolean isCross = ((DynamicObject) sumRecordEntry.get(i)).getBoolean("flowrunode.iscrossnode");
                if (isCross) {
                    sumRecordCard.setChildVisible(Boolean.FALSE, i, new String[]{"cardentryflexpanelap8", "evalap"});
                    sumRecordCard.setChildVisible(Boolean.TRUE, i, new String[]{"iscrosslab"});
                } else {
                    sumRecordCard.setChildVisible(Boolean.TRUE, i, new String[]{fieldKey + "ap"});
                }
            }
            Label fieldNameLabel = (Label) this.getView().getControl(fieldKey + "lab");
            if (fieldNameLabel != null) {
                String fieldCustName = fieldInfo.getString("fieldcustname");
                String fieldName = (StringUtils.isEmpty(fieldCustName)) ? areaField.getString("name") : fieldCustName;
                fieldNameLabel.setText(fieldName);
                // Field names longer than 10 characters widen the label to 133px.
                if (fieldName.length() > 10) {
                    Map<String, Object> map = new HashMap<>(16);
                    map.put("w",new LocaleString("133px"));
                    this.getView().updateControlMetadata(fieldNameLabel.getKey(), map);
                }
            }
            // Records whether the comment is among the configured fields, which the hiding rules
            // below use.
            if ("eval".equals(fieldKey)) {
                isConfigEval = true;
            }
        }
        Set<String> notShowFieldSet = this.getNotShowFieldSet();
        //评语仅最后一人显示、不可见或未配置时，隐藏评价内容
        if (this.isEvalapShowLast() || notShowFieldSet.contains("eval") || !isConfigEval) {
            // Hides the comment on every row except the last. The last row is hidden too when the
            // comment is not configured or not permitted. For example, with 3 rows under
            // show_last, only row 2 can still show its comment.
            for (int i = 0; i < sumRecordEntry.size() - 1; i++) {
                sumRecordCard.setChildVisible(Boolean.FALSE, i, new String[]{"evalap"});
            }
            if(notShowFieldSet.contains("eval") || !isConfigEval){
                sumRecordCard.setChildVisible(Boolean.FALSE, sumRecordEntry.size() - 1, new String[]{"evalap"});
            }

        }
        //得分仅显示结果或不可见时，隐藏ose
        if (this.isOseapShowResult() || notShowFieldSet.contains("ose")) {
            // Scores are hidden on every row, which cancels any field panel shown above.
            for (int i = 0; i < sumRecordEntry.size(); i++) {
                sumRecordCard.setChildVisible(Boolean.FALSE, i, new String[]{"oseap"});
            }
        }
        //等级仅显示结果或不可见时，隐藏ole
        if (this.isOleapShowResult() || notShowFieldSet.contains("ole")) {
            // Levels follow the same rule as scores, using their own setting.
            for (int i = 0; i < sumRecordEntry.size(); i++) {
                sumRecordCard.setChildVisible(Boolean.FALSE, i, new String[]{"oleap"});
            }
        }
        //界面的匿名模式处理
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // In anonymous mode, other handlers' avatar, name and check mark are hidden. The current
        // user's own row instead hides the anonymous placeholders, and outside anonymous mode
        // those placeholders are hidden on every row.
        if (this.isAnonymous()) {
            for (int i = 0; i < sumRecordEntry.size(); i++) {
                long handlerId = ((DynamicObject) sumRecordEntry.get(i)).getLong("handler.id");
                if (handlerId != currentUserId) {
                    sumRecordCard.setChildVisible(false, i, new String[]{"handlerhead"});
                    sumRecordCard.setChildVisible(false, i, new String[]{"handler"});
                    //此处隐藏头像上的勾
                    sumRecordCard.setChildVisible(false, i, new String[]{"basedatapropfield2"});
                } else {
                    sumRecordCard.setChildVisible(false, i, new String[]{"handlerhead1"});
                    sumRecordCard.setChildVisible(false, i, new String[]{"labelap1"});
                    sumRecordCard.setChildVisible(false, i, new String[]{"labelap2111"});
                }
            }
        } else {
            for (int i = 0; i < sumRecordEntry.size(); i++) {
                sumRecordCard.setChildVisible(false, i, new String[]{"handlerhead1"});
                sumRecordCard.setChildVisible(false, i, new String[]{"labelap1"});
                sumRecordCard.setChildVisible(false, i, new String[]{"labelap2111"});
            }
        }

        // Runs after all visibility changes, as the last step of binding.
        customStyle();
    }

    /**
     * Formats an adjustment score as "before → after", with both sides scaled to the form's
     * precision. toPlainString keeps the output free of exponent notation. For example, batcs
     * 80.125 and atcs 85 at precision 1 with half-up give "80.1 → 85.0".
     */
    private String formatAdjOse(int numAccuracy, int roundingMode, DynamicObject record) {
        BigDecimal batcs = record.getBigDecimal("batcs", true);
        BigDecimal atcs = record.getBigDecimal("atcs", true);
        // With no after score the result is empty, even if a before score exists.
        if (atcs == null) {
            return "";
        }
        String atcsStr = atcs.setScale(numAccuracy, roundingMode).toPlainString();
        if (batcs == null) {
            return atcsStr;
        } else {
            return batcs.setScale(numAccuracy, roundingMode).toPlainString() + " → " + atcsStr;
        }
    }

    /**
     * Formats an adjustment level as "before caption → after caption". With no before caption it
     * returns the after caption, which may be null and is then shown as empty by the caller. With
     * a before caption but no after caption it returns an empty string.
     */
    private String formatAdjOle(Map<String, String> levelMap, DynamicObject record) {
        String batcl = levelMap.get(record.getString("batcl"));
        String atcl = levelMap.get(record.getString("atcl"));
        if (HRStringUtils.isEmpty(batcl)) {
            return atcl;
        } else {
            if (HRStringUtils.isNotEmpty(atcl)) {
                return batcl + " → " + atcl;
            }
            return "";
        }
    }

    @Override
    protected Set<String> permissionNotShowSet() {
        // Delegates to the shared helper, passing this view and the constant 5L.
        return ListUtils.getShowAreaNotShowFieldSet(this.getView(), 5L);
    }

    /**
     * 评语显示为【打分完仅对最后一条人显示】，则除了最后一个人都需要隐藏
     */
    @Override
    protected boolean isEvalapShowLast() {
        // True only when the comment setting in the score-display map is show_last.
        Map<String, String> scoreShowMap = ListUtils.getScoreShowMap(this.getView());
        return "show_last".equals(scoreShowMap.get("comment"));
    }

    /**
     * 得分显示为【校准后显示最终得分】，则隐藏得分
     */
    @Override
    protected boolean isOseapShowResult() {
        // True only when the sum setting is show_result, and the caller then hides scores on every
        // row.
        Map<String, String> scoreShowMap = ListUtils.getScoreShowMap(this.getView());
        return "show_result".equals(scoreShowMap.get("sum"));
    }

    /**
     * 等级显示为【校准后显示最终等级】，则隐藏等级
     */
    protected boolean isOleapShowResult() {
        // True only when the level setting is show_result, and the caller then hides levels on
        // every row.
        Map<String, String> scoreShowMap = ListUtils.getScoreShowMap(this.getView());
        return "show_result".equals(scoreShowMap.get("level"));
    }
}
