/*
 * Builds the shared fixture for the result confirmation tests. The JSON constants are seed sets
 * that reset loads in the order given, and they refer to each other by id, so the other sets point
 * to the users, employees, activity, forms and levels of BASE. Before a page opens, controls,
 * detailControls and ref declare control classes and entity references; form, list and child then
 * open views and find their children, and has and row read back what a test asserts. The store is
 * static, so every test starts with reset.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/** Rows the result-confirmation tests share, and how they open its pages (the calls ./run makes). */
public final class ConfirmSeed {

    /**
     * Users 5 (may run activities), 21..23 (employees 甲 乙 丙, 丙 disabled); levels 71 (1 优秀 from 90, 2 良好 from 80, 3
     * 合格) of score system 61 (0~100); assess form 81 (1 decimal, weighted); workflow 51 (evaluation, confirmation);
     * activity 101; objects 401..403 evaluated at node 4.
     */
    public static final String BASE = """
        {"standin_table": [{"entity": "epa_actevalobj_confirm", "table": "epa_actevalobj"}],
         "bos_user": [
           {"id": 5, "name": "管理员", "number": "admin", "enable": true},
           {"id": 21, "name": "员工甲", "number": "E001", "enable": true},
           {"id": 22, "name": "员工乙", "number": "E002", "enable": true},
           {"id": 23, "name": "员工丙", "number": "E003", "enable": false}],
         "perm_grant": [{"user": 5, "entity": "epa_activity", "permitem": "37LTQSOQE94P"}],
         "hrpi_employee": [
           {"id": 301, "name": "员工甲", "empnumber": "E001", "user": {"id": 21, "_entity": "bos_user"}, "headsculpture": "/img/e001.png"},
           {"id": 302, "name": "员工乙", "empnumber": "E002", "user": {"id": 22, "_entity": "bos_user"}},
           {"id": 303, "name": "员工丙", "empnumber": "E003", "user": {"id": 23, "_entity": "bos_user"}}],
         "hbss_scoresystem": [{"id": 61, "name": "百分制", "maxscore": 100, "minscore": 0}],
         "hbss_perflevel": [
           {"id": 71, "name": "三级", "entryentity": [{"id": 711, "seq": 1, "levelname": "优秀"}, {"id": 712, "seq": 2, "levelname": "良好"}, {"id": 713, "seq": 3, "levelname": "合格"}], "scoremapentryentity": [{"scoresystem": {"id": 61, "_entity": "hbss_scoresystem"}, "levelscoremap": "10", "scoresubentryentity": [{"seq": 1, "minscore": 90, "scoreminoperation": "20"}, {"seq": 2, "minscore": 80, "scoreminoperation": "20", "maxscore": 90, "scoremaxoperation": "10"}, {"seq": 3, "maxscore": 80, "scoremaxoperation": "10"}]}]}],
         "epa_assessform": [
           {"id": 81, "name": "年度考核表", "numaccuracy": "1", "scaletype": "30", "scorecalcway": "1", "evasumlimit": "1", "scoresystem": {"id": 61, "_entity": "hbss_scoresystem"}, "sumperflevel": {"id": 71, "_entity": "hbss_perflevel"}, "sumconf": {"id": 504, "_entity": "epa_sumconf"}, "empinfoconf": 505, "evalway": "1", "issupcalcsum": false, "consistentwitharea": true, "areaconfentry": [{"areareg": {"id": 2, "_entity": "epa_areareg"}, "areaconf": 501, "seq": 1}, {"areareg": {"id": 3, "_entity": "epa_areareg"}, "areaconf": 502, "seq": 2}, {"areareg": {"id": 6, "_entity": "epa_areareg"}, "areaconf": 503, "seq": 3}]}],
         "epa_perfworkflow": [
           {"id": 51, "name": "标准流程", "sumperflevel": {"id": 71, "_entity": "hbss_perflevel"}, "entryentity": [{"node": 4, "isshow": "1", "seq": 1}, {"node": 8, "isshow": "1", "seq": 2}]}],
         "epa_activity": [
           {"id": 101, "name": "年度考核", "period": "2024年", "activitystatus": "30", "perfworkflow": {"id": 51, "_entity": "epa_perfworkflow"}, "assessform": {"id": 81, "_entity": "epa_assessform"}, "dynamicpermission": {"id": 91, "_entity": "epa_dynamicpermission"}}],
         "epa_actevalobj": [
           {"id": 401, "activity": {"id": 101, "_entity": "epa_activity"}, "employee": {"id": 301, "_entity": "hrpi_employee"}, "assessstaus": "20", "assessnode": {"id": 4, "_entity": "pbs_assessnode"}, "nodestatus": "30", "nodeindex": 1, "fsop": 92.5, "flop": "1", "fsopsource": "fsop", "floplevel": {"id": 71, "_entity": "hbss_perflevel"}, "fsopscoresystem": {"id": 61, "_entity": "hbss_scoresystem"}, "modifytime": "2024-12-01 10:00:00"},
           {"id": 402, "activity": {"id": 101, "_entity": "epa_activity"}, "employee": {"id": 302, "_entity": "hrpi_employee"}, "assessstaus": "20", "assessnode": {"id": 4, "_entity": "pbs_assessnode"}, "nodestatus": "30", "nodeindex": 1, "fsop": 85, "flop": "2", "fsopsource": "fsop", "floplevel": {"id": 71, "_entity": "hbss_perflevel"}, "fsopscoresystem": {"id": 61, "_entity": "hbss_scoresystem"}, "modifytime": "2024-12-02 10:00:00"},
           {"id": 403, "activity": {"id": 101, "_entity": "epa_activity"}, "employee": {"id": 303, "_entity": "hrpi_employee"}, "assessstaus": "20", "assessnode": {"id": 4, "_entity": "pbs_assessnode"}, "nodestatus": "30", "nodeindex": 1, "fsop": 70, "flop": "3", "fsopsource": "fsop", "floplevel": {"id": 71, "_entity": "hbss_perflevel"}, "fsopscoresystem": {"id": 61, "_entity": "hbss_scoresystem"}, "modifytime": "2024-12-03 10:00:00"}],
         "hbss_perflevelentry": [
           {"id": 711, "levelseq": "1", "perflevel": 71, "name": "优秀"},
           {"id": 712, "levelseq": "2", "perflevel": 71, "name": "良好"},
           {"id": 713, "levelseq": "3", "perflevel": 71, "name": "合格"}],
         "pbs_assessnode": [
           {"id": 4, "number": "1004_S", "name": "绩效评估", "enable": "1"},
           {"id": 8, "number": "1008_S", "name": "结果确认", "enable": "1"}]}
        """;

