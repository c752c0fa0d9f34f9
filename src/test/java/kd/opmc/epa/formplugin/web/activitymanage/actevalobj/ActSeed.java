/*
 * Shared fixture for the activity management tests. `BASE` holds one workflow, three activities
 * and five evaluation objects as JSON rows. `reset` rebuilds the Store and the current request
 * context from such texts, and `form` and `list` open views whose recorded lines the tests then
 * check with `has`. Tests call `reset` before opening anything, because the views read their rows
 * from the Store and act as the user set there.
 */
package kd.opmc.epa.formplugin.web.activitymanage.actevalobj;

import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/** Seeds and pages shared by the activity management tests (the calls ./run makes). */
public final class ActSeed {

    /**
     * Workflow 51 (target formulation hidden, evaluation, summary hidden, result confirmation);
     * activities 101 executing (groups 11, 12), 102 completed, 103 to be executed; objects of 101:
     * 401 joined, 402 evaluating at node 4, 403 and 404 exited; 405 of 102 exited.
     */
    public static final String BASE = """
        {"bos_user": [{"id": 5, "name": "管理员", "enable": true}],
         "hrpi_employee": [{"id": 301, "name": "员工甲", "empnumber": "E001"}, {"id": 302, "name": "员工乙", "empnumber": "E002"},
           {"id": 303, "name": "员工丙", "empnumber": "E003"}, {"id": 304, "name": "员工丁", "empnumber": "E004"}],
         "epa_assessgroup": [{"id": 11, "name": "研发组"}, {"id": 12, "name": "产品组"}],
         "epa_perfworkflow": [{"id": 51, "name": "标准流程", "entryentity": [{"node": 1, "isshow": "0", "seq": 1, "customname": "目标制定"},
           {"node": 4, "isshow": "1", "seq": 2, "customname": "绩效评估"}, {"node": 5, "isshow": "0", "seq": 3, "customname": "绩效汇总"},
           {"node": 8, "isshow": "1", "seq": 4, "customname": "结果确认"}]}],
         "epa_activity": [
           {"id": 101, "name": "年度考核", "activitystatus": "30", "perfworkflow": {"id": 51, "_entity": "epa_perfworkflow"},
            "assgroupentry": [{"assgroup": {"id": 11, "_entity": "epa_assessgroup"}}, {"assgroup": {"id": 12, "_entity": "epa_assessgroup"}}]},
           {"id": 102, "name": "往年考核", "activitystatus": "40", "perfworkflow": {"id": 51, "_entity": "epa_perfworkflow"}},
           {"id": 103, "name": "新考核", "activitystatus": "10", "perfworkflow": {"id": 51, "_entity": "epa_perfworkflow"}}],
         "epa_actevalobj": [
           {"id": 401, "activity": {"id": 101, "_entity": "epa_activity"}, "employee": {"id": 301, "_entity": "hrpi_employee"}, "perffile": {"id": 901, "_entity": "pmd_perffile"},
            "assgroup": {"id": 11, "_entity": "epa_assessgroup"}, "assessstaus": "10", "assessnode": 0, "nodeindex": 0, "iscurperiod": true},
           {"id": 402, "activity": {"id": 101, "_entity": "epa_activity"}, "employee": {"id": 302, "_entity": "hrpi_employee"}, "perffile": {"id": 902, "_entity": "pmd_perffile"},
            "assgroup": {"id": 11, "_entity": "epa_assessgroup"}, "assessstaus": "20", "assessnode": 4, "nodestatus": "20", "nodeindex": 1, "iscurperiod": true},
           {"id": 403, "activity": {"id": 101, "_entity": "epa_activity"}, "employee": {"id": 303, "_entity": "hrpi_employee"},
            "assgroup": {"id": 12, "_entity": "epa_assessgroup"}, "assessstaus": "40", "assessnode": 4, "nodestatus": "20", "nodeindex": 1, "iscurperiod": true},
           {"id": 404, "activity": {"id": 101, "_entity": "epa_activity"}, "employee": {"id": 304, "_entity": "hrpi_employee"}, "assessstaus": "40", "iscurperiod": true},
           {"id": 405, "activity": {"id": 102, "_entity": "epa_activity"}, "employee": {"id": 301, "_entity": "hrpi_employee"}, "assessstaus": "40", "iscurperiod": true}]}
        """;

    /**
     * Private, so the class is used only through its static members.
     */
    private ActSeed() {
    }

    /** Empties the store, seeds the texts in order, user 5 of org 10. */
    public static void reset(String... json) {
        // Clearing first keeps rows seeded by an earlier test out of this one; the texts are then
        // applied in argument order, so a later text is seeded after `BASE`.
        Store.reset();
        for (String j : json) {
            Store.seed(j);
        }
        // User 5 is the user that the `perm_grant` rows in the other fixtures grant rights to, so
        // permission checks in the plug-ins see those grants.
        RequestContext.set(5L, 10L);
    }

    /** The form of a stored row (EDIT), or a new one when pk is null, opened under parent. */
    public static FormView form(String formId, Object pk, FormView parent, Map<String, Object> params, IFormPlugin... plugins) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        // Custom parameters go onto the show parameter before the view exists, so the plug-ins can
        // read them while opening; `params` must not be null, so callers pass `Map.of()` when
        // there are none.
        params.forEach(p::setCustomParam);
        FormView view = FormView.create(p, parent, plugins);
        // The view is returned only after `open`, so lines recorded while opening are already
        // there when a test checks them.
        view.open();
        return view;
    }

    /** A list of the entity with the plug-in, opened under the activity page of that id. */
    public static ListView list(String entity, long activityId, Map<String, Object> params, IFormPlugin plugin) {
        // The parent is an `epa_activity` page with no plug-ins, and it records its own lines. The
        // list's activity still has to come through `params`, because `activityId` only picks the
        // parent page.
        FormView page = form("epa_activity", activityId, null, Map.of());
        ListView list = ListView.create(entity, page, plugin);
        // Parameters are set on the list's own show parameter, after `create` and before `open`.
        params.forEach(list.getFormShowParameter()::setCustomParam);
        list.open();
        return list;
    }

    /**
     * This is an exact match of a whole recorded line, since `contains` compares with `equals`;
     * tests that need a substring match stream the records with `anyMatch` instead.
     */
    public static boolean has(FormView view, String line) {
        return view.getRecords().contains(line);
    }
}
