/*
 * Opens workflow scheme 1001 in EDIT as user 5 with PerfWorkFlowEdit and drives its activity
 * checkboxes, flow cards, card menu, save and copy. Selecting a content tab rebuilds
 * evalentryentity as cards from the flowentry rows whose passnode belongs to that tab. The card
 * menu's default action asks first and changes isdefaultflow only on Yes. Saving is cancelled when
 * a sub-flow is unpublished or when both key activities are unchecked. A copied scheme gets copies
 * of its sub-flows' definitions.
 */
package kd.opmc.epa.formplugin.web.perfworkflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/**
 * The workflow scheme form: its cards mirror the activity rows; a tab shows the flows of its type as cards, whose menu
 * sets the default flow; saving needs a key activity and published sub-flows.
 */
class PerfWorkFlowEditTest {

    /**
     * The store holds four activity nodes and one parameter row, EPA_ISOPENPERFSUM set to "1". It
     * also holds user 5's grant on the scheme entity and three flows: 5001 and 5005 (type 2,
     * published) and 5003 (type 1, publishstatus 10). Scheme 1001 lists them in flowentry order
     * 5001 (default), 5005 and 5003, with passnode 4, 4 and 1. Its entryentity hides node 8, and
     * evalentryentity starts with one empty card. standin_combo gives display names for three
     * combo fields.
     */
    private static final String SCHEME = """
        {"pbs_assessnode": [{"id": 1, "number": "1001_S", "name": "目标制定"}, {"id": 4, "number": "1004_S", "name": "绩效评估"},
           {"id": 5, "number": "1005_S", "name": "结果汇总"}, {"id": 8, "number": "1008_S", "name": "结果确认"}],
         "pbs_perfparamconfig": [{"id": 1, "number": "EPA_ISOPENPERFSUM", "value": "1"}],
         "perm_grant": [{"id": 1, "user": 5, "entity": "epa_perfworkflow", "permitem": "4715a0df000000ac"}],
         "pbs_workflow": [{"id": 5001, "name": "评估A", "workflowtype": "2", "publishstatus": "20", "enable": "1"},
           {"id": 5003, "name": "制定B", "workflowtype": "1", "publishstatus": "10", "enable": "1"},
           {"id": 5005, "name": "评估D", "workflowtype": "2", "publishstatus": "20", "enable": "1"}],
         "epa_perfworkflow": [{"id": 1001, "epaworkflowtype": "10", "status": "A", "checkbox1": true, "checkbox2": true,
           "checkbox3": true, "checkbox4": true, "checkbox5": true, "checkbox6": false, "targetcustomname": "", "targetsetmode": "",
           "perfcustomname": "", "resultcustomname": "", "evalcustomname": "", "evalsetmode": "", "sumcustomname": "",
           "interviewcustomname": "", "interviewsetmode": "", "mplevelset": "10", "mpnumaccuracy": "2", "mpscaletype": "1",
           "scoresystem": {"id": 1, "_entity": "hbss_scoresystem"}, "sumperflevel": {"id": 1, "_entity": "hbss_perflevel"},
           "entryentity": [{"node": {"id": 1, "_entity": "pbs_assessnode"}, "isshow": true}, {"node": {"id": 4, "_entity": "pbs_assessnode"}, "isshow": true},
             {"node": {"id": 5, "_entity": "pbs_assessnode"}, "isshow": true}, {"node": {"id": 8, "_entity": "pbs_assessnode"}, "isshow": false}],
           "flowentry": [{"flowid": 5001, "passnode": 4, "isdefaultflow": true, "isenable": true},
             {"flowid": 5005, "passnode": 4, "isdefaultflow": false, "isenable": true},
             {"flowid": 5003, "passnode": 1, "isdefaultflow": false, "isenable": true}],
           "evalentryentity": [{"flowname": "", "processinfo": "", "nodes": "", "ismatrix": false, "ispublish": false, "isdefault": false,
             "isavailable": false, "isedit": false}]}],
         "standin_combo": [{"entity": "epa_perfworkflow", "field": "mplevelset", "value": "10", "name": "同源"},
           {"entity": "epa_perfworkflow", "field": "mpnumaccuracy", "value": "2", "name": "2"},
           {"entity": "epa_perfworkflow", "field": "mpscaletype", "value": "1", "name": "1"}]}
        """;

    private FormView view;

