/*
 * Shows the process nodes of one calibration group's running calibration flow so their handlers
 * can be changed. When the form is not opened as a new record, it reads the group's ruproc id,
 * fetches that flow, sorts its nodes by index and fills the procentry rows with each node's name,
 * type, status, first handler and task id. Save is allowed only if the permission check returns no
 * message and the group still exists. After any operation other than refresh, the form closes on
 * success and refreshes on failure. Changing a row's dealuser sets that row's ischange flag.
 */
package kd.opmc.epa.formplugin.web.calibration;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.formplugin.web.calibration.utils.CalibUtils;
import kd.opmc.pbs.business.domain.workflow.model.CalibrationRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.CalibrationWFRunBo;
import kd.opmc.pbs.business.domain.workflow.service.CalibrationFlowRunDomainService;

public final class CalibGroupChangeHandlerPlugin extends HRDynamicFormBasePlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        renderProcEntryData();
    }

    public void renderProcEntryData() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // The form must be opened with a calibgroupid custom parameter that holds a numeric
        // string. Long.valueOf throws on null or non-numeric text.
        if (OperationStatus.ADDNEW != status) {
            this.getView().getModel().getDataEntity(true);
            Long calibgroupid = Long.valueOf(((String) this.getView().getFormShowParameter().getCustomParam("calibgroupid")));
            HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("epa_calibgroup");
            // The group is assumed to exist. If no row matches, reading index 0 throws
            // ArrayIndexOutOfBoundsException.
            DynamicObject[] calibgroupobj = baseServiceHelper.query("id,ruproc", new QFilter[]{new QFilter("id", "=", calibgroupid)});
            // This list holds the group's ruproc id, which is the key the flow service takes and
            // returns.
            ArrayList<Long> calibgroupidList = new ArrayList<>();
            calibgroupidList.add(calibgroupobj[0].getLong("ruproc.id"));
            CalibrationFlowRunDomainService CALIBRATIONFLOWRUNDOMAINSERVICE = new CalibrationFlowRunDomainService();
            Map<Long, CalibrationWFRunBo> calibrationRuFlows = CALIBRATIONFLOWRUNDOMAINSERVICE.getCalibrationRuFlows(calibgroupidList);
            // With no running flow, procentry is left empty.
            if (calibrationRuFlows == null || calibrationRuFlows.size() == 0) {
                return;
            }
            CalibrationWFRunBo calibrationWFRunBo = calibrationRuFlows.get(calibgroupobj[0].getLong("ruproc.id"));
            if (calibrationWFRunBo != null) {
                List<CalibrationRuNodeBo> calibrationRuNodeBoList = calibrationWFRunBo.getCalibrationRuNodeBoList();
                if (calibrationRuNodeBoList != null) {
                    // Nodes are sorted by ascending index, so indexes 3, 1, 2 become 1, 2, 3. A
                    // comparison that involves a null node counts the two as equal.
                    calibrationRuNodeBoList.sort(new Comparator<CalibrationRuNodeBo>() {
                        @Override
                        public int compare(CalibrationRuNodeBo o1, CalibrationRuNodeBo o2) {
                            if (o1 != null && o2 != null) {
                                return o1.getIndex() - o2.getIndex();
                            }
                            return 0;
                        }
                    });
                }
                AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                // Every exit after beginInit, including the path for a null node list, calls
                // endInit.
                model.beginInit();
                // The order in which fields are added sets the column order for each addRow array:
                // name, type, status, handler, task id.
                TableValueSetter vs = new TableValueSetter(new String[0]);
                vs.addField("nodename", new Object[0]);
                vs.addField("nodetypename", new Object[0]);
                vs.addField("nodeStatus", new Object[0]);
                vs.addField("dealuser", new Object[0]);
                vs.addField("taskid", new Object[0]);
                if (calibrationRuNodeBoList == null) {
                    model.endInit();
                    return;
                }
                for (CalibrationRuNodeBo nodeBo : calibrationRuNodeBoList) {
                    if (nodeBo == null) {
                        continue;
                    }
                    String nodeName = nodeBo.getNodeName();
                    List<Long> userIdList = nodeBo.getUserIdList();
                    String nodeTypeName = nodeBo.getNodeTypeName();
                    String nodeStatus = nodeBo.getNodeStatus();
                    Long taskId = nodeBo.getTaskId();
                    // A node with no handlers gets 0 as its dealuser. A node with several handlers
                    // shows only the first, so [101, 102] shows 101.
                    if (userIdList == null || userIdList.isEmpty()) {
                        vs.addRow(new Object[]{nodeName, nodeTypeName, nodeStatus, Long.valueOf(0L), taskId});
                        continue;
                    }
                    vs.addRow(new Object[]{nodeName, nodeTypeName, nodeStatus, userIdList.get(0), taskId});
                }
                model.batchCreateNewEntryRow("procentry", vs);
                model.endInit();
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Only save is checked here. An empty permission message means the user passed the check.
        if ("save".equals(operateKey)) {
            String permMsg = CalibUtils.calibGroupChgHandlerPermCheck();
            if (HRStringUtils.isEmpty(permMsg)) {
                Long calibgroupid = Long.valueOf(((String) this.getView().getFormShowParameter().getCustomParam("calibgroupid")));
                HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("epa_calibgroup");
                // If the group was deleted after this form opened, the save is cancelled and the
                // user is asked to refresh.
                boolean exists = baseServiceHelper.isExists(calibgroupid);
                if (!exists) {
                    getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。",
                            "CalibGroupChangeHandlerPlugin_0",
                            "opmc-epa-formplugin"));
                    args.setCancel(true);
                }
            } else {
                getView().showErrorNotification(permMsg);
                args.setCancel(true);
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Refresh is skipped because the failure branch below invokes refresh itself. Without this
        // return, that refresh would come back here and either close the form or refresh again.
        if ("refresh".equals(operateKey)) {
            return;
        }
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        boolean success = operationResult.isSuccess();
        if (success) {
            this.getView().close();
        } else {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        IDataEntityProperty property = args.getProperty();
        if ("dealuser".equals(property.getName())) {
            // Only the first change in the change set is used to find the edited row.
            int rowIndex = args.getChangeSet()[0].getRowIndex();
            DynamicObjectCollection procentry = this.getView().getModel().getEntryEntity("procentry");
            DynamicObject dynamicObject = (DynamicObject) procentry.get(rowIndex);
            // The ischange flag marks this row as having its handler edited.
            dynamicObject.set("ischange", true);
        }
    }
}
