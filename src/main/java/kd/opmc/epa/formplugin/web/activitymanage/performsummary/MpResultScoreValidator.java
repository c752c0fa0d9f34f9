/*
 * Checks imported performance-summary rows after the importer's own data checks and writes a row
 * log for each problem found. The constructor loads the activity's summary settings once, and
 * commonValidate uses them for every row. For each row it checks the perf file against the
 * supplied evaluation-object map, then the activity number, the score's decimal places and range,
 * and the level text. Besides checking, it rewrites each row's JSON: mplop becomes the looked-up
 * level value and mpsopgenway is set to the result-import code. validate then logs a passed
 * message for the clean rows whenever any row has an error.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.opmc.epa.business.domain.mp.enums.MpSopGenWayEnum;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;
import kd.opmc.epa.common.constants.PerformSummaryConstants;

/**
 * @Description 基础资料导入 绩效结果汇总 校验逻辑处理器
 */
public class MpResultScoreValidator  extends AbstractValidateHandler {

    private static final Log LOG = LogFactory.getLog(MpResultScoreValidator.class);

    /**
     * Summary settings (level map, decimal accuracy, perf level) loaded once in the constructor
     * and read for every row of every batch this instance validates.
     */
    private final PerfSumResultSetBo perfSumResultSetBo;

    public static final String MAX_SCORE = "scoresystem.maxscore";

    public static final String MIN_SCORE = "scoresystem.minscore";

    private final Long activityId;

    /**
     * Keyed by perf file number, as looked up from the imported perffile number; rows whose number
     * is absent are rejected.
     */
    private final Map<String, DynamicObject>  evaObjMap;