    @BeforeEach
    void open() {
        Store.reset();
        Store.seed(SCHEME);
        RequestContext.set(5L, 0L);
        // Declares the six checkboxes inside flexpanelap_config so the plugin can go through them;
        // node 8's checkbox5 gets its caption from the node name.
        FormView.defineItems("flexpanelap_config", "checkbox1", "checkbox2", "checkbox3", "checkbox4", "checkbox5", "checkbox6");
        // Both card entries must be declared as CardEntry for the card events to reach them.
        FormView.defineControl("evalentryentity", CardEntry.class);
        FormView.defineControl("resultconfirmentry", CardEntry.class);
        BillShowParameter p = new BillShowParameter();
        p.setFormId("epa_perfworkflow");
        p.setPkId(1001L);
        p.setStatus(OperationStatus.EDIT);
        view = FormView.create(p, null, new PerfWorkFlowEdit());
        view.open();
        // The evaluation tab shows flowentry rows with passnode 4, namely 5001 and 5005, as cards.
        view.fireTabSelected("activitycontenttabap", "evaltab");
    }

    private List<String> cards() {
        // A "*" marks the card whose isdefault is set, for example "评估A*".
        return view.getModel().getEntryEntity("evalentryentity").stream()
            .map(c -> c.getString("flowname") + (c.getBoolean("isdefault") ? "*" : "")).collect(Collectors.toList());
    }

    @Test
    void theEvaluationTabShowsItsFlowsAndTheMenuMakesAnotherTheDefault() {
        // 5001 is the default in flowentry, so its card carries the star; 5003 (passnode 1)
        // belongs to another tab.
        assertEquals(List.of("评估A*", "评估D"), cards());
        // Node 8 has isshow false, so checkbox5 takes node 8's name as its caption, is set false,
        // and resulttab is hidden.
        assertTrue(view.getRecords().containsAll(List.of("epa_perfworkflow: checkbox5.setCaption(结果确认)",
            "epa_perfworkflow: setValue checkbox5 = false", "epa_perfworkflow: setVisible false resulttab")));

        view.fireRowClick("evalentryentity", 1);
        // rk selects the card the action applies to; "default" asks for confirmation before
        // changing anything.
        view.fireCustomEvent("moreopap", "click", "{\"eventArgs\": \"default\", \"rk\": 1}");
        // Yes makes card 1 (评估D, flow 5005) the default and reorders the cards so that the default
        // comes first.
        view.answer(MessageBoxResult.Yes);

        assertEquals(List.of("评估D*", "评估A"), cards());
        // The change is written back to flowentry, in its order 5001, 5005 and 5003, so only 5005
        // is now the default.
        assertEquals(List.of(false, true, false), view.getModel().getEntryEntity("flowentry").stream()
            .map(f -> f.getBoolean("isdefaultflow")).collect(Collectors.toList()));
        assertTrue(view.getRecords().contains("epa_perfworkflow: showSuccessNotification 设置默认流程成功。"));
    }

    @Test
    void answeringNoLeavesTheDefaultFlowAsItWas() {
        // No row is clicked here; the menu event still targets card 1 through rk.
        view.fireCustomEvent("moreopap", "click", "{\"eventArgs\": \"default\", \"rk\": 1}");
        view.answer(MessageBoxResult.No);

        // Answering No leaves 5001 as the only default.
        assertEquals(List.of(true, false, false), view.getModel().getEntryEntity("flowentry").stream()
            .map(f -> f.getBoolean("isdefaultflow")).collect(Collectors.toList()));
    }

    @Test
    void closingAfterTheFlowsChangedAsksFirst() {
        view.fireRowClick("evalentryentity", 1);
        view.fireCustomEvent("moreopap", "click", "{\"eventArgs\": \"default\", \"rk\": 1}");
        view.answer(MessageBoxResult.Yes);
        // The default change marks the data as changed, so the first close is cancelled and a
        // question is shown.
        view.closeByUser();
        assertTrue(view.getRecords().contains("epa_perfworkflow: close cancelled"));

        // Answering Yes to the close question closes the form without saving.
        view.answer(MessageBoxResult.Yes);
        assertTrue(view.isClosed());
    }

    @Test
    void aNewSchemeGetsARowPerNodeAndAnInterviewSchemeOnlyTheInterviewNode() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("epa_perfworkflow");
        // No pk and no status, so the scheme starts as a new record.
        FormView fresh = FormView.create(p, null, new PerfWorkFlowEdit());
        fresh.open();
        // A new scheme gets one shown row per stored node: 1, 4, 5 and 8.
        assertEquals(List.of("1 true", "4 true", "5 true", "8 true"), rows(fresh));

