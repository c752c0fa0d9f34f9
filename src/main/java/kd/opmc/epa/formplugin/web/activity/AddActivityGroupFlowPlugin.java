/*
 * Lets the user pick one flow from an assessment activity's performance workflow and returns the
 * flow id to the parent page. When the dialog is created, the activity's workflow is located and
 * its flows fill the flowentry grid. Confirm is validated in beforeDoOperation. It is cancelled if
 * no row is selected or if the selected flow no longer appears in any performance workflow.
 * afterDoOperation reads the same first selected row and returns its flow id to the parent.
 */
package kd.opmc.epa.formplugin.web.activity;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;

/**
 * 选择考核活动绩效流程中的流程，并将所选流程返回父页面
 */
public final class AddActivityGroupFlowPlugin extends HRDynamicFormBasePlugin {

    protected static final String FLOW_ENTRY = "flowentry";
    private static final String STR_CONFIRM = "confirm";


    /**
     * 数据创建后调用的方法
     *
     * @param afterCreateNewDataEventArgs 事件参数对象
     */
    @Override
    public void afterCreateNewData(EventObject afterCreateNewDataEventArgs) {
        super.afterCreateNewData(afterCreateNewDataEventArgs);
        queryRuleFlow();
    }

    /**
     * Rows are collected in a TableValueSetter whose field order, flowid then isdefault, must
     * match the value order in each addRow. Each source row's isdefaultflow is copied into
     * isdefault. Creation runs between beginInit and endInit, and then the grid is refreshed.
     */
    private void queryRuleFlow() {
        DynamicObjectCollection flowEntry = getFlowEntry();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter setter = new TableValueSetter(new String[0]);
        model.beginInit();
        setter.addField("flowid", new Object[0]);
        setter.addField("isdefault", new Object[0]);

        for (DynamicObject dynamicObject : flowEntry) {
            setter.addRow(new Object[]{dynamicObject.get("flowid"), dynamicObject.get("isdefaultflow")});
        }

        model.batchCreateNewEntryRow("flowentry", setter);
        model.endInit();
        this.getView().updateView("flowentry");
    }

    private DynamicObjectCollection getFlowEntry() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The value is cast to Long, so the caller must pass activityId as a Long.
        Long activityId = (Long) customParams.get("activityId");
        AssessActivityApplicationService ACTIVITY_APPLICATION_SERVICE = new AssessActivityApplicationService();
        DynamicObject activityDy = ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
        long perfWorkFlowId = activityDy.getLong("perfworkflow.id");
        // When the activity's own perfworkflow id is 0, the id comes from
        // executescheme.perfworkflow instead; for example, 0 and 1001 give 1001.
        if (perfWorkFlowId == 0L) {
            perfWorkFlowId = activityDy.getLong("executescheme.perfworkflow.id");
        }
        PerfWorkFlowDomainService PERF_WORK_FLOW_DOMAIN_SERVICE = new PerfWorkFlowDomainService();
        return PERF_WORK_FLOW_DOMAIN_SERVICE.queryAssFlowById(perfWorkFlowId, "2");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        if (STR_CONFIRM.equals(source.getOperateKey())) {
            EntryGrid flowEntry = this.getView().getControl(FLOW_ENTRY);
            int[] selectRows = flowEntry.getSelectRows();
            // With nothing selected, a tip is shown and the operation is cancelled; otherwise only
            // the first selected row counts.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AddActivityGroupFlowPlugin_0", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
            } else {
                int selectRow = selectRows[0];
                DynamicObject entry = (DynamicObject) this.getModel().getEntryEntity("flowentry").get(selectRow);
                long flowId = entry.getLong("flowid.id");

                PerfWorkFlowEntityService perfWorkFlowEntityService = new PerfWorkFlowEntityService();
                // The check matches any performance workflow whose flowentry holds this flow id,
                // so a flow removed after the grid was filled is rejected.
                QFilter flowIdExistFilter = new QFilter("flowentry.flowid", "=", flowId);
                boolean exists = perfWorkFlowEntityService.isExists(flowIdExistFilter);
                if (!exists) {
                    this.getView().showErrorNotification(ResManager.loadKDString("已选制定流程数据不存在，请重新选择。", "ChangeFormulateFlowPlugin_1", "opmc-epa-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        if (STR_CONFIRM.equals(source.getOperateKey())) {
            EntryGrid flowEntry = this.getView().getControl(FLOW_ENTRY);
            int[] selectRows = flowEntry.getSelectRows();
            Map<String, Object> returnData = new HashMap<>(16);
            // This reads the same first selected row that beforeDoOperation validated; only its
            // flow id goes back, under the key "flowid".
            DynamicObject entry = (DynamicObject) this.getModel().getEntryEntity("flowentry").get(selectRows[0]);
            returnData.put("flowid", entry.getDynamicObject("flowid").getLong("id"));
            getView().returnDataToParent(returnData);
        }
    }
}
