/*
 * Helpers for the evaluation result view. They hide empty card entry fields, rebuild the summary
 * record card entry from area evaluation records, and attach an area description as a hover tip.
 * initRecordEntryData reads the rule's decimal places, rounding mode and level captions, then
 * refills the entry between beginInit and endInit. It then refreshes that entry and clears the
 * changed flag, and returns the model's entry so callers can adjust rows afterwards, for instance
 * with hideFieldIfNull.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.field.ComboItem;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;

/**
 * <p>描述:评估结果查看页面工具类</p>
 */
public class EvalResultViewUtils {

    /**
     * 汇总区域评估记录卡片分录
     */
    private static final String SUM_RECORD_ENTRY = "sumrecordentry";

    private EvalResultViewUtils() {
    }

    /**
     * 分录行的字段值为空时，隐藏该行的字段及其面板（字段标识 + "ap"）
     */
    public static void hideFieldIfNull(CardEntry cardEntry, DynamicObjectCollection entry, int row, String fieldKey) {
        // row must lie within the collection. When the value is empty, both the field and its
        // panel are hidden, for example "eval" together with "evalap".
        Object value = entry.get(row).get(fieldKey);
        if (ObjectUtils.isEmpty(value)) {
            cardEntry.setChildVisible(false, row, fieldKey, fieldKey + "ap");
        }
    }

    /**
     * 由已处理的汇总区域评估记录重建汇总记录卡片分录：处理人、节点、角色及其权重，按考核表精度修约的得分，
     * 评语和等级名称；无记录时不改动分录并返回空集合
     *
     * @param ruleDy     考核表（numaccuracy、scaletype、sumperflevel）
     * @param recordList 汇总区域评估记录
     */
    public static DynamicObjectCollection initRecordEntryData(IFormView view, DynamicObject ruleDy,
            List<DynamicObject> recordList) {
        if (ObjectUtils.isEmpty(recordList)) {
            return new DynamicObjectCollection();
        }
        int numAccuracy = ruleDy.getInt("numaccuracy");
        // The scale type yields one of BigDecimal's int rounding mode constants, which
        // setScale(int, int) uses below.
        int roundingMode = ScalaTypeEnum.get(ruleDy.getString("scaletype")).getType();
        List<ComboItem> perfLevelItems = new ActEvalObjDetailApplicationService()
                .queryPerfLevelItemByRule(ruleDy.getLong("id"));
        // Maps each level value to its localized caption so a record's "ole" code is shown by
        // name. A code that is not among the rule's levels gives null.
        Map<String, String> levelMap = new HashMap<>(16);
        for (ComboItem perfLevelItem : perfLevelItems) {
            levelMap.put(perfLevelItem.getValue(), perfLevelItem.getCaption().getLocaleValue());
        }
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        // Deleting the old rows and creating the new ones both happen between beginInit and
        // endInit, which must stay paired.
        model.beginInit();
        model.deleteEntryData(SUM_RECORD_ENTRY);
        // The field order here fixes the value order of every addRow call below, so adding or
        // moving a field needs the same change in addRow.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("handler");
        vs.addField("sumrecord");
        vs.addField("flowrunode");
        vs.addField("flowrurole");
        vs.addField("nodeweight");
        vs.addField("roleweight");
        vs.addField("handlerhead");
        vs.addField("ose");
        vs.addField("eval");
        vs.addField("ole");
        for (DynamicObject record : recordList) {
            // The score is rounded to the rule's decimal places; for example, with numaccuracy 2
            // and a half-up mode, 86.456 becomes 86.46. A null score stays null.
            BigDecimal ose = record.getBigDecimal("ose");
            vs.addRow(record.get("flowrutask.handler.id"), record.getPkValue(), record.get("flowrutask.flowrunode.id"),
                    record.get("flowrutask.flowrurole.id"), record.get("flowrutask.flowrunode.nodeweight"),
                    record.get("flowrutask.flowrurole.roleweight"), record.get("flowrutask.handler.picturefield"),
                    ose == null ? null : ose.setScale(numAccuracy, roundingMode), record.get("eval"),
                    levelMap.get(record.getString("ole")));
        }
        model.batchCreateNewEntryRow(SUM_RECORD_ENTRY, vs);
        model.endInit();
        // The entry control is refreshed after endInit so the new rows are displayed.
        view.updateView(SUM_RECORD_ENTRY);
        // 代码填充的数据不提示未保存
        model.setDataChanged(false);
        return model.getEntryEntity(SUM_RECORD_ENTRY);
    }

    /**
     * 区域名称旁显示区域说明的悬浮提示，说明为空时不显示
     */
    public static void showAreaInfoTips(IFormView view, String areaName, String content) {
        if (HRStringUtils.isEmpty(content)) {
            return;
        }
        Tips tips = new Tips();
        tips.setTitle(new LocaleString(areaName));
        tips.setTriggerType("hover");
        tips.setType("text");
        tips.setContent(new LocaleString(content));
        tips.setIconClassName("kdfont kdfont-gengduo2");
        tips.setPlace("right");
        Map<String, Object> props = new HashMap<>(16);
        props.put("tips", tips);
        // The tip is attached to the area name label through a metadata update, so it appears
        // beside that label.
        view.updateControlMetadata("lblareaname", props);
    }
}
