/*
 * Shows and exports the outcome of a batch confirmation operation on evaluation objects, reading
 * everything from the form's "resultDate" and "operationType" custom parameters. When the form is
 * created it fills the total, success and failure count labels and lists up to five failing
 * employees with their error messages. The "exportexcel" operation rebuilds the full per-object
 * result from the same parameters, pairing a three-column header with one row per evaluation
 * object, and hands the file's download URL to the client. Both paths query the evaluation objects
 * again by id and look up each failure message by object id.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;

import org.apache.commons.collections.MapUtils;

public final class ConfirmTplFromPlugin extends AbstractBasePlugIn {

    private static final Log LOG = LogFactory.getLog(ConfirmTplFromPlugin.class);

    /**
     * The three operation-type keys that getExportData turns into localized operation names; any
     * other value is exported unchanged.
     */
    private static final String CONFIRM_URGE = "confirm_urge";
    private static final String CONFIRM_STARTUP = "confirm_startup";
    private static final String CONFIRM_RECONFIRM = "confirm_reconfirm";

    private static final String EXPORT_EXCEL = "exportexcel";
    private static final String IS_SUCCESS = "isSuccess";

    /**
     * Prefix for the failure-line labels. setModelContentByStartTask appends 1 to 5, so the form
     * needs the controls labelap11 through labelap15.
     */
    private static final String LABELAP1 = "labelap1";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter parameter = this.getView().getFormShowParameter();
        JSONObject resultData = (JSONObject) parameter.getCustomParam("resultDate");
        // Both parameters must be present or the labels keep their designed values. operationType
        // is only checked here, not used, so a form opened without it shows no counts.
        if (Objects.isNull(resultData)) {
            return;
        }
        String operationType = (String) parameter.getCustomParam("operationType");
        if (StringUtils.isEmpty(operationType)) {
            return;
        }

        setModelContentByStartTask(MapUtils.getMap(resultData, "data"));
    }

    private void setModelContentByStartTask(Map<String, Object> data) {
        // Missing counts are shown as "0" through setNull2Zero rather than left blank; for
        // example, data without "failcount" puts "0" in failnumlap.
        Integer totalcount = MapUtils.getInteger(data, "totalcount");
        Integer sucesscount = MapUtils.getInteger(data, "sucesscount");
        Integer failcount = MapUtils.getInteger(data, "failcount");
        Label totalnumlap = this.getControl("totalnumlap");
        totalnumlap.setText(setNull2Zero(totalcount));
        Label sucessnumlab = this.getControl("sucessnumlab");
        sucessnumlab.setText(setNull2Zero(sucesscount));
        Label failnumlap = this.getControl("failnumlap");
        failnumlap.setText(setNull2Zero(failcount));

        // 人员信息
        Long[] evaObjIds = ((JSONArray) data.get("id")).toJavaList(Long.class).toArray(new Long[0]);
        // "failMessageMap" holds a message only for failed ids; an id absent from it is treated as
        // a success and skipped here.
        Map<Long, String> validateMap = (Map<Long, String>) data.get("failMessageMap");

        // Indexing the fetched objects by id lets one query serve every id instead of one query
        // per id.
        Map<Long, DynamicObject> evaObjMap = new HashMap<>(16);
        ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = new ActivityEvaluationObjectDomainService();
        DynamicObject[] evaObjs = EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvaluationObjectById(Arrays.asList(evaObjIds));
        for (DynamicObject evaObj : evaObjs) {
            evaObjMap.put(evaObj.getLong("id"), evaObj);
        }
        // i is the next label suffix and advances only on failures. With ids [7, 8, 9] and
        // failures on 7 and 9, only labelap11 and labelap12 are filled.
        int i = 1;
        for (Long evaObjId : evaObjIds) {
            String errMsg = validateMap.get(evaObjId);
            if (errMsg == null) {
                continue;
            }

            DynamicObject evaObj = evaObjMap.get(evaObjId);

            String name = evaObj.getString("employee.name");
            String number = evaObj.getString("employee.empnumber");

            Label labelap1 = this.getControl(LABELAP1 + i);
            // Each line is the name and employee number run together, then a full-width colon,
            // then the message.
            labelap1.setText(MessageFormat.format("{0}{1}：{2}", name, number, errMsg));
            i++;

            // After the fifth failure i becomes 6 and the loop stops, so any further failures
            // appear only in the export.
            if (i > 5) {
                break;
            }
        }
    }

    private String setNull2Zero(Integer num) {
        return Objects.isNull(num) ? "0" : num.toString();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // Only the export operation is handled here; other operations get just the base behaviour.
        if (EXPORT_EXCEL.equals(operateKey)) {
            exportExcel();
        }
    }

    /**
     * 导出列表
     */
    private void exportExcel() {
        // 获取导出excel名称
        String excelName = ResManager.loadKDString("引出列表_操作结果_{0}", "ConfirmTplFormPlugin_0",
            "opmc-epa-formplugin", HRDateTimeUtils.format(new Date(), "yyyyMMddHHmmss"));
        // 获取导出文件头
        List<HRExportHeadObject> headDataList = getExportHead();
        // 获取导出文件内容
        List<Map<String, Object>> exportDataList = getExportData();
        // 导出数据,并获取下载路径
        String exportUrl = null;
        try {
            exportUrl = HRExportDataHelper.getExportExcelUrl(excelName, exportDataList, headDataList);
        } catch (IOException e) {
            LOG.error(e);
            // The IOException is logged and rethrown as a KDBizException with systemError, so the
            // operation fails and no download is sent.
            throw new KDBizException(e, BosErrorCode.systemError);
        }
        // The download action is sent only when the helper returns a non-empty URL; otherwise the
        // client does nothing.
        if (!HRStringUtils.isEmpty(exportUrl)) {
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.addAction("download", exportUrl);
        }
    }

    /**
     * 导出文件头
     */
    private List<HRExportHeadObject> getExportHead() {
        // Column keys must match the keys getExportData puts into each row (operateKey,
        // IS_SUCCESS, return_str), and the column order follows the list order.
        List<HRExportHeadObject> headDataList = new ArrayList<>();
        // 操作信息
        headDataList.add(new HRExportHeadObject("operateKey",
            ResManager.loadKDString("操作信息", "ConfirmTplFormPlugin_1", "opmc-epa-formplugin")));
        // 状态
        headDataList
            .add(new HRExportHeadObject(IS_SUCCESS, ResManager.loadKDString("状态", "ConfirmTplFormPlugin_2", "opmc-epa-formplugin")));
        // 处理结果
        headDataList.add(new HRExportHeadObject("return_str",
            ResManager.loadKDString("处理结果", "ConfirmTplFormPlugin_3", "opmc-epa-formplugin")));
        return headDataList;
    }

    /**
     * 导出文件内容
     */
    private List<Map<String, Object>> getExportData() {
        List<Map<String, Object>> exportDataList = new ArrayList<>(10);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String operationType = (String) parameter.getCustomParam("operationType");
        // A known key becomes a localized operation name, and that name fills the operation column
        // of every row.
        if (HRStringUtils.equals(operationType, CONFIRM_URGE)) {
            operationType = ResManager.loadKDString("催办", "ConfirmTplFormPlugin_4", "opmc-epa-formplugin");
        } else if (HRStringUtils.equals(operationType, CONFIRM_STARTUP)) {
            operationType = ResManager.loadKDString("启动确认", "ConfirmTplFormPlugin_5", "opmc-epa-formplugin");
        } else if (HRStringUtils.equals(operationType, CONFIRM_RECONFIRM)) {
            operationType = ResManager.loadKDString("再次发起", "ConfirmTplFormPlugin_6", "opmc-epa-formplugin");
        }
        JSONObject resultDate = (JSONObject) parameter.getCustomParam("resultDate");
        Map<String, Object> data = MapUtils.getMap(resultDate, "data");
        Long[] evaObjIds = ((JSONArray) data.get("id")).toJavaList(Long.class).toArray(new Long[0]);
        Map<Long, String> validateMap = (Map<Long, String>) data.get("failMessageMap");

        Map<Long, DynamicObject> evaObjMap = new HashMap<>(16);
        ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = new ActivityEvaluationObjectDomainService();
        DynamicObject[] evaObjs = EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvaluationObjectById(Arrays.asList(evaObjIds));
        for (DynamicObject evaObj : evaObjs) {
            evaObjMap.put(evaObj.getLong("id"), evaObj);
        }

        // Unlike the form labels, every id gets a row, with no limit of five.
        for (Long evaObjId : evaObjIds) {
            DynamicObject evaObj = evaObjMap.get(evaObjId);

            String name = evaObj.getString("employee.name");
            String number = evaObj.getString("employee.empnumber");
            Map<String, Object> row = new HashMap<>(16);
            row.put("operateKey", operationType);

            // Each row starts as a success and switches to failure text only when failMessageMap
            // has a message for that id.
            String isSuccessStr = ResManager.loadKDString("成功", "ConfirmTplFormPlugin_7",  "opmc-epa-formplugin");
            String isSuccessMsg = MessageFormat.format("{0}{1}：{2}", name, number,
                ResManager.loadKDString("操作成功", "ConfirmTplFormPlugin_8", "opmc-epa-formplugin"));
            String errMsg = validateMap.get(evaObjId);
            if (errMsg != null) {
                isSuccessStr = ResManager.loadKDString("失败", "ConfirmTplFormPlugin_9", "opmc-epa-formplugin");
                isSuccessMsg = MessageFormat.format("{0}{1}：{2}", name, number, errMsg);
            }
            row.put(IS_SUCCESS, isSuccessStr);
            row.put("return_str", isSuccessMsg);
            exportDataList.add(row);

        }
        return exportDataList;
    }

}
