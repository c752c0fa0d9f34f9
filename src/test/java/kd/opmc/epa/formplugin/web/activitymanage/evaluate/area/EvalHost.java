package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area;

import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;

/** Seeds and opens forms as the stand-in host does (the calls ./run makes) for the evaluation area tests. */
public final class EvalHost {

    /** Right to the activity's process management (permission checks of the dialogs). */
    public static final String PERM = """
        {"perm_grant": [{"user": 5, "entity": "epa_activity", "permitem": "37LTQSOQE94P", "app": "24E05ECYZ6K0"}]}""";

    /**
     * Object 1001 (王芳) of activity 100 (assess form 900) in evaluation flow 501, node 601 (100%):
     * task 801 of role 701 (60%) processed, task 802 of role 702 (40%, 陈总监, user 22) in hand.
     */
    public static final String FLOW = """
        {"bos_user": [{"id": 21, "name": "张经理", "enable": true}, {"id": 22, "name": "陈总监", "enable": true}],
         "hrpi_employee": [{"id": 301, "name": "王芳", "empnumber": "E301"}],
         "hbss_scoresystem": [{"id": 31, "name": "百分制", "maxscore": 100, "minscore": 0}],
         "epa_activity": [{"id": 100, "name": "年度考核", "assessform": {"id": 900, "_entity": "epa_assessform"}}],
         "epa_actevalobj": [{"id": 1001, "activity": {"id": 100, "_entity": "epa_activity"}, "employee": {"id": 301, "_entity": "hrpi_employee"}}],
         "pbs_flowruproc": [{"id": 501, "actevalobj": 1001, "activity": 100, "workflowtype": "2", "procstatus": "10"}],
         "pbs_flowrunode": [{"id": 601, "flowruproc": 501, "name": "上级评估", "index": 1, "nodestatus": "20", "nodeweight": 100}],
         "pbs_flowrurole": [
           {"id": 701, "flowrunode": {"id": 601, "_entity": "pbs_flowrunode"}, "turnoversort": 1, "roleweight": 60, "confjson": "{\\"isevaluate\\": true, \\"isgradecompute\\": true}"},
           {"id": 702, "flowrunode": {"id": 601, "_entity": "pbs_flowrunode"}, "turnoversort": 2, "roleweight": 40, "confjson": "{\\"isevaluate\\": true, \\"isgradecompute\\": true}"}],
         "pbs_flowrutask": [
           {"id": 801, "flowruproc": {"id": 501, "_entity": "pbs_flowruproc"}, "flowrunode": {"id": 601, "_entity": "pbs_flowrunode"}, "flowrurole": {"id": 701, "_entity": "pbs_flowrurole"}, "actevalobj": 1001, "handler": {"id": 21}, "taskstatus": "40"},
           {"id": 802, "flowruproc": {"id": 501, "_entity": "pbs_flowruproc"}, "flowrunode": {"id": 601, "_entity": "pbs_flowrunode"}, "flowrurole": {"id": 702, "_entity": "pbs_flowrurole"}, "actevalobj": 1001, "handler": {"id": 22}, "taskstatus": "30", "isrollbacked": false}]}""";

    /**
     * Activity 100's perf workflow 200 with evaluation flows 3000000400 (自评, 上级评估) and the default 3000000401
     * (交叉评分 cross, 上级评估); objects 1001, 1002 in flow ...401 (at its nodes 1 and 2), 1003 in ...400 (node 1).
     */
    public static final String FLOWS = """
        {"hrpi_employee": [{"id": 301, "name": "王芳", "empnumber": "E301"}, {"id": 303, "name": "周洁", "empnumber": "E303"}],
         "epa_perfworkflow": [{"id": 200, "flowentry": [{"flowid": 3000000400, "isdefaultflow": false}, {"flowid": 3000000401, "isdefaultflow": true}]}],
         "epa_activity": [{"id": 100, "perfworkflow": {"id": 200, "_entity": "epa_perfworkflow"}}, {"id": 101, "perfworkflow": {"id": 200, "_entity": "epa_perfworkflow"}}],
         "pbs_workflow": [{"id": 3000000400, "name": "部门评估流程", "entryentity": [{"flowdefproc": 410}]},
                          {"id": 3000000401, "name": "交叉评估流程", "entryentity": [{"flowdefproc": 411}]}],
         "pbs_flowdefproc": [{"id": 410, "nodeentry": [{"id": 3000000101, "name": "自评", "crossscore": false}, {"id": 3000000102, "name": "上级评估", "crossscore": false}]},
                             {"id": 411, "nodeentry": [{"id": 3000000111, "name": "交叉评分", "crossscore": true}, {"id": 3000000112, "name": "上级评估", "crossscore": false}]}],
         "pbs_flowdefnode": [{"id": 3000000101, "name": "自评", "entryseq": 1}, {"id": 3000000111, "name": "交叉评分", "entryseq": 1, "crossscore": true},
                             {"id": 3000000112, "name": "上级评估", "entryseq": 2, "crossscore": false}],
         "epa_actevalobj": [
           {"id": 1001, "activity": 100, "employee": {"id": 301, "_entity": "hrpi_employee"}, "assessnode": 4, "nodestatus": "20", "nodeindex": 1,
            "evalflow": {"id": 3000000401, "_entity": "pbs_workflow"}, "evalflowins": 501},
           {"id": 1002, "activity": 100, "assessnode": 4, "nodestatus": "20", "nodeindex": 2, "evalflow": {"id": 3000000401, "_entity": "pbs_workflow"}, "evalflowins": 502},
           {"id": 1003, "activity": 100, "employee": {"id": 303, "_entity": "hrpi_employee"}, "assessnode": 4, "nodestatus": "20", "nodeindex": 1,
            "evalflow": {"id": 3000000400, "_entity": "pbs_workflow"}, "evalflowins": 503}],
         "pbs_flowruproc": [{"id": 501, "procstatus": "10", "currentnode": 601}, {"id": 502, "procstatus": "10", "currentnode": 602},
                            {"id": 503, "procstatus": "10", "currentnode": 603}],
         "pbs_flowrunode": [{"id": 601, "flowruproc": 501, "name": "交叉评分", "flownodedef": 3000000111}, {"id": 602, "flowruproc": 502, "flownodedef": 3000000112},
                            {"id": 603, "flowruproc": 503, "name": "自评", "flownodedef": 3000000101}]}""";

