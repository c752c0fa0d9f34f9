/*
 * Drives the dialog that adds, edits or views one indicator of a plus/minus scoring area, opened
 * from a parent view whose entryentity rows hold the area's existing indicators. Custom show
 * parameters (confid, instanceid, indReqSize, indicatorgroup, refIndicatorId) are read again in
 * each hook, and confid loads the area configuration that decides the drawn fields, the
 * required-field list cached under mustinput, whether intervalscore is shown, and the title. On
 * save, beforeDoOperation stores addflag in the page cache and runs its checks in a fixed order.
 * afterDoOperation then reads addflag back to add or update the area entry and returns the primary
 * key to the parent. The F7 listeners filter the two lookups and reject interval-score options
 * outside the score limits.
 */
package kd.opmc.epa.formplugin.web.activity;

import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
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
import kd.bos.form.IFormView;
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
import kd.opmc.epa.business.domain.indicator.entityservice.IndicatorGroupEntityService;
import kd.opmc.epa.business.domain.indicatortype.service.IndicatorTypeDomainService;
import kd.opmc.epa.business.utils.NumberValidateUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.AssessTableConfConstants;
import kd.opmc.epa.common.enums.assessrule.EvalModeEnum;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.epa.formplugin.web.common.AreaIndicatorUtils;
import kd.opmc.epa.formplugin.web.utils.permission.ProcessExecutePermissionUtils;
import kd.opmc.pbs.common.utils.ILocaleStringConverterUtils;

/**
 * <p>
 * 加减分表单插件
 */
