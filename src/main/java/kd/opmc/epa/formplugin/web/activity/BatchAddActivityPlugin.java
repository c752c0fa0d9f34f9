/*
 * Lets a user choose an assessment scheme, a year and execute schemes, lists those execute schemes
 * as rows of the entryentity grid, and on save turns every row into a saved assessment activity.
 * Changes to the year, scheme and execute-scheme fields in propertyChanged clear or rebuild the
 * grid through initActivityEntry. The ADD_ACTIVITY operation opens a filtered execute-scheme
 * picker whose choices are appended to the grid. SAVE_ACTIVITY locks each listed execute scheme
 * with DataMutex, runs checkEvalActivity, then builds and saves the activities and closes the
 * form. A page-cache flag set before closing is what beforeClosed reads to send the success result
 * back to the parent view.
 */
package kd.opmc.epa.formplugin.web.activity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.mp.entityservice.MpRuleEntityService;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetEntryVO;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetVO;
import kd.opmc.epa.business.utils.ActivityPermissionUtils;
import kd.opmc.epa.formplugin.web.utils.MpRuleUtils;

/**
 * 考核活动-批量生成
 */
public final class BatchAddActivityPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {

    /**
     * Written to only when locking or releasing the mutex throws IOException, just before that
     * error is rethrown as a KDBizException.
     */
    private static Log LOGGER = LogFactory.getLog(BatchAddActivityPlugin.class);
    // 单据体编码：执行计划
    private static final String EXECUTE_SCHEME_ENTRY = "entryentity";
    // 年度
    private static final String YEAR = "year";
    // 执行计划下拉
    private static final String MUL_EXECUTE_SCHEME = "mulexecutescheme";
    // 生成活动按钮，选中执行计划后
    private static final String ADD_ACTIVITY = "addactivity";

    /**
     * Operation key handled in afterDoOperation; it starts the lock, check and generate path in
     * batchMutexCheckAndGenActivity.
     */
    private static final String SAVE_ACTIVITY = "saveactivity";
    // 执行计划
    private static final String EXECUTE_SCHEME_F7 = "executeschemef7";
    // 考核范围
    private static final String F7_ASSESS_SCOPE = "fbasedataid.assessscope";

    /**
     * Used both as the page-cache key written after activities are saved and as the key of the map
     * returned to the parent view in beforeClosed, so the two uses must keep the same text.
     */
    private static final String GEN_ACTIVITY_SUCCESS = "genActivitySuccess";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All three pickers share this plugin as their BeforeF7Select listener. beforeF7Select has
        // branches only for MUL_EXECUTE_SCHEME and "scheme"; the EXECUTE_SCHEME_F7 picker gets its
        // filter from setQFilter in afterDoOperation instead.
        BasedataEdit mulExecuteScheme = (BasedataEdit) this.getControl(MUL_EXECUTE_SCHEME);
        mulExecuteScheme.addBeforeF7SelectListener(this);

        MulBasedataEdit executeSchemeF7 = (MulBasedataEdit) this.getControl(EXECUTE_SCHEME_F7);
        executeSchemeF7.addBeforeF7SelectListener(this);