    /**
     * Objects at the confirmation node of 101: 404 confirming (with areas and flow 701), 405 and 408 disagreed, 406
     * and 407 terminated.
     */
    public static final String CONFIRMING = """
        {"epa_actevalobj": [
           {"id": 404, "activity": {"id": 101, "_entity": "epa_activity"}, "employee": {"id": 301, "_entity": "hrpi_employee"}, "assessstaus": "20", "assessnode": {"id": 8, "_entity": "pbs_assessnode"}, "nodestatus": "20", "nodeindex": 2, "fsop": 92.5, "flop": "1", "cfsop": 92.5, "cflop": "1", "cfsopsource": "fsop", "cfloplevel": {"id": 71, "_entity": "hbss_perflevel"}, "cfsopscoresystem": {"id": 61, "_entity": "hbss_scoresystem"}, "modifytime": "2024-12-05 10:00:00", "evalflowins": {"id": 701, "_entity": "pbs_flowruproc"}, "assgroup": {"id": 11, "_entity": "epa_assessgroup"}, "perffilev": {"id": 901, "_entity": "pmd_perffile"}, "evalfinishtype": "20", "iscurperiod": true, "sop": 90.5, "lop": "1", "areaentry": [{"areareg": {"id": 2, "_entity": "epa_areareg"}, "areaconf": 501, "areains": 601, "seq": 1}, {"areareg": {"id": 3, "_entity": "epa_areareg"}, "areaconf": 502, "areains": 602, "seq": 2}]},
           {"id": 405, "activity": {"id": 101, "_entity": "epa_activity"}, "employee": {"id": 302, "_entity": "hrpi_employee"}, "assessstaus": "20", "assessnode": {"id": 8, "_entity": "pbs_assessnode"}, "nodestatus": "40", "nodeindex": 2, "fsop": 85, "flop": "2", "cfsop": 85, "cflop": "2", "cfsopsource": "fsop", "cfloplevel": {"id": 71, "_entity": "hbss_perflevel"}, "cfsopscoresystem": {"id": 61, "_entity": "hbss_scoresystem"}, "modifytime": "2024-12-06 10:00:00"},
           {"id": 406, "activity": {"id": 101, "_entity": "epa_activity"}, "employee": {"id": 303, "_entity": "hrpi_employee"}, "assessstaus": "20", "assessnode": {"id": 8, "_entity": "pbs_assessnode"}, "nodestatus": "60", "nodeindex": 2, "fsop": 70, "flop": "3", "cfsop": 70, "cflop": "3", "cfsopsource": "fsop", "cfloplevel": {"id": 71, "_entity": "hbss_perflevel"}, "cfsopscoresystem": {"id": 61, "_entity": "hbss_scoresystem"}, "modifytime": "2024-12-07 10:00:00"},
           {"id": 407, "activity": {"id": 101, "_entity": "epa_activity"}, "employee": {"id": 301, "_entity": "hrpi_employee"}, "assessstaus": "20", "assessnode": {"id": 8, "_entity": "pbs_assessnode"}, "nodestatus": "60", "nodeindex": 2, "fsop": 75, "flop": "3", "cfsop": 75, "cflop": "3", "cfsopsource": "fsop", "cfloplevel": {"id": 71, "_entity": "hbss_perflevel"}, "cfsopscoresystem": {"id": 61, "_entity": "hbss_scoresystem"}, "modifytime": "2024-12-08 10:00:00"},
           {"id": 408, "activity": {"id": 101, "_entity": "epa_activity"}, "employee": {"id": 301, "_entity": "hrpi_employee"}, "assessstaus": "20", "assessnode": {"id": 8, "_entity": "pbs_assessnode"}, "nodestatus": "40", "nodeindex": 2, "fsop": 85, "flop": "2", "cfsop": 82, "cflop": "2", "cfsopsource": "fsop", "cfloplevel": {"id": 71, "_entity": "hbss_perflevel"}, "cfsopscoresystem": {"id": 61, "_entity": "hbss_scoresystem"}, "modifytime": "2024-12-04 10:00:00"}],
         "epa_actobjrecord": [
           {"activity": 101, "actevalobj": 404, "assessnode": 8, "nodeindex": 2, "nodestatus": "20", "assessstaus": "20", "starttype": "2", "createtime": "2024-12-05 10:00:00", "endtime": "2024-12-05 10:00:00", "ose": 92.5, "ole": "1"}]}
        """;

