/*
 * Tests starting confirmation from the list of evaluated objects. Starting 401 to 403 sets 401 to
 * status "20", sets 402's cfsop to 85 and puts 403 in status "30". It creates two to-dos and
 * passes 403's disabled-employee message to the result page. An object whose status already moved
 * on is skipped without any store change.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

class ToBeConfirmedListTest {

    @Test
    void startsConfirmationForTheEvaluatedAndReportsTheDisabledEmployee() {
        ConfirmSeed.reset(ConfirmSeed.BASE);
        ListView list = ConfirmSeed.list(new ToBeConfirmedList());
        assertTrue(list.getRecords().stream().anyMatch(r -> r.startsWith("epa_actevalobj: row 401:")));

        list.select(401L, 402L, 403L);
        list.invokeOperation("confirm_startup");

        assertEquals("20", ConfirmSeed.row("epa_actevalobj", 401L).getString("nodestatus"));
        // compareTo ignores scale, so 85, 85.0 and 85.00 all pass.
        assertEquals(0, new BigDecimal("85").compareTo(ConfirmSeed.row("epa_actevalobj", 402L).getBigDecimal("cfsop")));
        assertEquals("30", ConfirmSeed.row("epa_actevalobj", 403L).getString("nodestatus"));
        // Two to-dos for three selected objects.
        assertEquals(2, Store.load("pss_todomsg", new QFilter[0], "id").size());
        // The resultDate parameter of the result page the operation opened, the same one
        // ConfirmTplFromPlugin reads.
        JSONObject data = ((JSONObject) list.lastOpenChild().getFormShowParameter().getCustomParam("resultDate")).getJSONObject("data");
        // Here the keys are Long ids, while the JSON in the result page test has string keys.
        assertEquals("员工已在平台禁用。", ((Map<?, ?>) data.get("failMessageMap")).get(403L));
    }

    @Test
    void anObjectThatLeftTheEvaluatedStateIsNotStarted() {
        ConfirmSeed.reset(ConfirmSeed.BASE);
        ListView list = ConfirmSeed.list(new ToBeConfirmedList());
        DynamicObject evalObj = ConfirmSeed.row("epa_actevalobj", 402L);
        // Moves 402 out of the evaluated state directly, then clears the change log so only the
        // operation's writes are seen.
        evalObj.set("nodestatus", "20");
        Store.save(evalObj);
        Store.clearChanges();
        list.select(402L);
        list.invokeOperation("confirm_startup");

        assertEquals("20", ConfirmSeed.row("epa_actevalobj", 402L).getString("nodestatus"));
        // The operation wrote nothing to the store.
        assertEquals(List.of(), Store.changes());
    }
}
