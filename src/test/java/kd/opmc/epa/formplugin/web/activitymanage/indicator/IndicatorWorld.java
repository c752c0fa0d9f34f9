/*
 * Builds the shared rows and form setup the indicator tests start from, plus helpers to open forms
 * and inspect them. Seeding must run before any form opens. It resets the Store, loads a table
 * mapping, the world rows and the overrides in that order, registers control types, binds plug-ins
 * to form ids and makes user 5 current. Tests then open the task entry page, reach the forms it
 * opened through child, and read the recorded calls, so all views share the seeded Store.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator;

import java.util.Map;
import java.util.function.Consumer;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/**
 * The indicator formulation world the tests of this package and of assignindicator/area open forms on:
 * activity 100 with assess form 201 (weighted; a normal area 321, a plus/minus area 331, an attach area 341),
 * objects 9001 (张三, areas 9101/9102/9103) and 9002 (李四, no areas), a two-node formulation flow per object:
 * node 1 formulate (tasks 7301 and 7303 of user 5, batch 7300), node 2 audit (tasks 7302 and 7304 of user 6,
 * batch 7310, not yet active). The forms' controls and the plug-ins of the forms they open are bound as the
 * host's metadata would.
 */
public final class IndicatorWorld {

    /**
     * One JSON object keyed by entity name, each value an array of rows. A reference is an object
     * with id and, where given, _entity naming the target, while links such as areaconf, areains,
     * actevalobj and instanceid are plain ids. The permission's contentareas is JSON held in a
     * string, so each inner quote is written as \\" for the text block to yield \" inside the
     * outer JSON string. It is keyed by definition node 8101 and gives per area, and per area
     * field, the display, modify and must-input rights.
     */
    static final String WORLD = """
        {"bos_org":[{"id":11,"name":"销售部"},{"id":12,"name":"市场部"}],
"bos_user":[{"id":5,"name":"王经理","number":"U005"},{"id":6,"name":"赵六","number":"U006"}],
"hrpi_employee":[{"id":501,"name":"张三","number":"E001","empnumber":"E001","headsculpture":"zs.png","user":{"id":5}},{"id":502,"name":"李四","number":"E002","empnumber":"E002","headsculpture":"ls.png"}],
"hbss_scoresystem":[{"id":401,"name":"百分制","maxscore":100.0,"minscore":0.0}],
"epa_areareg":[{"id":2,"number":"epa_normindctrarea","name":"常规指标区"},{"id":3,"number":"epa_plusminusarea","name":"加减分项区"},{"id":4,"number":"epa_attacharea","name":"附件区"}],
"epa_areafield":[{"id":21,"number":"indctrname","name":"指标名称","areareg":{"id":2},"ismustinput":true},{"id":22,"number":"weight","name":"权重","areareg":{"id":2},"ismustinput":true},{"id":24,"number":"indctrtype","name":"指标分类","areareg":{"id":2},"ismustinput":true},{"id":31,"number":"indctrname","name":"指标名称","areareg":{"id":3},"ismustinput":true},{"id":32,"number":"addscoremax","name":"加分上限","areareg":{"id":3}},{"id":41,"number":"keyactname","name":"关键举措名称","areareg":{"id":4},"ismustinput":true},{"id":42,"number":"indctrtype","name":"指标分类","areareg":{"id":4}},{"id":11,"number":"position","name":"岗位","areareg":{"id":1}}],
"epa_normalconf":[{"id":321,"areacustname":{"zh_CN":"业绩指标"},"isalloweval":true,"isforcedcontrol":false,"description":"本年度业绩","weight":60.0,"areascore":0.0,"evalmode":"10","scoresystem":{"id":401},"adjusttype":"1","reversepoints":false,"entryentity":[{"areafield":{"id":21,"_entity":"epa_areafield"},"fieldcustname":"指标名称","seq":1,"showarea":"1"},{"areafield":{"id":22,"_entity":"epa_areafield"},"fieldcustname":"权重","seq":2,"showarea":"1"},{"areafield":{"id":24,"_entity":"epa_areafield"},"fieldcustname":"指标分类","seq":3,"showarea":"1"}]}],
"epa_plusminusconf":[{"id":331,"areacustname":{"zh_CN":"加减分"},"pluslimit":10.0,"minuslimit":-10.0,"evalmode":"10","entryentity":[{"areafield":{"id":31,"_entity":"epa_areafield"},"fieldcustname":"加减分项","seq":1,"showarea":"1"},{"areafield":{"id":32,"_entity":"epa_areafield"},"fieldcustname":"加分上限","seq":2,"showarea":"1"}]}],
"epa_attachconf":[{"id":341,"areacustname":{"zh_CN":"关键举措"},"description":"年度举措","entryentity":[{"areafield":{"id":41,"_entity":"epa_areafield"},"fieldcustname":"举措","seq":1,"showarea":"1"},{"areafield":{"id":42,"_entity":"epa_areafield"},"fieldcustname":"分类","seq":2,"showarea":"1"}]}],
"epa_empinfoconf":[{"id":311,"entryentity":[{"areafield":{"id":11,"_entity":"epa_areafield"},"seq":1,"isshow":true}]}],
"epa_assessform":[{"id":201,"name":"年度评估表","scoresystem":{"id":401,"_entity":"hbss_scoresystem"},"scorecalcway":"1","numaccuracy":"2","areaweightctrl":"10","indweightctrl":"20","consistentwitharea":"1","evalway":"1","evasumlimit":"3","empinfoconf":311,"areaconfentry":[{"areareg":{"id":2,"_entity":"epa_areareg"},"areaconf":321,"seq":1},{"areareg":{"id":3,"_entity":"epa_areareg"},"areaconf":331,"seq":2},{"areareg":{"id":4,"_entity":"epa_areareg"},"areaconf":341,"seq":3}]}],
"epa_dynamicpermission":[{"id":150,"number":"DP-01","name":"制定权限","contentareas":"{\\"8101\\":[{\\"areapageId\\":2,\\"areapageInsId\\":321,\\"areaDisplay\\":true,\\"areaModify\\":true,\\"fieldEntries\\":[{\\"areaFieldId\\":21,\\"fieldDisplay\\":true,\\"fieldModify\\":true,\\"fieldMustInput\\":true},{\\"areaFieldId\\":22,\\"fieldDisplay\\":true,\\"fieldModify\\":true,\\"fieldMustInput\\":false},{\\"areaFieldId\\":24,\\"fieldDisplay\\":true,\\"fieldModify\\":true,\\"fieldMustInput\\":true}]},{\\"areapageId\\":3,\\"areapageInsId\\":331,\\"areaDisplay\\":true,\\"areaModify\\":true,\\"fieldEntries\\":[{\\"areaFieldId\\":31,\\"fieldDisplay\\":true,\\"fieldModify\\":true,\\"fieldMustInput\\":true},{\\"areaFieldId\\":32,\\"fieldDisplay\\":true,\\"fieldModify\\":true,\\"fieldMustInput\\":false}]},{\\"areapageId\\":4,\\"areapageInsId\\":341,\\"areaDisplay\\":true,\\"areaModify\\":true,\\"fieldEntries\\":[{\\"areaFieldId\\":41,\\"fieldDisplay\\":true,\\"fieldModify\\":true,\\"fieldMustInput\\":true},{\\"areaFieldId\\":42,\\"fieldDisplay\\":true,\\"fieldModify\\":true,\\"fieldMustInput\\":false}]}]}"}],
"epa_activity":[{"id":100,"name":"2024年度考核","number":"ACT-01","assessform":{"id":201,"_entity":"epa_assessform"},"dynamicpermission":{"id":150,"_entity":"epa_dynamicpermission"},"perfpolicyentry":[{"locale":{"id":1,"number":"zh_CN"},"policyguide":"请在月底前完成指标制定"}]}],
"epa_actevalobj":[{"id":9001,"activity":{"id":100,"_entity":"epa_activity"},"employee":{"id":501,"_entity":"hrpi_employee"},"nodestatus":"20","assessstaus":"20","formulateflowins":{"id":7001},"areaentry":[{"areareg":{"id":2,"_entity":"epa_areareg"},"areaconf":321,"areains":9101,"seq":1},{"areareg":{"id":3,"_entity":"epa_areareg"},"areaconf":331,"areains":9102,"seq":2},{"areareg":{"id":4,"_entity":"epa_areareg"},"areaconf":341,"areains":9103,"seq":3}],"affiliateadminorg":{"id":11,"_entity":"bos_org"},"perffilev":{"id":601,"_entity":"pmd_perffile"}},{"id":9002,"activity":{"id":100,"_entity":"epa_activity"},"employee":{"id":502,"_entity":"hrpi_employee"},"nodestatus":"20","assessstaus":"20","areaentry":[],"formulateflowins":{"id":7002},"affiliateadminorg":{"id":12,"_entity":"bos_org"},"perffilev":{"id":602,"_entity":"pmd_perffile"}}],
"epa_genareains_assign":[{"id":9101,"actevalobj":9001,"areaconf":321,"areaweight":60.0,"areascore":80.0,"entryentity":[{"id":91011,"indctrname":"销售额","weight":60.0,"indctrscore":0.0,"ispreinstall":false},{"id":91012,"indctrname":"回款率","weight":40.0,"indctrscore":0.0,"ispreinstall":false}],"indreqentity":[{"id":91051,"indicatortype":{"id":61},"score":30.0},{"id":91052,"indicatortype":{"id":62},"score":20.0}]}],
"epa_addsubareains_assign":[{"id":9102,"actevalobj":9001,"areaconf":331,"minareascore":-10.0,"maxareascore":10.0,"entryentity":[{"id":91021,"indctrname":"安全事故","addscoremax":5.0}]}],
"epa_attachareains_assign":[{"id":9103,"actevalobj":9001,"areaconf":341,"entryentity":[{"id":91031,"keyactname":"市场拓展"}]}],
"pbs_flowdefnode":[{"id":8101,"name":"制定","nodetype":{"id":1010},"entryseq":1},{"id":8102,"name":"审核","nodetype":{"id":1020},"entryseq":2}],
"pbs_flowdefrole":[{"id":8201,"defnode":{"id":8101},"reviewercanedit":true},{"id":8202,"defnode":{"id":8102},"reviewercanedit":false}],
"pbs_flowruproc":[{"id":7001,"actevalobj":9001,"activity":{"id":100},"workflowtype":"1","currentnode":{"id":7101,"_entity":"pbs_flowrunode"},"procstatus":"10"},{"id":7002,"actevalobj":9002,"activity":{"id":100},"workflowtype":"1","currentnode":{"id":7111,"_entity":"pbs_flowrunode"},"procstatus":"10"}],
"pbs_flowrunode":[{"id":7101,"flowruproc":{"id":7001,"_entity":"pbs_flowruproc"},"flownodedef":{"id":8101,"_entity":"pbs_flowdefnode"},"name":"制定","index":1,"nodestatus":"20"},{"id":7102,"flowruproc":{"id":7001,"_entity":"pbs_flowruproc"},"flownodedef":{"id":8102,"_entity":"pbs_flowdefnode"},"name":"审核","index":2,"nodestatus":"10"},{"id":7111,"flowruproc":{"id":7002,"_entity":"pbs_flowruproc"},"flownodedef":{"id":8101,"_entity":"pbs_flowdefnode"},"name":"制定","index":1,"nodestatus":"20"},{"id":7112,"flowruproc":{"id":7002,"_entity":"pbs_flowruproc"},"flownodedef":{"id":8102,"_entity":"pbs_flowdefnode"},"name":"审核","index":2,"nodestatus":"10"}],
"pbs_flowrurole":[{"id":7201,"flowrunode":{"id":7101,"_entity":"pbs_flowrunode"},"flowdefrole":{"id":8201,"_entity":"pbs_flowdefrole"},"rolestatus":"20"},{"id":7202,"flowrunode":{"id":7102,"_entity":"pbs_flowrunode"},"flowdefrole":{"id":8202,"_entity":"pbs_flowdefrole"},"rolestatus":"10"},{"id":7211,"flowrunode":{"id":7111,"_entity":"pbs_flowrunode"},"flowdefrole":{"id":8201,"_entity":"pbs_flowdefrole"},"rolestatus":"20"},{"id":7212,"flowrunode":{"id":7112,"_entity":"pbs_flowrunode"},"flowdefrole":{"id":8202,"_entity":"pbs_flowdefrole"},"rolestatus":"10"}],
"pbs_flowrutask":[{"id":7301,"flowruproc":{"id":7001,"_entity":"pbs_flowruproc"},"flowrunode":{"id":7101,"_entity":"pbs_flowrunode"},"flowrurole":{"id":7201,"_entity":"pbs_flowrurole"},"actevalobj":9001,"handler":{"id":5,"_entity":"bos_user"},"taskstatus":"20","batchtask":7300},{"id":7302,"flowruproc":{"id":7001,"_entity":"pbs_flowruproc"},"flowrunode":{"id":7102,"_entity":"pbs_flowrunode"},"flowrurole":{"id":7202,"_entity":"pbs_flowrurole"},"actevalobj":9001,"handler":{"id":6,"_entity":"bos_user"},"taskstatus":"10","batchtask":7310},{"id":7303,"flowruproc":{"id":7002,"_entity":"pbs_flowruproc"},"flowrunode":{"id":7111,"_entity":"pbs_flowrunode"},"flowrurole":{"id":7211,"_entity":"pbs_flowrurole"},"actevalobj":9002,"handler":{"id":5,"_entity":"bos_user"},"taskstatus":"20","batchtask":7300},{"id":7304,"flowruproc":{"id":7002,"_entity":"pbs_flowruproc"},"flowrunode":{"id":7112,"_entity":"pbs_flowrunode"},"flowrurole":{"id":7212,"_entity":"pbs_flowrurole"},"actevalobj":9002,"handler":{"id":6,"_entity":"bos_user"},"taskstatus":"10","batchtask":7310}],
"standin_default":[{"entity":"epa_genareaind_assign","field":"weight","value":0.0},{"entity":"epa_genareaind_assign","field":"indctrscore","value":0.0}],
"pmd_perffile":[{"id":601,"name":"张三档案","position":{"id":21},"job":{"id":31},"empposrel":{"id":41}},{"id":602,"name":"李四档案","position":{"id":22},"job":{"id":31},"empposrel":{"id":42}}],
"epa_genareaind_assign":[{"id":91011,"instanceid":9101,"entryseq":1,"indctrname":"销售额","weight":60.0,"indctrscore":0.0,"actevalobj":9001,"flowrutask":{"id":7301},"realweight":60.0},{"id":91012,"instanceid":9101,"entryseq":2,"indctrname":"回款率","weight":40.0,"indctrscore":0.0,"actevalobj":9001,"flowrutask":{"id":7301},"realweight":40.0}],
"epa_addsubareaind_assign":[{"id":91021,"instanceid":9102,"entryseq":1,"indctrname":"安全事故","addscoremax":5.0,"actevalobj":9001}],
"epa_attachareaind_assign":[{"id":91031,"instanceid":9103,"entryseq":1,"keyactname":"市场拓展","actevalobj":9001}],
"hbss_scoreinterval":[{"id":451,"name":"0到10","maxvalue":10.0,"minvalue":0.0,"scoresystem":{"id":401}},{"id":452,"name":"0到5","maxvalue":5.0,"minvalue":0.0,"scoresystem":{"id":401}}],
"pbs_indicatortype":[{"id":61,"name":"业绩指标"},{"id":62,"name":"能力指标"},{"id":63,"name":"态度指标"}]}""";

