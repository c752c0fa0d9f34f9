/*
 * Backs the editor for one indicator in an attach area while indicators are being assigned. Before
 * a save it enforces the must-input rule for the indicator type and copies the evaluated object
 * and task ids into the operation options as strings. For a record not yet stored it also stamps
 * the task and the flow node's sequence number. After a save it returns the primary key to the
 * opening view. On binding it loads the attach config by the "confid" parameter to set the title,
 * link the record to that config and fill defaults, and it routes the indicator type's F7 lookup
 * through the indicator type domain service.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.indicatortype.service.IndicatorTypeDomainService;
import kd.opmc.epa.formplugin.web.activity.AttachAreaIndicatorEdit;
import kd.opmc.epa.formplugin.web.common.AreaIndicatorUtils;
import kd.opmc.pbs.common.utils.ILocaleStringConverterUtils;

/**
 *  附加区域指标编辑（指定指标）
 */
public final class AssignIndicatorAttachAreaIndicatorEdit extends AttachAreaIndicatorEdit {

    /**
     * 是否必填字段
     */
    private static final String MUST_INPUT = "mustinput";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        if (HRStringUtils.equals("save", operateKey)) {
            // 指标分类 必填
            FormShowParameter fsp = getView().getFormShowParameter();
            // The permission list only decides whether the config must be loaded; when the list is
            // empty or confid is absent, the must-input check runs with a null config.
            List<?> rawFieldEntryEvaDtos = (List<?>) fsp.getCustomParam("fieldEntryEvaDtoList");
            DynamicObject confForMustCheck = null;
            if (!ObjectUtils.isEmpty(rawFieldEntryEvaDtos)) {
                Long confIdForMustCheck = (Long) fsp.getCustomParam("confid");
                if (confIdForMustCheck != null) {
                    confForMustCheck = new AssessActivityApplicationService().queryAttachConfigByPk(confIdForMustCheck);
                }
            }
            // Whether the indicator type is mandatory is decided from the config, the permission
            // list and the flag cached under "mustinput" in this page's cache.
            boolean indctrtypeMustInput = AreaIndicatorUtils.isFieldMustInputByPerm(confForMustCheck, rawFieldEntryEvaDtos, getPageCache().get(MUST_INPUT), "indctrtype");
            if (indctrtypeMustInput) {
                Object indctrtype = getModel().getValue("indctrtype");
                if (indctrtype == null) {
                    getView().showErrorNotification(ResManager.loadKDString("请填写“指标分类”。", "AssignIndicatorAttachAreaIndicatorEdit_5", "opmc-epa-formplugin", new Object[] {}));
                    // Cancelling and returning here means a rejected save skips the option values
                    // and the new-record stamps below.
                    args.setCancel(true);
                    return;
                }
            }
            // Runs before the new-record stamps, so the option carries the ids for every save that
            // passes the check.
            transferSaveContext(op.getOption());
            
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            DynamicObject dataEntity = this.getView().getModel().getDataEntity();
            Long cId = dataEntity.getLong("id");
            // An id of 0 marks a record that has not been stored yet; task and node sequence are
            // written only on the first save, so later edits keep them.
            if (cId.equals(0L)) {
                getModel().setValue("flowrutask", formShowParameter.getCustomParam("taskId"));
                Long nodeId = 0L;
                Integer index = 0;
                // The node id arrives as a string; when it is absent, nodeId and index stay 0 and
                // no sequence is written.
                String currentNodeIdStr = (String) formShowParameter.getCustomParam("currentNodeId");
                if(!HRStringUtils.isEmpty(currentNodeIdStr)) {
                    nodeId= Long.parseLong(currentNodeIdStr);
                    ActEvalObjManageDomainService ACTEVALOBJMANAGE_DOMAIN_SERVICE=  new ActEvalObjManageDomainService();
                    // The domain service maps the node id to its sequence number, which may come
                    // back null.
                    index=ACTEVALOBJMANAGE_DOMAIN_SERVICE.getIndexByNodeId(nodeId);
                }
                // 取不到节点序号或序号为0时不赋值
                if (index != null && index != 0){
                    getModel().setValue("addnodeindex",index);
                }
            }
        }
    }

    /**
     * 将保存时的上下文设置为操作选项参数（字符串类型）
     * @param option 操作选项
     */
    private void transferSaveContext(OperateOption option) {
        FormShowParameter fsp = getView().getFormShowParameter();
        // Both ids are read as Long custom parameters and passed on as plain decimal strings; for
        // example, obj_id 1001 becomes "1001", while a null or 0 id leaves the variable unset
        // instead of writing "0".
        Long objId = (Long) fsp.getCustomParam("obj_id");
        // 评估对象为0视为未知, 不传递
        if (objId != null && objId != 0L) {
            option.setVariableValue("attachAreaInd_saveObjId", String.valueOf(objId));
        }
        Long taskId = (Long) fsp.getCustomParam("taskId");
        // 任务ID为0视为未知, 不传递
        if (taskId != null && taskId != 0L) {
            option.setVariableValue("attachAreaInd_saveTaskId", String.valueOf(taskId));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if(HRStringUtils.equals(args.getOperateKey(),"save")){
            // After a save, the record's primary key is passed back to the view that opened this
            // form as its return data.
            getView().returnDataToParent(getModel().getDataEntity().getPkValue());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        AssessActivityApplicationService service =new AssessActivityApplicationService();
        // The config is queried by the Long "confid" parameter and supplies the title, the stored
        // entity name and the custom area name.
        DynamicObject conf = service.queryAttachConfigByPk(confId);
        setIndicatorTitle(conf);
        // Storing the config's entity type name together with its id lets the record point to the
        // exact config it belongs to.
        getModel().setValue("areaconfentity", conf.getDataEntityType().getName());
        getModel().setValue("areaconfid", confId);
        // The creation time is filled only when blank, so reopening a stored record keeps its
        // original time.
        if(getModel().getValue("datacreatetime")==null){
            getModel().setValue("datacreatetime",new Date());
        }
        Object objId = formShowParameter.getCustomParam("obj_id");
        getModel().setValue("actevalobj", objId);
        // The config's multilingual area name is converted to a locale string before being stored.
        getModel().setValue("areaconfcustname", ILocaleStringConverterUtils.getLocaleString((OrmLocaleValue)conf.get("areacustname")));
        // Clearing the changed flag keeps the values filled in above from counting as user edits
        // of the form.
        getModel().setDataChanged(false);
        //根据不同的功能设置不同的控制
        String from = (String) this.getView().getFormShowParameter().getCustomParam("from");
        // When the form is opened from target formulation, the key action name is locked.
        if("epa_tobetargetformulate".equals(from)){
            //目标制定
            this.getView().setEnable(false,"keyactname");
        }
        //指标分类控件的 qan 属性置为 false
        Map<String, Object> prop = new HashMap<>(16);
        prop.put("qan", Boolean.FALSE);

        Map<String, Object> editprop = new HashMap<>(16);
        editprop.put("qan", Boolean.FALSE);
        // The same flag is nested under "item", so the metadata update carries it both at control
        // level and for the item entry.
        prop.put("item", editprop);

        this.getView().updateControlMetadata("indctrtype", prop);
    }

    /**
     * 设置表单标题
     * @param conf 配置模板
     */
    private void setIndicatorTitle(DynamicObject conf) {
        // The custom area name fills the placeholder in every title variant.
        String cusName = conf.getString("areacustname");	//自定义名称
        OperationStatus status = getView().getFormShowParameter().getStatus();
        String title = ResManager.loadKDString("编辑{0}指标", "AssignIndicatorAttachAreaIndicatorEdit_2", "opmc-epa-formplugin", new Object[] {cusName });		//默认编辑
        // The default edit title is kept for every status other than ADDNEW and VIEW.
        if(HRObjectUtils.equals(status, OperationStatus.ADDNEW)) {
            // 新增
            title = ResManager.loadKDString("添加{0}指标", "AssignIndicatorAttachAreaIndicatorEdit_3", "opmc-epa-formplugin", new Object[] {cusName });
        } else if(HRObjectUtils.equals(status, OperationStatus.VIEW)) {
            // 查看
            title = ResManager.loadKDString("查看{0}指标", "AssignIndicatorAttachAreaIndicatorEdit_4", "opmc-epa-formplugin", new Object[] {cusName });
        }
        this.getView().setFormTitle(new LocaleString(title));
    }

    @Override
    public void registerListener(EventObject e) {

        BasedataEdit indctrtype = this.getView().getControl("indctrtype");
        // Registering this plugin as the F7 listener is what makes beforeF7Select run for the
        // indicator type lookup.
        indctrtype.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        // 指标类型限制
        switch (fieldKey){
            case "indctrtype":
                // Only the indicator type lookup is adjusted, and the domain service does it from
                // the event and this view.
                new IndicatorTypeDomainService().beforeIndicatorTypeSelected(evt,this.getView());
                break;
            default:
                break;
        }
    }

    /**
     * 获取组织数据
     * @param id id
     * @param entityType 实体标识
     * @param longNumberField 长编码
     * @param numberField 编码
     * @return 单条数据的长编码和编码
     */
    private String[] getObjectDetails(Long id, String entityType, String longNumberField, String numberField) {
        HRBaseServiceHelper hrBaseServiceHelper=new HRBaseServiceHelper(entityType);
        DynamicObject dyn=hrBaseServiceHelper.queryOne(id);
        return new String[] {dyn.getString(longNumberField), dyn.getString(numberField)};
    }

    /**
     * 增加过滤条件
     * @param e 事件
     * @param number 本级数据长编码
     * @param longNumbers 上级长编码
     */
    private void applyFilter(BeforeF7SelectEvent e, String number, List<String> longNumbers) {
        // 限制同级下拉,限制时是否包含下级设置为是时可以上级和下级
        QFilter qFilter = new QFilter("orgentryentity.orgbasedata.structnumber", "=", number);
        // 限制上级
        longNumbers.forEach(data -> {
            if (!HRStringUtils.equalsIgnoreCase(data, number)) {
                QFilter qFilter1 = new QFilter("orgentryentity.orgbasedata.structnumber", "=", data);
                qFilter1.and(new QFilter("orgentryentity.iscontainlower", "=", "1"));
                qFilter.or(qFilter1);
            }
        });
        // 添加过滤条件
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
        showParameter.getTreeFilterParameter().getQFilters().add(qFilter);
    }
}
