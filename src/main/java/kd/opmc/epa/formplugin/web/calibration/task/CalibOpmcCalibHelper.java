/*
 * Builds the data for a custom form control that shows, for each performance level or level group,
 * the actual head count against a planned count or percentage, and whether the two fit. A public
 * reload method gets the calibration group, either directly or by id through
 * CalibGroupApplicationService. It counts the members who have not quit and turns either the
 * group's normal-distribution rule or, without one, its plain level list into CalibNorDisRuleBO
 * objects. assembleCalibList turns each object into a row map and hands the plan text and fit
 * verdict to one handler per expression type. The reload method then counts mismatched rows for a
 * subtitle and sends one params map to the control through setData. generateCalibNorDisRuleBos
 * also writes levelCount and normalDist into that same params map, so it must run on it before
 * setData.
 */
package kd.opmc.epa.formplugin.web.calibration.task;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.calibration.CalibGroupApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.calibration.entity.CalibNorDisRuleBO;
import kd.opmc.epa.business.domain.calibration.enums.ExpTypeEnum;
import kd.opmc.epa.business.domain.calibration.enums.FitTypeEnum;
import kd.opmc.epa.business.domain.calibration.enums.OperatorEnum;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupObjDomainService;
import kd.opmc.epa.business.domain.calibration.service.helper.CalibGroupNordisRuleHelper;
import kd.opmc.epa.business.utils.BizScoreAndLevelUtils;
import kd.opmc.epa.common.enums.calibration.CalibDivideTypeEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 绩效校准-校准参数设置
 * 用于重新加载计划值表格
 *
 */
@SdkDeprecated
public class CalibOpmcCalibHelper {
    /**
     * Only static members exist, so instances are never created.
     */
    private CalibOpmcCalibHelper() {
    }


    /**
     * 概要调用,重新加载自定义控件实体
     * @param calibGroupId
     * @param view
     * @param customControlKey
     */
    @SdkDeprecated
    public static void reloadCustomControl(Long calibGroupId,IFormView view,String customControlKey){

        // A null group id makes the call do nothing, and the control keeps its current data.
        // Otherwise the group is passed on with a null taskId, which reaches
        // CalibGroupNordisRuleHelper unchanged when actual counts are gathered per level.
        if(calibGroupId != null){
            // A new service is created on every call. The returned object must hold the fields
            // read later without checks: id, dividetype, nordisrule, perflevel and scaletype.
            CalibGroupApplicationService CALIB_GROUP_APPLICATION_SERVICE=  new CalibGroupApplicationService();
            DynamicObject calibGroupObj = CALIB_GROUP_APPLICATION_SERVICE.queryRatioConfigInfoByCalibGroupId(calibGroupId);
            reloadCustomControl(calibGroupObj,null,view,customControlKey);
        }
    }

    /**
     * 概要调用,重新加载自定义控件实体
     *
     * @param calibGroupId
     * @param taskId
     * @param view
     * @param customControlKey
     */
    public static void reloadCustomControl(Long calibGroupId,Long taskId, IFormView view,String customControlKey){

        // Same as the overload above, except that the caller's taskId is passed through to the
        // per-level counting.
        if(calibGroupId != null){
            CalibGroupApplicationService CALIB_GROUP_APPLICATION_SERVICE=  new CalibGroupApplicationService();
            DynamicObject calibGroupObj = CALIB_GROUP_APPLICATION_SERVICE.queryRatioConfigInfoByCalibGroupId(calibGroupId);
            reloadCustomControl(calibGroupObj,taskId, view,customControlKey);
        }
    }


    /**
     * 概要调用,重新加载自定义控件实体
     * 废弃接口，用于计划值表格数据重新加载
     * @param calibGroupId
     * @param taskId
     * @param view
     * @param customControlKey
     */
    @SdkDeprecated
    public static void reloadCustomControlRefresh(Long calibGroupId,Long taskId,IFormView view,String customControlKey){

        // A null group id again means no reload. Otherwise this forwards to the DynamicObject
        // refresh variant, whose data leaves out allScoreLevels and resets activeKey.
        if(calibGroupId != null){
            CalibGroupApplicationService CALIB_GROUP_APPLICATION_SERVICE=  new CalibGroupApplicationService();
            DynamicObject calibGroupObj = CALIB_GROUP_APPLICATION_SERVICE.queryRatioConfigInfoByCalibGroupId(calibGroupId);
            reloadCustomControlRefresh(calibGroupObj,taskId,view,customControlKey);
        }
    }



