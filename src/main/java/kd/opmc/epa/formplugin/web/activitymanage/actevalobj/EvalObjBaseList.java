/*
 * Configures the assessed-object lists of one assessment activity. The activity id comes from the
 * "activity" custom parameter of the form show parameter. The F7 pickers for group and flow node
 * are limited to that activity's groups and to the shown nodes of its workflow. The filter panel's
 * combo items are built from the same sources. After an operation, the plugin either refreshes the
 * parent view or opens a modal import form with the chosen object ids. It also pins the employee
 * columns, styles the list and turns off custom sums.
 */
package kd.opmc.epa.formplugin.web.activitymanage.actevalobj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.utils.BosListUtil;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * 被考核主管理 列表基类
 *
 */
@SuppressWarnings("unchecked")
public class EvalObjBaseList extends HRDataBaseList {

	/**
	 * 考核节点自定义名称字段标识
	 */
	private static final String PASSESSNODE_CUSTOMNAME = "passessnode.customname";
	private static final String PASSESSNODE_ID = "passessnode.id";
	private static final String PERFFILE_PMDPERSON_NAME = "perffile.pmdperson.name";
	/**
	 * Fixed business field number that every person F7 lookup on this list is filtered by.
	 */
	private static final String BUSSINESSFIELD_NUMBER = "105010_S";

	/**
	 * 日志
	 */
	private static final Log LOG = LogFactory.getLog(EvalObjBaseList.class);

	/**
	 * F7过滤
	 */
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {

		// The base filters are applied first, then this method appends its own QFilters to the
		// list it gets from args, changing that list in place.
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		// A new service is made on each call, so no state is kept between F7 events.
		AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE =
				new AssessActivityApplicationService();

		// 过滤考核分组
		if ("assgroup.name".equals(fieldName) || "assgroup.id".equals(fieldName)) {

			List<QFilter> qFilters = args.getQfilters();
			// This branch has no null checks of its own, so it needs the list to have been opened
			// with an activity id that resolves to a record.
			Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
			DynamicObject activity =
					ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
			DynamicObjectCollection assgroupentry = activity.getDynamicObjectCollection("assgroupentry");
			// Collects the group id of each group entry. For example, entries for groups 11 and 12
			// give the filter id in (11, 12), and no entries give an empty in-list, which matches
			// nothing.
			List<Long> ids = (List<Long>)assgroupentry.stream().map(dy -> dy.getDynamicObject("assgroup").getLong("id"))
					.collect(Collectors.toList());
			qFilters.add(new QFilter("id", "in", ids));
		}else if (PASSESSNODE_CUSTOMNAME.equals(fieldName) || PASSESSNODE_ID.equals(fieldName)) {
			Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
			DynamicObject activityDynObj =
					ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
			List<QFilter> qFilters = args.getQfilters();
			long perfWorkFlowId = activityDynObj.getLong("perfworkflow.id");
			// Keeps only nodes flagged as shown that belong to the activity's workflow, the same
			// rule buildNodeComboItems uses for the panel combos.
			qFilters.add(new QFilter("isshow", "=", "1"));
			qFilters.add(new QFilter("defproc", "=", perfWorkFlowId));
		}else if(PERFFILE_PMDPERSON_NAME.equals(fieldName)) {
			List<QFilter> qFilters = args.getQfilters();
			qFilters.add(new QFilter("bussinessfield.number", "=", BUSSINESSFIELD_NUMBER));
		}
	}

