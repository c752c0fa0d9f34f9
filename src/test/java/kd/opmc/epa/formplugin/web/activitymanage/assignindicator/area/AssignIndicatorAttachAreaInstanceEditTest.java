/*
 * Drives the attach area of object 9001, opened from task 7301, through one scenario. It checks
 * the cache values set when the form opens, and that a removal without a selection only shows a
 * tip. It checks that a removal with row 0 selected passes object, task and row index through the
 * operate option. Last, clicking the row's action link must open the action form for editing.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import static kd.opmc.epa.formplugin.web.activitymanage.indicator.IndicatorWorld.child;
import static kd.opmc.epa.formplugin.web.activitymanage.indicator.IndicatorWorld.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.IndicatorWorld;

/** The attach area 9103 (key action 市场拓展) of object 9001. */
class AssignIndicatorAttachAreaInstanceEditTest {

    @Test
    void itCachesItsMustInputFieldsRemovesSelectedRowsOnlyAndOpensAnActionForEditing() {
        IndicatorWorld.seed();
        FormView single = IndicatorWorld.openTask(7301L, 9001L);
        FormView area = child(single, "epa_attachareains_assign");
        // The must-input list sits in the cache of the parent single form, not of the area, as a
        // JSON array naming only keyactname.
        assertEquals("[\"keyactname\"]", single.getPageCache().get("indicatorMustInput_4_341"));
        assertEquals("关键举措", area.getPageCache().get("areaCustomerName"));
        assertTrue(has(area, "epa_attachareains_assign: updateControlMetadata descriptiontips {tips=text: 描述：年度举措}"));

        // No row is selected yet, so the operation stops at the tip.
        area.invokeOperation("removeindicator");
        assertTrue(has(area, "epa_attachareains_assign: showTipNotification 请选择要执行的数据。"));
        ((EntryGrid) area.getControl("entryentity")).selectRows(new int[] {0});
        OperateOption option = OperateOption.create();
        // A fresh option is passed so the variables the plugin writes can be read back;
        // 9001/7301/0 joins parent object, task and selected row index.
        area.invokeOperation("removeindicator", option);
        assertEquals("9001/7301/0", option.getVariableValue("delInd_parentObjId") + "/" + option.getVariableValue("delInd_taskId")
            + "/" + option.getVariableValue("delInd_selectRows"));

        // The link on row 0 must open the action form in EDIT status, filled with that row's name.
        area.fireHyperLink("keyactname", 0);
        FormView action = child(area, "epa_attachareaind_assign");
        assertEquals(OperationStatus.EDIT, action.getFormShowParameter().getStatus());
        assertEquals("市场拓展", action.getModel().getValue("keyactname"));
    }
}