    /**
     * 废弃接口：重新加载自定义控件,用于加载计划值表格数据
     *
     * @param calibGroupObj
     * @param taskId
     * @param view
     * @param customControlKey
     */
    @SdkDeprecated
    public static void reloadCustomControl(DynamicObject calibGroupObj,Long taskId, IFormView view,String customControlKey){
        // If the view has no control under this key, nothing is computed or sent. calibGroupObj
        // must be non-null, because its id is read right after this check.
        CustomControl customcontrol = view.getControl(customControlKey);
        if (customcontrol != null) {
            // params is the single map sent to the control. Besides the keys set in this method,
            // generateCalibNorDisRuleBos adds levelCount and normalDist to it.
            Map<String, Object> params = new HashMap<>(16);
            Map<String,Object> calibResultMap = new HashMap<>(16);
            Long calibGroupId = calibGroupObj.getLong("id");
            // 计算总人数
            CalibGroupObjDomainService CALIB_GROUP_OBJ_DOMAIN_SERVICE  = new CalibGroupObjDomainService();
            // The total leaves out members who have quit, and it is the base for every percentage
            // conversion in assembleCalibList. For example, 20% of a total of 37 becomes a planned
            // 7.4, which is then rounded by the group's scaletype.
            int totalEmployeeCount = CALIB_GROUP_OBJ_DOMAIN_SERVICE.getObjCountWithoutQuit(calibGroupObj.getLong("id"));
            Map<String,Object> totalMap = new HashMap<>(16);
            totalMap.put("name",ResManager.loadKDString("总人数", "CalibOpmcCalibHelper_0", "opmc-epa-formplugin"));
            totalMap.put("value",totalEmployeeCount);
            // 组装表格数据
            List<CalibNorDisRuleBO> calibNorDisRuleBos = generateCalibNorDisRuleBos(calibGroupObj, taskId,params);
            // Returns one row map per rule object, in the same order as the objects.
            List<Map<String,Object>> calibList = assembleCalibList(totalEmployeeCount,calibNorDisRuleBos,calibGroupObj);
            // 组装总人数上面的红色文案数据

            if(!calibList.isEmpty()){
                // Counts rows whose distMatch fitType equals the MISMATCH value. Rows with an
                // empty or missing fitType, such as the rows built without a normal-distribution
                // rule, are not counted. The cast expects every row to carry a distMatch map.
                List<Map<String, Object>> noFitCalibList = calibList.stream().filter(obj ->
                     FitTypeEnum.MISMATCH.getValue().equals(((Map<String, Object>) obj.get("distMatch")).get("fitType"))
                ).collect(Collectors.toList());

                if(!noFitCalibList.isEmpty()){
                    // With 3 mismatched rows, the count 3 fills the {0} placeholder of the
                    // localized subtitle.
                    totalMap.put("subTitle",ResManager.loadKDString("{0}项不符合要求", "CalibOpmcCalibHelper_9", "opmc-epa-formplugin", noFitCalibList.size()));
                }else {
                    totalMap.put("subTitle","");
                }

            }else {
                totalMap.put("subTitle","");
            }

            calibResultMap.put("total",totalMap);
            calibResultMap.put("calibList",calibList);
            // dividetype is sent as it is stored. The same value decides in assembleCalibList
            // whether plans are converted from percentages.
            String divideType = calibGroupObj.getString("dividetype");
            params.put("divideType",divideType);
            params.put("calibGroupId",calibGroupId);
            params.put("calibResult",calibResultMap);
            // The current time makes each set of data differ from the previous one, even when
            // everything else is unchanged.
            params.put("timestamp",System.currentTimeMillis());

            DynamicObject perfLevelObj = calibGroupObj.getDynamicObject("perflevel");
            // Level id and level name pairs become a list of {id, value} maps. The list follows
            // the iteration order of the map that BizScoreAndLevelUtils returns.
            Map<String,String> levelIdNameMap = BizScoreAndLevelUtils.getLevelMapByPerfLevelDyn(perfLevelObj,"id","levelname");
            List<Map<String,String>> allScoreLevels = new ArrayList<>(10);
            levelIdNameMap.forEach((id,levelname) ->{
                Map<String,String> scoreMap = new HashMap<>(16);
                scoreMap.put("id",id);
                scoreMap.put("value",levelname);
                allScoreLevels.add(scoreMap);
            });

            // Only this overload sends allScoreLevels; the refresh variant below leaves it out.
            params.put("allScoreLevels",allScoreLevels);
            customcontrol.setData(params);

        }

    }


    /**
     * 重新加载自定义控件,用于加载计划值表格数据
     * @param calibGroupObj
     * @param taskId
     * @param view
     * @param customControlKey
     */
    public static  void reloadCustomControlRefresh(DynamicObject calibGroupObj, Long taskId, IFormView view,String customControlKey){
        // Builds the same data as the overload above, with two differences: activeKey is sent as
        // an empty string and no allScoreLevels list is built. As there, nothing happens when the
        // control key is not found.
        CustomControl customcontrol = view.getControl(customControlKey);
        if (customcontrol != null) {
            Map<String, Object> params = new HashMap<>(16);
            Long calibGroupId = calibGroupObj.getLong("id");
            Map<String,Object> calibResultMap = new HashMap<>(16);
            // 计算总人数
            CalibGroupObjDomainService CALIB_GROUP_OBJ_DOMAIN_SERVICE  = new CalibGroupObjDomainService();
            int totalEmployeeCount = CALIB_GROUP_OBJ_DOMAIN_SERVICE.getObjCountWithoutQuit(calibGroupObj.getLong("id"));
            Map<String,Object> totalMap = new HashMap<>(16);
            totalMap.put("name",ResManager.loadKDString("总人数", "CalibOpmcCalibHelper_0", "opmc-epa-formplugin"));
            totalMap.put("value",totalEmployeeCount);

            // 组装表格数据
            List<CalibNorDisRuleBO> calibNorDisRuleBos = generateCalibNorDisRuleBos(calibGroupObj, taskId,params);
            List<Map<String,Object>> calibList = assembleCalibList(totalEmployeeCount,calibNorDisRuleBos,calibGroupObj);

            // Same subtitle rule as above: empty unless some row has the MISMATCH fit type.
            if(!calibList.isEmpty()){
                List<Map<String, Object>> noFitCalibList = calibList.stream().filter(obj ->
                        FitTypeEnum.MISMATCH.getValue().equals(((Map<String, Object>) obj.get("distMatch")).get("fitType"))
                ).collect(Collectors.toList());

                if(!noFitCalibList.isEmpty()){
                    totalMap.put("subTitle",ResManager.loadKDString("{0}项不符合要求", "CalibOpmcCalibHelper_9", "opmc-epa-formplugin", noFitCalibList.size()));
                }else {
                    totalMap.put("subTitle","");
                }

            }else {
                totalMap.put("subTitle","");
            }

            calibResultMap.put("total",totalMap);
            calibResultMap.put("calibList",calibList);
            String divideType = calibGroupObj.getString("dividetype");
            params.put("divideType",divideType);
            params.put("calibGroupId",calibGroupId);
            // activeKey is always reset to an empty string on this path.
            params.put("activeKey","");
            params.put("calibResult",calibResultMap);
            params.put("timestamp",System.currentTimeMillis());
            customcontrol.setData(params);

        }

    }

