/*
 * Lets a user override the summary score and summary level of chosen evaluation objects in an
 * activity, then saves the changes. When new data is created, the activity's summary settings are
 * read once and put in the page cache: precision, rounding type, score range, level scheme and
 * score-to-level mapping. The entry grid is then filled from the evaluation-object ids passed by
 * the parent page. Score edits are rounded, range-checked and, when mapping is on, turned into a
 * level. On confirm, rows are validated before the operation and written back with a modify log
 * after it, and the number of saved rows goes back to the parent. Every later step reads what
 * afterCreateNewData cached, so that step must run first.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.mp.enums.MpSopGenWayEnum;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.constants.PerformSummaryConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;

/**
 * <p>
 * 结果汇总>待汇总>修改
 * 描述：绩效汇总结果最终修改界面
 */
public final class MpResultModifyFormPlugin extends HRDataBaseEdit implements BeforeF7SelectListener,
    AfterF7SelectListener, ItemClickListener {
    /**
     * Entry grid with one row per evaluation object being modified; every row read and write in
     * this class goes through this key.
     */
    private static final String ASSESS_OBJECT_ENTRY_ENTITY = "assessobjectentryentity";
    /**
     * Page-cache flag written by setScoreAndLevelStyle: "1" when a level is required, "0" when
     * there is no level scheme and the level column is hidden; checkScore reads it.
     */
    static final String LEVEL_MUST = "levelMust";
    static final String SCORE_FIELD = "scorefield";
    static final String LEVEL_FIELD = "levelfield";
    static final String COMFIRM_BTN = "comfirm";
    static final String MP_SOP_GEN_WAY = "mpsopgenway";
    /**
     * Page-cache key for the "1"/"0" mapping flag from isScoreMappingLeval; the same string must
     * be used for put and get.
     */
    static final String IS_MAPPING = "isMappinng";
    static final String SUM_PERF_LEVEL_ID = "sumPerfLevelId";
    static final String SCORE_SYSTEM_ID = "scoreSystemId";
    static final String NUM_ACCURACY = "numaccuracy";
    static final String SCALE_TYPE = "scaletype";
    static final String MAX_SCORE = "maxscore";
    static final String MIN_SCORE = "minscore";
    static final String EVALOBJ = "evalobj";
    /**
     * Path from which builderEntryData fills the perffile column of each row.
     */
    static final String PERFFILEV_ID = "perffilev.id";

    @Override
    public void afterBindData(EventObject e) {
        // Precision comes from the cache filled in afterCreateNewData; when it is absent, two
        // decimals are used.
        String numAccuracy = this.getView().getPageCache().get(NUM_ACCURACY);
        if (HRStringUtils.isEmpty(numAccuracy)) {
            numAccuracy = "2";
        }
        Integer numAccuracyInt = Integer.parseInt(numAccuracy);
        // Sends two column-editor props for the score column: "sc" gets the precision and "pc"
        // gets the precision plus 13, so the default 2 gives 2 and 15.
        ClientViewProxy clientViewProxy = (ClientViewProxy)getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(ASSESS_OBJECT_ENTRY_ENTITY, "setColEditorProp",
            new Object[]{"scorefield", "sc", numAccuracyInt});
        clientViewProxy.invokeControlMethod(ASSESS_OBJECT_ENTRY_ENTITY, "setColEditorProp",
            new Object[]{"scorefield", "pc", numAccuracyInt + 13});
    }

    // 操作前校验，是否存在修改记录
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the confirm operation is checked; every other operation passes through unchanged.
        FormOperate source = (FormOperate)args.getSource();
        switch (source.getOperateKey()) {
            case COMFIRM_BTN:
                this.checkAssessObjectForSave(args);
                break;
            default:
                break;
        }
    }

    /**
     * Confirm is cancelled when the grid is empty, when the user lacks permission on the activity,
     * or when any row fails checkScore; the empty case does not return, and checkScore then finds
     * no rows and passes.
     */
    private void checkAssessObjectForSave(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection assessObject = this.getModel().getEntryEntity(ASSESS_OBJECT_ENTRY_ENTITY);

        // 若修改单中无数据，则不允许确认
        if (CollectionUtils.isEmpty(assessObject)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("没有可保存的数据，请添加数据。", "MpResultModifyFormPlugin_0", "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
        }

        // 提交前校验当前用户是否对该活动有权限
        boolean actPerm = EvalObjUtils.checkActivityPermission(this.getView());
        // A failed permission check returns at once, so no row errors are collected or shown.
        if (!actPerm) {
            args.setCancel(true);
            return;
        }

        if (!this.checkScore(assessObject)) {
            args.setCancel(true);
        }
    }

    /**
     * Collects one message per problem over all rows and shows them together in a single error
     * notification, so every bad row is reported at once; returns false when any message was
     * collected.
     */
    private boolean checkScore(DynamicObjectCollection assessObjectColl) {
        IPageCache pageCache = this.getView().getPageCache();

        List<String> objMsgList = new ArrayList<>(10);

        // "1" only when the activity has a level scheme; see setScoreAndLevelStyle.
        String levalMust = pageCache.get(LEVEL_MUST);

        PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
        // 汇总得分非空、汇总得分范围、汇总等级非空校验
        for (DynamicObject objEntry : assessObjectColl) {
            // A null score or an out-of-range score skips the rest of that row, while the level
            // and reason checks both run, so one row can add two messages.
            BigDecimal score = objEntry.getBigDecimal(SCORE_FIELD);

            // 汇总得分字段非空校验
            if (null == score) {
                String objMsg = ResManager.loadKDString("请填写“{0}”（{1}）的汇总得分。", "MpResultModifyFormPlugin_1", "opmc-epa-formplugin",
                    new Object[] {objEntry.getString("evalobj.employee.name"),
                        objEntry.getString("evalobj.employee.empnumber")});
                objMsgList.add(objMsg);

                continue; // 汇总得分字段非空校验
            }

            // 汇总得分字段范围校验
            // 请填写范围在【】的汇总得分
            if (score != null && !PERF_SUM_RESULT_DOMAIN_SERVICE.validMpSop(score)) {
                // The range test is left to validMpSop; the bounds in the message are the fixed
                // constants, not the activity's min and max.
                String objMsg = ResManager.loadKDString("{0}（{1}）：“汇总得分”已超出分数范围：{2}~{3}。", "MpResultModifyFormPlugin_2",
                    "opmc-epa-formplugin",
                    new Object[] {objEntry.getString("evalobj.employee.name"),
                        objEntry.getString("evalobj.employee.empnumber"),
                        PerformSummaryConstants.MIN_SCORE_BIG.toPlainString(),
                        PerformSummaryConstants.MAX_SCORE_BIG.toPlainString()});
                objMsgList.add(objMsg);

                continue;
            }

            // 汇总等级字段非空校验
            String level = objEntry.getString(LEVEL_FIELD);
            // A level is demanded only when LEVEL_MUST is "1"; with no scheme the hidden level
            // column may stay empty.
            if (HRStringUtils.equals(levalMust, "1") && HRStringUtils.isEmpty(level)) {
                String objMsg = ResManager.loadKDString("请填写“{0}”（{1}） 的汇总等级。", "MpResultModifyFormPlugin_3", "opmc-epa-formplugin",
                    new Object[] {objEntry.getString("evalobj.employee.name"),
                        objEntry.getString("evalobj.employee.empnumber")});
                objMsgList.add(objMsg);
            }

            // 字段“修改原因”长度校验
            String reason = objEntry.getString("reason");
            // Reasons over 255 characters are rejected; this message does not name the row.
            if (StringUtils.isNotEmpty(reason) && reason.length() > 255) {
                String objMsg = ResManager.loadKDString("字段“修改原因”输入长度超出限定范围:0~255。", "MpResultModifyFormPlugin_8", "opmc-epa-formplugin",
                    new Object[0]);
                objMsgList.add(objMsg);
            }
        }

        if (objMsgList.size() > 0) {
            // For example, two bad rows give two lines joined by CRLF in one notification.
            String checkMsg = String.join("\r\n", objMsgList);

            getView().showErrorNotification(checkMsg);

            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        FormOperate source = (FormOperate)args.getSource();
        // After a confirm, the rows are written back, and the parent gets the number of saved
        // rows, or 1 when its list must be refreshed.
        switch (source.getOperateKey()) {
            case(COMFIRM_BTN):
                // 保存单据成功后的数据处理
                int successCount = this.saveAssessObjUptData(args);
                // 返回父页面选择的条数
                this.getView().returnDataToParent(successCount);
                break;
            default:
                break;
        }
    }

    // 保存更新修改信息
    private int saveAssessObjUptData(AfterDoOperationEventArgs args) {
        // Saves through dealPartEvalBackResultData, then reports the outcome and works out the
        // count returned to the parent.
        DynamicObjectCollection assessObjectColl = this.getModel().getEntryEntity(ASSESS_OBJECT_ENTRY_ENTITY);

        // 校验修改数据的有效性
        List<String> failMessageList = this.dealPartEvalBackResultData(assessObjectColl, args);

        int totalCount = assessObjectColl.size();
        int failCount = failMessageList.size();

        // 修改数据处理结果信息输出
        if (failCount < 1) {
            // With no failures, the parent shows a success tip and the form action is sent to it;
            // a single row that failed shows its own message on the parent; more rows with
            // failures get a summary dialog on this view.
            this.getView().getParentView()
                .showSuccessNotification(ResManager.loadKDString("操作成功", "MpResultModifyFormPlugin_4", "opmc-epa-formplugin", new Object[0]));
            this.getView().sendFormAction(this.getView().getParentView());
        } else if (totalCount == 1) {
            this.getView().getParentView().showErrorNotification(failMessageList.get(0));
            this.getView().sendFormAction(this.getView().getParentView());
        } else {
            // For example, 5 rows with 2 failures give total 5, success 3, failure 2, with the
            // failure messages as the body.
            String title = ResManager.loadKDString("数据总条数：{0}，成功：{1}，失败：{2}。", "MpResultModifyFormPlugin_5", "opmc-epa-formplugin",
                new Object[] {totalCount, totalCount - failCount, failCount});
            this.getView().showMessage(title, String.join("\n", failMessageList), MessageTypes.Default);
        }

        // 处理成功的数据条数
        IPageCache pageCache = this.getView().getPageCache();
        // When any row was missing from the pending list, 1 is returned instead of the count so
        // the parent refreshes; 5 rows with 2 missing return 1, not 3.
        if ("1".equals(pageCache.get("isRefreshList"))) {
            return 1; // 需要展示的信息多时，刷新列表以更新“修改单中总条数”
        } else {
            int succCount = totalCount - failCount;

            return succCount;
        }
    }

    // 修改结果校验
    private List<String> dealPartEvalBackResultData(DynamicObjectCollection assessObjectColl,
        AfterDoOperationEventArgs args) {
        // Ids are taken in grid order and queried in one batch together with their summary-result
        // fields.
        List<Long> essessObjIdList =
            assessObjectColl.stream().map(assessObj -> assessObj.getLong("evalobj.id")).collect(Collectors.toList());
        PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
        // 获取考核对象信息
        DynamicObject[] evaObjs = PERF_SUM_RESULT_DOMAIN_SERVICE.queryEvalObjWithMpResultById(essessObjIdList);
        // 考核对象ID转考核对象实体
        Map<Long, DynamicObject> evalObjDyMap =
            Arrays.stream(evaObjs).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (v1, v2) -> v2));

        // The id map keeps the last object for a duplicate id; each row then finds its object by
        // its evalobj id.
        int allSize = assessObjectColl.size();
        // One timestamp is shared by every row saved in this pass.
        Date date = new Date();
        DynamicObjectCollection dyColl = new DynamicObjectCollection();

        // 考核对象和修改原因转Map
        Map<Long, Object> reasonMap = assessObjectColl.stream()
            .collect(Collectors.toMap(assCollKey -> assCollKey.getLong("evalobj.id"),
                assCollVal -> assCollVal.get("reason"), (v1, v2) -> v2));

        // reasonMap, keyed by evalobj id with the last reason kept on duplicates, goes to the
        // modify log together with this user id.
        long userId = UserServiceHelper.getCurrentUserId();

        List<String> failMessage = new ArrayList<>(10);
        // nodeindex comes from the parent page's custom params and names the node that each row
        // must still be pending in.
        Integer nodeIndex = (Integer)this.getView().getFormShowParameter().getCustomParam("nodeindex");
        IPageCache pageCache = this.getView().getPageCache();
        // Reset to "0" on each save, so the list is refreshed only when a row in this pass was
        // missing.
        pageCache.put("isRefreshList", "0"); // 默认不刷新列表
        ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = new ActivityEvaluationObjectDomainService();
        for (int index = 0; index < allSize; index++) {
            DynamicObject entryDy = assessObjectColl.get(index);
            DynamicObject evalObj = evalObjDyMap.get(entryDy.getLong("evalobj.id"));

            // 数据校验
            // 校验数据是否本节点
            if (PERF_SUM_RESULT_DOMAIN_SERVICE.checkEvaObjNotInToBeMP(nodeIndex, evalObj)) {
                // A row no longer pending for this node is reported, marks the list for refresh
                // and is left out of the save.
                failMessage.add(ResManager.loadKDString("{0}（{1}）： “结果汇总>待汇总”列表找不到该数据，操作失败。", "MpResultModifyFormPlugin_6",
                    "opmc-epa-business",
                    new Object[] {entryDy.getString("evalobj.employee.name"), entryDy.getString("evalobj.employee.empnumber")}));
                pageCache.put("isRefreshList", "1");

                continue;
            }

            // 获取汇总得分、汇总等级主键
            BigDecimal score = entryDy.getBigDecimal(SCORE_FIELD);
            // The level column holds the level's primary key, because that is the combo value; the
            // levelID cache key turns it into the sequence number that is stored.
            String levelId = entryDy.getString(LEVEL_FIELD);

            // 汇总等级主键-->序号
            String level = this.getLevel2PageCache(levelId, Boolean.TRUE);

            // 回写汇总得分、汇总等级及生成方式
            evalObj.set(AssessScoreAbbrEnum.MPSOP.getCode(), score);
            evalObj.set(AssessScoreAbbrEnum.MPLOP.getCode(), level);
            // Marks the score as set by result modification; builderEntryData shows a stored score
            // only when this field is filled.
            evalObj.set(MP_SOP_GEN_WAY, MpSopGenWayEnum.RESULT_MODIFY.getCode());
            evalObj.set("modifier", userId);
            evalObj.set("modifytime", date);

            dyColl.add(evalObj);
        }

        // The log is written before the save, and nothing is written when every row failed.
        if (dyColl.size() > 0) {
            // 写修改日志
            PERF_SUM_RESULT_DOMAIN_SERVICE.addMpResultModifyLog(dyColl, reasonMap, MpSopGenWayEnum.RESULT_MODIFY);

            // 保存修改信息
            EVALUATION_OBJECT_DOMAIN_SERVICE.saveEvaluationObjectColl(dyColl);
        }

        return failMessage;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only changes to the score column are handled; all other properties are ignored.
        IPageCache pageCache = this.getView().getPageCache();

        // 获取修改的列名
        String propertyName = e.getProperty().getName();

        // 获取修改的值
        ChangeData changeData = e.getChangeSet()[0];

        // 汇总得分
        if (SCORE_FIELD.equals(propertyName)) {
            // 取新的汇总得分
            BigDecimal score = (BigDecimal)changeData.getNewValue();

            // 2、当汇总得分为空时，跳出
            if (null == score) {
                // Clearing the score leaves the level as it was.
                return;
            }
            // 3、根据精度来进行算法进行精度计算
            score = this.getMpSopByScale(score);

            // 4、根据评分范围校验汇总得分的值
            boolean validateFlage = this.valiateScoreByScoreRange(score, changeData);
            // An out-of-range score returns before any write-back, so neither the rounded value
            // nor a mapped level is applied.
            if (!validateFlage) {
                return;
            }
            // 5、复制得分后，进行等级映射计算
            // 若评分细则映射至评分细则，需调用等级映射接口回写等级
            String isMappinng = pageCache.get(IS_MAPPING);
            // Mapping uses the cached level-scheme and score-system ids and passes the rounded
            // value.
            if ("1".equals(isMappinng)) {
                PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
                // 算法映射
                String levelPk = PERF_SUM_RESULT_DOMAIN_SERVICE.calcLevelByScore(
                    Long.parseLong(pageCache.get(SUM_PERF_LEVEL_ID)), Long.parseLong(pageCache.get(SCORE_SYSTEM_ID)),
                    score);

                // The mapped level primary key goes into the level column of the same row.
                getView().getModel().setValue(LEVEL_FIELD, levelPk, changeData.getRowIndex());
            }

            // 回写汇总得分
            getView().getModel().setValue(SCORE_FIELD, score, changeData.getRowIndex());
        }
    }

    // 根据评分范围，校验输入的汇总得分
    private boolean valiateScoreByScoreRange(BigDecimal score, ChangeData changeData) {
        // validMpSop decides the range, and the notification shows the fixed constant bounds.
        PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
        if (PERF_SUM_RESULT_DOMAIN_SERVICE.validMpSop(score)) {
            return Boolean.TRUE;
        }

        getView().showErrorNotification(ResManager.loadKDString("汇总得分已超出分数限制范围：{0}~{1}。", "MpResultModifyFormPlugin_7",
            "opmc-epa-formplugin", new Object[] {PerformSummaryConstants.MIN_SCORE_BIG.toPlainString(),
                PerformSummaryConstants.MAX_SCORE_BIG.toPlainString()}));
        return Boolean.FALSE;
    }

    @Override // F7选中事件
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
    }

    @Override // F7选择前事件
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }

    // 根据评分范围，评分应用对象、活动id获取考核对象数据
    @Override
    public void afterCreateNewData(EventObject evt) {
        // Without an activity param nothing is cached and the grid stays empty.
        super.afterCreateNewData(evt);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // 查询所需条件集合
        Long activityId = (Long)parameter.getCustomParam("activity");
        if (Objects.isNull(activityId)) {
            return;
        }
        // 初始化数据，系统数据放入缓存中
        PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
        PerfSumResultSetBo perfSumResultSetBo =
            PERF_SUM_RESULT_DOMAIN_SERVICE.getPerfSumDataDealSetByActivityId(activityId, false);
        IPageCache pageCache = this.getView().getPageCache();
        // These four values must be cached first, because initScoreRange, afterBindData and
        // getMpSopByScale read them from the page cache.
        pageCache.put(NUM_ACCURACY, perfSumResultSetBo.getNumAccuracy());
        pageCache.put(SCALE_TYPE, perfSumResultSetBo.getScaleType());
        pageCache.put(MAX_SCORE, perfSumResultSetBo.getMaxScore());
        pageCache.put(MIN_SCORE, perfSumResultSetBo.getMinScore());
        // Parses the cached min and max with new BigDecimal, so both must be numeric strings.
        this.initScoreRange();

        // 调整汇总得分，汇总等级列显示样式
        Long perfLevelId = perfSumResultSetBo.getPerfLevelId();
        Long scoreSystemId = perfSumResultSetBo.getScoreSystemId();
        // Runs before builderEntryData because it fills the pk-to-sequence level cache that row
        // building reads.
        this.setScoreAndLevelStyle(perfLevelId);
        // 汇总等级算法映射校验
        this.isScoreMappingLeval(scoreSystemId, perfLevelId);
        // 根据页面传参，生成考核对象数据
        this.builderEntryData();
    }

    // 根据父页面传参，生成修改单考核对象数据
    private void builderEntryData() {
        // evalObjectIds is the list of ids selected on the parent page.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        @SuppressWarnings("unchecked")
        List<Long> evalObjectIds = (List<Long>)parameter.getCustomParams().get("evalObjectIds");

        // 批量获取考核对象+结果汇总字段等数据
        PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
        // The query runs before the empty check, so an empty id list still reaches
        // queryEvalObjWithMpResultById.
        DynamicObject[] evalObjDyArr = PERF_SUM_RESULT_DOMAIN_SERVICE.queryEvalObjWithMpResultById(evalObjectIds);

        if (CollectionUtils.isEmpty(evalObjectIds)) {
            return;
        }

        // MODEL批赋值
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Rows are created between beginInit and endInit as one batch instead of one row at a
        // time.
        model.beginInit();

        // The field order declared here must match the value order in each addRow call.
        TableValueSetter setter = new TableValueSetter();
        setter.addField("evalobj", new Object[0]);
        setter.addField("perffile", new Object[0]);
        setter.addField("headsculpture", new Object[0]);
        setter.addField(SCORE_FIELD, new Object[0]);
        setter.addField(LEVEL_FIELD, new Object[0]);

        for (DynamicObject evalObj : evalObjDyArr) {
            // The stored level is a sequence number; the levelseq key turns it back into the
            // primary key the combo shows, and it gives null when no cache entry exists.
            String level = getLevel2PageCache(evalObj.getString(AssessScoreAbbrEnum.MPLOP.getCode()), Boolean.FALSE);
            String mpsopgenway = evalObj.getString(MP_SOP_GEN_WAY);
            BigDecimal mpsopBig = null;
            // A stored score is shown, rounded to the current precision, only when a generation
            // way is set; otherwise the score cell starts empty.
            if (!HRStringUtils.isEmpty(mpsopgenway)) {
                mpsopBig = evalObj.getBigDecimal(AssessScoreAbbrEnum.MPSOP.getCode());

                mpsopBig = this.getMpSopByScale(mpsopBig);
            }

            setter.addRow(new Object[] {evalObj.getLong("id"), evalObj.getLong(PERFFILEV_ID),
                evalObj.get("employee.headsculpture"), mpsopBig, level});
        }

        model.batchCreateNewEntryRow(ASSESS_OBJECT_ENTRY_ENTITY, setter);

        model.endInit();

        // The grid is refreshed because its rows were created during init.
        this.getView().updateView(ASSESS_OBJECT_ENTRY_ENTITY);
    }

    // 汇总等级字段设置成必录
    private void setScoreAndLevelStyle(Long sumperflevelId) {
        // The score is always required; the level is required too unless the activity has no level
        // scheme.
        DecimalEdit decimalEdit = getControl(SCORE_FIELD);
        decimalEdit.setMustInput(true);
        IPageCache pageCache = this.getView().getPageCache();

        FieldEdit combofield = getControl(LEVEL_FIELD);
        combofield.setMustInput(true);
        pageCache.put(LEVEL_MUST, "1");
        // A null or zero scheme id hides the level column, makes it optional, stores "0" and skips
        // loading the scheme.
        if (sumperflevelId == null || sumperflevelId == 0) {
            getView().setVisible(Boolean.FALSE, new String[] {LEVEL_FIELD});
            combofield.setMustInput(false);
            pageCache.put(LEVEL_MUST, "0");
            return;
        }

        PerfLevelEntityService PERF_LEVEL_ENTITY = new PerfLevelEntityService();
        DynamicObject sumPerfLevel = PERF_LEVEL_ENTITY.loadSingle(sumperflevelId);
        this.genaratePerfLevelSelect(sumPerfLevel);
    }

    private void genaratePerfLevelSelect(DynamicObject sumPerfLevel) {
        // The scheme's entryentity rows become combo options; when there are none, the method
        // returns, leaving the combo without items and the cache without level entries.
        DynamicObjectCollection entryentity = sumPerfLevel.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryentity)) {
            return;
        }

        // 构造数据
        List<ComboItem> combos = new ArrayList<>(10);
        for (DynamicObject entry : entryentity) {
            ComboItem item = new ComboItem();
            // Id and value are both the entry's primary key, so the level column stores the key,
            // and its caption is levelname.
            item.setId(String.valueOf(entry.getPkValue()));
            item.setCaption(new LocaleString(entry.getString("levelname")));
            item.setValue(String.valueOf(entry.getPkValue()));
            combos.add(item);

            // 缓存key-序号
            this.setLevel2PageCache(entry);
        }

        ComboEdit comboEdit = getControl(LEVEL_FIELD);
        comboEdit.setComboItems(combos);
    }

    // 缓存等级主键与序号的双向映射
    private void setLevel2PageCache(DynamicObject entry) {
        // Stores both directions: an entry with key 123 and seq 2 gives levelID123 = "2" and
        // levelseq2 = "123".
        IPageCache pageCache = this.getView().getPageCache();

        pageCache.put(MessageFormat.format("{0}{1}", "levelID", String.valueOf(entry.getPkValue())),
            entry.getString("seq"));
        pageCache.put(MessageFormat.format("{0}{1}", "levelseq", entry.getString("seq")),
            String.valueOf(entry.getPkValue()));
    }

    private String getLevel2PageCache(String level, boolean type) {
        IPageCache pageCache = this.getView().getPageCache();
        // type true maps a primary key to its sequence number, and false maps a sequence number
        // back to its key.
        String levelData = pageCache.get(MessageFormat.format("{0}{1}", type ? "levelID" : "levelseq", level));
        return levelData;
    }

    private void isScoreMappingLeval(Long scoreSystemId, Long sumPerfLevelId) {
        IPageCache pageCache = this.getView().getPageCache();
        PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
        // The ids are cached with String.valueOf next to the flag, so propertyChanged can parse
        // them when mapping is "1".
        boolean isMappinng = PERF_SUM_RESULT_DOMAIN_SERVICE.isScoreMappingLeval(scoreSystemId, sumPerfLevelId);

        pageCache.put(SCORE_SYSTEM_ID, String.valueOf(scoreSystemId));
        pageCache.put(SUM_PERF_LEVEL_ID, String.valueOf(sumPerfLevelId));
        pageCache.put(IS_MAPPING, isMappinng ? "1" : "0");
    }

    // 初始化分数值范围
    private void initScoreRange() {
        IPageCache pageCache = this.getView().getPageCache();
        // The parsed min and max are shown in the minlab and maxlab labels.
        BigDecimal minscore = new BigDecimal(pageCache.get(MIN_SCORE));
        BigDecimal maxscore = new BigDecimal(pageCache.get(MAX_SCORE));

        Label totalnumlap = getControl("minlab");
        totalnumlap.setText(this.setNull2Zero(minscore));

        Label sucessnumlab = getControl("maxlab");
        sucessnumlab.setText(this.setNull2Zero(maxscore));
    }

    // 去除末尾多余的0后转为字符串
    private String setNull2Zero(BigDecimal num) {
        // Strips trailing zeros and avoids exponent form: 100.00 and 1E+2 both give "100".
        return num.stripTrailingZeros().toPlainString();
    }

    // Mp汇总分精度控制
    private BigDecimal getMpSopByScale(BigDecimal score) {
        // A null score passes through unchanged.
        if (score == null) {
            return null;
        }

        IPageCache pageCache = this.getView().getPageCache();

        // 获取精度设置
        String numaccuracy = pageCache.get(NUM_ACCURACY);
        // 获取取整方式
        String scaletype = pageCache.get(SCALE_TYPE);

        // 设置Mp汇总分精度
        if (StringUtils.isNotEmpty(numaccuracy)) {
            // Scale type "10" rounds up, "20" rounds down, and any other value rounds half-up;
            // with precision 2, 87.341 gives 87.35, 87.34 and 87.34. An empty precision returns
            // the score unchanged.
            score = score.setScale(Integer.parseInt(numaccuracy),
                StringUtils.equals(scaletype, "10") ? RoundingMode.UP
                    : StringUtils.equals(scaletype, "20") ? RoundingMode.DOWN : RoundingMode.HALF_UP);
        }
        return score;
    }
}
