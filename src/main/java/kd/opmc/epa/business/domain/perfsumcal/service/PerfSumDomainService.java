/*
 * Moves evaluation objects (epa_actevalobj) into the result-summary node or through it in batches,
 * and can delete an activity's summary data-sync scheme. dealSumCal and dealEndEvalSum first load
 * the activity's summary settings. They check each object against the to-be-summarised rule in
 * PerfSumResultDomainService and append one failure line per rejected object to the caller's
 * StringBuilder. Each passing object gets the node, status and modifier fields, and all passing
 * objects are saved in one batch. The return value is the failure count, while the details build
 * up in message.
 */
package kd.opmc.epa.business.domain.perfsumcal.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.mp.enums.MpSopEndWayEnum;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * 结果汇总节点的处理：汇总计算、结束汇总，以及考核活动的汇总取数方案（epa_perfsumdatasync）
 */
public class PerfSumDomainService {

    private static final String ENTITY_ACTEVALOBJ = "epa_actevalobj";

    /** 汇总取数方案 */
    private static final String ENTITY_DATA_SYNC_SCHEME = "epa_perfsumdatasync";

    /**
     * Supplies the summary settings, the list-membership check and the summary node constant used
     * by both batch methods.
     */
    private final PerfSumResultDomainService resultDomainService = new PerfSumResultDomainService();

    /**
     * 删除考核活动的汇总取数方案
     */
    public void clearPerfSumDataSyncScheme(long activityId) {
        // The filter is on activity id only, so every scheme row of that activity is deleted,
        // whatever its other fields hold.
        new HRBaseServiceHelper(ENTITY_DATA_SYNC_SCHEME).deleteByFilter(new QFilter[]{new QFilter("activity", "=", activityId)});
    }

    /**
     * 汇总计算：待汇总的评估对象按汇总规则计算汇总结果，并进入结果汇总节点（汇总中）；返回失败数，失败原因逐行追加到 message
     */
    public int dealSumCal(StringBuilder message, DynamicObject[] evalObjs, int nodeIndex, Long activityId) {
        // onlyAssessForm is false, so the workflow's summary settings override the assessment
        // form's; the same setBo is handed to calculate for every object.
        PerfSumResultSetBo setBo = this.resultDomainService.getPerfSumDataDealSetByActivityId(activityId, false);
        PerfSumCalDomainService calDomainService = new PerfSumCalDomainService();
        List<DynamicObject> passed = new ArrayList<>(evalObjs.length);
        for (DynamicObject evalObj : evalObjs) {
            // The list check runs first, and calculate is reached only for objects on the list; a
            // non-null string from either branch marks the object as failed.
            String failure = this.resultDomainService.checkEvaObjNotInToBeMP(nodeIndex, evalObj) ? notInListMessage()
                    : calDomainService.calculate(evalObj, setBo);
            if (failure != null) {
                appendFailure(message, evalObj, failure);
                // Failed objects are left untouched and are not part of the save below.
                continue;
            }
            this.enterPerfSumNode(evalObj, nodeIndex, AssessNodeStatusEnum.MPING.getStatus());
            passed.add(evalObj);
        }
        // One save covers every passing object; nothing is written when none pass.
        this.save(passed);
        // Example: 5 objects with 3 passing return 2.
        return evalObjs.length - passed.size();
    }

    /**
     * 结束汇总：已有汇总得分的待汇总评估对象结束结果汇总节点（已汇总），汇总结果成为最终结果；返回失败数
     */
    public int dealEndEvalSum(StringBuilder message, DynamicObject[] evalObjs, int nodeIndex, Long activityId) {
        PerfSumResultSetBo setBo = this.resultDomainService.getPerfSumDataDealSetByActivityId(activityId, false);
        List<DynamicObject> passed = new ArrayList<>(evalObjs.length);
        for (DynamicObject evalObj : evalObjs) {
            if (this.resultDomainService.checkEvaObjNotInToBeMP(nodeIndex, evalObj)) {
                appendFailure(message, evalObj, notInListMessage());
                continue;
            }
            // An object cannot end the node without a summary score (mpsop), whether it came from
            // calculate or from manual entry.
            if (evalObj.getBigDecimal("mpsop") == null) {
                appendFailure(message, evalObj, ResManager.loadKDString("请先进行汇总计算或录入汇总得分。",
                        "PerfSumDomainService_1", "opmc-epa-business"));
                continue;
            }
            this.enterPerfSumNode(evalObj, nodeIndex, AssessNodeStatusEnum.MPED.getStatus());
            evalObj.set("mpsopendway", MpSopEndWayEnum.END_SUMMARY.getCode());
            // The summary score and level are copied into the final fields, with mpsop recorded as
            // their source; the score system id is null when neither the form nor the workflow
            // names one.
            evalObj.set("fsop", evalObj.getBigDecimal("mpsop"));
            evalObj.set("flop", evalObj.getString("mplop"));
            evalObj.set("fsopsource", "mpsop");
            evalObj.set("fsopscoresystem", setBo.getScoreSystemId());
            evalObj.set("floplevel", setBo.getPerfLevelId());
            passed.add(evalObj);
        }
        this.save(passed);
        return evalObjs.length - passed.size();
    }

    /**
     * Sets the shared node fields: assessstaus always becomes in progress, and modifier/modifytime
     * record the current user and time; callers set any extra fields and do the save.
     */
    private void enterPerfSumNode(DynamicObject evalObj, int nodeIndex, String nodeStatus) {
        evalObj.set("assessnode", PerfSumResultDomainService.PERF_SUM_NODE);
        evalObj.set("nodeindex", nodeIndex);
        evalObj.set("nodestatus", nodeStatus);
        evalObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
        evalObj.set("modifier", UserServiceHelper.getCurrentUserId());
        evalObj.set("modifytime", new Date());
    }

    private void save(List<DynamicObject> evalObjs) {
        // An empty list skips the save call entirely.
        if (!evalObjs.isEmpty()) {
            new HRBaseServiceHelper(ENTITY_ACTEVALOBJ).save(evalObjs.toArray(new DynamicObject[0]));
        }
    }

    private static String notInListMessage() {
        return ResManager.loadKDString("“结果汇总>待汇总”列表找不到该数据。", "PerfSumDomainService_0", "opmc-epa-business");
    }

    /**
     * Failures are joined by newlines, with none before the first; each line reads name (employee
     * number): reason, built from the localized pattern PerfSumDomainService_2.
     */
    private static void appendFailure(StringBuilder message, DynamicObject evalObj, String failure) {
        if (message.length() > 0) {
            message.append('\n');
        }
        message.append(ResManager.loadKDString("{0}（{1}）：{2}", "PerfSumDomainService_2", "opmc-epa-business",
                evalObj.getString("employee.name"), evalObj.getString("employee.empnumber"), failure));
    }
}
