/*
 * Tests adding a key action to attach area 9103 of object 9001 in task 7301. A name the area
 * already holds is refused with an error. A new name is appended to the area's entries with node
 * index 1, and the save puts the object and task ids into the operation option.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import static kd.opmc.epa.formplugin.web.activitymanage.indicator.IndicatorWorld.child;
import static kd.opmc.epa.formplugin.web.activitymanage.indicator.IndicatorWorld.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.IndicatorWorld;

/** A new key action of the attach area 9103, which already holds 市场拓展. */
class AssignIndicatorAttachAreaIndicatorEditTest {

    @Test
    void aRepeatedNameIsRefusedAndANewOneJoinsTheArea() {
        IndicatorWorld.seed();
        FormView area = child(IndicatorWorld.openTask(7301L, 9001L), "epa_attachareains_assign");
        area.invokeOperation("addindicator");
        FormView dialog = child(area, "epa_attachareaind_assign");
        assertTrue(has(dialog, "epa_attachareaind_assign: setFormTitle 添加关键举措指标"));
        // This name already exists in area 9103, so the save is refused.
        dialog.getModel().setValue("keyactname", "市场拓展");
        dialog.invokeOperation("save");
        assertTrue(has(dialog, "epa_attachareaind_assign: showErrorNotification 区域已有相同的关键举措名称“市场拓展”，不支持添加/编辑。"));

        dialog.getModel().setValue("keyactname", "渠道建设");
        OperateOption option = OperateOption.create();
        // The option passed in collects the object and task ids of the save.
        dialog.invokeOperation("save", option);
        assertEquals("9001/7301", option.getVariableValue("attachAreaInd_saveObjId") + "/" + option.getVariableValue("attachAreaInd_saveTaskId"));
        // The new action is appended after the existing one, at entry index 1.
        DynamicObjectCollection actions = Store.row("epa_attachareains_assign", 9103L).getDynamicObjectCollection("entryentity");
        assertEquals("渠道建设", actions.get(1).getString("keyactname"));
        // The appended action gets node index 1.
        assertEquals(1, actions.get(1).getInt("addnodeindex"));
    }
}
