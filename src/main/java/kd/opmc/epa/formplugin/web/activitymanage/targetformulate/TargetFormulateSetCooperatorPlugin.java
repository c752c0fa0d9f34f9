/*
 * Drives a dialog that assigns cooperators to one or more selected target-formulation rows. Opened
 * from a parent form, it takes the row ids from the "ROW_DATA" custom param. When exactly one row
 * is passed, it pre-fills the current handlers. Picking on the "handlers" or "formulator" field is
 * redirected to the employee-based "coophandler" or "coopformulator" pickers. Those employees are
 * resolved to user accounts and checked for validity, and the accounts are written back to the
 * target field. Every change is cached in the page cache as "allHandler", and on a successful
 * confirm that cached id list and the row ids are returned to the parent.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;
import kd.sdk.opmc.pbs.business.workflow.model.FlowCommonResultBo;

/**
 * 目标制定-设置协办人
 */
public final class TargetFormulateSetCooperatorPlugin extends HRDynamicFormBasePlugin
        implements BeforeF7SelectListener, AfterF7SelectListener {

    /**
     * Keys of the employee-based picker fields that stand in for the user-based "handlers" and
     * "formulator" fields.
     */
    private static final String COOP_HANDLER = "coophandler";
    private static final String COOP_FORMULATOR = "coopformulator";

    /**
     * Custom-param key carrying the selected row count, which is copied into the "count" field
     * when binding.
     */
    private static final String SELECTED_ROW = "SELECTED_ROW";

    /**
     * Hooks this plugin as the before- and after-F7 listener of all four pickers, so the redirect
     * in beforeF7Select and the account resolution in afterF7Select both run.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        BasedataEdit handlerEdit = this.getView().getControl("handlers");
        BasedataEdit formulatorEdit = this.getView().getControl("formulator");
        handlerEdit.addAfterF7SelectListener(this);
        formulatorEdit.addAfterF7SelectListener(this);
        handlerEdit.addBeforeF7SelectListener(this);
        formulatorEdit.addBeforeF7SelectListener(this);

        // 协办人、协办制定人
        BasedataEdit coopHandlerEdit = this.getView().getControl("coophandler");
        // The cooperator pickers need both hooks: before-select adds the hired-employee filter,
        // and after-select turns employees into user ids.
        BasedataEdit coopFormulatorEdit = this.getView().getControl("coopformulator");

        coopHandlerEdit.addBeforeF7SelectListener(this);
        coopHandlerEdit.addAfterF7SelectListener(this);
        coopFormulatorEdit.addBeforeF7SelectListener(this);
        coopFormulatorEdit.addAfterF7SelectListener(this);
    }

    /**
     * Sets up the dialog's texts and visibility from the grandparent form and the "operateKey"
     * param, then preloads existing handlers and fills "count".
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object operateKey = formShowParameter.getCustomParam("operateKey");

        // 获取父页面的父页面标识
        String parentFormId = this.getView().getParentView().getFormShowParameter().getParentFormId();
        // A fresh terminology service is created per use; it wraps every localized string so
        // custom terms can replace the default wording.
        CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = new CustomTerminologyDomainService();
        // When the grandparent is the formulate-process form, the tips label is only filled for
        // "setcooperator", and "labelap" gets one of two prompts depending on that key.
        if ("epa_formulateprocess".equals(parentFormId)) {
            //设置制定人隐藏
            this.getView().setVisible(false, "formulator");
            if (HRStringUtils.equals((String)operateKey, "setcooperator")) {
                Label tips = this.getView().getControl("tips");
                String msg = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("设置协办人后，将发送任务消息给新的协办人。",
                        "TargetFormulateSetCooperatorPlugin_0", "opmc-epa-formplugin"));
                tips.setText(msg);
            }
            String addLabel = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.
                    loadKDString("选择设置的协办人", "TargetFormulateSetCooperatorPlugin_1", "opmc-epa-formplugin"));
            String adjustLabel = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.
                    loadKDString("请选择协办人。", "TargetFormulateSetCooperatorPlugin_2", "opmc-epa-formplugin"));
            Label labelAp = this.getView().getControl("labelap");
            labelAp.setText(HRStringUtils.equals((String)operateKey, "setcooperator") ? addLabel : adjustLabel);
        } else {
            Label tips = this.getView().getControl("tips");
            String msg = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("设置协办人后，将发送任务消息给新的协办人。",
                    "TargetFormulateSetCooperatorPlugin_0", "opmc-epa-formplugin"));
            tips.setText(msg);
            this.getView().setVisible(false, "formulator");
        }
        // 获取所选行数据
        Object rowData = formShowParameter.getCustomParam("ROW_DATA");
        // ROW_DATA is round-tripped through JSON so that any list-like value becomes a List<Long>
        // of row ids.
        List<Long> formulateRoleIds = JSONObject.parseArray(JSONObject.toJSONString(rowData),  Long.class);
        // 仅选中一行时带出已有处理人
        if (formulateRoleIds.size() == 1) {
            // Existing people are only loaded for a single row, because with several rows there is
            // no single current set to show.
            ActEvalObjManageApplicationService actEvalObjManageService = new ActEvalObjManageApplicationService();
            List<DynamicObject> formulateList = actEvalObjManageService.getEvaluatoies(formulateRoleIds.get(0));
            if (CollectionUtils.isNotEmpty(formulateList)) {
                // The entry type comes from "handlers", and each entry wraps one evaluator in
                // "fbasedataid" together with its primary key.
                DynamicObjectCollection cols = getModel().getDataEntity().
                        getDynamicObjectCollection("handlers");
                DynamicObjectCollection handerCols = new DynamicObjectCollection();
                formulateList.forEach(eval -> {
                    DynamicObject hander = new DynamicObject(cols.getDynamicObjectType());
                    hander.set("fbasedataid", eval);
                    hander.set("fbasedataid_id", eval.getPkValue());
                    handerCols.add(hander);
                });
                // The built collection is always written to "handlers".
                getModel().setValue("handlers", handerCols);
                List<Long> allHandler = formulateList.stream().map(handler -> (Long) handler.getPkValue()).collect(Collectors.toList());
                // Caches the preloaded ids so a confirm with no further changes still returns them
                // to the parent.
                this.getView().getPageCache().put("allHandler", SerializationUtils.serializeToBase64(allHandler));
            }
        }
        // Copies the selected-row count param into the "count" field; if the param is absent, a
        // null is written.
        this.getModel().setValue("count", formShowParameter.getCustomParam(SELECTED_ROW));
    }

    /**
     * 检查是否拥有 场景：考核活动  功能：执行过程管理 的权限
     *
     */
    private boolean checkActivityPermission() {

        // Returns the result of the permission utility for the "epa_activity" entity, and shows
        // the error notification whenever the check fails.
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P");
        if (!isPass) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。",
                "TargetFormulateSetCooperatorPlugin_5", "opmc-epa-formplugin"));
        }
        return isPass;
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate)args.getSource();
        // Confirm is blocked first by a failed permission check and then by more than 100
        // handlers; e.g. 101 entries cancel the operation, while 100 are allowed.
        if("confirm".equals(source.getOperateKey())){
            // 校验权限
            if (!checkActivityPermission()) {
                args.setCancel(true);
                return;
            }
            MulBasedataDynamicObjectCollection mulBasedata = (MulBasedataDynamicObjectCollection)getModel().getValue("handlers");
            // The same 100 limit is enforced at selection time in setCoopHandler; this check
            // guards the final value before saving.
            if(mulBasedata != null && mulBasedata.size()>100){
                CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = new CustomTerminologyDomainService();
                this.getView().showErrorNotification(CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(
                        ResManager.loadKDString("协办人个数最多为100，请重试选择。",
                        "TargetFormulateSetCooperatorPlugin_3", "opmc-epa-formplugin")
                ));
                args.setCancel(true);
            }
        }
    }

    /**
     * Keeps the "allHandler" page cache in step with the handlers or formulator field, because
     * afterDoOperation reads the returned ids from that cache only.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        super.propertyChanged(changedArgs);
        String fieldKey = changedArgs.getProperty().getName();
        if (HRStringUtils.equals("handlers", fieldKey)) {
            // For the multi-basedata field, each entry's "fbasedataid.id" is collected, so the
            // cache holds the referenced ids and not the entry rows.
            MulBasedataDynamicObjectCollection handlers = (MulBasedataDynamicObjectCollection) changedArgs.getChangeSet()[0].getNewValue();
            List<Long> allHandler = handlers.stream().map(handler -> handler.getLong("fbasedataid.id")).collect(Collectors.toList());
            this.getView().getPageCache().put("allHandler", SerializationUtils.serializeToBase64(allHandler));
        } else if (HRStringUtils.equals("formulator", fieldKey)) {
            // A cleared formulator returns early and leaves the previous cache untouched.
            DynamicObject handler = (DynamicObject) changedArgs.getChangeSet()[0].getNewValue();
            if (ObjectUtils.isEmpty(handler)){
                return;
            }
            long handlerId = handler.getLong("id");
            // The single formulator id is cached as a one-element list so the parent always
            // receives the same list shape.
            this.getView().getPageCache().put("allHandler", SerializationUtils.serializeToBase64(Collections.singletonList(handlerId)));
        }
    }

    /**
     * On a successful confirm, the result is built from the original ROW_DATA ids and the cached
     * handler ids, not from the model.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args){
        super.afterDoOperation(args);
        AbstractOperate source = (AbstractOperate)args.getSource();
        if("confirm".equals(source.getOperateKey())){
            // 成功
            if(args.getOperationResult().isSuccess()){
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                // ROW_DATA is parsed from its toString form here, while beforeBindData serialises
                // it with toJSONString; both expect a JSON array of longs.
                Object selectedRow = formShowParameter.getCustomParam("ROW_DATA");
                List<Long> selectIds = JSONArray.parseArray(selectedRow.toString(), Long.class);
                Map<String,Object> returnData = new HashMap<>(16);
                String allHandler = this.getView().getPageCache().get("allHandler");
                // Unset (nothing prefilled or picked), the cache hands back no ids.
                returnData.put("handlers", allHandler == null ? Collections.emptyList() : SerializationUtils.deSerializeFromBase64(allHandler));
                returnData.put("selectIds", selectIds);
                // Hands a map with "handlers" (deserialised id list) and "selectIds" to the
                // parent's close callback.
                this.getView().returnDataToParent(returnData);
            }
        }
    }

    /**
     * Only the two cooperator pickers are handled; the size is the number of rows ticked in the
     * list dialog.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        int size = evt.getListSelectedRowCollection().size();
        String fieldKey = ((Control)evt.getSource()).getKey();
        if (COOP_HANDLER.equals(fieldKey) || COOP_FORMULATOR.equals(fieldKey)) {
            this.setCoopHandler(size, fieldKey);
        }

    }

    /**
     * Validates the count of chosen employees, then resolves them to user accounts and writes
     * those accounts into the linked target field.
     */
    private void setCoopHandler(int size, String fieldKey) {
        // Above 100, the picker is reopened by clicking the target field; its beforeF7Select
        // cancels that click and opens the cooperator picker again.
        if(size>100){
            CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = new CustomTerminologyDomainService();
            this.getView().showErrorNotification(
                    CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("协办人个数最多为100，请重试选择。",
                    "TargetFormulateSetCooperatorPlugin_3", "opmc-epa-formplugin")));
            BasedataEdit basedataEdit = this.getControl(this.getTargetField(fieldKey));
            basedataEdit.click();
        } else {
            //选择协办人后自动带出协办处理人
            DynamicObjectCollection depemp  =  (DynamicObjectCollection) this.getModel().getValue(fieldKey);
            // The employee ids are read back from the model field, which already holds the F7
            // selection at this point.
            ActEvalObjManageApplicationService actEvalObjManageService = new ActEvalObjManageApplicationService();

            // Ids come from each entry's "fbasedataid.id", i.e. the selected employees.
            List<Long> depempIdList = depemp.stream().map(obj -> obj.getLong("fbasedataid.id")).collect(Collectors.toList());

            // Employees are mapped to user ids, and each user id is then checked; the results are
            // expected to match the user ids one to one.
            List<Long> userIds =  actEvalObjManageService.getUserIdsByEmployeeIds(depempIdList);
            List<FlowCommonResultBo> flowCommonResultBos = actEvalObjManageService.verifyUserIsValid(userIds);
            // The first result with code "-1" shows its message and clears both the cooperator
            // field and its target field, so no partial selection remains.
            for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
                if ("-1".equals(flowCommonResultBo.getCode())) {
                    this.getView().showErrorNotification(flowCommonResultBo.getMessage());
                    this.getModel().setValue(fieldKey, null);
                    this.getModel().setValue(this.getTargetField(fieldKey), null);
                    return;
                }
            }
            // Fields are written only when every user id got a result; e.g. 3 user ids with 3
            // results are written, while 3 ids with 2 results, or no ids at all, show the
            // disabled-account error and leave the fields unchanged.
            if (CollectionUtils.isNotEmpty(userIds) && userIds.size() == flowCommonResultBos.size()) {
                this.getModel().setValue(this.getTargetField(fieldKey), userIds.toArray());
                this.getModel().setValue(fieldKey, depempIdList.toArray());
            } else {
                this.getView().showErrorNotification(ResManager.
                        loadKDString("所选处理人的系统账号已禁用或已失效，请重新选择。", "TargetFormulateSetCooperatorPlugin_4",
                                "opmc-epa-formplugin"));
            }
        }
    }

    /**
     * 协办字段对应的目标字段：协办人对应处理人，其余对应制定人
     */
    private String getTargetField(String fieldKey) {
        // "coophandler" maps to "handlers"; any other key, including "coopformulator", maps to
        // "formulator".
        String optField = "formulator";
        if (COOP_HANDLER.equals(fieldKey)) {
            optField = "handlers";
        }
        return optField;
    }

    /**
     * Handlers and formulator cannot be picked directly: their picker is cancelled and the
     * matching cooperator picker is clicked instead.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        if ("handlers".equals(fieldKey)) {
            evt.setCancel(true);
            BasedataEdit control = this.getView().getControl("coophandler");
            control.click();
        } else if ("formulator".equals(fieldKey)) {
            evt.setCancel(true);
            BasedataEdit control = this.getView().getControl("coopformulator");
            control.click();
        } else if (COOP_HANDLER.equals(fieldKey) || COOP_FORMULATOR.equals(fieldKey)) {
            // The cooperator lists are narrowed to employees whose labour-relation status is
            // hired, so only current staff can be chosen.
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("hrpi_empentrel.laborrelstatus.ishired", "=", '1'));
        }

    }
}
