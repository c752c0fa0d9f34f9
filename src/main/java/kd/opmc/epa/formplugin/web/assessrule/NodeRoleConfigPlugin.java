/*
 * Drives one role card inside a performance flow node configuration page. The card's whole state
 * lives in the "noderole" field as a NodeRoleBo serialized to JSON. Every edit re-parses that
 * JSON, changes it, writes it back and forwards it to the parent view through
 * sendRoleDataToParentPage. Setup runs in two steps: beforeBindData fills the fields and picks
 * visibility from the "flowType" parameter and the parent's "flownode" type, then afterBindData
 * locks view mode, applies sibling-wide weight and sort rules and loads tips. Toggle clicks,
 * property changes, F7 selections and the modal role-type dialog callback all end in that same
 * write-back. Sibling cards are reached through the parent's "rolePageIds" page cache.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.common.constants.FlowNodeConfigConstants;
import kd.opmc.pbs.business.external.hrpi.impl.OPMCEmployeeServiceImpl;
import kd.opmc.pbs.business.model.FlowNodeItemBo;
import kd.opmc.pbs.business.model.FlowUserBo;
import kd.opmc.pbs.business.model.NodeRoleBo;
import kd.opmc.pbs.business.tips.ShowConfigTipsUtils;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pbs.common.constants.RoleTypeConstants;
import kd.opmc.pbs.common.utils.ILocaleStringConverterUtils;

import org.apache.commons.lang3.StringUtils;

/**
 *	绩效流程节点配置表单插件
 *
 */
