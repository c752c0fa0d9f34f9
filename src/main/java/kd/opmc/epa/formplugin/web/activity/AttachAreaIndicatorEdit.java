/*
 * Backs the edit form for a single indicator row of an attach area: it draws the form's fields
 * from an area configuration, fills in defaults, checks the row on save and then records it on the
 * parent view's object. The opener passes custom params: "confid" is read by both
 * loadCustomControlMetas and afterBindData, and the others are read when needed. afterBindData
 * leaves the required-field keys in the page cache under "mustinput". beforeDoOperation must run
 * before afterDoOperation: it stores an "addflag" in the page cache, and afterDoOperation reads
 * that flag to choose between adding and updating the entry on the parent object.
 */
package kd.opmc.epa.formplugin.web.activity;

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
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.domain.indicatortype.service.IndicatorTypeDomainService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.AssessTableConfConstants;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.epa.formplugin.web.common.AreaIndicatorUtils;
import kd.opmc.epa.formplugin.web.utils.permission.ProcessExecutePermissionUtils;
import kd.opmc.pbs.common.utils.ILocaleStringConverterUtils;

/**
 * Registers itself as the F7 listener of indctrtype, so that lookup's selection is routed through
 * beforeF7Select.
 */
public class AttachAreaIndicatorEdit extends HRDataBaseEdit implements BeforeF7SelectListener {
    private static final Log LOG = LogFactory.getLog(AttachAreaIndicatorEdit.class);
    /**
     * Page cache key under which afterBindData stores the comma-joined keys of required fields.
     */
    private static final String MUST_INPUT = "mustinput";
    private static final String[] TEXTS =
            new String[] {"keyacttype", "keyactnumber", "milestone", "perfindctr"};
    private static final String[] MULLINE_TEXTS =
            new String[] {"keyactname", "yardstick", "remarks", "customfield"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The cast assumes the form has a basedata control named indctrtype; attaching here means
        // the listener is in place before any lookup can be opened.
        BasedataEdit indctrtype = this.getView().getControl("indctrtype");// 指标类型
        indctrtype.addBeforeF7SelectListener(this);
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        // The opener must set "confid" as a Long, or this cast fails.
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        // 获取区域配置信息
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        DynamicObject conf = service.queryAttachConfigByPk(confId);

        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos =
                (List<ContentFieldEntryEvaDto>) formShowParameter.getCustomParam("fieldEntryEvaDtoList");
        // With no field DTO list (null or empty), fields come from the configuration minus the
        // ATTACH_IGNORE_FIELD keys; otherwise they are drawn from the DTOs with an empty ignore
        // list and ATTACH_AREA_PK.
        if (ObjectUtils.isEmpty(fieldEntryEvaDtos)) {
            DrawAreaUtils.drawIndicatorField(args, conf, AssessTableConfConstants.ATTACH_IGNORE_FIELD);
        } else {
            DrawAreaUtils.drawIndicatorField(args, conf, new String[] {},AssessRuleConstants.ATTACH_AREA_PK, fieldEntryEvaDtos);
        }
    }