    /** Node 1 done: the audit tasks 7302 and 7304 wait for user 6. */
    public static final String AT_AUDIT = """
        {"pbs_flowrutask": [
         {"id": 7301, "flowruproc": {"id": 7001, "_entity": "pbs_flowruproc"}, "flowrunode": {"id": 7101, "_entity": "pbs_flowrunode"}, "flowrurole": {"id": 7201, "_entity": "pbs_flowrurole"}, "actevalobj": 9001, "handler": {"id": 5, "_entity": "bos_user"}, "taskstatus": "40", "batchtask": 7300},
         {"id": 7302, "flowruproc": {"id": 7001, "_entity": "pbs_flowruproc"}, "flowrunode": {"id": 7102, "_entity": "pbs_flowrunode"}, "flowrurole": {"id": 7202, "_entity": "pbs_flowrurole"}, "actevalobj": 9001, "handler": {"id": 6, "_entity": "bos_user"}, "taskstatus": "20", "batchtask": 7310},
         {"id": 7303, "flowruproc": {"id": 7002, "_entity": "pbs_flowruproc"}, "flowrunode": {"id": 7111, "_entity": "pbs_flowrunode"}, "flowrurole": {"id": 7211, "_entity": "pbs_flowrurole"}, "actevalobj": 9002, "handler": {"id": 5, "_entity": "bos_user"}, "taskstatus": "40", "batchtask": 7300},
         {"id": 7304, "flowruproc": {"id": 7002, "_entity": "pbs_flowruproc"}, "flowrunode": {"id": 7112, "_entity": "pbs_flowrunode"}, "flowrurole": {"id": 7212, "_entity": "pbs_flowrurole"}, "actevalobj": 9002, "handler": {"id": 6, "_entity": "bos_user"}, "taskstatus": "20", "batchtask": 7310}],
         "pbs_flowrunode": [
         {"id": 7101, "flowruproc": {"id": 7001, "_entity": "pbs_flowruproc"}, "flownodedef": {"id": 8101, "_entity": "pbs_flowdefnode"}, "index": 1, "nodestatus": "30"},
         {"id": 7102, "flowruproc": {"id": 7001, "_entity": "pbs_flowruproc"}, "flownodedef": {"id": 8102, "_entity": "pbs_flowdefnode"}, "index": 2, "nodestatus": "20"},
         {"id": 7111, "flowruproc": {"id": 7002, "_entity": "pbs_flowruproc"}, "flownodedef": {"id": 8101, "_entity": "pbs_flowdefnode"}, "index": 1, "nodestatus": "30"},
         {"id": 7112, "flowruproc": {"id": 7002, "_entity": "pbs_flowruproc"}, "flownodedef": {"id": 8102, "_entity": "pbs_flowdefnode"}, "index": 2, "nodestatus": "20"}]}""";

