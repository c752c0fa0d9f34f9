/*
 * Tests the completed record page CompleteActEvalRecordEdit for object 501 of activity 201 and
 * hand-entered object 502. seed() resets the store and gives control types to the keys the page
 * writes to, and record() opens the page with a fresh plugin, optionally under a parent. The tests
 * check the header texts and hidden controls, the embedded area result forms, the listed summary
 * records and their rounding, and the process tab. They also check the top result of a yearly flow
 * with only the target node, and that a hand-entered result closes the page.
 */
package kd.opmc.epa.formplugin.web.activitymanage.complete;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.ActSeed;

class CompleteActEvalRecordEditTest {

    /**
     * Object 501 of activity 201 (form 61: a general area with indicators, an empty plus-minus area,
     * summary config 75) with summary records of two processed tasks and one still open; 502 was
     * entered by hand.
     */
    private static final String ROWS = """
        {"hbss_perflevel": [{"id": 81, "entryentity": [{"seq": 1, "levelname": "S"}, {"seq": 2, "levelname": "A"}]}],
         "hbss_scoresystem": [{"id": 91, "name": "百分制"}],
         "epa_areafield": [{"id": 31, "number": "ose", "name": "综合得分"}, {"id": 32, "number": "ole", "name": "综合等级"}],
         "epa_sumconf": [{"id": 75, "areacustname": "综合评估", "isshowinflow": true, "description": "按节点加权",
            "entryentity": [{"areafield": {"id": 31, "_entity": "epa_areafield"}, "fieldcustname": "得分"}, {"areafield": {"id": 32, "_entity": "epa_areafield"}}]}],
         "epa_assessform": [{"id": 61, "numaccuracy": "1", "scaletype": "30", "scorecalcway": "1", "evalway": "1",
            "scoresystem": {"id": 91, "_entity": "hbss_scoresystem"}, "sumperflevel": {"id": 81, "_entity": "hbss_perflevel"}, "sumconf": 75,
            "allowexceedupper": false, "allowexceedlower": true, "limitmaxscore": 120.00, "limitminscore": 60.00,
            "areaconfentry": [{"areareg": {"id": 2, "_entity": "epa_areareg"}, "areaconf": 71}, {"areareg": {"id": 3, "_entity": "epa_areareg"}, "areaconf": 72}]}],
         "epa_areareg": [{"id": 2}, {"id": 3}],
         "epa_executescheme": [{"id": 45, "assessscope": {"id": 41, "_entity": "epa_objectscope"}}], "epa_objectscope": [{"id": 41, "name": "全体员工"}],
         "epa_perfworkflow": [{"id": 52, "entryentity": [{"node": 4, "isshow": "1", "seq": 1}]}],
         "epa_activity": [{"id": 201, "name": "年度考核", "period": "2024年", "assessform": {"id": 61, "_entity": "epa_assessform"},
            "executescheme": {"id": 45, "_entity": "epa_executescheme"}, "perfworkflow": {"id": 52, "_entity": "epa_perfworkflow"}}],
         "pmd_perffile": [{"id": 901, "adminorg": {"id": 21, "_entity": "haos_adminorg"}}], "haos_adminorg": [{"id": 21, "name": "研发部"}],
         "epa_genareains_assign": [{"id": 1701, "entryentity": [{"id": 1801, "indctrname": "营收"}]}], "epa_addsubareains_assign": [{"id": 1702}],
         "bos_user": [{"id": 6, "name": "经理甲"}],
         "pbs_flowrunode": [{"id": 2101, "nodeweight": 60}, {"id": 2102, "nodeweight": 40}],
         "pbs_flowrutask": [{"id": 2301, "taskstatus": "40", "handler": 6, "flowrunode": {"id": 2101, "_entity": "pbs_flowrunode"}},
            {"id": 2302, "taskstatus": "40", "handler": 6, "flowrunode": {"id": 2102, "_entity": "pbs_flowrunode"}},
            {"id": 2303, "taskstatus": "20", "handler": 6, "flowrunode": {"id": 2102, "_entity": "pbs_flowrunode"}}],
         "epa_evalsumareains": [{"id": 2401, "actevalobj": 501, "flowrutask": {"id": 2301, "_entity": "pbs_flowrutask"}, "ose": 92.46, "ole": "1"},
            {"id": 2402, "actevalobj": 501, "flowrutask": {"id": 2302, "_entity": "pbs_flowrutask"}, "ose": 88.04, "ole": "2"},
            {"id": 2403, "actevalobj": 501, "flowrutask": {"id": 2303, "_entity": "pbs_flowrutask"}, "ose": 70, "ole": "2"}],
         "epa_actevalobj": [
           {"id": 501, "activity": {"id": 201, "_entity": "epa_activity"}, "employee": {"id": 301, "_entity": "hrpi_employee"},
            "perffilev": {"id": 901, "_entity": "pmd_perffile"}, "evalfinishtype": "10", "sop": 90.50, "lop": "1", "fsop": 91.00, "flop": "2",
            "floplevel": {"id": 81, "_entity": "hbss_perflevel"}, "evalflowins": 2001,
            "areaentry": [{"areareg": 2, "areaconf": 71, "areains": 1701}, {"areareg": 3, "areaconf": 72, "areains": 1702}]},
           {"id": 502, "activity": {"id": 201, "_entity": "epa_activity"}, "evalfinishtype": "30"}]}
        """;