	/**
	 * 初始化过滤面板时添加过滤部分
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {

		// Each list is built once per init and then shared by every matching column.
		List<ComboItem> combos = this.buildComboItems();
		List<ComboItem> nodeCombos = buildNodeComboItems();
		List<SchemeFilterColumn> schemeFilterCols =
				args.getSchemeFilterColumns().stream().map(filterFilterCol -> (SchemeFilterColumn)filterFilterCol)
						.collect(Collectors.toList());

		for (SchemeFilterColumn schemeFilterColumn : schemeFilterCols) {
			String fieldName = schemeFilterColumn.getFieldName();
			if (HRStringUtils.equals(fieldName, PASSESSNODE_CUSTOMNAME)) {
				// Scheme filter columns get only the node combos; the group combos are set on
				// common filter columns alone.
				schemeFilterColumn.setComboItems(nodeCombos);
			}
		}

		List<CommonFilterColumn> commonFilterCols =
				args.getCommonFilterColumns().stream().map(commonFilterCol -> (CommonFilterColumn)commonFilterCol)
						.collect(Collectors.toList());
		for (CommonFilterColumn commonFilterColumn : commonFilterCols) {
			String fieldName = commonFilterColumn.getFieldName();
			if (HRStringUtils.equals(fieldName, "assgroup.name")) {
				commonFilterColumn.setComboItems(combos);
			}
			if (HRStringUtils.equals(fieldName, PASSESSNODE_CUSTOMNAME)) {
				commonFilterColumn.setComboItems(nodeCombos);
			}
		}
	}

	/**
	 * 创建下拉选项，考核分组
	 */
	private List<ComboItem> buildComboItems() {

		// Every early return below hands back this empty list, so a missing activity, group entry
		// or workflow leaves the combo without options instead of failing.
		List<ComboItem> combos = new ArrayList<>(10);

		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");

		if (activityId == null) {
			return combos;
		}
		AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE =
				new AssessActivityApplicationService();
		DynamicObject activity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);

		if (activity == null) {
			return combos;
		}
		DynamicObjectCollection assgroupentry = activity.getDynamicObjectCollection("assgroupentry");

		if (assgroupentry == null) {
			return combos;
		}
		DynamicObject[] assessGroup =
				(DynamicObject[])assgroupentry.stream().map(dy -> dy.getDynamicObject("assgroup")).toArray(DynamicObject[]::new);

