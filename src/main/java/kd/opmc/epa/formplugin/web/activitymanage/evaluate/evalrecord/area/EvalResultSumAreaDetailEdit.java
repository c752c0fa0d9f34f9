/*
 * Fills the dialog that lists total-score evaluation records. After binding it copies the parent
 * view's sumrecordentry rows into its own card entry. It then loads the assess form named by the
 * assessformId parameter and that form's sum configuration, to decide which panels each card row
 * shows and how the field labels read. The rows must be rebuilt before the visibility passes,
 * since every setChildVisible call addresses a card row by its index.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.area;

import java.util.EventObject;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.formplugin.web.utils.EvalResultViewUtils;

/**
 * 结果确认阶段——总分分制评估详情对话框插件
 */
public final class EvalResultSumAreaDetailEdit extends HRDataBaseEdit {
    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        final AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Rows are cleared and rebuilt between beginInit and endInit. The later
        // setDataChanged(false) keeps the copy from counting as a user edit.
        model.beginInit();
        model.deleteEntryData("sumrecordentry");

        // The order of the addField calls fixes the column order, and each addRow array must list
        // values in that same order. Reference fields are filled from the parent's ".id" values.
        final TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("handler", new Object[0]);
        vs.addField("flowrunode", new Object[0]);
        vs.addField("flowrurole", new Object[0]);
        vs.addField("nodeweight", new Object[0]);
        vs.addField("roleweight", new Object[0]);
        vs.addField("handlerhead", new Object[0]);
        vs.addField("ose", new Object[0]);
        vs.addField("eval", new Object[0]);
        vs.addField("ole", new Object[0]);
        final DynamicObjectCollection recordList = this.getView().getParentView().getModel().getEntryEntity("sumrecordentry");
        for (final DynamicObject recordDy : recordList) {
            vs.addRow(new Object[] {recordDy.get("handler.id"), recordDy.get("flowrunode.id"), recordDy.get("flowrurole.id"),
                recordDy.get("nodeweight"), recordDy.get("roleweight"),
                recordDy.get("handlerhead"), recordDy.get("ose"), recordDy.get("eval"), recordDy.get("ole")});
        }
        model.batchCreateNewEntryRow("sumrecordentry", vs);
        final DynamicObjectCollection sumRecordEntry = this.getModel().getEntryEntity("sumrecordentry");

        // 根据评估表单，设置头部
        final Long assessFormId = (Long)this.getView().getFormShowParameter().getCustomParam("assessformId");
        model.endInit();
        this.getView().updateView("sumrecordentry");
        this.getModel().setDataChanged(false);

        final CardEntry sumRecordCard = this.getControl("sumrecordentry");
        this.getView().setVisible(Boolean.FALSE, new String[] {"oseap", "oleap", "evalap"});
        final ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        final DynamicObject assessformDy = APP_SERVICE.queryAssessForm(assessFormId);
        final DynamicObject sumConf = APP_SERVICE.querySumConfInfoById(assessformDy.getLong("sumconf"));
        final DynamicObjectCollection filedEntry = sumConf.getDynamicObjectCollection("entryentity");
        // 每个节点仅在其首行显示节点信息
        final Map<Long, Boolean> nodeIdMap = sumRecordEntry.stream()
                .collect(Collectors.toMap(filedInfo -> filedInfo.getLong("flowrunode.id"),
                        filedInfo -> Boolean.TRUE, (v1, v2) -> v1));
        // Every distinct node starts as TRUE, and the merge function keeps the first value for
        // duplicates. The loop flips a node to FALSE at its first row, so only that row keeps its
        // node info. For nodes A, A, B, rows 0 and 2 show node info and row 1 hides it; this also
        // holds when a node's rows are not adjacent.
        for (int i = 0; i < sumRecordEntry.size(); i++) {
            final Long nodeId = ((DynamicObject)sumRecordEntry.get(i)).getLong("flowrunode.id");
            if (nodeIdMap.get(nodeId)) {
                nodeIdMap.put(nodeId, Boolean.FALSE);
            } else {
                sumRecordCard.setChildVisible(false, i, new String[] {"nodeinfoap"});
            }
            // 仅显示第一行的图例
            sumRecordCard.setChildVisible(i == 0, i, new String[] {"evaldetaillab"});
            // 首先把所有可能显示的字段隐藏
            sumRecordCard.setChildVisible(false, i, new String[] {"oseap", "oleap", "evalap", "iscrosslab"});
            // 对于节点的权重，如果是空则隐藏
            EvalResultViewUtils.hideFieldIfNull(sumRecordCard, sumRecordEntry, i, "nodeweight");
        }
        // Each field in the sum configuration turns on its "<number>ap" panel on ordinary rows.
        // Rows whose node is a cross node instead hide the whole evaluation panel and show the
        // cross label. This is why the per-row reset above must run first.
        for (final DynamicObject filedInfo : filedEntry) {
            final DynamicObject filed = filedInfo.getDynamicObject("areafield");
            final String filedKey = filed.getString("number");
            final int size = sumRecordEntry.size();
            for (int i = 0; i < size; i++) {
                final boolean isCross = ((DynamicObject)sumRecordEntry.get(i)).getBoolean("flowrunode.iscrossnode");
                if (isCross) {
                    sumRecordCard.setChildVisible(Boolean.FALSE, i, new String[] {"evalinfoap"});
                    sumRecordCard.setChildVisible(Boolean.TRUE, i, new String[] {"iscrosslab"});
                } else {
                    sumRecordCard.setChildVisible(Boolean.TRUE, i, new String[] {filedKey + "ap"});
                    // 对于评级字段，如果是空则隐藏
                    if (HRStringUtils.equals(filedKey, "eval")) {
                        EvalResultViewUtils.hideFieldIfNull(sumRecordCard, sumRecordEntry, i, filedKey);
                    }
                }
            }
            // Each configured field needs a matching "<number>lab" label. Its text is the custom
            // name when one is set, otherwise the field's base name, followed by a full-width
            // colon.
            final Label filedNameLab = this.getView().getControl(filedKey + "lab");
            final String fieldCustName = filedInfo.getString("fieldcustname");
            final String fieldName = StringUtils.isEmpty(fieldCustName) ? filed.getString("name") : fieldCustName;
            filedNameLab.setText(fieldName + "：");
        }
    }
}