    /**
     * 生成正态对象
     *
     * @param calibGroupObj
     * @return
     */
    public static List<CalibNorDisRuleBO> generateCalibNorDisRuleBos(DynamicObject calibGroupObj, Long taskId,Map<String, Object> params){
        // A group without a nordisrule falls back to one row per performance level with no plan.
        // normalDist records which branch was taken: "1" with a rule, "0" without.
        DynamicObject norDisRuleObj = calibGroupObj.getDynamicObject("nordisrule");
        DynamicObject perfLevelObj = calibGroupObj.getDynamicObject("perflevel");

        // levelIdSeqMap maps each level id to its sequence as a string. The actual counts are
        // keyed by that same sequence string, which is how each row later finds its count.
        Map<String,String> levelIdSeqMap = BizScoreAndLevelUtils.getLevelMapByPerfLevelDyn(perfLevelObj,"id","seq");
        // taskId is passed through unchanged and is null when the call starts from the id-only
        // reload overload.
        Map<String,Long> levelSeqCountMap = CalibGroupNordisRuleHelper.getLevelSeqCountMapByPerfLevel(levelIdSeqMap,calibGroupObj.getLong("id"),taskId);
        // Writing into params is a side effect the caller depends on, because the per-level counts
        // reach the control together with the rows.
        params.put("levelCount",levelSeqCountMap);

        if(norDisRuleObj != null){
            params.put("normalDist","1");
            return CalibGroupNordisRuleHelper.generateCalibNorDisRuleBosByNorDisRuleObj(calibGroupObj,norDisRuleObj,levelIdSeqMap,levelSeqCountMap);

        }else {
            params.put("normalDist","0");
            // Level names are fetched only on this branch, where they label the per-level rows.
            Map<String,String> levelIdNameMap = BizScoreAndLevelUtils.getLevelMapByPerfLevelDyn(perfLevelObj,"id","levelname");
            return generateCalibNorDisRuleBosByPerfLevelObj(levelIdSeqMap,levelSeqCountMap,levelIdNameMap);
        }
    }


    /**
     * 基于档级对象生产校准参数对象
     * @param levelIdSeqMap
     * @return
     */
    private static List<CalibNorDisRuleBO> generateCalibNorDisRuleBosByPerfLevelObj(Map<String,String> levelIdSeqMap,Map<String,Long> levelSeqCountMap,Map<String,String> levelIdNameMap){
        // 遍历levelId
        List<CalibNorDisRuleBO> result = new ArrayList<>(levelIdSeqMap.size());
        // Builds one rule object per level, in the iteration order of levelIdSeqMap. Each object
        // holds a single level id, its name and its sequence, with no expression type or numbers
        // set.
        levelIdSeqMap.forEach((levelId,seq) ->{
            // The sequence string is parsed with Integer.valueOf, so a sequence that is not
            // numeric throws NumberFormatException and stops the whole reload.
            CalibNorDisRuleBO calibNorDisRuleBo = new CalibNorDisRuleBO();
            // 档级id
            calibNorDisRuleBo.setMulScoreLevels(Collections.singletonList(levelId));
            // 档级名称
            calibNorDisRuleBo.setMulScoreLevelsName(levelIdNameMap.get(levelId));
            // 档级序号
            calibNorDisRuleBo.setPerfLevelSeqList(Collections.singletonList(Integer.valueOf(seq)));
            // 实际人数
            Long realEmployeeCount = levelSeqCountMap.get(seq);
            // The count is looked up by sequence string, not by level id. A level with no entry
            // keeps the object's default actual count.
            if(realEmployeeCount != null){
                calibNorDisRuleBo.setRealEmployeeCount(realEmployeeCount.intValue());
            }
            result.add(calibNorDisRuleBo);
        });
        return result;
    }


