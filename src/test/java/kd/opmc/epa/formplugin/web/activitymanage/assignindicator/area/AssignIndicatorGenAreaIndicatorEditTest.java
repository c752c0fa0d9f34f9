/*
 * Covers the dialog that adds a performance indicator to normal area 9101. add() opens task 7301's
 * form, finds the area child and invokes addindicator, so each test must seed first. One test
 * checks the dialog texts, the refusal to save without an indicator type, and the task, node,
 * sequence, weight and area context that a save stores. The other turns on custom adjust limits
 * and checks each limit against the score system's base maximum as it is entered.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import static kd.opmc.epa.formplugin.web.activitymanage.indicator.IndicatorWorld.change;
import static kd.opmc.epa.formplugin.web.activitymanage.indicator.IndicatorWorld.child;
import static kd.opmc.epa.formplugin.web.activitymanage.indicator.IndicatorWorld.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.IndicatorWorld;

/** A new indicator of the normal area 9101 (weights 60 + 40, area weight 60). */
class AssignIndicatorGenAreaIndicatorEditTest {

    /**
     * Callers must run IndicatorWorld.seed() and any change() first; the form is opened anew on
     * each call.
     */
    private static FormView add() {
        FormView area = child(IndicatorWorld.openTask(7301L, 9001L), "epa_genareains_assign");
        area.invokeOperation("addindicator");
        return child(area, "epa_genareaind_assign");
    }

    @Test
    void theIndicatorTypeIsRequiredThenTheSavedIndicatorCarriesTaskNodeAndScoreContext() {
        IndicatorWorld.seed();
        FormView dialog = add();
        assertTrue(has(dialog, "epa_genareaind_assign: titlelabel.setText(添加业绩指标指标)"));
        // 100/60 is the area's accumulated weight 60 + 40 = 100 over the area weight 60, without
        // the indicator being added.
        assertTrue(has(dialog, "epa_genareaind_assign: completelable.setText(“100/60”显示区域累计权重/区域总权重，不含当前新增或编辑的指标。)"));
        // The name has spaces around it; the saved name below is trimmed.
        dialog.getModel().setValue("indctrname", " 客户满意度 ");
        dialog.getModel().setValue("weight", new BigDecimal(10));
        // Without an indicator type the save only shows an error, and the same dialog is used
        // again.
        dialog.invokeOperation("save");
        assertTrue(has(dialog, "epa_genareaind_assign: showErrorNotification 请填写“指标分类”。"));

        dialog.getModel().setValue("indctrtype", Store.row("pbs_indicatortype", 61L));
        OperateOption option = OperateOption.create();
        dialog.invokeOperation("save", option);
        DynamicObject saved = Store.row("epa_genareaind_assign", dialog.getModel().getDataEntity().getPkValue());
        // The saved row holds the trimmed name, task 7301, node index 1 and entry sequence 3.
        assertEquals("客户满意度/7301/1/3", saved.getString("indctrname") + "/" + saved.getLong("flowrutask") + "/"
            + saved.getInt("addnodeindex") + "/" + saved.getInt("entryseq"));
        // compareTo is used because BigDecimal.equals also compares scale.
        assertEquals(0, saved.getBigDecimal("realweight").compareTo(new BigDecimal(10)));
        // isAddNew is true because the dialog came from addindicator.
        assertEquals("9101/60.0/true", option.getVariableValue("genAreaInd_pId") + "/" + option.getVariableValue("genAreaInd_areaWeight")
            + "/" + option.getVariableValue("genAreaInd_isAddNew"));
        assertTrue(has(dialog, "epa_genareaind_assign: returnDataToParent " + saved.getPkValue()));
    }

    @Test
    void customAdjustLimitsMustStayInsideTheScoreSystem() {
        IndicatorWorld.seed();
        // Reverse points with adjust type 2 on config 321 enable the custom adjust limits; the
        // next test's seed undoes this.
        change("epa_normalconf", 321L, c -> {
            c.set("reversepoints", true);
            c.set("adjusttype", "2");
        });
        FormView dialog = add();
        // Entering only the upper limit raises the error for the missing lower limit.
        dialog.getModel().setValue("maxevalscore", new BigDecimal(120));
        assertTrue(has(dialog, "epa_genareaind_assign: showErrorNotification 请填写“调整分下限”。"));
        // -150 is below the negated base maximum, so it is refused; -50 passes, then 110 is over
        // the base maximum.
        dialog.getModel().setValue("minevalscore", new BigDecimal(-150));
        assertTrue(has(dialog, "epa_genareaind_assign: showErrorNotification “调整分下限”分值应大于或等于评分分制“基准最高分”的相反数。"));
        dialog.getModel().setValue("minevalscore", new BigDecimal(-50));
        dialog.getModel().setValue("maxevalscore", new BigDecimal(110));
        assertTrue(has(dialog, "epa_genareaind_assign: showErrorNotification “调整分上限”应小于或等于评分分制“基准最高分”。"));
    }
}
