/*
 * Embeds the calibration task form inside this Excel import page and wires the import page to it.
 * Before data binding, it opens "epa_calibration_task" in the "calibresultflex" container with the
 * parent's pkId and taskId. It also tells the import page which form, page and import operation
 * plugin to use. The embedded page id is cached so that a later "downloaddata" operation can find
 * that view and run its multi-entry export. Closing the page always asks the parent view to run
 * "updatecustom".
 */
package kd.opmc.epa.formplugin.web.calibration.task;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 校准任务 - 校准结果 - Excel 导入 页面导入插件类
 */
public final class CalibTaskImportPagePlugin extends HRDynamicFormBasePlugin{


    /** 日志 */
    private static final Log LOG = LogFactory.getLog(CalibTaskImportPagePlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // This is this import page's own show parameter, which receives the import settings below;
        // the new parameter built next is for the embedded child form.
        FormShowParameter viewShowParameter = getView().getFormShowParameter();
        FormShowParameter formShowParameter = new FormShowParameter();
        // pkId and taskId are copied from the parent page's parameters, so this page only works
        // when opened from a parent that carries them.
        FormShowParameter parameter = getView().getParentView().getFormShowParameter();
        formShowParameter.setCustomParam("pkId", parameter.getCustomParam("pkId"));
        formShowParameter.setCustomParam("taskId", parameter.getCustomParam("taskId"));
        formShowParameter.setFormId("epa_calibration_task");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("calibresultflex");
        formShowParameter.setHasRight(true);
        getView().showForm(formShowParameter);

        // 设置导入页面的参数
        viewShowParameter.setCustomParam("formId", "epa_calibration_task");
        // The page id is read after showForm and cached, because afterDoOperation has only the
        // page cache to locate the embedded view.
        String calibResultImportPageId = formShowParameter.getPageId();
        getView().getPageCache().put("calibResultImportPageId", calibResultImportPageId);
        viewShowParameter.setCustomParam("pageId", calibResultImportPageId);
        viewShowParameter.setCustomParam("importPlugin", "kd.opmc.epa.opplugin.web.calibration.task.CalibTaskImportOp");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only "downloaddata" is handled, and it relies on the page id cached in beforeBindData.
        if(HRStringUtils.equals("downloaddata", operateKey)){
            String calibResultImportPageId = getView().getPageCache().get("calibResultImportPageId");
            IFormView view = getView().getView(calibResultImportPageId);
            view.invokeOperation("export_multientry_hr");
            // The export is invoked on the child view, and this call passes the child's pending
            // actions on to the client.
            getView().sendFormAction(view);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // This runs on every close, whether or not anything was imported.
        IFormView parentView = getView().getParentView();
        parentView.invokeOperation("updatecustom");
        getView().sendFormAction(parentView);
    }
}