    @BeforeEach
    void seed() {
        ActSeed.reset(ActSeed.BASE, ROWS);
        // These keys get concrete control classes so the page's setText, image and card-entry
        // calls reach matching controls.
        for (String label : new String[] {"name", "number", "adminorg", "position"}) {
            FormView.defineControl(label, Label.class);
        }
        FormView.defineControl("headsculpture", Image.class);
        FormView.defineControl("sumrecordentry", CardEntry.class);
    }

    private static FormView record(long id, FormView parent) {
        FormView view = ActSeed.form("epa_actevalobj", id, parent, Map.of(), new CompleteActEvalRecordEdit());
        return view;
    }

    @Test
    void fillsThePageFromTheCompletedObject() {
        FormView view = record(501L, null);
        // topsoplabel shows fsop 91.00 as 91, toploplabel shows A for flop 2 and bottomloplabel S
        // for lop 1; oselab takes the custom name, olelab falls back to the field name, and the
        // tips show limitminscore 60.
        for (String line : new String[] {"activitynamelab.setText(年度考核)", "assessscopelab.setText(全体员工)", "adminorg.setText(研发部)",
            "setVisible false position,positionline", "topsoplabel.setText(91)", "toploplabel.setText(A)", "bottomloplabel.setText(S)",
            "olelab.setText(综合等级：)", "oselab.setText(得分：)", "allowexceedlab.addTips(text: 评估表下限分：60)",
            "setFormTitle “员工甲”的考核完成详情页"}) {
            // The expected line doubles as the failure message.
            assertTrue(ActSeed.has(view, "epa_actevalobj: " + line), line);
        }
        // only the general area has indicators; only the processed tasks' records are shown
        assertTrue(view.getRecords().stream().anyMatch(r -> r.startsWith("epa_actevalobj: showForm epa_genarea_evalres InContainer in asstableap0")));
        assertTrue(view.getRecords().stream().noneMatch(r -> r.contains("epa_addsubarea_evalres")));
        // Records of tasks 2301 and 2302 (status 40) remain; the one of task 2303 (status 20) is
        // dropped.
        assertEquals(2, view.getModel().getEntryEntity("sumrecordentry").size());
        // 92.46 is shown as 92.5, one decimal place, matching numaccuracy 1 of form 61.
        assertEquals("92.5", view.getModel().getEntryEntity("sumrecordentry").get(0).getBigDecimal("ose").toPlainString());
        assertTrue(ActSeed.has(view, "epa_actevalobj: setVisible false tabpageap1"));

        // Selecting the process tab opens the node view inside it, with flow instance 2001 and
        // isFromComplete passed.
        view.fireTabSelected("tabap", "tabpageap");
        assertTrue(ActSeed.has(view, "epa_actevalobj: showForm epa_evaluatingprocessnode InContainer in tabpageap {FLOW_RU_ID=2001, isFromComplete=true}"));
    }

    @Test
    void aYearlyFlowWithOnlyTheTargetNodeShowsTheFinalResultAtTheTop() {
        // Flow 52 is replaced so its only shown node is node 1.
        Store.seed("""
            {"epa_perfworkflow": [{"id": 52, "entryentity": [{"node": 1, "isshow": "1", "seq": 1}]}]}""");
        DynamicObject activity = Store.row("epa_activity", 201L);
        activity.set("isgenextmpsop", true);
        activity.set("mpsopcategory", "Y");
        // The activity is saved before record() so the page reads the yearly flags; the top score
        // stays 91 and the year section is hidden.
        Store.save(activity);
        FormView view = record(501L, null);
        assertTrue(ActSeed.has(view, "epa_actevalobj: topsoplabel.setText(91)"));
        assertTrue(ActSeed.has(view, "epa_actevalobj: setVisible false yearflex"));
    }

    @Test
    void aHandEnteredResultHasNoRecordAndClosesThePage() {
        // The parent is needed because the tip appears on the parent view while the record page
        // closes.
        FormView parent = ActSeed.form("epa_activity", 201L, null, Map.of());
        FormView view = record(502L, parent);
        assertTrue(ActSeed.has(view, "epa_activity: showTipNotification 当前评估对象未参与评估流程，没有评估记录。"));
        assertTrue(view.isClosed());
    }
}