    /**
     * 生成表格数据
     * @param norDistRuleList
     * 1. 序号只有一个，起码选择1个档级或者按照档级来选择
     * 2. 组装实际人数 ：组装实际人数通过表单“档级”的结构+ 组合分段里面“档级”的id来组装
     * 3. 组装计划值 ：运算符+比例+运算符+比例组合
     * 4. 组装符合状况
     * @return
     */
    @SdkDeprecated
    public static List<Map<String,Object>> assembleCalibList(int totalEmployeeCountList, List<CalibNorDisRuleBO> norDistRuleList, DynamicObject calibGroupObj){

        // A null or empty rule list gives an empty list, which the reload methods treat as having
        // no mismatches.
        List<Map<String,Object>> calibList = new ArrayList<>(10);

        if (CollectionUtils.isNotEmpty(norDistRuleList)) {
            for (CalibNorDisRuleBO calibNorDisRuleBO : norDistRuleList) {
                // Each row carries level (a list of level ids), perfLevelSeq and real, then plan
                // and distMatch from one of the branches below.
                Map<String, Object> calibNorDisRuleMap = new HashMap<>(16);
                List<String> mulScoreLevels = calibNorDisRuleBO.getMulScoreLevels();
                List<Integer> perfLevelSeqList = calibNorDisRuleBO.getPerfLevelSeqList();
                // 组装一行数据第一列"档级"
                calibNorDisRuleMap.put("level",mulScoreLevels);
                // 组装一行数据第一列“序号”
                calibNorDisRuleMap.put("perfLevelSeq",perfLevelSeqList);
                // 组装实际人数
                int realValue = calibNorDisRuleBO.getRealEmployeeCount();
                Map<String, Object> real = new HashMap<>(16);
                real.put("name",ResManager.loadKDString("实际", "CalibOpmcCalibHelper_1", "opmc-epa-formplugin"));
                real.put("value",realValue);
                calibNorDisRuleMap.put("real",real);

                // The group's nordisrule field, not the rule objects themselves, decides whether
                // plan values are built for the row.
                DynamicObject norDisRuleObj = calibGroupObj.getDynamicObject("nordisrule");
                // 有正态，则组装计划值
                if(norDisRuleObj != null) {
                    // numOne and opeOne are used only by the range handler. The custom
                    // single-bound case reads only numTwo and opeTwo.
                    String expType = calibNorDisRuleBO.getExpType();
                    int numOne = calibNorDisRuleBO.getNumOne();
                    String opeOne = calibNorDisRuleBO.getOpeOne();
                    int numTwo = calibNorDisRuleBO.getNumTwo();
                    String opeTwo = calibNorDisRuleBO.getOpeTwo();
                    // scaletype is mapped through ScalaTypeEnum to an int, which
                    // BigDecimal.setScale uses as its rounding mode when percentages become head
                    // counts.
                    int scaleType = ScalaTypeEnum.get(calibGroupObj.getString("scaletype")).getType();
                    String divideType = calibGroupObj.getString("dividetype");
                    // expType picks the handler: custom single bound, no limit, or range. Any
                    // other value falls to default and adds neither plan nor distMatch to the row.
                    ExpTypeEnum expTypeEnum = ExpTypeEnum.getExtTypeEnum(expType);
                    switch (expTypeEnum) {
                        //自定义
                        case DEFAULT_OPT:
                            // In count mode the stored employee count is the planned number
                            // itself, with null treated as 0.
                            int planValue = calibNorDisRuleBO.getEmployeeCountTwo() != null ? calibNorDisRuleBO.getEmployeeCountTwo().intValue() : 0;
                            // 如果是百分比，则要把人数转换返回
                            if(HRStringUtils.equals(divideType,CalibDivideTypeEnum.PERCENT.getValue())){
                                // Percent mode recomputes the plan from numTwo. A total of 37 with
                                // numTwo 20 gives 37 × 0.20 = 7.40, which setScale(0, scaleType)
                                // turns into a whole number: 7 under half-up rounding, 8 under
                                // rounding up. Dividing an integer by 100 always gives a
                                // terminating decimal, so this exact divide never throws.
                                planValue = new BigDecimal(totalEmployeeCountList).multiply(new BigDecimal(numTwo).divide(new BigDecimal("100")))
                                        .setScale(0,scaleType).intValue();
                            }
                            handleDefaultDistMatch(calibNorDisRuleMap,divideType,planValue,realValue,opeTwo,numTwo);
                            break;
                        // 不限
                        case NO_LIMIT_OPT:
                            // No limit ignores the counts entirely and always reports a match.
                            handlNoLimtDistMatch(calibNorDisRuleMap);
                            break;
                        // 范围
                        case RANGE_OPT:
                            // The lower and upper bounds come from employeeCountOne and
                            // employeeCountTwo, each treated as 0 when null.
                            int minPlanValue = calibNorDisRuleBO.getEmployeeCountOne() != null ? calibNorDisRuleBO.getEmployeeCountOne().intValue() : 0;
                            int maxPlanValue = calibNorDisRuleBO.getEmployeeCountTwo() != null ? calibNorDisRuleBO.getEmployeeCountTwo().intValue() : 0;
                            // 如果是百分比，则要把人数转换返回
                            if(HRStringUtils.equals(divideType,CalibDivideTypeEnum.PERCENT.getValue())){
                                // Both bounds are converted separately with the same rounding. For
                                // example, a total of 50 with 10% and 30% gives 5 and 15.
                                minPlanValue = new BigDecimal(totalEmployeeCountList).multiply(new BigDecimal(numOne).divide(new BigDecimal("100")))
                                        .setScale(0,scaleType).intValue();
                                maxPlanValue = new BigDecimal(totalEmployeeCountList).multiply(new BigDecimal(numTwo).divide(new BigDecimal("100")))
                                        .setScale(0,scaleType).intValue();
                            }
                            handlRangeDistMatch(calibNorDisRuleMap,divideType,realValue,minPlanValue,opeOne,numOne,maxPlanValue,opeTwo,numTwo);
                            break;
                        default:
                            break;
                    }
                }else{
                    // 根据档级对象生成表格数据时，计划值为空
                    // 组装计划值
                    Map<String, Object> plan = new HashMap<>(16);
                    // Without a rule, the row still gets plan and distMatch maps with empty
                    // values. Every row therefore has the same keys, and none is counted as a
                    // mismatch.
                    plan.put("name", ResManager.loadKDString("计划", "CalibOpmcCalibHelper_2", "opmc-epa-formplugin"));
                    plan.put("value", "");
                    calibNorDisRuleMap.put("plan", plan);
                    // 组装符合情况
                    Map<String, Object> distMatch = new HashMap<>(16);
                    distMatch.put("fitType", "");
                    distMatch.put("fitDes", "");
                    calibNorDisRuleMap.put("distMatch", distMatch);
                }

                calibList.add(calibNorDisRuleMap);
            }
        }



        return calibList;
    }

