/*
 * Customizes the Excel import of performance results at several import framework hooks. Header
 * flex columns are narrowed to the current language and stripped of the perffile.name entry.
 * Before validation, the row numbers are gathered into a thread-local set that the registered
 * custom validator reads, so beforeValidate must run before that validator on the same thread.
 * Before the save operation, activities, performance files, levels and rule grades for all rows
 * are loaded with one query each and keyed by id. Each row's hidden fields and level distribution
 * entries are then filled from those maps.
 */
package kd.opmc.epa.formplugin.web.perfresult.excel;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.opmc.epa.business.application.service.perfresult.PerfResultApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.RuleGradeEntityService;
import kd.opmc.epa.formplugin.web.perfresult.excel.validate.PerfResultImportValidator;
import kd.opmc.epa.formplugin.web.perfresult.excel.validate.PerfResultPermDataInitValidator;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;

public class PerfResultImportPlugin implements HRImportPlugin {
    private static final Log LOG = LogFactory.getLog(PerfResultImportPlugin.class);

    /**
     * For every header format, replacement lists are built in a separate map and merged only after
     * forEach ends, so the map being iterated is never changed mid-loop. A key whose values
     * mention the current language name keeps only those values. If its list also held
     * perffile.name, the putIfAbsent after removeIf keeps any filtered list and otherwise puts the
     * full list minus perffile.name. Keys with no language match keep their own list, which removeIf has already
     * trimmed in place.
     */
    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        HRImportPlugin.super.beforeCreateHeaderColumn(args);
        Lang lang = RequestContext.get().getLang();
        List<ExportHeaderWriterFormat> headerWriterFormats = args.getHeaderWriterFormats();
        for (ExportHeaderWriterFormat headerWriterFormat : headerWriterFormats) {
          Map<String, List<String>> flexColumn = headerWriterFormat.getFlexColumn();
            Map<String,List<String>> newFlexColumn = new HashMap<>(16);
            flexColumn.forEach((key,values) -> {
                //获取当前语言环境下的数据
               List<String> newValues = values.stream().filter(value -> value.contains(lang.name())).collect(Collectors.toList());
                if(!CollectionUtils.isEmpty(newValues)){
                    newFlexColumn.put(key,newValues);
                }
                //去掉文件名称
                boolean removePerfFileName = values.removeIf(value -> value.equals("perffile.name"));
                if(removePerfFileName){
                    newFlexColumn.putIfAbsent(key,values);
                }
            });
            if (!ObjectUtils.isEmpty(newFlexColumn)) {
                flexColumn.putAll(newFlexColumn);
            }
        }

    }

    /**
     * Holds, per thread, the set of non-empty result numbers from the current batch.
     * beforeValidate fills it and PerfResultImportValidator reads it, so both must run on the same
     * thread.
     */
    public static ThreadLocal<Set> numberCollection = new ThreadLocal<>();

    public void beforeValidate(BeforeValidateEventArgs args) {
        List<ImportBillData> billDatas = args.getBillDatas();
        // Rows with an empty number are left out and duplicate numbers collapse into one entry, so
        // the set lists exactly the numbers the validator checks against stored results.
        Set<String> numbers = billDatas.stream().filter(data -> HRStringUtils.isNotEmpty(data.getData()
                .getJSONObject("epa_performanceresult").getString("number")))
                .map(data -> data.getData().getJSONObject("epa_performanceresult").getString("number"))
                .collect(Collectors.toSet());
        numberCollection.set(numbers);
        args.getCustomParams().put("numberCollection", numbers);
    }

    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        // The custom validator is given the thread-local holder itself rather than its current
        // value, and reads the set only when it validates.
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR,new PerfResultImportValidator(numberCollection));
        args.setValidator(ValidatorEnum.DATA_RULE_PERM_VALIDATOR,new PerfResultPermDataInitValidator());
    }

    /**
     * 填充隐藏字段的数据：
     * 方案、周期类型、年、期间、考核期、档案相关信息、职级分布
     */
    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        // These are the rows about to be saved. Each step below gathers ids from all rows first,
        // so every related record is loaded by one query rather than one per row.
        Object[] dys = args.getDynamicObjects();

        // 查询考核活动数据
        Set<Long> activityIds = Arrays.stream(dys).map(data -> ((DynamicObject) data).getLong("activity.id")).collect(Collectors.toSet());
        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        DynamicObject[] activityDys = assessActivityEntityService.query("scheme.cycletype,year,period", new QFilter[] {new QFilter("id", "in",activityIds)});
        // Duplicate ids keep the later object. A row whose activity is not returned gets no hit
        // here and skips the activity-derived fields in initPerfDy.
        Map<Long, DynamicObject> activityDyMap = Arrays.stream(activityDys).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(),(v1,v2)->v2));

        // 查询档案数据
        List<Long> perfIds = Arrays.stream(dys).map(data -> ((DynamicObject) data).getLong("perffile.id")).distinct().collect(Collectors.toList());
        PerfResultApplicationService perfResultApplicationService = new PerfResultApplicationService();
        DynamicObject[] perfList = perfResultApplicationService.getPerffileListByIds(perfIds);
        Map<Long, DynamicObject> perfDyMap = Arrays.stream(perfList).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(),(v1,v2)->v2));

        Set<Long> levelIds = Arrays.stream(dys).map(data -> ((DynamicObject) data).getLong("perflevel.id")).collect(Collectors.toSet());
        PerfLevelEntityService perfLevelEntityService = new PerfLevelEntityService();
        DynamicObject[] levelDys = perfLevelEntityService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in",levelIds)});
        Map<Long, DynamicObject> levelDyMap = Arrays.stream(levelDys).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(),(v1,v2)->v2));

        // Collects the rule grade ids referenced by every loaded level's rule map entries, so
        // initLevelResult can resolve each grade's configuration without another query.
        Long[] ruleGradeIds = Arrays.stream(levelDys).map(levelDy -> levelDy.getDynamicObjectCollection("rulemapentryentity")
                .stream()
                .map(ruleMapDy -> ruleMapDy.getDynamicObject("rulegrade").getLong("id"))
                .collect(Collectors.toSet())).flatMap(Collection::stream).toArray(Long[]::new);
        RuleGradeEntityService ruleGradeEntityService = new RuleGradeEntityService();
        DynamicObject[] ruleGradeDys = ruleGradeEntityService.loadDynamicObjectArray(ruleGradeIds);
        Map<Long, DynamicObject> ruleGradeMap = Arrays.stream(ruleGradeDys).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(),(v1,v2)->v2));


        for (Object dataEntity : dys) {
            initPerfDy(activityDyMap,perfDyMap,levelDyMap,ruleGradeMap,(DynamicObject) dataEntity);
        }
    }

    /**
     * Fills one row in place. The activity-derived fields come first, because the assessment
     * period is built from the year and period they may have just set. A row whose performance
     * file is missing from perfDyMap is logged and returns early, so it gets no employee,
     * organization or level distribution values.
     */
    private void initPerfDy(Map<Long, DynamicObject> activityDyMap, Map<Long, DynamicObject> perfDyMap, Map<Long, DynamicObject> levelDyMap, Map<Long, DynamicObject> ruleGradeMap, DynamicObject dataEntity) {
        DynamicObject activityDy = activityDyMap.get(dataEntity.getLong("activity.id"));
        if (!ObjectUtils.isEmpty(activityDy)) {
            dataEntity.set("scheme",activityDy.get("scheme"));
            long cycleTypeId = activityDy.getLong("scheme.cycletype.id");
            dataEntity.set("cycletype_id",cycleTypeId);
            Object year = activityDy.get("year");
            String actPeriod = activityDy.getString("period");
            // Year and period taken from the activity only fill gaps; values already present on
            // the row are kept.
            if (dataEntity.getDate("year") == null) {
                dataEntity.set("year",year);
            }
            if (StringUtils.isEmpty(dataEntity.getString("period"))) {
                // Keeps the activity period from its fifth character on; for example, an activity
                // period of 202403 gives 03.
                dataEntity.set("period",actPeriod.substring(4));
            }


        }
        // Built only when the row has no assessment period but does have a year; for example, a
        // year date in 2024 and period 03 give 202403.
        if (StringUtils.isEmpty(dataEntity.getString("assessperiod"))) {
            Calendar calendar = Calendar.getInstance();
            if (dataEntity.getDate("year") != null) {
                calendar.setTime(dataEntity.getDate("year"));
                int yearInt = calendar.get(Calendar.YEAR);
                String assessPeriod = yearInt + dataEntity.getString("period");
                dataEntity.set("assessperiod",assessPeriod);
            }
        }

        Long perfId = dataEntity.getDynamicObject("perffile").getLong("id");
        DynamicObject perfDy = perfDyMap.get(perfId);
        if (perfDy == null) {
            LOG.error("perfDy=is=null,perfId:{}", perfId);
            return;
        }
        // The file version id is taken from the file's sourcevid field.
        dataEntity.set("perffilev_id",perfDy.getLong("sourcevid"));
        //绩效对象
        setValue(dataEntity, perfDy,"employee","employee");
        //考核管理组织
        setValue(dataEntity, perfDy,"affiliateadminorg","affiliateadminorg");
        //主管组织
        setValue(dataEntity, perfDy,"pmdorg","pmdorg");

        DynamicObject perfLevelDy = levelDyMap.get(dataEntity.getLong("perflevel.id"));
        initLevelResult(dataEntity,perfLevelDy,ruleGradeMap);
    }

    /**
     * When the admin organization lookup returns several records, keeps one per name, the first
     * one seen; for example, three matches named A, A and B become two. The kept records come from
     * a HashMap's values, so their order need not match the query order.
     */
    @Override
    public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
        String baseDataName = args.getBaseDataName();
        DynamicObject[] datas = args.getDatas();
        if (HRStringUtils.equals(baseDataName,"haos_adminorghrf7") && datas != null && datas.length > 1) {
            // 根据名称去重
            Map<String, DynamicObject> dataByName = Arrays.stream(datas)
                    .collect(Collectors.toMap(data -> data.getString("name"),Function.identity(),(v1,v2)->v1));
            args.setDatas(dataByName.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * Rebuilds the row's level distribution entries from the level's rule map. Existing entries
     * are cleared first, so a repeated call does not append duplicates. When the row has no loaded
     * level, its entries are left untouched.
     */
    private void initLevelResult(DynamicObject dataEntity, DynamicObject perfLevelDy,Map<Long, DynamicObject> ruleGradeMap) {
        if (ObjectUtils.isEmpty(perfLevelDy)) {
            return;
        }
        DynamicObjectCollection ruleMapEntryEntity = perfLevelDy.getDynamicObjectCollection("rulemapentryentity");
        // 职级分布数据
        DynamicObjectCollection levelResultColl = dataEntity.getDynamicObjectCollection("levelresultentity");
        levelResultColl.clear();
        if (!ObjectUtils.isEmpty(ruleMapEntryEntity)) {
            // Entries are ordered by the string form of the rule grade id. Only the first entry in
            // that order gets levelrankshow set to true.
            List<DynamicObject> ruleMapSorted = ruleMapEntryEntity.stream()
                    .sorted(Comparator.comparing(ruleMapDy -> ruleMapDy.getDynamicObject("rulegrade").getString("id")))
                    .collect(Collectors.toList());
            int index;
            // assesslevel holds the sequence of the matched level, which PerfResultImportValidator
            // writes; for example, level 2 selects the second sub entry. The same index is used
            // for every rule grade.
            index = dataEntity.getInt("assesslevel") - 1;
            for (int i = 0; i < ruleMapSorted.size(); i++) {
                DynamicObject levelDy = levelResultColl.addNew();
                DynamicObject ruleGrade = ruleMapSorted.get(i).getDynamicObject("rulegrade");
                DynamicObjectCollection rulesubentryentity = ruleMapSorted.get(i).getDynamicObjectCollection("rulesubentryentity");
                long ruleGradeId = ruleGrade.getLong("id");
                DynamicObject ruleGradeDy = ruleGradeMap.get(ruleGradeId);
                DynamicObjectCollection gradeConfigEntry = ruleGradeDy.getDynamicObjectCollection("gradeconfigentry");
                // Both steps turn one-based numbers into list positions. For example, a sub entry
                // whose rulegradelevel is 3 picks the third grade configuration entry, and that
                // entry's rulegrade text is stored on the new row entry.
                int ruleGradeLevelIndex = rulesubentryentity.get(index).getInt("rulegradelevel") - 1;
                String rulegrade = gradeConfigEntry.get(ruleGradeLevelIndex).getString("rulegrade");
                levelDy.set("rulelevel",rulegrade);
                levelDy.set("levelrankshow",i == 0);
                levelDy.set("rulegrade",ruleGradeId);
            }
        }
    }

    private void setValue(DynamicObject dataEntity, DynamicObject perfDy, String prop, String perfProp) {
        dataEntity.set(prop,perfDy.get(perfProp));
    }
}
