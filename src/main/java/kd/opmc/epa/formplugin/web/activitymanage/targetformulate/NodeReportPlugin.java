/*
 * Builds the rows of a workflow report for one process run, taking the run id and a type flag from
 * the query's custom parameters and returning either task-level or node-level data from the
 * workflow service.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;

public class NodeReportPlugin extends AbstractReportListDataPlugin {
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		return super.getColumns(columns);
	}

	public DataSet query(ReportQueryParam reportQueryParam, Object obj) throws Throwable {
		// The cast requires the caller to store PROC_RU_ID as a Long.
		final Long procRuId = (Long)reportQueryParam.getCustomParam().get("PROC_RU_ID");
		final String type =  (String)reportQueryParam.getCustomParam().get("type");
		FlowRuProcApplicationService flowRuNodeApplicationService = new  FlowRuProcApplicationService();
		// Only type "0" selects task rows; any other value selects node rows.
		if(HRStringUtils.equals("0", type)) { //任务
			return flowRuNodeApplicationService.queryFlowTaskReportDataSet(procRuId);
		}else {
			return flowRuNodeApplicationService.queryFlowNodeReportDataSet(procRuId);
		}
	}
}
