/*
 * Builds the shared setting the evaluation page tests run against: one JSON seed of entity rows,
 * plus helpers around it. The helpers reset the Store to that seed, register control classes,
 * field references and list columns as form metadata would, open forms and lists with custom
 * params, and query what a view recorded. A test calls reset first, then any define or ref it
 * needs, then open, commentPage or list, and finally checks has or child on the returned view.
 * Store, control and column definitions, and plug-in bindings are all set through static calls, so
 * they are not tied to one test instance. reset rebuilds the Store rows and the request user.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/**
 * Rows and pages the evaluation tests share. Activity 101 (assess form 31: normal area conf 21, summary conf 25,
 * levels 1 优秀 / 2 良好 / 3 合格; dynamic permission 61 for node definition 1102). Object 401 (员工甲): flow 601,
 * self-evaluation task 701 done, manager task 702 waiting for user 5 (batch 710). Object 402: flow 602, self
 * task 705 done, manager task 703 waiting, rolled back before (batch 700). Object 403: flow 603, tasks 706 and
 * 704 done (batch 700), evaluated. Object 404: entered by hand.
 */
public final class EvaluateSeed {

    /**
     * Package prefix with its trailing dot, so PKG plus a simple class name gives the full class
     * name string that commentPage passes to FormView.bindPlugins.
     */
    public static final String PKG = "kd.opmc.epa.formplugin.web.activitymanage.evaluate.";

