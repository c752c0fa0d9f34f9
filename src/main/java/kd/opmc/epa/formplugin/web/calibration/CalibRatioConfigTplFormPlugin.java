/*
 * Backs a dialog that sets how a calibration group's normal-distribution rule is split into
 * per-level quotas. It loads the rule's ratio entries into a grid, mirrors them into a custom
 * front-end control and writes the group back on confirm. The group id arrives as a custom form
 * parameter. afterCreateNewData reads the group's saved configuration, fills the header fields and
 * builds the grid, and later changes to the rule or split type rebuild it. Edits made in the
 * custom control return through customEvent, are checked against the other rows for conflicting
 * limits, and only then are copied into the grid. The precalculate operation turns percentages
 * into head counts from the group's current member count; the confirm operation validates the
 * grid, copies it onto a freshly loaded group record and saves that record directly, with the
 * calibration way kept in the page cache between creation, binding and validation.
 */
package kd.opmc.epa.formplugin.web.calibration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.calibration.CalibGroupApplicationService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupEntityService;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupObjDomainService;
import kd.opmc.epa.business.domain.calibration.service.helper.CalibGroupNordisRuleHelper;
import kd.opmc.epa.common.enums.calibration.CalibDealWayEnum;
import kd.opmc.epa.common.enums.calibration.CalibDivideTypeEnum;
import kd.opmc.epa.common.enums.calibration.CalibWayEnum;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ListUtils;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.utils.ScoreAndLevelUtils;
import kd.opmc.epa.formplugin.web.calibration.utils.CalibUtils;
import kd.opmc.pbs.common.enums.ExpTypeEnum;
import kd.opmc.pbs.common.enums.OpeTypeEnum;

/**
 * Acts as its own F7 listener for the rule field and as the confirm callback for the close prompt;
 * it holds no instance state, so everything lives in the model, the view and the page cache.
 */
