/*
 * Checks imported performance result rows before they are saved and writes row-level errors to the
 * import log. Levels, activities and stored results for the whole list are loaded once and keyed.
 * Each row is then checked for a known number, a level text among the level's options, a score in
 * range and a completed activity. The numbers come from the thread-local filled by
 * PerfResultImportPlugin.beforeValidate, so that hook must run first on the same thread. A matched
 * level also writes its sequence into the row's assesslevel, which the plugin later uses to build
 * the level distribution.
 */
package kd.opmc.epa.formplugin.web.perfresult.excel.validate;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.perfresult.entityservice.PerfResultEntityService;
import kd.opmc.epa.common.constants.PerformSummaryConstants;
import kd.opmc.epa.formplugin.web.perfresult.excel.PerfResultImportPlugin;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;

public class PerfResultImportValidator extends AbstractValidateHandler {
    private static final Log LOG = LogFactory.getLog(PerfResultImportPlugin.class);
    /**
     * The field is static, so every instance shares one holder, and each constructor call replaces
     * it.
     */
    private static ThreadLocal<Set> numberCollection;

    public PerfResultImportValidator(ThreadLocal<Set> numberCollection) {
        PerfResultImportValidator.numberCollection = numberCollection;
    }

    /**
     * Reports BEFORE as this handler's place among the framework's validators.
     */
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.BEFORE;
    }

    /**
     * Checks do not stop at the first failure, so one row can collect several log entries, one per
     * failed check.
     */
    public void validate(List<ImportBillData> list, ImportLog importLog) {
        // ①确保“综合绩效等级”在下拉范围内，如果不在则记录错误
        // ②当“考核活动状态”不为“已结束”时，无法导入该活动的数据

        if (ObjectUtils.isEmpty(list)) {
            return;
        }
        // 检验 绩效等级 相关
        Set<Long> levelIds = list.stream()
                .map(data -> data.getData().getJSONObject("epa_performanceresult").getJSONObject("perflevel"))
                .filter(level -> !ObjectUtils.isEmpty(level))
                .map(level -> level.getLong("id"))
                .collect(Collectors.toSet());
        // Only level names and sequences are loaded, keyed by level id. Rows without a level add
        // no id to the set.
        DynamicObject[] levelDys = new PerfLevelEntityService().query("entryentity.levelname, entryentity.seq",
                new QFilter[]{new QFilter("id","in",levelIds)});
        Map<Long, DynamicObject> levelDyMap = Arrays.stream(levelDys).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(),(v1,v2)->v2));
        Lang lang = RequestContext.get().getLang();

        //考核活动状态
        Set<Long> activityIds = list.stream()
                .map(data -> data.getData()
                        .getJSONObject("epa_performanceresult").getJSONObject("activity"))
                .filter(act -> !ObjectUtils.isEmpty(act))
                .map(act -> act.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] activityDys = new AssessActivityEntityService().query("activitystatus", new QFilter[] {new QFilter("id", "in", activityIds)});
        Map<Long, DynamicObject> activityMap = Arrays.stream(activityDys).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (v1, v2) -> v2));
        // Looks up stored results for every imported number in one query. Duplicate numbers keep
        // the first record, since only existence is tested below.
        DynamicObject[] perfDyForDb = new PerfResultEntityService().query("number,datasource", new QFilter[]{new QFilter("number", "in", numberCollection.get())});
        Map<String, DynamicObject> perfMapForDb = Arrays.stream(perfDyForDb).collect(Collectors.toMap(dy -> dy.getString("number"), Function.identity(), (v1, v2) -> v1));
        for (ImportBillData data : list) {
            String number = data.getData().getJSONObject("epa_performanceresult").getString("number");

            // 校验编号：如果编码在数据库不存在，不允许提交
            if (numberCollection.get().contains(number)){
                DynamicObject perf = perfMapForDb.get(number);
                if (ObjectUtils.isEmpty(perf)) {
                    importLog.writeRowLog(data.getSheetName(),data.getStartIndex(),data.getEndIndex(),
                            ResManager.loadKDString("“绩效结果编码”在系统中未匹配到数据，无法更新，请检查数据。",
                                    "PerfResultImportValidator_3",
                                    "opmc-epa-formplugin", new Object[0])
                    );
                }
            }
            validateLevelInfo(importLog, levelDyMap, lang, data);
            validateScore(importLog, data);

            JSONObject activity = data.getData().getJSONObject("epa_performanceresult").getJSONObject("activity");
            if (!ObjectUtils.isEmpty(activity)) {
                DynamicObject activityDy = activityMap.get(activity.getLong("id"));
                // A row is flagged only when its activity record was found and its status differs
                // from COMPLETED. An activity id with no stored record passes this check.
                if (activityDy != null && !activityDy.getString("activitystatus").equals(ActivityStatusEnum.COMPLETED.getValue())) {
                    importLog.writeRowLog(data.getSheetName(),data.getStartIndex(),data.getEndIndex(),
                            ResManager.loadKDString("考核活动状态为“已结束”才能导入。",
                                    "PerfResultImportValidator_2",
                                    "opmc-epa-formplugin", new Object[0])
                    );
                }
            }
        }
    }

    /**
     * The bounds are inclusive because compareTo treats equal values as in range, so a score
     * exactly at the minimum or maximum passes. For the range in the message, 10000 passes and
     * 10000.5 is logged. Text that is not a number makes the BigDecimal constructor throw; that
     * goes only to the server log, and the row gets no import error from this check.
     */
    private void validateScore(ImportLog importLog, ImportBillData data) {
        String scoreStr = data.getData().getJSONObject("epa_performanceresult").getString("score");
        if (HRStringUtils.isNotEmpty(scoreStr)) {
            try {
                BigDecimal score = new BigDecimal(scoreStr);
                if (score.compareTo(PerformSummaryConstants.MIN_SCORE_BIG) < 0 || score.compareTo(PerformSummaryConstants.MAX_SCORE_BIG) > 0) {
                    // “综合绩效得分”已经超过限制范围：-10000~10000。
                    importLog.writeRowLog(data.getSheetName(),data.getStartIndex(),data.getEndIndex(),
                            ResManager.loadKDString("“综合绩效得分”已经超过限制范围：-10000~10000。",
                                    "PerfResultImportValidator_1",
                                    "opmc-epa-formplugin", new Object[0])
                    );

                }
            } catch (Exception e) {
                LOG.error(e);
            }

        }
    }

    /**
     * Reads the level text stored under the current language's key in assessleveltext. Rows with
     * no level, no text in that language, or a level id that was not loaded are skipped without an
     * error. A match needs exact equality with an entry's levelname.
     */
    private void validateLevelInfo(ImportLog importLog, Map<Long, DynamicObject> levelDyMap, Lang lang, ImportBillData data) {
        JSONObject perfLevel = data.getData()
                .getJSONObject("epa_performanceresult").getJSONObject("perflevel");
        if (!ObjectUtils.isEmpty(perfLevel)) {
            String assessLevelText;
            JSONObject levelText = data.getData().getJSONObject("epa_performanceresult").getJSONObject("assessleveltext");
            if (levelText != null) {
                assessLevelText = data.getData().getJSONObject("epa_performanceresult")
                        .getJSONObject("assessleveltext").getString(lang.name());
            } else {
                assessLevelText = "";
            }
            if (HRStringUtils.isEmpty(assessLevelText)) {
                return;
            }
            DynamicObject levelDy = levelDyMap.get(perfLevel.getLong("id"));
            if (levelDy == null) {
                return;
            }
            DynamicObjectCollection levelDatas = levelDy.getDynamicObjectCollection("entryentity");
            Optional<DynamicObject> matchLevel = levelDatas.stream()
                    .filter(levelData -> HRStringUtils.equals(levelData.getString("levelname"), assessLevelText))
                    .findAny();
            if (!matchLevel.isPresent()) {
                // Lists every option in quotes joined by 、; for example, options Good and Fair
                // give “Good”、“Fair”.
                StringBuilder levelDataStr = new StringBuilder();
                for (int i = 0; i < levelDatas.size(); i++) {
                    levelDataStr.append("“").append(levelDatas.get(i).getString("levelname"))
                            .append(i == levelDatas.size() - 1 ? "”" : "”、");
                }
                importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                        ResManager.loadKDString("“综合绩效等级”匹配不到下拉选项：{0}。",
                                "PerfResultImportValidator_0",
                                "opmc-epa-formplugin", new Object[]{levelDataStr.toString()}));
            } else {
                // Stores the matched entry's seq as assesslevel; the plugin later subtracts one
                // from it to pick the rule sub entry for each grade.
                data.getData().getJSONObject("epa_performanceresult").put("assesslevel", Integer.valueOf(matchLevel.get().getInt("seq")));
            }
        }
    }
}