    /**
     * Each top-level key names an entity and holds its rows. A nested {"id", "_entity"} object
     * refers to a row of that entity, while bare numbers such as areaconf 21, areains 201 or
     * batchtask 710 are plain ids. The first key points entities epa_actevalobj_eval and
     * epa_actevalobj_evalres at table epa_actevalobj, so those pages read object rows 401 to 404.
     * Permission 61's contentareas and scopeareas are JSON texts inside the JSON, keyed by node
     * definition id. The text block turns each \\" into \", which the outer JSON then reads as a
     * quote.
     */
    public static final String ROWS = """
{"standin_table": [{"entity": "epa_actevalobj_eval", "table": "epa_actevalobj"},
   {"entity": "epa_actevalobj_evalres", "table": "epa_actevalobj"}],
 "bos_user": [{"id": 5, "name": "李经理", "enable": true, "picturefield": "u5.png"},
   {"id": 6, "name": "员工甲", "enable": true},
   {"id": 7, "name": "员工乙", "enable": true},
   {"id": 8, "name": "员工丙", "enable": true}],
 "hrpi_employee": [{"id": 301, "name": "员工甲", "empnumber": "E001", "user": {"id": 6, "_entity": "bos_user"}, "headsculpture": "h301.png"},
   {"id": 302, "name": "员工乙", "empnumber": "E002", "user": {"id": 7, "_entity": "bos_user"}, "headsculpture": "h302.png"},
   {"id": 303, "name": "员工丙", "empnumber": "E003", "headsculpture": "h303.png"},
   {"id": 304, "name": "员工丁", "empnumber": "E004", "headsculpture": "h304.png"}],
 "epa_areareg": [{"id": 2, "name": "指标区"},
   {"id": 5, "name": "汇总区"}],
 "epa_areafield": [{"id": 81, "number": "ose", "name": "总分"},
   {"id": 82, "number": "ole", "name": "等级"},
   {"id": 83, "number": "eval", "name": "评语"},
   {"id": 84, "number": "adminorg", "name": "组织"},
   {"id": 85, "number": "position", "name": "岗位"},
   {"id": 86, "number": "job", "name": "职位"},
   {"id": 87, "number": "workyear", "name": "工龄"},
   {"id": 88, "number": "entrytime", "name": "入职日期"}],
 "epa_normalconf": [{"id": 21, "areacustname": "业绩指标", "isalloweval": true, "ispartin": true, "weight": 100}],
 "epa_sumconf": [{"id": 25, "areacustname": "总评", "isshowinflow": true, "description": "节点加权汇总", "entryentity": [{"areafield": {"id": 81, "_entity": "epa_areafield"}, "fieldcustname": "评估得分"}, {"areafield": {"id": 82, "_entity": "epa_areafield"}}, {"areafield": {"id": 83, "_entity": "epa_areafield"}}]}],
 "hbss_scoresystem": [{"id": 41, "name": "百分制", "maxscore": 100, "minscore": 0}],
 "hbss_perflevel": [{"id": 51, "entryentity": [{"seq": 1, "levelname": "优秀"}, {"seq": 2, "levelname": "良好"}, {"seq": 3, "levelname": "合格"}]}],
 "epa_assessform": [{"id": 31, "numaccuracy": 2, "scaletype": "30", "scorecalcway": "1", "scoresystem": {"id": 41, "_entity": "hbss_scoresystem"}, "sumperflevel": {"id": 51, "_entity": "hbss_perflevel"}, "sumconf": {"id": 25, "_entity": "epa_sumconf"}, "areaconfentry": [{"areareg": {"id": 2, "_entity": "epa_areareg"}, "areaconf": 21, "seq": 1}], "empinfoconf": {"id": 35, "_entity": "epa_empinfoconf"}}],
 "epa_scorecontent": [{"id": 71, "number": "sum"},
   {"id": 73, "number": "level"},
   {"id": 74, "number": "comment"},
   {"id": 75, "number": "weight"}],
 "epa_scoreshowarea": [{"id": 72, "number": "show_all"},
   {"id": 76, "number": "display"}],
 "epa_dynamicpermission": [{"id": 61, "number": "DP01", "name": "评估权限", "contentareas": "{\\"1102\\": [{\\"areapageId\\": 2, \\"areapageInsId\\": 21, \\"areaDisplay\\": true, \\"areaModify\\": true}, {\\"areapageId\\": 5, \\"areapageInsId\\": 25, \\"areaDisplay\\": true, \\"areaModify\\": true, \\"fieldEntries\\": [{\\"areaFieldId\\": 81, \\"fieldDisplay\\": true, \\"fieldModify\\": true, \\"fieldMustInput\\": true}, {\\"areaFieldId\\": 82, \\"fieldDisplay\\": true, \\"fieldModify\\": true}]}, {\\"areapageId\\": 1, \\"areapageInsId\\": 35, \\"areaDisplay\\": true, \\"fieldEntries\\": [{\\"areaFieldId\\": 85, \\"fieldDisplay\\": false}]}], \\"1101\\": [{\\"areapageId\\": 2, \\"areapageInsId\\": 21, \\"areaDisplay\\": true, \\"areaModify\\": false}]}", "scopeareas": "{\\"1102\\": [{\\"scoreContentId\\": 71, \\"scoreShowAreaId\\": 72}, {\\"scoreContentId\\": 73, \\"scoreShowAreaId\\": 72}, {\\"scoreContentId\\": 74, \\"scoreShowAreaId\\": 72}, {\\"scoreContentId\\": 75, \\"scoreShowAreaId\\": 76}]}"}],
 "epa_executescheme": [{"id": 91, "assessscope": {"id": 92, "name": "全员", "_entity": "epa_objectscope"}}],
 "epa_objectscope": [{"id": 92, "name": "全员"}],
 "epa_activity": [{"id": 101, "name": "年度考核", "period": "2024年", "activitystatus": "30", "assessform": {"id": 31, "_entity": "epa_assessform"}, "dynamicpermission": {"id": 61, "_entity": "epa_dynamicpermission"}, "executescheme": {"id": 91, "_entity": "epa_executescheme"}, "perfworkflow": {"id": 51, "_entity": "epa_perfworkflow"}}],
 "epa_genareains_assign": [{"id": 201, "entryentity": [{"id": 8001, "indctrname": "销售额", "weight": 60, "evalmode": "10"}, {"id": 8002, "indctrname": "回款率", "weight": 40, "evalmode": "10"}]},
   {"id": 202, "entryentity": [{"id": 8003, "indctrname": "客户数", "weight": 100, "evalmode": "10"}]},
   {"id": 203, "entryentity": [{"id": 8004, "indctrname": "满意度", "weight": 100, "evalmode": "10"}]}],
 "epa_actevalobj": [{"id": 401, "activity": {"id": 101, "_entity": "epa_activity"}, "employee": {"id": 301, "_entity": "hrpi_employee"}, "evalflowins": {"id": 601, "_entity": "pbs_flowruproc"}, "assessstaus": "20", "sop": 88.456, "lop": "2", "evalfinishtype": "10", "areaentry": [{"areareg": {"id": 2, "_entity": "epa_areareg"}, "areaconf": 21, "areains": 201, "seq": 1}], "perffilev": {"id": 901, "_entity": "pmd_perffile"}, "perffile": {"id": 901, "_entity": "pmd_perffile"}, "assessnode": 4, "nodestatus": "20", "nodeindex": 2, "evalflow": {"id": 71, "_entity": "pbs_workflow"}, "modifytime": "2024-06-05 09:00:00", "affiliateadminorg": {"id": 1001, "_entity": "haos_adminorghr"}},
   {"id": 402, "activity": {"id": 101, "_entity": "epa_activity"}, "employee": {"id": 302, "_entity": "hrpi_employee"}, "evalflowins": {"id": 602, "_entity": "pbs_flowruproc"}, "assessstaus": "20", "areaentry": [{"areareg": {"id": 2, "_entity": "epa_areareg"}, "areaconf": 21, "areains": 202, "seq": 1}], "perffilev": {"id": 902, "_entity": "pmd_perffile"}, "perffile": {"id": 902, "_entity": "pmd_perffile"}, "assessnode": 4, "nodestatus": "20", "nodeindex": 2, "evalflow": {"id": 71, "_entity": "pbs_workflow"}, "modifytime": "2024-06-04 09:00:00", "affiliateadminorg": {"id": 1001, "_entity": "haos_adminorghr"}},
   {"id": 403, "activity": {"id": 101, "_entity": "epa_activity"}, "employee": {"id": 303, "_entity": "hrpi_employee"}, "evalflowins": {"id": 603, "_entity": "pbs_flowruproc"}, "assessstaus": "20", "areaentry": [{"areareg": {"id": 2, "_entity": "epa_areareg"}, "areaconf": 21, "areains": 203, "seq": 1}], "perffilev": {"id": 903, "_entity": "pmd_perffile"}, "perffile": {"id": 903, "_entity": "pmd_perffile"}, "assessnode": 4, "nodestatus": "30", "nodeindex": 2, "evalflow": {"id": 71, "_entity": "pbs_workflow"}, "modifytime": "2024-06-03 09:00:00", "sop": 71.456, "lop": "3", "evalfinishtype": "10", "affiliateadminorg": {"id": 1001, "_entity": "haos_adminorghr"}},
   {"id": 404, "activity": {"id": 101, "_entity": "epa_activity"}, "employee": {"id": 304, "_entity": "hrpi_employee"}, "assessstaus": "20", "assessnode": 4, "nodestatus": "30", "nodeindex": 2, "sop": 91, "lop": "1", "evalfinishtype": "30", "modifytime": "2024-06-06 09:00:00", "affiliateadminorg": {"id": 1001, "_entity": "haos_adminorghr"}}],
 "pbs_flowdefnode": [{"id": 1101, "name": "自评"},
   {"id": 1102, "name": "上级评"}],
 "pbs_flowruproc": [{"id": 601, "actevalobj": 401, "activity": 101, "procstatus": "10", "workflowtype": "2", "currentnode": {"id": 612, "_entity": "pbs_flowrunode"}},
   {"id": 602, "actevalobj": 402, "activity": 101, "procstatus": "10", "workflowtype": "2", "currentnode": {"id": 613, "_entity": "pbs_flowrunode"}},
   {"id": 603, "actevalobj": 403, "activity": 101, "procstatus": "10", "workflowtype": "2", "currentnode": {"id": 614, "_entity": "pbs_flowrunode"}}],
 "pbs_flowrunode": [{"id": 611, "flowruproc": {"id": 601, "_entity": "pbs_flowruproc"}, "flownodedef": {"id": 1101, "_entity": "pbs_flowdefnode"}, "name": "自评", "index": 1, "nodeweight": 40, "starttime": "2024-06-01 08:00:00"},
   {"id": 612, "flowruproc": {"id": 601, "_entity": "pbs_flowruproc"}, "flownodedef": {"id": 1102, "_entity": "pbs_flowdefnode"}, "name": "上级评", "index": 2, "nodeweight": 60, "starttime": "2024-06-01 08:00:00"},
   {"id": 613, "flowruproc": {"id": 602, "_entity": "pbs_flowruproc"}, "flownodedef": {"id": 1102, "_entity": "pbs_flowdefnode"}, "name": "上级评", "index": 2, "nodeweight": 60, "starttime": "2024-06-01 08:00:00"},
   {"id": 614, "flowruproc": {"id": 603, "_entity": "pbs_flowruproc"}, "flownodedef": {"id": 1102, "_entity": "pbs_flowdefnode"}, "name": "上级评", "index": 2, "nodeweight": 60, "starttime": "2024-06-01 08:00:00"},
   {"id": 615, "flowruproc": {"id": 602, "_entity": "pbs_flowruproc"}, "flownodedef": {"id": 1101, "_entity": "pbs_flowdefnode"}, "name": "自评", "index": 1, "nodeweight": 40, "nodestatus": "30", "starttime": "2024-06-01 08:00:00"},
   {"id": 616, "flowruproc": {"id": 603, "_entity": "pbs_flowruproc"}, "flownodedef": {"id": 1101, "_entity": "pbs_flowdefnode"}, "name": "自评", "index": 1, "nodeweight": 40, "starttime": "2024-05-21 10:00:00"}],
 "pbs_flowrurole": [{"id": 621, "flowrunode": {"id": 611, "_entity": "pbs_flowrunode"}, "name": "本人", "turnoversort": 1, "roleweight": 100},
   {"id": 622, "flowrunode": {"id": 612, "_entity": "pbs_flowrunode"}, "name": "直接上级", "turnoversort": 1, "roleweight": 100},
   {"id": 623, "flowrunode": {"id": 613, "_entity": "pbs_flowrunode"}, "name": "直接上级", "turnoversort": 1, "roleweight": 100},
   {"id": 624, "flowrunode": {"id": 614, "_entity": "pbs_flowrunode"}, "name": "直接上级", "turnoversort": 1, "roleweight": 100},
   {"id": 625, "flowrunode": {"id": 615, "_entity": "pbs_flowrunode"}, "name": "本人", "turnoversort": 1, "roleweight": 100},
   {"id": 626, "flowrunode": {"id": 616, "_entity": "pbs_flowrunode"}, "name": "本人", "turnoversort": 1, "roleweight": 100}],
 "pbs_flowrutask": [{"id": 701, "flowruproc": {"id": 601, "_entity": "pbs_flowruproc"}, "flowrunode": {"id": 611, "_entity": "pbs_flowrunode"}, "flowrurole": {"id": 621, "_entity": "pbs_flowrurole"}, "actevalobj": {"id": 401, "_entity": "epa_actevalobj"}, "handler": {"id": 6, "_entity": "bos_user"}, "taskstatus": "40", "endtime": "2024-06-01 10:00:00", "modifytime": "2024-06-01 10:00:00", "activity": {"id": 101, "_entity": "epa_activity"}},
   {"id": 702, "flowruproc": {"id": 601, "_entity": "pbs_flowruproc"}, "flowrunode": {"id": 612, "_entity": "pbs_flowrunode"}, "flowrurole": {"id": 622, "_entity": "pbs_flowrurole"}, "actevalobj": {"id": 401, "_entity": "epa_actevalobj"}, "handler": {"id": 5, "_entity": "bos_user"}, "taskstatus": "20", "batchtask": 710, "taskunicode": "U1", "activity": {"id": 101, "_entity": "epa_activity"}},
   {"id": 703, "flowruproc": {"id": 602, "_entity": "pbs_flowruproc"}, "flowrunode": {"id": 613, "_entity": "pbs_flowrunode"}, "flowrurole": {"id": 623, "_entity": "pbs_flowrurole"}, "actevalobj": {"id": 402, "_entity": "epa_actevalobj"}, "handler": {"id": 5, "_entity": "bos_user"}, "taskstatus": "20", "batchtask": 700, "taskunicode": "U2", "isrollbacked": true, "activity": {"id": 101, "_entity": "epa_activity"}},
   {"id": 704, "flowruproc": {"id": 603, "_entity": "pbs_flowruproc"}, "flowrunode": {"id": 614, "_entity": "pbs_flowrunode"}, "flowrurole": {"id": 624, "_entity": "pbs_flowrurole"}, "actevalobj": {"id": 403, "_entity": "epa_actevalobj"}, "handler": {"id": 5, "_entity": "bos_user"}, "taskstatus": "40", "batchtask": 700, "taskunicode": "U3", "activity": {"id": 101, "_entity": "epa_activity"}},
   {"id": 705, "flowruproc": {"id": 602, "_entity": "pbs_flowruproc"}, "flowrunode": {"id": 615, "_entity": "pbs_flowrunode"}, "flowrurole": {"id": 625, "_entity": "pbs_flowrurole"}, "actevalobj": {"id": 402, "_entity": "epa_actevalobj"}, "handler": {"id": 7, "_entity": "bos_user"}, "taskstatus": "40", "endtime": "2024-06-02 10:00:00", "activity": {"id": 101, "_entity": "epa_activity"}},
   {"id": 706, "flowruproc": {"id": 603, "_entity": "pbs_flowruproc"}, "flowrunode": {"id": 616, "_entity": "pbs_flowrunode"}, "flowrurole": {"id": 626, "_entity": "pbs_flowrurole"}, "actevalobj": {"id": 403, "_entity": "epa_actevalobj"}, "activity": {"id": 101, "_entity": "epa_activity"}, "handler": {"id": 8, "_entity": "bos_user"}, "taskstatus": "40", "endtime": "2024-05-25 10:00:00"}],
 "epa_evalsumareains": [{"id": 801, "flowrutask": {"id": 701, "_entity": "pbs_flowrutask"}, "actevalobj": {"id": 401, "_entity": "epa_actevalobj"}, "ose": 86.5, "ole": "2", "eval": "自评良好"},
   {"id": 803, "flowrutask": {"id": 703, "_entity": "pbs_flowrutask"}, "actevalobj": {"id": 402, "_entity": "epa_actevalobj"}, "ose": 80.126, "ole": "2", "eval": "良好"},
   {"id": 804, "flowrutask": {"id": 704, "_entity": "pbs_flowrutask"}, "actevalobj": {"id": 403, "_entity": "epa_actevalobj"}, "ose": 71, "ole": "3", "eval": "合格"},
   {"id": 806, "flowrutask": {"id": 706, "_entity": "pbs_flowrutask"}, "actevalobj": {"id": 403, "_entity": "epa_actevalobj"}, "ose": 75, "ole": "3", "eval": ""}],
 "epa_gen_areains": [{"id": 811, "flowrutask": {"id": 701, "_entity": "pbs_flowrutask"}, "actevalobj": {"id": 401, "_entity": "epa_actevalobj"}, "area": 201, "ssr": 86.5, "entryentity": [{"indicator": 8001, "soe": 90, "eval": "超额完成"}, {"indicator": 8002, "soe": 81.25}]},
   {"id": 812, "flowrutask": {"id": 702, "_entity": "pbs_flowrutask"}, "actevalobj": {"id": 401, "_entity": "epa_actevalobj"}, "area": 201, "ssr": 92, "entryentity": [{"indicator": 8001, "soe": 95, "eval": "优秀"}, {"indicator": 8002, "soe": 87.5}]}],
 "haos_adminorghr": [{"id": 1001, "name": "销售部", "sortcode": "002"},
   {"id": 1002, "name": "研发部", "sortcode": "001"}],
 "hbpm_positionhr": [{"id": 1201, "name": "销售经理", "index": 2},
   {"id": 1202, "name": "工程师", "index": 1}],
 "hbjm_jobhr": [{"id": 31, "name": "经理"}],
 "pmd_perffile": [{"id": 901, "adminorg": {"id": 1001, "_entity": "haos_adminorghr"}, "position": {"id": 1201, "_entity": "hbpm_positionhr"}, "job": {"id": 31, "_entity": "hbjm_jobhr"}, "company": {"id": 1, "name": "总公司"}, "employedate": "2019-03-01", "assignment": {"id": 1301, "_entity": "hrpi_assignment"}},
   {"id": 902, "adminorg": {"id": 1001, "_entity": "haos_adminorghr"}, "position": {"id": 1201, "_entity": "hbpm_positionhr"}, "job": {"id": 31, "_entity": "hbjm_jobhr"}},
   {"id": 903, "adminorg": {"id": 1002, "_entity": "haos_adminorghr"}, "position": {"id": 1202, "_entity": "hbpm_positionhr"}}],
 "standin_default": [{"entity": "epa_evalobj_order", "field": "orderway", "value": "40"},
   {"entity": "epa_evalobj_order", "field": "ordersort", "value": "10"}],
 "epa_perfworkflow": [{"id": 51, "name": "标准流程", "entryentity": [{"node": 1, "isshow": "1", "seq": 1}, {"node": 4, "isshow": "1", "seq": 2}], "flowentry": [{"flowid": {"id": 71, "_entity": "pbs_workflow"}, "workflowtype": "2"}, {"flowid": {"id": 72, "_entity": "pbs_workflow"}, "workflowtype": "3"}]}],
 "pbs_workflow": [{"id": 71, "name": "标准评估流程"},
   {"id": 72, "name": "面谈流程"}],
 "epa_actobjrecord": [{"id": 1501, "actevalobj": {"id": 401, "_entity": "epa_actevalobj"}, "assessnode": 4, "nodeindex": 2, "nodestatus": "20", "starttype": "2", "createtime": "2024-05-20 09:30:00"},
   {"id": 1502, "actevalobj": {"id": 402, "_entity": "epa_actevalobj"}, "assessnode": 4, "nodeindex": 2, "nodestatus": "20", "starttype": "1", "createtime": "2024-05-21 10:00:00"},
   {"id": 1503, "actevalobj": {"id": 403, "_entity": "epa_actevalobj"}, "assessnode": 4, "nodeindex": 2, "nodestatus": "30", "createtime": "2024-05-21 10:00:00", "endtime": "2024-06-03 09:00:00"}],
 "epa_empinfoconf": [{"id": 35, "entryentity": [{"seq": 1, "isshow": true, "areafield": {"id": 84, "_entity": "epa_areafield"}}, {"seq": 2, "isshow": true, "areafield": {"id": 85, "_entity": "epa_areafield"}}, {"seq": 3, "isshow": false, "areafield": {"id": 86, "_entity": "epa_areafield"}}, {"seq": 4, "isshow": true, "areafield": {"id": 87, "_entity": "epa_areafield"}}, {"seq": 7, "isshow": true, "areafield": {"id": 88, "_entity": "epa_areafield"}}]}],
 "hrpi_assignment": [{"id": 1301, "workyear": 5.5, "comserviceyear": 3}],
 "epa_objsetscorerecord": [{"id": 1601, "actevalobj": {"id": 403, "_entity": "epa_actevalobj"}, "assessnode": 4, "oldscore": 70, "score": 71.456, "reason": "复核"}]}
        """;

