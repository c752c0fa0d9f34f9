/*
 * Builds the custom control metadata that area pages add at load time to draw indicator fields and
 * grid columns from an area configuration. Every public draw method goes through getFieldItems. It
 * filters configuration rows by the ignore list and the area registration, and derives visible,
 * lock and mustinput from the optional field permissions. The result is added either as loose
 * field items or, through getEntryItem, as the columns of one grid. The general-area variants also
 * pass the items through setWeightScope. The number helpers turn the page's "numaccuracy"
 * parameter into precision and scale maps.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaedit;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.common.enums.activitymanage.EevalModeEnum;

/**
 * <p>描述:考核区域页面的动态绘制工具类</p>
 * The fields of an area come from its configuration's "entryentity" rows (areafield, fieldcustname,
 * showarea, ismustinput). Each drawn field is one control metadata map: id (the field number),
 * caption, visible, lock and mustinput; an area grid is the map of "entryentity" with these maps
 * as its columns. Number fields get an "item" map: pc (precision), sc (scale) and dataScope.
 */
public class DrawAreaUtils {

    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * 未传精度时的小数位数
     */
    private static final int DEFAULT_NUM_ACCURACY = 2;

    /**
     * 整数位及符号位，可录入-10000~10000
     */
    private static final int INTEGER_DIGITS = 13;