    /**
     * Holds only static members and is never instantiated.
     */
    private IndicatorWorld() {
    }

    /** An empty store, the world and then the overrides (rows of the same id replace), user 5. */
    public static void seed(String... overrides) {
        // Clears every row so a test does not see another test's changes; the controls, bindings
        // and user are set again below.
        Store.reset();
        // Maps the epa_indicator_single form onto the epa_actevalobj table, which is why the
        // single form's data entity has the object's pk, such as 9001.
        Store.seed("{\"standin_table\": [{\"entity\": \"epa_indicator_single\", \"table\": \"epa_actevalobj\"}]}");
        // Activity 100 uses assess form 201 and permission 150. Form 201 lists area confs 321, 331
        // and 341 in seq order, with score system 401 (0 to 100) and employee info conf 311.
        // Object 9001's areaentry points at instances 9101, 9102 and 9103, whose entry ids 91011,
        // 91012, 91021 and 91031 also exist as separate indicator rows with the same instanceid.
        // Object 9002 has an empty areaentry.
        Store.seed(WORLD);
        // Overrides are seeded in argument order after the world, so for the same id a later
        // override wins over an earlier one; with no arguments the world stays as it is.
        for (String json : overrides) {
            Store.seed(json);
        }
        // Registers each key with the control class a form would declare for it, so views opened
        // afterwards find a control of that type under the key.
        define(CardEntry.class, "indperiodentry", "employeecartentity");
        define(Image.class, "headsculpture");
        // Among these labels are taskstatus and lockedmsg, whose setText calls the tests read back
        // from the records.
        define(Label.class, "name", "number", "taskstatus", "scoresystemap", "scorecalcwayap", "limitmaxscoreap", "limitminscoreap", "lockedmsg", "completelable");
        define(BasedataEdit.class, "indctrtype", "intervalscore");
        define(TextEdit.class, "indctrname");
        define(DecimalEdit.class, "weight", "indctrscore", "minevalscore", "maxevalscore");
        define(Container.class, "cardentrynumberlap", "havefilterap", "cardentryinfolap", "selectallap", "selectcheckap");
        define(Vector.class, "filtervectorap");
        // Package prefix for the area plug-ins, which are bound by class name as strings.
        String area = "kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.";
        // Binds plug-in class names to form ids, so forms opened by other forms get their plug-ins
        // without the test creating them. This covers the single form, workbench, rollback dialog
        // and the area instance and indicator forms.
        FormView.bindPlugins("epa_indicator_single", IndicatorSingleEdit.class.getName());
        FormView.bindPlugins("epa_indicatorworkbench", IndicatorMsgBatchPlugin.class.getName());
        FormView.bindPlugins("epa_indicatorback_confirm", IndicatorRollBackEdit.class.getName());
        // The instance forms (genareains, addsubareains, attachareains) are the ones the single
        // form embeds; the indicator forms below edit one row of each area.
        FormView.bindPlugins("epa_genareains_assign", area + "AssignIndicatorGenAreaInstanceEdit");
        FormView.bindPlugins("epa_addsubareains_assign", area + "AssignIndicatorAddSubAreaInstanceEdit");
        FormView.bindPlugins("epa_attachareains_assign", area + "AssignIndicatorAttachAreaInstanceEdit");
        FormView.bindPlugins("epa_genareaind_assign", area + "AssignIndicatorGenAreaIndicatorEdit");
        FormView.bindPlugins("epa_addsubareaind_assign", area + "AssignIndicatorAddSubAreaIndicatorEdit");
        FormView.bindPlugins("epa_attachareaind_assign", area + "AssignIndicatorAttachAreaIndicatorEdit");
        // The general area's indicator-requirement rows, such as 91051 and 91052 on instance 9101,
        // are edited through this form.
        FormView.bindPlugins("epa_genareaindreq_assign", area + "AssignIndicatorGenAreaIndReqEdit");
        // User 5 handles the formulation tasks and is the user of employee 501; tests acting as
        // the auditor set user 6 after seeding, since this line resets the user to 5.
        RequestContext.set(5L, 0L);
    }

