/*
 * Presents the outcome of copying indicator values. Everything it shows comes from the caller's
 * custom parameters: title, msgs (a JSON list of messages), errorReason (a JSON list of error row
 * maps), isgroup and groupname. afterCreateNewData picks the plain or group title, shows at most
 * two messages and reveals the detail link and error download button when there is more to see.
 * afterDoOperation fills the detail grid on showdetail, or exports the error rows to Excel on
 * download_error. Whether isgroup is present, not its value, picks the group layout for both the
 * title and the export columns.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 *
 * 描述 : 复制上期指标值结果界面插件
 *
 */
public final class CopyIndicatorResultFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // Every optional control starts hidden and is revealed below only when the parameters call
        // for it.
        this.getView().setVisible(Boolean.FALSE, new String[]{"msg1", "msg2", "detail", "opendetail"});
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        this.getView().setVisible(Boolean.FALSE, new String[]{"download_error"});
        String title = (String)formShowParameter.getCustomParam("title");
        String msgs = (String)formShowParameter.getCustomParam("msgs");
        String errorReason = (String)formShowParameter.getCustomParam("errorReason");
        Object isGroup = formShowParameter.getCustomParam("isgroup");
        Label groupTitleMsg = (Label)this.getControl("grouptitle");
        Label titleMsg = (Label)this.getControl("title");
        // Only one of the two title labels stays visible. isgroup is tested only for presence, so
        // any value at all selects grouptitle.
        if (isGroup == null) {
            titleMsg.setText(title);
            this.getView().setVisible(Boolean.FALSE, new String[]{"grouptitle"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"title"});
            groupTitleMsg.setText(title);
        }

        if (msgs != null) {
            List<String> msgList = JSON.parseObject(msgs, List.class);
            int index = 0;

            // Fills msg1 and msg2 from the first two messages. With three messages, indexes 0 and
            // 1 fill both labels, the loop stops at index 2, and opendetail is shown because the
            // list has more than two. With one message, the loop stops at index 1 and opendetail
            // stays hidden.
            while(true) {
                if (index >= 2 || index > msgList.size() - 1) {
                    if (msgList.size() <= 2) {
                        this.getView().setVisible(Boolean.FALSE, new String[]{"opendetail"});
                    } else {
                        this.getView().setVisible(Boolean.TRUE, new String[]{"opendetail"});
                    }
                    break;
                }

                String key = "msg" + (index + 1);
                Label msg = (Label)this.getControl(key);
                msg.setText(msgList.get(index));
                this.getView().setVisible(Boolean.TRUE, new String[]{key});
                ++index;
            }
        }

        if (errorReason != null) {
            List<Map<String, Object>> errors = JSON.parseObject(errorReason, List.class);
            // The download button appears only when errorReason parses to a non-empty list. The
            // export path repeats the same check.
            if (errors != null && !errors.isEmpty()) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"download_error"});
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // showdetail swaps the outline panel for the detail panel and lists every message, not
        // only the first two.
        if ("showdetail".equals(operateKey)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"outline"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"detail"});
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String msgs = (String)formShowParameter.getCustomParam("msgs");
            if (msgs != null) {
                List<String> msgList = JSON.parseObject(msgs, List.class);
                IDataModel model = this.getModel();
                // Existing rows are deleted first, so running showdetail again does not duplicate
                // messages. The rows are then created in one batch and filled by index.
                model.deleteEntryData("entryentity");
                model.batchCreateNewEntryRow("entryentity", msgList.size());

                for(int index = 0; index < msgList.size(); ++index) {
                    model.setValue("msg", msgList.get(index), index);
                }

                this.getView().updateView("entryentity");
            }
        } else if ("download_error".equals(operateKey)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object isGroup = formShowParameter.getCustomParam("isgroup");
            // Uses the same isgroup presence test as the title, so the export columns match the
            // layout the user sees.
            if (isGroup == null) {
                this.downloadCopyIndicatorError(formShowParameter);
            } else {
                this.downloadCopyGroupError(formShowParameter);
            }
        }

    }

    private void downloadCopyGroupError(FormShowParameter formShowParameter) {
        String errorReason = (String)formShowParameter.getCustomParam("errorReason");
        List<Map<String, Object>> errors = JSON.parseObject(errorReason, List.class);
        if (errors != null && !errors.isEmpty()) {
            this.makeGroupExcel(errors);
        }

    }

    private void downloadCopyIndicatorError(FormShowParameter formShowParameter) {
        String errorReason = (String)formShowParameter.getCustomParam("errorReason");
        List<Map<String, Object>> errors = JSON.parseObject(errorReason, List.class);
        if (errors != null && !errors.isEmpty()) {
            this.makeExcel(errors);
        }

    }

    private void makeGroupExcel(List<Map<String, Object>> errorDetails) {
        // The file name puts today's date, in yyyyMMdd form, into the localized template.
        String excelName = ResManager.loadKDString("错误原因_{0}", "CopyIndicatorResultFormPlugin_0", "opmc-epa-formplugin", new Object[]{HRDateTimeUtils.format(new Date(), "yyyyMMdd")});
        List<HRExportHeadObject> headDataList = this.getGroupExportHead();

        String exportUrl;
        try {
            exportUrl = HRExportDataHelper.getExportExcelUrl(excelName, errorDetails, headDataList);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.systemError, new Object[0]);
        }

        // A returned path is prefixed with the domain context URL, turned into an attachment link
        // for this form's entity and sent to the browser as a download action. An empty path
        // produces no download.
        if (!HRStringUtils.isEmpty(exportUrl)) {
            DisposableUrlParam param = new DisposableUrlParam();
            param.setEntityNum(this.getView().getEntityId());
            param.setPath(UrlService.getDomainContextUrl() + "/" + exportUrl);
            param.setPermItem("4730fc9f000004ae");
            param.setPkId(0L);
            String attachUrl = AttachmentServiceHelper.genCustomAttachUrl(param);
            IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            clientViewProxy.addAction("download", attachUrl);
        }

    }

    /**
     * Same export flow as makeGroupExcel; only the column set, taken from getExportHead, differs.
     */
    private void makeExcel(List<Map<String, Object>> errorDetails) {
        String excelName = ResManager.loadKDString("错误原因_{0}", "CopyIndicatorResultFormPlugin_0", "opmc-epa-formplugin", new Object[]{HRDateTimeUtils.format(new Date(), "yyyyMMdd")});
        List<HRExportHeadObject> headDataList = this.getExportHead();

        String exportUrl;
        try {
            exportUrl = HRExportDataHelper.getExportExcelUrl(excelName, errorDetails, headDataList);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.systemError, new Object[0]);
        }

        if (!HRStringUtils.isEmpty(exportUrl)) {
            DisposableUrlParam param = new DisposableUrlParam();
            param.setEntityNum(this.getView().getEntityId());
            param.setPath(UrlService.getDomainContextUrl() + "/" + exportUrl);
            param.setPermItem("4730fc9f000004ae");
            param.setPkId(0L);
            String attachUrl = AttachmentServiceHelper.genCustomAttachUrl(param);
            IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            clientViewProxy.addAction("download", attachUrl);
        }

    }

    /**
     * Each head object pairs a key in the error row maps with a localized caption: name, number
     * and reason, in that column order.
     */
    private List<HRExportHeadObject> getExportHead() {
        List<HRExportHeadObject> headDataList = new ArrayList(16);
        headDataList.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "CopyIndicatorResultFormPlugin_1", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("number", ResManager.loadKDString("工号", "CopyIndicatorResultFormPlugin_2", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("reason", ResManager.loadKDString("错误原因", "CopyIndicatorResultFormPlugin_3", "opmc-epa-formplugin", new Object[0])));
        return headDataList;
    }

    private List<HRExportHeadObject> getGroupExportHead() {
        List<HRExportHeadObject> headDataList = new ArrayList(16);
        // The first column's caption is taken from the groupname parameter rather than fixed text,
        // so the caller decides how the name column is titled.
        headDataList.add(new HRExportHeadObject("name", (String)this.getView().getFormShowParameter().getCustomParam("groupname")));
        headDataList.add(new HRExportHeadObject("reason", ResManager.loadKDString("错误原因", "CopyIndicatorResultFormPlugin_3", "opmc-epa-formplugin", new Object[0])));
        return headDataList;
    }
}
