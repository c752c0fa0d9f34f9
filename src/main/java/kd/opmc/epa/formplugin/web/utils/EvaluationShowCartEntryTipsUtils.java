/*
 * Builds one hover tip for the indicator entry grid that lists, line by line, the evaluation
 * records of every entry row whose indicator has any. The rows come from the view's model, and
 * each row's records are looked up in the caller's map by indicator id. The text is set as a
 * column property of the grid, so a single tip covers the whole name column rather than one cell.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.Tips;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;

/**
 * <p>描述:评估页面指标分录的评估记录提示工具类</p>
 */
public class EvaluationShowCartEntryTipsUtils {

    private static final String ENTRY_ENTITY = "entryentity";

    private EvaluationShowCartEntryTipsUtils() {
    }

    /**
     * 在指标名称列上显示各指标已处理的评估记录，每个指标一行，如"销售额：张三 5，李四 3"；无记录时不显示
     *
     * @param recordHisMap 指标id - 按任务先后排列的评估记录行
     * @param areaRegEnum  指标所在区域
     */
    public static void showGridEntryDetail(IFormView view, Map<Long, List<DynamicObject>> recordHisMap,
            AreaRegEnum areaRegEnum) {
        // One buffer collects all rows, so the column gets a single text with one line per
        // indicator that has records.
        StringBuilder content = new StringBuilder();
        for (DynamicObject row : view.getModel().getEntryEntity(ENTRY_ENTITY)) {
            List<DynamicObject> hisList = recordHisMap.get(row.getLong("indicator.id"));
            // An indicator that is absent from the map or maps to an empty list adds no line at
            // all.
            if (ObjectUtils.isEmpty(hisList)) {
                continue;
            }
            content.append(row.getString("indicator.indctrname")).append("：");
            for (int i = 0; i < hisList.size(); i++) {
                DynamicObject his = hisList.get(i);
                BigDecimal soe = his.getBigDecimal("soe");
                // The comma goes only before the second and later records. A null score prints
                // "-". Other scores drop trailing zeros and use plain notation, so 5.00 gives "5"
                // and 10.00 gives "10", not "1E+1".
                content.append(i == 0 ? "" : "，").append(his.getString("indflowrutask.handler.name"))
                        .append(' ').append(soe == null ? "-" : soe.stripTrailingZeros().toPlainString());
            }
            content.append("\n");
        }
        // When no row had records, the method returns before touching the grid, and any tip
        // already on the column stays as it was.
        if (content.length() == 0) {
            return;
        }
        Tips tips = new Tips();
        tips.setTitle(new LocaleString(ResManager.loadKDString("评估记录", "EvaluationShowCartEntryTipsUtils_0",
                "opmc-epa-formplugin")));
        tips.setTriggerType("hover");
        tips.setType("text");
        tips.setContent(new LocaleString(content.toString()));
        tips.setIconClassName("kdfont kdfont-guanlianxinxi");
        tips.setPlace("right");
        EntryGrid entryGrid = view.getControl(ENTRY_ENTITY);
        // The attach area shows its names in the key-activity column; every other area uses the
        // indicator name column.
        entryGrid.setColumnProperty(areaRegEnum == AreaRegEnum.ATTACH_AREA ? "keyactname" : "indctrname", "tips", tips);
    }
}