    /**
     * The class has only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private EvaluateSeed() {
    }

    /** A fresh store with ROWS and the rows given, user 5. */
    public static void reset(String... rows) {
        // Clears the rows, so rows saved by an earlier test, such as a skipped task's new status,
        // don't carry into the next one.
        Store.reset();
        // ROWS goes in first so the extra texts can add rows or replace seeded ones. The status
        // test seeds activity 101 again and expects its activitystatus "40" to take the place of
        // the seeded "30".
        Store.seed(ROWS);
        // With no arguments the loop does nothing and the seed is ROWS alone, as in every list
        // test except the status check.
        for (String r : rows) {
            Store.seed(r);
        }
        // Runs the pages as user 5, the handler of waiting tasks 702 and 703; the second argument
        // is passed as 0.
        RequestContext.set(5L, 0L);
    }

    /** Controls of these keys are of that class, as the form's metadata says. */
    public static void define(Class<? extends Control> type, String... keys) {
        // Each key is registered separately with the same class. list uses this for the three tab
        // pages, and commentPage uses it for the assessstatus label.
        for (String key : keys) {
            FormView.defineControl(key, type);
        }
    }

    /** Tells the form that a field (ENTRY.FIELD for an entry's) refers to an entity, as its metadata would. */
    public static void ref(String formId, String field, String entity) {
        // split takes a regular expression, so the dot is escaped; an unescaped "." would match
        // every character and leave no parts. "entryentity.soe" gives the entry entryentity and
        // the field soe. With more than two parts, only the first and last are used.
        String[] f = field.split("\\.");
        (f.length > 1 ? Store.type(formId).entryType(f[0]) : Store.type(formId))
            .register(f[f.length - 1], new DynamicObject(Store.type(entity)));
    }