    /**
     * The confirm detail of 404: area configs 501..506, its area instances 601, 602, 604, flow 701 (nodes 731, 732
     * anonymous, cross 733; tasks 751..754), sum, adjustment and area records, file 901.
     */
    public static final String DETAIL = """
        {"standin_table": [
           {"entity": "epa_confirmmsg_info", "table": "epa_actevalobj"},
           {"entity": "epa_confirmmsg_suminfo", "table": "epa_actevalobj"},
           {"entity": "epa_confirmmsg_mpinfo", "table": "epa_actevalobj"},
           {"entity": "epa_confirmmsg_mpsuminfo", "table": "epa_actevalobj"},
           {"entity": "epa_genarea_confirm", "table": "epa_genareains_assign"},
           {"entity": "epa_addsubarea_confirm", "table": "epa_addsubareains_assign"},
           {"entity": "epa_objcustomareains", "table": "epa_custom_areains"},
           {"entity": "epa_attacharea_confirm", "table": "epa_attachareains_assign"}],
         "bos_user": [
           {"id": 24, "name": "王经理", "number": "M01", "enable": true, "picturefield": "/img/m01.png"},
           {"id": 25, "name": "李总监", "number": "M02", "enable": true, "picturefield": "/img/m02.png"}],
         "epa_assessgroup": [{"id": 11, "name": {"zh_CN": "研发组"}}],
         "haos_adminorghr": [{"id": 1001, "name": "研发中心"}],
         "hbpm_positionhr": [{"id": 1101, "name": "高级工程师"}],
         "pmd_perffile": [
           {"id": 901, "employee": {"id": 301, "_entity": "hrpi_employee"}, "adminorg": {"id": 1001, "_entity": "haos_adminorghr"}, "position": {"id": 1101, "_entity": "hbpm_positionhr"}, "assignment": {"id": 1201, "_entity": "hrpi_assignment"}, "employedate": "2021-03-01", "affiliateadminorg": {"id": 1001, "_entity": "haos_adminorghr"}}],
         "epa_areareg": [
           {"id": 2, "number": "normal", "name": "一般指标区"},
           {"id": 3, "number": "plusminus", "name": "加减分区"},
           {"id": 6, "number": "custom", "name": "自定义区"}],
         "epa_areafield": [
           {"id": 801, "number": "indctrname", "name": "指标名称"},
           {"id": 802, "number": "weight", "name": "权重"},
           {"id": 803, "number": "qualityres", "name": "完成情况"},
           {"id": 804, "number": "customfield1", "name": "自定义字段1"},
           {"id": 805, "number": "ose", "name": "综合得分"},
           {"id": 806, "number": "ole", "name": "综合等级"},
           {"id": 807, "number": "eval", "name": "评语"},
           {"id": 808, "number": "indctrscore", "name": "指标分值"},
           {"id": 809, "number": "keyactname", "name": "关键行动"},
           {"id": 810, "number": "attachment", "name": "附件"},
           {"id": 811, "number": "adminorg", "name": "行政组织"},
           {"id": 812, "number": "position", "name": "岗位"},
           {"id": 813, "number": "workyear", "name": "工龄"},
           {"id": 814, "number": "entrytime", "name": "入职日期"}],
         "epa_normalconf": [
           {"id": 501, "areacustname": "业绩指标", "description": "按年度目标评估", "scoresystem": {"id": 61, "_entity": "hbss_scoresystem"}, "entryentity": [{"areafield": {"id": 801, "_entity": "epa_areafield"}, "fieldcustname": "考核指标"}, {"areafield": {"id": 802, "_entity": "epa_areafield"}}, {"areafield": {"id": 803, "_entity": "epa_areafield"}, "fieldcustname": "达成情况"}]}],
         "epa_plusminusconf": [
           {"id": 502, "areacustname": "加减分", "pluslimit": 10, "minuslimit": -10, "entryentity": [{"areafield": {"id": 801, "_entity": "epa_areafield"}, "fieldcustname": "加减分项"}]}],
         "epa_customareaconf": [
           {"id": 503, "areacustname": "个人总结", "entryentity": [{"areafield": {"id": 804, "_entity": "epa_areafield"}, "fieldcustname": "年度总结"}]}],
         "epa_sumconf": [
           {"id": 504, "areacustname": "综合评价", "isshowinflow": true, "description": "各节点加权", "entryentity": [{"areafield": {"id": 805, "_entity": "epa_areafield"}}, {"areafield": {"id": 806, "_entity": "epa_areafield"}, "fieldcustname": "绩效等级"}, {"areafield": {"id": 807, "_entity": "epa_areafield"}}]}],
         "epa_empinfoconf": [
           {"id": 505, "entryentity": [{"areafield": {"id": 811, "_entity": "epa_areafield"}, "seq": 1, "isshow": true}, {"areafield": {"id": 812, "_entity": "epa_areafield"}, "seq": 2, "isshow": true}, {"areafield": {"id": 813, "_entity": "epa_areafield"}, "seq": 3, "isshow": true}, {"areafield": {"id": 814, "_entity": "epa_areafield"}, "seq": 4, "isshow": false}]}],
         "pbs_flowdefnode": [
           {"id": 721, "name": "上级评估", "anonymity": "not_anonymous"},
           {"id": 722, "name": "隔级评估", "anonymity": "anonymous"},
           {"id": 723, "name": "跨级评估"}],
         "pbs_flowruproc": [{"id": 701, "actevalobj": 404, "activity": 101, "workflowtype": "2", "procstatus": "20"}],
         "pbs_flowrunode": [
           {"id": 731, "flowruproc": {"id": 701, "_entity": "pbs_flowruproc"}, "flownodedef": {"id": 721, "_entity": "pbs_flowdefnode"}, "name": "上级评估", "index": 1, "nodestatus": "30", "nodeweight": 60, "iscrossnode": false},
           {"id": 732, "flowruproc": {"id": 701, "_entity": "pbs_flowruproc"}, "flownodedef": {"id": 722, "_entity": "pbs_flowdefnode"}, "name": "隔级评估", "index": 2, "nodestatus": "30", "nodeweight": 40, "iscrossnode": false},
           {"id": 733, "flowruproc": {"id": 701, "_entity": "pbs_flowruproc"}, "flownodedef": {"id": 723, "_entity": "pbs_flowdefnode"}, "name": "跨级评估", "index": 3, "nodestatus": "30", "nodeweight": 0, "iscrossnode": true}],
         "pbs_flowrurole": [
           {"id": 741, "flowrunode": {"id": 731, "_entity": "pbs_flowrunode"}, "name": "直接上级", "roleweight": 100, "turnoversort": 1},
           {"id": 742, "flowrunode": {"id": 732, "_entity": "pbs_flowrunode"}, "name": "隔级上级", "roleweight": 100, "turnoversort": 1},
           {"id": 743, "flowrunode": {"id": 733, "_entity": "pbs_flowrunode"}, "name": "跨级评估人", "roleweight": 100, "turnoversort": 1}],
         "pbs_flowrutask": [
           {"id": 751, "flowruproc": {"id": 701, "_entity": "pbs_flowruproc"}, "flowrunode": {"id": 731, "_entity": "pbs_flowrunode"}, "flowrurole": {"id": 741, "_entity": "pbs_flowrurole"}, "actevalobj": 404, "handler": {"id": 24, "_entity": "bos_user"}, "taskstatus": "40", "endtime": "2024-11-20 10:00:00"},
           {"id": 752, "flowruproc": {"id": 701, "_entity": "pbs_flowruproc"}, "flowrunode": {"id": 732, "_entity": "pbs_flowrunode"}, "flowrurole": {"id": 742, "_entity": "pbs_flowrurole"}, "actevalobj": 404, "handler": {"id": 25, "_entity": "bos_user"}, "taskstatus": "40", "endtime": "2024-11-22 10:00:00"},
           {"id": 753, "flowruproc": {"id": 701, "_entity": "pbs_flowruproc"}, "flowrunode": {"id": 733, "_entity": "pbs_flowrunode"}, "flowrurole": {"id": 743, "_entity": "pbs_flowrurole"}, "actevalobj": 404, "handler": {"id": 24, "_entity": "bos_user"}, "taskstatus": "40", "endtime": "2024-11-23 10:00:00"},
           {"id": 754, "flowruproc": {"id": 701, "_entity": "pbs_flowruproc"}, "flowrunode": {"id": 732, "_entity": "pbs_flowrunode"}, "flowrurole": {"id": 742, "_entity": "pbs_flowrurole"}, "actevalobj": 404, "handler": {"id": 5, "_entity": "bos_user"}, "taskstatus": "40", "endtime": "2024-11-24 10:00:00"}],
         "epa_evalsumareains": [
           {"id": 761, "flowrutask": {"id": 751, "_entity": "pbs_flowrutask"}, "actevalobj": 404, "activity": 101, "ose": 91.456, "ole": "1", "eval": "表现突出", "modifytime": "2024-11-20 10:00:00"},
           {"id": 762, "flowrutask": {"id": 752, "_entity": "pbs_flowrutask"}, "actevalobj": 404, "activity": 101, "ose": 93, "ole": "1", "eval": "", "modifytime": "2024-11-22 10:00:00"}],
         "epa_evaladj_detail": [
           {"id": 771, "flowrutask": {"id": 754, "_entity": "pbs_flowrutask"}, "actevalobj": 404, "flowrunode": {"id": 732, "_entity": "pbs_flowrunode"}, "flowrurole": {"id": 742, "_entity": "pbs_flowrurole"}, "batcs": 93, "atcs": 92.5, "batcl": "1", "atcl": "1", "ins": "统一校准"}],
         "epa_genareains_assign": [
           {"id": 601, "actevalobj": 404, "areaactevalobj": {"id": 404, "_entity": "epa_actevalobj"}, "areaconf": 501, "areascore": 60, "areaweight": 70, "soz": 63.456, "entryentity": [{"id": 6011, "indctrname": "销售额", "weight": 40, "indctrscore": 0, "qualityres": "完成120%", "ies": 95.25}, {"id": 6012, "indctrname": "回款率", "weight": 30, "indctrscore": 0, "qualityres": "完成98%", "ies": 88}]}],
         "epa_addsubareains_assign": [
           {"id": 602, "actevalobj": 404, "areaactevalobj": {"id": 404, "_entity": "epa_actevalobj"}, "areaconf": 502, "soz": 3, "entryentity": [{"id": 6021, "indctrname": "创新奖", "ies": 3, "addscoremax": 5, "subscoremin": 0}]}],
         "epa_gen_areains": [
           {"id": 781, "flowrutask": {"id": 751, "_entity": "pbs_flowrutask"}, "actevalobj": 404, "area": 601, "areaconf": 501, "modifytime": "2024-11-20 10:00:00", "entryentity": [{"indicator": 6011, "soe": 95, "eval": "超额完成", "weight": 40, "qualityres": "完成120%"}, {"indicator": 6012, "soe": 88, "eval": "基本达成", "weight": 30, "qualityres": "完成98%"}]},
           {"id": 782, "flowrutask": {"id": 752, "_entity": "pbs_flowrutask"}, "actevalobj": 404, "area": 601, "areaconf": 501, "modifytime": "2024-11-22 10:00:00", "entryentity": [{"indicator": 6011, "soe": 96, "eval": "认可", "weight": 40, "qualityres": "完成120%"}]}],
         "epa_custom_areains": [
           {"id": 791, "flowrutask": {"id": 751, "_entity": "pbs_flowrutask"}, "actevalobj": 404, "areaconf": 503, "customfield1": {"zh_CN": "全年目标达成"}, "modifytime": "2024-11-20 10:00:00"}],
         "epa_attachconf": [
           {"id": 506, "areacustname": "述职材料", "description": "上传年度述职报告", "entryentity": [{"areafield": {"id": 809, "_entity": "epa_areafield"}, "fieldcustname": "材料名称"}, {"areafield": {"id": 810, "_entity": "epa_areafield"}}]}],
         "epa_attachareains_assign": [
           {"id": 604, "actevalobj": 404, "areaactevalobj": {"id": 404, "_entity": "epa_actevalobj"}, "areaconf": 506, "entryentity": [{"id": 6041, "keyactname": "年度述职报告"}, {"id": 6042, "keyactname": "项目总结"}]}],
         "hrpi_assignment": [{"id": 1201, "employee": 301, "workyear": 6.5, "comserviceyear": 3.0}]}
        """;

