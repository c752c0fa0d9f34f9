/*
 * Builds and saves the edit form for one indicator in the add/subtract score area of an
 * assessment, driven by the area configuration whose id arrives as the custom parameter confid.
 * loadCustomControlMetas draws the area fields from that config. afterCreateNewData seeds defaults
 * for a new record. afterBindData applies the title, tips, visibility and score-range dropdowns,
 * and stores the comma-joined must-input field keys in the page cache. On save, beforeDoOperation
 * reads that cached list to enforce the indicator type, trims the name, stamps task and node data
 * and passes context variables to the operation; afterDoOperation then returns the saved primary
 * key to the parent view. The config is queried again by id in each handler that needs it rather
 * than kept in a field.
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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.BasedataEdit;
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
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.domain.indicatortype.service.IndicatorTypeDomainService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.AssessTableConfConstants;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.epa.formplugin.web.common.AreaIndicatorUtils;
import kd.opmc.pbs.common.utils.ILocaleStringConverterUtils;

public final class AssignIndicatorAddSubAreaIndicatorEdit extends HRDataBaseEdit
    implements BeforeF7SelectListener,AfterF7SelectListener {

    /**
     * Instantiates a new Assign indicator add sub area indicator edit.
     */
    public AssignIndicatorAddSubAreaIndicatorEdit() {
        // Registers the quality fields whose text must parse as a number; propertyChanged checks
        // only names in this set, and only while evaltype is "20".
        this.validateNumberFiled.addAll(
            Sets.newHashSet("qualitytarget", "qualitydare", "qualitybase", "qualityres"));
    }

    private static final Log LOG = LogFactory.getLog(AssignIndicatorAddSubAreaIndicatorEdit.class);
    /**
     * The field initializer runs before the constructor body, so the addAll there fills an
     * existing empty set; each form instance holds its own copy of the same four keys.
     */
    private final Set<String> validateNumberFiled = ConcurrentHashMap.newKeySet(16);
    /**
     * Page-cache key under which afterBindData stores the comma-joined must-input field keys and
     * from which beforeDoOperation reads them back on save.
     */
    private static final String MUST_INPUT = "mustinput";
    private static final String[] TEXTS = {"indctrname", "indctrnumber", "indctrsource", "unit"};
    private static final String[] BIGTEXTS = {"evaldesc"};

    private static final String[] MULLINE_TEXTS =
        {"indctrdesc", "evalcriteria", "remarks", "finishdesc", "qualitytarget"};

    /**
     * Chooses how the area fields are drawn. With no fieldEntryEvaDtoList, the config is drawn
     * minus the ADD_SUB_IGNORE_FIELD keys. With a list, nothing is ignored, and the DTOs plus
     * PLUS_MINUS_AREA_PK drive the layout.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        FormShowParameter formShowParameter = (FormShowParameter)args.getSource();
        Long confId = (Long)formShowParameter.getCustomParam("confid");
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        DynamicObject conf = service.queryPlusMinusConfigByPk(confId);
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos =
            (List<ContentFieldEntryEvaDto>)formShowParameter.getCustomParam(
                "fieldEntryEvaDtoList");
        if (ObjectUtils.isEmpty(fieldEntryEvaDtos)) {
            // 初始化界面字段
            DrawAreaUtils.drawIndicatorField(args, conf,
                AssessTableConfConstants.ADD_SUB_IGNORE_FIELD);
        } else {
            DrawAreaUtils.drawIndicatorField(args, conf, new String[] {},
                    AssessRuleConstants.PLUS_MINUS_AREA_PK, fieldEntryEvaDtos);
        }
    }

    /**
     * Linear scan that returns true only when fieldKey is non-empty and equals one of the ignores;
     * a null or empty key always yields false, so such a key is never treated as ignored.
     */
    private boolean isInIgnore(String[] ignores, String fieldKey) {
        for (String str : ignores) {
            if (!HRStringUtils.isEmpty(fieldKey) && HRStringUtils.equals(str, fieldKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Seeds values only for a form opened in ADDNEW status, so view and edit opens keep their
     * stored values. It copies instanceid, indReqSize + 1 (as entryseq) and obj_id (as actevalobj)
     * from the show parameters, fixes evaltype to "10", and then defaults intervalscore.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        OperationStatus status = parameter.getStatus();
        // 只有新增时才加载默认值
        if (status != OperationStatus.ADDNEW) {
            return;
        }
        // 设置实例id/序号/评价类型/评价对象
        Long instanceId = (Long)parameter.getCustomParam("instanceid");
        this.getModel().setValue("instanceid", instanceId);
        Integer indReqSize = (Integer)parameter.getCustomParam("indReqSize");
        // entryseq follows the caller's indReqSize, the count of existing rows; for example, an
        // opener passing 4 gives the new indicator sequence 5.
        this.getModel().setValue("entryseq", indReqSize + 1);
        this.getModel().setValue("evaltype", "10");
        Object objId = parameter.getCustomParam("obj_id");
        this.getModel().setValue("actevalobj", objId);
        // 初始化分值下拉框的值
        this.initInterValVal();
    }

    /**
     * Without a confid nothing is set. When the config's evalmode is "20", the config's evaloption
     * id becomes the default intervalscore; any other mode leaves it empty. This matches
     * afterBindData, which hides intervalscore unless evalmode is "20".
     */
    private void initInterValVal() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long confId = (Long)formShowParameter.getCustomParam("confid");
        if (confId != null) {
            AssessActivityApplicationService service = new AssessActivityApplicationService();
            DynamicObject conf = service.queryPlusMinusConfigByPk(confId);
            String evalMode = conf.getString("evalmode");
            if ("20".equals(evalMode)) {
                long evalOptionId = conf.getLong("evaloption.id");
                this.getModel().setValue("intervalscore", evalOptionId);
            }

        }
    }

    /**
     * Only shows a notification: the non-numeric text stays in the model and the change is not
     * reverted. Fields outside validateNumberFiled and any evaltype other than "20" skip the
     * check, and an empty value is always accepted.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (this.validateNumberFiled.contains(name)) {
            String evalType = (String)this.getModel().getValue("evaltype");
            // 评价类型为 20 时才校验数字
            if (HRStringUtils.equals(evalType, "20")) {
                String value = (String)this.getModel().getValue(name);
                if (!ObjectUtils.isEmpty(value) && !DrawAreaUtils.validateNumber(value)) {
                    // The field's localized display name fills the {0} placeholder of the error
                    // message, so the user sees which quality field failed.
                    final String displayName =
                        this.getModel().getProperty(name).getDisplayName().getLocaleValue();
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("字段“{0}”：须输入数字。",
                            "AssignIndicatorAddSubAreaIndicatorEdit_5", "opmc-epa-formplugin",
                            new Object[] {displayName}));
                }
            }
        }
    }

    /**
     * Step order matters here. Tips come first, then config-driven visibility, the title and area
     * bookkeeping values. setDataChanged(false) is called after these programmatic setValue calls
     * so that opening the form alone does not mark it as modified.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initTips();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long confId = (Long)formShowParameter.getCustomParam("confid");
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        DynamicObject conf = service.queryPlusMinusConfigByPk(confId);
        String evalMode = conf.getString("evalmode");
        // Same evalmode rule as initInterValVal: intervalscore is visible only for mode "20".
        if (!"20".equals(evalMode)) {
            getView().setVisible(false, "intervalscore");
        }

        // 设置标题
        setTitleText(conf);
        // Records which config entity and id this indicator belongs to; the entity name is taken
        // from the loaded config's data entity type.
        getModel().setValue("areaconfentity", conf.getDataEntityType().getName());
        getModel().setValue("areaconfid", confId);

        // 设置创建时间
        if (getModel().getValue("datacreatetime") == null) {
            getModel().setValue("datacreatetime", new Date());
        }

        // 设置区域自定义名称
        getModel().setValue("areaconfcustname",
            ILocaleStringConverterUtils.getLocaleString((OrmLocaleValue)conf.get("areacustname")));
        // 重置数据变更状态
        getModel().setDataChanged(false);

        // 设置加减分区间下拉框
        getView().updateControlMetadata("subscoremin",
            DrawAreaUtils.getSubScoreMap(getView().getFormShowParameter()));
        // Both the subtract-minimum and add-maximum dropdown choices are built by DrawAreaUtils
        // from the show parameters, not from the config queried above.
        getView().updateControlMetadata("addscoremax",
            DrawAreaUtils.getAddScoreMap(getView().getFormShowParameter()));
        // 重置数据变更状态
        getModel().setDataChanged(false);
        // 从 epa_tobetargetformulate 打开时,指标名称不可修改
        String from = (String)getView().getFormShowParameter().getCustomParam("from");
        // Opened from epa_tobetargetformulate, the indicator name is locked; setTitleText also
        // forces the edit title for that source.
        if ("epa_tobetargetformulate".equals(from)) {
            getView().setEnable(false, "indctrname");
        }

        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos =
            (List<ContentFieldEntryEvaDto>)formShowParameter.getCustomParam(
                "fieldEntryEvaDtoList");
        // 传入字段配置时隐藏指标可编辑字段
        if (!ObjectUtils.isEmpty(fieldEntryEvaDtos)) {
            // iseditable is hidden under the same condition in which loadCustomControlMetas draws
            // fields from the passed DTO list without ignoring any.
            getView().setVisible(false, "iseditable");
        }
        // 设置 必填字段
        // 必填字段去除不展示字段
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        // Collects the keys of config entryentity rows whose areafield has ismustinput set. Keys
        // in ADD_SUB_IGNORE_FIELD are dropped because the default layout does not draw those
        // fields. The set collapses duplicate keys.
        Set<String> mustInputs = new HashSet<>(16);

        for (DynamicObject fieldInfo : entryEntity) {

            DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
            LOG.info("AssignIndicatorAddSubAreaIndicatorEdit.afterBindData areaField :{}",
                areaField);
            if (areaField.getBoolean("ismustinput")) {
                String fieldKey = fieldInfo.getString("areafield.number");
                LOG.info(
                    "AssignIndicatorAddSubAreaIndicatorEdit.afterBindData fieldKey :{},ignore: {}",
                    fieldKey, AssessTableConfConstants.ADD_SUB_IGNORE_FIELD);
                if (!this.isInIgnore(AssessTableConfConstants.ADD_SUB_IGNORE_FIELD, fieldKey)) {
                    mustInputs.add(fieldKey);
                }
            }
        }

        // Joins the keys with commas and strips the trailing one; for example, the keys indctrname
        // and unit give "indctrname,unit" or "unit,indctrname", since HashSet order is not fixed.
        StringBuffer mustInputsb = new StringBuffer();

        for (String must : mustInputs) {
            mustInputsb.append(must);
            mustInputsb.append(",");
        }
        // With no must-input keys nothing is written to the page cache under MUST_INPUT.
        if (mustInputsb.length() > 0) {
            String mustInputstr = mustInputsb.substring(0, mustInputsb.length() - 1);
            getPageCache().put(MUST_INPUT, mustInputstr);
        }

        LOG.info("AssignIndicatorAddSubAreaIndicatorEdit.afterBindData mustInputs : {}", mustInputs);
        // Sends indctrtype a metadata update with qan set to false, both on the control itself and
        // under its item entry.
        Map<String, Object> prop = new HashMap<>(16);
        prop.put("qan", Boolean.FALSE);
        Map<String, Object> editprop = new HashMap<>(16);
        editprop.put("qan", Boolean.FALSE);
        prop.put("item", editprop);
        this.getView().updateControlMetadata("indctrtype", prop);
        
        //引用指标时，初始化字段值
       if(null!=formShowParameter.getCustomParam("refIndicatorId")) {
    	   // When a referenced indicator id is passed, AreaIndicatorUtils fills the area field
    	   // values from that indicator, with the plus/minus area registration id as the area id
    	   // argument; this runs after the data-changed flag was reset above.
    	   Long refIndicatorId =(Long)formShowParameter.getCustomParam("refIndicatorId");
    	   AreaIndicatorUtils.initAreaFiledValue(this.getModel(), this.getView(), refIndicatorId, AssessRuleConstants.PLUS_MINUS_AREA_PK);
       }
    }

    /**
     * Uses the edit title by default, the add title for ADDNEW and the view title for VIEW, then
     * overrides it with the edit title when opened from epa_tobetargetformulate. The config's
     * areacustname fills {0} in each case, and the form must contain a titlelabel control.
     */
    private void setTitleText(DynamicObject conf) {
        String cusName = conf.getString("areacustname");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String title = ResManager.loadKDString("编辑{0}指标", "AssignIndicatorAddSubAreaIndicatorEdit_1",
            "opmc-epa-formplugin", new Object[] {cusName});
        if (HRObjectUtils.equals(status, OperationStatus.ADDNEW)) {
            title = ResManager.loadKDString("添加{0}指标", "AssignIndicatorAddSubAreaIndicatorEdit_2",
                "opmc-epa-formplugin", new Object[] {cusName});
        } else if (HRObjectUtils.equals(status, OperationStatus.VIEW)) {
            title = ResManager.loadKDString("查看{0}指标", "AssignIndicatorAddSubAreaIndicatorEdit_3",
                "opmc-epa-formplugin", new Object[] {cusName});
        }
        String from = (String)getView().getFormShowParameter().getCustomParam("from");
        if ("epa_tobetargetformulate".equals(from)) {
            title = ResManager.loadKDString("编辑{0}指标", "AssignIndicatorAddSubAreaIndicatorEdit_1",
                "opmc-epa-formplugin", new Object[] {cusName});
        }
        // 设置标题
        Label titleLabel = (Label)this.getControl("titlelabel");
        titleLabel.setText(title);
    }

    /**
     * Acts only on the save operation, in this order: required check of indctrtype, trimming of
     * the indicator name, stamping of task and node data for a new record, and passing of context
     * variables to the operation. A failed required check cancels the save and returns before any
     * later step.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        if (!HRStringUtils.equals("save", operateKey)) {
            return;
        }
        FormShowParameter fsp = getView().getFormShowParameter();
        List<?> rawFieldEntryEvaDtos = (List<?>)fsp.getCustomParam("fieldEntryEvaDtoList");
        DynamicObject confForMustCheck = null;
        // The config is loaded only when a field DTO list was passed; otherwise null goes to
        // isFieldMustInputByPerm along with the page-cached list from afterBindData, so the form
        // must have been bound before save.
        if (!ObjectUtils.isEmpty(rawFieldEntryEvaDtos)) {
            Long confIdForMustCheck = (Long)fsp.getCustomParam("confid");
            if (confIdForMustCheck != null) {
                confForMustCheck =
                        new AssessActivityApplicationService().queryPlusMinusConfigByPk(confIdForMustCheck);
            }
        }
        boolean indctrtypeMustInput = AreaIndicatorUtils.isFieldMustInputByPerm(
                confForMustCheck, rawFieldEntryEvaDtos,
                getPageCache().get(MUST_INPUT), "indctrtype");
        // An empty indicator type blocks the save only when the field counts as must-input for
        // this config or cached list.
        if (indctrtypeMustInput) {
            Object indctrtype = getModel().getValue("indctrtype");
            if (indctrtype == null) {
                getView()
                        .showErrorNotification(ResManager.loadKDString("请填写“指标分类”。", "AssignIndicatorAddSubAreaIndicatorEdit_12",
                                "opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }
        }

        DynamicObject dataEntity = this.getView().getModel().getDataEntity();

        // 去掉指标名称前后的空格
        String nameOri = dataEntity.getString("indctrname");
        // Writes back only when trimming changes the text; for example, " Sales " becomes "Sales",
        // while a name without outer spaces triggers no property change.
        if (!HRStringUtils.isEmpty(nameOri)) {
            String name = nameOri.trim();
            if (!name.equals(nameOri)) {
                this.getModel().setValue("indctrname", name);
            }
        }

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String currentNodeStr = (String)formShowParameter.getCustomParam("currentNodeId");
        // 新增指标时，需写入流程任务id和节点次序
        Long cId = dataEntity.getLong("id");
        // An id of 0 marks a record not yet saved. Only then are flowrutask and addnodeindex
        // stamped, so existing indicators keep their task and node values.
        if (cId.equals(0L)) {
            this.getModel().setValue("flowrutask", formShowParameter.getCustomParam("taskId"));
            if (!HRStringUtils.isEmpty(currentNodeStr)) {
                // currentNodeId arrives as a string and is parsed to a long; a null or zero index
                // from getIndexByNodeId leaves addnodeindex unset.
                long nodeId = Long.parseLong(currentNodeStr);
                Integer index =
                    new ActEvalObjManageDomainService().getIndexByNodeId(nodeId);
                if (index != null && index != 0) {
                    this.getModel().setValue("addnodeindex", index);
                }
            }
        }

        // 收集保存操作的上下文，写入操作选项变量
        this.collectValidationContext(op.getOption(), formShowParameter);

    }

    /**
     * 收集保存操作的上下文，写入操作选项变量。
     *
     * @param option 操作选项
     * @param formShowParameter 表单展示参数
     */
    private void collectValidationContext(OperateOption option,
            FormShowParameter formShowParameter) {
        // 收集父单据 ID
        if (this.getView().getParentView() != null) {
            // The parent id is sent only when this form has a parent view. Each optional show
            // parameter is likewise added only when present, and all values are passed as strings
            // for the save operation to read.
            DynamicObject pDataEntity = this.getView().getParentView().getModel().getDataEntity(true);
            option.setVariableValue("addSubAreaInd_pId",
                    String.valueOf(pDataEntity.getLong("id")));
        }
        // 收集规则配置 ID
        Object confId = formShowParameter.getCustomParam("confid");
        if (confId != null) {
            option.setVariableValue("addSubAreaInd_confId", String.valueOf(confId));
        }
        // 收集任务 ID
        Object taskId = formShowParameter.getCustomParam("taskId");
        if (taskId != null) {
            option.setVariableValue("addSubAreaInd_taskId", String.valueOf(taskId));
        }
        // 收集评价对象 ID
        Object objId = formShowParameter.getCustomParam("obj_id");
        if (objId != null) {
            option.setVariableValue("addSubAreaInd_objId", String.valueOf(objId));
        }
        // 收集当前节点 ID
        Object currentNodeId = formShowParameter.getCustomParam("currentNodeId");
        if (currentNodeId != null) {
            option.setVariableValue("addSubAreaInd_currentNodeId", String.valueOf(currentNodeId));
        }
        // 标记是否为新增操作
        boolean isAddNew = formShowParameter.getStatus() == OperationStatus.ADDNEW;
        // Always set, as "true" or "false". It reflects the status the form was opened with, not
        // whether the record id is 0.
        option.setVariableValue("addSubAreaInd_isAddNew", String.valueOf(isAddNew));
    }

    /**
     * Requests tips for three controls; setTips skips any control whose tip text comes back blank.
     */
    private void initTips() {
        setTips("subscoremin");
        setTips("addscoremax");
        setTips("iseditable");
    }

    /**
     * Looks up tip text for the key under the epa_addsubareaind form using the current data
     * entity. Only non-blank text is attached, as a plain text tip through a control metadata
     * update.
     */
    private void setTips(String key) {

        DynamicObject dy = getModel().getDataEntity();

        AssessActivityApplicationService service = new AssessActivityApplicationService();
        String tipContent = service.getTips("epa_addsubareaind", key, dy);
        if (StringUtils.isNotBlank(tipContent)) {
            Map<String, Object> props = new HashMap<>(16);
            Tips tips = new Tips();
            tips.setType("text");
            tips.setContent(new LocaleString(tipContent));
            props.put("tips", tips);
            getView().updateControlMetadata(key, props);
        }

    }

    /**
     * After a save operation, the saved record's primary key is returned to the parent view; other
     * operations return nothing.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (HRStringUtils.equals(args.getOperateKey(), "save") && args.getOperationResult() != null
            && args.getOperationResult().isSuccess()) {
            getView().returnDataToParent(this.getModel().getDataEntity().getPkValue());
        }
    }

    /**
     * indctrtype gets only a before-select hook, while intervalscore gets both, so the
     * post-selection range check runs only for intervalscore.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit indctrtype = this.getView().getControl("indctrtype");
        indctrtype.addBeforeF7SelectListener(this);

        BasedataEdit interValScore = this.getView().getControl("intervalscore");
        interValScore.addBeforeF7SelectListener(this);
        interValScore.addAfterF7SelectListener(this);

    }

    /**
     * Routes by property name: intervalscore lists are limited to the score system's intervals,
     * indctrtype selection is handed to IndicatorTypeDomainService with this view, and other
     * fields are left untouched.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        switch (fieldKey) {
            case "intervalscore":
                this.addFilterOfIntervalScore(evt);
                break;
            case "indctrtype":
                new IndicatorTypeDomainService().beforeIndicatorTypeSelected(evt, this.getView());
                break;
            default:
                // 不处理
                break;
        }

    }

    /**
     * A missing scoresystem parameter becomes 0, and a null id list from the group service becomes
     * an empty list before the "id in" filter is built.
     */
    private void addFilterOfIntervalScore(BeforeF7SelectEvent evt) {

        long scoreSystemId =
            getView().getFormShowParameter().getCustomParam("scoresystem") == null ? 0L : ((Long)getView().getFormShowParameter().getCustomParam("scoresystem"));
        IndicatorGroupApplicationService indicatorGroupApplicationService = new IndicatorGroupApplicationService();
        final List<Long> scoreintervalIdList =
            indicatorGroupApplicationService.getScoreIntervalIdList(scoreSystemId) == null ? new ArrayList<Long>(10)
                : indicatorGroupApplicationService.getScoreIntervalIdList(scoreSystemId);
        QFilter intervalFilter = new QFilter("id", "in", scoreintervalIdList);
        List<QFilter> customQFilters =
            evt.getCustomQFilters() == null ? new ArrayList<QFilter>(10) : evt.getCustomQFilters();
        customQFilters.add(intervalFilter);
    }

    /**
     * Checks only intervalscore, and does nothing when no row is selected. A chosen interval
     * outside the indicator's add/subtract range is cleared from the model, and an error is shown.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        Control source = (Control)afterF7SelectEvent.getSource();
        String key = source.getKey();
        if ("intervalscore".equals(key)) {
            if (afterF7SelectEvent.getListSelectedRow() == null) {
                return;
            }
            Long interValScoreId =
                (Long)afterF7SelectEvent.getListSelectedRow().getPrimaryKeyValue();
            if (!isInterValValid(interValScoreId)) {
                this.getModel().setValue("intervalscore", null);
                this.getView().showErrorNotification(ResManager.loadKDString(
                    "评分选项方案不符合指标评分范围，请重新选择。", "AssignIndicatorAddSubAreaIndicatorEdit_11",
                    "opmc-epa-formplugin"));
                return;
            }
        }

    }

    /**
     * 判断评分区间方案是否在加减分范围内
     * 
     * @param interValScoreId 评分区间id
     * @return 是否有效
     */
    public boolean isInterValValid(Long interValScoreId) {
        // Loads only maxvalue and minvalue of the hbss_scoreinterval record; an id with no record
        // counts as invalid.
        DynamicObject interValScore = new HRBaseServiceHelper("hbss_scoreinterval")
            .queryOne("maxvalue,minvalue", interValScoreId);
        if (interValScore == null) {
            return false;
        }
        BigDecimal maxValue = interValScore.getBigDecimal("maxvalue");
        BigDecimal minValue = interValScore.getBigDecimal("minvalue");

        // Compares against the values currently in the form model, so addscoremax and subscoremin
        // edited before the pick are used.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        BigDecimal addScoreMax = dataEntity.getBigDecimal("addscoremax");
        BigDecimal subScoreMin = dataEntity.getBigDecimal("subscoremin");

        // The interval must lie within [subscoremin, addscoremax]. With addscoremax 10 and
        // subscoremin -5, an interval of 0..12 fails here because 12 > 10, while -5..10 passes. A
        // null on either side skips that comparison.
        if ((maxValue != null && addScoreMax != null && maxValue.compareTo(addScoreMax) > 0)) {
            return false;
        }
        if ((minValue != null && subScoreMin != null && minValue.compareTo(subScoreMin) < 0)) {
            return false;
        }
        return true;
    }

    // 获取对象的长编码、编码
    private String[] getObjectDetails(Long id, String entityType, String longNumberField, String numberField) {
        // Returns a two-element array holding the long-number field and then the number field of
        // the entityType record with the given id.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityType);
        DynamicObject dyn = hrBaseServiceHelper.queryOne(id);
        return new String[] {dyn.getString(longNumberField), dyn.getString(numberField)};
    }

    /**
     * Builds one filter matching structnumber equal to number, then ORs in every other long number
     * (compared case-insensitively) with iscontainlower "1". For number "A" and longNumbers
     * ["A","B"], this gives structnumber=A OR (structnumber=B AND iscontainlower=1).
     */
    private void applyFilter(BeforeF7SelectEvent e, String number, List<String> longNumbers) {
        QFilter qFilter = new QFilter("orgentryentity.orgbasedata.structnumber", "=", number);
        longNumbers.forEach(data -> {
            if (!HRStringUtils.equalsIgnoreCase(data, number)) {
                QFilter qFilter1 = new QFilter("orgentryentity.orgbasedata.structnumber", "=", data);
                qFilter1.and(new QFilter("orgentryentity.iscontainlower", "=", "1"));
                qFilter.or(qFilter1);
            }
        });
        // The result goes into both the list and the tree filters of the dialog, whose show
        // parameter must be a ListShowParameter for the cast to hold.
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
        showParameter.getTreeFilterParameter().getQFilters().add(qFilter);
    }

}
