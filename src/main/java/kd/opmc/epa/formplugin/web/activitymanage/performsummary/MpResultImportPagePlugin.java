/*
 * Hosts the results import page. On binding, it embeds a bos_list of epa_actevalobj_mp in the
 * mpresultflex container and passes on the caller's selectIds, activity and nodeindex. It records
 * the embedded list's page id in the page cache, and sets it as the pageId custom param next to
 * the import plugin class name. Every click on the listed controls is gated by one permission
 * check. The downloaddata operation is forwarded to the embedded list as export_mp_result.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

public final class MpResultImportPagePlugin extends HRDynamicFormBasePlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Every control in this list goes through the permission check in beforeClick; a control
        // left out of it is not gated.
        addClickListeners(new String[]{"downloadbtn", "btndowntpl", "lblviewhis", "btnupstep", "btndownstep", "btnstart", "btnstop", "btnbackground", "btndownerror", "btndownall", "btnreupload", "lblfilename1", "lblfilename3", "lblfilename4", "lblfilename5", "lblfilename6", "lblfilename7"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        ListShowParameter parameter = new ListShowParameter();

        parameter.setFormId("bos_list");

        parameter.setBillFormId("epa_actevalobj_mp");

        parameter.getOpenStyle().setShowType(ShowType.InContainer);

        parameter.getOpenStyle().setTargetKey("mpresultflex");

        parameter.setHasRight(true);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        parameter.setCustomParam("selectIds", formShowParameter.getCustomParam("selectIds"));
        parameter.setCustomParam("activity", formShowParameter.getCustomParam("activity"));
        parameter.setCustomParam("nodeindex", formShowParameter.getCustomParam("nodeindex"));

        this.getView().showForm(parameter);

        String mpResultImportPageId = parameter.getPageId();

        // The page id is cached because afterDoOperation needs it on a later request to reach the
        // embedded list. The pageId and importPlugin params tie the import to this list and to
        // MpResultImportListPlugin.
        this.getView().getPageCache().put("mpResultImportPageId", mpResultImportPageId);
        formShowParameter.setCustomParam("pageId", mpResultImportPageId);
        formShowParameter.setCustomParam("importPlugin", "kd.opmc.epa.formplugin.web.activitymanage.performsummary.MpResultImportListPlugin");

    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // A failed check shows an error notification and cancels the click, so nothing further
        // runs for that control.
        boolean permItemView = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_actevalobj", "5K8V4S88BF3J");
        if (!permItemView) {
            this.getView().showErrorNotification("无“考核活动-评估对象”的“结果汇总-导入汇总结果”权限，请联系管理员。");
            evt.setCancel(true);
            return;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (HRStringUtils.equals("downloaddata", operateKey)) {
            String mpResultImportPageId = this.getView().getPageCache().get("mpResultImportPageId");
            // The cast assumes the cached id still refers to the list opened in beforeBindData.
            ListView view = (ListView) this.getView().getView(mpResultImportPageId);
            view.invokeOperation("export_mp_result");
            // sendFormAction pushes the embedded view's pending actions to the client, so the
            // export started there reaches the user.
            this.getView().sendFormAction(view);
        }
    }

}