    /** Opens the form (the row pk when given) under parent with these custom params. */
    public static FormView open(String formId, Object pk, FormView parent, Map<String, Object> params, IFormPlugin... plugins) {
        // Each call builds a new show parameter carrying the form id, the pk (null for a new page)
        // and the custom params.
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        // Only a given pk switches the page to EDIT; with null, the parameter keeps whatever
        // status it starts with.
        if (pk != null) {
            p.setStatus(OperationStatus.EDIT);
        }
        // Every entry becomes a custom param, so params must not be null; pass Map.of() for none.
        params.forEach(p::setCustomParam);
        // Plug-ins are attached at creation, so they are already in place when open runs.
        FormView view = FormView.create(p, parent, plugins);
        // The returned view is already open, so callers can read its model and records straight
        // away.
        view.open();
        return view;
    }

    /** The comment page of a batch task, which embeds the evaluation page(s) with their plug-ins bound. */
    public static FormView commentPage(String batchTaskId) {
        // Bound before the comment page opens, so the evaluation pages it embeds while opening get
        // ActEvalObjDetailEdit.
        FormView.bindPlugins("epa_actevalobj_eval", PKG + "ActEvalObjDetailEdit");
        // Declares assessstatus a Label for the pages opened here.
        define(kd.bos.form.control.Label.class, "assessstatus");
        // Opened as a new page with no pk and no parent. The batch task id, for example "710" for
        // task 702's batch, is the only custom param.
        return open("epa_actevalobj_evalmsg", null, null, Map.of("batchTaskId", batchTaskId), new ActEvalObjDetailMsgFormPlugin());
    }

