/*
 * Opens workflow page 51 under activity page 101 with `ActivityPerfWorkFlowEdit`, after seeding
 * `ROWS` and any extra texts. The controls and reference types the plug-ins touch are defined
 * first. `epa_activity_nodetpl` is bound to its plug-in, so the template the workflow page shows
 * gets its behaviour and becomes the page's last child.
 */
package kd.opmc.epa.formplugin.web.activitymanage.activity;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.ActSeed;

/** The performance workflow page of activity 101 and its node template, as the stand-in host opens them. */
final class PerfSeed {

    /**
     * Workflow 51 of activity 101: target formulation and calibration off, evaluation, summary off and
     * result confirmation; evaluation flows 61 (published) and 62 (not); objects 401 joined, 402 in
     * evaluation. User 5 may edit the activity's workflow; dynamic permission 71.
     */
    static final String ROWS = """
        {"perm_grant": [{"id": 1, "user": 5, "entity": "epa_activity", "permitem": "41QGVNN=M9PQ", "app": "24E05ECYZ6K0"}],
         "pbs_perfparamconfig": [{"id": 1, "number": "EPA_ACTIVITYPASSNODECANSET", "value": "1"}, {"id": 2, "number": "EPA_ISOPENPERFSUM", "value": "1"}],
         "pbs_assessnode": [{"id": 1, "number": "1001_S", "name": "目标制定"}, {"id": 4, "number": "1004_S", "name": "绩效评估"},
           {"id": 5, "number": "1005_S", "name": "绩效汇总"}, {"id": 6, "number": "1006_S", "name": "结果校准"}, {"id": 8, "number": "1008_S", "name": "结果确认"}],
         "pbs_workflow": [{"id": 61, "name": "评估流程A", "workflowtype": "2", "publishstatus": "20"},
           {"id": 62, "name": "评估流程B", "workflowtype": "2", "publishstatus": "10"}],
         "epa_dynamicpermission": [{"id": 71, "number": "DP01", "name": "年度考核权限"}],
         "epa_activity_nodetpl": [{"id": 1, "checkbox1": false, "checkbox2": false, "checkbox3": false, "checkbox4": false, "checkbox5": false, "checkbox6": false}],
         "epa_perfworkflow": [{"id": 51, "name": "年度绩效流程", "epaworkflowtype": "10", "status": "A", "ismpsopexchange": false, "ismplevelexchange": false,
           "checkbox1": false, "checkbox2": false, "checkbox3": false, "checkbox4": false, "checkbox5": false, "checkbox6": false,
           "targetcustomname": "", "evalcustomname": "", "sumcustomname": "", "perfcustomname": "", "resultcustomname": "", "interviewcustomname": "",
           "targetsetmode": "", "evalsetmode": "", "interviewsetmode": "",
           "entryentity": [{"node": {"id": 1, "_entity": "pbs_assessnode"}, "isshow": false, "seq": 1, "customname": "目标制定", "settingmode": "10"},
             {"node": {"id": 4, "_entity": "pbs_assessnode"}, "isshow": true, "seq": 2, "customname": "上级评估", "settingmode": "10"},
             {"node": {"id": 5, "_entity": "pbs_assessnode"}, "isshow": false, "seq": 3, "customname": "绩效汇总"},
             {"node": {"id": 6, "_entity": "pbs_assessnode"}, "isshow": false, "seq": 4, "customname": "结果校准"},
             {"node": {"id": 8, "_entity": "pbs_assessnode"}, "isshow": true, "seq": 5, "customname": "结果确认"}],
           "flowentry": [{"flowid": 61, "passnode": 4, "isdefaultflow": true, "isenable": true}, {"flowid": 62, "passnode": 4, "isenable": true}]}],
         "epa_activity": [{"id": 101, "name": "年度考核", "activitystatus": "30", "perfworkflow": {"id": 51, "_entity": "epa_perfworkflow"}}],
         "epa_actevalobj": [{"id": 401, "activity": 101, "assessstaus": "10", "iscurperiod": true},
           {"id": 402, "activity": 101, "assessstaus": "20", "assessnode": 4, "nodestatus": "20", "nodeindex": 1, "iscurperiod": true}]}
        """;

    /**
     * Private, so the class is used only through `page` and `ROWS`.
     */
    private PerfSeed() {
    }

    /** The workflow page under the activity page, with the node template bound to its plug-in. */
    static FormView page(String... json) {
        // Only `ROWS` is seeded, not `BASE`, so activity 101 and objects 401 and 402 here are the
        // versions in `ROWS`.
        ActSeed.reset(ROWS);
        for (String j : json) {
            // Extra texts come after `ROWS`, so they can rewrite its rows, for example object 402.
            Store.seed(j);
        }
        for (int i = 1; i <= 6; i++) {
            // Defines `checkbox1` to `checkbox6` as field controls, the ones the plug-ins enable,
            // hide and set.
            FormView.defineControl("checkbox" + i, FieldEdit.class);
        }
        // Groups the six boxes under the config panel.
        FormView.defineItems("flexpanelap_config", "checkbox1", "checkbox2", "checkbox3", "checkbox4", "checkbox5", "checkbox6");
        FormView.defineControl("evalentryentity", CardEntry.class);
        FormView.defineControl("resultconfirmentry", CardEntry.class);
        FormView.defineControl("cardentryinfolap", Container.class);
        FormView.defineControl("mplevelset", ComboEdit.class);
        // Registers the reference types of `sumperflevel` and `scoresystem`, so those workflow
        // fields resolve when the page loads.
        Store.type("epa_perfworkflow").register("sumperflevel", new DynamicObject(Store.type("hbss_perflevel")));
        Store.type("epa_perfworkflow").register("scoresystem", new DynamicObject(Store.type("hbss_scoresystem")));
        // Bound before the page opens, so the embedded template gets this plug-in when the
        // workflow page shows it.
        FormView.bindPlugins("epa_activity_nodetpl", ActivityNodeTplFormPlugin.class.getName());
        // The activity page is opened first as the parent, which is where a successful save
        // records its refresh.
        FormView activity = ActSeed.form("epa_activity", 101L, null, Map.of());
        // Both ids match `ROWS`: activity 101 and dynamic permission 71.
        return ActSeed.form("epa_perfworkflow", 51L, activity, Map.of("activity.id", 101L, "dynamicpermission.id", 71L),
            new ActivityPerfWorkFlowEdit());
    }
}
