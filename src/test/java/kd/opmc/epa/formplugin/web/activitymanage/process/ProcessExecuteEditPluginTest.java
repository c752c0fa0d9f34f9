/*
 * Exercises the execution-process page of activity 104. Setup seeds ROWS on ActSeed.BASE and
 * declares the labels, tab pages, card entry, F7 field and toolbar the page uses. It then
 * registers an objassessgroup property on epa_activity, binds EvalObjectJoinedList to bos_list and
 * opens the activity with ProcessExecuteEditPlugin. One test walks the node cards, the evaluation
 * tabs, the joined list and the responsible-person F7. The other switches to a user without a
 * grant and expects a panel click to be stopped.
 */
package kd.opmc.epa.formplugin.web.activitymanage.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.ActSeed;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjectJoinedList;

class ProcessExecuteEditPluginTest {

    /**
     * Activity 104 on workflow 53 (target formulation, evaluation, result confirmation): 406 joined,
     * 407 evaluating and 408 evaluated at the evaluation node (position 2), 409 exited; one co-organizer.
     */
    private static final String ROWS = """
        {"bos_user": [{"id": 6, "name": "张三", "enable": true}, {"id": 7, "name": "李四", "enable": true}],
         "hrpi_employee": [{"id": 306, "name": "员工己", "user": {"id": 7, "_entity": "bos_user"}}],
         "perm_grant": [{"id": 1, "user": 5, "entity": "epa_activity", "permitem": "37LTQSOQE94P", "app": "24E05ECYZ6K0"}],
         "pbs_perfparamconfig": [{"id": 1, "number": "EPA_ISENABLECOOP", "value": "1"}],
         "epa_perfworkflow": [{"id": 53, "name": "年度绩效流程", "entryentity": [{"node": 1, "isshow": true, "seq": 1, "customname": "目标制定"},
           {"node": 5, "isshow": false, "seq": 2}, {"node": 4, "isshow": true, "seq": 3, "customname": "上级评估"},
           {"node": 8, "isshow": true, "seq": 4, "customname": "结果确认"}]}],
         "epa_activity": [{"id": 104, "name": "年度考核", "activitystatus": "30", "perfworkflow": {"id": 53, "_entity": "epa_perfworkflow"},
           "respersonf7": [{"fbasedataid": {"id": 306, "_entity": "hrpi_employee"}}], "timeplanentry": [], "activityentry": []}],
         "epa_cooporganizer": [{"id": 901, "activity": 104}],
         "standin_table": [{"id": 1, "entity": "epa_actevalobjjoined", "table": "epa_actevalobj"}],
         "epa_actevalobj": [{"id": 406, "activity": 104, "assessstaus": "10", "nodeindex": 0, "iscurperiod": true},
           {"id": 407, "activity": 104, "assessstaus": "20", "assessnode": 4, "nodestatus": "20", "nodeindex": 2, "iscurperiod": true},
           {"id": 408, "activity": 104, "assessstaus": "20", "assessnode": 4, "nodestatus": "30", "nodeindex": 2, "iscurperiod": true},
           {"id": 409, "activity": 104, "assessstaus": "40", "iscurperiod": true}]}
        """;

    /**
     * The same names serve as the tab pages and as the items of righttabap, so the tab strip and
     * its pages match.
     */
    private static final String TABS = "joinedap planpartap finishap tobeformulatedap formulatingap formulatedap tobeevaluatedap evaluatingap "
        + "evaluatedap tobeconfirmedap confirmingap confirmedap";

    private FormView page;