    /**
     * Dynamic permission 91 of activity 101 at the confirmation node: hides the add/subtract area 502, quality
     * result, comments, position; scores show the result only, comments the last only.
     */
    public static final String PERM = """
        {"epa_dynamicpermission": [
           {"id": 91, "number": "DP01", "name": "年度权限", "bindtype": "1", "contentareas": "{\\"8\\": [{\\"areapageInsId\\": 505, \\"areaDisplay\\": true, \\"fieldEntries\\": [{\\"areaFieldId\\": 812, \\"fieldDisplay\\": false}]}, {\\"areapageId\\": 2, \\"areapageInsId\\": 501, \\"areaDisplay\\": true, \\"fieldEntries\\": [{\\"areaFieldId\\": 803, \\"fieldDisplay\\": false}]}, {\\"areapageId\\": 3, \\"areapageInsId\\": 502, \\"areaDisplay\\": false}, {\\"areapageId\\": 5, \\"areapageInsId\\": 504, \\"areaDisplay\\": true, \\"fieldEntries\\": [{\\"areaFieldId\\": 807, \\"fieldDisplay\\": false}]}]}", "scopeareas": "{\\"8\\": [{\\"scoreContentId\\": 931, \\"scoreShowAreaId\\": 941}, {\\"scoreContentId\\": 932, \\"scoreShowAreaId\\": 942}]}"}],
         "epa_scorecontent": [{"id": 931, "number": "sum", "index": 1}, {"id": 932, "number": "comment", "index": 2}],
         "epa_scoreshowarea": [
           {"id": 941, "number": "show_result", "scorecontent": 931},
           {"id": 942, "number": "show_last", "scorecontent": 932}]}
        """;

