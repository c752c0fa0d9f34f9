/*
 * Edit form for a co-organizer record, where people are chosen as employees and then stored as
 * their system user accounts. The user-account fields never open their own picker: their lookup is
 * cancelled and the matching employee picker opens instead. After a pick, the chosen employees are
 * mapped to user ids and checked. The user and employee fields are written together only when
 * every check passes. A new record takes its activity from the parent list's page cache, and a
 * save refreshes that parent.
 */
package kd.opmc.epa.formplugin.web.activitymanage.coorganizer;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;
import kd.sdk.opmc.pbs.business.workflow.model.FlowCommonResultBo;

public final class CoorganizerEdit extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener {
    private static final String EMPLOYEE = "employee";
    private static final String COORGANIZER = "coorganizer";
    private static final String AUTHORIZED = "authorized";
    private static final String AUTHDEPEMP = "authdepemp";

    /**
     * Shared by all instances; used only to fetch field tips.
     */
    private static final IHRCSTipService IHRCS_TIP_SERVICE = IHRCSTipService.getInstance();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All four fields get both listeners, and each handler tells them apart by field key.
        BasedataEdit coorganizerEdit = this.getView().getControl(COORGANIZER);
        BasedataEdit authorizedEdit = this.getView().getControl(AUTHORIZED);
        coorganizerEdit.addBeforeF7SelectListener(this);
        coorganizerEdit.addAfterF7SelectListener(this);
        authorizedEdit.addBeforeF7SelectListener(this);
        authorizedEdit.addAfterF7SelectListener(this);
        BasedataEdit employeeF7 = this.getView().getControl(EMPLOYEE);
        BasedataEdit authEmployeeF7 = this.getView().getControl(AUTHDEPEMP);
        employeeF7.addBeforeF7SelectListener(this);
        employeeF7.addAfterF7SelectListener(this);
        authEmployeeF7.addBeforeF7SelectListener(this);
        authEmployeeF7.addAfterF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The parent list puts "activity.id" into its page cache while filtering. Opening this
        // form without that parent, or without a numeric value there, makes the activity lookup
        // fail.
        String activityIdStr = this.getView().getParentView().getPageCache().get("activity.id");
        Long activityId = Long.parseLong(activityIdStr);
        this.getModel().setValue("activity", activityId);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initTips();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "save":
                IFormView parentView = this.getView().getParentView();
                if (!ObjectUtils.isEmpty(parentView)) {
                    // The parent is refreshed and then the form action is sent to it, so the
                    // refreshed list is pushed to the client.
                    parentView.invokeOperation("refresh");
                    this.getView().sendFormAction(parentView);
                }
                break;
            default:
        }
    }

    private void initTips() {
        setTips("period", this.getModel().getDataEntity());
    }

    private void setTips(String key, DynamicObject dynamicObject) {
        // Only the first tip is used, and a blank or missing tip leaves the control's metadata
        // unchanged.
        List<String> limitTips = IHRCS_TIP_SERVICE.getTips("epa_cooporganizer", key, dynamicObject);
        String tipContent = "";
        if (!ObjectUtils.isEmpty(limitTips)) {
            tipContent = limitTips.get(0);
            if (StringUtils.isNotBlank(tipContent)) {
                Map<String, Object> props = new HashMap<>(16);
                Tips tips = new Tips();
                tips.setType("text");
                tips.setContent(new LocaleString(tipContent));
                props.put("tips", tips);
                // The key serves as both the tip's field key and the control to update, so only
                // fields whose control has the same key get tips.
                this.getView().updateControlMetadata(key, props);
            }
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        int size = evt.getListSelectedRowCollection().size();
        String fieldKey = ((Control) evt.getSource()).getKey();
        if (EMPLOYEE.equals(fieldKey)) {
            // A pick of 101 or more employees is rejected. Clicking the co-organizer field goes
            // through beforeF7Select, which reopens the employee picker.
            if (size > 100) {
                String errorNotificationTxt = ResManager.loadKDString("协办人个数最多为100，请重试选择。", "CoorganizerEdit_0", "opmc-epa-formplugin");
                CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = new CustomTerminologyDomainService();
                String errorNotification =CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(errorNotificationTxt);
                this.getView().showErrorNotification(errorNotification);
                this.getModel().setValue(COORGANIZER, null);
                this.getModel().setValue(EMPLOYEE, null);
                BasedataEdit basedataEdit = getControl("coorganizer");
                basedataEdit.click();
            } else {
                DynamicObjectCollection employee = (DynamicObjectCollection) this.getModel().getValue(EMPLOYEE);
                ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
                // Multi-select values are rows whose selected basedata id sits under
                // "fbasedataid.id".
                List<Long> employeeIdList = employee.stream().map(obj -> obj.getLong("fbasedataid.id")).collect(Collectors.toList());
                List<Long> userIds = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getUserIdsByEmployeeIds(employeeIdList);
                List<FlowCommonResultBo> flowCommonResultBos = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.verifyUserIsValid(userIds);
                for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
                    // A single "-1" result clears both fields and ends the handler, so a mixed
                    // selection keeps none of its people.
                    if ("-1".equals(flowCommonResultBo.getCode())) {
                        this.getView().showErrorNotification(flowCommonResultBo.getMessage());
                        this.getModel().setValue(COORGANIZER, null);
                        this.getModel().setValue(EMPLOYEE, null);
                        return;
                    }
                }
                // Fields are written only when user ids came back and there is one check result
                // for each user id. An empty user list shows the disabled-account error.
                if (CollectionUtils.isNotEmpty(userIds) && userIds.size() == flowCommonResultBos.size()) {
                    // Both fields are rewritten, so the employee list stays in line with the user
                    // list stored beside it.
                    this.getModel().setValue(COORGANIZER, userIds.toArray());
                    this.getModel().setValue(EMPLOYEE, employeeIdList.toArray());
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("所选处理人的系统账号已禁用或已失效，请重新选择。", "CoorganizerEdit_1", "opmc-epa-formplugin"));
                    this.getModel().setValue(COORGANIZER, null);
                    this.getModel().setValue(EMPLOYEE, null);
                }
            }
        } else if (AUTHDEPEMP.equals(fieldKey)) {
            // This field holds a single employee, not a collection.
            DynamicObject employee = (DynamicObject) this.getModel().getValue(AUTHDEPEMP);
            ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
            long employeeId = employee.getLong("id");
            List<Long> userIds = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getUserIdsByEmployeeIds(Collections.singletonList(employeeId));
            List<FlowCommonResultBo> flowCommonResultBos = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.verifyUserIsValid(userIds);
            for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
                if ("-1".equals(flowCommonResultBo.getCode())) {
                    this.getView().showErrorNotification(flowCommonResultBo.getMessage());
                    this.getModel().setValue(AUTHORIZED, null);
                    this.getModel().setValue(AUTHDEPEMP, null);
                    return;
                }
            }
            if (CollectionUtils.isNotEmpty(userIds) && userIds.size() == flowCommonResultBos.size()) {
                // Only the first user id mapped from the employee is stored.
                this.getModel().setValue(AUTHORIZED, userIds.get(0));
                this.getModel().setValue(AUTHDEPEMP, employeeId);
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("所选处理人的系统账号已禁用或已失效，请重新选择。", "CoorganizerEdit_1", "opmc-epa-formplugin"));
                this.getModel().setValue(AUTHORIZED, null);
                this.getModel().setValue(AUTHDEPEMP, null);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        if (COORGANIZER.equals(fieldKey)) {
            // Cancelling the field's own lookup and clicking the employee field means users are
            // always picked through employees.
            evt.setCancel(true);
            BasedataEdit control = this.getView().getControl(EMPLOYEE);
            control.click();
        } else if (AUTHORIZED.equals(fieldKey)) {
            evt.setCancel(true);
            BasedataEdit control = this.getView().getControl(AUTHDEPEMP);
            control.click();
        } else if (EMPLOYEE.equals(fieldKey) || AUTHDEPEMP.equals(fieldKey)) {
            FormShowParameter formShowParameter = evt.getFormShowParameter();
            // This runs for both employee pickers, including those opened by the redirects above.
            formShowParameter.setCustomParam("showeffect", "0");
        }
    }
}