    @BeforeEach
    void open() {
        // BASE goes in first and this file's ROWS are added to it.
        ActSeed.reset(ActSeed.BASE, ROWS);
        for (String key : ("finishseq finishseqhover finishcount finishcounthover joinflexparticipated participatedhover addcount addcounthover "
            + "coocount coocounthover").split(" ")) {
            FormView.defineControl(key, Label.class);
        }
        for (String key : TABS.split(" ")) {
            FormView.defineControl(key, TabPage.class);
        }
        // The tab strip lists every page in TABS order.
        FormView.defineItems("righttabap", TABS.split(" "));
        FormView.defineControl("activityentry", CardEntry.class);
        FormView.defineControl("respersonf7", MulBasedataEdit.class);
        FormView.defineControl("tbldel", Toolbar.class);
        // Gives epa_activity an objassessgroup property of type epa_assessgroup before the page
        // opens.
        Store.type("epa_activity").register("objassessgroup", new DynamicObject(Store.type("epa_assessgroup")));
        // Lists opened as bos_list get EvalObjectJoinedList, the plugin behind the joined list
        // that the joinedap tab opens.
        FormView.bindPlugins("bos_list", EvalObjectJoinedList.class.getName());
        page = ActSeed.form("epa_activity", 104L, null, Map.of(), new ProcessExecuteEditPlugin());
    }

    @Test
    void showsTheNodeCardsWithTheirCountsAndSetsResponsiblePersons() {
        List<DynamicObject> cards = page.getModel().getEntryEntity("activityentry");
        // Node 5 is hidden in workflow 53, so the cards show nodes 1, 4 and 8 in seq order.
        assertEquals(List.of(1L, 4L, 8L), cards.stream().map(c -> c.getLong("activitynode")).toList());
        assertEquals(List.of(1, 1, 1), cards.stream().map(c -> c.getInt("nodecount")).toList());
        assertTrue(ActSeed.has(page, "epa_activity: activityentry.selectCard(1)"));
        // 406, 407 and 408 count as participants; 409 has exited.
        assertTrue(ActSeed.has(page, "epa_activity: joinflexparticipated.setText(3)"));

        // Row 1 is the second card, node 4.
        page.fireRowClick("activityentry", 1);
        page.fireTabSelected("righttabap", "evaluatingap");
        assertTrue(ActSeed.has(page, "epa_activity: tobeevaluatedap.setText(待评估（0）)"));
        assertTrue(ActSeed.has(page, "epa_activity: evaluatingap.setText(评估中（1）)"));
        // The evaluating list is opened with node index 2 for node 4 and prenode 1, the shown node
        // before it; hidden node 5 is skipped.
        assertTrue(page.getRecords().stream().anyMatch(r -> r.contains("list of epa_evaluating {activity=104, nodeindex=2")
            && r.endsWith("prenode=1}")));

        page.fireClick("addflex");
        // The exit panel counts only 409.
        assertTrue(ActSeed.has(page, "epa_activity: planpartap.setText(已退出（1）)"));
        page.fireTabSelected("righttabap", "joinedap");
        ListView joined = (ListView) page.lastOpenChild();
        // The joined list holds the three participants, without 409.
        assertEquals(List.of(406L, 407L, 408L), joined.allRows().stream().map(r -> r.getPrimaryKeyValue()).toList());
        joined.select(407L, 408L);
        // The F7 is fired with row -1 while 407 and 408 are selected in the joined list; returning
        // employee 306 sets the responsible person on that selection.
        page.fireF7("respersonf7", -1);
        page.returnFromChild(List.of(306L));
        assertTrue(ActSeed.has(page, "epa_activity: showSuccessNotification 设置考核责任人成功"));
        // Employee 306 is linked to user 7, and that user id is what 408's resperson collection
        // holds.
        assertEquals(7L, Store.row("epa_actevalobj", 408L).getDynamicObjectCollection("resperson").get(0).getLong("fbasedataid.id"));
    }

    @Test
    void aUserWithoutTheRightCannotSwitchPanels() {
        // User 6 has no perm_grant row; the only grant is for user 5.
        RequestContext.set(6L, 10L);
        page.fireClick("finishflex");
        // The click is refused with an error naming the missing right, and the click record shows
        // it cancelled.
        assertTrue(ActSeed.has(page, "epa_activity: showErrorNotification 无“epa_activity”的“执行过程管理”权限，请联系管理员。"));
        assertTrue(ActSeed.has(page, "epa_activity: finishflex.click cancelled"));
    }
}