    /** Completed objects 410 (confirmed through the workflow) and 411 (end-confirmed), with their node records. */
    public static final String DONE = """
        {"epa_actevalobj": [
           {"id": 410, "activity": {"id": 101, "_entity": "epa_activity"}, "employee": {"id": 301, "_entity": "hrpi_employee"}, "assessstaus": "30", "assessnode": {"id": 8, "_entity": "pbs_assessnode"}, "nodestatus": "30", "nodeindex": 2, "cfsop": 90, "cflop": "1", "cfloplevel": {"id": 71, "_entity": "hbss_perflevel"}, "modifytime": "2024-12-10 10:00:00", "assgroup": {"id": 11, "_entity": "epa_assessgroup"}, "perffilev": {"id": 901, "_entity": "pmd_perffile"}, "evalfinishtype": "30", "sop": 88, "lop": "2", "fsop": 90, "flop": "1"},
           {"id": 411, "activity": {"id": 101, "_entity": "epa_activity"}, "employee": {"id": 302, "_entity": "hrpi_employee"}, "assessstaus": "30", "assessnode": {"id": 8, "_entity": "pbs_assessnode"}, "nodestatus": "70", "nodeindex": 2, "cfsop": 82.5, "cflop": "2", "cfloplevel": {"id": 71, "_entity": "hbss_perflevel"}, "modifytime": "2024-12-10 10:00:00", "assgroup": {"id": 11, "_entity": "epa_assessgroup"}, "perffilev": {"id": 901, "_entity": "pmd_perffile"}, "evalfinishtype": "30", "sop": 88, "lop": "2", "fsop": 90, "flop": "1"}],
         "epa_actobjrecord": [
           {"activity": 101, "actevalobj": 410, "assessnode": 8, "nodeindex": 2, "nodestatus": "20", "createtime": "2024-12-01 10:00:00", "endtime": "2024-12-01 10:00:00"},
           {"activity": 101, "actevalobj": 410, "assessnode": 8, "nodeindex": 2, "nodestatus": "30", "createtime": "2024-12-09 10:00:00", "endtime": "2024-12-09 11:30:00"},
           {"activity": 101, "actevalobj": 411, "assessnode": 8, "nodeindex": 2, "nodestatus": "70", "createtime": "2024-12-10 09:00:00", "endtime": "2024-12-10 09:15:00"}],
         "wf_procinst": [
           {"id": 951, "businesskey": "410", "entity": "epa_actevalobj_confirm", "status": "2", "ended": true, "records": [{"user": 21, "message": "同意", "time": "2024-12-09 11:30:00"}]},
           {"id": 952, "businesskey": "411", "entity": "epa_actevalobj_confirm", "status": "2", "ended": true, "records": [{"user": 22, "message": "不同意", "time": "2024-12-10 09:10:00"}]}],
         "wf_historicalprocesses": [
           {"id": 961, "businesskey": "410", "entitynumber": "epa_actevalobj_confirm", "endtype": "10", "modifydate": "2024-12-09 11:30:00"},
           {"id": 962, "businesskey": "411", "entitynumber": "epa_actevalobj_confirm", "endtype": "20", "modifydate": "2024-12-10 09:15:00"}]}
        """;