        // Node 7 is added before the type change so that the rebuild finds it.
        Store.seed("{\"pbs_assessnode\": [{\"id\": 7, \"number\": \"1007_S\", \"name\": \"绩效面谈\"}]}");
        fresh.getModel().setValue("epaworkflowtype", "20");
        // Type "20" rebuilds the rows from all five nodes and shows only node 7; the panel
        // flexpanelap1 is hidden.
        assertEquals(List.of("1 false", "4 false", "5 false", "7 true", "8 false"), rows(fresh));
        assertTrue(fresh.getRecords().contains("epa_perfworkflow: setVisible false flexpanelap1"));
    }

    private static List<String> rows(FormView form) {
        return form.getModel().getEntryEntity("entryentity").stream()
            .map(r -> r.getLong("node.id") + " " + r.getBoolean("isshow")).collect(Collectors.toList());
    }

    @Test
    void savingNeedsPublishedSubFlowsAndAKeyActivity() {
        // The first save is cancelled because sub-flow 5003 (制定B) in flowentry is unpublished.
        view.fireMainItemClick("bar_save");
        view.getModel().setValue("checkbox2", false);
        // With checkbox2 and checkbox3 off, neither key activity 绩效评估 nor 结果汇总 is left, so the
        // second save is cancelled with a tip.
        view.getModel().setValue("checkbox3", false);
        view.fireMainItemClick("bar_save");

        assertTrue(view.getRecords().containsAll(List.of("epa_perfworkflow: showErrorNotification 子流程“制定B”未发布，请先发布。",
            "epa_perfworkflow: showTipNotification 绩效流程中缺少关键活动：“绩效评估”、“结果汇总”，2个业务活动至少保留一个。")));
        // Exactly two cancel records, one for each save attempt.
        assertEquals(2, view.getRecords().stream().filter(r -> r.equals("epa_perfworkflow: tbmain.itemClick cancelled(bar_save)")).count());
    }

    @Test
    void theCardMenuRefusesWhatTheFlowsStateForbids() {
        // Card 0 on the evaluation tab is 5001, already enabled, so start is refused with a tip.
        view.fireCustomEvent("moreopap", "click", "{\"eventArgs\": \"start\", \"rk\": 0}");
        // 5001 is already the default, so setting it again is refused.
        view.fireCustomEvent("moreopap", "click", "{\"eventArgs\": \"default\", \"rk\": 0}");
        view.fireTabSelected("activitycontenttabap", "targettab");
        // On the target tab card 0 is 5003, whose publishstatus 10 makes ban fail with an error.
        view.fireCustomEvent("moreopap", "click", "{\"eventArgs\": \"ban\", \"rk\": 0}");

        assertTrue(view.getRecords().containsAll(List.of("epa_perfworkflow: showTipNotification 该流程已是启用状态。",
            "epa_perfworkflow: showTipNotification 该流程已是默认流程，不支持重复设置。",
            "epa_perfworkflow: showErrorNotification 待发布数据不支持禁用。")));
    }

    @Test
    void copyingASchemeCopiesEveryDefinitionOfItsSubFlows() {
        // Flow 5001 now lists definitions 61 and 62, and the default flowentry for a new scheme
        // holds only flow 5001.
        Store.seed("""
            {"pbs_flowdefproc": [{"id": 61, "name": "p1"}, {"id": 62, "name": "p2"}],
             "pbs_workflow": [{"id": 5001, "name": "评估A", "workflowtype": "2", "publishstatus": "20", "enable": "1",
               "entryentity": [{"flowdefproc": 61}, {"flowdefproc": 62}]}],
             "standin_default": [{"entity": "epa_perfworkflow", "field": "flowentry", "value": [{"flowid": 5001, "isenable": true}]}]}
            """);
        BillShowParameter p = new BillShowParameter();
        p.setFormId("epa_perfworkflow");
        p.setPkId(1001L);
        // ADDNEW bill status with pk 1001 and iscopy=true opens the form as a copy of scheme 1001.
        p.setBillStatus(BillOperationStatus.ADDNEW);
        p.setCustomParam("iscopy", true);
        FormView copy = FormView.create(p, null, new PerfWorkFlowEdit());
        copy.open();

        // Each of the two definitions is copied once, so two originals and two copies make four
        // rows.
        assertEquals(4, Store.load("pbs_flowdefproc", null, null).size());
        // The copied flowentry points at a new flow, not at 5001.
        assertTrue(copy.getModel().getEntryEntity("flowentry").get(0).getLong("flowid") != 5001L);
    }
}