    /**
     * 处理个性化
     * @param calibNorDisRuleMap
     * @param divideType
     * @param planValue
     * @param realValue
     * @param opeTwo
     * @param numTwo
     */
    private static void handleDefaultDistMatch(Map<String, Object> calibNorDisRuleMap, String divideType, int planValue, int realValue, String opeTwo, int numTwo) {
        // 组装计划值
        Map<String, Object> plan = new HashMap<>(16);
        plan.put("name", ResManager.loadKDString("计划", "CalibOpmcCalibHelper_2", "opmc-epa-formplugin"));
        Map<String, Object> distMatch = new HashMap<>(16);
        // diff is actual minus planned, so a positive value means more people than planned.
        int diff = realValue - planValue;

        OperatorEnum operatorEnum = OperatorEnum.getOperatorEnum(opeTwo);
        // Only opeTwo is consulted. An operator outside the five cases leaves the plan value and
        // both fit fields unset, but both maps are still stored.
        switch (operatorEnum) {
            // 小于
            case LT:
                // 如果是百分比，则计划值的组装要把人数转换某个比例返回
                if(HRStringUtils.equals(divideType,CalibDivideTypeEnum.PERCENT.getValue())){
                    // In percent mode the operator is joined to numTwo as the first argument, and
                    // the converted head count is the second, e.g. "<20" and 7.
                    plan.put("value",ResManager.loadKDString("{0}%({1})", "CalibOpmcCalibHelper_7",
                            "opmc-epa-formplugin", "<" + numTwo, planValue));
                }else{
                    plan.put("value","<" + planValue);
                }
                // With plan 5: actual 4 gives diff -1 and a match. Actual 5 gives diff 0, a
                // mismatch shown as exceeding by 1. Actual 6 gives diff 1, shown as exceeding by
                // 2.
                if (diff < 0) {
                    distMatch.put("fitType", FitTypeEnum.MATCHES.getValue());
                    distMatch.put("fitDes",ResManager.loadKDString("符合", "CalibOpmcCalibHelper_3",
                            "opmc-epa-formplugin"));
                } else {
                    distMatch.put("fitType", FitTypeEnum.MISMATCH.getValue());
                    distMatch.put("fitDes",ResManager.loadKDString("超出{0}人", "CalibOpmcCalibHelper_5",
                            "opmc-epa-formplugin", diff + 1));
                }
                // 计划值为0时
                if (planValue == 0) {
                    if (diff <=  0) {
                        distMatch.put("fitType", FitTypeEnum.MATCHES.getValue());
                        distMatch.put("fitDes",ResManager.loadKDString("符合", "CalibOpmcCalibHelper_3",
                                "opmc-epa-formplugin"));
                    } else {
                        distMatch.put("fitType", FitTypeEnum.MISMATCH.getValue());
                        distMatch.put("fitDes",ResManager.loadKDString("超出{0}人", "CalibOpmcCalibHelper_5",
                                "opmc-epa-formplugin", diff));
                    }
                }
                break;
            // 大于
            case GT:
                // 如果是百分比，则计划值的组装要把人数转换某个比例返回
                if(HRStringUtils.equals(divideType,CalibDivideTypeEnum.PERCENT.getValue())){
                    plan.put("value",ResManager.loadKDString("{0}%({1})", "CalibOpmcCalibHelper_7",
                            "opmc-epa-formplugin", ">" + numTwo, planValue));
                }else{
                    plan.put("value",">" + planValue);
                }

                // With plan 5: actual 6 matches. Actual 5 gives diff 0 and is shown as missing 1.
                // Actual 3 is shown as missing 3.
                if (diff > 0) {
                    distMatch.put("fitType", FitTypeEnum.MATCHES.getValue());
                    distMatch.put("fitDes",ResManager.loadKDString("符合", "CalibOpmcCalibHelper_3",
                            "opmc-epa-formplugin"));
                } else {
                    distMatch.put("fitType", FitTypeEnum.MISMATCH.getValue());
                    distMatch.put("fitDes",ResManager.loadKDString("缺少{0}人", "CalibOpmcCalibHelper_6",
                            "opmc-epa-formplugin", Math.abs(diff) + 1));
                }

                break;
            // 小于等于
            case LTEQ:
                // 如果是百分比，则计划值的组装要把人数转换某个比例返回
                if(HRStringUtils.equals(divideType,CalibDivideTypeEnum.PERCENT.getValue())){

                    plan.put("value",ResManager.loadKDString("{0}%({1})", "CalibOpmcCalibHelper_7",
                            "opmc-epa-formplugin", "≤" + numTwo, planValue));
                }else{
                    plan.put("value","≤" + planValue);
                }

                // With plan 5, actual 7 is shown as exceeding by 2, and any actual of 5 or fewer
                // matches.
                if (diff <= 0) {
                    distMatch.put("fitType", FitTypeEnum.MATCHES.getValue());
                    distMatch.put("fitDes",ResManager.loadKDString("符合", "CalibOpmcCalibHelper_3",
                            "opmc-epa-formplugin"));
                } else {
                    distMatch.put("fitType", FitTypeEnum.MISMATCH.getValue());
                    distMatch.put("fitDes",ResManager.loadKDString("超出{0}人", "CalibOpmcCalibHelper_5",
                            "opmc-epa-formplugin", diff));
                }
                break;
            // 等于
            case EQ:
                // 如果是百分比，则计划值的组装要把人数转换某个比例返回
                if(HRStringUtils.equals(divideType,CalibDivideTypeEnum.PERCENT.getValue())){
                    plan.put("value",ResManager.loadKDString("{0}%({1})", "CalibOpmcCalibHelper_7",
                            "opmc-epa-formplugin", "=" + numTwo, planValue));
                }else{
                    plan.put("value","=" + planValue);
                }

                // Only an exact count matches. With plan 5, actual 3 is shown as missing 2 and
                // actual 8 as exceeding by 3.
                if (diff == 0) {
                    distMatch.put("fitType", FitTypeEnum.MATCHES.getValue());
                    distMatch.put("fitDes",ResManager.loadKDString("符合", "CalibOpmcCalibHelper_3",
                            "opmc-epa-formplugin"));
                } else if (diff < 0) {
                    distMatch.put("fitType", FitTypeEnum.MISMATCH.getValue());
                    distMatch.put("fitDes",ResManager.loadKDString("缺少{0}人", "CalibOpmcCalibHelper_6",
                            "opmc-epa-formplugin", Math.abs(diff)));
                } else {
                    distMatch.put("fitType", FitTypeEnum.MISMATCH.getValue());
                    distMatch.put("fitDes",ResManager.loadKDString("超出{0}人", "CalibOpmcCalibHelper_5",
                            "opmc-epa-formplugin", Math.abs(diff)));
                }
                break;
            // 大于等于
            case GTEQ:
                // 如果是百分比，则计划值的组装要把人数转换某个比例返回
                if(HRStringUtils.equals(divideType,CalibDivideTypeEnum.PERCENT.getValue())){

                    plan.put("value",ResManager.loadKDString("{0}%({1})", "CalibOpmcCalibHelper_7",
                            "opmc-epa-formplugin", "≥" + numTwo, planValue));
                }else{
                    plan.put("value","≥" + planValue);
                }

                // With plan 5, actual 3 is shown as missing 2, and any actual of 5 or more
                // matches.
                if (diff >= 0) {
                    distMatch.put("fitType", FitTypeEnum.MATCHES.getValue());
                    distMatch.put("fitDes",ResManager.loadKDString("符合", "CalibOpmcCalibHelper_3",
                            "opmc-epa-formplugin"));
                } else {
                    distMatch.put("fitType", FitTypeEnum.MISMATCH.getValue());
                    distMatch.put("fitDes",ResManager.loadKDString("缺少{0}人", "CalibOpmcCalibHelper_6",
                            "opmc-epa-formplugin", Math.abs(diff)));
                }
                break;
            default:
                break;
        }
        // Both maps are stored even if the switch set nothing in them.
        calibNorDisRuleMap.put("plan", plan);
        calibNorDisRuleMap.put("distMatch", distMatch);
    }