    private EvalHost() {
    }

    /** Empties the store, seeds the texts in order and sets the current user. */
    public static void seed(long userId, String... json) {
        Store.reset();
        for (String j : json) {
            Store.seed(j);
        }
        RequestContext.set(userId, 0L);
    }

    /** The form (its row pk loaded when given) under parent, opened. */
    public static FormView open(String formId, FormView parent, Object pk, OperationStatus status, Map<String, Object> params,
            IFormPlugin... plugins) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        if (status != null) {
            p.setStatus(status);
        }
        params.forEach(p::setCustomParam);
        FormView view = FormView.create(p, parent, plugins);
        view.open();
        return view;
    }

    /** A page that opened a dialog; keeps what came back. */
    public static final class Opener extends AbstractFormPlugin {
        public Object returned;

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            this.returned = e.getReturnData();
        }
    }

    /** A dialog that the opener's page (of parentForm, under grandParent) shows with a close callback, opened. */
    public static FormView dialog(Opener opener, FormView grandParent, String parentForm, String formId,
            Map<String, Object> params, IFormPlugin plugin) {
        FormView page = open(parentForm, grandParent, null, null, Map.of(), opener);
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(formId);
        params.forEach(p::setCustomParam);
        p.setCloseCallBack(new CloseCallBack(opener, formId));
        FormView view = FormView.create(p, page, plugin);
        view.open();
        return view;
    }

    /** The stored row, Base64-serialized as parent pages hand rows on. */
    public static String row64(String entity, long id) {
        return SerializationUtils.serializeToBase64(BusinessDataServiceHelper.loadSingle(id, entity));
    }

    /** The form's [ENTRY.]FIELD refers to ENTITY (multi: a multi-select field of it), as its metadata says. */
    public static void ref(String formId, String field, String entity, boolean multi) {
        String[] f = field.split("\\.");
        DynamicObjectType owner = f.length > 1 ? Store.type(formId).entryType(f[0]) : Store.type(formId);
        DynamicObject row = new DynamicObject(Store.type(entity));
        if (multi) {
            DynamicObjectType item = new DynamicObjectType(f[f.length - 1]);
            item.register("fbasedataid", row);
            owner.register(f[f.length - 1], new MulBasedataDynamicObjectCollection(item, null));
        } else {
            owner.register(f[f.length - 1], row);
        }
    }

    /** What the evaluation page hands an area page of task 802: area, configuration, instance, task, precision 2 half up. */
    public static Map<String, Object> areaParams(long areaRegId, String confEntity, long confId, String insEntity, long insId) {
        Map<String, Object> params = new HashMap<>(Map.of("areareg", areaRegId, "confid", confId, "conf", row64(confEntity, confId),
            "areains", row64(insEntity, insId), "task", row64("pbs_flowrutask", 802L), "area", insId, "actevalobj", 1001L,
            "flowrutask", 802L, "flowrunode", 601L, "flowrurole", 702L));
        params.putAll(Map.of("iscrossevaluate", false, "isrollbacked", false, "taskWeight", 1L, "numaccuracy", "2", "scaletype", "30"));
        return params;
    }

    /** The area record form's references: its area instance, the task's node and role, the rows' indicators. */
    public static void areaRefs(String formId, String insEntity, String indEntity) {
        ref(formId, "area", insEntity, false);
        ref(formId, "flowrunode", "pbs_flowrunode", false);
        ref(formId, "flowrurole", "pbs_flowrurole", false);
        ref(formId, "entryentity.indicator", indEntity, false);
    }

    /** The object list, the evaluation page under it and the area page of that form id under both, opened. */
    public static FormView area(String formId, Map<String, Object> params, IFormPlugin plugin) {
        FormView eval = open("epa_actevalobj_eval", open("epa_evalobjlist", null, null, null, Map.of()), null, null, Map.of());
        return open(formId, eval, null, OperationStatus.ADDNEW, params, plugin);
    }

    public static boolean has(FormView view, String line) {
        return view.getRecords().contains(line);
    }
}
