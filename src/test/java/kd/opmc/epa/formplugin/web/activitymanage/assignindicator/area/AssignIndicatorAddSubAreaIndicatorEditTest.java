/*
 * Tests the dialog that adds a plus/minus indicator to area 9102 of object 9001 in task 7301. With
 * the indicator's limits set to 5 and -5, a score option that does not fit is cleared with an
 * error and one that fits is kept. Saving stores the option, area, task and node index on the new
 * row and puts the area context into the operation option.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import static kd.opmc.epa.formplugin.web.activitymanage.indicator.IndicatorWorld.child;
import static kd.opmc.epa.formplugin.web.activitymanage.indicator.IndicatorWorld.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.IndicatorWorld;

/** A new plus/minus indicator of area 9102; score options 451 (0..10) and 452 (0..5). */
class AssignIndicatorAddSubAreaIndicatorEditTest {

    @Test
    void aScoreOptionOutsideTheIndicatorsRangeIsClearedAndTheSaveCarriesItsContext() {
        IndicatorWorld.seed();
        // Opens task 7301 for object 9001 and takes its plus/minus area child.
        FormView area = child(IndicatorWorld.openTask(7301L, 9001L), "epa_addsubareains_assign");
        area.invokeOperation("addindicator");
        FormView dialog = child(area, "epa_addsubareaind_assign");
        assertTrue(has(dialog, "epa_addsubareaind_assign: titlelabel.setText(添加加减分指标)"));
        dialog.getModel().setValue("indctrname", "重大安全事故");
        dialog.getModel().setValue("addscoremax", new BigDecimal(5));
        // These limits give the indicator a range of -5 to 5.
        dialog.getModel().setValue("subscoremin", new BigDecimal(-5));

        // Option 451 reaches 10, above the maximum of 5, so it is cleared.
        dialog.fireF7("intervalscore", -1);
        dialog.returnFromChild(List.of(451L));
        assertNull(dialog.getModel().getValue("intervalscore"));
        assertTrue(has(dialog, "epa_addsubareaind_assign: showErrorNotification 评分选项方案不符合指标评分范围，请重新选择。"));
        dialog.fireF7("intervalscore", -1);
        // Option 452 (0 to 5) fits and stays.
        dialog.returnFromChild(List.of(452L));

        // The option is passed in so the save can write its variables into it.
        OperateOption option = OperateOption.create();
        dialog.invokeOperation("save", option);
        DynamicObject saved = Store.row("epa_addsubareaind_assign", dialog.getModel().getDataEntity().getPkValue());
        // The saved row holds option 452, area 9102, task 7301 and node index 1.
        assertEquals("452/9102/7301/1", saved.getLong("intervalscore.id") + "/" + saved.getLong("instanceid") + "/"
            + saved.getLong("flowrutask") + "/" + saved.getInt("addnodeindex"));
        // The save puts the area id 9102, 331 and a new-row flag into the option.
        assertEquals("9102/331/true", option.getVariableValue("addSubAreaInd_pId") + "/" + option.getVariableValue("addSubAreaInd_confId")
            + "/" + option.getVariableValue("addSubAreaInd_isAddNew"));
    }
}
