/*
 * Precomputes at class load the display and update settings for each combination of assessment
 * node, node type and area, keyed as node_type_area_0. A lookup tries the exact key, then the same
 * key with field 0, then the key with node type 0 and field 0, and finally a fixed default.
 * displaySetting hides only the summary area during indicator stages. updateSetting opens
 * indicator areas and the summary area according to the stage. The public getters turn the stored
 * enum values into booleans.
 */
package kd.opmc.epa.business.domain.permission.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.per.FieldDisplayEnum;
import kd.opmc.epa.common.enums.per.FieldUpdateEnum;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * 区域的预置权限：按"考核节点_节点类型_区域注册_字段"组合键给出区域是否显示、是否可修改及其设置方式。
 * 节点类型为 0 时按考核节点预置；组合键中节点类型未预置时退回该考核节点的预置
 */
public final class PermissionAreaMap {

    /** 结果确认、考核完成节点的汇总信息区 */
    public static final long SUMMARY_INFO_AREA = 1960097310314606592L;

    /** 员工信息区 */
    private static final long EMP_INFO_AREA = 1L;

    /**
     * Together with the 12 node types and 7 areas below, these 7 nodes give at most 588 keys per
     * map.
     */
    private static final List<Long> ASSESS_NODES = Arrays.asList(PassNodeConstants.SET_INDICATOR,
            PassNodeConstants.EVALUATE_PERF, PassNodeConstants.SUMMARY_PERFORMANCE,
            PassNodeConstants.CARLIBRATE_PERFORMANCE, PassNodeConstants.INTERVIEW_PERFORMANCE,
            PassNodeConstants.CONFIRM_PERFRESULT, PassNodeConstants.EVALUATION_COMPLETED);

    private static final List<Long> NODE_TYPES = Arrays.asList(0L, NodeTypeConstants.INDICATOR_FORMULATE,
            NodeTypeConstants.INDICATOR_AUDIT, NodeTypeConstants.INDICATOR_CONFIRM, NodeTypeConstants.EVALUATE_SCORE,
            NodeTypeConstants.EVALUATE_AUDIT, NodeTypeConstants.BATCH_EVALUSUMSCORE,
            NodeTypeConstants.BATCH_ADJUSTSUMSCORE, NodeTypeConstants.INTERVIEW_WRITE,
            NodeTypeConstants.INTERVIEW_AUDIT, NodeTypeConstants.CALIBRATION_CALIBRATE,
            NodeTypeConstants.CALIBRATION_AUDIT);

    private static final List<Long> AREAS = Arrays.asList(EMP_INFO_AREA, AssessRuleConstants.NORM_INDCTR_AREA_PK,
            AssessRuleConstants.PLUS_MINUS_AREA_PK, AssessRuleConstants.ATTACH_AREA_PK,
            AssessRuleConstants.SUM_AREA_PK, AssessRuleConstants.CUSTOM_AREA_PK, SUMMARY_INFO_AREA);

    /** 指标类区域（含自定义区） */
    private static final Set<Long> INDICATOR_AREAS = new HashSet<>(Arrays.asList(
            AssessRuleConstants.NORM_INDCTR_AREA_PK, AssessRuleConstants.PLUS_MINUS_AREA_PK,
            AssessRuleConstants.ATTACH_AREA_PK, AssessRuleConstants.CUSTOM_AREA_PK));

    /**
     * Capacity 1024 exceeds the at most 588 keys filled by the static block.
     */
    private static final Map<String, String> AREA_DISPLAY_MAP = new HashMap<>(1024);

    private static final Map<String, String> AREA_UPDATE_MAP = new HashMap<>(1024);

    static {
        for (Long assessNode : ASSESS_NODES) {
            for (Long nodeType : NODE_TYPES) {
                for (Long area : AREAS) {
                    // The field part is always 0 here, so a key with a specific field is served
                    // only through the fallback.
                    String key = assessNode + "_" + nodeType + "_" + area + "_0";
                    AREA_DISPLAY_MAP.put(key, displaySetting(assessNode, nodeType, area));
                    AREA_UPDATE_MAP.put(key, updateSetting(assessNode, nodeType, area));
                }
            }
        }
    }

    private PermissionAreaMap() {
    }

