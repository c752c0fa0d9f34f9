/*
 * Drives the dialog that adds, edits or views one indicator of a general assessment area inside an
 * indicator-assignment page. Most settings come from custom parameters of the form show parameter,
 * mainly confid, scorecalcway, scoresystem and fieldEntryEvaDtoList. The area configuration is
 * reloaded through AssessActivityApplicationService wherever it is needed, and the parent view
 * supplies the score calculation way, the sibling indicator rows and the area totals. The hooks
 * run in platform order: dynamic fields are drawn, defaults are set on a new record, and
 * visibility, titles and must-input rules are applied after binding. On save, the score context is
 * packed into OperateOption variables and the saved primary key goes back to the parent.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.domain.indicatortype.service.IndicatorTypeDomainService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.AssessTableConfConstants;
import kd.opmc.epa.common.enums.activitymanage.EevalModeEnum;
import kd.opmc.epa.common.enums.assessrule.AdjustTypeEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.epa.formplugin.web.common.AreaIndicatorUtils;
import kd.opmc.pbs.common.utils.ILocaleStringConverterUtils;

/**
 * 指标分配-通用区域指标编辑表单插件
 */
public final class AssignIndicatorGenAreaIndicatorEdit extends HRDataBaseEdit implements BeforeF7SelectListener,
        AfterF7SelectListener {

    /**
     * Adds the four quality property names to validateNumberFiled so that propertyChanged checks
     * them as numbers. Java runs field initializers before the constructor body, so the set
     * already exists here even though it is declared further down.
     */
    public AssignIndicatorGenAreaIndicatorEdit() {
        validateNumberFiled.addAll(Sets.newHashSet("qualitytarget", "qualitydare", "qualitybase",
                "qualityres"));
    }

    /**
     * Used only in afterBindData, to trace which area fields are gathered as must-input.
     */
    private static final Log LOG = LogFactory.getLog(AssignIndicatorGenAreaIndicatorEdit.class);

    /**
     * Page-cache key under which getConfEvalMode stores the area configuration's evaluation mode,
     * so later evalmode changes do not query the configuration again.
     */
    public static final String CONF_EVAL_MODE_CACHEKEY = "CONF_EVAL_MODE_CACHEKEY";
    /**
     * Property names whose text values must parse as numbers when evaltype is "20";
     * propertyChanged only tests membership, and the constructor is the only place that fills it.
     */
    private final Set<String> validateNumberFiled = ConcurrentHashMap.newKeySet(16);
    // 必填字段页面缓存键
    private static final String MUST_INPUT = "mustinput";
    /**
     * Key of the completion-progress panel, which afterBindData hides under the average-weight
     * score calculation way and shows under every other way.
     */
    private static final String COMPLETEFLEX = "completeflex";
    private static final String[] BIGTEXTS = {"evaldesc"};

    /**
     * Picks one of four DrawAreaUtils drawing calls before the form binds its data. The choice
     * depends on whether the weight-ratio limit applies and whether per-field DTOs were passed.
     * Every later hook reads properties that are created here, so this drawing must succeed first.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        // The caller must pass confid as a Long, because the cast throws ClassCastException for
        // any other boxed type.
        final Long confId = (Long) formShowParameter.getCustomParam("confid");
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        DynamicObject conf = service.queryNormalConfigByPk(confId);
        // 指标字段区域配置
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = (List<ContentFieldEntryEvaDto>) formShowParameter.getCustomParam("fieldEntryEvaDtoList");

        // A missing or non-String evasumlimit keeps the WEIGHT_RATIO_LIMIT default, so callers
        // that omit the parameter get the drawGenIndicatorField branch.
        Object evaSumLimitObj = formShowParameter.getCustomParam("evasumlimit");
        String evaSumLimit = EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue();
        if (evaSumLimitObj instanceof String) {
            evaSumLimit = (String) evaSumLimitObj;
        }
        // 启用权重占比限制
        if (EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)) {
            // Without per-field DTOs, the fields listed in GEN_IGNORE_FIELD are skipped. With
            // DTOs, the ignore list is empty and the DTOs plus NORM_INDCTR_AREA_PK decide what is
            // drawn. The trailing true flag is passed only on the weight-ratio branch.
            if (ObjectUtils.isEmpty(fieldEntryEvaDtos)) {
                DrawAreaUtils.drawGenIndicatorField(args, conf, AssessTableConfConstants.GEN_IGNORE_FIELD, true);
            } else {
                DrawAreaUtils.drawGenIndicatorField(args, conf, new String[0], AssessRuleConstants.NORM_INDCTR_AREA_PK, fieldEntryEvaDtos, true);
            }
        } else {
            if (ObjectUtils.isEmpty(fieldEntryEvaDtos)) {
                DrawAreaUtils.drawIndicatorField(args, conf, AssessTableConfConstants.GEN_IGNORE_FIELD);
            } else {
                DrawAreaUtils.drawIndicatorField(args, conf, new String[0], AssessRuleConstants.NORM_INDCTR_AREA_PK, fieldEntryEvaDtos);
            }
        }
    }

    /**
     * Scans ignores one by one and returns true on the first match. A null or empty fieldKey never
     * matches, even if ignores holds an empty string. ignores must not be null.
     */
    private boolean isInIgnore(final String[] ignores, final String fieldKey) {
        for (String str : ignores) {
            if (!HRStringUtils.isEmpty(fieldKey) && HRStringUtils.equals(str, fieldKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 创建新单据
     *
     * @param e afterCreateNewData事件对象
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        // Defaults are written only for a new record. Edit and view keep what was loaded from
        // storage.
        final FormShowParameter parameter = this.getView().getFormShowParameter();
        final OperationStatus status = parameter.getStatus();
        if (status != OperationStatus.ADDNEW) {
            return;
        }
        this.getModel().setValue("instanceid", parameter.getCustomParam("instanceid"));
        // indReqSize is the count of indicators already present, and null counts as 0. With three
        // existing indicators, entryseq becomes 4; with none, it becomes 1.
        Integer indReqSize = null == parameter.getCustomParam("indReqSize") ? 0 : (Integer) parameter.getCustomParam("indReqSize");
        // 分录序号，排在已有指标之后
        this.getModel().setValue("entryseq", indReqSize + 1);
        // 评价类型默认值
        this.getModel().setValue("evaltype", "10");
        // 当前被评对象
        Object objId = parameter.getCustomParam("obj_id");
        // Links the indicator to the evaluated object that the caller passed as obj_id.
        this.getModel().setValue("actevalobj", objId);
        // 设置评分选项默认值
        initInterValScore();
    }

    /**
     * Does nothing when confid is absent. Otherwise it loads the area configuration and, only when
     * that configuration's evalmode is the INTERVAL code, presets intervalscore with the
     * configuration's evaloption id.
     */
    private void initInterValScore() {
        // 区间评价模式时默认带出区域配置的评分选项
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        if (confId != null) {
            AssessActivityApplicationService service = new AssessActivityApplicationService();
            DynamicObject conf = service.queryNormalConfigByPk(confId);
            // 评价模式
            String evalMode = conf.getString("evalmode");
            if (EevalModeEnum.INTERVAL.getCode().equals(evalMode)) {
                long evalOptionId = conf.getLong("evaloption.id");
                this.getModel().setValue("intervalscore", evalOptionId);
            }
        }
    }

    /**
     * Runs after data binding for new, edit and view alike. The order matters: must-input flags
     * are set before the visibility rules, the first setDataChanged(false) follows the area
     * bookkeeping writes, and a second reset follows the adjust-score and evalmode writes. The
     * must-input cache must be filled before any save, because beforeDoOperation reads it.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initTips();
        //必填校验初始化
        initMustInputField();
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final Long confId = (Long) formShowParameter.getCustomParam("confid");
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        DynamicObject conf = service.queryNormalConfigByPk(confId);
        // 评价模式
        String evalMode = conf.getString("evalmode");
        String eMode = (String) this.getModel().getValue("evalmode");
        // 获取评分计算方式
        final String scoreCalcWay = (String) this.getView().getParentView().getPageCache().get("scorecalcway");
        // Under AVG_WEIGHT the weight field is locked and the progress panel is hidden. The
        // intervalscore visibility set here is recomputed by the showIntervalScore check just
        // below, so that check decides the final state.
        if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
            this.getView().setVisible(false, new String[]{COMPLETEFLEX});
            // 平均值加权，隐藏评分选项
            this.getView().setVisible(false, new String[]{"intervalscore"});
            this.getView().setEnable(false, new String[]{"weight"});
        } else {
            this.getView().setVisible(true, new String[]{COMPLETEFLEX});
        }
        // Compares the area configuration's evaluation mode with the record's own evalmode to
        // decide whether the interval score option field is shown.
        if (DrawAreaUtils.showIntervalScore(evalMode, eMode)) {
            this.getView().setVisible(true, new String[]{"intervalscore"});
        } else {
            this.getView().setVisible(false, new String[]{"intervalscore"});
        }

        this.setTitleText(conf);
        // 区域类型
        this.getModel().setValue("areaconfentity", conf.getDataEntityType().getName());
        // 区域设计ID
        this.getModel().setValue("areaconfid", confId);
        // 操作时间
        if (this.getModel().getValue("datacreatetime") == null) {
            this.getModel().setValue("datacreatetime", new Date());
        }
        // 区域自定义名称
        this.getModel().setValue("areaconfcustname", ILocaleStringConverterUtils.getLocaleString((OrmLocaleValue) conf.get("areacustname")));
        // Clears the dirty flag after these programmatic writes, so closing the dialog does not
        // report unsaved changes the user never made.
        this.getModel().setDataChanged(false);
        setLableOfCompleteProgersss();
        // 按区域配置控制调整分面板显示
        boolean isAllowEval = conf.getBoolean("reversepoints");
        this.getView().setVisible(isAllowEval, "scoreconfap");
        if (isAllowEval) {
            // 调整分类型为常规时，最高/低调整分取区域配置且不可编辑
            if (HRStringUtils.equals(conf.getString("adjusttype"), AdjustTypeEnum.NORMAL.getValue())) {
                getModel().setValue("minevalscore", conf.getBigDecimal("lowerscore"));
                getModel().setValue("maxevalscore", conf.getBigDecimal("upperscore"));
                this.getView().setEnable(Boolean.FALSE, new String[]{"minevalscore", "maxevalscore"});
            } else {
                DecimalEdit minevalscore = getControl("minevalscore");
                // 设置最低调整分必填
                minevalscore.setMustInput(true);
                DecimalEdit maxevalscore = getControl("maxevalscore");
                // 设置最高调整分必填
                maxevalscore.setMustInput(true);
            }
        }
        // 区域不允许评价时，评价模式固定为打分
        boolean allowEval = conf.getBoolean("isalloweval");
        // The containsKey guard is needed because evalmode exists only when the drawn dynamic
        // fields include it; setValue on an absent property would fail.
        if (!allowEval && this.getModel().getDataEntityType().getProperties().containsKey("evalmode")) {
            this.getModel().setValue("evalmode", EvalModeEnum.MARK.getCode());
            this.getView().setEnable(Boolean.FALSE, new String[]{"evalmode"});
        }
        // A second reset is needed because minevalscore, maxevalscore and evalmode may have been
        // written after the first one.
        getModel().setDataChanged(false);
        // 从待制定目标页面进入时，指标名称不可编辑
        String from = (String) this.getView().getFormShowParameter().getCustomParam("from");
        // Opening from the to-be-formulated target page locks the indicator name; setTitleText
        // uses the same from value to force an edit title.
        if ("epa_tobetargetformulate".equals(from)) {
            this.getView().setEnable(false, "indctrname");
        }
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = (List<ContentFieldEntryEvaDto>) formShowParameter.getCustomParam("fieldEntryEvaDtoList");
        // When per-field DTOs drive the layout, the iseditable field is hidden.
        if (!ObjectUtils.isEmpty(fieldEntryEvaDtos)) {
            this.getView().setVisible(false, "iseditable");
        }
        // 收集必填字段
        final DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        Set<String> mustInputs = new HashSet<>(16);
        for (DynamicObject fieldInfo : entryEntity) {
            DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
            LOG.info("AssignIndicatorGenAreaIndicatorEdit.afterBindData areaField :{}", areaField);
            if (areaField.getBoolean("ismustinput")) {
                String fieldKey = fieldInfo.getString("areafield.number");
                LOG.info("AssignIndicatorGenAreaIndicatorEdit.afterBindData fieldKey :{},ignore: {}", fieldKey
                        , AssessTableConfConstants.GEN_IGNORE_FIELD);
                if (!isInIgnore(AssessTableConfConstants.GEN_IGNORE_FIELD, fieldKey)) {
                    mustInputs.add(fieldKey);
                }
            }
        }
        // Joins the keys with commas and drops the trailing one, so {a, b} gives "a,b" in HashSet
        // iteration order and an empty set gives "". beforeDoOperation reads the result from the
        // page cache under MUST_INPUT.
        StringBuffer mustInputsb = new StringBuffer();
        for (String must : mustInputs) {
            mustInputsb.append(must).append(",");
        }
        String mustInputstr = mustInputsb.length() == 0 ? "" : mustInputsb.substring(0, mustInputsb.length() - 1);
        this.getPageCache().put(MUST_INPUT, mustInputstr);
        //设置分数小数位
        setControlScale();
        LOG.info("AssignIndicatorGenAreaIndicatorEdit.afterBindData mustInputs : {}", mustInputs);
        // Sends indctrtype a metadata map that holds qan set to false, with the same map nested
        // under item.
        Map<String, Object> prop = new HashMap<>(16);
        prop.put("qan", false);

        Map<String, Object> editprop = new HashMap<>(16);
        editprop.put("qan", false);
        prop.put("item", editprop);
        // 控制 分类枚举显示 层级
        this.getView().updateControlMetadata("indctrtype", prop);


        // When a reference indicator id is passed, its values are copied into this form's area
        // fields through AreaIndicatorUtils, with the area id fixed at 2L.
        if (null != formShowParameter.getCustomParam("refIndicatorId")) {
            final Long refIndicatorId = (Long) formShowParameter.getCustomParam("refIndicatorId");
            final Long genAreaId = 2L;
            AreaIndicatorUtils.initAreaFiledValue(this.getModel(), this.getView(), refIndicatorId, genAreaId);
        }
    }

    /**
     * Builds the "current/total" progress text for the area while leaving out the indicator being
     * edited. Under WEIGHT it sums the weight of every parent row and subtracts this form's
     * weight. Example: rows 30, 20 and 50 with this form at 20 give 100 − 20 = 80, and an
     * areaweight of 100 yields "80/100". stripTrailingZeros plus toPlainString turns 80.00 into
     * "80".
     */
    private void setLableOfCompleteProgersss() {
        // 获取评分计算方式
        DynamicObjectCollection entryentity = this.getView().getParentView().getModel().getEntryEntity("entryentity");
        final String scoreCalcWay = (String) this.getView().getParentView().getPageCache().get("scorecalcway");
        BigDecimal currentSum = BigDecimal.ZERO;
        BigDecimal areaWeight = BigDecimal.ZERO;
        String tips;
        if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
            currentSum = entryentity.stream().filter(Objects::nonNull).map(indicator -> indicator.getBigDecimal("weight")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // This form's weight is read with no null check, so the WEIGHT branch expects a weight
            // value to be present.
            currentSum = currentSum.subtract((BigDecimal) this.getView().getModel().getValue("weight"));
            areaWeight = (BigDecimal) this.getView().getParentView().getModel().getValue("areaweight");

            String progress = currentSum.stripTrailingZeros().toPlainString() + "/" + areaWeight.stripTrailingZeros().toPlainString();
            tips = ResManager.loadKDString("“{0}”显示区域累计权重/区域总权重，不含当前新增或编辑的指标。", "AssignIndicatorGenAreaIndicatorEdit_5"
                    , "opmc-epa-formplugin", new Object[]{progress});
        } else {
            // Every other calculation way sums indctrscore instead, and null scores on rows or on
            // this form count as zero; areascore supplies the total.
            currentSum = entryentity.stream().filter(Objects::nonNull).map(indicator -> indicator.getBigDecimal("indctrscore") == null ? BigDecimal.ZERO : indicator.getBigDecimal("indctrscore")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal indctrScoreVal = (BigDecimal) this.getView().getModel().getValue("indctrscore");
            currentSum = currentSum.subtract(indctrScoreVal == null ? BigDecimal.ZERO : indctrScoreVal);
            areaWeight = (BigDecimal) this.getView().getParentView().getModel().getValue("areascore");
            String progress = currentSum.stripTrailingZeros().toPlainString() + "/" + areaWeight.stripTrailingZeros().toPlainString();
            tips = ResManager.loadKDString("“{0}”区域累计分值/区域总分值，不含当前新增或编辑的指标。", "AssignIndicatorGenAreaIndicatorEdit_4"
                    , "opmc-epa-formplugin", new Object[]{progress});
        }
        Label titleLabel = this.getControl("completelable");
        titleLabel.setText(tips);
    }

    /**
     * Applies the same scale metadata, taken from the form show parameter, to the area score, both
     * adjust-score bounds and the weight. The map is rebuilt for each control.
     */
    private void setControlScale() {
        this.getView().updateControlMetadata("areascore", DrawAreaUtils.getPcScItemMap(this.getView().getFormShowParameter()));
        this.getView().updateControlMetadata("maxevalscore", DrawAreaUtils.getPcScItemMap(this.getView().getFormShowParameter()));
        this.getView().updateControlMetadata("minevalscore", DrawAreaUtils.getPcScItemMap(this.getView().getFormShowParameter()));
        this.getView().updateControlMetadata("weight", DrawAreaUtils.getPcScItemMap(this.getView().getFormShowParameter()));
    }

    /**
     * 根据单据状态和区域自定义名称设置标题
     *
     * @param conf 配置档案对象
     */
    private void setTitleText(final DynamicObject conf) {
        // The title defaults to "edit", switches to "add" for ADDNEW and to "view" for VIEW, and
        // becomes "edit" again when the form was opened from the to-be-formulated target page.
        final String cusName = conf.getString("areacustname");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String title = ResManager.loadKDString("编辑{0}指标", "AssignIndicatorAreaInstanceEdit_5"
                , "opmc-epa-formplugin", new Object[]{cusName});
        if (HRObjectUtils.equals(status, OperationStatus.ADDNEW)) {
            title = ResManager.loadKDString("添加{0}指标", "AssignIndicatorAreaInstanceEdit_6"
                    , "opmc-epa-formplugin", new Object[]{cusName});
        } else if (HRObjectUtils.equals(status, OperationStatus.VIEW)) {
            title = ResManager.loadKDString("查看{0}指标", "AssignIndicatorAreaInstanceEdit_8"
                    , "opmc-epa-formplugin", new Object[]{cusName});
        }
        // 从待制定目标页面进入时，标题固定为“编辑”
        String from = (String) this.getView().getFormShowParameter().getCustomParam("from");
        if ("epa_tobetargetformulate".equals(from)) {
            title = ResManager.loadKDString("编辑{0}指标", "AssignIndicatorAreaInstanceEdit_5", "opmc-epa-formplugin", new Object[]{cusName});
        }
        final Label titleLabel = this.getControl("titlelabel");
        titleLabel.setText(title);
    }

    /**
     * 属性值变更事件
     *
     * @param e 属性值变更事件对象
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        // minevalscore and maxevalscore changes run the bound checks. Quality fields are checked
        // as numbers only while evaltype is "20". An evalmode change recomputes intervalscore
        // visibility and clears intervalscore when isIntervalScoreValid returns false.
        final String name = e.getProperty().getName();
        if (HRStringUtils.equals(name, "minevalscore")) {
            checkLowerScoreValue();
        } else if (HRStringUtils.equals(name, "maxevalscore")) {
            checkUpperScoreValue();
        } else if (validateNumberFiled.contains(name)) {
            String evalType = (String) this.getModel().getValue("evaltype");
            if (HRStringUtils.equals(evalType, "20")) {
                String value = (String) this.getModel().getValue(name);
                // 必须是数字
                if (!ObjectUtils.isEmpty(value) && !DrawAreaUtils.validateNumber(value)) {
                    String displayName = this.getModel().getProperty(name).getDisplayName().getLocaleValue();
                    this.getView().showErrorNotification(ResManager.loadKDString("字段“{0}”：须输入数字。", "AssignIndicatorAreaInstanceEdit_4"
                            , "opmc-epa-formplugin", new Object[]{displayName}));
                    // Clearing the field fires propertyChanged again for the same name; the
                    // empty-value check above ends that second pass without another notification.
                    this.getModel().setValue(name, null);
                }
            }
        } else if (HRStringUtils.equals(name, "evalmode")) {
            String evalMode = (String) this.getModel().getValue("evalmode");
            // Uses the cached area evaluation mode, so repeated evalmode changes query the
            // configuration only once per page.
            String confEvalMode = getConfEvalMode();
            if (DrawAreaUtils.showIntervalScore(confEvalMode, evalMode)) {
                this.getView().setVisible(true, new String[]{"intervalscore"});
            } else {
                this.getView().setVisible(false, new String[]{"intervalscore"});
            }
            // isIntervalScoreValid is false whenever the area mode is not INTERVAL or the
            // calculation way is not recognized, so in those cases intervalscore is always
            // cleared.
            if (!isIntervalScoreValid()) {
                getModel().setValue("intervalscore", null);
            }
        }
    }

    // 判断当前的评价模式和评分选项是否匹配
    public boolean isIntervalScoreValid() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        if (confId != null) {
            AssessActivityApplicationService service = new AssessActivityApplicationService();
            DynamicObject conf = service.queryNormalConfigByPk(confId);
            // 评价模式
            String evalMode = conf.getString("evalmode");
            if (EevalModeEnum.INTERVAL.getCode().equals(evalMode)) {
                // 从区域配置拿到评分选项ID
                long evalOptionId = conf.getLong("evaloption.id");
                // 获取评分计算方式
                final String scoreCalcWay = (String) this.getView().getParentView().getPageCache().get("scorecalcway");
                if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
                    // 汇总
                    BigDecimal indCtrScore = this.getModel().getDataEntity(true)
                            .getBigDecimal("indctrscore");
                    AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
                    if (assessActivityApplicationService.isInterValValidOfSUM(indCtrScore, evalOptionId)) {
                        return true;
                    }
                } else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay) ||
                        ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
                    long scoreSystemId = getScoreSystemId();
                    AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
                    boolean interValValidOfWeight = assessActivityApplicationService
                            .isInterValValidOfWeight(evalOptionId, scoreSystemId);
                    if (interValValidOfWeight) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the cached mode when it is not blank. Otherwise it loads the configuration, caches
     * its evalmode and returns it. A blank mode is cached too, but it fails the blank test, so the
     * configuration is queried on every call. confid must resolve to an existing configuration.
     */
    public String getConfEvalMode() {
        // 优先取页面缓存中的区域评价模式
        final String confEvalModeCache = this.getPageCache().get(CONF_EVAL_MODE_CACHEKEY);
        if (!HRStringUtils.isBlank(confEvalModeCache)) {
            return confEvalModeCache;
        }
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final Long confId = (Long) formShowParameter.getCustomParam("confid");
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        DynamicObject conf = service.queryNormalConfigByPk(confId);
        // 评价模式
        String evalMode = conf.getString("evalmode");
        this.getPageCache().put(CONF_EVAL_MODE_CACHEKEY, evalMode);
        return evalMode;
    }

    // 根据评分体系ID获取评分体系
    private DynamicObject getScoreSystem() {
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final Long scoreSystemId = (Long) formShowParameter.getCustomParam("scoresystem");
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        return service.queryScoreSystemById(scoreSystemId);
    }

    /**
     * The indicator name is always must-input. weight is must-input only under WEIGHT. Every other
     * way, including AVG_WEIGHT and a missing value, makes indctrscore must-input. Both fields are
     * cast to TextEdit.
     */
    private void initMustInputField() {
        // 获取评分计算方式
        final String scoreCalcWay = (String) this.getView().getParentView().getPageCache().get("scorecalcway");
        final TextEdit name = getControl("indctrname");
        name.setMustInput(true);
        if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
            final TextEdit weight = getControl("weight");
            weight.setMustInput(true);
        } else {
            final TextEdit score = getControl("indctrscore");
            score.setMustInput(true);
        }
    }

    /**
     * 单据操作前事件
     *
     * @param args 单据操作前事件参数集
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final AbstractOperate op = (AbstractOperate) args.getSource();
        final String operateKey = op.getOperateKey();
        if (!HRStringUtils.equals("save", operateKey)) {
            return;
        }
        DynamicObject dataEntity = this.getView().getModel().getDataEntity();
        OperateOption option = op.getOption();
        // The scorecalcway custom parameter takes priority over the parent page cache, and the
        // server side receives it as scoreCalWay.
        final String scoreCalcWayVariable = this.getView().getFormShowParameter().getCustomParam("scorecalcway") == null ? (String) this.getView().getParentView().getPageCache().get("scorecalcway") : (String) this.getView().getFormShowParameter().getCustomParam("scorecalcway");
        // 获取评分计算方式
        option.setVariableValue("scoreCalWay", scoreCalcWayVariable);
        // Passed as a string, so a missing score system arrives as "0".
        option.setVariableValue("scoreSystemId", String.valueOf(getScoreSystemId()));
        final String nameOri = dataEntity.getString("indctrname");
        // 去除字符串前后的空格
        final String name = HRStringUtils.isEmpty(nameOri) ? "" : nameOri.trim();
        if (!name.equals(nameOri)) {
            this.getModel().setValue("indctrname", name);
        }
        // 获取表单参数
        final FormShowParameter fsp = this.getView().getFormShowParameter();

        // 指标分类是否必填
        final List<ContentFieldEntryEvaDto> rawFieldEntryEvaDtos = (List<ContentFieldEntryEvaDto>) fsp.getCustomParam("fieldEntryEvaDtoList");
        // The area configuration is loaded only when per-field DTOs exist. Otherwise
        // isFieldMustInputByPerm gets a null configuration together with the must-input string
        // cached in afterBindData.
        DynamicObject confForMustCheck = null;
        if (!ObjectUtils.isEmpty(rawFieldEntryEvaDtos)) {
            Long confIdForMustCheck = (Long) fsp.getCustomParam("confid");
            if (confIdForMustCheck != null) {
                confForMustCheck = new AssessActivityApplicationService().queryNormalConfigByPk(confIdForMustCheck);
            }
        }
        final boolean indctrtypeMustInput = AreaIndicatorUtils.isFieldMustInputByPerm(confForMustCheck, rawFieldEntryEvaDtos, getPageCache().get(MUST_INPUT), "indctrtype");
        if (indctrtypeMustInput) {
            Object indctrtypeObj = this.getModel().getValue("indctrtype");
            // An empty indicator type cancels the save and returns at once, so the validation
            // context, flowrutask and realweight are not written.
            if (indctrtypeObj == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写“指标分类”。", "AssignIndicatorGenAreaIndicatorEdit_21", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }


        // 获取当前节点信息
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // currentNodeId must be a numeric string, because Long.parseLong throws otherwise. When it
        // is absent, index stays 0.
        String currentNodeStr = (String) formShowParameter.getCustomParam("currentNodeId");
        Integer index = 0;
        if (!HRStringUtils.isEmpty(currentNodeStr)) {
            long nodeId = Long.parseLong(currentNodeStr);
            ActEvalObjManageDomainService actEvalObjManageDomainService = new ActEvalObjManageDomainService();
            index = actEvalObjManageDomainService.getIndexByNodeId(nodeId);
        }
        // 获取评分计算方式
        final String scoreCalcWay = (String) this.getView().getParentView().getPageCache().get("scorecalcway");

        // 收集校验所需上下文信息
        collectValidationContext(op, formShowParameter, scoreCalcWay);

        // The cancel flag can also be set by the superclass or by other listeners, and then the
        // record is not changed.
        if (!args.cancel) {
            IDataModel model = getModel();
            Long cId = dataEntity.getLong("id");
            // An id of 0 marks a record that has not been saved yet. Only such records get
            // flowrutask from the taskId parameter, and addnodeindex is set only for a non-zero
            // node index.
            if (cId.equals(0L)) {
                //将参数中的taskId值赋值给流程办理标识
                model.setValue("flowrutask", formShowParameter.getCustomParam("taskId"));
                if (index != null && index != 0) {
                    model.setValue("addnodeindex", index);
                }
            }
            // 将权重值同步到真实权重
            model.setValue("realweight", model.getValue("weight"));
        }
    }

    /**
     * 收集校验所需上下文信息到 OperateOption 变量中
     *
     * @param op               操作对象
     * @param formShowParameter 表单显示参数
     * @param scoreCalcWay     评分计算方式
     */
    private void collectValidationContext(AbstractOperate op, FormShowParameter formShowParameter, String scoreCalcWay) {
        OperateOption option = op.getOption();
        // 获取父视图上下文（区域信息等）
        if (this.getView().getParentView() != null) {
            DynamicObject pDataEntity = this.getView().getParentView().getModel().getDataEntity(true);
            // The parent record's id is sent as text.
            option.setVariableValue("genAreaInd_pId", String.valueOf(pDataEntity.getLong("id")));

            // 区域总分值
            BigDecimal areaScore = (BigDecimal) this.getView().getParentView().getModel().getValue("areascore");
            if (areaScore != null) {
                option.setVariableValue("genAreaInd_areaScore", areaScore.toPlainString());
            }
            // 体系最大分值
            String maxScoreOfSystem = this.getView().getParentView().getPageCache().get("maxScoreOfSystem");
            if (!HRStringUtils.isEmpty(maxScoreOfSystem)) {
                option.setVariableValue("genAreaInd_maxScoreOfSystem", maxScoreOfSystem);
            }
            // 区域总权重
            BigDecimal areaWeight = (BigDecimal) this.getView().getParentView().getModel().getValue("areaweight");
            // The area weight is written only when no earlier step has set that variable; the ""
            // default stands for not set.
            if (areaWeight != null && HRStringUtils.isEmpty(option.getVariableValue("genAreaInd_areaWeight", ""))) {
                option.setVariableValue("genAreaInd_areaWeight", areaWeight.toPlainString());
            }
        }

        // 获取配置信息
        Object confId = formShowParameter.getCustomParam("confid");
        if (confId != null) {
            option.setVariableValue("genAreaInd_confId", String.valueOf(confId));
            // 区域调整分类型
            AssessActivityApplicationService service = new AssessActivityApplicationService();
            DynamicObject conf = service.queryNormalConfigByPk((Long) confId);
            if (conf != null) {
                String adjusTtype = conf.getString("adjusttype");
                if (!HRStringUtils.isEmpty(adjusTtype)) {
                    option.setVariableValue("genAreaInd_adjusTtype", adjusTtype);
                }
            }
        }

        // 获取评分体系ID
        long scoreSystemId = getScoreSystemId();
        // A score system id of 0 means none was resolved, so the variable is left out.
        if (scoreSystemId != 0) {
            option.setVariableValue("genAreaInd_scoreSystemId", String.valueOf(scoreSystemId));
        }

        // 流程实例信息
        Object taskId = formShowParameter.getCustomParam("taskId");
        if (taskId != null) {
            option.setVariableValue("genAreaInd_taskId", String.valueOf(taskId));
        }
        Object objId = formShowParameter.getCustomParam("obj_id");
        if (objId != null) {
            option.setVariableValue("genAreaInd_objId", String.valueOf(objId));
        }
        Object currentNodeId = formShowParameter.getCustomParam("currentNodeId");
        if (currentNodeId != null) {
            option.setVariableValue("genAreaInd_currentNodeId", String.valueOf(currentNodeId));
        }

        // 是否为新增操作
        boolean isAddNew = formShowParameter.getStatus() == OperationStatus.ADDNEW;
        // Sent as the text "true" or "false".
        option.setVariableValue("genAreaInd_isAddNew", String.valueOf(isAddNew));

        // 评分计算方式
        if (!HRStringUtils.isEmpty(scoreCalcWay)) {
            option.setVariableValue("genAreaInd_scoreCalcWay", scoreCalcWay);
        }

        // 评价模式配置
        String confEvalMode = getConfEvalMode();
        if (!HRStringUtils.isEmpty(confEvalMode)) {
            option.setVariableValue("genAreaInd_confEvalMode", confEvalMode);
        }

        // 评分汇总上限模式
        Object evaSumLimitObj = formShowParameter.getCustomParam("evasumlimit");
        if (evaSumLimitObj instanceof String) {
            option.setVariableValue("evasumlimit", (String) evaSumLimitObj);
        }

        // 权重占比最大值
        Object limitMaxRatioObj = formShowParameter.getCustomParam("limitmaxratio");
        if (limitMaxRatioObj instanceof String) {
            option.setVariableValue("limitmaxratio", (String) limitMaxRatioObj);
        }

        // 数值精度配置
        Object numAccuracyObj = formShowParameter.getCustomParam("numaccuracy");
        // Forwarded only when the caller passed numaccuracy as an Integer. A String value is
        // ignored.
        if (numAccuracyObj instanceof Integer) {
            option.setVariableValue("numaccuracy", String.valueOf(numAccuracyObj));
        }

        // 是否启用指标权重控制
        Object isIndWeightCtrlObj = formShowParameter.getCustomParam("isIndWeightCtrl");
        if (isIndWeightCtrlObj != null) {
            option.setVariableValue("isIndWeightCtrl", String.valueOf(isIndWeightCtrlObj));
        }
    }

    /**
     * Applies only to the CUSTOM adjust type and returns true as soon as it shows a notification.
     * The checks run in order: upper missing, lower missing, lower not below upper, upper above
     * the score system maximum, and, when that maximum is positive, lower below its negative.
     * Example: maximum 100, lower −120 and upper 50 pass the first four checks and fail the last,
     * since −120 < −100.
     */
    private boolean checkUpperScoreValue() {
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        DynamicObject conf = service.queryNormalConfigByPk(confId);
        if (HRStringUtils.equals(conf.getString("adjusttype"), AdjustTypeEnum.CUSTOM.getValue())) {
            BigDecimal maxScore = getScoreSystem().getBigDecimal("maxscore");
            BigDecimal minScore = getScoreSystem().getBigDecimal("minscore");
            BigDecimal lowerScore = getView().getModel().getDataEntity().getBigDecimal("minevalscore");
            BigDecimal upperScore = getView().getModel().getDataEntity().getBigDecimal("maxevalscore");
            if (HRObjectUtils.isEmpty(upperScore)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写“调整分上限”。", "AssignIndicatorGenAreaIndicatorEdit_14", "opmc-epa-formplugin", new Object[0]));
                return true;
            }
            if (HRObjectUtils.isEmpty(lowerScore)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写“调整分下限”。", "AssignIndicatorGenAreaIndicatorEdit_15", "opmc-epa-formplugin", new Object[0]));
                return true;
            }
            if (lowerScore.compareTo(upperScore) >= 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("“调整分上限”应大于“调整分下限”。", "AssignIndicatorGenAreaIndicatorEdit_10", "opmc-epa-formplugin", new Object[0]));
                return true;
            }
            if (upperScore.compareTo(maxScore) > 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("“调整分上限”应小于或等于评分分制“基准最高分”。", "AssignIndicatorGenAreaIndicatorEdit_9", "opmc-epa-formplugin", new Object[0]));
                return true;
            }
            if (maxScore.compareTo(new BigDecimal(0)) > 0) {
                if (lowerScore.compareTo(maxScore.negate()) < 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("“调整分下限”分值应大于或等于评分分制“基准最高分”的相反数。", "AssignIndicatorGenAreaIndicatorEdit_16", "opmc-epa-formplugin", new Object[0]));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Also applies only to CUSTOM. When the score system maximum is zero or more, lower must be at
     * least its negative, so a maximum of 0 forces lower ≥ 0. When the maximum is negative, lower
     * must lie between the minimum and the maximum. The lower-below-upper check runs last.
     * Example: maximum −10, minimum −50 and lower −60 fails the minimum check.
     */
    private boolean checkLowerScoreValue() {
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        DynamicObject conf = service.queryNormalConfigByPk(confId);
        if (HRStringUtils.equals(conf.getString("adjusttype"), AdjustTypeEnum.CUSTOM.getValue())) {
            BigDecimal maxScore = getScoreSystem().getBigDecimal("maxscore");
            BigDecimal minScore = getScoreSystem().getBigDecimal("minscore");
            BigDecimal lowerScore = getView().getModel().getDataEntity().getBigDecimal("minevalscore");
            BigDecimal upperScore = getView().getModel().getDataEntity().getBigDecimal("maxevalscore");
            if (HRObjectUtils.isEmpty(upperScore)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写“调整分上限”。", "AssignIndicatorGenAreaIndicatorEdit_14", "opmc-epa-formplugin", new Object[0]));
                return true;
            }
            if (HRObjectUtils.isEmpty(lowerScore)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写“调整分下限”。", "AssignIndicatorGenAreaIndicatorEdit_15", "opmc-epa-formplugin", new Object[0]));
                return true;
            }
            if (maxScore.compareTo(new BigDecimal(0)) >= 0) {
                if (lowerScore.compareTo(maxScore.negate()) < 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("“调整分下限”分值应大于或等于评分分制“基准最高分”的相反数。", "AssignIndicatorGenAreaIndicatorEdit_16", "opmc-epa-formplugin", new Object[0]));
                    return true;
                }
            } else {
                if (lowerScore.compareTo(maxScore) > 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("“调整分下限”应小于或等于评分分制“基准最高分”。", "AssignIndicatorGenAreaIndicatorEdit_17", "opmc-epa-formplugin", new Object[0]));
                    return true;
                }
                if (lowerScore.compareTo(minScore) < 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("“调整分下限”应大于或等于评分分制的“基准最低分”。", "AssignIndicatorGenAreaIndicatorEdit_18", "opmc-epa-formplugin", new Object[0]));
                    return true;
                }
            }
            if (lowerScore.compareTo(upperScore) >= 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("“调整分下限”应小于“调整分上限”。", "AssignIndicatorGenAreaIndicatorEdit_19", "opmc-epa-formplugin", new Object[0]));
                return true;
            }
        }
        return false;
    }

    // 设置tips
    private void initTips() {
        this.setTips("scoretips3");
        this.setTips("iseditable");
    }

    // 普通文本框设置tips
    private void setTips(final String key) {
        DynamicObject dy = this.getModel().getDataEntity();
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        String tipContent = service.getTips("epa_genareaindicator", key, dy);
        if (StringUtils.isNotBlank(tipContent)) {
            Map<String, Object> props = new HashMap(16);
            Tips tips = new Tips();
            tips.setType("text");
            tips.setContent(new LocaleString(tipContent));
            props.put("tips", tips);
            this.getView().updateControlMetadata(key, props);
        }
    }

    /**
     * 单据操作后事件
     *
     * @param args 单据操作后事件参数集
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (HRStringUtils.equals(args.getOperateKey(), "save")) {
            // 保存后将单据主键返回给父页面
            this.getView().returnDataToParent(this.getModel().getDataEntity().getPkValue());
        }
    }

    /**
     * Clears the business-changed flags of flowrutask and realweight, which beforeDoOperation sets
     * programmatically, so they do not count as user edits when the dialog closes. Both properties
     * must exist on the record type.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        DynamicObject dyc = this.getModel().getDataEntity(true);
        // 关闭时不将流程办理标识和真实权重字段计为业务变更
        DynamicProperty flowRunTaskProp = dyc.getDynamicObjectType().getProperty("flowrutask");
        dyc.getDataEntityState().setBizChanged(flowRunTaskProp.getOrdinal(), false);
        DynamicProperty realWeightProp = dyc.getDynamicObjectType().getProperty("realweight");
        dyc.getDataEntityState().setBizChanged(realWeightProp.getOrdinal(), false);


    }

    /**
     * Only intervalscore needs an after-select listener, because interValAfterF7Selected checks
     * the chosen option. indctrtype only gets its selection list filtered before opening.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        final BasedataEdit indctrtype = (BasedataEdit) getView().getControl("indctrtype");
        indctrtype.addBeforeF7SelectListener(this);
        //评分方案注册监听事件
        final BasedataEdit interValScore = (BasedataEdit) getView().getControl("intervalscore");
        interValScore.addBeforeF7SelectListener(this);
        interValScore.addAfterF7SelectListener(this);
    }

    /**
     * Routes before-select events by property name, and ignores any other field.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        final String fieldKey = evt.getProperty().getName();
        switch (fieldKey) {
            case "intervalscore":
                addFilterOfIntervalScore(evt);
                break;
            case "indctrtype":
                IndicatorTypeDomainService indicatorTypeDomainService = new IndicatorTypeDomainService();
                indicatorTypeDomainService.beforeIndicatorTypeSelected(evt, getView());
                break;
        }
    }

    /**
     * When the scorecalcway parameter is WEIGHT or AVG_WEIGHT and consistentwitharea is not "1",
     * the area configuration's score system is used, and stays 0 if the configuration is missing.
     * In every other case the scoresystem parameter is used, with 0 when absent. Example: WEIGHT
     * with consistentwitharea "0" takes scoresystem.id from the configuration.
     */
    private long getScoreSystemId() {
        long scoreSystemId = 0L;
        String scoreCalcway = (String) this.getView().getFormShowParameter().getCustomParam("scorecalcway");
        if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcway) || ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcway)) {
            String consistentWithArea = (String) this.getView().getFormShowParameter().getCustomParam("consistentwitharea");
            if (!"1".equals(consistentWithArea)) {
                final Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
                AssessActivityApplicationService service = new AssessActivityApplicationService();
                DynamicObject conf = service.queryNormalConfigByPk(confId);
                if (conf != null) {
                    scoreSystemId = conf.getLong("scoresystem.id");
                }
            } else {
                scoreSystemId = this.getView().getFormShowParameter().getCustomParam("scoresystem") == null ? 0 :
                        (Long) this.getView().getFormShowParameter().getCustomParam("scoresystem");
            }
        } else {
            scoreSystemId = this.getView().getFormShowParameter().getCustomParam("scoresystem") == null ? 0 :
                    (Long) this.getView().getFormShowParameter().getCustomParam("scoresystem");
        }
        return scoreSystemId;
    }

    /**
     * Limits the interval-score list to the ids the service returns for the resolved score system,
     * and uses an empty id list when the service returns null. When the result is not null, the
     * service is called twice.
     */
    private void addFilterOfIntervalScore(final BeforeF7SelectEvent evt) {
        long scoreSystemId = getScoreSystemId();
        IndicatorGroupApplicationService indicatorGroupApplicationService = new IndicatorGroupApplicationService();
        List<Long> scoreintervalIdList = indicatorGroupApplicationService.getScoreIntervalIdList(scoreSystemId) == null ? new ArrayList(10) : indicatorGroupApplicationService.getScoreIntervalIdList(scoreSystemId);
        QFilter intervalFilter = new QFilter("id", "in", scoreintervalIdList);
        List<QFilter> customQFilters = evt.getCustomQFilters() == null ? new ArrayList(10) : evt.getCustomQFilters();
        customQFilters.add(intervalFilter);
    }


    /**
     * 下拉框选中后补充逻辑
     *
     * @param afterF7SelectEvent
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        final Control source = (Control) afterF7SelectEvent.getSource();
        final String key = source.getKey();
        switch (key) {
            case "intervalscore":
                interValAfterF7Selected(afterF7SelectEvent);
                break;
        }
    }

    /**
     * 评分方案选项选中事件
     *
     * @param afterF7SelectEvent
     */
    private void interValAfterF7Selected(final AfterF7SelectEvent afterF7SelectEvent) {
        if (afterF7SelectEvent.getListSelectedRow() == null) return;
        final Long interValScoreId = (Long) afterF7SelectEvent.getListSelectedRow().getPrimaryKeyValue();
        // 获取评分计算方式
        final String scoreCalcWay = (String) this.getView().getParentView().getPageCache().get("scorecalcway");
        if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
            // 如时评分计算方式为汇总
            BigDecimal indCtrScore = this.getModel().getDataEntity(true)
                    .getBigDecimal("indctrscore");
            AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
            if (!assessActivityApplicationService.isInterValValidOfSUM(indCtrScore, interValScoreId)) {
                this.getModel().setValue("intervalscore", null);
                this.getView().showErrorNotification(ResManager.loadKDString("评分选项方案不符合指标评分范围，请重新选择。", "AssignIndicatorGenAreaIndicatorEdit_20", "opmc-epa-formplugin", new Object[0]));
            }
        } else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay) ||
                ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
            long scoreSystemId = getScoreSystemId();
            AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
            boolean interValValidOfWeight = assessActivityApplicationService
                    .isInterValValidOfWeight(interValScoreId, scoreSystemId);
            if (!interValValidOfWeight) {
                this.getModel().setValue("intervalscore", null);
                this.getView().showErrorNotification(ResManager.loadKDString("评分选项方案不符合指标评分范围，请重新选择。", "AssignIndicatorGenAreaIndicatorEdit_20", "opmc-epa-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 根据指定id获取对应主键对应实体的指定字段值
     *
     * @param id            主键id
     * @param entityType    指定实体名称
     * @param longNumberField   长编码字段名称
     * @param numberField   编码字段名称
     */
    private String[] getObjectDetails(final Long id, final String entityType, final String longNumberField,
                                       final String numberField) {
        final HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityType);
        final DynamicObject dyn = hrBaseServiceHelper.queryOne(id);
        return new String[]{dyn.getString(longNumberField), dyn.getString(numberField)};
    }

    /**
     * 对指定基础资料类型字段进行过滤
     *
     * @param e    事件对象
     * @param number    需要过滤的编码
     * @param longNumbers   过滤编码所包含的所有父编码
     */
    private void applyFilter(final BeforeF7SelectEvent e, final String number, final List<String> longNumbers) {
        final QFilter qFilter = new QFilter("orgentryentity.orgbasedata.structnumber", "=", number);
        longNumbers.forEach(data -> {
            if (!HRStringUtils.equalsIgnoreCase(data, number)) {
                final QFilter dataFilter = new QFilter("orgentryentity.orgbasedata.structnumber", "=", data);
                dataFilter.and(new QFilter("orgentryentity.iscontainlower", "=", "1"));
                qFilter.or(dataFilter);
            }
        });
        final ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
        showParameter.getTreeFilterParameter().getQFilters().add(qFilter);
    }
}