        BasedataEdit scheme = (BasedataEdit) this.getControl("scheme");
        scheme.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // The year and execute-scheme checks run one after the other without returning early, so
        // with both fields empty the user sees two notifications and the operation is cancelled
        // either way.
        if (HRStringUtils.equals(operateKey, ADD_ACTIVITY)) {
            Object year = this.getModel().getValue(YEAR);
            Object mulExecuteScheme = this.getModel().getValue(MUL_EXECUTE_SCHEME);
            if (ObjectUtils.isEmpty(year)) {
                this.getView()
                        .showErrorNotification(
                                ResManager.loadKDString("年份未填写", "BatchAddActivityPlugin_0", "opmc-epa-formplugin"));
                args.setCancel(true);
            }

            if (ObjectUtils.isEmpty(mulExecuteScheme)) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("请填写“考核执行计划”。", "BatchAddActivityPlugin_1",
                                "opmc-epa-formplugin"));
                args.setCancel(true);
            }
        }
    }

    /**
     * Runs three checks in order and stops at the first that fails, showing a notification and
     * returning false: the grid must have rows, no row may belong to a scheme whose schstatus is
     * "20", and no row's execute scheme may already have an activity in the selected year. Only a
     * true result lets batchMutexCheckAndGenActivity generate anything.
     */
    private boolean checkEvalActivity() {
        DynamicObjectCollection executeSchemeColl = this.getModel().getEntryEntity(EXECUTE_SCHEME_ENTRY);
        if (ObjectUtils.isEmpty(executeSchemeColl)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("没有可用于生成考核活动的数据。", "BatchAddActivityPlugin_2", "opmc-epa-formplugin"));
            return false;
        }
        // 考核计划状态为终止时，不允许生成考核活动
        List<Long> schemeIdList = executeSchemeColl.stream()
                .map((executeScheme) -> executeScheme.getLong("executescheme.scheme.id"))
                .collect(Collectors.toList());
        AssessSchemeApplicationService assessSchemeService = new AssessSchemeApplicationService();

        DynamicObject[] schemeDynObjArr = assessSchemeService.getSchemeArrBySchemeIdList(schemeIdList);

        // Every loaded scheme whose schstatus equals "20" is named in one message joined by
        // commas, so a single notification lists all offending schemes rather than the first one
        // alone.
        List<String> schemeStoppedNameList =
                Arrays.stream(schemeDynObjArr).filter(schemeDynObj -> HRStringUtils.equals(schemeDynObj.getString("schstatus"), "20"))
                        .map((schemeDynObj) -> schemeDynObj.getString("name")).collect(Collectors.toList());
        if (!schemeStoppedNameList.isEmpty()) {
            String schemeStoppedName = String.join(",", schemeStoppedNameList);
            String errorMsg = String.format(
                    ResManager.loadKDString("%s考核计划已终止，不支持用于生成考核活动。",
                            "BatchAddActivityPlugin_3", "opmc-epa-formplugin"), schemeStoppedName);
            this.getView().showErrorNotification(errorMsg);
            return false;
        }

        // 判断考核执行计划是否已经生成过活动
        Date year = getModel().getDataEntity().getDate(YEAR);
        List<Long> executeSchemeIdList = executeSchemeColl.stream()
                .map((executeScheme) -> executeScheme.getLong("executescheme.id")).collect(Collectors.toList());

        AssessActivityApplicationService assessActivityService = new AssessActivityApplicationService();

        // The activity query is limited by the year on the form, so an execute scheme that has an
        // activity only in another year passes this check.
        DynamicObject[] activityDynObjArr =
                assessActivityService.queryActivityByExecuteSchemeIdList(executeSchemeIdList, year);
        // Several activities can share an execute scheme; the merge keeps the last one, which is
        // harmless because only the presence of a key is tested below.
        Map<Long, DynamicObject> executeSchemeActivityMap = Arrays.stream(activityDynObjArr)
                .collect(Collectors.toMap((activityDynObj) -> activityDynObj.getLong("executescheme.id"),
                        (activityDynObj) -> activityDynObj, (v1, v2) -> v2));
        List<String> existActivityExecuteSchemeList = new ArrayList<>(executeSchemeActivityMap.size());
        // Walking the grid rows rather than the query result keeps the reported names in grid
        // order and takes them from the execute scheme, not the activity.
        for (DynamicObject col : executeSchemeColl) {
            long executeId = col.getLong("executescheme.id");
            DynamicObject activityDynObj = executeSchemeActivityMap.get(executeId);
            if (activityDynObj != null) {
                existActivityExecuteSchemeList.add(col.getString("executescheme.name"));
            }
        }
        if (!existActivityExecuteSchemeList.isEmpty()) {
            String joinStr = String.join("、", existActivityExecuteSchemeList);
            String errorMsg = String.format(ResManager.loadKDString("%s-已生成考核活动。",
                    "BatchAddActivityPlugin_4", "opmc-epa-formplugin"), joinStr);
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        return true;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initTips();
        // With no scheme bound, the execute-scheme field starts disabled; propertyChanged enables
        // it once a scheme or year gets its first value.
        if (this.getModel().getValue("scheme") == null) {
            this.getView().setEnable(Boolean.FALSE, new String[] {MUL_EXECUTE_SCHEME});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Nothing after this runs when the operation failed or gave no result, so the picker is
        // never opened and activities are never generated after a failed operation.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        DynamicObjectCollection executeSchemeDynObjColl = this.getModel().getEntryEntity(EXECUTE_SCHEME_ENTRY);
        Date year = getModel().getDataEntity().getDate(YEAR);
        if (HRStringUtils.equals(operateKey, ADD_ACTIVITY)) {
            // 查询已选执行计划，筛选时过滤掉
            List<Long> currExecuteSchemeIds =
                    executeSchemeDynObjColl.stream().map((currActivity) -> currActivity.getLong("executescheme.id"))
                            .collect(Collectors.toList());
            // The year field's Date is reduced to its year number because
            // queryExecuteSchemeByPeriod takes the period as a string of that number.
            int yearInt = HRDateTimeUtils.getYear(year);

            // 查询年度下已存在(未在所有选中执行计划中)的考核执行计划
            AssessActivityApplicationService assessActivityService = new AssessActivityApplicationService();
            DynamicObjectCollection executeSchemeByYearColl =
                    assessActivityService.queryExecuteSchemeByPeriod(String.valueOf(yearInt));
            MulBasedataEdit executeSchemeF7 = (MulBasedataEdit) this.getControl(EXECUTE_SCHEME_F7);

            // Execute schemes already in the grid are excluded, so picking again cannot add a row
            // twice.
            QFilter filter = new QFilter("id", "not in", currExecuteSchemeIds);

            List<Long> executedSchemeIdList = executeSchemeByYearColl.stream()
                    .map((dynObj) -> dynObj.getLong("executescheme.id")).collect(Collectors.toList());
            DynamicObject[] executeSchemeArr = assessActivityService.queryAssessSchemeArr(executedSchemeIdList);

            Set<Long> executeSchemeIdSet = new HashSet<>(executeSchemeArr.length);
            // An execute scheme is accepted when the form year is on or after its scheme's start
            // year, if any, and on or before its end year, if any; rows without a scheme are
            // skipped.
            for (DynamicObject executeSchemeDynObj : executeSchemeArr) {
                if (executeSchemeDynObj.getDynamicObject("scheme") != null) {
                    Date startYear = executeSchemeDynObj.getDate("scheme.startyear");
                    Date endYear = executeSchemeDynObj.getDate("scheme.endyear");
                    if ((startYear == null || year.compareTo(startYear) >= 0)
                            && (endYear == null || year.compareTo(endYear) <= 0)) {
                        executeSchemeIdSet.add(executeSchemeDynObj.getLong("id"));
                    }
                }
            }
            // The final filter is "not already in the grid" and "in the set built above"; the
            // picker is then opened by click(), so the filter has to be set before that call.
            filter.and("id", "in", executeSchemeIdSet);
            executeSchemeF7.setQFilter(filter);
            executeSchemeF7.click();

        } else if (HRStringUtils.equals(operateKey, SAVE_ACTIVITY)) {
            batchMutexCheckAndGenActivity();
        }
    }

    /**
     * Takes one strict "modify" lock per execute scheme in the grid through a single batchrequire
     * call. If any lock fails, the locks that were obtained are released and the user is told
     * which execute schemes are busy; otherwise the activities are checked and generated while all
     * locks are held, and the full list is released afterwards. The try-with-resources closes the
     * DataMutex on every path.
     */
    private void batchMutexCheckAndGenActivity() {
        DynamicObjectCollection executeSchemeDynObjColl =
                this.getModel().getEntryEntity(EXECUTE_SCHEME_ENTRY);
        // Keyed by the execute scheme id as a string, matching the dataObjId put in each lock
        // request, so lock results can be mapped back to grid rows for their names.
        Map<String, DynamicObject> idExecuteSchemeMap =
                executeSchemeDynObjColl.stream().collect(Collectors.toMap(
                        (executeSchemeDynObj) -> executeSchemeDynObj.getString("executescheme.id"),
                        (executeSchemeDynObj) -> executeSchemeDynObj, (v1, v2) -> v2));

        try (DataMutex dataMutex = DataMutex.create()) {
            List<Map<String, Object>> mutexLockInfoList = new ArrayList<>(executeSchemeDynObjColl.size());
            Map<String, Map<String, Object>> executeSchemeIdMuteInfoMap = new HashMap<>(executeSchemeDynObjColl.size());

            for (DynamicObject executeSchemeDynObj : executeSchemeDynObjColl) {
                // One request map per row; the same map object is also stored by id so that only
                // the locks actually obtained can be handed back to batchRelease on failure.
                Map<String, Object> mutexInfoMap = new HashMap<>(16);
                mutexInfoMap.put("dataObjId", executeSchemeDynObj.getString("executescheme.id"));
                mutexInfoMap.put("entityKey", "epa_executescheme");
                mutexInfoMap.put("operationKey", "modify");
                mutexInfoMap.put("isStrict", true);
                mutexInfoMap.put("callSource", "default");
                mutexInfoMap.put("dataObjNumber", executeSchemeDynObj.getString("name"));
                mutexLockInfoList.add(mutexInfoMap);
                executeSchemeIdMuteInfoMap.put(executeSchemeDynObj.getString("executescheme.id"), mutexInfoMap);
            }

            List<String> lockFailedList = new ArrayList<>();
            List<Map<String, Object>> releaseLockList = new ArrayList<>();

            Map<String, Boolean> batchRequireMap = dataMutex.batchrequire(mutexLockInfoList);
            for (Map.Entry<String, Boolean> entry : batchRequireMap.entrySet()) {
                Boolean locked = entry.getValue();
                String executeSchemeId = entry.getKey();
                // A null result is counted as obtained, so that id goes on the release list rather
                // than the failure list.
                if (locked != null && !locked) {
                    DynamicObject executeSchemeDynObj = idExecuteSchemeMap.get(executeSchemeId);
                    lockFailedList.add(executeSchemeDynObj.getString("executescheme.name"));
                } else {
                    releaseLockList.add(executeSchemeIdMuteInfoMap.get(executeSchemeId));
                }
            }
            if (!lockFailedList.isEmpty()) {
                String lockMsg = String.format(
                        ResManager.loadKDString("%s考核执行计划正在生成，请稍后重试。",
                                "BatchAddActivityPlugin_5", "opmc-epa-formplugin"), String.join(",", lockFailedList));
                this.getView().showErrorNotification(lockMsg);
                if (!releaseLockList.isEmpty()) {
                    dataMutex.batchRelease(releaseLockList);
                }
                return;
            }

            // The check runs only after every lock is held, so another user cannot create an
            // activity for the same execute scheme between the check and the save.
            Date year = getModel().getDataEntity().getDate(YEAR);
            // 校验是否已经生成考核活动
            try {
                if (this.checkEvalActivity()) {
                    this.genAssessActivityAndSave(executeSchemeDynObjColl, year);
                    // The flag must be in the page cache before close() is called, because close()
                    // leads to beforeClosed, which reads it.
                    this.getView().getPageCache().put(GEN_ACTIVITY_SUCCESS, Boolean.TRUE.toString());
                    this.getView().close();
                }
            } finally {
                // Releases the whole request list, covering both the success path and a failed
                // checkEvalActivity, in which case the form stays open.
                dataMutex.batchRelease(mutexLockInfoList);
            }
        } catch (IOException e) {
            LOGGER.error(e);
            String errorMsg =
                    ResManager.loadKDString("考核活动生成失败，请联系技术人员。", "BatchAddActivityPlugin_6", "opmc-epa-formplugin");
            throw new KDBizException(e, BosErrorCode.systemError, errorMsg);
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String genActivitySuccess = this.getView().getPageCache().get(GEN_ACTIVITY_SUCCESS);
        // Only a true flag sends data to the parent, so closing the form without generating
        // returns nothing.
        if (Boolean.TRUE.toString().equals(genActivitySuccess)) {
            Map<String, String> showSuccessTipsMap = new HashMap<>(2);
            showSuccessTipsMap.put(GEN_ACTIVITY_SUCCESS, Boolean.TRUE.toString());
            this.getView().returnDataToParent(showSuccessTipsMap);
        }
    }

    // 生成考核活动，并且保存
    private void genAssessActivityAndSave(DynamicObjectCollection executeSchemeDynObjColl, Date year) {

        // Builds one activity per grid row, in row order, and saves them all in one call. Time
        // tags, assess groups and process-permission settings are loaded in bulk before the loop
        // so each row only does map lookups. batchNumber[i] pairs with row i, which is why
        // getBatchNumber is asked for exactly as many numbers as there are rows.
        int yearInt = HRDateTimeUtils.getYear(year);

        AssessActivityApplicationService assessActivityService = new AssessActivityApplicationService();
        String[] batchNumber = assessActivityService.getBatchNumber(executeSchemeDynObjColl.size());
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject[] needSaveActivityDynObjArr = new DynamicObject[executeSchemeDynObjColl.size()];
        Map<Long, DynamicObject> timeTagIdDynObjMap = getTimeTagIdDynObjMap(executeSchemeDynObjColl);
        // The bulk workflow query is run here, but its returned map is not read by the loop below.
        getWorkFlowDynObjMap(executeSchemeDynObjColl);
        Map<Long, List<DynamicObject>> assessGroupIdMap = getAssessGroupIdDynObjMap(executeSchemeDynObjColl);
        Map<Long, Long> passNodeMap = getPassNodeSettingValue(executeSchemeDynObjColl);
        for (int i = 0; i < executeSchemeDynObjColl.size(); i++) {
            DynamicObject executeSchemeDynObj = executeSchemeDynObjColl.get(i);
            // 建空活动
            DynamicObject emptyAssessActivityDynObj =
                    setEmptyAssessActivityByExecuteScheme(year, yearInt, batchNumber[i], currUserId, timeTagIdDynObjMap,
                            executeSchemeDynObj);
            // 添加考核组分录
            setAssessGroupEntry(assessGroupIdMap, executeSchemeDynObj, emptyAssessActivityDynObj);
            // When no process-permission setting is found for this execute scheme, the map lookup
            // gives null and that null is what is written.
            emptyAssessActivityDynObj.set("processpermsetting", passNodeMap.get(executeSchemeDynObj.getLong("executescheme.id")));
            needSaveActivityDynObjArr[i] = emptyAssessActivityDynObj;
        }
        // 设置当前流程节点及流程权限
        ActivityPermissionUtils.setActivityAndCopyFlow(needSaveActivityDynObjArr);
        assessActivityService.saveActivity(needSaveActivityDynObjArr);

    }

    /**
     * Creates a blank activity and copies year, execute scheme, scheme id, period, name, the given
     * number, dates, admin org and org from the grid row, with a to-be-executed activity status,
     * status "C" and enable "1". The period is the year number followed by the time-tag name: year
     * Y with tag name "T" gives "YT". The time tag must be in timeTagIdDynObjMap, since its name
     * is read without a null check.
     */
    private DynamicObject setEmptyAssessActivityByExecuteScheme(Date year, int yearInt, String number, long currUserId,
            Map<Long, DynamicObject> timeTagIdDynObjMap, DynamicObject executeSchemeDynObj) {
        AssessActivityApplicationService assessActivityService = new AssessActivityApplicationService();
        DynamicObject emptyAssessActivityDynObj = assessActivityService.genEmptyAssessActivityDynObj();

        emptyAssessActivityDynObj.set("year", year);
        emptyAssessActivityDynObj.set("executescheme", executeSchemeDynObj.get("executescheme"));
        emptyAssessActivityDynObj.set("scheme",
                executeSchemeDynObj.getLong("executescheme.scheme.id"));
        long timeTagId = executeSchemeDynObj.getLong("executescheme.timetag.id");
        DynamicObject timeTag = timeTagIdDynObjMap.get(timeTagId);
        String period = yearInt + timeTag.getString("name");
        String periodName = getPeriodName(timeTag, yearInt);
        emptyAssessActivityDynObj.set("period", period);
        emptyAssessActivityDynObj.set("periodname", periodName);
        emptyAssessActivityDynObj.set("name", executeSchemeDynObj.get("name"));
        emptyAssessActivityDynObj.set("number", number);
        emptyAssessActivityDynObj.set("activitystatus",
                ActivityStatusEnum.TO_BE_EXECUTE.getValue());
        emptyAssessActivityDynObj.set("status", "C");
        emptyAssessActivityDynObj.set("enable", "1");
        emptyAssessActivityDynObj.set("creator", currUserId);

        // 周期开始时间
        emptyAssessActivityDynObj.set("periodstartdate",
                executeSchemeDynObj.get("daterangefield_startdate"));
        // 周期结束时间
        emptyAssessActivityDynObj.set("periodenddate", executeSchemeDynObj.get("daterangefield_enddate"));
        // 管理组织与组织赋值，来源于执行计划
        emptyAssessActivityDynObj.set("adminorg", executeSchemeDynObj.getDynamicObject("executescheme")
                .get("adminorg"));
        emptyAssessActivityDynObj.set("org",
                executeSchemeDynObj.getDynamicObject("executescheme").get("org"));

        // 生成启用MP规则方式的智能考核使用
        DynamicObject rule = null;
        // The MP part reads the scheme from the form header, not from the execute scheme, so every
        // row is compared against the same scheme.
        DynamicObject scheme = getModel().getDataEntity().getDynamicObject("scheme");

        // Any missing piece — no scheme, an id of 0, no MP rule, the MP flag off, or no MP time
        // tag — returns the activity without MP fields.
        if (scheme == null || scheme.getLong("id") == 0
                || scheme.getDynamicObject("mprule") == null
                || !scheme.getBoolean("isneedmpgenway")
                || scheme.getDynamicObject("mpsoptimetag") == null) {
            return emptyAssessActivityDynObj;
        }
        // 执行计划的期间与考核计划指定的MP期间一致时才生成MP规则
        DynamicObject excutescheme = executeSchemeDynObj.getDynamicObject("executescheme");

        // An MP rule is generated only for rows whose execute-scheme time tag has the same id as
        // the scheme's MP time tag; other rows of the same batch get no MP rule.
        boolean showMpruleFlex = (excutescheme.getDynamicObject("timetag")).getLong("id") == (scheme
                .getDynamicObject("mpsoptimetag")).getLong("ID");
        if (showMpruleFlex) {
            // 生成MP规则
            MpRuleSetVO mpRuleSetVO = getMpRuleSetVO();
            MpRuleEntityService mpRuleEntityService = new MpRuleEntityService();
            // saveByVo is called once per matching row, so each such activity is given its own
            // saved rule built from the scheme's rule rather than sharing one.
            rule = mpRuleEntityService.saveByVo(mpRuleSetVO, 0L);
            emptyAssessActivityDynObj.set("mprule", rule);
            emptyAssessActivityDynObj.set("isneedmpgenway",
                    scheme.getBoolean("isneedmpgenway"));
            emptyAssessActivityDynObj.set("isgenextmpsop", scheme.get("isgenextmpsop"));
            emptyAssessActivityDynObj.set("mpsopcategory", scheme.get("mpsopcategory"));
            emptyAssessActivityDynObj.set("mpgenway", scheme.get("mpgenway"));
        }
        return emptyAssessActivityDynObj;
    }

    /**
     * Builds a rule value object from the MP rule of the scheme on the form: the rule is loaded
     * again by id and MpRuleUtils fills both the VO and the entry list attached to it, so the list
     * must be set on the VO before buildVoByMpRule runs.
     */
    private MpRuleSetVO getMpRuleSetVO() {
        MpRuleSetVO mpRuleSetVO = new MpRuleSetVO();
        List<MpRuleSetEntryVO> entryentities = new ArrayList<>(10);
        mpRuleSetVO.setEntryentities(entryentities);
        // 设置VO的指标条件的具体值
        Long mpRuleId = getModel().getDataEntity().getDynamicObject("scheme").
                getDynamicObject("mprule").getLong("id");
        MpRuleEntityService mpRuleEntityService = new MpRuleEntityService();
        DynamicObject mpRule = mpRuleEntityService.queryOne(mpRuleId);

        MpRuleUtils.buildVoByMpRule(mpRule, mpRuleSetVO, entryentities);
        return mpRuleSetVO;
    }

    /**
     * Loads process-permission settings for the grid's execute schemes where iscurrentversion is
     * "0", newest first by createtime. The merge keeps the first value for a key, so with two
     * settings for one execute scheme the newer one's id is returned. An empty result gives an
     * empty map, which makes every later lookup null.
     */
    private Map<Long, Long> getPassNodeSettingValue(DynamicObjectCollection executeSchemeDynObjColl) {
        List<Long> excuteSchemeIds = executeSchemeDynObjColl.stream()
                .map((executeSchemeDynObj) -> executeSchemeDynObj.getLong("executescheme.id"))
                .collect(Collectors.toList());
        QFilter filter = new QFilter("iscurrentversion", "=", "0");
        filter.and(new QFilter("excutescheme", "in", excuteSchemeIds));

        DynamicObject[] datas = BusinessDataServiceHelper.load("epa_processpermsetting", "id,excutescheme.id",
                new QFilter[] {filter}, "createtime desc");
        if (datas.length > 0) {
            return Arrays.stream(datas)
                    .collect(Collectors.toMap((dynObj) -> dynObj.getLong("excutescheme.id"),
                            (dynObj) -> dynObj.getLong("id"), (key1, key2) -> key1, HashMap::new));
        } else {

            return new HashMap<>();
        }
    }

    /**
     * Copies the assess groups of the row's assessment scope into the activity's assgroupentry,
     * numbering seq from 0 in the order the groups were loaded. A scope id that is not a key of
     * assessGroupIdMap leaves the entry empty.
     */
    private void setAssessGroupEntry(Map<Long, List<DynamicObject>> assessGroupIdMap,
            DynamicObject executeSchemeDynObj, DynamicObject emptyAssessActivityDynObj) {
        DynamicObjectCollection assessGroupEntry =
                emptyAssessActivityDynObj.getDynamicObjectCollection("assgroupentry");
        long assessScopeId = executeSchemeDynObj.getLong("executescheme.assessscope.id");
        List<DynamicObject> assessGroupList = assessGroupIdMap.get(assessScopeId);
        if (assessGroupList == null) {
            return;
        }
        for (int j = 0; j < assessGroupList.size(); j++) {
            DynamicObject assessGroup = assessGroupList.get(j);
            DynamicObject newAssessGroup = assessGroupEntry.addNew();
            newAssessGroup.set("assgroup", assessGroup.getLong("id"));
            newAssessGroup.set("seq", j);
        }
    }

    /**
     * Maps workflow id to workflow object for the grid's execute schemes; for duplicate ids the
     * last loaded object wins.
     */
    private Map<Long, DynamicObject> getWorkFlowDynObjMap(DynamicObjectCollection executeSchemeDynObjColl) {
        List<Long> workFlowIdList = executeSchemeDynObjColl.stream()
                .map(executeSchemeDynObj -> executeSchemeDynObj.getLong("executescheme.perfworkflow.id"))
                .collect(Collectors.toList());
        AssessActivityApplicationService assessActivityService = new AssessActivityApplicationService();
        DynamicObject[] workFlowArr = assessActivityService.queryWorkFlowArr(workFlowIdList);
        return Arrays.stream(workFlowArr).collect(Collectors.toMap((workFlowDynObj) -> workFlowDynObj.getLong("id"),
                (workFlowDynObj) -> workFlowDynObj, (v1, v2) -> v2));
    }

    /**
     * Groups the assess groups loaded for the grid's scopes by their objectscope id, so
     * setAssessGroupEntry can look them up with the execute scheme's assessscope id.
     */
    private Map<Long, List<DynamicObject>> getAssessGroupIdDynObjMap(DynamicObjectCollection executeSchemeDynObjColl) {
        List<Long> executeSchemeAssessGroupIdList = executeSchemeDynObjColl.stream()
                .map(executeSchemeDynObj -> executeSchemeDynObj.getLong("executescheme.assessscope.id"))
                .collect(Collectors.toList());
        AssessActivityApplicationService assessActivityService = new AssessActivityApplicationService();
        DynamicObject[] assessGroupArr = assessActivityService.queryListByScopeIdList(executeSchemeAssessGroupIdList);
        return Arrays.stream(assessGroupArr)
                .collect(Collectors.groupingBy(assessGroupDynObj -> assessGroupDynObj.getLong("objectscope.id")));
    }

    /**
     * Maps time-tag id to time-tag object for the rows; rows sharing a time tag resolve to the
     * same object.
     */
    private Map<Long, DynamicObject> getTimeTagIdDynObjMap(DynamicObjectCollection executeSchemeDynObjColl) {
        List<Long> timeTagIdList = executeSchemeDynObjColl.stream()
                .map(executeSchemeDynObj -> executeSchemeDynObj.getLong("executescheme.timetag.id"))
                .collect(Collectors.toList());
        AssessActivityApplicationService assessActivityService = new AssessActivityApplicationService();
        DynamicObject[] timeTagArr = assessActivityService.queryTimeTagArr(timeTagIdList);
        return Arrays.stream(timeTagArr).collect(Collectors.toMap((timeTagDynObj) -> timeTagDynObj.getLong("id"),
                (timeTagDynObj) -> timeTagDynObj, (v1, v2) -> v2));
    }

    /**
     * Starts from the localized yearly text for yearInt. Tag number "101010_S" keeps that text;
     * "102010_S" and "102020_S" wrap it in the first-half or second-half localized text; any other
     * tag adds its name without the first character, followed by the cycle type name. For example,
     * tag name "X3" with cycle type name "C" adds "3C" after the yearly text.
     */
    private String getPeriodName(DynamicObject timeTag, int yearInt) {
        DynamicObject cycleType = timeTag.getDynamicObject("cycletype");
        String periodName = ResManager.loadKDString("%1$s年",
                "BatchAddActivityPlugin_7", "opmc-epa-formplugin", new Object[] {yearInt});
        if (!HRStringUtils.equals(timeTag.getString("number"), "101010_S")) {
            if (HRStringUtils.equals(timeTag.getString("number"), "102010_S")) {
                periodName = ResManager.loadKDString(
                        "%1$s上半年", "BatchAddActivityPlugin_8", "opmc-epa-formplugin",
                        new Object[] {periodName});
            } else if (HRStringUtils.equals(timeTag.getString("number"), "102020_S")) {
                periodName = ResManager.loadKDString(
                        "%1$s下半年", "BatchAddActivityPlugin_9", "opmc-epa-formplugin",
                        new Object[] {periodName});
            } else {
                periodName = periodName + timeTag.getString("name").substring(1) + cycleType.getString("name");
            }
        }
        return periodName;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Routes by changed field: execute-scheme picks are appended to the grid, a change of the
        // multi-select field rebuilds the grid, and a change of year or scheme clears the grid and
        // resets the multi-select field.
        String name = e.getProperty().getName();
        // 执行任务下拉
        if (HRStringUtils.equals(name, EXECUTE_SCHEME_F7)) {

            DynamicObjectCollection executeSchemes =
                    (DynamicObjectCollection) this.getModel().getValue(EXECUTE_SCHEME_F7);
            if (ObjectUtils.isEmpty(executeSchemes)) {
                return;
            }
            // Picked schemes are appended after the existing rows; the picker value is then
            // cleared, and the empty check above returns early when the value is empty.
            this.addActivityEntry(executeSchemes);
            this.getModel().setValue(EXECUTE_SCHEME_F7, null);

        } else if (HRStringUtils.equals(name, MUL_EXECUTE_SCHEME)) {
            this.initActivity();
        } else if (HRStringUtils.equals(name, YEAR)) {
            // 清除考核执行计划
            this.getModel().setValue(MUL_EXECUTE_SCHEME, null);
            this.clearActivityEntry();
            this.setMulExecuteSchemeEnable(e);
        } else if (HRStringUtils.equals(name, "scheme")) {
            // Only the first change entry is read, so this logic assumes the header field changes
            // one value at a time.
            ChangeData[] changeSet = e.getChangeSet();
            Object oldValue = changeSet[0].getOldValue();
            Object newValue = changeSet[0].getNewValue();
            // A first-time value enables the executescheme field; replacing an existing value
            // clears the grid instead.
            if (oldValue == null) {
                getView().setEnable(Boolean.TRUE, new String[] {"executescheme"});
            } else {
                this.clearActivityEntry();
                this.setMulExecuteSchemeEnable(e);
            }
            if (newValue == null) {
                this.getView().setEnable(Boolean.FALSE, new String[] {"executescheme"});
                this.clearActivityEntry();
                this.setMulExecuteSchemeEnable(e);
            } else {
                // A new non-null value equal to the old one leaves the grid untouched.
                if (!newValue.equals(oldValue)) {
                    this.clearActivityEntry();
                    this.setMulExecuteSchemeEnable(e);
                }
            }
        }
    }

    /**
     * Uses the same change event as its caller: a first value enables the multi-select
     * execute-scheme field, replacing an existing value empties it, and clearing the value
     * disables it.
     */
    private void setMulExecuteSchemeEnable(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        Object oldValue = changeSet[0].getOldValue();
        Object newValue = changeSet[0].getNewValue();
        if (oldValue == null) {
            getView().setEnable(Boolean.TRUE, new String[] {MUL_EXECUTE_SCHEME});
        } else {
            this.getModel().setValue(MUL_EXECUTE_SCHEME, null);
        }
        if (newValue == null) {
            this.getView().setEnable(Boolean.FALSE, new String[] {MUL_EXECUTE_SCHEME});
        }
    }

    // 初始化考核活动，先清除原有数据
    private void initActivity() {
        // Both year and the multi-select value must be set before the grid is rebuilt; otherwise
        // the existing rows are left in place.
        Date year = (Date) this.getModel().getValue(YEAR);
        DynamicObjectCollection mulExecuteScheme =
                this.getModel().getDataEntity().getDynamicObjectCollection(MUL_EXECUTE_SCHEME);
        if (!ObjectUtils.isEmpty(year) && !ObjectUtils.isEmpty(mulExecuteScheme)) {
            this.clearActivityEntry();
            // mulFlag is true because rows of the multi-select field still wrap each execute
            // scheme under fbasedataid.
            this.initActivityEntry(mulExecuteScheme, true);
        }
    }

    // 清除考核执行计划
    private void clearActivityEntry() {
        // Removes every row of the execute-scheme grid.
        this.getModel().deleteEntryData(EXECUTE_SCHEME_ENTRY);

    }

    // 添加考核执行计划
    private void addActivityEntry(DynamicObjectCollection executeSchemes) {
        // 根据执行计划的期间排序
        List<DynamicObject> executeSchemeList = executeSchemes.stream()
                .map((executeScheme) -> executeScheme.getDynamicObject("fbasedataid"))
                .sorted(Comparator.comparing((executeScheme) -> executeScheme.getString("timetag.number")))
                .collect(Collectors.toList());
        // mulFlag is false because the fbasedataid objects were already taken out, and the list is
        // ordered by time-tag number as a string.
        this.initActivityEntry(executeSchemeList, false);
    }

    /**
     * Appends one grid row per execute scheme in a single batch. beginInit and endInit bracket the
     * batch create, and updateView refreshes the grid afterwards. The order of addField calls must
     * match the order of values in each addRow call made by setTableValueSetter.
     */
    private void initActivityEntry(List<DynamicObject> executeSchemeList, boolean mulFlag) {
        int year = HRDateTimeUtils.getYear((Date) this.getModel().getValue(YEAR));
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("executescheme");
        vs.addField("name");
        vs.addField("daterangefield_startdate");
        vs.addField("daterangefield_enddate");
        setTableValueSetter(executeSchemeList, mulFlag, year, vs);
        model.batchCreateNewEntryRow(EXECUTE_SCHEME_ENTRY, vs);
        model.endInit();
        this.getView().updateView(EXECUTE_SCHEME_ENTRY);
    }

    private void setTableValueSetter(List<DynamicObject> executeSchemeList, boolean mulFlag, int year,
            TableValueSetter vs) {
        // 命名：`年度`+`期间`+`考核范围`+`考核活动`
        String timeTagProperty = mulFlag ? "fbasedataid.timetag.name" : "timetag.name";
        String assessGroupProperty = mulFlag ? "fbasedataid.assessscope.name" : "assessscope.name";
        String idProperty = mulFlag ? "fbasedataid.id" : "id";
        for (DynamicObject executeSchemeDy : executeSchemeList) {
            // 周期开始时间，结束时间初始为空
            Date periodStartDate = null; // periodstartdate
            Date periodEndDate = null; // periodenddate
            // The default name joins year, time-tag name and scope name before the localized
            // suffix: year Y, tag "T" and scope "S" give "YTS" followed by that suffix.
            String activityName =
                    String.format(
                            ResManager.loadKDString("%1$s%2$s%3$s考核活动", "BatchAddActivityPlugin_11",
                                    "opmc-epa-formplugin"), String.valueOf(year),
                            executeSchemeDy.getString(timeTagProperty),
                            executeSchemeDy.getString(assessGroupProperty));
            // Values follow the addField order in initActivityEntry: execute scheme id, name,
            // start date, end date, the dates being null.
            vs.addRow(executeSchemeDy.get(idProperty), activityName, periodStartDate, periodEndDate);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String f7 = ((Control)event.getSource()).getKey();
        if (HRStringUtils.equals(f7, MUL_EXECUTE_SCHEME)) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();

            // For the multi-select picker, execute schemes having records for the year are kept
            // when the form year is on or after their scheme's start year, if any, and on or
            // before its end year, if any. When a scheme is chosen on the form, a filter on that
            // scheme id is set as well.
            Date dateTime = getModel().getDataEntity().getDate(YEAR);
            if (dateTime == null) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("年份未填写", "BatchAddActivityPlugin_0", "opmc-epa-formplugin"));
                event.setCancel(true);
                return;
            }
            int year = HRDateTimeUtils.getYear(dateTime);

            AssessActivityApplicationService assessActivityService = new AssessActivityApplicationService();
            DynamicObjectCollection executeSchemeDynObjColl =assessActivityService.queryExecuteSchemeByPeriod(String.valueOf(year));
            List<Long> executedSchemeIdList = executeSchemeDynObjColl.stream()
                    .map((dynObj) -> dynObj.getLong("executescheme.id")).collect(Collectors.toList());
            DynamicObject[] executeSchemeArr = assessActivityService.queryAssessSchemeArr(executedSchemeIdList);

            Set<Long> executeSchemeIdSet = new HashSet<>(executeSchemeArr.length);
            for (DynamicObject executeSchemeDynObj : executeSchemeArr) {
                Date startYear = executeSchemeDynObj.getDate("scheme.startyear");
                Date endYear = executeSchemeDynObj.getDate("scheme.endyear");
                if ((startYear==null || dateTime.compareTo(startYear) >= 0)
                        && (endYear==null || dateTime.compareTo(endYear) <= 0)) {
                    executeSchemeIdSet.add(executeSchemeDynObj.getLong("id"));
                }
            }
            QFilter executeSchemeFilter = new QFilter("id","in",executeSchemeIdSet);

            if (this.getModel().getValue("scheme")!=null) {
                executeSchemeFilter.and(new QFilter("scheme.id","=",((DynamicObject)this.getModel().getValue("scheme")).getLong("id")));
            }

            //设置筛选权限过滤控制

            //当前应用
            String appId = this.getView().getFormShowParameter().getCheckRightAppId();

            // A permission filter on the scheme org is set only when the user does not have every
            // org; with full permission no org filter is added.
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "36", appId,
                    "epa_activity", "47150e89000000ac");
            if (!result.hasAllOrgPerm()) {
                executeSchemeFilter.and(new QFilter("scheme.org", "in", result.getHasPermOrgs()));
            }
            listFilterParameter.setFilter(executeSchemeFilter);
        }

        // The scheme picker uses the view type from getPermOrgViewScheme for "epa_activity" and
        // filters on the scheme's own org field rather than on scheme.org.
        if ("scheme".equals(f7)) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            //设置筛选权限过滤控制
            //当前应用
            String appId = this.getView().getFormShowParameter().getCheckRightAppId();
            String orgViewType = PermCommonUtil.getPermOrgViewScheme("epa_activity");
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), orgViewType, appId, "epa_activity", "47150e89000000ac");
            if (!result.hasAllOrgPerm()) {
                listFilterParameter.setFilter(new QFilter("org", "in", result.getHasPermOrgs()));
            }
        }
    }

    private void initTips() {
        DynamicObject dy = getModel().getDataEntity();
        AssessActivityApplicationService assessActivityService = new AssessActivityApplicationService();
        // When a non-blank tip is returned, it is attached as the "tips" property of the grid's
        // name column, with the text stored under the "zh_CN" key and typed as plain text; a blank
        // tip leaves the column unchanged.
        String tipContent = assessActivityService.getTips("epa_batchaddactivity", "name", dy);
        if (StringUtils.isNotBlank(tipContent)) {
            EntryGrid entryGrid = this.getControl("entryentity");
            Map<String, Object> map = new HashMap<>(16);
            Map<String, Object> contentMap = new HashMap<>(16);
            contentMap.put("zh_CN", tipContent);
            map.put("content",contentMap);
            map.put("type","text");
            entryGrid.setColumnProperty("name","tips", map);
        }
    }
}