public final class NodeRoleConfigPlugin extends HRDataBaseEdit implements FlowNodeConfigConstants,
		AfterF7SelectListener, BeforeF7SelectListener {
	/**
	 * 注册监听器
	 *
	 * @param event
	 */
	@Override
	public void registerListener(EventObject event) {
		super.registerListener(event);
		// Each toggle comes as a pair of images. In click(), the "no..." key turns the matching
		// flag on and the plain key turns it off.
		addClickListeners("evaluatenext", "noevaluatenext", "evaluate", "noevaluate", "gradenext", "nogradenext",
				"gradelevel", "nogradelevel", "nogradecompute", "gradecompute", "nogradeedit", "gradeedit",
				"noscorenext", "scorenext", "noscoredesc", "scoredesc", "noscoreconfig", "scoreconfig", "viewdetail");
		// 删除
		addClickListeners("deleteicon");
		// roletype and handlers get query or parameter changes in beforeF7Select, and designee2 is
		// redirected there to the handlers F7. Only handlers also needs afterF7Select, where the
		// picked employees are turned into system users.
		BasedataEdit roletypeEdit = this.getView().getControl("roletype");
		roletypeEdit.addBeforeF7SelectListener(this);
		// 指定人员
		BasedataEdit designee2 = this.getView().getControl("designee2");
		designee2.addBeforeF7SelectListener(this);
		// 处理人控件添加监听事件
		BasedataEdit handlers = this.getView().getControl("handlers");
		handlers.addBeforeF7SelectListener(this);
		// 处理人f7控件添加值修改监听
		handlers.addAfterF7SelectListener(this);
	}

	/**
	 * 单击
	 *
	 * @param evt
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Deletion is handled in afterDoOperation, so the delete click returns before any role
		// data is touched.
		String key = ((Control) evt.getSource()).getKey();
		NodeRoleBo nodeRole = this.getNodeRoleBo();
		if (null == nodeRole || "deleteicon".equals(key)) {
			return;
		}

		// Each case writes the same boolean to the bound model field and to the conf JSON key of
		// the same name, so the checkbox and the serialized role carry one value.
		JSONObject jsonStr = nodeRole.getConfJson();

		switch (key) {
		case "evaluatenext":
			getModel().setValue("isevaluatenext", Boolean.FALSE);
			jsonStr.put("isevaluatenext", Boolean.FALSE);
			break;
		case "noevaluatenext":
			getModel().setValue("isevaluatenext", Boolean.TRUE);
			jsonStr.put("isevaluatenext", Boolean.TRUE);
			break;
		case "evaluate":
			getModel().setValue("isevaluate", Boolean.FALSE);
			jsonStr.put("isevaluate", Boolean.FALSE);
			break;
		case "noevaluate":
			getModel().setValue("isevaluate", Boolean.TRUE);
			jsonStr.put("isevaluate", Boolean.TRUE);
			break;
		case "gradenext":
			getModel().setValue("isgradenext", Boolean.FALSE);
			jsonStr.put("isgradenext", Boolean.FALSE);
			break;
		case "nogradenext":
			getModel().setValue("isgradenext", Boolean.TRUE);
			jsonStr.put("isgradenext", Boolean.TRUE);
			break;
		case "gradelevel":
			getModel().setValue("isgradelevel", Boolean.FALSE);
			jsonStr.put("isgradelevel", Boolean.FALSE);
			break;
		case "nogradelevel":
			getModel().setValue("isgradelevel", Boolean.TRUE);
			jsonStr.put("isgradelevel", Boolean.TRUE);
			break;
		case "gradecompute":
			getModel().setValue("isgradecompute", Boolean.FALSE);
			jsonStr.put("isgradecompute", Boolean.FALSE);
			break;
		case "nogradecompute":
			getModel().setValue("isgradecompute", Boolean.TRUE);
			jsonStr.put("isgradecompute", Boolean.TRUE);
			break;
		case "gradeedit":
			getModel().setValue("isgradeedit", Boolean.FALSE);
			jsonStr.put("isgradeedit", Boolean.FALSE);
			break;
		case "nogradeedit":
			getModel().setValue("isgradeedit", Boolean.TRUE);
			jsonStr.put("isgradeedit", Boolean.TRUE);
			break;
		case "scorenext":
			jsonStr.put("isscorenext", Boolean.FALSE);
			getModel().setValue("isscorenext", Boolean.FALSE);
			break;
		case "noscorenext":
			getModel().setValue("isscorenext", Boolean.TRUE);
			jsonStr.put("isscorenext", Boolean.TRUE);
			break;
		case "scoredesc":
			getModel().setValue("isscoredesc", Boolean.FALSE);
			jsonStr.put("isscoredesc", Boolean.FALSE);
			break;
		case "noscoredesc":
			getModel().setValue("isscoredesc", Boolean.TRUE);
			jsonStr.put("isscoredesc", Boolean.TRUE);
			break;
		case "scoreconfig":
			getModel().setValue("isscoreconfig", Boolean.FALSE);
			jsonStr.put("isscoreconfig", Boolean.FALSE);
			break;
		case "noscoreconfig":
			getModel().setValue("isscoreconfig", Boolean.TRUE);
			jsonStr.put("isscoreconfig", Boolean.TRUE);
			break;
		// Opens the role-type dialog read-only. The block below still rewrites noderole
		// afterwards.
		case "viewdetail":
			showRoleTypePage(OperationStatus.VIEW);
			break;
		default:
			break;
		}

		// All keys except the four listed here rewrite noderole from the parsed role and push it
		// to the parent view. That includes viewdetail and any key no case matched.
		if (!("editicon".equals(key) || "copyicon".equals(key) || "roleopen".equals(key) || "roleclose".equals(key))) {
			this.getModel().setValue("noderole", JSONObject.toJSONString(nodeRole));
			// 绩效目标-角色数据赋值,返回父页面
			this.sendRoleDataToParentPage(JSONObject.toJSONString(nodeRole));
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		AbstractOperate source = (AbstractOperate) args.getSource();

		// 获取操作标识
		String operateKey = source.getOperateKey();
		// The parent's flownode JSON is parsed before the switch for every operation. The parent
		// model must therefore hold a flownode value even for edit and open or close.
		FlowNodeItemBo flowNode = JSONObject.parseObject(
				this.getView().getParentView().getModel().getValue("flownode").toString(), FlowNodeItemBo.class);

		switch (operateKey) {
		case "deleteicon":
			// 删除的时候，判断每个节点至少配置一个角色，没有则提醒
			List<NodeRoleBo> nodeRoleList = flowNode.getNodeRoleList();
			if (1 == nodeRoleList.size()) {
				String msg = ResManager.loadKDString("删除失败，每个节点至少配置一个角色。", "NodeRoleConfigPlugin_0", "opmc-epa-formplugin");
				this.getView().showErrorNotification(msg);
				return;
			}

			// 删除后只剩一个角色时，隐藏删除图标
			if (2 == nodeRoleList.size()) {
				this.getView().getParentView().setVisible(Boolean.FALSE, "openorcloseap");
				switchDeleteIconDisplay();
			}

			// Clearing noderole and sending null tells the parent this card's role is gone. The
			// card then closes, and the weight and sort rules are applied again across the pages
			// still listed in the parent's "rolePageIds" cache.
			this.getModel().setValue("noderole", null);
			this.sendRoleDataToParentPage(null);
			this.getView().close();
			
			// 只剩一个角色的时候，处理权重行和流转轮次排序行
			this.disableWeightAndSort();

			break;
		case "editicon":
			// The edit icon opens the same role-type dialog as viewdetail, but in edit status. Its
			// result comes back through closedCallBack.
			showRoleTypePage(OperationStatus.EDIT);
			break;
		case "roleopen":
			// 设置清单页面上的按钮状态
			this.getView().setVisible(Boolean.TRUE, "flexpanelap", "outflowruleap", "roleclose");
			// 设置隐藏按钮
			this.getView().setVisible(Boolean.FALSE, "roleopen");
			break;
		case "roleclose":
			// 设置清单页面上的按钮状态
			this.getView().setVisible(Boolean.TRUE, "roleopen");
			// 设置隐藏按钮
			this.getView().setVisible(Boolean.FALSE, "roleclose", "flexpanelap", "outflowruleap");
			break;
		default:
			break;
		}
	}

	/**
	 * Hides the delete icon on every role card listed in the parent's "rolePageIds" cache. That
	 * cache string is parsed the same way as in disableWeightAndSort. Each sibling view is updated
	 * through sendFormAction because it is not the current view.
	 */
	private void switchDeleteIconDisplay() {
		String rolePageIds = this.getView().getParentView().getPageCache().get("rolePageIds");
		rolePageIds = StringUtils.strip(rolePageIds, "[]");
		@SuppressWarnings("unchecked")
		ArrayList<String> rolePageIdList = Lists
				.newArrayList(StringUtils.strip(rolePageIds.replace(" ", "")).split(","));

		for (String rolePageId : rolePageIdList) {
			IFormView view = this.getView().getView(rolePageId);
			view.setVisible(Boolean.FALSE, "deleteicon");
			this.getView().sendFormAction(view);
		}
	}

	@Override
	public void afterCreateNewData(EventObject event) {
		super.afterCreateNewData(event);
	}

	/**
	 * Loads the control tips configured for the "epa_noderoleconfig" form. Controls with an empty
	 * tip set are skipped. By default a control shows its first tip.
	 */
	protected void initTips() {
		// The "flowType" parameter must be present whenever designee2 has tips, because equals is
		// called on it below.
		String workflowType = (String) this.getView().getFormShowParameter().getCustomParam("flowType");
		// 绩效目标-根据表单标识获取控件说明
		Map<String, Set<String>> tipsMap = ShowConfigTipsUtils.getTipsByFormId("epa_noderoleconfig");
		tipsMap.forEach((tipskey, value) -> {
			if (0 == value.size()) {
				return;
			}
			Map<String, Object> textProps = new HashMap<>(16);
			Tips textTips = new Tips();
			textTips.setType("text");
			textTips.setContent(new LocaleString(value.toArray(new String[] {})[0]));
			// 处理人
			if ("designee2".equals(tipskey)) {
				// designee2 may carry two tip texts, one marked with "#1". For the interview flow
				// "3", a first text of "#1X" is shown as "X"; otherwise the second text is used
				// with its "#1" removed. The other flows do the reverse: they show the first
				// unmarked text, or else fall back to the second.
				int tipSize = value.size();
				if (workflowType.equals("3")) {
					// 面谈流程配置
					if (value.toArray(new String[] {})[0].contains("#1")) {
						textTips.setContent(new LocaleString(value.toArray(new String[] {})[0].replaceFirst("#1", "")));
					} else if (tipSize > 1) {
						textTips.setContent(new LocaleString(value.toArray(new String[] {})[1].replaceFirst("#1", "")));
					}

				} else {
					// 指标制定流程配置、评价流程配置
					if (!value.toArray(new String[] {})[0].contains("#1")) {
						textTips.setContent(new LocaleString(value.toArray(new String[] {})[0]));
					} else if (tipSize > 1) {
						textTips.setContent(new LocaleString(value.toArray(new String[] {})[1]));
					}
				}

			}

			// Tips stored under "labelap311" are applied to the "outflowrule" control instead.
			if ("labelap311".equals(tipskey)) {
				tipskey = "outflowrule";
			}

			textProps.put("tips", textTips);
			this.getView().updateControlMetadata(tipskey, textProps);
		});

	}

	@Override
	public void beforeBindData(EventObject event) {
		super.beforeBindData(event);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// 获取接口传入的节点配置
		NodeRoleBo nodeRole = JSONObject.parseObject(parameter.getCustomParam("noderole").toString(), NodeRoleBo.class);
		if (null == nodeRole.getRoleType()) {
			nodeRole.setRoleType(0L);
		}
		this.getModel().setValue("noderole", JSONObject.toJSONString(nodeRole));
		// The caller's "flag" is kept in the page cache so that every later
		// sendRoleDataToParentPage call can echo it back to the parent.
		String flag = (String) parameter.getCustomParam("flag");
		this.getView().getPageCache().put("flag", flag);
		// 设置权重值
		this.getModel().setValue("roleweight", nodeRole.getRoleWeight());
		// A stored turnover sort of 0 is shown as 1, the smallest round. For example, 0 becomes 1
		// and 3 stays 3.
		this.getModel().setValue("turnoversort",
				(nodeRole.getTurnoverSort() == 0 ? 1 : nodeRole.getTurnoverSort()));// 流转轮次排序数值校验-最小等于1即可
		this.getView().setVisible(Boolean.FALSE, "roleopen");
		this.getView().setVisible(Boolean.TRUE, "roleclose");
		this.showPageRoleType(nodeRole);
		// handlers stays hidden; it only backs the selection that starts from designee2 in
		// beforeF7Select.
		this.getView().setVisible(Boolean.FALSE, "handlers");// 隐藏处理人字段
		// 渲染角色信息
		this.renderRole(nodeRole);
		// 角色流转规则隐藏与显示
		this.showOutFlow(String.valueOf(nodeRole.getRoleType()));
		// 针对归一化处理节点，隐藏不需要的字段
		this.hideItemForAdjustSumcore(this.getView().getParentView());
		// Flow types "1", "2" and "3" each get their own field layout. Any other value keeps the
		// layout set so far.
		String flowType = (String) this.getView().getFormShowParameter().getCustomParam("flowType");
		if (flowType.equals("1")) {
			// 流程类型指标制定
			this.dealRoleItemForIndicatorWf(nodeRole.getRoleType());
		} else if (flowType.equals("2")) {
			// 流程类型评价流程
			this.dealRoleItemForEvaluateWf(nodeRole.getRoleType());
		} else if (flowType.equals("3")) {
			// 面谈流程
			this.dealRoleItemForInterviewWf(nodeRole.getRoleType());
		}

		// 算分配置项 权重没有的话，可以进行算分设置；有权重的话，不允许算分设置。
		BigDecimal nodeWeight = (BigDecimal) parameter.getCustomParam("nodeWeight");

		// "nodeWeight" must be passed as a BigDecimal. A positive weight, such as 0.5, forces
		// score configuration on and locks both of its controls. A weight of 0 or less leaves them
		// editable.
		if (nodeWeight.compareTo(new BigDecimal("0")) > 0) {
			this.getView().getModel().setValue("isscoreconfig", Boolean.TRUE);
			this.getView().setEnable(Boolean.FALSE, "scoreconfig", "isscoreconfig");
		} else {
			this.getView().setEnable(Boolean.TRUE, "scoreconfig", "isscoreconfig");
		}

		FlowNodeItemBo flowNode = JSONObject.parseObject(
				this.getView().getParentView().getModel().getValue("flownode").toString(), FlowNodeItemBo.class);

		// 指标审核节点，显示审核人可编辑
		if (null != flowNode.getNodeType() && flowNode.getNodeType().equals(NodeTypeConstants.INDICATOR_AUDIT)) {
			// Reviewer editing is shown as "1" for yes and "2" for no. When editing is allowed,
			// the outflow rule is locked, in line with the reviewercanedit case in
			// propertyChanged.
			this.getView().getModel().setValue("reviewercanedit", nodeRole.isReviewerCanEdit() ? "1" : "2");

			// 如果可编辑，那么除面谈流程外的流程审核节点，则角色流转规则置灰
			if (nodeRole.isReviewerCanEdit() && !flowNode.getNodeType().equals(NodeTypeConstants.INTERVIEW_AUDIT)) {
				this.getView().setEnable(Boolean.FALSE, "outflowrule");
			}
		}

		// Interview audit nodes replace the outflow options with their own two-item list.
		if (null != flowNode.getNodeType() && flowNode.getNodeType().equals(NodeTypeConstants.INTERVIEW_AUDIT)) {
			// 对审核人流转规则进行处理，设置多选项，赋值初始值
			this.dealOutflowruleFormInterviewAuditNode(nodeRole);
		}

	}

	/**
	 * Replaces the outflow combo's options with exactly two: "10", captioned "first submitter
	 * decides", and "30", captioned "everyone takes part". It then writes the role's reviewer-edit
	 * flag and outflow value back into the form.
	 */
	private void dealOutflowruleFormInterviewAuditNode(NodeRoleBo nodeRole) {
		// 对审核人的流转规则进行处理
		ComboEdit comboEdit = (ComboEdit) this.getControl("outflowrule");
		List<ComboItem> comboItemList = new ArrayList<>(2);
		ComboItem item1 = new ComboItem();
		item1.setCaption(new LocaleString(ResManager.loadKDString("以第一个提交人为准", "NodeRoleConfigPlugin_1", "opmc-epa-formplugin")));
		item1.setValue("10");
		comboItemList.add(item1);

		ComboItem item2 = new ComboItem();
		item2.setCaption(new LocaleString(ResManager.loadKDString("全部参与", "NodeRoleConfigPlugin_2", "opmc-epa-formplugin")));
		item2.setValue("30");
		comboItemList.add(item2);

		// 设置选项
		comboEdit.setComboItems(comboItemList);

		this.getView().getModel().setValue("reviewercanedit", nodeRole.isReviewerCanEdit() ? "1" : "2");
		this.getView().getModel().setValue("outflowrule", nodeRole.getOutFlow());
	}

	@Override
	public void afterBindData(EventObject event) {
		super.afterBindData(event);

		// 设置控件是否可编辑
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// In view status every weight, rule and toggle control is disabled and the edit, delete
		// and copy icons are hidden. Only the view-detail link stays usable.
		if (OperationStatus.VIEW.equals(parameter.getStatus())) {
			this.getView().setEnable(Boolean.FALSE, "roleweight", "outflowrule", "leasthandler", "totalrating",
					"evaluatenext", "noevaluatenext", "evaluate", "noevaluate", "gradenext", "nogradenext",
					"gradelevel", "nogradelevel", "nogradecompute", "gradecompute", "nogradeedit", "gradeedit",
					"noscorenext", "scorenext", "noscoredesc", "scoredesc", "noscoreconfig", "scoreconfig");
			this.getView().setVisible(Boolean.FALSE, "editicon", "deleteicon", "copyicon");
			this.getView().setVisible(Boolean.TRUE, "viewdetail");
		} else {
			this.getView().setVisible(Boolean.FALSE, "viewdetail");
		}
		FlowNodeItemBo flowNode = JSONObject.parseObject(
				this.getView().getParentView().getModel().getValue("flownode").toString(), FlowNodeItemBo.class);

		// For the batch adjust-sum-score node, the role type label is replaced with a note that
		// the first submitter decides when a role has several handlers.
		if (NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(flowNode.getNodeType())) {
			Label label = this.getView().getControl("roletypelabel");
			label.setText(ResManager.loadKDString("当一个角色下有多个处理人时，以第一个提交的为准。", "NodeRoleConfigPlugin_3", "opmc-epa-formplugin"));
		}
		// 非跨评估周期才显示这些面板
		this.getView().setVisible(!flowNode.isCrossScore(), "flexpanelap1811", "flexpanelap1821", "flexpanelap18211",
				"flexpanelap18111");
		// The sibling-wide weight and sort rules and the appoint-position requirement run only
		// when the parent's flownode carries a role list.
		List<NodeRoleBo> nodeRoleList = flowNode.getNodeRoleList();
		if (nodeRoleList != null) {
			// 根据前一个tab页面中，实际加载的流程角色数量，来决定权重和流转轮次的显示
			this.disableWeightAndSort();
			this.setAppointposMustInput();
		}

		// 初始化控件说明信息
		this.initTips();
		// Binding wrote many fields above. Resetting the changed flag keeps those writes from
		// counting as user edits.
		getModel().setDataChanged(false);
	}

	/**
	 * 方法说明： 只有一个角色的时候，权重值为100，流转轮次为第1轮 方法参数： 返回值 ：void
	 */
	private void disableWeightAndSort() {
		// The cache value looks like "[p1, p2]". The brackets are stripped, the spaces removed and
		// the rest split on commas, which gives ["p1", "p2"].
		String rolePageIds = this.getView().getParentView().getPageCache().get("rolePageIds");
		rolePageIds = StringUtils.strip(rolePageIds, "[]");
		@SuppressWarnings("unchecked")
		ArrayList<String> rolePageIdList = Lists
				.newArrayList(StringUtils.strip(rolePageIds.replace(" ", "")).split(","));

		// 指标制订流程的申请人，然后删除所有的角色，角色隐藏了，它的id还存在，避免空指针，隐藏了不处理。
		boolean enable = (rolePageIdList.size() != 1) ? true : false;
		for (String rolePageId : rolePageIdList) {
			IFormView view = this.getView().getView(rolePageId);
			if (view != null) {
				view.setEnable(enable, "roleweight", "turnoversort");// 权重、流转轮次置灰或可用
				this.getView().sendFormAction(view);
			}
		}

		// 只剩一个角色的时候
		if (rolePageIdList.size() == 1) {
			IFormView view = this.getView().getView(rolePageIdList.get(0));
			if (view != null) {
				view.getModel().setValue("roleweight", 100);// 设置权重值为100
				view.getModel().setValue("turnoversort", 1);// 流转轮次设置为1

				this.getView().sendFormAction(view);
			}
		}
	}

	private void setAppointposMustInput() {

		if (null != this.getModel().getValue("roletype")) {
			// The appointpos field becomes mandatory only for the appoint-position role type. For
			// any other type its must-input state is left unchanged.
			long roleTypeId = ((DynamicObject) this.getModel().getValue("roletype")).getLong("id");
			// 指定岗位item 设置为必录项
			if (RoleTypeConstants.APPOINT_POSITION.equals(roleTypeId)) {
				MulBasedataEdit appointposCtrl = (MulBasedataEdit) this.getControl("appointpos");
				appointposCtrl.setMustInput(true);
			}
		}
	}

	/**
	 * 角色信息渲染
	 *
	 * @param nodeRole
	 */
	private void renderRole(NodeRoleBo nodeRole) {
		// Copies the conf JSON flags and the total rating, plus the role's outflow rule and
		// minimum handler count, into the form fields. A key missing from the JSON yields null
		// from getBoolean or getString.
		JSONObject jsonStr = nodeRole.getConfJson();
		this.getModel().setValue("isscoreconfig", jsonStr.getBoolean("isscoreconfig"));
		this.getModel().setValue("isscoredesc", jsonStr.getBoolean("isscoredesc"));
		this.getModel().setValue("isscorenext", jsonStr.getBoolean("isscorenext"));
		this.getModel().setValue("isgradeedit", jsonStr.getBoolean("isgradeedit"));
		this.getModel().setValue("isgradecompute", jsonStr.getBoolean("isgradecompute"));
		this.getModel().setValue("isgradelevel", jsonStr.getBoolean("isgradelevel"));
		this.getModel().setValue("isevaluate", jsonStr.getBoolean("isevaluate"));
		this.getModel().setValue("isevaluatenext", jsonStr.getBoolean("isevaluatenext"));
		this.getModel().setValue("isgradenext", jsonStr.getBoolean("isgradenext"));
		this.getModel().setValue("totalrating", jsonStr.getString("totalrating"));
		this.getModel().setValue("outflowrule", nodeRole.getOutFlow());
		this.getModel().setValue("leasthandler", nodeRole.getMinNum());
	}

	private void showRoleTypePage(OperationStatus operationStatus) {
		// Opens "epa_roletype" as a modal dialog and passes it the current noderole JSON and flow
		// type. The callback id routes the dialog's result to closedCallBack.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("epa_roletype");
		showParameter.setStatus(operationStatus);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, "epa_roletype"));
		showParameter.setCustomParam("noderole", this.getModel().getValue("noderole"));
		showParameter.setCustomParam("flowType", this.getView().getFormShowParameter().getCustomParam("flowType"));
		this.getView().showForm(showParameter);
	}

	/**
	 * 关闭回调函数，对弹出的角色维度页面的保存按钮处理
	 *
	 * @param closedCallBackEvent
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);

		// The dialog must return a NodeRoleBo. Null, for example when the dialog is closed without
		// saving, leaves the card unchanged.
		NodeRoleBo nodeRoleBo = (NodeRoleBo) closedCallBackEvent.getReturnData();

		if (null != nodeRoleBo) {
			// 角色流转规则隐藏与显示
			this.showOutFlow(String.valueOf(nodeRoleBo.getRoleType()));
			// 页面角色信息渲染
			this.showPageRoleType(nodeRoleBo);
			this.getModel().setValue("noderole", JSONObject.toJSONString(nodeRoleBo));
			// 保存角色时，绩效目标--角色数据赋值,返回父页面
			this.sendRoleDataToParentPage(JSONObject.toJSONString(nodeRoleBo));
		}

	}

	/**
	 * 当roletype为10的时候，隐藏角色流转规则
	 *
	 * @param roleType
	 */
	private void showOutFlow(String roleType) {
		// The role type is compared as text. Only "10" hides the outflow rule section; "0" and
		// "null" both show it.
		if (HRStringUtils.equals("10", roleType)) {
			this.getView().setVisible(Boolean.FALSE, "outflowruleap");
		} else {
			this.getView().setVisible(Boolean.TRUE, "outflowruleap");
		}
	}

	/**
	 * 页面角色信息渲染
	 *
	 * @param nodeRoleBo
	 */
	private void showPageRoleType(NodeRoleBo nodeRoleBo) {
		// 角色名称
		this.getModel().setValue("rolename", nodeRoleBo.getRoleNameMultiLang());
		// 角色维度
		this.getModel().setValue("roletype", nodeRoleBo.getRoleType());
		// 指定人员设置自定义控件值
		Long roleType = nodeRoleBo.getRoleType();
		// 指定人员
		if (roleType.equals(RoleTypeConstants.APPOINTOR)) {
			// When no multi-selection is stored, the single secondF7 id is used as its only entry,
			// so a role carrying just that id still fills the multi-select.
			List<Long> multiUserOrPost = nodeRoleBo.getMultiUserOrPost();
			if (multiUserOrPost.isEmpty()) {
				long secondF7 = nodeRoleBo.getSecondF7();
				multiUserOrPost.add(secondF7);
			}

			this.getModel().setValue("designee2", nodeRoleBo.getMultiUserOrPost().toArray());// 配置的指定人员：多选基础资料控件
			// 构造处理人的值
			if (CollectionUtils.isNotEmpty(nodeRoleBo.getUserBoList())) {
				this.getModel().setValue("handlers",
						nodeRoleBo.getUserBoList().stream().map(FlowUserBo::getDepempId).toArray());
			}
		}
		// 指定岗位
		if (roleType.equals(RoleTypeConstants.APPOINT_POSITION)) {
			List<Long> multiUserOrPost = nodeRoleBo.getMultiUserOrPost();
			if (multiUserOrPost.isEmpty()) {
				long secondF7 = nodeRoleBo.getSecondF7();
				multiUserOrPost.add(secondF7);
			}
			this.getModel().setValue("appointpos", nodeRoleBo.getMultiUserOrPost().toArray());// 配置的指定岗位：多选基础资料控件
		}
		// 任命上级
		if (roleType.equals(RoleTypeConstants.APPOINT_DEPHEADER)) {
			// The appoint-department-head type keeps its organization in secondF7 rather than in
			// the multi-select list.
			this.getModel().setValue("adminorg", nodeRoleBo.getSecondF7());
		}

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String propertyName = event.getProperty().getName();
		switch (propertyName) {
		case "roletype":
			// Limits the role types offered to those whose processtype matches the current flow.
			// See getQFilterForRoleType.
			event.getCustomQFilters().add(this.getQFilterForRoleType());
			break;
		case "designee2":
			// Selecting designee2 is cancelled, and the hidden handlers F7 is opened in its place.
			// Its result arrives in afterF7Select, which then fills designee2.
			event.setCancel(true);
			BasedataEdit control = (BasedataEdit) getView().getControl("handlers");
			control.click();
			break;
		case "handlers":
			FormShowParameter formShowParameter = event.getFormShowParameter();
			formShowParameter.setCustomParam("showeffect", "0");
			break;
		case "appointpos":
			// Already chosen positions are excluded from the list offered.
			event.getCustomQFilters().add(getQFilterForMultiUserOrPost(propertyName));
			break;
		default:
			break;
		}
	}

	/**
	 * f7 选择值变化后
	 *
	 * @param evt f7值改变事件
	 */
	@Override
	public void afterF7Select(AfterF7SelectEvent evt) {
		// Turns the picked employees into handlers backed by valid system users. For example,
		// picks 11 and 12 with a lookup of {11→501} show a tip and keep one user, with userId 501
		// and depempId 11. handlers then becomes [11] and designee2 becomes [501].
		String fieldKey = ((Control) evt.getSource()).getKey();
		// 角色类型-指定其他人员
		if ("handlers".equals(fieldKey)) {
			DynamicObjectCollection entryentity = this.getModel().getDataEntity()
					.getDynamicObjectCollection("handlers");
			// The set removes duplicate employee ids before the lookup. userBos keeps one entry
			// per row.
			Set<Long> employeeIdSet = new HashSet<>(16);
			List<FlowUserBo> userBos = new ArrayList<>(10);
			// 员工id数组
			if (!entryentity.isEmpty()) {
				for (DynamicObject dynamicObject : entryentity) {
					long employeeId = dynamicObject.getLong("fbasedataid_id");
					employeeIdSet.add(employeeId);
					FlowUserBo userBo = new FlowUserBo();
					userBo.setUserId(employeeId);
					userBo.setDepempId(employeeId);
					userBos.add(userBo);
				}
			}
			// 根据员工id批量转换为系统用户
			List<Long> employeeIds = new ArrayList<>(employeeIdSet);
			Map<Long, Long> employeeIdUserIdMap = OPMCEmployeeServiceImpl.getInstance()
					.queryValidUserIdsByEmployeeIds(employeeIds);
			// 全部不是有效的系统用户，处理人设置为空
			if (null == employeeIdUserIdMap || employeeIdUserIdMap.isEmpty()) {
				this.getView()
						.showErrorNotification(ResManager.loadKDString("所选处理人的系统账号已禁用或已失效，请重新选择。", "NodeRoleConfigPlugin_4",
								"opmc-epa-formplugin"));
				this.getModel().setValue("handlers", null);
				this.getModel().setValue("designee2", null);
				return;
			} else {
				// 对于部分系统用户提示信息
				if (employeeIdUserIdMap.size() < employeeIds.size()) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("所选处理人的系统账号已禁用或已失效，请重新选择。",
									"NodeRoleConfigPlugin_4", "opmc-epa-formplugin"));
				}
				// Each kept user starts with the employee id in userId, which is then replaced by
				// the mapped system user id.
				List<FlowUserBo> newBos = userBos.stream()
						.filter(bo -> employeeIdUserIdMap.containsKey(bo.getUserId()))
						.collect(Collectors.toList());
				// 将系统用户id封装到集合中
				newBos.forEach(bo -> bo.setUserId(employeeIdUserIdMap.get(bo.getUserId())));
				// 重新将数据贯穿到模型
				NodeRoleBo nodeRole = this.getNodeRoleBo();
				nodeRole.setUserBoList(newBos);
				this.getModel().setValue("noderole", JSONObject.toJSONString(nodeRole));
				// 返回父页面
				this.sendRoleDataToParentPage(JSONObject.toJSONString(nodeRole));
				// handlers keeps employee ids, while designee2 receives the system user ids from
				// the lookup.
				this.getModel().setValue("handlers", newBos.stream().map(FlowUserBo::getDepempId).toArray());
				// 处理人转换为系统用户并隐藏变化
				this.getModel().setValue("designee2", employeeIdUserIdMap.values().toArray());
			}
		}
	}

	private QFilter getQFilterForMultiUserOrPost(String field) {
		// The "not in" list holds the base-data ids of the rows already selected. With nothing
		// selected the list is empty.
		DynamicObjectCollection userColl = (DynamicObjectCollection) this.getModel().getValue(field);
		List<Long> ids = userColl.stream().map(dyn -> dyn.getLong("fbasedataid_id")).collect(Collectors.toList());
		return new QFilter("id", "not in", ids);
	}

	private QFilter getQFilterForRoleType() {
		// Maps the flow type to a processtype pattern: "2" gives %B%, "1" gives %A% and "3" gives
		// %F%. Any other value leaves the filter null.
		String workflowType = (String) this.getView().getFormShowParameter().getCustomParam("flowType");
		QFilter qFilter = null;
		if (workflowType.equals("2")) {
			qFilter = new QFilter("processtype", "like", "%B%");
		} else if (workflowType.equals("1")) {
			qFilter = new QFilter("processtype", "like", "%A%");
		} else if (workflowType.equals("3")) {
			qFilter = new QFilter("processtype", "like", "%F%");
		}
		return qFilter;
	}

	/**
	 * 属性值变化
	 *
	 * @param args
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		String fieldKey = args.getProperty().getName();
		// noderole和handlers字段变化不处理
		if (HRStringUtils.equals("noderole", fieldKey) || HRStringUtils.equals("handlers", fieldKey)) {
			return;
		}
		// The role is re-parsed from the model on every change, so each case edits the current
		// saved state. The parent's flownode supplies the node sequence and node type.
		NodeRoleBo nodeRole = getNodeRoleBo();
		JSONObject confJson = nodeRole.getConfJson();
		FlowNodeItemBo flowNode = JSONObject.parseObject(
				this.getView().getParentView().getModel().getValue("flownode").toString(), FlowNodeItemBo.class);

		switch (fieldKey) {
		// 角色权重
		case "roleweight":
			// 权重更新期间设置当前用户的角色权重变化标识
			HRAppCache.get("epa").put(RequestContext.get().getCurrUserId() + "workflow_roleweight", "1");
			nodeRole.setRoleWeight(Double.parseDouble(this.getModel().getValue("roleweight").toString()));
			// 目标构成清单页面的角色权重，需要根据当前tab页面的节点号和角色号，最后更新权重值
			String cacheKey = this.getView().getParentView().getParentView().getPageId() + "ROLEWEIGHT"
					+ flowNode.getNodeSeq() + nodeRole.getRoleSeq();
			this.getView().getParentView().getParentView().getPageCache().put(cacheKey,
					String.valueOf(nodeRole.getRoleWeight()));
			HRAppCache.get("epa").remove(RequestContext.get().getCurrUserId() + "workflow_roleweight");
			break;
		// 目标汇总评分
		case "totalrating":
			confJson.put("totalrating", this.getModel().getValue("totalrating"));
			break;
		// 流转规则
		case "outflowrule":
			// 赋值模型
			nodeRole.setOutFlow(String.valueOf(this.getModel().getValue("outflowrule")));

			// 页面缓存中有流转规则时，使用缓存中的值
			String outflowKey = "outflow" + this.getView().getPageId();

			if (!StringUtils.isEmpty(this.getView().getPageCache().get(outflowKey))) {
				nodeRole.setOutFlow(this.getView().getPageCache().get(outflowKey));

				this.getModel().beginInit();
				this.getModel().setValue("outflowrule", nodeRole.getOutFlow());
				this.getModel().endInit();

				this.getView().getPageCache().remove(outflowKey);

				// 对面谈审核人时的流转规则进行处理
				this.dealOutflowruleFormInterviewAuditNode(nodeRole);

			}

			break;
		case "leasthandler":
			int leasthandler;
			// An empty minimum handler count is stored as 0. Unlike the weight, the count is
			// cached in the "epa" app cache under grandparent page id + "LEASTHANDLER" + node
			// sequence + role sequence.
			if (!HRObjectUtils.isEmpty(this.getModel().getValue("leasthandler"))) {
				leasthandler = Integer.parseInt(this.getModel().getValue("leasthandler").toString());
				nodeRole.setMinNum(leasthandler);
			} else {
				nodeRole.setMinNum(0);
			}

			// 缓存当前节点角色的最少处理人数
			String leastHandlerCacheKey = new StringBuilder(this.getView().getParentView().getParentView().getPageId())
					.append("LEASTHANDLER").append(flowNode.getNodeSeq()).append(nodeRole.getRoleSeq()).toString();
			HRAppCache.get("epa").put(leastHandlerCacheKey, String.valueOf(nodeRole.getMinNum()));
			break;
		case "turnoversort":
			// 检查流转轮次是否有修改
			Integer oldValue = Integer.parseInt(args.getChangeSet()[0].getOldValue().toString());
			Integer newValue = Integer.parseInt(args.getChangeSet()[0].getNewValue().toString());
			if (!oldValue.equals(newValue)) {
				nodeRole.setTurnOverSortChange(Boolean.TRUE);
			}
			nodeRole.setTurnoverSort(Integer.parseInt(this.getModel().getValue("turnoversort").toString()));
			break;
		case "reviewercanedit":
			// The stored text "1" means the reviewer may edit; any other value, including "2",
			// means not.
			boolean reviewercanedit = HRStringUtils
					.equals(this.getModel().getDataEntity().getString("reviewercanedit"), "1") ? true : false;
			nodeRole.setReviewerCanEdit(reviewercanedit);

			if (null != flowNode.getNodeType()
					&& !flowNode.getNodeType().equals(NodeTypeConstants.INTERVIEW_AUDIT)) {
				// Outside interview audit, an editable reviewer pins the outflow to "10" and locks
				// it. A non-editable reviewer sets it to "30" and unlocks it.
				if (reviewercanedit) {
					nodeRole.setOutFlow("10");
					this.getModel().setValue("outflowrule", nodeRole.getOutFlow());
					this.getView().setEnable(Boolean.FALSE, "outflowrule");
				} else {
					nodeRole.setOutFlow("30");
					this.getModel().setValue("outflowrule", nodeRole.getOutFlow());
					this.getView().setEnable(Boolean.TRUE, "outflowrule");
				}
				// When a "flowId" parameter exists, the grandparent page cache records that
				// reviewer editing changed for that flow.
				if (this.getView().getFormShowParameter().getCustomParam("flowId") != null) {
					this.getView().getParentView().getParentView().getPageCache()
							.put("reviewercaneditchange:" + this.getView().getFormShowParameter().getCustomParam("flowId"), "true");
				}
			} else {
				// 页面缓存中有审核人是否可编辑的值时，使用缓存中的值
				String reviewercaneditKey = "reviewercanedit" + this.getView().getPageId();

				if (!StringUtils.isEmpty(this.getView().getPageCache().get(reviewercaneditKey))) {
					nodeRole.setReviewerCanEdit(
							this.getView().getPageCache().get(reviewercaneditKey).equals("1") ? true : false);

					this.getModel().beginInit();
					this.getModel().setValue("reviewercanedit", nodeRole.isReviewerCanEdit() ? "1" : "2");
					this.getModel().endInit();

					this.getView().getPageCache().remove(reviewercaneditKey);
				}
			}

			break;
		case "rolename":
			// The entered name is stored as the role's multi-language name. If its current-locale
			// text equals the selected role type's name, that role type id is also stored.
			if (null != this.getModel().getDataEntity().getString("rolename")) {
				ILocaleString inputRoleName = this.getModel().getDataEntity().getLocaleString("rolename");
				nodeRole.setRoleNameMultiLang(ILocaleStringConverterUtils.ormLocaleStringToLocaleString(inputRoleName));

				if (null != this.getModel().getValue("roletype")) {
					ILocaleString roleName = ((DynamicObject) this.getModel().getValue("roletype"))
							.getLocaleString("name");
					// 如果角色名称和角色维度一致，那么就是选择的该角色，名称和编码是有值的
					if (HRStringUtils.equals(inputRoleName.getLocaleValue(), roleName.getLocaleValue())) {
						long roleTypeId = ((DynamicObject) this.getModel().getValue("roletype")).getLong("id");
						nodeRole.setRoleType(roleTypeId);
					}
				}

			} else {
				// 清空了角色名称，那么该角色名称为空
				nodeRole.setRoleNameMultiLang(null);
			}
			break;
		// 角色维度
		case "roletype":

			DynamicObjectCollection userColl;
			// Choosing a role type stores its id. If a role name already exists, the name is
			// replaced by the type's name.
			if (null != this.getModel().getValue("roletype")) {
				long roleTypeId = ((DynamicObject) this.getModel().getValue("roletype")).getLong("id");
				nodeRole.setRoleType(roleTypeId);
				ILocaleString roleName = this.getModel().getDataEntity().getLocaleString("rolename");

				// 角色名称不为空时，角色名称随着角色维度自动变化
				if (null != roleName) {
					ILocaleString roleTypeName = ((DynamicObject) this.getModel().getValue("roletype"))
							.getLocaleString("name");
					this.getModel().setValue("rolename", roleTypeName);
					nodeRole.setRoleNameMultiLang(ILocaleStringConverterUtils.ormLocaleStringToLocaleString(roleTypeName));
				}

				// 指定人员
				if (RoleTypeConstants.APPOINTOR.equals(roleTypeId)) {
					// 指定人员清空任命上级和指定岗位
					if (null != this.getModel().getValue("adminorg")) {
						this.getModel().setValue("adminorg", null);
					}
					// 清除指定岗位的值
					if (null != this.getModel().getValue("appointpos")) {
						this.getModel().setValue("appointpos", null);
					}
					// 指定岗位
				} else if (RoleTypeConstants.APPOINT_POSITION.equals(roleTypeId)) {
					// 选择指定岗位，需要清除指派人员的值，指派任命上级
					if (null != this.getModel().getValue("adminorg")) {
						this.getModel().setValue("adminorg", null);
					}
					if (null != this.getModel().getValue("designee2")) {
						this.getModel().setValue("designee2", null);
					}
					// 任命上级
				} else if (RoleTypeConstants.APPOINT_DEPHEADER.equals(roleTypeId)) {
					// 任命上级清除指派岗位和自定义控件的值
					if (null != this.getModel().getValue("appointpos")) {
						this.getModel().setValue("appointpos", null);
					}

					if (null != this.getModel().getValue("designee2")) {
						this.getModel().setValue("designee2", null);
					}

				} else {
					// 选择非指定人员、岗位、任命上级，需要清除该三个值
					if (null != this.getModel().getValue("adminorg")) {
						this.getModel().setValue("adminorg", null);
					}
					if (null != this.getModel().getValue("appointpos")) {
						this.getModel().setValue("appointpos", null);
					}
					if (null != this.getModel().getValue("designee2")) {
						this.getModel().setValue("designee2", null);
					}
				}
				// secondF7 is reset to 0 on every role type change, and the card widths are
				// recalculated for the new type.
				nodeRole.setSecondF7(0L);
				this.changeRoleWidthStyle(roleTypeId, flowNode.getNodeType());// 角色类型卡片宽度改变

			} else {
				// 清空了角色维度，那么角色维度编码为0
				nodeRole.setRoleType(0L);
				nodeRole.setSecondF7(0L);
				
				this.changeRoleWidthStyle(0L, flowNode.getNodeType());// 角色类型卡片宽度改变
			}
			break;
		// 指定人员（非标准控件）
		case "designee2":

			userColl = (DynamicObjectCollection) this.getModel().getValue("designee2");
			// More than 100 people restores the previous selection from the change set and
			// returns, so the rejected selection is never written to noderole.
			if (userColl.size() > 100) {
				String maxUserTips = ResManager.loadKDString("指定人个数最多为100。", "NodeRoleConfigPlugin_5",
						"opmc-epa-formplugin");
				this.getView().showTipNotification(maxUserTips);

				DynamicObjectCollection oldValues = (DynamicObjectCollection) args.getChangeSet()[0].getOldValue();
				this.getModel().setValue("designee2", getOldValArr(oldValues));
				return;
			}

			this.setF7List(nodeRole, "designee2");

			break;
		// 指定岗位
		case "appointpos":
			// 超过10个给提示
			DynamicObjectCollection postColl = (DynamicObjectCollection) this.getModel().getValue("appointpos");
			// More than 10 positions is rejected the same way, by restoring the old selection and
			// returning early.
			if (postColl.size() > 10) {
				String maxPostTips = ResManager.loadKDString("岗位个数最多为10。", "NodeRoleConfigPlugin_6", "opmc-epa-formplugin");
				this.getView().showTipNotification(maxPostTips);

				DynamicObjectCollection oldValues = (DynamicObjectCollection) args.getChangeSet()[0].getOldValue();
				this.getModel().setValue("appointpos", getOldValArr(oldValues));
				return;
			}
			this.setF7List(nodeRole, "appointpos");
			break;
		// 任命上级
		case "adminorg":
			// The selected organization's id goes into secondF7, or 0 when cleared.
			this.setSecondF7(nodeRole);
			break;
		default:
			break;
		}
		// 角色节点卡片里面点击四个打勾图片按钮,不触发“noderole”赋值和返回父页面
		if ("isscorenext".equals(fieldKey) || "isevaluatenext".equals(fieldKey) || "isgradenext".equals(fieldKey)
				|| "isgradelevel".equals(fieldKey)) {
			return;
		}
		// Every other handled or unmatched field rewrites the whole role JSON and sends it to the
		// parent.
		this.getModel().setValue("noderole", JSONObject.toJSONString(nodeRole));
		this.sendRoleDataToParentPage(JSONObject.toJSONString(nodeRole));

	}

	/**
	 * 获取角色模型对象
	 *
	 * @return
	 */
	private NodeRoleBo getNodeRoleBo() {
		// The "noderole" field must hold a value; beforeBindData sets it before any event uses
		// this method.
		return JSONObject.parseObject(this.getModel().getValue("noderole").toString(), NodeRoleBo.class);
	}

	/**
	 * 获取旧值的Arr
	 *
	 * @param entryentity
	 * @return
	 */
	private Object[] getOldValArr(DynamicObjectCollection entryentity) {
		// Collects the base-data ids of the old multi-select rows, so they can be set again to
		// undo a rejected selection.
		List<Long> ids = new ArrayList<>(10);
		if (!entryentity.isEmpty()) {
			for (DynamicObject dynamicObject : entryentity) {
				ids.add(dynamicObject.getLong("fbasedataid_id"));
			}
		}
		return ids.toArray();
	}

	/**
	 * 设置指定人员和岗位
	 *
	 * @param nodeRole
	 * @param fieldVal
	 */
	private void setF7List(NodeRoleBo nodeRole, String fieldVal) {
		// Stores the ids of the selected rows as the role's multi-selection. When the selection is
		// emptied, the user list is cleared too; otherwise the user list is left as it is.
		DynamicObjectCollection entryentity = (DynamicObjectCollection) this.getModel().getValue(fieldVal);
		List<Long> ids = new ArrayList<>(10);
		if (!entryentity.isEmpty()) {
			for (DynamicObject dynamicObject : entryentity) {
				long depempId = dynamicObject.getLong("fbasedataid_id");
				ids.add(depempId);
			}
		}
		nodeRole.setMultiUserOrPost(ids);
		if (CollectionUtils.isEmpty(ids)) {
			nodeRole.setUserBoList(Collections.emptyList());
		}
	}

	private void setSecondF7(NodeRoleBo nodeRole) {
		// With no organization selected, secondF7 falls back to 0.
		if (null != this.getModel().getValue("adminorg")) {
			nodeRole.setSecondF7(((DynamicObject) this.getModel().getValue("adminorg")).getLong("id"));
		} else {
			nodeRole.setSecondF7(0L);
		}
	}

	/**
	 * 角色选择卡片宽度
	 */
	private void changeRoleWidthStyle(long roleType, long nodeType) {
		// Each map mirrors the nesting of control metadata: "w" is width, "h" is height, and "s" →
		// "m" holds margins, with "r" for right and "l" for left.
		Map<String, Object> roleNameMap = new HashMap<>(16);
		Map<String, Object> roleTypeWidthMap = new HashMap<>(16);
		Map<String, Object> roleTypeMap = new HashMap<>(16);
		Map<String, Object> leasthandlerMap = new HashMap<>(16);
		Map<String, Object> map = new HashMap<>(16);
		Map<String, Object> s = new HashMap<>(16);
		Map<String, Object> m = new HashMap<>(16);
		// 角色卡片名称字段宽度
		String width = "49%";
		// 角色指定指定人员|岗位、任命上级，角色维度，角色流转规则字段宽度
		String otherWidth = "20%";
		// 指定有待指定人员|岗位或者任命上级
		String guessWhat = "";
		String height = "66px";
		String roleTypeWidth = "214px";

		// 节点类型为空时，取页面缓存中的原节点类型
		if (nodeType == 0L) {
			String oldVal = this.getView().getParentView().getPageCache().get("curnodeOldVal");
			if (HRStringUtils.isEmpty(oldVal)) {
				return;
			}
			nodeType = Long.parseLong(oldVal);
		}
		// 指标制定、审核、复核、归一化、面谈审核、面谈填写节点
		if (NodeTypeConstants.INDICATOR_FORMULATE.equals(nodeType) || NodeTypeConstants.INDICATOR_AUDIT.equals(nodeType)
				|| NodeTypeConstants.INDICATOR_CONFIRM.equals(nodeType)
				|| NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeType)
				|| NodeTypeConstants.INTERVIEW_AUDIT.equals(nodeType)
				|| NodeTypeConstants.INTERVIEW_WRITE.equals(nodeType)) {
			// Within this node group, every node except indicator audit uses an 80px role type
			// panel height.
			if (!NodeTypeConstants.INDICATOR_AUDIT.equals(nodeType)) {
				// 除指标审核外，面板高度均为80px
				height = "80px";
			}

			// 指定人员、岗位、任命上级，角色维度卡片均分剩余宽度
			if (RoleTypeConstants.APPOINTOR.equals(roleType) || RoleTypeConstants.APPOINT_POSITION.equals(roleType)
					|| RoleTypeConstants.APPOINT_DEPHEADER.equals(roleType)) {
				width = "34%";
				otherWidth = "25%";
				if (RoleTypeConstants.APPOINTOR.equals(roleType)) {
					// 存在需要下一步指定指定人员
					guessWhat = "designee2";
				} else if (RoleTypeConstants.APPOINT_POSITION.equals(roleType)) {
					// 存在需要下一步指定岗位
					guessWhat = "appointpos";
				} else if (RoleTypeConstants.APPOINT_DEPHEADER.equals(roleType)) {
					guessWhat = "adminorg";
				}

			} else if (NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeType)) {
				// 归一化节点，角色卡片名称宽度为60%
				width = "60%";
			}

			// 面板右外边距为0px
			m.put("r", "0px");
		} else {
			// 其他节点
			width = "20%";
			otherWidth = "19%";
			roleTypeWidth = "183px";
			if (RoleTypeConstants.APPOINTOR.equals(roleType)) {
				// 存在需要下一步指定指定人员
				guessWhat = "designee2";
			} else if (RoleTypeConstants.APPOINT_POSITION.equals(roleType)) {
				// 存在需要下一步指定岗位
				guessWhat = "appointpos";
			} else if (RoleTypeConstants.APPOINT_DEPHEADER.equals(roleType)) {
				guessWhat = "adminorg";
			} else {
				// 非指定人员、岗位、任命上级时，角色名称宽度为35%
				otherWidth = "20%";
				width = "35%";
			}
			// 面板右外边距为40px
			m.put("r", "40px");
		}

		// 外边距样式
		s.put("m", m);
		// 角色名称卡片宽度
		roleNameMap.put("s", s);
		roleNameMap.put("w", new LocaleString(width));
		// leasthandler first takes the name width. When a designated target field exists, it is
		// overwritten below with the other width.
		leasthandlerMap.put("w", new LocaleString(width));

		this.getView().updateControlMetadata("rolename", roleNameMap);
		this.getView().updateControlMetadata("leasthandler", leasthandlerMap);
		// 角色维度框的高度
		roleTypeMap.put("h", new LocaleString(height));
		// 角色维度卡片宽度
		roleTypeWidthMap.put("w", new LocaleString(roleTypeWidth));

		// roleflexpanel gets the height, while roletype and outflowrule share the same width map.
		this.getView().updateControlMetadata("roleflexpanel", roleTypeMap);
		this.getView().updateControlMetadata("roletype", roleTypeWidthMap);// 角色维度宽度
		// 角色流转规则宽度
		this.getView().updateControlMetadata("outflowrule", roleTypeWidthMap);

		// 任命上级和指定人员、岗位的比例一致
		if (HRStringUtils.isNotEmpty(guessWhat)) {
			map.put("w", new LocaleString(otherWidth));
			this.getView().updateControlMetadata(guessWhat, map);
			this.getView().updateControlMetadata("leasthandler", map);
		}
	}

	/**
	 * 角色-指定其他人员赋值,返回父页面
	 *
	 * @param nodeRoleStr
	 */
	private void sendRoleDataToParentPage(String nodeRoleStr) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("flag", this.getView().getPageCache().get("flag"));
		jsonObject.put("pageId", this.getView().getPageId());
		jsonObject.put("noderole", nodeRoleStr);
		this.getView().getParentView().getModel().setValue("indexnoderole", jsonObject);
		// 发送提交事件,更新目标构成视图的改变
		this.getView().sendFormAction(this.getView().getParentView());
	}

	/**
	 * 方法说明： 算分归一化节点，隐藏不需要的权重、流转轮次、算分规则值、展开或收起 方法参数：@param view 返回值 ：void
	 */
	private void hideItemForAdjustSumcore(IFormView view) {
		// Reads the flownode from the given view. For the batch adjust-sum-score node it hides
		// weight, percent, turnover sort and the expand panels.
		FlowNodeItemBo flowNode = JSONObject.parseObject(view.getModel().getValue("flownode").toString(),
				FlowNodeItemBo.class);

		if (null != flowNode.getNodeType() && flowNode.getNodeType().equals(NodeTypeConstants.BATCH_ADJUSTSUMSCORE)) {
			this.getView().setVisible(Boolean.FALSE, "roleweight", "percent", "turnoversort", "flexpanelap17",
					"openorclose", "flexpanelap11", "flexpanelap12", "flexpanelap16", "flexpanelap1");
		}

	}

	/**
	 * 处理指标制定流程的节点角色中的显示项目
	 *
	 * @param roleType
	 */
	private void dealRoleItemForIndicatorWf(long roleType) {
		// The indicator flow first hides weight, sort, the expand panels, reviewer-edit and delete
		// for every node. Only the audit node then shows the first expand panel again and hides
		// the role type label.
		FlowNodeItemBo flowNode = JSONObject.parseObject(
				this.getView().getParentView().getModel().getValue("flownode").toString(), FlowNodeItemBo.class);

		this.getView().setVisible(Boolean.TRUE, "roletypelabel");
		this.getView().setVisible(Boolean.FALSE, "roleweight", "percent", "turnoversort", "flexpanelap17",
				"openorclose", "flexpanelap11", "flexpanelap12", "flexpanelap16", "flexpanelap1", "flexpanelap19",
				"flexauditcanedit", "deleteicon");

		if (null == flowNode.getNodeType()) {
			return;
		}

		if (flowNode.getNodeType().equals(NodeTypeConstants.INDICATOR_FORMULATE)) {
			// 申请人节点无需处理
		}

		// Formulate and confirm nodes need nothing beyond the shared hiding above. Only this audit
		// branch changes the layout further.
		if (flowNode.getNodeType().equals(NodeTypeConstants.INDICATOR_AUDIT)) {
			// 显示展开部分
			this.getView().setVisible(Boolean.TRUE, "flexpanelap1");

			this.getView().setVisible(Boolean.FALSE, "flexauditcanedit", "roletypelabel");
		}

		if (flowNode.getNodeType().equals(NodeTypeConstants.INDICATOR_CONFIRM)) {
			// 复核人目前没啥需要处理的
		}

		// 修改字段的背景色和间距
		this.changeBcAndMarginLeftStyle(roleType, flowNode.getNodeType());

	}

	/**
	 * 处理面谈流程的节点角色中的显示项目
	 *
	 * @param roleType
	 */
	private void dealRoleItemForInterviewWf(long roleType) {
		// The interview flow hides the same shared set first. Its audit node then shows
		// reviewer-edit and the outflow rule, while every other node hides the outflow rule.
		FlowNodeItemBo flowNode = JSONObject.parseObject(
				this.getView().getParentView().getModel().getValue("flownode").toString(), FlowNodeItemBo.class);

		this.getView().setVisible(Boolean.TRUE, "roletypelabel");
		this.getView().setVisible(Boolean.FALSE, "roleweight", "percent", "turnoversort", "flexpanelap17",
				"openorclose", "flexpanelap11", "flexpanelap12", "flexpanelap16", "flexpanelap1", "flexpanelap19",
				"flexauditcanedit", "deleteicon");

		if (null == flowNode.getNodeType()) {
			return;
		}
		if (flowNode.getNodeType().equals(NodeTypeConstants.INTERVIEW_AUDIT)) {
			// 面谈审核节点，设置审核人可编辑选项和流转规则可见
			this.getView().setVisible(Boolean.TRUE, "flexauditcanedit", "flexpanelap1", "outflowruleap", "outflowrule");
			this.getView().setVisible(Boolean.FALSE, "roletypelabel");
		} else {
			this.getView().setVisible(Boolean.FALSE, "outflowrule");
		}

		// 修改字段的背景色和间距
		this.changeBcAndMarginLeftStyle(roleType, flowNode.getNodeType());

	}

	/**
	 * 处理评价流程的节点角色中的显示项目
	 *
	 * @param roleType
	 */
	private void dealRoleItemForEvaluateWf(long roleType) {
		// Unlike the other flows, the evaluation flow has no shared hiding step. Each node type
		// picks its own panels below.
		FlowNodeItemBo flowNode = JSONObject.parseObject(
				this.getView().getParentView().getModel().getValue("flownode").toString(), FlowNodeItemBo.class);

		this.getView().setVisible(Boolean.TRUE, "roletypelabel");

		if (null == flowNode.getNodeType()) {
			return;
		}

		// 评价审核节点
		if (flowNode.getNodeType().equals(NodeTypeConstants.EVALUATE_AUDIT)) {
			this.getView().setVisible(Boolean.FALSE, "roleweight", "percent", "turnoversort", "flexpanelap17",
					"openorclose", "flexpanelap11", "flexpanelap12", "flexpanelap16", "flexpanelap19", "deleteicon");

		} else if (flowNode.getNodeType().equals(NodeTypeConstants.BATCH_ADJUSTSUMSCORE)) {

			// The batch adjust-sum-score node shows the evaluation-view permission field and makes
			// it mandatory. All other nodes hide it and reset its value to empty.
			this.getView().setVisible(Boolean.FALSE, "openorclose", "deleteicon");
			// 可查看绩效评估结果的角色,多选字段进行显示，必填
			this.dealEvaviewperm(true);
		} else {
			// 非算分归一化节点下隐藏可查看绩效评估结果的角色字段,且评估值重置为空
			this.dealEvaviewperm(false);
			this.getModel().setValue("evaviewperm", "");
		}

		// 评价算分节点
		if (flowNode.getNodeType().equals(NodeTypeConstants.EVALUATE_SCORE)
				|| flowNode.getNodeType().equals(NodeTypeConstants.BATCH_EVALUSUMSCORE)) {
			// Scoring and batch evaluation-sum nodes show the outflow section and the four detail
			// panels. All other nodes hide the first detail panel and show the role type label.
			this.getView().setVisible(Boolean.TRUE, "outflowruleap", "flexpanelap1", "flexpanelap2", "flexpanelap3",
					"flexpanelap4");
			this.getView().setVisible(Boolean.FALSE, "roletypelabel");
		} else {
			// 展开部分不需要显示
			this.getView().setVisible(Boolean.FALSE, "flexpanelap1");
			this.getView().setVisible(Boolean.TRUE, "roletypelabel");

		}

		// 修改字段的背景色和间距
		if (flowNode.getNodeType().equals(NodeTypeConstants.BATCH_ADJUSTSUMSCORE)) {
			this.changeBcAndMarginLeftStyle(roleType, flowNode.getNodeType());
		} else {
			this.changeRoleWidthStyle(roleType, flowNode.getNodeType());
		}
	}

	private void changeBcAndMarginLeftStyle(long roleType, long nodeType) {
		// Sets a white background on "coreinfoap" and a 0px left margin on "infopanelap". The
		// margin map is built from the inside out to match the control's metadata shape, and the
		// role widths are applied last.
		HashMap<String, Object> fieldMap = new HashMap<>();
		// coreinfoap字段的背景色为白色
		fieldMap.put("bc", "white");
		this.getView().updateControlMetadata("coreinfoap", fieldMap);

		// infopanelap字段的margin-left为0
		// 第一层
		Map<String, Object> map = new HashMap<>();
		// 第二层
		Map<String, Object> s = new HashMap<>();
		// 第三层
		Map<String, Object> m = new HashMap<>();
		m.put("l", "0px");
		// 按照control对象的结构从内到外组装map
		s.put("m", m);
		map.put("s", s);
		this.getView().updateControlMetadata("infopanelap", map);

		this.changeRoleWidthStyle(roleType, nodeType);

	}

	private void dealEvaviewperm(boolean flag) {
		// A single flag both shows the evaluation-view permission panel and makes its combo
		// mandatory, or hides it and makes it optional.
		this.getView().setVisible(flag, "flexpanelap19");
		ComboEdit evaviewperm = (ComboEdit) this.getControl("evaviewperm");
		evaviewperm.setMustInput(flag);
	}

}