    /** Confirm-node records of 405: confirmed with 85, disagreed, confirmed with 88.5, disagreed. */
    public static final String RECORDS = """
        {"epa_actobjrecord": [
           {"activity": 101, "actevalobj": 405, "assessnode": 8, "nodeindex": 2, "nodestatus": "20", "assessstaus": "20", "starttype": "2", "ose": 85, "ole": "2", "createtime": "2024-12-06 09:00:00", "endtime": "2024-12-06 09:00:00"},
           {"activity": 101, "actevalobj": 405, "assessnode": 8, "nodeindex": 2, "nodestatus": "40", "assessstaus": "20", "starttype": "2", "ose": 85, "ole": "2", "createtime": "2024-12-06 10:00:00", "endtime": "2024-12-06 10:00:00"},
           {"activity": 101, "actevalobj": 405, "assessnode": 8, "nodeindex": 2, "nodestatus": "20", "assessstaus": "20", "starttype": "2", "ose": 88.5, "ole": "2", "createtime": "2024-12-07 10:00:00", "endtime": "2024-12-07 10:00:00"},
           {"activity": 101, "actevalobj": 405, "assessnode": 8, "nodeindex": 2, "nodestatus": "30", "assessstaus": "20", "starttype": "2", "ose": 88.5, "ole": "2", "createtime": "2024-12-08 10:00:00", "endtime": "2024-12-08 10:00:00"}]}
        """;

