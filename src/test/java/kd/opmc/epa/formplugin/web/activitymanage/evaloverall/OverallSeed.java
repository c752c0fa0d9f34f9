/*
 * Builds the shared fixture for the overall-evaluation tests. reset clears the Store, seeds the
 * fixed configuration, generates flow rows for three objects up to a chosen current node, signs in
 * USER and declares the control classes the pages address. obj and task compute the same ids the
 * generated rows use, so tests can reach rows without lookups. open, child, has and setStatus open
 * a form with custom params, find its newest open child, match a logged view line exactly and
 * change a task's status between steps.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/**
 * Activity 201 (assess form 61: 0..100 points, two decimals, levels S >= 90 > A >= 75 > B, summary
 * fields 总分 (must input), 总等级, 总评语 (must input)) with three objects, each in a flow of three nodes:
 * 1 self evaluation, 2 overall evaluation, 3 adjustment (-5..5; its adjustment fields set by the dynamic
 * permission). Tasks of the current node wait for user 5 in batch 7000 + node; earlier ones are done.
 */
public final class OverallSeed {

    /**
     * Handler of every task after node 1 and the user reset signs in, so the current node's tasks
     * belong to the signed-in user.
     */
    public static final long USER = 5L;

    /** A second done task (role 200212) of object 2's self-evaluation node 20021, which has no summary. */
    public static final String SECOND_DONE_TASK_OF_NODE_21 = """
        {"pbs_flowrurole": [{"id": 200212, "flowrunode": 20021, "turnoversort": 0}], "pbs_flowrutask": [{"id": 4000020099,
          "flowruproc": 2002, "flowrunode": 20021, "flowrurole": 200212, "actevalobj": 3000000002, "taskstatus": "40"}],
         "epa_gen_areains": [{"flowrutask": 4000020099, "actevalobj": 3000000002}]}
        """;

    /**
     * Only two sort options are seeded, so any further sort choice a page shows is added by its
     * plugin; evalmode 10 gets its caption 打分 here.
     */
    private static final String COMBO = """
        {"standin_combo": [{"entity": "epa_evaloverall_sort", "field": "sortfield", "value": "10", "name": "按工号"},
          {"entity": "epa_evaloverall_sort", "field": "sortfield", "value": "20", "name": "按组织"},
          {"entity": "entryentity", "field": "evalmode", "value": "10", "name": "打分"}]}
        """;

