/*
 * Hides the edit and delete buttons in the tree list's operation column unless the user has modify
 * data permission on the assessment scheme.
 */
package kd.opmc.epa.formplugin.web.utils.permission;

import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.operatecol.OperationColItem;

/**
 * <p>描述:考核执行计划权限工具类</p>
 */
public class ExcuterSchemePermissionUtils {

    /**
     * 需要考核计划"修改"数据权限的执行计划操作
     */
    private static final List<String> MODIFY_OPERATIONS = Arrays.asList("donothing_modify", "donothing_delete");

    private ExcuterSchemePermissionUtils() {
    }

    /**
     * 无考核计划修改数据权限时，隐藏树形列表操作列中的编辑、删除按钮
     */
    public static void setOperatorVisble(EntryGrid entryGrid, Long schemeId) {
        // With permission, no listener is registered. A null schemeId counts as no permission, so
        // the buttons are hidden.
        if (schemeId != null && AssessSchemePermissionUtils.checkModifyDataPermission(schemeId)) {
            return;
        }
        // The listener runs as the grid packs its data. It acts only on cell values that are
        // lists, and only on items whose operationKey is in MODIFY_OPERATIONS; other operations
        // stay visible.
        entryGrid.addPackageDataListener(evt -> {
            if (!(evt.getFormatValue() instanceof List)) {
                return;
            }
            for (Object item : (List<?>) evt.getFormatValue()) {
                if (item instanceof OperationColItem
                        && MODIFY_OPERATIONS.contains(((OperationColItem) item).toMap().get("operationKey"))) {
                    ((OperationColItem) item).setVisible(Boolean.FALSE);
                }
            }
        });
    }
}
