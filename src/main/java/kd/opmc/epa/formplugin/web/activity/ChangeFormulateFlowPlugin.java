/*
 * Fills a grid with the formulation flows of the performance workflow given by "perfWorkFlowId",
 * lets the user pick rows, and returns the chosen flow ids to the parent form. The data flows from
 * the domain service query, through a map keyed by flow id, into "flowentry" rows while the model
 * is being created. On "confirm" the first selected flow is checked to still exist before the
 * operation may run. Afterwards every selected flow id goes back to the parent as a map.
 */
package kd.opmc.epa.formplugin.web.activity;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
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
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;

/**
 * 发起异动面谈 选择制定流程
 *
 */
public final class ChangeFormulateFlowPlugin extends HRDynamicFormBasePlugin {

    /**
     * Grid key, shared by the data-loading code and both operation handlers.
     */
    protected static final String FLOW_ENTRY = "flowentry";

    private static final String STR_CONFIRM = "confirm";

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        queryRuleFlow();
    }

    /**
     * The rows are made in one batch through a TableValueSetter, which holds the columns flowid,
     * flowvid and isdefault. The batch runs between beginInit and endInit, and the grid is redrawn
     * after endInit.
     */
    private void queryRuleFlow() {
        Map<Long, Tuple<Long, Boolean>> flowIdMap = getFlowIdMapById();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter setter = new TableValueSetter(new String[] {});
        model.beginInit();
        setter.addField("flowid", new Object[0]);
        setter.addField("flowvid", new Object[0]);
        setter.addField("isdefault", new Object[0]);
        // The map is a HashMap, so row order does not follow the query order. The "flowvid" column
        // receives the same flow id as "flowid", because the tuple's first item is taken from
        // "flowid".
        for (Map.Entry<Long, Tuple<Long, Boolean>> entry : flowIdMap.entrySet()) {
            setter.addRow(new Object[] {entry.getKey(), entry.getValue().item1, entry.getValue().item2});
        }
        model.batchCreateNewEntryRow(FLOW_ENTRY, setter);
        model.endInit();
        this.getView().updateView(FLOW_ENTRY);
    }

    private Map<Long, Tuple<Long, Boolean>> getFlowIdMapById() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The parameter must be a Long or the cast fails.
        Long perfWorkFlowId = (Long) customParams.get("perfWorkFlowId");

        // 按当前表单区分制定流程类型
        String formId = this.getView().getFormShowParameter().getFormId();
        // The flow type queried depends only on the form id: "3" for "epa_changeinterview", "1"
        // for every other form.
        String workFlowType =
                HRStringUtils.equals(formId, "epa_changeinterview") ? "3" : "1";
        PerfWorkFlowDomainService perfWorkFlowDomainService = new PerfWorkFlowDomainService();
        DynamicObjectCollection flowEntry = perfWorkFlowDomainService.queryAssFlowById(perfWorkFlowId, workFlowType);
        if (CollectionUtils.isEmpty(flowEntry)) {
            // No flows give an empty map, which leaves the grid with no rows.
            return new HashMap<>(16);
        }
        // The rows are keyed by flow id; when two rows share a flow id, the later one wins and
        // only one grid row is shown.
        return flowEntry.stream().collect(Collectors.toMap(flow -> flow.getLong("flowid"),
                flow -> new Tuple<>(flow.getLong("flowid"),
                        flow.getBoolean("isdefaultflow")),
                (v1, v2) -> v2));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        if (STR_CONFIRM.equals(source.getOperateKey())) {
            EntryGrid flowEntry = (EntryGrid) this.getView().getControl(FLOW_ENTRY);
            int[] selectRows = flowEntry.getSelectRows();
            // 参数校验
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString( "请选择要执行的数据。",
                        "ChangeFormulateFlowPlugin_0", "opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }
            // Only the first selected row is checked for existence, although afterDoOperation
            // returns every selected row.
            int selectRow = selectRows[0];
            DynamicObject entry = this.getModel().getEntryEntity(FLOW_ENTRY).get(selectRow);
            long flowId = entry.getLong("flowid");
            // 检查制定流程是否存在
            PerfWorkFlowEntityService perfWorkFlowEntityService = new PerfWorkFlowEntityService();
            // Existence means that some workflow still has an entry row with this flow id.
            QFilter flowIdExistFilter = new QFilter("flowentry.flowid", "=", flowId);
            if (!perfWorkFlowEntityService.isExists(flowIdExistFilter)) {
                this.getView().showErrorNotification(ResManager.loadKDString( "已选制定流程数据不存在，请重新选择。",
                        "ChangeFormulateFlowPlugin_1", "opmc-epa-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        if (STR_CONFIRM.equals(source.getOperateKey())) {
            EntryGrid flowEntry = (EntryGrid) this.getView().getControl(FLOW_ENTRY);
            int[] selectRows = flowEntry.getSelectRows();
            // The map key and value are both the flow id, e.g. selected flows 10 and 20 give
            // {10=10, 20=20}.
            Map<Long, Long> returnData = new HashMap<>(16);
            for (int selectRow : selectRows) {
                DynamicObject entry = this.getModel().getEntryEntity(FLOW_ENTRY).get(selectRow);
                long flowId = entry.getLong("flowid");
                returnData.put(flowId, flowId);
            }
            this.getView().returnDataToParent(returnData);
        }
    }
}