    /**
     * An optional sign, then digits, then optionally a point followed by at least one digit:
     * "-12.50" matches, while "1.", ".5" and exponent forms do not.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^[-+]?\\d+(\\.\\d+)?$");

    private DrawAreaUtils() {
    }

    /**
     * 打开区域配置单据（如 epa_sumconf）的参数：模态、编辑状态，关闭后回调
     */
    public static BaseShowParameter getConfShowParam(String formId, Long confId, CloseCallBack closeCallBack) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(formId);
        // The configuration is opened by primary key, so the dialog edits the existing record
        // rather than creating one.
        showParameter.setPkId(confId);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(closeCallBack);
        return showParameter;
    }

    /**
     * 分数字段的精度：按考核表的小数位数（numaccuracy）
     */
    public static Map<String, Object> getPcScItemMap(FormShowParameter formShowParameter) {
        // Precision is the accuracy plus INTEGER_DIGITS: with numaccuracy 2 the item is pc 15 and
        // sc 2, with no data scope.
        return getItemMap(getNumAccuracy(formShowParameter), INTEGER_DIGITS, null);
    }

    /**
     * 权重字段（百分比）的精度及范围 0~100
     */
    public static Map<String, Object> getPcScopeItemMap(FormShowParameter formShowParameter) {
        // Only three integer digits are kept because a percentage stays within 100: with accuracy
        // 2 this gives pc 5, sc 2 and the scope "[0,100]".
        return getItemMap(getNumAccuracy(formShowParameter), 3, "[0,100]");
    }

    /**
     * 减分下限字段：不大于0
     */
    public static Map<String, Object> getSubScoreMap(FormShowParameter formShowParameter) {
        // Same width as a score field, with the scope holding deductions between -10000 and 0.
        return getItemMap(getNumAccuracy(formShowParameter), INTEGER_DIGITS, "[-10000,0]");
    }

    /**
     * 加分上限字段：不小于0
     */
    public static Map<String, Object> getAddScoreMap(FormShowParameter formShowParameter) {
        return getItemMap(getNumAccuracy(formShowParameter), INTEGER_DIGITS, "[0,10000]");
    }

    /**
     * 是否为数字（可带符号和小数）
     */
    public static boolean validateNumber(String value) {
        // Blanks around the value are trimmed before matching, and null gives false rather than an
        // exception.
        return value != null && NUMBER_PATTERN.matcher(value.trim()).matches();
    }

    /**
     * 区域按评分选项评价，且指标不是系统录入时，显示评分选项
     *
     * @param confEvalMode 区域配置的评价模式
     * @param evalMode     指标的评价方式
     */
    public static boolean showIntervalScore(String confEvalMode, String evalMode) {
        // Both conditions must hold: an indicator evaluated by system input gets no score options
        // even in an interval-mode area.
        return EevalModeEnum.INTERVAL.getCode().equals(confEvalMode)
                && !EvalModeEnum.SYS_INPUT.getCode().equals(evalMode);
    }

    /**
     * 指标表单：绘制区域配置的字段，忽略的字段不绘制
     */
    public static void drawIndicatorField(LoadCustomControlMetasArgs args, DynamicObject conf, String[] ignores) {
        // Without an area id or permissions, every configured field that is not ignored is drawn
        // visible and unlocked, and mustinput comes from the configuration flags.
        args.getItems().addAll(getFieldItems(conf, ignores, null, null, false));
    }

    /**
     * 指标表单：按当前节点的字段权限绘制该区域的字段
     */
    public static void drawIndicatorField(LoadCustomControlMetasArgs args, DynamicObject conf, String[] ignores,
            Long areaRegId, List<ContentFieldEntryEvaDto> fieldEntryEvaDtos) {
        // With a non-empty permission list, a field that has no matching permission entry is
        // hidden and locked.
        args.getItems().addAll(getFieldItems(conf, ignores, areaRegId, fieldEntryEvaDtos, false));
    }

    /**
     * 常规区域指标表单；启用权重占比限制时权重不限于100
     */
    public static void drawGenIndicatorField(LoadCustomControlMetasArgs args, DynamicObject conf, String[] ignores,
            boolean weightRatioLimit) {
        // Only the "weight" item gets a data scope here: "[0,10000]" when the ratio limit is on
        // and "[0,100]" otherwise.
        args.getItems().addAll(setWeightScope(getFieldItems(conf, ignores, null, null, false), weightRatioLimit));
    }

    /**
     * 常规区域指标表单，按当前节点的字段权限绘制；启用权重占比限制时权重不限于100
     */
    public static void drawGenIndicatorField(LoadCustomControlMetasArgs args, DynamicObject conf, String[] ignores,
            Long areaRegId, List<ContentFieldEntryEvaDto> fieldEntryEvaDtos, boolean weightRatioLimit) {
        args.getItems().addAll(setWeightScope(getFieldItems(conf, ignores, areaRegId, fieldEntryEvaDtos, false),
                weightRatioLimit));
    }

    /**
     * 区域实例页面：按区域配置绘制指标分录的列
     */
    public static void customDrawArea(LoadCustomControlMetasArgs args, DynamicObject conf, String[] ignores,
            Long areaRegId) {
        // The area id keeps only this area's fields and the shared ones, with no permissions
        // applied. All of them become columns of a single grid item.
        args.getItems().add(getEntryItem(getFieldItems(conf, ignores, areaRegId, null, false)));
    }

    /**
     * 指标设定的区域实例页面：按当前节点的字段权限绘制指标分录的列
     */
    public static void customDrawAreaOfAssignIndicatorNoIsPreAll(LoadCustomControlMetasArgs args, DynamicObject conf,
            String[] ignores, Long areaRegId, List<ContentFieldEntryEvaDto> fieldEntryEvaDtos) {
        args.getItems().add(getEntryItem(getFieldItems(conf, ignores, areaRegId, fieldEntryEvaDtos, false)));
    }

    /**
     * 评估结果、结果确认的附件区域：绘制只读的指标分录列
     */
    public static void customDrawAttachAreaOfEvalResult(LoadCustomControlMetasArgs args, DynamicObject conf) {
        // lockAll locks every column and clears every mandatory flag. There is no ignore list and
        // no area filter, so all configured fields appear.
        args.getItems().add(getEntryItem(getFieldItems(conf, new String[0], null, null, true)));
    }

    /**
     * Wraps the column maps under the "entryentity" id so they are applied to that grid's columns.
     */
    private static Map<String, Object> getEntryItem(List<Map<String, Object>> columns) {
        Map<String, Object> entryItem = new HashMap<>(16);
        entryItem.put("id", ENTRY_ENTITY);
        entryItem.put("columns", columns);
        return entryItem;
    }

    /**
     * 区域配置字段的控件元数据。有字段权限时，无权限配置或不显示的字段隐藏，不可修改的字段锁定。
     */
    private static List<Map<String, Object>> getFieldItems(DynamicObject conf, String[] ignores, Long areaRegId,
            List<ContentFieldEntryEvaDto> fieldEntryEvaDtos, boolean lockAll) {
        // ignores must not be null, because Arrays.asList throws on a null array, so callers pass
        // an empty array instead. Sending the permissions through JSON and back rebuilds each
        // element as a ContentFieldEntryEvaDto whatever type it arrived as.
        List<String> ignoreList = Arrays.asList(ignores);
        // 经页面参数传入的字段权限为 JSON 对象
        List<ContentFieldEntryEvaDto> fieldDtos = fieldEntryEvaDtos == null ? null
                : JSON.parseArray(JSON.toJSONString(fieldEntryEvaDtos), ContentFieldEntryEvaDto.class);
        List<Map<String, Object>> items = new ArrayList<>(10);
        for (DynamicObject fieldInfo : conf.getDynamicObjectCollection(ENTRY_ENTITY)) {
            DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
            // Rows without a field, or whose field has no number, are skipped because the number
            // becomes the control id. Ignored numbers must match exactly.
            if (areaField == null || HRStringUtils.isEmpty(areaField.getString("number"))
                    || ignoreList.contains(areaField.getString("number"))) {
                continue;
            }
            // 只绘制本区域的字段
            long fieldAreaRegId = areaField.getLong("areareg.id");
            // A field whose area registration is 0 is shared and kept in every area, and a null
            // areaRegId disables the filter. For example, areaRegId 5 keeps fields of areas 5 and
            // 0 and skips area 7.
            if (areaRegId != null && fieldAreaRegId != 0L && fieldAreaRegId != areaRegId) {
                continue;
            }
            String fieldCustName = fieldInfo.getString("fieldcustname");
            boolean visible = true;
            boolean lock = lockAll;
            // Without permissions, a field is mandatory when either the configuration row or the
            // field itself is flagged, unless lockAll is set.
            boolean mustInput = !lockAll && (fieldInfo.getBoolean("ismustinput") || areaField.getBoolean("ismustinput"));
            // An empty permission list counts as no permissions, so the configuration defaults
            // above stay in force.
            if (fieldDtos != null && !fieldDtos.isEmpty()) {
                // Entries are matched by area field id, and if several share that id the first one
                // wins.
                ContentFieldEntryEvaDto dto = fieldDtos.stream()
                        .filter(fieldDto -> fieldDto.getAreaFieldId() != null
                                && fieldDto.getAreaFieldId() == areaField.getLong("id"))
                        .findFirst().orElse(null);
                // A missing entry, or a display flag that is not TRUE (null included), hides the
                // field.
                visible = dto != null && Boolean.TRUE.equals(dto.getFieldDisplayItem());
                // Locking only accumulates: lockAll, a missing entry or a modify flag that is not
                // TRUE each lock the field.
                lock = lock || dto == null || !Boolean.TRUE.equals(dto.getFieldModifyItem());
                // Mandatory needs a visible, unlocked field and an explicit TRUE flag. dto cannot
                // be null when it is read here, because visible is false whenever dto is null and
                // && stops the evaluation first.
                mustInput = visible && !lock && Boolean.TRUE.equals(dto.getFieldMustInputItem());
            }
            Map<String, Object> item = new HashMap<>(16);
            item.put("id", areaField.getString("number"));
            // A custom name on the configuration row overrides the field's own name as the
            // caption.
            item.put("caption", HRStringUtils.isEmpty(fieldCustName) ? areaField.getString("name") : fieldCustName);
            item.put("visible", visible);
            item.put("lock", lock);
            item.put("mustinput", mustInput);
            items.add(item);
        }
        return items;
    }

    /**
     * The scope map holds only dataScope and replaces any existing "item" map on the weight field.
     * The list is changed in place, and the same list is returned.
     */
    private static List<Map<String, Object>> setWeightScope(List<Map<String, Object>> items, boolean weightRatioLimit) {
        for (Map<String, Object> item : items) {
            if ("weight".equals(item.get("id"))) {
                Map<String, Object> scope = new HashMap<>(16);
                scope.put("dataScope", weightRatioLimit ? "[0,10000]" : "[0,100]");
                item.put("item", scope);
            }
        }
        return items;
    }

    /**
     * pc is the total digit count and sc the fraction digits, so pc = numAccuracy + integerDigits;
     * for example, accuracy 4 with 13 gives pc 17 and sc 4. dataScope is left out when null, and
     * the whole map is nested under "item".
     */
    private static Map<String, Object> getItemMap(int numAccuracy, int integerDigits, String dataScope) {
        Map<String, Object> pcScMap = new HashMap<>(16);
        pcScMap.put("pc", numAccuracy + integerDigits);
        pcScMap.put("sc", numAccuracy);
        if (dataScope != null) {
            pcScMap.put("dataScope", dataScope);
        }
        Map<String, Object> itemMap = new HashMap<>(16);
        itemMap.put("item", pcScMap);
        return itemMap;
    }

    /**
     * 考核表的小数位数，参数可为数字或文本
     */
    private static int getNumAccuracy(FormShowParameter formShowParameter) {
        // A Number is truncated by intValue, and a trimmed non-blank string is parsed, so "3 "
        // gives 3. A missing or blank value gives 2, and a non-numeric string makes parseInt throw
        // NumberFormatException.
        Object numAccuracy = formShowParameter.getCustomParam("numaccuracy");
        if (numAccuracy instanceof Number) {
            return ((Number) numAccuracy).intValue();
        }
        if (numAccuracy instanceof String && HRStringUtils.isNotEmpty(((String) numAccuracy).trim())) {
            return Integer.parseInt(((String) numAccuracy).trim());
        }
        return DEFAULT_NUM_ACCURACY;
    }
}