    /** A list of activity 101's objects at node index 2 with the plug-in, under the activity page (tabs as its metadata has). */
    public static kd.bos.mvc.list.ListView list(IFormPlugin plugin, String... dynamicColumns) {
        // The activity page gets the three tabs so the plug-in can reach them, for example to set
        // evaluatedap's text to a count.
        define(kd.bos.form.container.TabPage.class, "tobeevaluatedap", "evaluatingap", "evaluatedap");
        for (String column : dynamicColumns) {
            // Each named column is declared dynamic before the list opens, so a test passes only
            // the columns it checks.
            kd.bos.mvc.list.ListView.defineColumn(column, true);
        }
        // Activity 101 opens in EDIT, since a pk is given, and becomes the list's parent page.
        FormView activity = open("epa_activity", 101L, null, Map.of());
        kd.bos.mvc.list.ListView list = kd.bos.mvc.list.ListView.create("epa_actevalobj", activity, plugin);
        // Both params are set before open, so the plug-in sees activity 101 and node index 2 while
        // loading. A test that changes nodeindex afterwards must call refresh, as the start-type
        // test does.
        list.getFormShowParameter().setCustomParam("activity", 101L);
        list.getFormShowParameter().setCustomParam("nodeindex", 2);
        list.open();
        return list;
    }

    /** The last open child of that form id. */
    public static FormView child(FormView view, String formId) {
        // Closed children are skipped, and among several open ones reduce keeps the last. With
        // none, orElseThrow throws NoSuchElementException.
        return view.getChildren().stream().filter(c -> !c.isClosed() && formId.equals(c.getFormShowParameter().getFormId()))
            .reduce((a, b) -> b).orElseThrow();
    }

    /** Whether a recorded line contains the text. */
    public static boolean has(FormView view, String text) {
        // Matches a substring of any single recorded line, so a check can name part of a line,
        // such as "starttype=自动启动", but not text spread over two lines.
        return view.getRecords().stream().anyMatch(r -> r.contains(text));
    }
}
