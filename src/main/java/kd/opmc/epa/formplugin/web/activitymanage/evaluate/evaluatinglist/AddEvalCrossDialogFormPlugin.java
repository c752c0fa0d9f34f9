/*
 * Builds a dialog that adds evaluators to indicators of evaluation objects picked in a parent
 * list, then submits them in one batch. Before binding, the grid gets one row per indicator task
 * of the selected list rows. The user picks employees through the hidden-style "depempf7" picker,
 * reached by clicking the evaluator cell or the "addbatch" button. afterF7Select turns those
 * employees into validated users and writes them into every selected row. On a successful
 * "confirm", each row is checked against node and role status, eligible rows go to
 * addEvalPersonCross, and a summary is shown for any failures.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entity.AddEvalCrossVo;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;
import kd.sdk.opmc.pbs.business.workflow.model.FlowCommonResultBo;

/**
 * 添加评估人（交叉覆盖）
 */
public final class AddEvalCrossDialogFormPlugin extends HRDataBaseEdit implements
		AfterF7SelectListener, BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		BasedataEdit evalF7 = this.getView().getControl("evaluaties");
		BasedataEdit depempF7 = this.getView().getControl("depempf7");
		depempF7.addBeforeF7SelectListener(this);
		depempF7.addAfterF7SelectListener(this);
		evalF7.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Rows are created here, before binding, so the grid already holds them when it is first
		// rendered.
		this.addEntryList();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Map<String, Object> map = new HashMap<>(16);
		// Sets the grid column resize mode to "preset" through control metadata. This runs after
		// binding because the control must already exist.
		map.put("columnResizeMode", "preset");
		this.getView().updateControlMetadata("entryentity", map);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();
		if ("confirm".equals(operateKey)) {
			boolean actPerm = EvalObjUtils.checkActivityPermission(this.getView());
			if (!actPerm) {
				args.setCancel(true);
				return;
			}
		}
		// "addbatch" works only on selected grid rows. The picker it opens hands its result to
		// afterF7Select, which fills those same selected rows.
		if ("addbatch".equals(operateKey)) {
			EntryGrid entryGrid = this.getView().getControl("entryentity");
			int[] rows = entryGrid.getSelectRows();
			if (ObjectUtils.isEmpty(rows)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择要执行的数据。",
								"AddEvalCrossDialogFormPlugin_0", "opmc-epa-formplugin"));
				args.setCancel(true);
			} else {
				// The picker value is cleared before opening, so afterF7Select sees only the new
				// choice and not one left over from an earlier pick.
				this.getModel().setValue("depempf7", null);
				BasedataEdit control = this.getView().getControl("depempf7");
				control.click();
			}
		}
		if ("confirm".equals(operateKey)) {
			boolean actPerm = EvalObjUtils.checkActivityPermission(this.getView());
			if (!actPerm) {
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
			// The dialog closes after any successful confirm, even when no row was added. In that
			// case the parent receives null instead of "true".
			if (args.getOperationResult().isSuccess()) {
				// 校验并生成添加人数据
				String returnData = this.checkAndAddHanders();
				this.getView().returnDataToParent(returnData);
				this.getView().close();
			}
		}
	}

	/**
	 * Returns "true" when at least one row succeeds, otherwise null. A row is sent only if its
	 * object is on the EVAL_PROCESS node with status EVALUATING and its role status is pending,
	 * running or not active. Failure reasons pile up in one message. For example, with 5 rows, one
	 * on the wrong node and one with a wrong role status leave 3 DTOs and fail = 2. If the service
	 * then rejects one, fail = 3, the title reads total 5, success 2, fail 3, and the method
	 * returns "true".
	 */
	private String checkAndAddHanders() {
		// entryentity 数据为更新后的选择数据
		DynamicObjectCollection cols = this.getModel().getDataEntity()
				.getDynamicObjectCollection("entryentity");
		List<AssignHandlerParamDTO> addList = new ArrayList<>(10);
		StringBuilder message = new StringBuilder();
		int fail = 0;
		for (DynamicObject dy : cols) {
			DynamicObject objDy = dy.getDynamicObject("actobj");
			DynamicObject ruRole = dy.getDynamicObject("flowrurole");
			DynamicObject indicatorDy = dy.getDynamicObject("indicator");
			String roleStatus = ruRole.getString("rolestatus");
			boolean checkStatus = FlowRuRoleStatusEnum.PENDING.getCode().equals(roleStatus)
					|| FlowRuRoleStatusEnum.RUNNING.getCode().equals(roleStatus)
					|| FlowRuRoleStatusEnum.NOT_ACTIVE.getCode().equals(roleStatus);
			// 1、校验：评估流程已结束或被重置 不允许添加评估人
			// 2、校验：指标的审批角色处于待审批/审批中/未生效才允许添加评估人
			if (NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(objDy.getLong("assessnode.id"))
					&& AssessNodeStatusEnum.EVALUATING.getStatus()
					.equals(objDy.getString("nodestatus"))) {
				if (!checkStatus) {
					// A newline is added only between messages, so the text never starts with a
					// blank line.
					if (StringUtils.isNotBlank(message)) {
						message.append("\n");
					}
					String roleStatusStr = EntityMetaDataUtils
							.getEntityComboFieldItemName("pbs_flowrurole",
									"rolestatus", roleStatus);
					message.append(ResManager.loadKDString(
							"{0}（{1}）：指标“{2}”所对应的“角色”及“状态”不支持添加评估人（角色：{3}，状态：{4}）。",
							"AddEvalCrossDialogFormPlugin_2", "opmc-epa-formplugin",
							objDy.getString("employee.name"),
							objDy.getString("employee.empnumber"),
							indicatorDy.getString("indctrname"), ruRole.getString("flowdefrole.rolename"),
							roleStatusStr));
					continue;
				}
				AssignHandlerParamDTO dto = new AssignHandlerParamDTO();
				// 处理人
				List<Long> handerIds = dy.getDynamicObjectCollection("evaluaties").stream()
						.map(obj -> obj.getDynamicObject("fbasedataid").getLong("id"))
						.collect(Collectors.toList());
				dto.setActevaObj(objDy.getLong("id"));
				dto.setRoleId(ruRole.getLong("id"));
				dto.setHandlerIds(handerIds);
				dto.setHandType((short) 0);
				dto.setIndicatorId(indicatorDy.getLong("id"));
				dto.setWorkFlowType("2");
				addList.add(dto);
			} else {
				if (StringUtils.isNotBlank(message)) {
					message.append("\n");
				}
				message.append(ResManager.loadKDString("{0}（{1}）：评估流程“已结束”或被“重置”，不支持添加评估人。",
						"AddEvalCrossDialogFormPlugin_1", "opmc-epa-formplugin",
						objDy.getString("employee.name"),
						objDy.getString("employee.empnumber")));
			}

		}
		// Rows skipped by either check count as failures up front. Service-level failures are
		// added to this count below.
		fail = cols.size() - addList.size();
		ActEvalObjManageApplicationService actEvalObjManageService = new ActEvalObjManageApplicationService();
		// The service is called even when addList is empty. An empty result list simply adds no
		// further failures.
		List<AssignHandlerVO> resultList = actEvalObjManageService.addEvalPersonCross(addList);
		for (AssignHandlerVO vo : resultList) {
			if (!vo.isSuccess()) {
				String str = StringUtils.isNotBlank(message) ? "\n" + vo.getErrorMessage() : vo.getErrorMessage();
				message.append(str);
				fail++;
			}
		}
		if (fail > 0) {
			String title = ResManager.loadKDString("数据总条数：{0}，添加评估人成功：{1}，失败：{2}。",
					"AddEvalCrossDialogFormPlugin_3", "opmc-epa-formplugin",
					cols.size(), cols.size() - fail, fail
			);
			this.getView().showMessage(title, message.toString(), MessageTypes.Default);
		}
		return cols.size() - fail > 0 ? "true" : null;
	}

	/**
	 * Existing rows are deleted before the batch create, so each bind rebuilds the grid from the
	 * current parent selection. The explicit updateView pushes the rebuilt rows to the client.
	 */
	private void addEntryList() {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();
		TableValueSetter setter = new TableValueSetter();
		this.dealWithSetter(setter);
		model.deleteEntryData("entryentity");
		model.batchCreateNewEntryRow("entryentity", setter);
		model.endInit();
		this.getView().updateView("entryentity");
	}

	/**
	 * The order of the addField calls must match the value order in each addRow. Everything
	 * depends on the parent view being a list whose selected primary keys identify the evaluation
	 * objects. Indicator details are fetched once for the whole set of distinct indicator ids
	 * rather than once per task.
	 */
	private void dealWithSetter(TableValueSetter setter) {
		setter.addField("flowrurole", new Object[0]);
		setter.addField("actobj", new Object[0]);
		setter.addField("indicator", new Object[0]);
		IListView parentView = (IListView) this.getView().getParentView();
		Object[] primaryIds = parentView.getSelectedRows().getPrimaryKeyValues();
		ActEvalObjManageApplicationService actEvalObjManageService = new ActEvalObjManageApplicationService();
		Collection<DynamicObject> indicatorTaskDys = actEvalObjManageService.getIndicatorTask(primaryIds);
		// Tasks that share an indicator id map to the same details entry. Their rows then differ
		// only in the flow role.
		Set<Long> indicatorId = indicatorTaskDys.stream().map(indicatorTask -> indicatorTask.getLong("indicator")).collect(Collectors.toSet());
		Map<Long, DynamicObject> indicatorInfoMap = actEvalObjManageService.queryActObjByIndicatorId(indicatorId);
		List<AddEvalCrossVo> addEvalCrossVos = new ArrayList<>(indicatorTaskDys.size());
		for (DynamicObject indicatorTaskDy : indicatorTaskDys) {
			DynamicObject indicatorInfo = indicatorInfoMap.get(indicatorTaskDy.getLong("indicator"));
			AddEvalCrossVo addEvalCrossVo = new AddEvalCrossVo(indicatorTaskDy.getLong("rutask.flowrurole.id"), indicatorInfo.getLong("actevalobj.id"), indicatorInfo.getLong("id"));
			addEvalCrossVos.add(addEvalCrossVo);
		}
		// Sorting by evaluation object id keeps all indicator rows of one object next to each
		// other in the grid.
		addEvalCrossVos.sort(Comparator.comparing(AddEvalCrossVo::getActEvalObj));
		for (AddEvalCrossVo vo : addEvalCrossVos) {
			setter.addRow(new Object[]{
					vo.getFlowRuRole(),
					vo.getActEvalObj(),
					vo.getCrossIndicator()});
		}
	}

	@Override
	public void afterF7Select(AfterF7SelectEvent evt) {
		String fieldKey = ((Control) evt.getSource()).getKey();
		if ("depempf7".equals(fieldKey)) {
			EntryGrid entryGrid = this.getView().getControl("entryentity");
			int[] rows = entryGrid.getSelectRows();
			DynamicObjectCollection depemps = (DynamicObjectCollection) this.getModel()
					.getValue("depempf7");
			if (depemps.size() > 100) {
				this.getView().showTipNotification(
						ResManager.loadKDString("评估人个数最多为100，请重新选择。",
								"AddEvalCrossDialogFormPlugin_4", "opmc-epa-formplugin"
						));
				this.getModel().setValue("evaluaties", null, rows[0]);
			} else {
				List<Long> depempIds = depemps.stream()
						.map(dy -> dy.getDynamicObject("fbasedataid").getLong("id"))
						.collect(Collectors.toList());
				ActEvalObjManageApplicationService actEvalObjManageService = new ActEvalObjManageApplicationService();
				List<Long> userIds = actEvalObjManageService.getUserIdsByEmployeeIds(depempIds);
				List<FlowCommonResultBo> flowCommonResultBos = actEvalObjManageService
						.verifyUserIsValid(userIds);
				for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
					if ("-1".equals(flowCommonResultBo.getCode())) {
						this.getView().showErrorNotification(flowCommonResultBo.getMessage());
						// Without a row index this clears the evaluator value of the model's
						// current row, not of every selected row.
						this.getModel().setValue("evaluaties", null);
						return;
					}
				}
				if (CollectionUtils.isNotEmpty(userIds)
						&& userIds.size() == flowCommonResultBos.size()) {
					DynamicObjectCollection cols = (DynamicObjectCollection) this.getModel()
							.getValue("evaluaties", rows[0]);
					DynamicObjectCollection handerCols = new DynamicObjectCollection();
					userIds.forEach(eval -> {
						// Each element is created with the item type of the row's evaluator
						// collection, so it fits the multi-basedata field. Both the loaded user
						// object and its id are set on it.
						DynamicObject hander = new DynamicObject(cols.getDynamicObjectType());
						DynamicObject dynamicObject = BusinessDataServiceHelper
								.loadSingle(eval, "bos_user");
						hander.set("fbasedataid", dynamicObject);
						hander.set("fbasedataid_id", eval);
						handerCols.add(hander);
					});
					// The same handler collection is assigned to every selected row, so a batch
					// pick gives all those rows an identical evaluator list.
					for (int index : rows) {
						this.getModel().setValue("evaluaties", handerCols, index);
					}
				} else {
					this.getView().showErrorNotification(
							ResManager.loadKDString("所选处理人的系统账号已禁用或已失效，请重新选择。",
									"AddEvalCrossDialogFormPlugin_5",
									"opmc-epa-formplugin"
							));
				}
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String fieldKey = evt.getProperty().getName();
		if ("evaluaties".equals(fieldKey)) {
			evt.setCancel(true);
			this.getModel().setValue("depempf7", null);
			BasedataEdit control = this.getView().getControl("depempf7");
			control.click();
		} else if ("depempf7".equals(fieldKey)) {
			FormShowParameter formShowParameter = evt.getFormShowParameter();
			formShowParameter.setCustomParam("showeffect", "0");
		}
	}

}