    /**
     * Year-list activity 102 (workflow 52 with summary node, rule 95: two quarters 30%/70%): 412 summed by rule, 413
     * a past period put in by hand.
     */
    public static final String MP = """
        {"epa_perfworkflow": [
           {"id": 52, "name": "年度名单流程", "sumperflevel": {"id": 71, "_entity": "hbss_perflevel"}, "mpnumaccuracy": "2", "mpscaletype": "30", "entryentity": [{"node": 4, "isshow": "1", "seq": 1}, {"node": 5, "isshow": "1", "seq": 2}, {"node": 8, "isshow": "1", "seq": 3}]}],
         "epa_mpruleset": [
           {"id": 95, "name": "季度汇总", "mpformula": "Q1×30% + Q2×70%", "mpmode": "2", "entryentity": [{"timetag": "2024Q1", "weight": 30}, {"timetag": "2024Q2", "weight": 70}]}],
         "epa_activity": [
           {"id": 102, "name": "2024年度名单", "period": "2024年", "activitystatus": "30", "perfworkflow": {"id": 52, "_entity": "epa_perfworkflow"}, "assessform": {"id": 81, "_entity": "epa_assessform"}, "isgenextmpsop": true, "isneedmpgenway": true, "mpsopcategory": "Y", "mpgenway": "1", "mprule": {"id": 95, "_entity": "epa_mpruleset"}}],
         "epa_actevalobj": [
           {"id": 412, "activity": {"id": 102, "_entity": "epa_activity"}, "employee": {"id": 302, "_entity": "hrpi_employee"}, "assgroup": {"id": 11, "_entity": "epa_assessgroup"}, "perffilev": {"id": 901, "_entity": "pmd_perffile"}, "assessstaus": "20", "assessnode": {"id": 8, "_entity": "pbs_assessnode"}, "nodestatus": "20", "nodeindex": 3, "iscurperiod": true, "assessperiod": "2024Q2", "evalfinishtype": "20", "mpsopendway": "1", "mpsopgenway": "1", "mpsop": 86.456, "mplop": "2", "sop": 88.5, "lop": "2", "fsop": 87, "flop": "2", "cfsop": 87, "cflop": "2", "floplevel": {"id": 71, "_entity": "hbss_perflevel"}, "cfloplevel": {"id": 71, "_entity": "hbss_perflevel"}, "modifytime": "2024-12-11 10:00:00"},
           {"id": 413, "activity": {"id": 102, "_entity": "epa_activity"}, "employee": {"id": 303, "_entity": "hrpi_employee"}, "assgroup": {"id": 11, "_entity": "epa_assessgroup"}, "perffilev": {"id": 901, "_entity": "pmd_perffile"}, "assessstaus": "20", "assessnode": {"id": 8, "_entity": "pbs_assessnode"}, "nodestatus": "20", "nodeindex": 3, "iscurperiod": false, "assessperiod": "2024Q1", "evalfinishtype": "30", "mpsopendway": "2", "mpsopgenway": "1", "sop": 80, "lop": "3", "fsop": 80, "flop": "3", "cfsop": 80, "cflop": "3", "floplevel": {"id": 71, "_entity": "hbss_perflevel"}, "cfloplevel": {"id": 71, "_entity": "hbss_perflevel"}, "modifytime": "2024-12-11 10:00:00"}],
         "epa_mpcalcitem": [
           {"id": 971, "evaobj": 412, "period": "2024Q1", "timetag": "2024Q1", "sop": 84.5, "lop": "2", "perfleve": {"id": 71, "_entity": "hbss_perflevel"}, "perffilev": {"id": 901, "_entity": "pmd_perffile"}},
           {"id": 972, "evaobj": 412, "period": "2024Q2", "timetag": "2024Q2", "sop": 87.25, "lop": "2", "perfleve": {"id": 71, "_entity": "hbss_perflevel"}, "perffilev": {"id": 901, "_entity": "pmd_perffile"}}]}
        """;

    /**
     * No instances: every member is static.
     */
    private ConfirmSeed() {
    }

    /** A fresh store with the rows given, user 5 of org 10. */
    public static void reset(String... json) {
        // Clearing first keeps rows saved by an earlier test, such as the record written by
        // saveNodeRecords or the row changed in ConfirmEvalRecordSumEditTest, out of the next one.
        Store.reset();
        // Seeds go in argument order; every test passes BASE first, since the later sets refer to
        // its ids: CONFIRMING's objects to activity 101 and employees 301..303, DETAIL's tasks to
        // object 404 of CONFIRMING. With no arguments the store stays empty.
        for (String j : json) {
            // DONE and CONFIRMING both hold epa_actevalobj rows with ids distinct from BASE's
            // 401..403, so either can be loaded on top of BASE.
            Store.seed(j);
        }
        // The current user after every reset is 5, the one granted the epa_activity permission;
        // tests that act as the confirming employee call RequestContext.set(21L, 10L) afterwards,
        // since user 21 belongs to employee 301.
        RequestContext.set(5L, 10L);
    }

    /** Controls of these keys are made of that class in the views opened afterwards. */
    public static void controls(Class<? extends Control> type, String... keys) {
        // Each key is declared separately with the same class, so one call covers several controls
        // of one kind, such as the three value labels of the general area template; an empty keys
        // array declares nothing.
        for (String key : keys) {
            FormView.defineControl(key, type);
        }
    }

