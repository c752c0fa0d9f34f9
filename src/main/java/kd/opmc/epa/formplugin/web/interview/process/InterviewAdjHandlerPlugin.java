/*
 * Drives a dialog that picks interview handlers for a set of interview tasks and returns the
 * choice to the form that opened it. beforeBindData shows either the multi-value handlers field or
 * the single formulator field, based on the operateKey custom param and the form two levels up.
 * Picking a formulator is rerouted through the employeef7 picker: the chosen employee is mapped to
 * a system user, validated, and written into formulator. On a successful confirm, the user ids of
 * the field the layout shows and the task ids from ROW_DATA go back to the parent. Every picker
 * and operation first runs the interview-process permission check, and a failed check cancels or
 * skips that step.
 */
package kd.opmc.epa.formplugin.web.interview.process;

import com.alibaba.fastjson.JSONArray;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.utils.InterViewObjUtils;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.sdk.opmc.pbs.business.workflow.model.FlowCommonResultBo;

public final class InterviewAdjHandlerPlugin extends HRDynamicFormBasePlugin implements AfterF7SelectListener, BeforeF7SelectListener {
    private static final String SELECTED_ROW = "SELECTED_ROW";

    /**
     * employeef7 gets both the before and after hooks, while handlers and formulator get only the
     * before hook. So afterF7Select only ever fires for the employee picker.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        BasedataEdit handlerEdit = this.getView().getControl("handlers");
        BasedataEdit formulatorEdit = this.getView().getControl("formulator");
        BasedataEdit depempF7 = this.getView().getControl("employeef7");
        depempF7.addAfterF7SelectListener(this);
        depempF7.addBeforeF7SelectListener(this);
        handlerEdit.addBeforeF7SelectListener(this);
        formulatorEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object operateKey = formShowParameter.getCustomParam("operateKey");
        // This is the parent view's own parent form id, so the layout depends on the form two
        // levels up, not on the direct opener.
        String parentFormId = this.getView().getParentView().getFormShowParameter().getParentFormId();
        CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
        if ("epa_interprocess".equals(parentFormId)) {
            // When the operateKey is addhandler, formulator is hidden and the multi-value handlers
            // field stays visible. Any other key hides handlers and leaves formulator.
            this.getView().setVisible(false, HRStringUtils.equals((String) operateKey, "addhandler") ? "formulator" : "handlers");
            if (HRStringUtils.equals((String) operateKey, "addhandler")) {
                Label tips = this.getView().getControl("tips");
                String msg = customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("新增“角色”下的处理人。", "InterviewAdjHandlerPlugin_0", "opmc-epa-formplugin", new Object[0]));
                tips.setText(msg);
            }
            // SELECTED_ROW must be set by the opener because toString is called on it directly.
            // Its value fills {0}, so a value of 3 produces a label saying three interview tasks
            // are selected.
            String addLabel = ResManager.loadKDString("已选择{0}个面谈任务，选择新增的处理人：", "InterviewAdjHandlerPlugin_6", "opmc-epa-formplugin", new Object[]{formShowParameter.getCustomParam("SELECTED_ROW").toString()});
            String adjustLabel = ResManager.loadKDString("已选择{0}个面谈任务，请选择修改后的处理人。", "InterviewAdjHandlerPlugin_7", "opmc-epa-formplugin", new Object[]{formShowParameter.getCustomParam("SELECTED_ROW").toString()});
            Label labelAp = this.getView().getControl("labelap");
            labelAp.setText(HRStringUtils.equals((String) operateKey, "addhandler") ? addLabel : adjustLabel);
        } else {
            Label tips = this.getView().getControl("tips");
            String msg = customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("处理人将以设置后的为准。", "InterviewAdjHandlerPlugin_3", "opmc-epa-formplugin", new Object[0]));
            tips.setText(msg);
            this.getView().setVisible(false, new String[]{"formulator"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // A failed permission check cancels every operation on this dialog, not just confirm.
        if (!InterViewObjUtils.checkInterViewProcessPermission(this.getView())) {
            args.setCancel(true);
        } else {
            AbstractOperate source = (AbstractOperate) args.getSource();
            if ("confirm".equals(source.getOperateKey())) {
                MulBasedataDynamicObjectCollection mulBasedata = (MulBasedataDynamicObjectCollection) this.getModel().getValue("handlers");
                // The limit is inclusive: 100 handlers pass and 101 cancel the confirm. A null
                // value means nothing was chosen, and it also passes.
                if (mulBasedata != null && mulBasedata.size() > 100) {
                    CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
                    this.getView().showErrorNotification(customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("处理人个数最多为100，请重新选择。", "InterviewAdjHandlerPlugin_4", "opmc-epa-formplugin", new Object[0])));
                    args.setCancel(true);
                }
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        // The parent receives data only when confirm has run and its result reports success. A
        // cancelled or failed confirm returns nothing.
        if ("confirm".equals(source.getOperateKey()) && args.getOperationResult().isSuccess()) {
            DynamicObject cols = this.getModel().getDataEntity().getDynamicObject("formulator");
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object selectedRow = formShowParameter.getCustomParam("ROW_DATA");
            // ROW_DATA is parsed as JSON array text, so "[101,102]" becomes the list [101, 102] of
            // Long ids.
            List<Long> selectIds = JSONArray.parseArray(selectedRow.toString(), Long.class);
            Map<String, Object> returnData = new HashMap<>(16);
            // The ids of the field the layout shows go under the handlers key: the single formulator
            // user id as a one-element list when it shows (as in beforeBindData), else the users
            // picked in handlers; the task ids go under selectIds.
            boolean formulatorShown = "epa_interprocess".equals(this.getView().getParentView().getFormShowParameter().getParentFormId())
                && !HRStringUtils.equals((String) formShowParameter.getCustomParam("operateKey"), "addhandler");
            returnData.put("handlers", formulatorShown ? Collections.singletonList(cols.getLong("id"))
                : this.getModel().getDataEntity().getDynamicObjectCollection("handlers").stream().map(h -> h.getLong("fbasedataid.id")).collect(Collectors.toList()));
            returnData.put("selectIds", selectIds);
            this.getView().returnDataToParent(returnData);
        }

    }

    public void afterF7Select(AfterF7SelectEvent evt) {

        if (!InterViewObjUtils.checkInterViewProcessPermission(this.getView())) {
            return;
        }
        // This counts the rows picked in the F7 list. The model field employeef7 holds only one
        // object, and that object is read below.
        int size = evt.getListSelectedRowCollection().size();
        String fieldKey = ((Control) evt.getSource()).getKey();
        if ("employeef7".equals(fieldKey)) {
            DynamicObject depemps = this.getModel().getDataEntity().getDynamicObject("employeef7");
            // When the selection exceeds 100, formulator is cleared so that no earlier value stays
            // behind next to the error.
            if (size > 100) {

                CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
                this.getView().showErrorNotification(customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("处理人个数最多为100，请重新选择。", "InterviewAdjHandlerPlugin_4", "opmc-epa-formplugin", new Object[0])));
                this.getModel().setValue("formulator", null);
            } else {
                long fbasedataid = depemps.getLong("id");
                ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
                // The single employee id is converted to system user ids, and each of those users
                // is then checked for validity.
                List<Long> userIds = actEvalObjManageApplicationService.getUserIdsByEmployeeIds(Collections.singletonList(fbasedataid));
                List<FlowCommonResultBo> flowCommonResultBos = actEvalObjManageApplicationService.verifyUserIsValid(userIds);
                // The first result with code "-1" stops processing. Its own message is shown and
                // formulator is cleared.
                for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
                    if ("-1".equals(flowCommonResultBo.getCode())) {
                        getView().showErrorNotification(flowCommonResultBo.getMessage());
                        getModel().setValue("formulator", null);
                        return;
                    }
                }
                // A user is accepted only when at least one user id exists and every id received a
                // validation result. For example, 1 id with 1 result loads that bos_user into
                // formulator. An employee with no user id falls to the else branch.
                if (CollectionUtils.isNotEmpty(userIds) && userIds.size() == flowCommonResultBos.size()) {
                    DynamicObject bosUser = BusinessDataServiceHelper.loadSingle(userIds.get(0), "bos_user");
                    this.getModel().setValue("formulator", bosUser);
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("所选处理人的系统账号已禁用或已失效，请重新选择。", "InterviewAdjHandlerPlugin_5", "opmc-epa-formplugin", new Object[0]));
                    this.getModel().setValue("formulator", null);
                }
            }
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if (!InterViewObjUtils.checkInterViewProcessPermission(this.getView())) {
            evt.setCancel(true);
        } else {
            String fieldKey = evt.getProperty().getName();
            if ("formulator".equals(fieldKey)) {
                // The formulator picker itself never opens. employeef7 is cleared, and its picker
                // is opened with click(), so the chosen employee reaches formulator through
                // afterF7Select.
                evt.setCancel(true);
                this.getModel().setValue("employeef7", null);
                BasedataEdit control = this.getView().getControl("employeef7");
                control.click();
            } else if ("employeef7".equals(fieldKey)) {
                FormShowParameter formShowParameter = evt.getFormShowParameter();
                // The employee list is opened with the custom param showeffect set to "0".
                formShowParameter.setCustomParam("showeffect", "0");
            }

        }
    }
}