    /**
     * 目标制定阶段不显示汇总区；其余区域、阶段均默认显示（可关闭）
     */
    private static String displaySetting(Long assessNode, Long nodeType, Long area) {
        // An indicator stage is either the set-indicator node or any indicator node type, so a
        // matching node type hides the summary area under any node.
        boolean isIndicatorStage = PassNodeConstants.SET_INDICATOR.equals(assessNode)
                || NodeTypeConstants.INDICATOR_FORMULATE.equals(nodeType)
                || NodeTypeConstants.INDICATOR_AUDIT.equals(nodeType)
                || NodeTypeConstants.INDICATOR_CONFIRM.equals(nodeType);
        if (isIndicatorStage && AssessRuleConstants.SUM_AREA_PK.equals(area)) {
            return FieldDisplayEnum.CLOSE_CAN_OPEN.getValue();
        }
        return FieldDisplayEnum.OPEN_CAN_CLOSE.getValue();
    }

    /**
     * 员工信息区、汇总信息区不可修改；制定、审核节点可修改指标类区域；评估节点可修改指标类区域和汇总区；
     * 批量评估、调整汇总分节点只可修改汇总区；确认、面谈、校准及其它阶段只读
     */
    private static String updateSetting(Long assessNode, Long nodeType, Long area) {
        // area is unboxed, so the comparison is by value.
        if (EMP_INFO_AREA == area || SUMMARY_INFO_AREA == area) {
            return FieldUpdateEnum.NONE.getValue();
        }
        boolean canModify;
        // Node type 0 holds per-node defaults: the set-indicator node edits indicator areas, the
        // evaluation node edits indicator and summary areas, and every other node is read-only.
        if (nodeType == 0L) {
            canModify = PassNodeConstants.SET_INDICATOR.equals(assessNode) && INDICATOR_AREAS.contains(area)
                    || PassNodeConstants.EVALUATE_PERF.equals(assessNode)
                    && (INDICATOR_AREAS.contains(area) || AssessRuleConstants.SUM_AREA_PK.equals(area));
        } else if (NodeTypeConstants.INDICATOR_FORMULATE.equals(nodeType)
                || NodeTypeConstants.INDICATOR_AUDIT.equals(nodeType)) {
            canModify = INDICATOR_AREAS.contains(area);
        } else if (NodeTypeConstants.EVALUATE_SCORE.equals(nodeType)
                || NodeTypeConstants.EVALUATE_AUDIT.equals(nodeType)) {
            canModify = INDICATOR_AREAS.contains(area) || AssessRuleConstants.SUM_AREA_PK.equals(area);
        } else if (NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(nodeType)
                || NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeType)) {
            canModify = AssessRuleConstants.SUM_AREA_PK.equals(area);
        } else {
            canModify = false;
        }
        // The update value is either OPEN_CAN_CLOSE or CLOSE_CAN_OPEN.
        return canModify ? FieldUpdateEnum.OPEN_CAN_CLOSE.getValue() : FieldUpdateEnum.CLOSE_CAN_OPEN.getValue();
    }

    /**
     * 区域显示设置（FieldDisplayEnum 的值）
     */
    public static String getAreaDisplayMapValue(String key) {
        // An unmatched key defaults to shown.
        return lookUp(AREA_DISPLAY_MAP, key, FieldDisplayEnum.OPEN_CAN_CLOSE.getValue());
    }

    /**
     * 区域修改设置（FieldUpdateEnum 的值）
     */
    public static String getAreaUpdateMapValue(String key) {
        // An unmatched key defaults to not editable, the opposite of the display default.
        return lookUp(AREA_UPDATE_MAP, key, FieldUpdateEnum.CLOSE_CAN_OPEN.getValue());
    }

    /**
     * 区域是否显示：显示设置为"开启（可关闭）"时显示
     */
    public static Boolean getAreaDisplay(String key) {
        return FieldDisplayEnum.OPEN_CAN_CLOSE.getValue().equals(getAreaDisplayMapValue(key));
    }

    /**
     * 区域是否可修改：修改设置为"开启（可关闭）"时可修改
     */
    public static Boolean getAreaUpdate(String key) {
        return FieldUpdateEnum.OPEN_CAN_CLOSE.getValue().equals(getAreaUpdateMapValue(key));
    }

    /**
     * 先按完整组合键取；未预置时依次退回不区分节点类型、不区分字段的组合键
     */
    private static String lookUp(Map<String, String> map, String key, String defaultValue) {
        String[] parts = key.split("_");
        // A key that does not split into exactly four parts gets the default.
        if (parts.length != 4) {
            return defaultValue;
        }
        // Example: key 5_7_3_9 tries itself, then 5_7_3_0, then 5_0_3_0; the last fallback matters
        // only for node types that are not preloaded.
        String[] candidates = {key, parts[0] + "_" + parts[1] + "_" + parts[2] + "_0",
            parts[0] + "_0_" + parts[2] + "_0"};
        for (String candidate : candidates) {
            String value = map.get(candidate);
            if (value != null) {
                return value;
            }
        }
        return defaultValue;
    }
}