    /** The controls of the confirm detail pages whose keys the host does not guess, and its sum card's references. */
    public static void detailControls() {
        // The employee head picture is an Image; BASE gives employee 301 a picture path.
        controls(Image.class, "headsculpture");
        // Labels, so their setText calls are recorded, such as position.setText with the position
        // name that ConfirmEvalRecordEditTest expects from performance file 901's position 1101.
        controls(Label.class, "name", "number", "adminorg", "position", "mpresult");
        // The two card entries hold summary records and evaluation records;
        // ConfirmGenAreaTplEditTest asserts on evalrecordentry's rows and on its setChildVisible
        // calls.
        controls(CardEntry.class, "sumrecordentry", "evalrecordentry");
        // combo_decision is declared as a combo field, so the detail pages get a ComboEdit for it.
        controls(ComboEdit.class, "combo_decision");
        // Each pair is an entry field and the entity it refers to: handler to users, sumrecord to
        // summary area instances, flowrunode and flowrurole to the flow's nodes and roles,
        // objadjrecord to adjustment details.
        for (String[] f : new String[][] {{"handler", "bos_user"}, {"sumrecord", "epa_evalsumareains"},
            {"flowrunode", "pbs_flowrunode"}, {"flowrurole", "pbs_flowrurole"}, {"objadjrecord", "epa_evaladj_detail"}}) {
            // Registered on the summary template's entry; the general area test reads handler.name
            // from rows of this kind of entry, so the reference has to be known before the
            // template opens.
            ref("epa_confirm_sumareatpl", "sumrecordentry." + f[0], f[1]);
            // The same field and entity for the general area template's entry; the loop runs five
            // times, giving ten registrations in all.
            ref("epa_confirm_genareatpl", "evalrecordentry." + f[0], f[1]);
        }
    }

    /** Tells the form that a field (ENTRY.FIELD for an entry's) refers to an entity, as its metadata would. */
    public static void ref(String formId, String field, String entity) {
        // The key is split on a literal dot, the backslash keeping the regex from matching any
        // character. With two parts, as in evalrecordentry.handler, the field is registered on the
        // entry type evalrecordentry; with one part, on the form's own type. With more than two
        // parts only the first names the entry and the last the field, and the middle parts are
        // ignored. The registered value is a new DynamicObject of the target entity's type.
        String[] f = field.split("\\.");
        (f.length > 1 ? Store.type(formId).entryType(f[0]) : Store.type(formId))
            .register(f[f.length - 1], new DynamicObject(Store.type(entity)));
    }

    /** The form (of a stored row in VIEW when pk is given), opened under parent with these parameters. */
    public static FormView form(String formId, Object pk, FormView parent, Map<String, Object> params, IFormPlugin... plugins) {
        // A fresh parameter on each call, so settings from one open never reach another.
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        // With a pk, as 404L in ConfirmEvalRecordEditTest, the row is opened in VIEW; the template
        // tests pass null and get ADDNEW, reading their object only from the parameters.
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.VIEW);
        // Every entry becomes a custom parameter under its own key, and Map.of() passes none;
        // because Map.of rejects null values, a caller cannot pass a null parameter this way.
        params.forEach(p::setCustomParam);
        // The plugins go to this one view; ConfirmEvalRecordSumEditTest instead binds plugins by
        // form id for views it does not create. With none, as for the parent in
        // ConfirmEvalRecordEditTest, the call still opens the form.
        FormView view = FormView.create(p, parent, plugins);
        // Opened before returning, so the records a test reads right after form returns already
        // hold what happened while opening, such as labels and titles.
        view.open();
        return view;
    }

    /**
     * The list of evaluation objects of activity 101 at node index 2, under the activity page (its tabs count),
     * with the layout columns the confirm lists fill.
     */
    public static ListView list(IFormPlugin plugin) {
        // Declared before the activity page opens below, so its three tabs exist as TabPage
        // controls for the list under it.
        controls(TabPage.class, "tobeconfirmedap", "confirmingap", "confirmedap");
        // Each of the four columns is declared with the same false flag before the list opens.
        for (String column : new String[] {"assessstarttime", "assessendtime", "currenthandler", "operation"}) {
            ListView.defineColumn(column, false);
        }
        // Activity 101 from BASE is opened in VIEW as the list's parent page, with no plugin.
        FormView page = form("epa_activity", 101L, null, Map.of());
        // The list is created under that page with the plugin under test, such as a ConfirmedList.
        ListView list = ListView.create("epa_actevalobj", page, plugin);
        // Parameters go on the list's show parameter before open, so they are in place when the
        // list opens.
        list.getFormShowParameter().setCustomParam("activity", 101L);
        // Node index 2 is the confirmation node's place in workflow 51; the objects of CONFIRMING
        // and DONE carry nodeindex 2, while BASE's 401..403 carry 1.
        list.getFormShowParameter().setCustomParam("nodeindex", 2);
        list.open();
        // Returned already open; tests fire hyperlinks on its rows, such as employee.name on rows
        // 0 and 1.
        return list;
    }

    /** The last child form of that id. */
    public static FormView child(FormView view, String formId) {
        // Scans the children in order and keeps those with the given form id; the reduce keeps the
        // last of them, so after several opens of the same form the newest one is returned. With
        // no match, orElseThrow throws NoSuchElementException and the test fails at this call.
        return view.getChildren().stream().filter(c -> formId.equals(c.getFormShowParameter().getFormId()))
            .reduce((a, b) -> b).orElseThrow();
    }

    /**
     * Matches a whole record line exactly, its form id prefix included; a test that needs a
     * pattern filters the records itself, as ConfirmEvalRecordEditTest does with a regular
     * expression.
     */
    public static boolean has(FormView view, String line) {
        return view.getRecords().contains(line);
    }

    /**
     * Gives the stored row; a test that changes it saves it back with Store.save, as
     * ConfirmEvalRecordSumEditTest does for 411.
     */
    public static DynamicObject row(String entity, long id) {
        return Store.row(entity, id);
    }
}
