/*
 * Links node ids from PassNodeConstants to checkbox keys and answers which checkboxes cover a node
 * and every node declared before it. The lookup follows declaration order, not the digits in the
 * keys.
 */
package kd.opmc.epa.formplugin.web.activitymanage.activity;

import java.util.Arrays;

import kd.opmc.epa.common.constants.PassNodeConstants;

/**
 * 绩效业务活动（节点）与节点模板复选框的对应关系，按流程顺序排列
 */
public enum NodeToCheckBoxEnum {

    /** 目标制定 */
    TARGET_FORMU_LATE(PassNodeConstants.SET_INDICATOR, "checkbox1"),
    /** 绩效评估 */
    EVAL_PROCESS(PassNodeConstants.EVALUATE_PERF, "checkbox2"),
    /** 绩效汇总 */
    PERF_SUM(PassNodeConstants.SUMMARY_PERFORMANCE, "checkbox3"),
    /** 结果校准 */
    PERF_CALIBRATION(PassNodeConstants.CARLIBRATE_PERFORMANCE, "checkbox4"),
    /** 绩效面谈 */
    PERF_INTERVIEW(PassNodeConstants.INTERVIEW_PERFORMANCE, "checkbox6"),
    /** 结果确认 */
    RESULT_CONFIRM(PassNodeConstants.CONFIRM_PERFRESULT, "checkbox5");

    private final Long nodeId;
    private final String checkBoxKey;

    NodeToCheckBoxEnum(Long nodeId, String checkBoxKey) {
        this.nodeId = nodeId;
        this.checkBoxKey = checkBoxKey;
    }

    public Long getNodeId() {
        return this.nodeId;
    }

    public String getCheckBoxKey() {
        return this.checkBoxKey;
    }

    /**
     * 指定节点及其之前（按流程顺序）各节点的复选框标识；未知节点返回空数组
     */
    public static String[] getLessThanCheckBoxByNodeId(long nodeId) {
        // This is a linear search that unboxes each constant's Long id to compare it with the
        // argument; the first constant with a matching id is taken.
        NodeToCheckBoxEnum node = Arrays.stream(values()).filter(e -> e.nodeId == nodeId).findFirst().orElse(null);
        if (node == null) {
            return new String[0];
        }
        // Example: for the interview node the result is checkbox1, checkbox2, checkbox3, checkbox4
        // and checkbox6, because ordinal order decides. Adding or reordering constants changes
        // every such result.
        return Arrays.stream(values()).filter(e -> e.ordinal() <= node.ordinal())
                .map(NodeToCheckBoxEnum::getCheckBoxKey).toArray(String[]::new);
    }
}