    /**
     * Fixed configuration that the generated rows point into. Activity 201 names assess form 61,
     * execute scheme 45 and dynamic permission 71. Form 61 names score system 91 (0..100), level
     * rule 81, summary config 75 and area config 71 under area registration 2. Rule 81 gives S
     * from 90, A from 75 up to 90 and B below 75, as OverallRulesTest checks. Permission 71 is
     * keyed by node definition 1103 only. epa_evaloverall_detail is mapped to table
     * epa_evalsumareains.
     */
    private static final String BASE = """
        {"hrpi_employee": [{"id": 301, "name": "张三", "empnumber": "E001"}, {"id": 302, "name": "李四", "empnumber": "E002"},
           {"id": 303, "name": "王五", "empnumber": "E003"}],
         "hbjm_job": [{"id": 41, "name": "开发"}, {"id": 42, "name": "销售"}],
         "hbpm_position": [{"id": 31, "name": "工程师", "index": "1"}, {"id": 32, "name": "经理", "index": "2"}],
         "pmd_perffile": [{"id": 901, "position": {"id": 31, "_entity": "hbpm_position"}},
           {"id": 902, "position": {"id": 32, "_entity": "hbpm_position"}}, {"id": 903, "position": {"id": 31, "_entity": "hbpm_position"}}],
         "hbss_scoresystem": [{"id": 91, "name": "百分制", "maxscore": 100.00, "minscore": 0.00}],
         "hbss_perflevel": [{"id": 81, "entryentity": [{"seq": 1, "levelname": "S"}, {"seq": 2, "levelname": "A"}, {"seq": 3, "levelname": "B"}],
           "scoremapentryentity": [{"scoresystem": {"id": 91, "_entity": "hbss_scoresystem"}, "levelscoremap": "10", "scoresubentryentity": [
             {"seq": 1, "minscore": 90.00, "scoreminoperation": "20"},
             {"seq": 2, "minscore": 75.00, "scoreminoperation": "20", "maxscore": 90.00, "scoremaxoperation": "10"},
             {"seq": 3, "maxscore": 75.00, "scoremaxoperation": "10"}]}]}],
         "epa_areafield": [{"id": 31, "number": "ose"}, {"id": 32, "number": "ole"}, {"id": 33, "number": "eval"},
           {"id": 34, "number": "adjustscore"}, {"id": 35, "number": "adjustrank"}, {"id": 36, "number": "adjustdesc"},
           {"id": 41, "number": "indctrname", "category": "10"}, {"id": 42, "number": "weight", "category": "10"},
           {"id": 43, "number": "evalmode", "category": "20"}, {"id": 44, "number": "finishdesc", "category": "30"}],
         "epa_sumconf": [{"id": 75, "entryentity": [
           {"areafield": {"id": 31, "_entity": "epa_areafield"}, "fieldcustname": "总分", "showarea": "1", "ismustinput": true},
           {"areafield": {"id": 32, "_entity": "epa_areafield"}, "fieldcustname": "总等级", "showarea": "1"},
           {"areafield": {"id": 33, "_entity": "epa_areafield"}, "fieldcustname": "总评语", "showarea": "1", "ismustinput": true}]}],
         "epa_normalconf": [{"id": 71, "ispartin": true, "isalloweval": true, "entryentity": [
           {"areafield": {"id": 41, "_entity": "epa_areafield"}, "fieldcustname": "指标"}, {"areafield": {"id": 42, "_entity": "epa_areafield"}, "fieldcustname": "权重"},
           {"areafield": {"id": 43, "_entity": "epa_areafield"}, "fieldcustname": "评估方式"}, {"areafield": {"id": 44, "_entity": "epa_areafield"}}]}],
         "epa_genareains_assign": [{"id": 1701, "entryentity": [{"id": 1801, "indctrname": "营收增长", "weight": 60.00, "evalmode": "10"}]}],
         "epa_areareg": [{"id": 2}],
         "epa_assessform": [{"id": 61, "numaccuracy": 2, "scaletype": "30", "evalway": "1", "evasumlimit": "1",
           "scoresystem": {"id": 91, "_entity": "hbss_scoresystem"}, "sumperflevel": {"id": 81, "_entity": "hbss_perflevel"},
           "sumconf": {"id": 75, "_entity": "epa_sumconf"}, "areaconfentry": [{"areareg": {"id": 2, "_entity": "epa_areareg"}, "areaconf": 71, "seq": 1}]}],
         "epa_objectscope": [{"id": 41, "name": "全体员工"}], "epa_executescheme": [{"id": 45, "assessscope": {"id": 41, "_entity": "epa_objectscope"}}],
         "epa_dynamicpermission": [{"id": 71, "contentareas": "{\\"1103\\":[{\\"areapageId\\":5,\\"fieldEntries\\":[{\\"areaFieldId\\":34,\\"fieldDisplay\\":true,\\"fieldModify\\":true,\\"fieldMustInput\\":true},{\\"areaFieldId\\":35,\\"fieldDisplay\\":true,\\"fieldModify\\":true},{\\"areaFieldId\\":36,\\"fieldDisplay\\":true,\\"fieldModify\\":true,\\"fieldMustInput\\":true}]}]}"}],
         "epa_activity": [{"id": 201, "name": "2024年度考核", "period": "2024年", "assessform": {"id": 61, "_entity": "epa_assessform"},
           "executescheme": {"id": 45, "_entity": "epa_executescheme"}, "dynamicpermission": {"id": 71, "_entity": "epa_dynamicpermission"}}],
         "pbs_flowdefnode": [{"id": 1101, "name": "自评"}, {"id": 1102, "name": "上级评估"},
           {"id": 1103, "name": "绩效调整", "adjusetscorelowerlimit": -5.00, "adjustscoreuplimit": 5.00}],
         "standin_table": [{"entity": "epa_evaloverall_detail", "table": "epa_evalsumareains"}],
         "standin_default": [{"entity": "epa_batcheval", "field": "eval", "value": {"zh_CN": ""}},
           {"entity": "epa_batchreject", "field": "reason", "value": {"zh_CN": ""}}]}
        """;

    /** Self evaluation and overall evaluation of the three objects: score, level, comment. */
    private static final String[][] DONE = {{"88.00", "2", "工作认真", "86.50", "2", "良好"}, {"93.00", "1", "成绩突出", "92.00", "1", "优秀"},
        {"70.00", "3", "有待提高", "70.00", "3", "需改进"}};

    /**
     * Holds static helpers only, so no instances are made.
     */
    private OverallSeed() {
    }

    /**
     * obj(2) = 3000000002, the same id the generated epa_actevalobj rows get.
     */
    public static long obj(int i) {
        return 3000000000L + i;
    }

    /** The task of object i (1..3) at node n (1..3). */
    public static long task(int i, int node) {
        // Example: task(2, 2) = 4000020000 + 20 + 2 = 4000020022. Ids stay distinct only while
        // node is below 10.
        return 4000020000L + i * 10 + node;
    }

