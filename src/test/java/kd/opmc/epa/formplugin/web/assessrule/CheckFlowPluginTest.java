/*
 * Checks that CheckFlowPlugin turns the JSON array in the checkFlowBos custom parameter into rows
 * of checkflowentryentity, one per finding and in the same order. checkObject and checkInfo are
 * copied into checkobject and checkinfo.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;

/** The check result page lists the findings handed over in "checkFlowBos", one row each. */
class CheckFlowPluginTest {

    @Test
    void eachFindingBecomesARow() {
        // Seeding with no arguments only resets the Store and the request context; this page needs
        // no rows.
        AssessRuleSeeds.seed();
        // The second finding leaves out checkType, checkClassify and checkInfo, yet it must still
        // produce a row.
        JSONArray findings = JSONArray.parseArray("[{\"flowName\": \"评估流程\", \"checkType\": \"节点\", \"checkObject\": \"上级评分\","
            + " \"checkClassify\": \"节点配置\", \"checkInfo\": \"名称过长\"}, {\"flowName\": \"评估流程\", \"checkObject\": \"自评\"}]");
        FormView view = AssessRuleSeeds.open("epa_checkflow", null, OperationStatus.VIEW, null, Map.of("checkFlowBos", findings),
            new CheckFlowPlugin());

        DynamicObjectCollection rows = view.getModel().getEntryEntity("checkflowentryentity");
        assertEquals(2, rows.size());
        assertEquals("上级评分", rows.get(0).getString("checkobject"));
        assertEquals("名称过长", rows.get(0).getString("checkinfo"));
        assertEquals("自评", rows.get(1).getString("checkobject"));
    }
}