public final class CalibRatioConfigTplFormPlugin extends AbstractBasePlugIn
    implements IConfirmCallBack, BeforeF7SelectListener {

    /**
     * Key of the custom control; the same string identifies that control's events in customEvent.
     */
    private static final String CUSTOMCONTROLAP = "customcontrolap";
    /**
     * Key of the upper ratio value in the control payload and the rows it sends back (the grid
     * field is numtwo).
     */
    private static final String NUM_TWO = "numTwo";
    /**
     * Key of the upper-bound operator in the control payload (the grid field is opetwo);
     * checkRatioRule reads it from each JSON row to choose the comparison.
     */
    private static final String OPE_TWO = "opeTwo";
    /**
     * JSON key of the upper head count in the control payload; in head-count mode checkRatioRule
     * compares this value instead of numTwo.
     */
    private static final String PERSON_COUNT_TWO = "personCountTwo";

    /**
     * Hooks the F7 filter onto the rule field; the null check lets the plugin run on a layout
     * without that field.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 适用正态分布规则--- 选择时再过滤
        BasedataEdit norDisRuleControl = this.getControl("nordisrule");
        if (norDisRuleControl != null) {
            norDisRuleControl.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Fills a new form from the group's saved configuration before the first binding.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Null when the form was opened without the calibGroupId parameter.
        Long calibGroupId = this.getCalibGroupId();
        CalibGroupApplicationService calibGroupApplicationService =
            new CalibGroupApplicationService();
        DynamicObject calibGroupObj =
            calibGroupApplicationService.queryRatioConfigInfoByCalibGroupId(calibGroupId);
        if (calibGroupObj != null) {
            // 人数--初始化
            this.setTotalEmployeeCount();
            // 校准组
            this.getModel().setValue("calibgroup", calibGroupId);
            // 校准组配置中“适用正态分布规则”（业务规则）
            this.getModel().setValue("nordisrule", calibGroupObj.get("nordisrule"));
            // 拆分方式
            this.getModel().setValue("dividetype", calibGroupObj.get("dividetype"));
            this.getModel().setValue("scaletype", calibGroupObj.get("scaletype"));
            this.getModel().setValue("dealway", calibGroupObj.get("dealway"));
            // Called with the group object so loadEntryEntityData can reuse saved ratios and
            // counts; dividetype is already set above, which matters because reloadCustomControl
            // reads it when building the control payload.
            this.nordisRuleStyleHandle(calibGroupObj,
                this.getModel().getDataEntity(true).getDynamicObject("nordisrule"));
            // Read later by afterBindData and validateMustInput, which make the rule required only
            // when the group calibrates by score; this is the only place the value is written.
            this.getPageCache().put("calibway", calibGroupObj.getString("calibway"));
        }
        else {
            // Without a group nothing is filled, so the rule, split type and grid all stay empty
            // and only the tip appears.
            this.getView()
                .showTipNotification(
                    ResManager.loadKDString("校准组不存在，请检查是否已被删除。", "CalibRatioConfigTplPlugin_0",
                        "opmc-epa-formplugin", new Object[0]));
        }
    }

    /**
     * 设置总人数
     */
    private void setTotalEmployeeCount() {
        // Does nothing without a group id, leaving any previous count in place.
        Long calibGroupId = this.getCalibGroupId();
        if (calibGroupId != null) {
            CalibGroupObjDomainService calibGroupObjDomainService =
                new CalibGroupObjDomainService();
            // Counted from the group's current members, so calling this again, as preCalculate
            // does, picks up members added since the form opened.
            int totalEmployeeCount = calibGroupObjDomainService.getObjCountByGroup(calibGroupId);
            this.getModel().setValue("totalemployeecount", totalEmployeeCount);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 拆分方式受限于规则--这里再来一遍
        this.divideTypeStyleHandle();
        // The cache is filled in afterCreateNewData; when it holds no value the rule stays
        // optional.
        String calibWay = this.getPageCache().get("calibway");
        if (HRStringUtils.equals(calibWay, CalibWayEnum.BY_SCORE.getValue())) {
            // Only the mandatory marker changes here; validateMustInput enforces the same
            // requirement on confirm.
            BasedataEdit nordisRule = this.getControl("nordisrule");
            nordisRule.setMustInput(true);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // 适用正态分布规则
        if (HRStringUtils.equals(name, "nordisrule")) {
            // 校准组
            DynamicObject calibGroupDyn =
                this.getModel().getDataEntity(true).getDynamicObject("calibgroup");
            if (calibGroupDyn != null) {
                // 绩效等级
                long perfLevelId = calibGroupDyn.getLong("perflevel.id");
                // 绩效等级要一致
                List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
                // Only rules whose indperflevel equals the group's performance level can be
                // picked; when the group field is empty no filter is added.
                customQFilters.add(new QFilter("indperflevel", "=", perfLevelId));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change is read; both keys handled below take their new value from that
        // entry.
        ChangeData changeData = e.getChangeSet()[0];
        String key = e.getProperty().getName();
        switch (key) {
            // 正态分布规则--用于加载数据
            case "nordisrule":
                DynamicObject newValue = (DynamicObject)changeData.getNewValue();
                // Passes no group object, so a rule the user picks loads with the rule's own
                // default ratios rather than values saved on the group.
                this.nordisRuleStyleHandle(null, newValue);
                break;
            // 拆分方式
            case "dividetype":
                // Choosing head-count mode rebuilds the whole grid from stored data, dropping
                // unsaved edits; see divideTypeStyleHandle.
                this.divideTypeStyleHandle();
                break;
            default:
                break;
        }
    }

    /**
     * 正态分布规则样式处理
     * 
     * @param calibGroupObj
     * @param nordisRuleObj
     */
    private void nordisRuleStyleHandle(DynamicObject calibGroupObj, DynamicObject nordisRuleObj) {
        // Both branches clear the grid first because batchCreateNewEntryRow appends rows while
        // loadEntryEntityData fills them by index from 0, so leftover rows would shift every
        // index.
        if (nordisRuleObj == null) {
            this.getView().setVisible(Boolean.FALSE,
                new String[] {"dividetype", "scaletype", "dealway", "entryentityap"});
            // With no rule the grid is emptied and the control receives an empty row list.
            this.getModel().deleteEntryData("entryentity");
            this.reloadCustomControl();
        }
        else {
            this.getView().setVisible(Boolean.TRUE,
                new String[] {"dividetype", "scaletype", "dealway", "entryentityap"});
            this.getModel().deleteEntryData("entryentity");
            this.loadEntryEntityData(calibGroupObj, nordisRuleObj);
            this.reloadCustomControl();
        }
    }

    /**
     * 加载条目数据
     * 
     * @param calibGroupObj
     * @param nordisruleObj
     */
    private void loadEntryEntityData(DynamicObject calibGroupObj, DynamicObject nordisruleObj) {
        // 校准规则中的映射
        Map<Long, DynamicObject> ratioRuleEntryMap =
            CalibGroupNordisRuleHelper.getRatioRuleEntryIdObjMapByNordisrule(nordisruleObj);

        // Saved values are merged only when a group object is supplied and the rule has entries;
        // the user-picked path and the empty-rule case fall through to the else branch.
        if (calibGroupObj != null && ratioRuleEntryMap.size() > 0) {
            // 以前的校准组中也存在,则直接赋值,否则默认值
            Map<Long, DynamicObject> norDisRuleEntryMap = new HashMap<>(16);
            // Saved entries are keyed by the rule entry id they were copied from, the same id the
            // rule map is keyed by, which is what lets the two be matched.
            DynamicObjectCollection norDisRuleEntry =
                calibGroupObj.getDynamicObjectCollection("nordisruleentry");
            if (CollectionUtils.isNotEmpty(norDisRuleEntry)) {
                norDisRuleEntry.forEach(
                    (entry) -> norDisRuleEntryMap.put(entry.getLong("nordisruleentryid"), entry));
            }
            Iterator<Map.Entry<Long, DynamicObject>> iterator = ratioRuleEntryMap.entrySet().iterator();
            // 创建新行
            this.getModel().batchCreateNewEntryRow("entryentity", ratioRuleEntryMap.size());
            int i = 0;
            while (iterator.hasNext()) {
                DynamicObject ratioRuleDyn = iterator.next().getValue();
                // 获取对应id下校准组配置的
                DynamicObject norDisRuleDyn = norDisRuleEntryMap.get(ratioRuleDyn.getLong("id"));
                // The grid row takes over the saved row's id, and saved ratios and counts replace
                // the rule defaults; operators and the check type still come from the rule.
                if (norDisRuleDyn != null) {
                    ((DynamicObject)this.getModel().getEntryEntity("entryentity").get(i))
                        .set("id", norDisRuleDyn.getLong("id"));
                    this.setEntryEntityItem(i, ratioRuleDyn, norDisRuleDyn.get("numone"),
                        norDisRuleDyn.get("numtwo"));
                    this.getModel().setValue("employeecountone",
                        norDisRuleDyn.get("employeecountone"), i);
                    this.getModel().setValue("employeecounttwo",
                        norDisRuleDyn.get("employeecounttwo"), i);
                }
                else {
                    // 使用规则的默认值
                    this.setEntryEntityItem(i, ratioRuleDyn, ratioRuleDyn.get("numone"),
                        ratioRuleDyn.get("numtwo"));
                }
                i++;
            }
        }
        else {
            // Reached either with an empty rule map, which is rejected with an exception, or with
            // no group object, in which case every row gets the rule defaults.
            if (ratioRuleEntryMap.size() <= 0) {
                throw new KDBizException(ResManager.loadKDString("存在必填项未填写。",
                    "CalibRatioConfigTplPlugin_1", "opmc-epa-formplugin", new Object[0]));
            }
            Iterator<Map.Entry<Long, DynamicObject>> iterator = ratioRuleEntryMap.entrySet().iterator();
            // Same row creation as above but without merging saved values.
            this.getModel().batchCreateNewEntryRow("entryentity", ratioRuleEntryMap.size());
            int i = 0;
            while (iterator.hasNext()) {
                DynamicObject ratioRuleDyn = iterator.next().getValue();
                this.setEntryEntityItem(i, ratioRuleDyn, ratioRuleDyn.get("numone"),
                    ratioRuleDyn.get("numtwo"));
                i++;
            }
        }
    }

    /**
     * 条目对应设置--一个条目的所有项
     * 
     * @param i
     * @param ratioRuleDyn
     * @param numone
     * @param numtwo
     */
    private void setEntryEntityItem(int i, DynamicObject ratioRuleDyn, Object numone,
        Object numtwo) {
        // 映射
        this.getModel().setValue("nordisruleentryid", ratioRuleDyn.get("id"), i);
        // 等级组合
        this.getModel().setValue("mulscorelevels", ratioRuleDyn.get("mulscorelevels"), i);
        // 校验方式
        this.getModel().setValue("exptype", ratioRuleDyn.get("exptype"), i);
        // 比例默认值
        this.getModel().setValue("numone", numone, i);
        // 运算符
        this.getModel().setValue("opeone", ratioRuleDyn.get("opeone"), i);
        // 运算符
        this.getModel().setValue("opetwo", ratioRuleDyn.get("opetwo"), i);
        // 比例默认值
        this.getModel().setValue("numtwo", numtwo, i);
    }

    /**
     * 重新加载custom control的数据
     */
    private void reloadCustomControl() {
        // Rebuilds the whole control payload from the model every time, so whatever the grid holds
        // after a change or a rejected edit is exactly what the control shows.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        List<Map<String, Object>> lineRatioRules = new ArrayList<>(10);
        for (DynamicObject entry : entryEntity) {
            Map<String, Object> ratioRuleMap = new HashMap<>(16);
            DynamicObjectCollection mulScoreLevels =
                entry.getDynamicObjectCollection("mulscorelevels");
            // Each selected level is sent as its id converted to a string, the form in which
            // checkRatioRule later groups and compares level sets.
            List<String> mulScoreLevelIds = mulScoreLevels.stream()
                .map(mulScoreLevel -> String.valueOf(mulScoreLevel.getLong("fbasedataid.id")))
                .collect(Collectors.toList());
            ratioRuleMap.put("mulScoreLevels", mulScoreLevelIds);
            ratioRuleMap.put("expType", entry.get("exptype"));
            ratioRuleMap.put("numOne", entry.get("numone"));
            ratioRuleMap.put("opeOne", entry.get("opeone"));
            ratioRuleMap.put("opeTwo", entry.get("opetwo"));
            ratioRuleMap.put(NUM_TWO, entry.get("numtwo"));
            // Head counts travel under personCount keys in the payload; customEvent reads them
            // back under the same names.
            ratioRuleMap.put("personCountOne", entry.get("employeecountone"));
            ratioRuleMap.put(PERSON_COUNT_TWO, entry.get("employeecounttwo"));
            // The unit is always percent, in head-count mode as well.
            ratioRuleMap.put("unit", "%");
            lineRatioRules.add(ratioRuleMap);
        }

        CustomControl customControlAp = this.getView().getControl(CUSTOMCONTROLAP);
        Map<String, Object> data = new HashMap<>(16);
        // The control is read-only only when the form was opened in view status.
        data.put("readOnly", OperationStatus.VIEW == this.getView().getFormShowParameter().getStatus());
        data.put("divideType", dataEntity.get("dividetype"));
        data.put("lineRatioRules", lineRatioRules);
        // Level options come from the currently selected rule and are empty when no rule is
        // selected.
        List<Map<String, String>> allScoreLevels = this.getAllScoreLevels();
        data.put("allScoreLevels", allScoreLevels);
        // The timestamp makes each payload differ from the previous one even when the rows are
        // unchanged, such as after a rejected edit that restores the same values.
        data.put("time", System.currentTimeMillis());
        customControlAp.setData(data);
    }

    /**
     * Builds the level options for the control from the selected rule's performance level.
     */
    private List<Map<String, String>> getAllScoreLevels() {
        List<Map<String, String>> allScoreLevels = new ArrayList<>(10);
        DynamicObject norDisRuleObj =
            this.getModel().getDataEntity(true).getDynamicObject("nordisrule");
        if (norDisRuleObj != null) {
            // The utility returns an id-to-name map; each pair becomes one option with the name as
            // title and the id as value.
            DynamicObject indPerfLevelDyn = norDisRuleObj.getDynamicObject("indperflevel");
            Map<String, String> levelMapByPerfLevelDyn =
                ScoreAndLevelUtils.getLevelMapByPerfLevelDyn(indPerfLevelDyn, "id", "levelname");
            levelMapByPerfLevelDyn.forEach((id, levelname) -> {
                Map<String, String> scoreMap = new HashMap<>(16);
                scoreMap.put("title", levelname);
                scoreMap.put("value", id);
                allScoreLevels.add(scoreMap);
            });
        }
        return allScoreLevels;
    }

    /**
     * 拆分方式受限于规则
     */
    private void divideTypeStyleHandle() {
        // Neither branch runs for any other or empty split type, leaving fields and grid as they
        // are.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String divideType = dataEntity.getString("dividetype");
        // Percent mode forces the handling way to not-strict-control and hides the head-count
        // panel; the grid keeps its values and only the control is refreshed.
        if (HRStringUtils.equals(divideType, CalibDivideTypeEnum.PERCENT.getValue())) {
            // 处理方式默认让它不处理
            this.getModel().setValue("dealway",
                CalibDealWayEnum.NOT_STRICT_CONTROL.getValue());
            // 重新加载custom control的数据
            this.getView().setVisible(Boolean.FALSE, "flexpanelap");
            this.reloadCustomControl();
        } else if (HRStringUtils.equals(divideType, CalibDivideTypeEnum.EMPLOYEECOUNT.getValue())) {
            // Head-count mode shows the panel, reloads the group from storage and rebuilds the
            // grid from the current rule, so saved counts come back and unsaved edits are dropped.
            this.getView().setVisible(Boolean.TRUE, "flexpanelap");
            DynamicObject nordisRuleObj =
                this.getModel().getDataEntity(true).getDynamicObject("nordisrule");
            Long calibGroupId = this.getCalibGroupId();
            CalibGroupApplicationService calibGroupApplicationService = new CalibGroupApplicationService();
            DynamicObject calibGroupObj =
                calibGroupApplicationService.queryRatioConfigInfoByCalibGroupId(calibGroupId);
            this.nordisRuleStyleHandle(calibGroupObj, nordisRuleObj);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Both follow-up actions run only when the operation itself succeeded; a failed result
        // skips them.
        if (operationResult.isSuccess()) {
            String operateKey = afterDoOperationEventArgs.getOperateKey();
            switch (operateKey) {
                case "precalculate":
                    this.preCalculate();
                    break;
                case "confirm":
                    this.confirm();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 预计算
     */
    private void preCalculate() {
        // 页面的总人数可能发生变化--先重新设置
        this.setTotalEmployeeCount();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        // The data entity is read after setTotalEmployeeCount, so the percentages below apply to
        // the refreshed member count.
        BigDecimal totalEmployeeCount =
            new BigDecimal(dataEntity.getInt("totalemployeecount"));
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = (DynamicObject)entryEntity.get(i);
            // Only DEFAULT and BETWEEN rows get counts; rows of any other check type are left
            // untouched.
            String expType = entry.getString("exptype");
            if (HRStringUtils.equals(expType, ExpTypeEnum.DEFAULT.getValue())) {
                if (entry.get("numtwo") != null) {
                    String opetwo = entry.getString("opetwo");
                    // count = total × percent / 100; dividing by 100 always terminates, so the
                    // exact divide cannot throw. Example: 23 members at 15% gives 3.45.
                    BigDecimal employeeCountTwo =
                        totalEmployeeCount.multiply(new BigDecimal(entry.getInt("numtwo")))
                            .divide(new BigDecimal(100));
                    // Rounding below runs only when there is a non-zero fraction, since
                    // stripTrailingZeros turns 3.00 into 3 with scale 0. For 'greater than' the
                    // count is rounded down, so 3.45 becomes 3.
                    if (HRStringUtils.equals(OpeTypeEnum.GREATERTHAN.getValue(), opetwo)) {
                        // 剔除掉小数位为0的情况，因为出现000.00情况
                        if (employeeCountTwo.stripTrailingZeros().scale() > 0) {
                            // 大于---下限（不进位）
                            employeeCountTwo = employeeCountTwo.setScale(0, RoundingMode.FLOOR);
                        }
                    }
                    else if (HRStringUtils.equals(OpeTypeEnum.GREATERTHANOREQUAL.getValue(), opetwo)
                        || HRStringUtils.equals(OpeTypeEnum.EQUAL.getValue(), opetwo)) {
                        // For 'greater than or equal' and 'equal' the count is rounded up, so 3.45
                        // becomes 4 and a fraction below one still needs one person.
                        if (employeeCountTwo.stripTrailingZeros().scale() > 0) {
                            // 大于等于--不足1按1计
                            employeeCountTwo = employeeCountTwo.setScale(0, RoundingMode.CEILING);
                        }
                    }
                    else if (HRStringUtils.equals(OpeTypeEnum.LESSTHANOREQUAL.getValue(), opetwo)) {
                        // For 'less than or equal' the cap is rounded down, so 3.45 becomes 3.
                        if (employeeCountTwo.stripTrailingZeros().scale() > 0) {
                            // 小于等于--
                            employeeCountTwo = employeeCountTwo.setScale(0, RoundingMode.FLOOR);
                        }
                    }
                    else {
                        // Any other operator, including 'less than', rounds up, so 3.45 becomes 4.
                        if (employeeCountTwo.stripTrailingZeros().scale() > 0) {
                            // 小于--不足1按1计
                            employeeCountTwo = employeeCountTwo.setScale(0, RoundingMode.CEILING);
                        }
                    }
                    // intValue would truncate, but every fractional value has been rounded above,
                    // so the stored count is the rounded integer.
                    this.getModel().setValue("employeecounttwo",
                        employeeCountTwo.intValue(), i);
                }
            }
            else if (HRStringUtils.equals(expType, ExpTypeEnum.BETWEEN.getValue())) {
                if (entry.get("numone") != null) {
                    // The lower bound of an interval always rounds up: 23 members at 10% gives
                    // 2.3, stored as 3.
                    BigDecimal employeeCountOne =
                        totalEmployeeCount.multiply(new BigDecimal(entry.getInt("numone")))
                            .divide(new BigDecimal(100));
                    if (employeeCountOne.stripTrailingZeros().scale() > 0) {
                        // 不足1按1计
                        employeeCountOne = employeeCountOne.setScale(0, RoundingMode.CEILING);
                    }
                    this.getModel().setValue("employeecountone",
                        employeeCountOne.intValue(), i);
                }
                if (entry.get("numtwo") != null) {
                    String opetwo = entry.getString("opetwo");
                    // The upper bound of an interval always rounds down regardless of its
                    // operator: 23 members at 30% gives 6.9, stored as 6.
                    BigDecimal employeeCountTwo =
                        totalEmployeeCount.multiply(new BigDecimal(entry.getInt("numtwo")))
                            .divide(new BigDecimal(100));
                    if (employeeCountTwo.stripTrailingZeros().scale() > 0) {
                        // 不进位（不足1按0计）
                        employeeCountTwo = employeeCountTwo.setScale(0, RoundingMode.FLOOR);
                    }
                    // 名额--不进位
                    this.getModel().setValue("employeecounttwo",
                        employeeCountTwo.intValue(), i);
                }
            }
        }
        // Pushes the recalculated counts to the control, where they appear as personCount values.
        this.reloadCustomControl();
    }

    /**
     * Runs after the confirm operation succeeds; nothing is saved when a required value is
     * missing, the permission check returns a message, or the group is being calibrated or already
     * completed.
     */
    private void confirm() {
        // 只需要真正数据录入完成后，才做这个校验
        if (this.validateMustInput()) {
            // A non-empty string is the denial message shown to the user.
            String permMsg = CalibUtils.calibGrpMemListUpdatePermCheck();
            if (!StringUtils.isEmpty(permMsg)) {
                this.getView().showErrorNotification(permMsg);
                return;
            }
            // Built from a freshly queried group, so the status checked below is the stored one
            // rather than anything on this form; this throws when the group no longer exists.
            DynamicObject calibGroupObj = this.buildCalibGroupObjByRatioConfigInfo();
            String dataStatus = calibGroupObj.getString("datastatus");
            if (CalibGroupDataStatusEnum.CALIBING.getValue().equals(dataStatus)) {
                this.getView().showErrorNotification(ResManager.loadKDString("校准组状态为“校准中”，不支持设置。",
                    "CalibRatioConfigTplPlugin_2", "opmc-epa-formplugin", new Object[0]));
            }
            else if (CalibGroupDataStatusEnum.COMPLETED.getValue().equals(dataStatus)) {
                this.getView().showErrorNotification(ResManager.loadKDString("校准组已校准完成，不支持此操作。",
                    "CalibRatioConfigTplPlugin_3", "opmc-epa-formplugin", new Object[0]));
            }
            else {
                // 手工保存
                OperationServiceImpl operationService = new OperationServiceImpl();
                // The save runs in-process on the rebuilt group object, with the option variables
                // ishasright and skipCheckDataPermission set to true.
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("ishasright", "true");
                operateOption.setVariableValue("skipCheckDataPermission", "true");
                OperationResult operationResult = operationService
                    .localInvokeOperation("save", new DynamicObject[] {calibGroupObj}, operateOption);
                // On success the parent view shows the message and this dialog closes; on failure
                // it stays open.
                this.operationResultHandle(operationResult,
                    ResManager.loadKDString("设置成功。", "CalibRatioConfigTplPlugin_4",
                        "opmc-epa-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 校验必填--校准组中，一个规则一行至少一个，最高上限
     */
    private boolean validateMustInput() {
        // True unless a check below shows a tip; with a rule selected, the first incomplete row
        // stops the scan.
        boolean result = true;
        DynamicObject ratioConfigInfoObj = this.getModel().getDataEntity(true);
        // 适用正态分布规则
        DynamicObject nordisRuleObj = ratioConfigInfoObj.getDynamicObject("nordisrule");
        if (nordisRuleObj != null) {
            String divideType = ratioConfigInfoObj.getString("dividetype");
            DynamicObjectCollection entryEntitys =
                ratioConfigInfoObj.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entryEntitys.size(); i++) {
                DynamicObject entry = (DynamicObject)entryEntitys.get(i);
                String expType = entry.getString("exptype");
                String validateMsg = null;
                // DEFAULT rows need the upper ratio, and in head-count mode also the upper count;
                // when both are missing, the count message, assigned second, is the one shown.
                if (HRStringUtils.equals(expType, ExpTypeEnum.DEFAULT.getValue())) {
                    if (entry.get("numtwo") == null) {
                        validateMsg = ResManager.loadKDString("存在等级未设置“比例”，请检查。",
                            "CalibRatioConfigTplPlugin_5", "opmc-epa-formplugin", new Object[0]);
                    }
                    if (HRStringUtils.equals(divideType, CalibDivideTypeEnum.EMPLOYEECOUNT.getValue())
                        && entry.get("employeecounttwo") == null) {
                        validateMsg = ResManager.loadKDString("存在等级未设置“名额”，请检查。",
                            "CalibRatioConfigTplPlugin_6", "opmc-epa-formplugin", new Object[0]);
                    }
                }
                else if (HRStringUtils.equals(expType, ExpTypeEnum.BETWEEN.getValue())) {
                    // Interval rows need both ratios, and in head-count mode both counts; rows of
                    // other check types are not checked.
                    if (entry.get("numtwo") == null || entry.get("numone") == null) {
                        validateMsg = ResManager.loadKDString("存在等级未设置“比例”，请检查。",
                            "CalibRatioConfigTplPlugin_5", "opmc-epa-formplugin", new Object[0]);
                    }
                    // 名额是否都录入--“区间”
                    if (HRStringUtils.equals(divideType, CalibDivideTypeEnum.EMPLOYEECOUNT.getValue())
                        && (entry.get("employeecounttwo") == null
                            || entry.get("employeecountone") == null)) {
                        validateMsg = ResManager.loadKDString("存在等级未设置“名额”，请检查。",
                            "CalibRatioConfigTplPlugin_6", "opmc-epa-formplugin", new Object[0]);
                    }
                }
                if (HRStringUtils.isNotEmpty(validateMsg)) {
                    this.getView().showTipNotification(validateMsg);
                    result = false;
                    break;
                }
            }
        }
        else {
            // With no rule selected the form passes unless the cached calibration way is by score.
            String calibWay = this.getPageCache().get("calibway");
            //如果是按分数标定，则正态分布规则也是必填
            if (HRStringUtils.equals(calibWay, CalibWayEnum.BY_SCORE.getValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("正态分布规则不能为空。",
                    "CalibRatioConfigTplPlugin_12", "opmc-epa-formplugin", new Object[0]));
                result = false;
            }
        }

        return result;
    }

    /**
     * 生成校准组
     */
    private DynamicObject buildCalibGroupObjByRatioConfigInfo() {
        // Returns the stored group with the form's rule, split type, scale and handling way copied
        // over, and its rule entries replaced by one entry per grid row.
        Long calibGroupId = this.getCalibGroupId();
        DynamicObject ratioConfigInfoObj = this.getModel().getDataEntity(true);
        CalibGroupEntityService calibGroupEntityService = new CalibGroupEntityService();
        DynamicObject calibGroupObj = calibGroupEntityService.queryOne(calibGroupId);
        if (calibGroupObj == null) {
            throw new KDBizException(ResManager.loadKDString("校准组不存在，请检查是否已被删除。",
                "CalibRatioConfigTplPlugin_0", "opmc-epa-formplugin", new Object[0]));
        }
        String divideType = ratioConfigInfoObj.getString("dividetype");
        calibGroupObj.set("nordisrule", ratioConfigInfoObj.get("nordisrule"));
        calibGroupObj.set("dividetype", divideType);
        calibGroupObj.set("scaletype", ratioConfigInfoObj.get("scaletype"));
        calibGroupObj.set("dealway", ratioConfigInfoObj.get("dealway"));
        DynamicObjectCollection entryEntity =
            ratioConfigInfoObj.getDynamicObjectCollection("entryentity");
        // A new empty collection replaces the stored entries wholesale, so entries for rows no
        // longer in the grid are dropped.
        DynamicObjectCollection nordisRuleEntry = calibGroupEntityService
            .generateEmptyEntryCollection(calibGroupObj, "nordisruleentry");
        for (DynamicObject entry : entryEntity) {
            DynamicObject nordisruleentry = nordisRuleEntry.addNew();
            nordisruleentry.set("nordisruleentryid", entry.get("nordisruleentryid"));
            nordisruleentry.set("numone", entry.get("numone"));
            nordisruleentry.set("numtwo", entry.get("numtwo"));
            // Percent mode stores no counts, so counts entered earlier in head-count mode are
            // cleared; under any other split type the counts stay unset on the new entries.
            if (HRStringUtils.equals(divideType, CalibDivideTypeEnum.PERCENT.getValue())) {
                nordisruleentry.set("employeecountone", null);
                nordisruleentry.set("employeecounttwo", null);
            }
            else if (HRStringUtils.equals(divideType, CalibDivideTypeEnum.EMPLOYEECOUNT.getValue())) {
                nordisruleentry.set("employeecountone", entry.get("employeecountone"));
                nordisruleentry.set("employeecounttwo", entry.get("employeecounttwo"));
            }
        }
        calibGroupObj.set("nordisruleentry", nordisRuleEntry);
        return calibGroupObj;
    }

    /**
     * 处理操作结果
     * 
     * @param operationResult
     * @param successStr
     */
    private void operationResultHandle(OperationResult operationResult, String successStr) {
        // On failure the dialog stays open and shows the error text built from the result.
        if (!operationResult.isSuccess()) {
            String operationResultErrorMes = ListUtils.getOperationResultErrorMes(operationResult);
            this.getView().showErrorNotification(operationResultErrorMes);
        }
        else {
            this.getView().getParentView().showSuccessNotification(successStr);
            // Marking the data unchanged before closing means the close is not treated as leaving
            // unsaved edits behind.
            this.getModel().setDataChanged(false);
            this.getView().close();
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // 校验是否满足校准规则：校准规则的规则包容后不能存在冲突
        if (HRStringUtils.equals(e.getKey(), CUSTOMCONTROLAP)) {
            // The event carries the index of the edited row and the control's full copy of all
            // rows; the conflict checks below run against that copy, not against the grid.
            JSONObject jsonObject = JSON.parseObject(e.getEventArgs());
            int updateRowIndex = jsonObject.getIntValue("updateRow");
            JSONArray lineRatioRules = jsonObject.getJSONArray("lineRatioRules");
            // The row index is used as given, both for this JSON row and for the grid row updated
            // at the end.
            JSONObject lineRatioRule = (JSONObject)lineRatioRules.get(updateRowIndex);
            String divideType = this.getModel().getDataEntity(true).getString("dividetype");
            String expType = lineRatioRule.getString("expType");
            // Interval rows need a strictly increasing range: 20% to 20% is rejected because
            // compareTo returns 0, while a missing bound skips the check.
            if (HRStringUtils.equals(expType, ExpTypeEnum.BETWEEN.getValue())) {
                // 当扩展值为区间时，值校验时
                Integer numOne = lineRatioRule.getInteger("numOne");
                Integer numTwo = lineRatioRule.getInteger("numTwo");
                if (numOne != null && numTwo != null && numOne.compareTo(numTwo) >= 0) {
                    this.getView()
                        .showErrorNotification(ResManager.loadKDString("“区间”公式应满足：最低比例＜最高比例。",
                            "CalibRatioConfigTplPlugin_7", "opmc-epa-formplugin", new Object[0]));
                    // Every rejection reloads the control from the unchanged grid, which resets
                    // the edited cell to its previous value.
                    this.reloadCustomControl();
                    return;
                }
                // Counts are compared only in head-count mode.
                if (HRStringUtils.equals(divideType, CalibDivideTypeEnum.EMPLOYEECOUNT.getValue())) {
                    Integer employeeCountOne = lineRatioRule.getInteger("personCountOne");
                    Integer employeeCountTwo = lineRatioRule.getInteger(PERSON_COUNT_TWO);
                    if (employeeCountOne != null && employeeCountTwo != null
                        && employeeCountOne.compareTo(employeeCountTwo) >= 0) {
                        this.getView().showErrorNotification(
                            ResManager.loadKDString("“区间”公式应满足：最小名额＜最大名额。",
                                "CalibRatioConfigTplPlugin_8", "opmc-epa-formplugin", new Object[0]));
                        this.reloadCustomControl();
                        return;
                    }
                }
            }
            // 校准规则的规则包容后不能存在冲突
            JSONObject ratioRule = lineRatioRules.getJSONObject(updateRowIndex);
            // ratioRule is the same JSON object as lineRatioRule, the edited row.
            if (!this.checkRatioRule(ratioRule, lineRatioRules, updateRowIndex)) {
                this.reloadCustomControl();
                return;
            }
            // 到这步 说明数据满足要求
            this.getModel().setValue("numone", lineRatioRule.get("numOne"), updateRowIndex);
            this.getModel().setValue("numtwo", lineRatioRule.get(NUM_TWO), updateRowIndex);
            this.getModel().setValue("employeecountone",
                lineRatioRule.get("personCountOne"), updateRowIndex);
            this.getModel().setValue("employeecounttwo",
                lineRatioRule.get(PERSON_COUNT_TWO), updateRowIndex);
            // 数据刷新
            this.reloadCustomControl();
        }
    }

    /**
     * 校准规则的规则包容后不能存在冲突
     *
     * @param ratioRule      被修改的规则
     * @param lineRatioRules 所有规则
     * @param row            修改行
     * @return 是否通过校验
     */
    private boolean checkRatioRule(JSONObject ratioRule, JSONArray lineRatioRules, int row) {
        // 将已有规则按单个等级归类，再判断被修改规则能否对应到唯一一个已有的等级组合
        // 0：遍历所有规则，并按等级组合归类
        Map<String, Object> levelMixData = new HashMap<>(16);
        // Every level id of every row becomes a key, mapped to null until a rule other than the
        // edited one is filed under it. Example: rows [A,B], [A] (edited) and [C] give A→[row 1],
        // B→[row 1], C→[row 3].
        for (int i = 0; i < lineRatioRules.size(); i++) {
            JSONObject ratioRuleObj = lineRatioRules.getJSONObject(i);
            JSONArray mulScoreLevels = ratioRuleObj.getJSONArray("mulScoreLevels");
            if (mulScoreLevels != null && !mulScoreLevels.isEmpty()) {
                // 预放入空值
                for (int j = 0; j < mulScoreLevels.size(); j++) {
                    String levelId = mulScoreLevels.getString(j);
                    // 1：根据等级值获取规则列表
                    List<JSONObject> scoreLevelList = (List<JSONObject>)levelMixData.get(levelId);
                    // The null placeholder is replaced by a list in handleLevelMixData; checkLevel
                    // treats null and an empty list the same way.
                    if (scoreLevelList == null) {
                        levelMixData.put(levelId, null);
                    }
                }
                if (i != row) { // 被修改的行不参与归类
                    // 2：归类已有规则
                    ratioRuleObj.put("row", i + 1);
                    this.handleLevelMixData(ratioRuleObj, levelMixData);
                }
            }
        }
        // 3：校验被修改行的规则

        return this.checkLevel(ratioRule, levelMixData);

    }

    /**
     * 校验等级 首先需要判断被修改行的规则是否属于一个具体的子集 然后进行后续比较
     *
     * @param ratioRule         修改行的规则
     * @param levelMixData 归类到相应等级组合类下的已有规则
     * @return 结果布尔值
     */
    private boolean checkLevel(JSONObject ratioRule, Map<String, Object> levelMixData) {
        // 获取当前行的等级组合
        JSONArray mulScoreLevels = ratioRule.getJSONArray("mulScoreLevels");
        // Holds the last existing rule met while scanning; it is used only when all such rules
        // share one level set.
        JSONObject firstRatioRule = null;
        //排列组合set
        Set<String> comboLevelSet = new HashSet<>(16);
        // 根据被修改行的等级组合，获取对应等级组合类下的已有规则
        for (int j = 0; j < mulScoreLevels.size(); j++) {
            String levelId = mulScoreLevels.getString(j);
            // 1：根据等级值获取规则列表
            List<JSONObject> scoreLevelList = (List<JSONObject>)levelMixData.get(levelId);
            if (scoreLevelList != null && !scoreLevelList.isEmpty()) {
                for (JSONObject scoreLevelObj : scoreLevelList) {
                    JSONArray scoreLevelArr = scoreLevelObj.getJSONArray("mulScoreLevels");
                    //待合并的item
                    String itemScoreLevel = scoreLevelArr.stream().map(Object::toString).collect(Collectors.joining(""));
                    comboLevelSet.add(itemScoreLevel);
                    firstRatioRule = scoreLevelObj;
                }
            }
        }
        int count = comboLevelSet.size();
        //只有一个（集合符合排列组合）且集合存在
        if (count == 1 && firstRatioRule != null) {
            //取其中一条现有规则执行check
            return checkRatioRule(firstRatioRule, ratioRule);
        }
        // No overlap, or overlap with more than one combination, is accepted without comparison.
        return true;
    }

    /**
     * 校准规则的规则包容后不能存在冲突
     *
     * @param firstRatioRule 第一条规则
     * @param ratioRule      第二条规则
     * @return result 结果布尔值
     */
    private boolean checkRatioRule(JSONObject firstRatioRule, JSONObject ratioRule) {
        DynamicObject ratioConfigInfoObj = this.getModel().getDataEntity(true);
        // Percent mode compares the upper ratios; any other split type compares the upper counts.
        String divideType = ratioConfigInfoObj.getString("dividetype");
        JSONArray firstLevelArr = firstRatioRule.getJSONArray("mulScoreLevels");
        String firstLevelOpeTwo = firstRatioRule.getString(OPE_TWO);
        JSONArray levelArr = ratioRule.getJSONArray("mulScoreLevels");
        String opeTwo = ratioRule.getString(OPE_TWO);
        Integer firstLevelNumTwo;
        Integer numTwo;
        if (CalibDivideTypeEnum.PERCENT.getValue().equals(divideType)) {
            firstLevelNumTwo = firstRatioRule.getInteger(NUM_TWO);
            numTwo = ratioRule.getInteger(NUM_TWO);
        } else {
            firstLevelNumTwo = firstRatioRule.getInteger(PERSON_COUNT_TWO);
            numTwo = ratioRule.getInteger(PERSON_COUNT_TWO);
        }

        Integer compareValN;
        String opeN;
        Integer compareValM;
        String opeM;
        // 判断第一条规则的排列组合是否大于第二条规则的排列组合，将排列组合多的归为第N条
        boolean isSubCombo;
        // The rule with more levels becomes N and the other M; isSubCombo is true when the edited
        // rule is the smaller one. On equal sizes the edited rule is N.
        if (firstLevelArr.size() > levelArr.size()) {
            compareValN = firstLevelNumTwo;
            opeN = firstLevelOpeTwo;

            compareValM = numTwo;
            opeM = opeTwo;
            isSubCombo = true;
        } else {
            compareValN = numTwo;
            opeN = opeTwo;

            compareValM = firstLevelNumTwo;
            opeM = firstLevelOpeTwo;
            isSubCombo = false;
        }
        // A missing operator or value on either side skips the comparison and accepts the edit.
        if (StringUtils.isNotEmpty(opeN) && StringUtils.isNotEmpty(opeM) && compareValN != null && compareValM != null) {
            OpeTypeEnum opeTypeEnumN = OpeTypeEnum.valueToEnum(opeN);
            OpeTypeEnum opeTypeEnumM = OpeTypeEnum.valueToEnum(opeM);
            // row is the existing rule's 1-based row, set in the three-argument checkRatioRule.
            int row = firstRatioRule.getInteger("row");
            // N's operator picks the comparison table, 'less than' in checkLessThan and the rest
            // in checkNotLessThan; M's operator then selects the bound inside it.
            switch (opeTypeEnumN) {
                case LESSTHAN:
                    return checkLessThan(opeTypeEnumM, compareValM, compareValN, row, isSubCombo);
                case LESSTHANOREQUAL:
                case GREATERTHANOREQUAL:
                case EQUAL:
                case GREATERTHAN:
                    return checkNotLessThan(opeTypeEnumM, compareValM, compareValN, row, isSubCombo);
                default:
                    break;
            }
        }

        return true;
    }

    /**
     * 校验小于的情况
     *
     * @param opeTypeEnumM 第二个参数M运算符
     * @param m            第二个参数M的值
     * @param n            第一个参数N的值
     * @param row          规范所在行
     * @param isSubCombo   第二个参数M是否为子排列组合
     * @return 结果
     */
    private boolean checkLessThan(OpeTypeEnum opeTypeEnumM, int m, int n, int row, boolean isSubCombo) {
        DynamicObject ratioConfigInfoObj = this.getModel().getDataEntity(true);
        String divideType = ratioConfigInfoObj.getString("dividetype");
        // m and n are M's and N's upper values. When M is the edited, smaller rule it must lie
        // inside N's bound; otherwise the edited N must not fall below M.
        switch (opeTypeEnumM) {
            case LESSTHAN: {
                if (isSubCombo) {
                    if (CalibDivideTypeEnum.PERCENT.getValue().equals(divideType)) {
                        // In percent mode M's value must lie in 1 to n inclusive, in head-count
                        // mode in 0 to n. Example: existing row 2 [A,B] < 30 and edited [A] < 40
                        // puts 40 outside 1 to 30, so the edit is rejected naming row 2.
                        if (!(1 <= m && m <= n)) {
                            this.getView()
                                    .showErrorNotification(ResManager.loadKDString("当前等级比例设置的“值”受限于第“{0}”行等级比例的“值”，可设置范围为：1~{1}。",
                                            "CalibRatioConfigTplPlugin_9",
                                            "opmc-epa-formplugin",
                                            row, n));
                            return false;
                        }
                    } else {
                        if (!(0 <= m && m <= n)) {
                            this.getView()
                                    .showErrorNotification(ResManager.loadKDString("当前等级比例设置的“值”受限于第“{0}”行等级比例的“值”，可设置范围为：1~{1}。",
                                            "CalibRatioConfigTplPlugin_11",
                                            "opmc-epa-formplugin",
                                            row, n));
                            return false;
                        }
                    }

                } else {
                    // Here the edited rule is N; n below m fails, so with m = 25 the edited value
                    // must be at least 25.
                    if (n < m) {
                        this.getView()
                                .showErrorNotification(ResManager.loadKDString("当前等级比例设置的“值”受限于第“{0}”行等级比例的“值”，可设置范围为：值≥{1}。",
                                        "CalibRatioConfigTplPlugin_10",
                                        "opmc-epa-formplugin",
                                        row, m));
                        return false;
                    }
                }
                break;
            }
            case LESSTHANOREQUAL:
            case GREATERTHANOREQUAL:
            case EQUAL:
            case GREATERTHAN: {
                // When M's operator is not 'less than', the bound tightens by one: M may go up to
                // n − 1, and N must reach m + 1.
                if (isSubCombo) {
                    if (CalibDivideTypeEnum.PERCENT.getValue().equals(divideType)) {
                        if (!(1 <= m && m <= n - 1)) {
                            this.getView().showErrorNotification(
                                    ResManager.loadKDString("当前等级比例设置的“值”受限于第“{0}”行等级比例的“值”，可设置范围为：1~{1}。",
                                            "CalibRatioConfigTplPlugin_9", "opmc-epa-formplugin", row, n - 1));
                            return false;
                        }
                    } else {
                        if (!(0 <= m && m <= n - 1)) {
                            this.getView().showErrorNotification(
                                    ResManager.loadKDString("当前等级比例设置的“值”受限于第“{0}”行等级比例的“值”，可设置范围为：1~{1}。",
                                            "CalibRatioConfigTplPlugin_11", "opmc-epa-formplugin", row, n - 1));
                            return false;
                        }
                    }

                } else {
                    if (n < m + 1) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("当前等级比例设置的“值”受限于第“{0}”行等级比例的“值”，可设置范围为：值≥{1}。",
                                        "CalibRatioConfigTplPlugin_10", "opmc-epa-formplugin", row, m + 1));
                        return false;
                    }
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * 校验第一比较符号N不为小于的情况
     *
     * @param opeTypeEnumM 第二个参数M运算符
     * @param m            第二个参数M的值
     * @param n            第一个参数N的值
     * @param row          规范所在行
     * @param isSubCombo   第二个参数M是否为子排列组合
     * @return 结果
     */
    private boolean checkNotLessThan(OpeTypeEnum opeTypeEnumM, int m, int n, int row, boolean isSubCombo) {
        DynamicObject ratioConfigInfoObj = this.getModel().getDataEntity(true);
        String divideType = ratioConfigInfoObj.getString("dividetype");
        // Same structure as checkLessThan, but here only M's 'greater than' tightens the bound by
        // one; M's 'less than' and the inclusive operators allow m up to n.
        switch (opeTypeEnumM) {
            case LESSTHANOREQUAL:
            case LESSTHAN:
            case GREATERTHANOREQUAL:
            case EQUAL: {
                if (isSubCombo) {
                    if (CalibDivideTypeEnum.PERCENT.getValue().equals(divideType)) {
                        if (!(1 <= m && m <= n)) {
                            this.getView().showErrorNotification(
                                    ResManager.loadKDString("当前等级比例设置的“值”受限于第“{0}”行等级比例的“值”，可设置范围为：1~{1}。",
                                            "CalibRatioConfigTplPlugin_9", "opmc-epa-formplugin", row, n));
                            return false;
                        }
                    } else {
                        if (!(0 <= m && m <= n)) {
                            this.getView().showErrorNotification(
                                    ResManager.loadKDString("当前等级比例设置的“值”受限于第“{0}”行等级比例的“值”，可设置范围为：1~{1}。",
                                            "CalibRatioConfigTplPlugin_11", "opmc-epa-formplugin", row, n));
                            return false;
                        }
                    }

                } else {
                    if (n < m) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("当前等级比例设置的“值”受限于第“{0}”行等级比例的“值”，可设置范围为：值≥{1}。",
                                        "CalibRatioConfigTplPlugin_10", "opmc-epa-formplugin", row, m));
                        return false;
                    }
                }
                break;
            }
            case GREATERTHAN: {
                if (isSubCombo) {
                    if (CalibDivideTypeEnum.PERCENT.getValue().equals(divideType)) {
                        // Example in percent mode: N ≥ 30 with M > 30 on the smaller level set is
                        // rejected, because M may reach at most 29.
                        if (!(1 <= m && m <= n - 1)) {
                            this.getView().showErrorNotification(
                                    ResManager.loadKDString("当前等级比例设置的“值”受限于第“{0}”行等级比例的“值”，可设置范围为：1~{1}。",
                                            "CalibRatioConfigTplPlugin_9", "opmc-epa-formplugin", row, n - 1));
                            return false;
                        }
                    } else {
                        if (!(0 <= m && m <= n - 1)) {
                            this.getView().showErrorNotification(
                                    ResManager.loadKDString("当前等级比例设置的“值”受限于第“{0}”行等级比例的“值”，可设置范围为：1~{1}。",
                                            "CalibRatioConfigTplPlugin_11", "opmc-epa-formplugin", row, n - 1));
                            return false;
                        }
                    }
                } else {
                    if (n < m + 1) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("当前等级比例设置的“值”受限于第“{0}”行等级比例的“值”，可设置范围为：值≥{1}。",
                                        "CalibRatioConfigTplPlugin_10", "opmc-epa-formplugin", row, m + 1));
                        return false;
                    }
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * 处理当列等级组合数据
     * 将规则按照单个等级作为key存入map中
     *
     * @param ratioRule    规则
     * @param levelMixData 规则map
     */
    private void handleLevelMixData(JSONObject ratioRule, Map<String, Object> levelMixData) {
        // 获取当前行的等级组合
        JSONArray mulScoreLevels = ratioRule.getJSONArray("mulScoreLevels");
        // 根据等级组合将规则按等级存入levelMixData
        for (int i = 0; i < mulScoreLevels.size(); i++) {
            // Files the rule under each of its level ids, creating the list on first use; a rule
            // with levels [A,B] ends up in both A's and B's lists.
            String scoreLevelId = mulScoreLevels.getString(i);
            List<JSONObject> scoreLevelList = (List<JSONObject>)levelMixData.get(scoreLevelId);
            if (scoreLevelList == null) {
                scoreLevelList = new ArrayList<>(10);
            }
            scoreLevelList.add(ratioRule);
            levelMixData.put(scoreLevelId, scoreLevelList);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Delegates unsaved-changes handling to ListUtils, passing this plugin along as the
        // IConfirmCallBack for any confirmation it raises.
        ListUtils.beforeClosed(e, this.getView(), this, true);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes answer closes the form; the changed flag is cleared first so the form closes
        // as unmodified.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.getModel().setDataChanged(false);
            this.getView().close();
        }
    }

    /**
     * Read from the form's custom parameters; the caller must supply a Long, and the result is
     * null when the parameter is absent.
     */
    private Long getCalibGroupId() {
        return (Long)this.getView().getFormShowParameter().getCustomParam("calibGroupId");
    }

}
