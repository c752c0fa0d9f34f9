package kd.opmc.epa.common.enums.assessrule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.opmc.epa.common.vo.PerfWorkflowBO;

/**
 * The operations of a workflow card's "more" menu. The key travels to the menu and back to the
 * plug-in's customEvent; the name is the menu text.
 */
public enum EvalProcessOperationEnum {
    EDIT("edit", "编辑"),
    VIEW("view", "查看"),
    PUBLISH("publish", "发布"),
    START("start", "启用"),
    BAN("ban", "禁用"),
    DEFAULT("default", "设为默认"),
    COPY("copy", "复制"),
    PERM_CONFIG("permconfig", "权限配置"),
    DELETE("delete", "删除");

    private final String opKey;
    private final String opName;

    EvalProcessOperationEnum(String opKey, String opName) {
        this.opKey = opKey;
        this.opName = opName;
    }

    /**
     * The operation of a menu key, or null for an unknown key.
     */
    public static EvalProcessOperationEnum getOperation(String opKey) {
        return Arrays.stream(values()).filter(e -> Objects.equals(e.opKey, opKey)).findFirst().orElse(null);
    }

    /**
     * The menu of the workflow scheme page: enable, disable, set as default and delete.
     */
    public static List<EvalProcessOperationEnum> getListByOldPerf() {
        return new ArrayList<>(Arrays.asList(START, BAN, DEFAULT, DELETE));
    }

    /**
     * The menu of a workflow card by its state. An unpublished flow can be published; a published
     * one enabled or disabled, made default and given permissions. The default flow cannot be
     * disabled, and a flow that is in use or enabled cannot be deleted.
     */
    public static List<EvalProcessOperationEnum> getListByBo(PerfWorkflowBO bo) {
        List<EvalProcessOperationEnum> operations = new ArrayList<>(10);
        operations.add(EDIT);
        if (!bo.isPublish()) {
            operations.add(PUBLISH);
        } else if (bo.isAvailable()) {
            if (!bo.isDefaultFlag()) {
                operations.add(DEFAULT);
                operations.add(BAN);
            }
        } else {
            operations.add(START);
        }
        operations.add(COPY);
        if (bo.isPublish() && bo.isAvailable()) {
            operations.add(PERM_CONFIG);
        }
        if (!bo.isUsed() && !(bo.isPublish() && bo.isAvailable())) {
            operations.add(DELETE);
        }
        return operations;
    }

    public String getOpKey() {
        return this.opKey;
    }

    public String getOpName() {
        return ResManager.loadKDString(this.opName, "EvalProcessOperationEnum_" + this.name(), "opmc-epa-common");
    }
}