    /** The store with the current node of every flow, user 5 signed in, and the pages' controls. */
    public static void reset(int current) {
        Store.reset();
        Store.seed(COMBO);
        Store.seed(BASE);
        // Each builder collects rows as ",{...}", and substring(1) below drops the single leading
        // comma. current must be at least 2: with 1, sums stays empty and substring(1) throws
        // StringIndexOutOfBoundsException.
        StringBuilder objs = new StringBuilder();
        StringBuilder procs = new StringBuilder();
        StringBuilder nodes = new StringBuilder();
        StringBuilder roles = new StringBuilder();
        StringBuilder tasks = new StringBuilder();
        StringBuilder sums = new StringBuilder();
        for (int i = 1; i <= 3; i++) {
            // Process id 2000 + i, e.g. 2002 for object 2, the key OverallRulesTest reads node
            // scores under.
            long proc = 2000 + i;
            // Employee 300 + i and perf file 900 + i. atcs and atcl hold the object's overall
            // score and level from DONE columns 3 and 4, e.g. 92.00 and "1" for object 2. Every
            // object uses area config 71 with area instance 1701.
            objs.append(String.format(",{\"id\": %d, \"activity\": {\"id\": 201, \"_entity\": \"epa_activity\"}, \"employee\": {\"id\": %d,"
                + " \"_entity\": \"hrpi_employee\"}, \"perffilev\": {\"id\": %d, \"_entity\": \"pmd_perffile\"}, \"evalflowins\": %d, \"atcs\": %s,"
                + " \"atcl\": \"%s\", \"areaentry\": [{\"areareg\": 2, \"areaconf\": 71, \"areains\": 1701}]}", obj(i), 300 + i, 900 + i, proc,
                DONE[i - 1][3], DONE[i - 1][4]));
            procs.append(String.format(",{\"id\": %d, \"actevalobj\": %d, \"activity\": 201}", proc, obj(i)));
            for (int n = 1; n <= 3; n++) {
                // Node id proc * 10 + n, e.g. 20021 for object 2's node 1.
                long node = proc * 10 + n;
                // Node status is 30 before the current node, 20 at it and 10 after it; flownodedef
                // 1100 + n links nodes 1..3 to definitions 1101..1103.
                nodes.append(String.format(",{\"id\": %d, \"flowruproc\": {\"id\": %d, \"_entity\": \"pbs_flowruproc\"}, \"flownodedef\": {\"id\": %d,"
                    + " \"_entity\": \"pbs_flowdefnode\"}, \"name\": \"%s\", \"index\": %d, \"nodeweight\": 100.0, \"nodestatus\": \"%s\"}",
                    node, proc, 1100 + n, n == 1 ? "自评" : n == 2 ? "上级评估" : "绩效调整", n, n < current ? "30" : n == current ? "20" : "10"));
                // One role per node, id node * 10 + 1 (200211 for node 20021), created even for
                // nodes not yet reached.
                roles.append(String.format(",{\"id\": %d, \"flowrunode\": {\"id\": %d, \"_entity\": \"pbs_flowrunode\"}, \"turnoversort\": 1, \"roleweight\": 100.0,"
                    + " \"confjson\": \"{\\\"isgradecompute\\\":true,\\\"isevaluatenext\\\":true,\\\"isgradenext\\\":true}\"}", node * 10 + 1, node));
                // Nodes after the current one get no task.
                if (n > current) {
                    continue;
                }
                // Node-1 tasks belong to handler 11 and the others to USER. Tasks before the
                // current node get status 40 and batch 0. Current tasks get status 20 and batch
                // 7000 + n, so reset(2) puts all three node-2 tasks in batch 7002.
                tasks.append(String.format(",{\"id\": %d, \"flowruproc\": {\"id\": %d, \"_entity\": \"pbs_flowruproc\"}, \"flowrunode\": {\"id\": %d,"
                    + " \"_entity\": \"pbs_flowrunode\"}, \"flowrurole\": {\"id\": %d, \"_entity\": \"pbs_flowrurole\"}, \"actevalobj\": %d, \"handler\": %d,"
                    + " \"isrollbacked\": false, \"taskstatus\": \"%s\", \"batchtask\": %d, \"endtime\": \"2024-12-0%d 10:00:00\"}",
                    task(i, n), proc, node, node * 10 + 1, obj(i), n == 1 ? 11 : USER, n < current ? "40" : "20", n < current ? 0 : 7000 + n, n));
                // Only done nodes get a summary, read from DONE columns n*3-3 to n*3-1: node 1
                // uses columns 0..2, e.g. 93.00, "1", 成绩突出 for object 2.
                if (n < current) {
                    String[] d = DONE[i - 1];
                    sums.append(String.format(",{\"flowrutask\": {\"id\": %d, \"_entity\": \"pbs_flowrutask\"}, \"actevalobj\": %d, \"ose\": %s,"
                        + " \"ole\": \"%s\", \"eval\": \"%s\"}", task(i, n), obj(i), d[n * 3 - 3], d[n * 3 - 2], d[n * 3 - 1]));
                }
            }
        }
        // All generated tables go into the Store in one seed call.
        Store.seed("{\"epa_actevalobj\": [" + objs.substring(1) + "], \"pbs_flowruproc\": [" + procs.substring(1) + "], \"pbs_flowrunode\": ["
            + nodes.substring(1) + "], \"pbs_flowrurole\": [" + roles.substring(1) + "], \"pbs_flowrutask\": [" + tasks.substring(1)
            + "], \"epa_evalsumareains\": [" + sums.substring(1) + "]}");
        // Signs in USER, the handler of the current tasks, so the pages see those tasks as the
        // user's own.
        RequestContext.set(USER, 0L);
        // Registers every key here as a Label control for the views.
        for (String key : new String[] {"acap", "periodap", "schemeap", "title", "employeename", "employeenum", "org", "pta", "activity",
            "period", "executescheme", "scoresystem", "total", "success", "fail", "labelap", "labelap1", "indkey0", "indval0", "indkey1",
            "indval1", "indkey2", "indval2"}) {
            FormView.defineControl(key, Label.class);
        }
        // Three label prefixes for each of levels 1..3, one level per entry of rule 81.
        for (int level = 1; level <= 3; level++) {
            for (String prefix : new String[] {"levelstatlab_", "levelstatnumlab_", "levelperlab_"}) {
                FormView.defineControl(prefix + level, Label.class);
            }
        }
        define(Container.class, "levelap");
        FormView.defineItems("levelap", "levelstatflex_1", "levelstatflex_2", "levelstatflex_3", "levelstatflex_4");
        define(CardEntry.class, "entryentity");
        define(DecimalEdit.class, "ose", "atv");
        define(ComboEdit.class, "ole", "atcl", "sortfield");
        define(TextEdit.class, "eval", "ins");
        define(Image.class, "headimg");
        define(CustomControl.class, "filterap", "sortap");
        define(Toolbar.class, "prev", "next");
        define(MulBasedataEdit.class, "adminorg", "position", "job", "empposrel");
        // Each multi-basedata field of the filter gets an entry type whose fbasedataid points at
        // its basedata entity, e.g. adminorg at haos_adminorg. The adminorg rows in
        // EvaluateOverallFilterEditTest are built on this.
        for (String f : new String[] {"adminorg:haos_adminorg", "position:hbpm_position", "job:hbjm_job", "empposrel:hrpi_empposorgrel"}) {
            String[] p = f.split(":");
            Store.type("epa_evaloverall_filter").entryType(p[0]).register("fbasedataid", new DynamicObject(Store.type(p[1])));
        }
    }