    /**
     * Registers every given key with the same control class.
     */
    private static void define(Class<? extends Control> type, String... keys) {
        for (String key : keys) {
            FormView.defineControl(key, type);
        }
    }

    /** The task entry page (epa_indicatormsg) opened with these parameters, as a to-do opens it. */
    public static FormView openMsg(Map<String, Object> params) {
        // Each map entry becomes a custom parameter. The page is created without a parent and with
        // only IndicatorMsgPlugin, and it opens at once, so whatever it opens shows up among its
        // children.
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("epa_indicatormsg");
        params.forEach(p::setCustomParam);
        FormView view = FormView.create(p, null, new IndicatorMsgPlugin());
        view.open();
        return view;
    }

    /** The single indicator form of the task's object, as the task entry page embeds it. */
    public static FormView openTask(long taskId, long objId) {
        // Child throws when the entry page opened no single form, so tests expecting a refused
        // open call openMsg instead.
        return child(openMsg(Map.of("taskId", taskId, "pkId", objId)), "epa_indicator_single");
    }

    /** The last open child of that form id. */
    public static FormView child(FormView parent, String formId) {
        // Closed children are skipped, and reduce keeps the last match, so a form opened again
        // after an earlier one was closed is the one returned; if none matches, an
        // IllegalStateException naming the form id is thrown.
        return parent.getChildren().stream().filter(c -> !c.isClosed() && formId.equals(c.getFormShowParameter().getFormId()))
            .reduce((a, b) -> b).orElseThrow(() -> new IllegalStateException("no open " + formId));
    }

    /** A stored row changed by the function, saved again. */
    public static void change(String entity, long id, Consumer<DynamicObject> change) {
        // The consumer edits the fetched row object, and that same object is then passed to
        // Store.save.
        DynamicObject row = Store.row(entity, id);
        change.accept(row);
        Store.save(row);
    }

    /**
     * Needs an exact match against one recorded line; tests needing a prefix or substring match
     * stream the records themselves.
     */
    public static boolean has(FormView view, String line) {
        return view.getRecords().contains(line);
    }
}
