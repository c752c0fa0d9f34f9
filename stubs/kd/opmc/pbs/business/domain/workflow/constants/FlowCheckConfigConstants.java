// Stand-in for the performance base services' texts of workflow check findings.
package kd.opmc.pbs.business.domain.workflow.constants;

import kd.bos.dataentity.resource.ResManager;

/** The kinds and rules a workflow check (CheckFlowBo) reports, as shown to the user. */
public class FlowCheckConfigConstants {
    private static final String PROJECT = "opmc-pbs-business";

    private FlowCheckConfigConstants() {
    }

    public static String getCheckTypeNode() {
        return ResManager.loadKDString("节点", "FlowCheckConfigConstants_0", PROJECT);
    }

    public static String getCheckClassifyNodeConf() {
        return ResManager.loadKDString("节点配置", "FlowCheckConfigConstants_1", PROJECT);
    }

    public static String getCheckClassifyRoleConf() {
        return ResManager.loadKDString("角色配置", "FlowCheckConfigConstants_2", PROJECT);
    }

    public static String getCheckInfoNodeNameMaxLength() {
        return ResManager.loadKDString("“节点名称”最多可输入字符数：60。", "FlowCheckConfigConstants_3", PROJECT);
    }

    public static String getCheckInfoRoleNameMaxLength() {
        return ResManager.loadKDString("“角色名称”最多可输入字符数：60。", "FlowCheckConfigConstants_4", PROJECT);
    }

    public static String checkAdjustScore() {
        return ResManager.loadKDString("“调整分值下限”需小于“调整分值上限”。", "FlowCheckConfigConstants_5", PROJECT);
    }
}