    private static void define(Class<? extends Control> type, String... keys) {
        for (String key : keys) {
            FormView.defineControl(key, type);
        }
    }

    /**
     * Every form opens in ADDNEW status, and each map entry becomes a custom param the plugins can
     * read.
     */
    public static FormView open(String formId, FormView parent, Map<String, Object> params, IFormPlugin... plugins) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(formId);
        p.setStatus(OperationStatus.ADDNEW);
        params.forEach(p::setCustomParam);
        FormView view = FormView.create(p, parent, plugins);
        view.open();
        return view;
    }

    /** The last open child form of that id. */
    public static FormView child(FormView view, String formId) {
        // Takes the last match in child order, so a form opened again resolves to its newest
        // instance; throws NoSuchElementException when none is open.
        return view.getChildren().stream().filter(c -> !c.isClosed() && formId.equals(c.getFormShowParameter().getFormId()))
            .reduce((a, b) -> b).orElseThrow();
    }

    /** A number as plain text without trailing zeros. */
    public static String plain(Object number) {
        // Parses the value's toString, so 100.00 gives "100" and 96.50 gives "96.5"; null is
        // returned as null.
        return number == null ? null : new java.math.BigDecimal(number.toString()).stripTrailingZeros().toPlainString();
    }

    /**
     * Matches a whole logged line exactly; tests that need a partial match check getRecords with
     * contains instead.
     */
    public static boolean has(FormView view, String line) {
        return view.getRecords().contains(line);
    }

    public static void setStatus(long taskId, String status) {
        // Reads, updates and saves the row, so a test can finish a task between steps and then
        // check how a page reacts.
        DynamicObject task = Store.row("pbs_flowrutask", taskId);
        task.set("taskstatus", status);
        Store.save(task);
    }
}