    /**
     * 处理不限制
     * @param calibNorDisRuleMap
     */
    private static void handlNoLimtDistMatch(Map<String, Object> calibNorDisRuleMap) {
        // 组装计划值
        Map<String, Object> plan = new HashMap<>(16);
        // The plan text is the localized no-limit label instead of a number, and distMatch is
        // always a match.
        plan.put("name", ResManager.loadKDString("计划", "CalibOpmcCalibHelper_2", "opmc-epa-formplugin"));
        plan.put("value", ResManager.loadKDString("不限制", "CalibOpmcCalibHelper_8",
                "opmc-epa-formplugin"));
        calibNorDisRuleMap.put("plan", plan);
        // 组装符合情况
        Map<String, Object> distMatch = new HashMap<>(16);
        distMatch.put("fitType", FitTypeEnum.MATCHES.getValue());
        distMatch.put("fitDes",ResManager.loadKDString("符合", "CalibOpmcCalibHelper_3",
                "opmc-epa-formplugin"));
        calibNorDisRuleMap.put("distMatch", distMatch);
    }

    /**
     * 处理范围
     * @param calibNorDisRuleMap
     * @param divideType
     * @param realValue
     * @param minPlanValue
     * @param opeOne
     * @param numOne
     * @param maxPlanValue
     * @param opeTwo
     * @param numTwo
     */
    private static void handlRangeDistMatch(Map<String, Object> calibNorDisRuleMap, String divideType, int realValue, int minPlanValue, String opeOne, int numOne, int maxPlanValue, String opeTwo, int numTwo) {
        // 组装计划值
        Map<String, Object> plan = new HashMap<>(16);
        plan.put("name", ResManager.loadKDString("计划", "CalibOpmcCalibHelper_2", "opmc-epa-formplugin"));
        Map<String, Object> distMatch = new HashMap<>(16);
        // diff is recomputed in each mismatch branch as the distance from the bound that was
        // violated.
        int diff = 0;
        // Only an LT first operator makes the lower bound exclusive. Any other opeOne value takes
        // the else branch, where the lower bound is inclusive.
        if (HRStringUtils.equals(OperatorEnum.LT.getValue(), opeOne)) {
            OperatorEnum   opeTwoEnum = OperatorEnum.getOperatorEnum(opeTwo);
            // 根据操作符判断
            switch (opeTwoEnum) {
                case LT:
                    // 如果是百分比，则计划值的组装要把人数转换某个比例返回
                    if(HRStringUtils.equals(divideType,CalibDivideTypeEnum.PERCENT.getValue())){
                        // MessageFormat fills six slots: lower percent, lower count, both
                        // operators, upper percent and upper count, e.g. 10%(5)<X<30%(15). Numbers
                        // use the default locale format, so large counts can gain grouping
                        // separators.
                        plan.put("value", MessageFormat.format("{0}%({1}){2}X{3}{4}%({5})", numOne, minPlanValue, "<", "<", numTwo, maxPlanValue));
                    }else{
                        plan.put("value", minPlanValue + "<" + "X" + "<" + maxPlanValue);
                    }

                    // With bounds 2 and 6, actual 3 to 5 matches. Actual 2 is shown as missing 1
                    // (0 + 1), actual 6 as exceeding by 1 (0 + 1), and actual 8 as exceeding by 3.
                    if (realValue > minPlanValue && realValue < maxPlanValue) {
                        distMatch.put("fitType", FitTypeEnum.MATCHES.getValue());
                        distMatch.put("fitDes",ResManager.loadKDString("符合", "CalibOpmcCalibHelper_3",
                                "opmc-epa-formplugin"));
                    } else {
                        if (realValue <= minPlanValue) {
                            diff = minPlanValue - realValue;
                            distMatch.put("fitType", FitTypeEnum.MISMATCH.getValue());
                            distMatch.put("fitDes",ResManager.loadKDString("缺少{0}人", "CalibOpmcCalibHelper_6",
                                    "opmc-epa-formplugin", diff + 1));
                        } else {
                            diff = realValue - maxPlanValue;
                            distMatch.put("fitType", FitTypeEnum.MISMATCH.getValue());
                            distMatch.put("fitDes",ResManager.loadKDString("超出{0}人", "CalibOpmcCalibHelper_5",
                                    "opmc-epa-formplugin", diff + 1));
                        }
                    }
                    // 如果最大值为0，没进组
                    if (maxPlanValue == 0) {
                        // A zero upper bound replaces the verdict. Actual 0 matches, and actual 3
                        // is shown as exceeding by 3.
                        diff = realValue - maxPlanValue;
                        if (diff <= 0) {
                            distMatch.put("fitType", FitTypeEnum.MATCHES.getValue());
                            distMatch.put("fitDes",ResManager.loadKDString("符合", "CalibOpmcCalibHelper_3",
                                    "opmc-epa-formplugin"));
                        } else {
                            distMatch.put("fitType", FitTypeEnum.MISMATCH.getValue());
                            distMatch.put("fitDes",ResManager.loadKDString("超出{0}人", "CalibOpmcCalibHelper_5",
                                    "opmc-epa-formplugin", diff));
                        }
                    }
                    break;
                case LTEQ:
                    // 如果是百分比，则计划值的组装要把人数转换某个比例返回
                    if(HRStringUtils.equals(divideType,CalibDivideTypeEnum.PERCENT.getValue())){
                        plan.put("value", MessageFormat.format("{0}%({1}){2}X{3}{4}%({5})", numOne, minPlanValue, "<", "≤", numTwo, maxPlanValue));
                    }else{
                        plan.put("value", minPlanValue + "<" + "X" + "≤" + maxPlanValue);
                    }

                    // With bounds 2 and 6, actual 3 to 6 matches. Actual 1 is shown as missing 2
                    // (1 + 1). Actual 8 is shown as exceeding by 2, with no + 1 on the inclusive
                    // upper side.
                    if (realValue > minPlanValue && realValue <= maxPlanValue) {
                        distMatch.put("fitType", FitTypeEnum.MATCHES.getValue());
                        distMatch.put("fitDes",ResManager.loadKDString("符合", "CalibOpmcCalibHelper_3",
                                "opmc-epa-formplugin"));
                    } else {
                        if (realValue <= minPlanValue) {
                            diff = minPlanValue - realValue;
                            distMatch.put("fitType", FitTypeEnum.MISMATCH.getValue());
                            distMatch.put("fitDes",ResManager.loadKDString("缺少{0}人", "CalibOpmcCalibHelper_6",
                                    "opmc-epa-formplugin", diff + 1));
                        } else {
                            diff = realValue - maxPlanValue;
                            distMatch.put("fitType", FitTypeEnum.MISMATCH.getValue());
                            distMatch.put("fitDes",ResManager.loadKDString("超出{0}人", "CalibOpmcCalibHelper_5",
                                    "opmc-epa-formplugin", diff));

                        }
                    }

                    break;
                default:
                    break;
            }
        } else {
            OperatorEnum   opeTwoEnum = OperatorEnum.getOperatorEnum(opeTwo);
            switch (opeTwoEnum) {
                case LT:
                    // 如果是百分比，则计划值的组装要把人数转换某个比例返回
                    if(HRStringUtils.equals(divideType,CalibDivideTypeEnum.PERCENT.getValue())){
                        plan.put("value", MessageFormat.format("{0}%({1}){2}X{3}{4}%({5})", numOne, minPlanValue, "≤", "<", numTwo, maxPlanValue));
                    }else{
                        plan.put("value", minPlanValue + "≤" + "X" + "<" + maxPlanValue);
                    }

                    // With bounds 2 and 6, actual 2 to 5 matches. Actual 0 is shown as missing 2,
                    // with no + 1 on the inclusive lower side. Actual 6 is shown as exceeding by 1
                    // (0 + 1).
                    if (realValue >= minPlanValue && realValue < maxPlanValue) {
                        distMatch.put("fitType", FitTypeEnum.MATCHES.getValue());
                        distMatch.put("fitDes",ResManager.loadKDString("符合", "CalibOpmcCalibHelper_3",
                                "opmc-epa-formplugin"));
                    } else {
                        if (realValue < minPlanValue) {
                            diff = minPlanValue - realValue;
                            distMatch.put("fitType", FitTypeEnum.MISMATCH.getValue());
                            distMatch.put("fitDes",ResManager.loadKDString("缺少{0}人", "CalibOpmcCalibHelper_6",
                                    "opmc-epa-formplugin", diff));
                        } else {
                            diff = realValue - maxPlanValue;
                            distMatch.put("fitType", FitTypeEnum.MISMATCH.getValue());
                            distMatch.put("fitDes",ResManager.loadKDString("超出{0}人", "CalibOpmcCalibHelper_5",
                                    "opmc-epa-formplugin", diff + 1));

                        }
                    }
                    // 如果最大值为0，没进组
                    if (maxPlanValue == 0) {
                        // As in the first branch, a zero upper bound replaces the verdict: any
                        // actual above 0 is shown as exceeding by that actual.
                        diff = realValue - maxPlanValue;
                        if (diff <= 0) {
                            distMatch.put("fitType", FitTypeEnum.MATCHES.getValue());
                            distMatch.put("fitDes",ResManager.loadKDString("符合", "CalibOpmcCalibHelper_3",
                                    "opmc-epa-formplugin"));
                        } else {
                            distMatch.put("fitType", FitTypeEnum.MISMATCH.getValue());
                            distMatch.put("fitDes",ResManager.loadKDString("超出{0}人", "CalibOpmcCalibHelper_5",
                                    "opmc-epa-formplugin", diff));
                        }
                    }

                    break;
                case LTEQ:
                    // 如果是百分比，则计划值的组装要把人数转换某个比例返回
                    if(HRStringUtils.equals(divideType,CalibDivideTypeEnum.PERCENT.getValue())){
                        plan.put("value", MessageFormat.format("{0}%({1}){2}X{3}{4}%({5})", numOne, minPlanValue, "≤", "≤", numTwo, maxPlanValue));
                    }else{
                        plan.put("value", minPlanValue + "≤" + "X" + "≤" + maxPlanValue);
                    }

                    // Both bounds are inclusive, so each mismatch count is the plain distance.
                    // With bounds 2 and 6, actual 9 is shown as exceeding by 3 and actual 0 as
                    // missing 2.
                    if (realValue >= minPlanValue && realValue <= maxPlanValue) {
                        distMatch.put("fitType", FitTypeEnum.MATCHES.getValue());
                        distMatch.put("fitDes",ResManager.loadKDString("符合", "CalibOpmcCalibHelper_3",
                                "opmc-epa-formplugin"));
                    } else {
                        if (realValue < minPlanValue) {
                            diff = minPlanValue - realValue;
                            distMatch.put("fitType", FitTypeEnum.MISMATCH.getValue());
                            distMatch.put("fitDes",ResManager.loadKDString("缺少{0}人", "CalibOpmcCalibHelper_6",
                                    "opmc-epa-formplugin", diff));
                        } else {
                            diff = realValue - maxPlanValue;
                            distMatch.put("fitType", FitTypeEnum.MISMATCH.getValue());
                            distMatch.put("fitDes",ResManager.loadKDString("超出{0}人", "CalibOpmcCalibHelper_5",
                                    "opmc-epa-formplugin", diff));

                        }
                    }

                    break;
                default:
                    break;
            }
        }
        // The maps are attached even when no operator case ran, so the row always has plan and
        // distMatch.
        calibNorDisRuleMap.put("plan", plan);
        calibNorDisRuleMap.put("distMatch", distMatch);
    }



}