		// Entries with no group are skipped. The id and the value are both the group's primary key
		// as a string, and the caption is its name.
		for (DynamicObject group : assessGroup) {
			if (group == null) {
				continue;
			}
			ComboItem item = new ComboItem();
			item.setId(String.valueOf(group.getPkValue()));
			item.setCaption(new LocaleString(group.getString("name")));
			item.setValue(String.valueOf(group.getPkValue()));
			combos.add(item);
		}
		return combos;
	}

	/**
	 * 创建下拉选项，流程节点自定义名称
	 */
	private List<ComboItem> buildNodeComboItems() {

		List<ComboItem> combos = new ArrayList<>(10);

		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");

		if (activityId == null) {
			return combos;
		}
		AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE =
				new AssessActivityApplicationService();
		DynamicObject activityDynObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);

		if (activityDynObj == null) {
			return combos;
		}
		// The node options come from the workflow linked to the activity, not from the activity
		// itself.
		long perfWorkFlowId = activityDynObj.getLong("perfworkflow.id");
		PerfWorkFlowDomainService PERF_WORK_FLOW_DOMAIN_SERVICE = new PerfWorkFlowDomainService();
		DynamicObject workFlowDynObj =
				PERF_WORK_FLOW_DOMAIN_SERVICE.loadSingleWorkFlow(perfWorkFlowId);
		if(workFlowDynObj == null){
			return combos;
		}
		DynamicObjectCollection workEntryEntity = workFlowDynObj.getDynamicObjectCollection("entryentity");
		if (workEntryEntity == null) {
			return combos;
		}
		for (DynamicObject group : workEntryEntity) {
			// Skips entries flagged as hidden, so the panel combo offers the same nodes the F7
			// filter allows.
			if (group == null || !group.getBoolean("isshow")) {
				continue;
			}
			ComboItem item = new ComboItem();
			item.setId(String.valueOf(group.getPkValue()));
			item.setCaption(new LocaleString(group.getString("customname")));
			item.setValue(String.valueOf(group.getPkValue()));
			combos.add(item);
		}
		return combos;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

		super.afterDoOperation(afterDoOperationEventArgs);
		final String operateKey = afterDoOperationEventArgs.getOperateKey();
		// Only the refresh and import operations get extra handling; all other keys end after the
		// base handling.
		switch (operateKey) {
			case "refresh": {
				// Refreshes the parent view as well, so its counts follow this list after a
				// refresh.
				refreshCount();
				break;
			}
			case "importindsoi": {
				// The ids are worked out before the form opens, from the selected rows or, if none
				// are selected, from the node and status.
				Object[] selectIds = getImportIds();
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("epa_importindsoistart");
				MainEntityType entityType = EntityMetadataCache.getDataEntityType("epa_objimportscoreind");
				showParameter.setCustomParam("ListName", entityType.getDisplayName().getLocaleValue());
				showParameter.setCustomParam("formId", "epa_objimportscoreind");
				showParameter.setCustomParam("RealPermissionEntityId", "epa_objimportscoreind");
				// Fixed permission item id passed to the import form as it stands.
				showParameter.setCustomParam("PermissionItemId", "4730fc9f000003ae");
				// Passes the activity id on, so the import form works on the same activity.
				showParameter.setCustomParam("activity", this.getView().getFormShowParameter().getCustomParam("activity"));
				showParameter.setCustomParam("ServiceAppId", "epa");
				showParameter.setCustomParam("selectIds", selectIds);
				// Opens as a modal with rights already granted, so the form itself does not run a
				// permission check.
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				showParameter.setHasRight(true);
				getView().showForm(showParameter);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * 获取导入节点考核对象ids
	 *
	 */
	private Object[] getImportIds() {
		Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
		ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE =
				new ActEvalObjManageApplicationService();
		// Selected rows take priority and are returned as they are; the node and status lookup
		// below runs only when nothing is selected.
		if (!ObjectUtils.isEmpty(primaryKeyValues)) {
			return primaryKeyValues;
		}
		Long activityId =
				(Long)this.getView().getFormShowParameter().getCustomParam("activity");
		Integer nodeIndex =
				(Integer)this.getView().getFormShowParameter().getCustomParam("nodeindex");
		String formId = this.getView().getFormShowParameter().getFormId();
		// Default node id, which is replaced only for the pending-evaluation form.
		Long nodeId = NodeTabMapEnum.EVAL_PROCESS.getNodeId();
		String nodeStatus;
		boolean isComplete = false;
		if ("epa_tobeevaltemplate".equals(formId)) {
			// Steps back to the node before the current one. For example, nodeindex 3 becomes 2,
			// and both the node id and the expected status come from that node. This unboxes the
			// parameter, so the form must carry nodeindex.
			nodeIndex -= 1;
			nodeId = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getNodeIdByActIdAndIndex(activityId,
					nodeIndex);
			nodeStatus = AssessNodeStatusEnum.getLastNodeStatus(nodeId).getStatus();
		} else if ("epa_evallisttemplate".equals(formId)) {
			// For the evaluation-list form, objects in evaluating status are wanted.
			nodeStatus = AssessNodeStatusEnum.EVALUATING.getStatus();
		} else {
			// Any other form id counts as the completed view and asks for evaluated objects with
			// isComplete set.
			nodeStatus = AssessNodeStatusEnum.EVALUATED.getStatus();
			isComplete = true;
		}
		DynamicObject[] actObjIds =
				ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getActObjIds(activityId, nodeIndex,
						nodeId, nodeStatus, isComplete);
		// Only the primary keys of the returned records go to the import form.
		return Arrays.stream(actObjIds).map(DataEntityBase::getPkValue).toArray();
	}

	/**
	 * 刷新父界面
	 */
	private void refreshCount() {
		IFormView parentView = this.getView().getParentView();
		// A list opened without a parent view skips the refresh.
		if (!ObjectUtils.isEmpty(parentView)) {
			parentView.invokeOperation("refresh");
			// Sends the parent's actions along with this view's response after the parent's
			// refresh operation has run.
			this.getView().sendFormAction(parentView);
		}
	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		// 固定列
		final List<String> fixedColumnList = Arrays.asList("employee.headsculpture", "employee.name",
				"employee.empnumber");
		LOG.info("EvalObjBaseList.beforeCreateListColumns fixedColumnList : {}", fixedColumnList);
		fixedColumnList.forEach(column -> {
			LOG.info("EvalObjBaseList.beforeCreateListColumns  column : {}", column);
			// Columns missing from this list are skipped, so a template without one of these
			// fields is left as it is.
			if (args.getListColumn(column) != null) {
				LOG.info(
						"EvalObjBaseList.beforeCreateListColumns  args.getListColumn(column) != null : {}",
						column);
				args.getListColumn(column).setFixed(true);
			}
		});
	}

	@Override
	public void beforeBindData(EventObject eventObject) {
		super.beforeBindData(eventObject);
		// Sets a white background and grip and margin settings on every data bind.
		BosListUtil.setListBgColor(getView(), "#ffffff");
		BosListUtil.setGripAndMargin(getView());
	}

	@Override
	public void setEnableCustomSum(EnableCustomSumEvent args) {
		// 关闭列表自定义合计
		args.setEnableCustomSum(false);
		// The flag is set to false before the call is passed on to super.
		super.setEnableCustomSum(args);
	}
}
