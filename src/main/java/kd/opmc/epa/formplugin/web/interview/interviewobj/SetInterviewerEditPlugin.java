/*
 * A selection dialog that sets new handlers for the evaluation objects passed in by the calling
 * form. The user never picks handlers in the "evaluaties" field directly: its F7 is intercepted
 * and redirected to the "employeef7" employee picker. After that pick, the chosen employees are
 * mapped to user ids, checked for validity and written into "evaluaties" as bos_user rows. On the
 * "confirm" operation, the handler ids and the original selected ids are returned to the parent
 * view and the dialog closes. Every F7 and operation step is gated by the interview process
 * permission check.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.utils.InterViewObjUtils;
import kd.sdk.opmc.pbs.business.workflow.model.FlowCommonResultBo;

/**
 * 设置处理人
 */
public final class SetInterviewerEditPlugin extends HRDataBaseEdit implements AfterF7SelectListener, BeforeF7SelectListener {

    /**
     * Both listeners go on employeef7, but only the before-listener goes on evaluaties, so that
     * field can be redirected and never completes a pick of its own.
     */
    @Override
    public void registerListener(EventObject e) {

        BasedataEdit evalF7 = this.getView().getControl("evaluaties");
        BasedataEdit employeef7 = this.getView().getControl("employeef7");
        employeef7.addAfterF7SelectListener(this);
        employeef7.addBeforeF7SelectListener(this);
        evalF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // "count" is supplied by the opening form and fills the {0} placeholder, telling the user
        // how many records are being reassigned.
        Object count = this.getView().getFormShowParameter().getCustomParam("count");

        Label label = this.getControl("countlabel");
        String countText = ResManager.loadKDString("已选择{0}条数据，请选择新的处理人：", "SetInterviewerEditPlugin_2", "opmc-epa-formplugin", new Object[] {count});
        label.setText(countText);

        Object customParam = this.getView().getFormShowParameter().getCustomParam("evaluaties");
        // The custom parameter is serialized to JSON and parsed back as a Long list, so it works
        // whatever list form the caller stored. Prefilling only happens when exactly one record
        // was selected; with two or more, the field starts empty.
        List<Long> evalIds = JSONObject.parseArray(JSONObject.toJSONString(customParam), Long.class);
        if (evalIds.size() == 1) {
            ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
            List<DynamicObject> evalList = actEvalObjManageApplicationService.getEvaluatoies(evalIds.get(0));
            if (CollectionUtils.isNotEmpty(evalList)) {
                DynamicObjectCollection cols = this.getModel().getDataEntity().getDynamicObjectCollection("evaluaties");
                DynamicObjectCollection handerCols = new DynamicObjectCollection();
                evalList.forEach(eval -> {
                    // Each row uses the entry type of the multi-basedata "evaluaties" collection,
                    // and both the referenced object and its "_id" key are set so the row binds
                    // fully.
                    DynamicObject hander = new DynamicObject(cols.getDynamicObjectType());
                    hander.set("fbasedataid", eval);
                    hander.set("fbasedataid_id", eval.getPkValue());
                    handerCols.add(hander);
                });
                // The whole collection is replaced rather than appended to.
                this.getModel().setValue("evaluaties", handerCols);
            }
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        // Without permission the event is ignored silently, leaving both fields as they are.
        if (InterViewObjUtils.checkInterViewProcessPermission(getView()) == false) {
            return;
        }
        String fieldKey = ((Control) evt.getSource()).getKey();
        if ("employeef7".equals(fieldKey)) {
            DynamicObjectCollection depemps = this.getModel().getDataEntity().getDynamicObjectCollection("employeef7");
            // For example, 101 chosen employees clears "evaluaties" and shows a tip, while
            // "employeef7" still keeps the 101 picks.
            if (depemps.size() > 100) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("处理人个数最多为100，请重新选择。", "SetInterviewerEditPlugin_0", "opmc-epa-formplugin", new Object[0]));
                this.getModel().setValue("evaluaties", null);
            } else {
                List<Long> depempIds = depemps.stream().map(dy -> dy.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
                // Employees are first converted to user ids, and those user ids are what get
                // validated and stored.
                List<Long> userIds = actEvalObjManageApplicationService.getUserIdsByEmployeeIds(depempIds);
                List<FlowCommonResultBo> flowCommonResultBos = actEvalObjManageApplicationService.verifyUserIsValid(userIds);
                for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
                    // The first result with code "-1" stops the loop, shows its message and clears
                    // the handlers, so no partial list is kept.
                    if ("-1".equals(flowCommonResultBo.getCode())) {
                        this.getView().showErrorNotification(flowCommonResultBo.getMessage());
                        this.getModel().setValue("evaluaties", null);
                        return;
                    }
                }
                // The handlers are filled only when there is at least one user id and one
                // validation result per user id. For example, 3 user ids with 2 results fall to
                // the else branch, which reports an invalid system account.
                if (CollectionUtils.isNotEmpty(userIds) && userIds.size() == flowCommonResultBos.size()) {
                    DynamicObjectCollection cols = this.getModel().getDataEntity().getDynamicObjectCollection("evaluaties");
                    DynamicObjectCollection handerCols = new DynamicObjectCollection();
                    userIds.forEach(eval -> {
                        DynamicObject hander = new DynamicObject(cols.getDynamicObjectType());
                        // Each user is loaded separately from bos_user, so there is one load per
                        // handler.
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(eval, "bos_user");
                        hander.set("fbasedataid", dynamicObject);
                        hander.set("fbasedataid_id", eval);
                        handerCols.add(hander);
                    });
                    this.getModel().setValue("evaluaties", handerCols);
                } else {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("存在系统账号已失效的处理人，请重新选择。", "SetInterviewerEditPlugin_1", "opmc-epa-formplugin", new Object[0]));
                    this.getModel().setValue("evaluaties", null);
                }
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (InterViewObjUtils.checkInterViewProcessPermission(getView()) == false) {
            return;
        }
        String operateKey = args.getOperateKey();
        // Only the "confirm" operation returns data; other operation keys do nothing here.
        if ("confirm".equals(operateKey)) {
            DynamicObjectCollection cols = this.getModel().getDataEntity().getDynamicObjectCollection("evaluaties");
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object selectedRow = formShowParameter.getCustomParam("evaluaties");
            // The original selection is re-read from the show parameter and passed back unchanged,
            // so the parent knows which records the handlers apply to.
            List<Long> selectIds = JSONArray.parseArray(selectedRow.toString(), Long.class);

            // The handler ids are bos_user ids, taken from the rows built in afterF7Select or
            // beforeBindData.
            List<Long> evals = cols.stream().map(dy -> dy.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());

            Map<String, Object> returnData = new HashMap<>(16);
            returnData.put("handlers", evals);
            returnData.put("selectIds", selectIds);
            // The parent reads the "handlers" and "selectIds" keys of this map; the view closes
            // only after the data has been returned.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        // Without permission, any F7 on this form is cancelled before the picker opens.
        if (InterViewObjUtils.checkInterViewProcessPermission(getView()) == false) {
            evt.setCancel(true);
            return;
        }
        if ("evaluaties".equals(fieldKey)) {
            // The evaluaties picker is cancelled, the employee field is cleared and the employee
            // picker is opened programmatically, so afterF7Select always rebuilds the handlers
            // from a fresh employee selection.
            evt.setCancel(true);
            this.getModel().setValue("employeef7", null);
            BasedataEdit control = this.getView().getControl("employeef7");
            control.click();
        } else if ("employeef7".equals(fieldKey)) {
            FormShowParameter formShowParameter = evt.getFormShowParameter();
            // Sets the custom parameter "showeffect" to "0" on the employee picker before it is
            // shown.
            formShowParameter.setCustomParam("showeffect", "0");
        }
    }

}