    /**
     * 设置校验顺序
     *
     * @return AFTER - 在数据校验之后进行导入
     */
    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.AFTER;
    }

    /**
     * Building the validator queries the settings immediately, so it must be created only after
     * the activity exists.
     */
    public MpResultScoreValidator(Long activityId,Map<String, DynamicObject>  evaObjMap) {
        this.activityId = activityId;
        this.evaObjMap  = evaObjMap;
        PerfSumResultDomainService perfSumResultDomainService = new PerfSumResultDomainService();
        this.perfSumResultSetBo = perfSumResultDomainService.getPerfSumDataDealSetByActivityId(activityId, false);
    }

    @Override
    public void validate(List<ImportBillData> importBillDataList, ImportLog importLog) {
        // A null or empty batch produces no logs at all.
        if (ObjectUtils.isEmpty(importBillDataList)) {
            return;
        }
        long start = System.currentTimeMillis();
        commonValidate(importBillDataList, importLog);
        long end = System.currentTimeMillis();
        LOG.info(MessageFormat.format("#2#MpResultImportListPlugin#validate#commonValidate cost:{0} ms", end - start));
        // Passed messages are written only when at least one error exists. Only the error map of
        // the first row's sheet is consulted, and rows are matched to it by their start index.
        if (importBillDataList.size() > 0 && importLog.getRowErrors().size() > 0) {
            // 有错误行时，为其余行记录校验通过的日志
            Map<Integer, ImportRowErrorLog> errorLogMap = importLog.getRowErrors().get(importBillDataList.get(0).getSheetName());
            if (errorLogMap != null && errorLogMap.size() > 0) {
                Set<Integer> errorLine = errorLogMap.keySet();
                for (ImportBillData item : importBillDataList) {
                    if (!errorLine.contains(item.getStartIndex())) {
                        importLog.writeRowLog(item.getSheetName(), item.getStartIndex(), item.getEndIndex(), ResManager.loadKDString("数据校验正确", "MpResultScoreValidator_0", "opmc-epa-formplugin", new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * 描述:通用业务逻辑验证
     *
     * @param impDataList 导入数据
     * @param importLog   导入日志
     */
    private void commonValidate(List<ImportBillData> impDataList, ImportLog importLog) {
        // 绩效等级：名称 -> 编号
        Map<String, String> levelNumMap = perfSumResultSetBo.getLevelNameMap();
        // Inverts the settings map so imported level text can be looked up by the original map's
        // values. When two entries share a value, the entry iterated last wins.
        Map<String, String> levelNameMap = new HashMap<>(16);
        if (levelNumMap != null) {
            for (Map.Entry<String, String> tabKeyEntry : levelNumMap.entrySet()) {
                levelNameMap.put(tabKeyEntry.getValue(), tabKeyEntry.getKey());
            }
        }
        //设置的小数位数，导入值的小数位数不能超过它
        int numAccuracy = Integer.parseInt(perfSumResultSetBo.getNumAccuracy());
        PerfSumResultDomainService perfSumResultDomainService = new PerfSumResultDomainService();
        for (ImportBillData impData : impDataList) {
            JSONObject jsonObject = impData.getData();
            JSONObject impEvaObjObj = jsonObject.getJSONObject("epa_actevalobj_mp");
            //绩效档案
            JSONObject impPerfFile = impEvaObjObj.getJSONObject("perffile");
            // Rows without a perffile or an activity object are skipped silently, with no log and
            // no JSON rewrite.
            if (impPerfFile == null) {
                continue;
            }
            String impPerfFileNumber = impPerfFile.getString("number");
            JSONObject activity = impEvaObjObj.getJSONObject("activity");
            if (activity == null) {
                continue;
            }
            String impActivityNumber = activity.getString("number");
            // Both numbers must be non-empty for any check or rewrite to happen.
            if (!HRStringUtils.isEmpty(impPerfFileNumber) && !HRStringUtils.isEmpty(impActivityNumber)) {
                DynamicObject dynamicObject = this.evaObjMap.get(impPerfFileNumber);
                if (dynamicObject == null) {
                    importLog.writeRowLog(impData.getSheetName(), impData.getStartIndex(), impData.getEndIndex(), ResManager.loadKDString(" “结果汇总>待汇总”列表找不到该数据。", "MpResultScoreValidator_1", "opmc-epa-formplugin", new Object[0]));
                    continue;
                }
                String activityNumber = dynamicObject.getString("activity.number");
                if (HRStringUtils.isNotEmpty(impActivityNumber) && !HRStringUtils.equals(activityNumber, impActivityNumber)) {
                    // The row is logged but processing continues, so its score and level are still
                    // checked and rewritten.
                    importLog.writeRowLog(impData.getSheetName(), impData.getStartIndex(), impData.getEndIndex(), ResManager.loadKDString("列B的字段“考核活动编码”：非当前考核活动的编码。", "MpResultScoreValidator_2", "opmc-epa-formplugin", new Object[0]));
                }

                //校验分数
                String mpsop = impEvaObjObj.getString("mpsop");
                if (HRStringUtils.isNotEmpty(mpsop)) {
                    try {
                        BigDecimal mpsopBig = new BigDecimal(mpsop);
                        // Example: "12.345" has scale 3; with accuracy 2 it is logged. Exponent
                        // forms such as "1E+3" have a negative scale and always pass this check.
                        if (numAccuracy < mpsopBig.scale()) {
                            importLog.writeRowLog(impData.getSheetName(), impData.getStartIndex(), impData.getEndIndex(), ResManager.loadKDString("第I列的字段“汇总得分”：已超过评估表单或结果汇总的小数位限制：{0}。", "MpResultScoreValidator_4", "opmc-epa-formplugin", new Object[]{numAccuracy}));
                        }

                        // The logged message quotes PerformSummaryConstants.MIN_SCORE_BIG and
                        // MAX_SCORE_BIG as the allowed range.
                        if (!perfSumResultDomainService.validMpSop(mpsopBig)) {
                            importLog.writeRowLog(impData.getSheetName(), impData.getStartIndex(), impData.getEndIndex(),
                                    ResManager.loadKDString("第I列的字段“汇总得分”：已超出分数限制范围：{0}~{1}。", "MpResultScoreValidator_5",
                                            "opmc-epa-formplugin", new Object[]{PerformSummaryConstants.MIN_SCORE_BIG.toPlainString(),PerformSummaryConstants.MAX_SCORE_BIG.toPlainString()}));
                        }
                    } catch (NumberFormatException e) {
                        importLog.writeRowLog(impData.getSheetName(), impData.getStartIndex(), impData.getEndIndex(), ResManager.loadKDString("第I列的字段“汇总得分”：格式不正确。", "MpResultScoreValidator_6", "opmc-epa-formplugin", new Object[0]));
                    } catch (Exception e) {
                        importLog.writeRowLog(impData.getSheetName(), impData.getStartIndex(), impData.getEndIndex(), ResManager.loadKDString("第I列的字段“汇总得分”：格式不正确。", "MpResultScoreValidator_6", "opmc-epa-formplugin", new Object[0]));
                        // Any other exception in the block is logged on the row and then rethrown,
                        // which stops validation of all remaining rows.
                        throw new KDBizException(e, BosErrorCode.systemError, new Object[0]);
                    }
                }

                //校验等级
                String mplop = impEvaObjObj.getString("mplop");
                // Level checks run only when the activity has a perf level. Without one, any
                // imported level is cleared.
                if (perfSumResultSetBo.getPerfLevelId() != null) {
                    if (HRStringUtils.isEmpty(mplop)) {
                        importLog.writeRowLog(impData.getSheetName(), impData.getStartIndex(), impData.getEndIndex(), ResManager.loadKDString("第J列的字段“汇总等级”：没有填写数据，请维护数据后上传。", "MpResultScoreValidator_7",
                                "opmc-epa-formplugin", new Object[0]));
                    } else if (HRStringUtils.isEmpty(levelNameMap.get(mplop))) {
                        importLog.writeRowLog(impData.getSheetName(), impData.getStartIndex(), impData.getEndIndex(),
                                ResManager.loadKDString("第J列的字段“汇总等级”：考核活动所使用的“绩效等级”中未匹配到该“等级”。", "MpResultScoreValidator_8",
                                        "opmc-epa-formplugin", new Object[0]));
                    }
                    // Runs even after an error is logged, so an empty or unmatched level is
                    // written back as null.
                    impEvaObjObj.put("mplop", levelNameMap.get(mplop));
                } else {
                    impEvaObjObj.put("mplop", "");
                }

                // Every row that reaches this point is stamped, including rows that received error
                // logs.
                impEvaObjObj.put("mpsopgenway",MpSopGenWayEnum.RESULT_IMPORT.getCode());

            }
        }
    }
}