public final class AddSubAreaIndicatorEdit extends HRDataBaseEdit implements BeforeF7SelectListener,
    AfterF7SelectListener {

    private static final Log LOG = LogFactory.getLog(AddSubAreaIndicatorEdit.class);
    /**
     * Field keys whose text values must be numbers. They are checked on change (only while
     * evaltype is 20) and again on save through NumberValidateUtils.
     */
    private static final Set<String> validateNumberFiled = ImmutableSet.of("qualitytarget", "qualitydare", "qualitybase", "qualityres");
    /**
     * Page cache key for the comma-joined required field keys built in afterBindData.
     */
    private static final String MUST_INPUT = "mustinput";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both lookups get the before-select hook so beforeF7Select can add filters; only
        // intervalscore also gets the after-select hook, which checks the chosen option against
        // the score limits.
        BasedataEdit indctrtype = this.getView().getControl("indctrtype");
        indctrtype.addBeforeF7SelectListener(this);
        BasedataEdit interValScore = this.getView().getControl("intervalscore");
        interValScore.addBeforeF7SelectListener(this);
        interValScore.addAfterF7SelectListener(this);
    }

    /**
     * 加载自定义页面
     *
     * @param args custom controls meta 参数
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        //获取自定义参数
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        // confid is cast straight to Long, so the opener must pass it as a Long. The configuration
        // loaded from it is handed to DrawAreaUtils together with the plus/minus ignore-field
        // list.
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        DynamicObject conf = service.queryPlusMinusConfigByPk(confId);
        DrawAreaUtils.drawIndicatorField(args, conf, AssessTableConfConstants.ADD_SUB_IGNORE_FIELD);
    }

    // 判断 key 是否在 ignore 集合内。
    private boolean isInIgnore(String[] ignores, String fieldKey) {
        // Linear scan over the ignore list. An empty or null key never matches, so afterBindData
        // treats such a key as not ignored.
        for (String ignore : ignores) {
            if (!HRStringUtils.isEmpty(fieldKey) && HRStringUtils.equals(ignore, fieldKey)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        OperationStatus status = parameter.getStatus();
        // Defaults are filled only for a new record; edit and view keep their stored values.
        if (status != OperationStatus.ADDNEW) {
            return;
        }
        Long instanceId = (Long)parameter.getCustomParam("instanceid");
        this.getModel().setValue("instanceid", instanceId);
        // A missing indReqSize counts as 0, so the entry sequence is the number of existing
        // indicators plus one; for example, 4 gives 5. When present, the value must be an Integer
        // for the cast.
        Integer indReqSize = null==parameter.getCustomParam("indReqSize")?0:(Integer)parameter.getCustomParam("indReqSize");
        this.getModel().setValue("entryseq", indReqSize + 1);
        // evaltype starts at 10; propertyChanged checks number fields only while it is 20.
        this.getModel().setValue("evaltype", "10");

        //默认赋值区间评分
        initInterValVal();
    }

    /**
     * Presets intervalscore to the configuration's evaloption id when evalmode is 20. With no
     * confid, nothing is set, and the user picks the option through the lookup.
     */
    private void initInterValVal() {
        //获取自定义参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        if (confId != null) {
            AssessActivityApplicationService service = new AssessActivityApplicationService();
            DynamicObject conf = service.queryPlusMinusConfigByPk(confId);
            String evalMode = conf.getString("evalmode");
            if ("20".equals(evalMode)) {
                // 若当前为20评定选项，添加默认评分对象
                long evalOptionId = conf.getLong("evaloption.id");
                this.getModel().setValue("intervalscore", evalOptionId);
            }
        }
    }

    /**
     * 属性变化，对指定数字字段进行校验
     *
     * @param e 事件对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the keys in validateNumberFiled are checked. An empty value passes. A bad value
        // only shows a notification and stays in the field, so the save-time check is what blocks
        // it.
        if (validateNumberFiled.contains(name)) {
            String evalType = (String) this.getModel().getValue("evaltype");
            if (HRStringUtils.equals(evalType, "20")) {
                String value = (String) this.getModel().getValue(name);
                if (!ObjectUtils.isEmpty(value) && !DrawAreaUtils.validateNumber(value)) {
                    String displayName = this.getModel().getProperty(name).getDisplayName().getLocaleValue();
                    this.getView().showErrorNotification(ResManager.loadKDString("字段“{0}”：须输入数字。", "AddSubAreaIndicatorEdit_10", "opmc-epa-formplugin", displayName));
                }
            }
        }
    }

    /**
     * 绑定数据之后，修改显示字段
     *
     * @param e the event object
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Tips are built from the bound data entity, so they must be set after super.afterBindData
        // has bound it.
        this.initTips();
        this.getView().updateControlMetadata("subscoremin", DrawAreaUtils.getSubScoreMap(this.getView().getFormShowParameter()));
        this.getView().updateControlMetadata("addscoremax", DrawAreaUtils.getAddScoreMap(this.getView().getFormShowParameter()));

        //获取自定义参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long confId = (Long) formShowParameter.getCustomParam("confid");

        AssessActivityApplicationService service = new AssessActivityApplicationService();
        // The configuration is queried again here; each hook loads it for itself instead of
        // sharing one instance.
        DynamicObject conf = service.queryPlusMinusConfigByPk(confId);

        //若评分类型为选项，则显示评分方案字段
        String evalMode = conf.getString("evalmode");
        // intervalscore stays visible only when evalmode is 20, the same case in which
        // initInterValVal presets it.
        if (!"20".equals(evalMode)) {
            this.getView().setVisible(false, "intervalscore");
        }

        //设置标题显示文本
        setTitleText(formShowParameter.getStatus(), conf);
        // Stores the configuration's entity name and id on the indicator, so the saved row refers
        // back to its area configuration.
        this.getModel().setValue("areaconfentity", conf.getDataEntityType().getName());
        this.getModel().setValue("areaconfid", confId);

        // Creation time is set only when it is empty, so editing keeps the first time.
        if (this.getModel().getValue("datacreatetime") == null) {
            //创建时间置为当前时间
            this.getModel().setValue("datacreatetime", new Date());
        }
        //区域自定义名称
        this.getModel().setValue("areaconfcustname", ILocaleStringConverterUtils.getLocaleString((OrmLocaleValue) conf.get("areacustname")));


        // Clears the changed flag after the programmatic setValue calls above, so these defaults
        // are not counted as user changes.
        this.getModel().setDataChanged(false);

        //必填字段
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        Set<String> mustInputs = new HashSet<>(16);
        for (DynamicObject fieldInfo : entryEntity) {
            DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
            LOG.info("AddSubAreaIndicatorEdit.afterBindData areaField :{}", areaField);
            if (areaField.getBoolean("ismustinput")) {
                String fieldKey = fieldInfo.getString("areafield.number");
                LOG.info("AddSubAreaIndicatorEdit.afterBindData fieldKey :{},ignore: {}", fieldKey, AssessTableConfConstants.ADD_SUB_IGNORE_FIELD);
                // 判断 key 是否需要忽略
                if (!isInIgnore(AssessTableConfConstants.ADD_SUB_IGNORE_FIELD, fieldKey)) {
                    mustInputs.add(fieldKey);
                }
            }
        }
        StringBuffer mustInputsb = new StringBuffer();
        for (String must : mustInputs) {
            mustInputsb.append(must);
            mustInputsb.append(",");
        }
        // Cuts the trailing comma; for example, keys a and b give "a,b", in HashSet order. With no
        // required keys, the length check skips the substring.
        String mustInputstr = mustInputsb.length() > 0 ? mustInputsb.substring(0, mustInputsb.length() - 1) : "";
        // The list is kept in the page cache so later requests on this page can read it.
        this.getPageCache().put(MUST_INPUT, mustInputstr);
        LOG.info("AddSubAreaIndicatorEdit.afterBindData mustInputs : {}", mustInputs);


        //默认指标类型不能选择QAN
        Map<String, Object> prop = new HashMap<>(16);
        // qan is set to false both on the indctrtype control and in its item settings.
        prop.put("qan", Boolean.FALSE);
        Map<String, Object> editprop = new HashMap<>(16);
        editprop.put("qan", Boolean.FALSE);
        prop.put("item", editprop);
        this.getView().updateControlMetadata("indctrtype", prop);

        // 处理指标关联
        if (null != formShowParameter.getCustomParam("refIndicatorId")) {
            Long refIndicatorId = (Long) formShowParameter.getCustomParam("refIndicatorId");
            Long genAreaId = 3L;
            AreaIndicatorUtils.initAreaFiledValue(this.getModel(), this.getView(), refIndicatorId, genAreaId);
        }

        // 隐藏评分应用字段
        this.getView().setVisible(false, "scoreconfap");
    }

    private void setTitleText(OperationStatus status, DynamicObject conf) {
        String text = "";
        // ADDNEW, EDIT and VIEW each prefix the area's custom name; any other status leaves the
        // title empty.
        switch (status) {
            case ADDNEW:
                text = ResManager.loadKDString("添加{0}指标", "AddSubAreaIndicatorEdit_1", "opmc-epa-formplugin",conf.getString("areacustname"));
                break;
            case EDIT:
                text = ResManager.loadKDString("编辑{0}指标", "AddSubAreaIndicatorEdit_2", "opmc-epa-formplugin",conf.getString("areacustname"));
                break;
            case VIEW:
                text = ResManager.loadKDString("查看{0}指标", "AddSubAreaIndicatorEdit_3", "opmc-epa-formplugin",conf.getString("areacustname"));
                break;
            default:
                break;
        }
        Label titleLabel = this.getControl("titlelabel");
        titleLabel.setText(text);
    }

    /**
     * 检查新增修改权限
     *
     * @return 是否具有新增修改权限
     */
    protected boolean checkActivityPermission() {
        // Delegates to the group permission check for the current view. A false result makes
        // beforeDoOperation cancel the save.
        return ProcessExecutePermissionUtils.checkIndGroupPermission(getView());
    }

    /**
     * 保存时，是否处理了区间评分 ，仅在评分类型为选项方案时，才需要选择区间评分
     *
     * @return 处理标志
     */
    private boolean passIntervalScoreWhenSave() {
        //获取自定义参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        // Without confid, the check passes.
        if (confId != null) {
            AssessActivityApplicationService service = new AssessActivityApplicationService();
            DynamicObject conf = service.queryPlusMinusConfigByPk(confId);
            String confEvalMode = conf.getString("evalmode");
            //当区域评分方式为选项时，校验区间评分是否为空
            DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
            // Returns false only when the configuration's evalmode equals the OPTION value and
            // intervalscore is empty. The field view is refreshed before returning.
            if (EvalModeEnum.OPTION.getValue().equals(confEvalMode)) {
                Object interValScore = dataEntity.get("intervalscore");
                if (interValScore == null) {
                    this.getView().updateView("intervalscore");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 处理新增、修改保存请求。
     *
     * @param args the args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        // 判断是新增还是编辑
        long id = this.getModel().getDataEntity().getLong("id");
        if (id == 0) {
            this.getPageCache().put("addflag", "true");
        } else {
            this.getPageCache().put("addflag", "false");
        }
        // 获取操作key
        String operateKey = op.getOperateKey();
        IndicatorGroupApplicationService indicatorService = new IndicatorGroupApplicationService();
        // Checks run in this order and the first failure cancels the save: permission, group
        // already in use, interval score, empty name, duplicate name in the parent, duplicate name
        // across the group's objects, number fields.
        if (HRStringUtils.equals("save", operateKey)) {
            if (!this.checkActivityPermission()) {
                args.setCancel(true);
                return;
            }
            Object indicatorGroup = this.getView().getFormShowParameter().getCustomParam("indicatorgroup");
            // The raw indicatorgroup parameter is passed on. When the service reports the group is
            // already being processed or distributed, editing is refused.
            if (indicatorService.isProcessOrDistrActevalObj(indicatorGroup)) {
                this.getView().showErrorNotification(ResManager.loadKDString("存在制定对象引用了该“分组”并已启动或完成了指标制定，不支持编辑指标。", "AddSubAreaIndicatorEdit_5", "opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }
            IFormView objGenInstView = this.getView().getParentView();
            // The parent's full data entity; its entryentity is the list of existing indicators
            // used in the duplicate-name loop below.
            DynamicObject pDataEntity = objGenInstView.getModel().getDataEntity(true);
            DynamicObject dataEntity = this.getView().getModel().getDataEntity();
            if (!passIntervalScoreWhenSave()) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写必填项。", "AddSubAreaIndicatorEdit_6", "opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }
            Long cId = dataEntity.getLong("id");
            String nameOri = dataEntity.getString("indctrname");
            String name = "";
            // The name is trimmed and written back only if trimming changed it; for example, "
            // Sales " is saved as "Sales". A null name ends up empty and is rejected just below.
            if (!HRStringUtils.isEmpty(nameOri)) {
                name = nameOri.trim();
            }
            // 保存去除首尾空格
            if (!name.equals(nameOri)) {
                this.getModel().setValue("indctrname", name);
            }
            if (HRStringUtils.isEmpty(name)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写“名称”。", "AddSubAreaIndicatorEdit_7", "opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }
            // Empty score limits default to 0, so isInterValValid and later reads find a number.
            if (HRObjectUtils.isEmpty(dataEntity.get("addscoremax"))) {
                this.getModel().setValue("addscoremax", Integer.valueOf(0));
            }
            if (HRObjectUtils.isEmpty(dataEntity.get("subscoremin"))) {
                this.getModel().setValue("subscoremin", Integer.valueOf(0));
            }
            DynamicObjectCollection entryentity = pDataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : entryentity) {
                // A new row (cId 0) clashes with any row of the same name. An edited row clashes
                // only with rows of another primary key, so keeping its own name passes. Matching
                // is exact and case-sensitive, and only the new name is trimmed.
                if (cId.equals(0L)) {// 添加
                    if (name.equals(dynamicObject.getString("indctrname"))) {
                        this.getView().showErrorNotification(ResManager.loadKDString("与区域中已有指标“{0}”重名，不支持“添加”或“编辑”。", "AddSubAreaIndicatorEdit_11", "opmc-epa-formplugin", name));
                        args.setCancel(true);
                        return;
                    }
                } else if (!cId.equals((Long) dynamicObject.getPkValue()) && name.equals(dynamicObject.getString("indctrname"))) {// 编辑
                    this.getView().showErrorNotification(ResManager.loadKDString("与区域中已有指标“{0}”重名，不支持“添加”或“编辑”。", "AddSubAreaIndicatorEdit_11", "opmc-epa-formplugin", name));
                    args.setCancel(true);
                    return;
                }
            }

            long pId = pDataEntity.getLong("id");
            // Second duplicate check, keyed by the plus/minus area and the parent id, against
            // indicators already held by the group's objects.
            if (indicatorService.checkNameIndicatorAreaEntry(AssessRuleConstants.PLUS_MINUS_AREA_PK, pId, name)) {
                this.getView().showErrorNotification(ResManager.loadKDString("该“指标”在当前分组的制定对象的指标中已存在，不支持添加/编辑。", "AddSubAreaIndicatorEdit_9", "opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }
            // Runs last. On failure the save is cancelled, and no message is shown from this
            // class.
            if (!NumberValidateUtils.opValidate(this.getView(), validateNumberFiled)) {
                args.setCancel(true);
            }
        }
    }

    /**
     * 保存成功，回写区域的对应属性
     *
     * @param args the args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // A null operation result counts as failure, so nothing is written back.
        boolean isSuccess = !ObjectUtils.isEmpty(args.getOperationResult()) && args.getOperationResult().isSuccess();
        String addflag = this.getPageCache().get("addflag");
        IndicatorGroupApplicationService indicatorService = new IndicatorGroupApplicationService();
        if (isSuccess && "save".equals(operateKey)) {
            // addflag from beforeDoOperation decides between adding an entry under the parent id
            // and updating the existing one. A missing flag fails the equals test and leads to an
            // update.
            if ("true".equals(addflag)) {
                long pId = this.getView().getParentView().getModel().getDataEntity().getLong("id");
                indicatorService.addObjIndicatorAreaEntry(AssessRuleConstants.PLUS_MINUS_AREA_PK, pId, this.getModel().getDataEntity());
            } else {
                indicatorService.updateObjIndicatorAreaEntry(AssessRuleConstants.PLUS_MINUS_AREA_PK, this.getModel().getDataEntity());
            }
            //调用回写
            this.getView().returnDataToParent(this.getModel().getDataEntity().getPkValue());
        }
    }

    private void initTips() {
        // Tooltips for these three fields come from the service for the epa_addsubareaind form.
        setTips("subscoremin");
        setTips("addscoremax");
        setTips("iseditable");
    }

    private void setTips(String key) {
        DynamicObject dy = this.getModel().getDataEntity();
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        String tipContent = service.getTips("epa_addsubareaind", key, dy);
        // Blank tip content leaves the control's metadata untouched.
        if (StringUtils.isNotBlank(tipContent)) {
            Map<String, Object> props = new HashMap<>(16);
            Tips tips = new Tips();
            tips.setType("text");
            tips.setContent(new LocaleString(tipContent));
            props.put("tips", tips);
            this.getView().updateControlMetadata(key, props);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        // Dispatches on the property name; any other lookup gets no extra filter.
        switch (fieldKey) {
            //前置过滤区间评分对象
            case "intervalscore":
                this.setBeforeF7FilterOfIntervalScore(evt);
                break;
            //指标类型过滤
            case "indctrtype":
                new IndicatorTypeDomainService().beforeIndicatorTypeSelected(evt, getView());
                break;
            default:
                break;
        }
    }

    /**
     * 为区间评分添加过滤条件
     *
     * @param evt 事件参数
     */
    private void setBeforeF7FilterOfIntervalScore(BeforeF7SelectEvent evt) {
        // indicatorgroup must be a Long for this cast.
        Long indicatorGroup = (Long) this.getView().getFormShowParameter().getCustomParam("indicatorgroup");
        List<Long> indicatorIdList = new ArrayList<>(10);
        indicatorIdList.add(indicatorGroup);
        QFilter filter = new QFilter("id", "in", indicatorIdList);
        // Follows the chain indicator group, activity's assessment form, then its score system. If
        // any link is missing, scoreSystemId stays 0 and is passed on as is.
        DynamicObject[] indGroupDys = new IndicatorGroupEntityService()
            .query("activity.assessform.id", new QFilter[]{filter});
        long scoreSystemId = 0L;
        if (indGroupDys != null && indGroupDys.length > 0) {
            DynamicObject indGroupDy = indGroupDys[0];
            if (indGroupDy != null) {
                long assessFormId = indGroupDy.getLong("activity.assessform.id");
                HRBaseServiceHelper assessformHelper = new HRBaseServiceHelper("epa_assessform");
                String selectProps = "id,scoresystem.id";
                QFilter formFilter = new QFilter("id", "=", assessFormId);
                DynamicObject assessFormDy = assessformHelper.queryOne(selectProps, new QFilter[]{formFilter});
                if (assessFormDy != null) {
                    scoreSystemId = assessFormDy.getLong("scoresystem.id");
                }
            }
        }
        IndicatorGroupApplicationService indicatorGroupApplicationService = new IndicatorGroupApplicationService();
        // A null id list becomes an empty list before it goes into the "in" filter.
        List<Long> scoreintervalIdList = indicatorGroupApplicationService.getScoreIntervalIdList(scoreSystemId) == null ?
            new ArrayList<>(10) : indicatorGroupApplicationService.getScoreIntervalIdList(scoreSystemId);
        QFilter intervalFilter = new QFilter("id", "in", scoreintervalIdList);
        List<QFilter> customQFilters = evt.getCustomQFilters() == null ? new ArrayList<>(10) : evt.getCustomQFilters();
        // Appends the interval filter to the list taken from the event.
        customQFilters.add(intervalFilter);
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        Control source = (Control) afterF7SelectEvent.getSource();
        String key = source.getKey();
        // Only the intervalscore lookup is checked, and nothing happens when no row was selected.
        if ("intervalscore".equals(key)) {
            if (afterF7SelectEvent.getListSelectedRow() == null) {
                return;
            }
            // The cast requires the interval's primary key to be a Long.
            Long interValScoreId = (Long) afterF7SelectEvent.getListSelectedRow().getPrimaryKeyValue();
            if (!isInterValValid(interValScoreId)) {
                // An out-of-range choice is cleared before the error is shown, so the field never
                // keeps an invalid option.
                this.getModel().setValue("intervalscore", null);
                this.getView().showErrorNotification(ResManager.loadKDString("评分选项方案不符合指标评分范围，请重新选择。", "AddSubAreaIndicatorEdit_12", "opmc-epa-formplugin"));
                return;
            }
        }
    }

    /**
     * 区间评分是否在加、减分范围内
     *
     * @param interValScoreId 区间评分
     * @return 是否有效
     */
    public boolean isInterValValid(Long interValScoreId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_scoreinterval");
        // An unknown interval id yields null and is treated as invalid.
        DynamicObject interValScore = helper.queryOne("maxvalue,minvalue", interValScoreId);
        if (interValScore == null) {
            return false;
        }
        //区间判断
        BigDecimal maxValue = interValScore.getBigDecimal("maxvalue");
        BigDecimal minValue = interValScore.getBigDecimal("minvalue");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        BigDecimal addScoreMax = dataEntity.getBigDecimal("addscoremax");
        BigDecimal subScoreMin = dataEntity.getBigDecimal("subscoremin");
        // An option fits when its max does not exceed addscoremax and its min is not below
        // subscoremin; a missing value on either side skips that side. For example, with limits 10
        // and -5, an option from -3 to 8 passes, 0 to 12 fails on the max, and -8 to 5 fails on
        // the min.
        if (maxValue != null && addScoreMax != null && maxValue.compareTo(addScoreMax) > 0) {
            return false;
        }
        if (minValue != null && subScoreMin != null && minValue.compareTo(subScoreMin) < 0) {
            return false;
        }
        return true;
    }

	/**
	 * 获取指标分组对象
	 *
	 * @param indicatorGroupId 指标分组ID
	 * @return 指标分组对象
	 */
	private DynamicObject getIndicatorGroupDetails(Long indicatorGroupId) {
		// Loads the full epa_indicatorgroup record for the given id.
		HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("epa_indicatorgroup");
		return hrBaseServiceHelper.queryOne(indicatorGroupId);
	}

	/**
	 * 根据对象ID，获取对象的长编码和编码
	 *
	 * @param id         对象ID
	 * @param entityType 对象表单标识
	 * @param longNumberField 长编码字段
	 * @param numberField     编码字段
	 * @return 长编码和编码
	 */
	private String[] getObjectDetails(Long id, String entityType, String longNumberField, String numberField) {
		HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityType);
		DynamicObject dyn = hrBaseServiceHelper.queryOne(id);
		// Returns the long number first and the number second, both from the same record.
		return new String[]{dyn.getString(longNumberField), dyn.getString(numberField)};
	}

	/**
	 * 应用过滤条件，并设置到F7选择事件中
	 *
	 * @param e               事件
	 * @param number          基础数据编码
	 * @param longNumbers     长编码集合
	 */
	private void applyFilter(BeforeF7SelectEvent e, String number, List<String> longNumbers) {
		// Matches the given number directly. Each other long number in the list is OR-ed on, but
		// only where iscontainlower is 1, and the number itself is skipped case-insensitively. For
		// example, number B with [A, B] matches B, or A together with iscontainlower 1.
		QFilter qFilter = new QFilter("orgentryentity.orgbasedata.structnumber", "=", number);
		longNumbers.forEach(data -> {
			if (!HRStringUtils.equalsIgnoreCase(data, number)) {
				QFilter qFilter11 = new QFilter("orgentryentity.orgbasedata.structnumber", "=", data);
				qFilter11.and(new QFilter("orgentryentity.iscontainlower", "=", "1"));
				qFilter.or(qFilter11);
			}
		});
		// The cast requires the lookup to be shown as a list. The same filter goes into both the
		// list and the tree filter parameters, so the list and its tree match the same rows.
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		showParameter.getListFilterParameter().getQFilters().add(qFilter);
		showParameter.getTreeFilterParameter().getQFilters().add(qFilter);
	}
}