    /**
     * Linear scan of the ignore array; a null or empty fieldKey never matches, e.g. ignores
     * {"a","b"} with "b" gives true, and with "" gives false.
     */
    private boolean isInIgnore(String[] ignores, String fieldKey) {
        for (String ignore : ignores) {
            if (!HRStringUtils.isEmpty(fieldKey) && HRStringUtils.equals(ignore, fieldKey)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        // 获取区域配置信息
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        // The configuration is queried again because this event runs separately from
        // loadCustomControlMetas; the lines below expect it to be found.
        DynamicObject conf = service.queryAttachConfigByPk(confId);
        // 界面标题
        setTitleText(formShowParameter.getStatus(), conf);
        // 设置业务实体
        this.getModel().setValue("areaconfentity", conf.getDataEntityType().getName());
        // 设置区域配置标识
        this.getModel().setValue("areaconfid", confId);
        // 设置数据创建时间
        if (getModel().getValue("datacreatetime") == null) {
            getModel().setValue("datacreatetime", new Date());
        }
        // 区域配置名称
        this.getModel().setValue("areaconfcustname",
            ILocaleStringConverterUtils.getLocaleString((OrmLocaleValue) conf.get("areacustname")));
        // 重置数据变更状态
        this.getModel().setDataChanged(false);
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        // A set, so a key listed by several entries is kept once.
        Set<String> mustInputs = new HashSet<>(16);
        for (DynamicObject fieldInfo : entryEntity) {
            DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
            LOG.info("AttachAreaIndicatorEdit.afterBindData areaField :{}", areaField);
            // Every configuration entry is expected to carry an areafield object; only required
            // fields outside ATTACH_IGNORE_FIELD are collected.
            boolean musdinput = areaField.getBoolean("ismustinput");
            if (musdinput) {
                String fieldKey = fieldInfo.getString("areafield.number");
                LOG.info("AttachAreaIndicatorEdit.afterBindData fieldKey :{},ignore: {}", fieldKey,
                    AssessTableConfConstants.ATTACH_IGNORE_FIELD);
                if (!(isInIgnore(AssessTableConfConstants.ATTACH_IGNORE_FIELD, fieldKey))) {
                    mustInputs.add(fieldKey);
                }
            }
        }

        StringBuffer mustInputsb = new StringBuffer();
        for (String must : mustInputs) {
            mustInputsb.append(must);
            mustInputsb.append(",");
        }
        // 去掉末尾逗号
        String mustInputstr = mustInputsb.length() > 0 ? mustInputsb.substring(0, mustInputsb.length() - 1) : "";
        getPageCache().put(MUST_INPUT, mustInputstr);
        LOG.info("AttachAreaIndicatorEdit.afterBindData mustInputs : {}", mustInputs);

        // 更新指标类型控件元数据
        Map<String, Object> prop = new HashMap<>(16);
        // Sets "qan" to false both on the indctrtype control and inside its "item" map.
        prop.put("qan", Boolean.FALSE);
        Map<String, Object> editprop = new HashMap<>(16);
        editprop.put("qan", Boolean.FALSE);
        prop.put("item", editprop);
        getView().updateControlMetadata("indctrtype", prop);

        // 设置引用指标
        if (null != formShowParameter.getCustomParam("refIndicatorId")) {
            Long refIndicatorId = (Long) formShowParameter.getCustomParam("refIndicatorId");
            AreaIndicatorUtils.initAreaFiledValue(getModel(), getView(), refIndicatorId, AssessRuleConstants.ATTACH_AREA_PK);
        }
    }

    /**
     * 设置标题
     *
     * @param status 操作状态
     * @param conf 区域配置
     */
    private void setTitleText(OperationStatus status, DynamicObject conf) {
        // Any status other than ADDNEW, EDIT or VIEW leaves the title label empty.
        String text = "";
        switch (status) {
            case ADDNEW:
                text = ResManager.loadKDString("添加{0}指标", "AttachAreaIndicatorEdit_0", "opmc-epa-formplugin",
                    new Object[] {conf.getString("areacustname")});
                break;
            case EDIT:
                text = ResManager.loadKDString("编辑{0}指标", "AttachAreaIndicatorEdit_1", "opmc-epa-formplugin",
                    new Object[] {conf.getString("areacustname")});
                break;
            case VIEW:
                text = ResManager.loadKDString("查看{0}指标", "AttachAreaIndicatorEdit_2", "opmc-epa-formplugin",
                    new Object[] {conf.getString("areacustname")});
                break;
            default:
                break;
        }
        Label titleLabel = this.getControl("titlelabel");
        titleLabel.setText(text);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        OperationStatus status = parameter.getStatus();
        // Only new rows get instanceid and a sequence; an edited row keeps its stored values.
        if (status != OperationStatus.ADDNEW) {
            return;
        }
        Long instanceId = (Long) parameter.getCustomParam("instanceid");
        getModel().setValue("instanceid", instanceId);
        // 设置序号
        Integer indReqSize =
                null == parameter.getCustomParam("indReqSize") ? 0 : (Integer) parameter.getCustomParam("indReqSize");
        getModel().setValue("entryseq", indReqSize + 1);
    }

    /**
     * 判断是否有权限
     *
     * @return 是否有权限
     */
    protected boolean checkActivityPermission() {
        // The right granted by the opener is enough; without it the indicator-group permission
        // check decides.
        boolean hasRight = getView().getFormShowParameter().isHasRight();
        if (hasRight) {
            return hasRight;
        }
        return ProcessExecutePermissionUtils.checkIndGroupPermission(getView());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // An id of 0 marks an unsaved row; the flag lets afterDoOperation tell an add from an
        // update.
        long id = getModel().getDataEntity().getLong("id");
        if (id == 0) {
            getPageCache().put("addflag", "true");
        } else {
            getPageCache().put("addflag", "false");
        }
        ActEvalObjManageDomainService ACTEVALOBJMANAGE_DOMAIN_SERVICE = new ActEvalObjManageDomainService();
        ActivityEvaluationObjectApplicationService APP_SERVICE = new ActivityEvaluationObjectApplicationService();

        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // All checks below apply only to the save operation; other operations pass through
        // unchecked.
        if (HRStringUtils.equals("save", operateKey)) {
            if (!checkActivityPermission()) {
                args.setCancel(true);
                return;
            }
            Object indicatorGroup = getView().getFormShowParameter().getCustomParam("indicatorgroup");
            IndicatorGroupApplicationService indicatorService = new IndicatorGroupApplicationService();
            // Save is refused when the service reports that the "indicatorgroup" passed by the
            // opener is referenced by evaluation objects in process or distributed.
            if (indicatorService.isProcessOrDistrActevalObj(indicatorGroup)) {
                getView().showErrorNotification(ResManager.loadKDString(
                    "存在制定对象引用了该“分组”并已启动或完成了指标制定，不支持编辑指标。", "AttachAreaIndicatorEdit_4",
                    "opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }

            // 校验关键举措名称重复性
            IFormView objGenInstView = getView().getParentView();
            // The parent view must exist, and its data entity supplies both the entry collection
            // and the parent id used below.
            DynamicObject pDataEntity = objGenInstView.getModel().getDataEntity(true);

            DynamicObject dataEntity = getView().getModel().getDataEntity();
            Long cId = dataEntity.getLong("id");
            String nameOri = dataEntity.getString("keyactname");
            String name = "";
            // A null name becomes "", and a padded name is trimmed, e.g. "  Plan " becomes "Plan";
            // the write-back below makes the saved value match what is checked.
            if (!HRStringUtils.isEmpty(nameOri)) {
                name = nameOri.trim();
            }
            // 回写去除首尾空格后的名称
            if (!name.equals(nameOri)) {
                getModel().setValue("keyactname", name);
            }
            if (HRStringUtils.isEmpty(name)) {
                getView().showErrorNotification(
                    ResManager.loadKDString("请填写“关键举措名称”。", "AttachAreaIndicatorEdit_6", "opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }
            DynamicObject targetObj = pDataEntity;
            // In the epa_attachareaind_assign form, entries are loaded through the application
            // service by the parent id instead of being taken from the parent model.
            if ("epa_attachareaind_assign".equals(getView().getFormShowParameter().getFormId())) {
                targetObj = APP_SERVICE.getObjAttachareaIns(pDataEntity.getLong("id"));
            }
            DynamicObjectCollection entryentity = targetObj.getDynamicObjectCollection("entryentity");
            // 根据当前节点筛选需要校验的分录

            FormShowParameter formShowParameter = getView().getFormShowParameter();
            String currentNodeStr = (String) formShowParameter.getCustomParam("currentNodeId");
            Long nodeId = 0L;
            Integer index = 0;
            // Without currentNodeId the index stays 0 and every entry is checked; a non-numeric
            // value makes parseLong throw.
            if (!HRStringUtils.isEmpty(currentNodeStr)) {
                nodeId = Long.parseLong(currentNodeStr);
                index = ACTEVALOBJMANAGE_DOMAIN_SERVICE.getIndexByNodeId(nodeId);
            }

            DynamicObjectCollection entryentityNew = new DynamicObjectCollection();
            // Index 0 reuses the original collection; otherwise only entries with addnodeindex ≤
            // index count, e.g. index 2 keeps entries added at 1 and 2 and skips 3.
            if (index == 0) {
                entryentityNew = entryentity;
            } else {
                for (DynamicObject dynamicObject : entryentity) {
                    if (dynamicObject.getInt("addnodeindex") <= index) {
                        entryentityNew.add(dynamicObject);
                    }
                }
            }
            // The comparison is exact and case-sensitive; any single match cancels the save and
            // stops the loop.
            for (DynamicObject dynamicObject : entryentityNew) {
                // 新增校验逻辑
                if (cId.equals(0L)) {
                    if (name.equals(dynamicObject.getString("keyactname"))) {
                        getView().showErrorNotification(
                            ResManager.loadKDString("区域已有相同的关键举措名称“{0}”，不支持添加/编辑。",
                                "AttachAreaIndicatorEdit_12", "opmc-epa-formplugin", new Object[] {name}));
                        args.setCancel(true);
                        return;
                    }
                } else {
                    // 编辑校验
                    if (cId.equals((Long) dynamicObject.getPkValue())) {
                        // 跳过自身
                        continue;
                    } else {
                        if (name.equals(dynamicObject.getString("keyactname"))) {
                            getView().showErrorNotification(ResManager.loadKDString(
                                "区域已有相同的关键举措名称“{0}”，不支持添加/编辑。", "AttachAreaIndicatorEdit_12",
                                "opmc-epa-formplugin", new Object[] {name}));
                            args.setCancel(true);
                            return;
                        }
                    }
                }
            }
            // 校验当前分组制定对象的指标中名称是否重复
            long pId = pDataEntity.getLong("id");
            // A second duplicate check, delegated to the service, covers the indicators of the
            // group's objects under the parent id.
            if (indicatorService.checkNameIndicatorAreaEntry(AssessRuleConstants.ATTACH_AREA_PK, pId, name)) {
                getView().showErrorNotification(
                    ResManager.loadKDString("该“关键举措名称”在当前分组的制定对象的指标中已存在，不支持添加/编辑。",
                        "AttachAreaIndicatorEdit_8", "opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }
            // 校验通过不做操作，在afterDoOperation中添加
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 操作标识
        String operateKey = args.getOperateKey();
        // 是否操作成功
        boolean isSuccess =
                !ObjectUtils.isEmpty(args.getOperationResult()) && args.getOperationResult().isSuccess() ? true : false;
        // Written by beforeDoOperation; if it is absent, the save takes the update branch.
        String addflag = getPageCache().get("addflag");

        IndicatorGroupApplicationService indicatorService = new IndicatorGroupApplicationService();
        if (isSuccess && "save".equals(operateKey)) {
            if ("true".equals(addflag)) {
                // A new row is added to the attach area under the parent object's id, while an
                // existing row is updated from its own data entity.
                long pId = getView().getParentView().getModel().getDataEntity().getLong("id");
                indicatorService.addObjIndicatorAreaEntry(AssessRuleConstants.ATTACH_AREA_PK, pId,
                    this.getModel().getDataEntity());
            } else {
                indicatorService.updateObjIndicatorAreaEntry(AssessRuleConstants.ATTACH_AREA_PK,
                    this.getModel().getDataEntity());
            }
            // The saved row's primary key is handed back to the parent view.
            getView().returnDataToParent(getModel().getDataEntity().getPkValue());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        // Only the indctrtype lookup is delegated to the indicator type service; other fields open
        // unfiltered.
        switch (fieldKey) {
            case "indctrtype":
                IndicatorTypeDomainService indicatorTypeService = new IndicatorTypeDomainService();
                indicatorTypeService.beforeIndicatorTypeSelected(evt, getView());
                break;
            default:
                break;
        }
    }

    /**
     * 根据指标分组id获取指标分组明细
     *
     * @param indicatorGroupId 指标分组id
     * @return 指标分组
     */
    private DynamicObject getIndicatorGroupDetails(Long indicatorGroupId) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("epa_indicatorgroup");
        // Loads the indicator group by primary key from epa_indicatorgroup.
        return hrBaseServiceHelper.queryOne(indicatorGroupId);
    }

    /**
     * 根据id获取指定对象信息
     *
     * @param id 任务制定对象id
     * @param entityType 实体
     * @param longNumberField 获取长编码字段名
     * @param numberField 获取编码字段名
     * @return 长编码,编码
     */
    private String[] getObjectDetails(Long id, String entityType, String longNumberField, String numberField) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityType);
        DynamicObject dyn = hrBaseServiceHelper.queryOne(id);
        // Returns the long number first and the number second, both read by the given field names.
        return new String[] {dyn.getString(longNumberField), dyn.getString(numberField)};
    }

    /**
     * 应用过滤
     * 
     * @param e F7选择事件
     * @param number 编码
     * @param longNumbers 长编码列表
     */
    private void applyFilter(BeforeF7SelectEvent e, String number, List<String> longNumbers) {
        // Builds an OR filter: structnumber equals number, or, for each other long number,
        // structnumber equals that value and iscontainlower is "1"; e.g. number "X" with list
        // ["X","Y"] gives X OR (Y AND contains-lower).
        QFilter qFilter = new QFilter("orgentryentity.orgbasedata.structnumber", "=", number);
        longNumbers.forEach(data -> {
            // 当前标识 != number
            if (!HRStringUtils.equalsIgnoreCase(data, number)) {
                QFilter lowerFilter = new QFilter("orgentryentity.orgbasedata.structnumber", "=", data);
                lowerFilter.and(new QFilter("orgentryentity.iscontainlower", "=", "1"));
                qFilter.or(lowerFilter);
            }
        });
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        // The same filter is added to both the list filters and the tree filters, so the list and
        // the left tree show the same organisations.
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
        // 同时过滤左树
        showParameter.getTreeFilterParameter().getQFilters().add(qFilter);
    }
}
