/*
 * Runs a dialog for choosing evaluators, with the result kept in the multi-select field
 * "evaluaties". When the dialog opens, the field is prefilled from the one id passed by the
 * caller. Clicking that field opens the "depempf7" employee picker instead. The picked employees
 * are then turned into user records, but only if their accounts pass a validity check. On
 * "confirm", a permission check runs first, then the chosen user ids go back to the caller and the
 * dialog closes.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluator;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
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
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.sdk.opmc.pbs.business.workflow.model.FlowCommonResultBo;

/**
 * 设置评估人插件
 *
 */
public final class SetEvaluatorEditPlugin extends HRDataBaseEdit implements AfterF7SelectListener, BeforeF7SelectListener {


    @Override
    public void registerListener(EventObject e) {
        BasedataEdit evalF7 = (BasedataEdit) this.getView().getControl("evaluaties");
        BasedataEdit depempF7 = (BasedataEdit) this.getView().getControl("depempf7");
        // "depempf7" needs both listeners: the before hook sets its picker parameter and the after
        // hook converts the selection, while "evaluaties" only needs the before hook because its
        // own picker is always cancelled.
        depempF7.addBeforeF7SelectListener(this);
        depempF7.addAfterF7SelectListener(this);
        evalF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object count = this.getView().getFormShowParameter().getCustomParam("count");
        this.getModel().setValue("count", count);
        Object customParam = this.getView().getFormShowParameter().getCustomParam("evaluaties");
        // Serialising the custom parameter to JSON and parsing it back turns whatever list the
        // caller passed into a List of Long.
        List<Long> evalIds = JSONObject.parseArray(JSONObject.toJSONString(customParam), Long.class);
        // Existing evaluators are loaded only when exactly one id is passed; with two or more ids
        // the field starts empty.
        if (evalIds.size() == 1) {
            ActEvalObjManageApplicationService evalObjManageService = new ActEvalObjManageApplicationService();
            List<DynamicObject> evalList = evalObjManageService.getEvaluatoies(evalIds.get(0));
            if(CollectionUtils.isNotEmpty(evalList)){
                DynamicObjectCollection cols = this.getModel().getDataEntity().getDynamicObjectCollection("evaluaties");
                DynamicObjectCollection handerCols = new DynamicObjectCollection();
                evalList.forEach(eval -> {
                    // Each row of the multi-select collection is built from the field's own row
                    // type and holds both the referenced object and its id in "fbasedataid_id".
                    DynamicObject hander = new DynamicObject(cols.getDynamicObjectType());
                    hander.set("fbasedataid",eval);
                    hander.set("fbasedataid_id",eval.getPkValue());
                    handerCols.add(hander);
                });
                // Setting the value replaces the whole collection rather than appending to it.
                this.getModel().setValue("evaluaties",handerCols);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();

        if ("confirm".equals(operateKey)) {
            // When the permission check fails, the operation is cancelled, so the confirm result
            // is neither returned nor is the dialog closed.
            boolean actPerm = EvalObjUtils.checkActivityPermission(this.getView());
            if(!actPerm){
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("confirm".equals(operateKey)) {

            DynamicObjectCollection cols = this.getModel().getDataEntity().getDynamicObjectCollection("evaluaties");
             // Ids are taken from the referenced objects in row order, so the caller gets them in
             // the order they appear in the field.
             List<Long> evals = cols.stream().map(dy -> dy.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            // The data is returned before the view is closed.
            this.getView().returnDataToParent(evals);
            this.getView().close();
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        String fieldKey = ((Control) evt.getSource()).getKey();
        if ("depempf7".equals(fieldKey)) {
            DynamicObjectCollection depemps = this.getModel().getDataEntity().getDynamicObjectCollection("depempf7");
            // Above 100 employees (for example 101), only a tip is shown and "evaluaties" is
            // cleared, while the oversized selection stays in "depempf7".
            if(depemps.size() > 100){
                this.getView().showTipNotification(ResManager.loadKDString("评估人个数最多为100，请重新选择。", "SetEvaluatorEditPlugin_0", "opmc-epa-formplugin"));
                this.getModel().setValue("evaluaties",null);
            }else{
                List<Long> employeeIds = depemps.stream().map(dy -> dy.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                ActEvalObjManageApplicationService objManageApplicationService = new ActEvalObjManageApplicationService();
                // The service maps the picked employee ids to user ids, which may differ in count
                // from the employees.
                List<Long> userIds = objManageApplicationService.getUserIdsByEmployeeIds(employeeIds);
                //校验人员账号是不是有效
                List<FlowCommonResultBo> flowCommonResultBos = objManageApplicationService.verifyUserIsValid(userIds);
                // The first result whose code is "-1" ends the handler: its message is shown and
                // "evaluaties" is cleared.
                for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
                    if ("-1".equals(flowCommonResultBo.getCode())) {
                        this.getView().showErrorNotification(flowCommonResultBo.getMessage());
                        this.getModel().setValue("evaluaties",null);
                        return;
                    }
                }
                // There must be at least one user and one result per user id; for example, 3 users
                // with 2 results gives the error below and leaves "evaluaties" as it was.
                if(CollectionUtils.isNotEmpty(userIds) && userIds.size() == flowCommonResultBos.size()){
                    DynamicObjectCollection cols = this.getModel().getDataEntity().getDynamicObjectCollection("evaluaties");
                    DynamicObjectCollection handerCols = new DynamicObjectCollection();
                    userIds.forEach(eval -> {
                        DynamicObject hander = new DynamicObject(cols.getDynamicObjectType());
                        // Each user is loaded as a separate "bos_user" query, one per id.
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(eval, "bos_user");
                        hander.set("fbasedataid",dynamicObject);
                        hander.set("fbasedataid_id",eval);
                        handerCols.add(hander);
                    });
                    this.getModel().setValue("evaluaties",handerCols);
                }else{
                    this.getView().showErrorNotification(ResManager.loadKDString("所选处理人的系统账号已禁用或已失效，请重新选择。", "SetEvaluatorEditPlugin_1", "opmc-epa-formplugin"));
                }
            }
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        if("evaluaties".equals(fieldKey)){
            // Cancelling the field's own picker and then clicking the hidden "depempf7" control
            // opens the employee picker in its place, which in turn fires this method again for
            // "depempf7".
            evt.setCancel(true);
            // Clearing "depempf7" first means the picker starts with no employees selected.
            this.getModel().setValue("depempf7",null);
            BasedataEdit control = (BasedataEdit) this.getView().getControl("depempf7");
            control.click();
        }else if("depempf7".equals(fieldKey)){
            FormShowParameter formShowParameter = evt.getFormShowParameter();
            // Every time it opens, the employee picker gets the custom parameter "showeffect" set
            // to "0".
            formShowParameter.setCustomParam("showeffect","0");
        }

    }
}
