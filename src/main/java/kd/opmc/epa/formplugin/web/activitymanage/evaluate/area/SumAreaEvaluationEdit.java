/*
 * Drives the overall summary area of an activity evaluation form, where a total score (ose), a
 * performance level (ole) and a comment (eval) are entered, checked against an allowed score range
 * and mirrored into labels on the parent view and into the selected row of a grandparent list view
 * of entity epa_actevalobj_eval_multi. Binding runs in a fixed order: beforeBindData prepares the
 * level combo items, then afterBindData computes the score range, clamps the cached score, applies
 * field permissions and refreshes the labels. Later edits flow through propertyChanged into calOle
 * and setOle, which derive the level and push text upward with sendFormAction. The three views
 * share state through their page caches, under keys such as roleConfig, sumPermSetting,
 * oseCacheValue, selectedRowNum and isDisplayOseByPerm. The updatetotalscore and evalsum
 * operations, the evalsum popup callback and a successful save all feed the same label and list
 * updates.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.service.ActEvalObjDetailDomainService;
import kd.opmc.epa.business.utils.ActivityNoEvalCalUtils;
import kd.opmc.epa.business.utils.ObjEvaluationUtils;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.utils.EvaluateUtil;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;

/**
 * Form plugin whose own view holds the ose, ole and eval fields. The parent view owns the display
 * labels (oselabel, olelabel, oseline, tipsflex, tipslab). The grandparent, when it is
 * epa_actevalobj_eval_multi, owns the list row and the level distribution controls. Most methods
 * reach both ancestors through getParentView(), so the form expects to be opened two levels deep.
 */
public final class SumAreaEvaluationEdit extends HRDataBaseEdit {
	/**
	 * Key of the label in the multi view that shows how many tasks have a level that is counted in
	 * the distribution.
	 */
	private static final String EVAL_COUNT = "evalcount";
	/**
	 * Key of the label in the multi view that shows the number of tasks in the cached batch list.
	 */
	private static final String EVAL_TOTAL = "evaltotal";
	/**
	 * Container in the multi view that is refreshed with updateView once all level rows are
	 * written.
	 */
	private static final String LEVEL_DIST_CONTAINER = "leveldistcontainer";
	private static final String EVAL_SUM = "evalsum";
	/**
	 * Highest numeric suffix of the levelcontainer controls. setLevelDistSummary hides every
	 * container from the first unused index up to and including this one, so twenty slots, 0 to
	 * 19, are handled.
	 */
	private static final int LEVEL_MAX = 19;
	/**
	 * Prefix of the page cache key, joined with the assess form id, under which that form's level
	 * combo items are kept as JSON. getOleShowText and showFieldByConfig both read and fill it, so
	 * the service is queried once per view.
	 */
	private static final String PERFLEVEL_ITEMS = "perfLevelItems";

	private static final Log LOGGER = LogFactory.getLog(SumAreaEvaluationEdit.class);
	/**
	 * Custom parameters that are copied into model fields of the same name when a new record is
	 * created.
	 */
	private static final String[] INIT_FIELDS = new String[] { "actevalobj", "activity", "flowrutask" };

	/**
	 * Control key that is hidden on every bind and whenever the score changes.
	 */
	public static final String TIPS = "tips";

	/**
	 * Marks the parent view as binding through ObjEvaluationUtils.cacheBindingData(true); the flag
	 * is cleared only in the finally block of afterBindData. It then copies INIT_FIELDS from the
	 * show parameters into the model.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// 通过自定义参数设置实体字段值 -- 需要在数据模型的创建方法 createNewData 调用之后调用
		ObjEvaluationUtils.cacheBindingData(this.getView().getParentView(), true);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		for (String initField : INIT_FIELDS) {
			Object fieldValue = parameter.getCustomParam(initField);
			// Parameters that were not passed are skipped, so the model keeps its created defaults
			// instead of receiving null.
			if (fieldValue != null) {
				this.getModel().setValue(initField, fieldValue);
			}
		}
	}

	/**
	 * Returns false for a null or zero task id without calling the service; otherwise returns what
	 * queryPreRoleIsGradeNextLastTask reports for the task. updateTotalScore uses it to decide
	 * whether an initial total is clamped to the score range.
	 */
	public boolean isGradeNext(Long taskId) {
		if (taskId == null || taskId == 0L) {
			return false;
		}
		final ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
		Boolean isGradeNext = APP_SERVICE.queryPreRoleIsGradeNextLastTask(taskId);
		return isGradeNext;
	}

	/**
	 * Prepares the view before values are bound. Ose set-up and indicator processing run first,
	 * then buildLevelItems fills the ole combo so it already has its options when values are
	 * bound, and finally the parent is flagged as binding again.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		IFormView view = this.getView();
		EvaluateUtil.initOse(view);
		EvaluateUtil.processIndsWithData(view);
		buildLevelItems();
		ObjEvaluationUtils.cacheBindingData(this.getView().getParentView(), true);

	}

	/**
	 * Runs the whole post-bind set-up. It hides the tips, configures the visible fields and
	 * captions, applies role-based must-input flags and computes the allowed score range. It then
	 * writes the clamped cached score, applies permissions unless this is cross evaluation,
	 * refreshes the parent labels and, for a new record, triggers the first score calculation.
	 */
	@Override
	public void afterBindData(EventObject e) {
		// Any failure is logged and rethrown unchanged. The finally block still clears the
		// parent's binding flag, so a failed bind does not leave it set.
		try {
			super.afterBindData(e);
			ObjEvaluationUtils.dealSumAreaPreCarry(this.getView());

			this.getView().setVisible(Boolean.FALSE, new String[] { TIPS });
			// The parent caches sumperflevel as a string. Only the exact value "false" hides the
			// oleap container here; null or any other value leaves it as it is.
			String sumperflevel = this.getView().getParentView().getPageCache().get("sumperflevel");
			if (StringUtils.equals(sumperflevel, "false")) {
				// 映射或层级不存在，则隐藏
				this.getView().setVisible(Boolean.FALSE, new String[] { "oleap" });
			}

			// 按整体区域配置显示字段
			showFieldByConfig();
			// 设置默认的评语
			String customParam = (String) this.getView().getFormShowParameter().getCustomParam("evalValue");
			// A comment passed in the evalValue custom parameter replaces the bound comment,
			// wrapped as a LocaleString.
			if (customParam != null) {
				this.getView().getModel().setValue("eval", new LocaleString(customParam));
			}
			// 动态加载合计字段名称
			this.getView().updateControlMetadata("ose", DrawAreaUtils.getPcScItemMap(this.getView().getFormShowParameter()));

			// 1. 设置得分、等级、评语的属性
			setEvalFiledProp();
			// 2.计算可评分范围
			Long actEvalObjId = (Long) this.getView().getFormShowParameter().getCustomParam("actevalobj");
			final ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
			// Starting range for the evaluation object. The keys maxscore and minscore are
			// expected to be present, and both bounds are narrowed below before the cached score
			// is clamped.
			Map<String, BigDecimal> scoreRangeMap = APP_SERVICE.getScoreRangeMap(actEvalObjId);
			BigDecimal maxScore = scoreRangeMap.get("maxscore");
			BigDecimal minScore = scoreRangeMap.get("minscore");
			// When the service reports no input score data, the range from getScoreRangeMap is
			// used as it is.
			Map<String, BigDecimal> inputScoreRangeMap = APP_SERVICE.getInputScoreMap(actEvalObjId);
			if (!inputScoreRangeMap.isEmpty()) {
				Long ruleId = (Long) this.getView().getFormShowParameter().getCustomParam("assessform");
				EvaSumLimit evaSumLimit = new ActEvalObjDetailDomainService().requireEvaSumLimit(ruleId);
				BigDecimal inputIndicatorScore = inputScoreRangeMap.get("inputIndicatorScore");
				BigDecimal inputIndSumScore = inputScoreRangeMap.get("inputIndSumScore");
				BigDecimal maxScoreWithArea = inputScoreRangeMap.get("maxScoreWithArea");
				// The statement after this raises the lower bound to the imported indicator sum. A
				// minimum at or above inputIndSumScore is kept, a negative minimum is shifted up
				// by it, and any other minimum is replaced by it. With inputIndSumScore 30, a
				// minimum of 40 stays 40, -10 becomes 20 and 0 becomes 30; the result is then
				// capped at maxScore.
				BigDecimal adjustScoreMax = inputScoreRangeMap.get("adjustScoreMax");
				// 最小可输分
				minScore = minScore.compareTo(inputIndSumScore) >= 0 ? minScore
						: (minScore.compareTo(BigDecimal.ZERO) < 0 ? minScore.add(inputIndSumScore) : inputIndSumScore);
				minScore = minScore.compareTo(maxScore) >= 0 ? maxScore : minScore;
				// 最大可输分
				if (null != evaSumLimit && evaSumLimit == EvaSumLimit.APPOINT_SUM_LIMIT) {
					// With an appointed sum limit, the upper bound is maxScoreWithArea minus
					// inputIndicatorScore plus inputIndSumScore plus adjustScoreMax, kept between
					// minScore and maxScore. Example: 100 - 40 + 30 + 5 = 95, so a maxScore of 100
					// drops to 95; a result below minScore yields minScore.
					BigDecimal allowEvalScore = ActivityNoEvalCalUtils.add(maxScoreWithArea.subtract(inputIndicatorScore).add(inputIndSumScore), adjustScoreMax);
					maxScore = allowEvalScore.compareTo(maxScore) >= 0 ? maxScore : (allowEvalScore.compareTo(minScore) <= 0 ? minScore : allowEvalScore);
				} else {
					// Otherwise the upper bound is maxScore minus inputIndicatorScore plus
					// inputIndSumScore plus adjustScoreMax, built with ActivityNoEvalCalUtils, and
					// it can only lower maxScore. Example: 100 - 40 + 30 + 0 = 90 gives 90, while
					// a sum above 100 keeps 100; a null result leaves maxScore unchanged.
					BigDecimal allowEvalScore = ActivityNoEvalCalUtils.subtract(maxScore, inputIndicatorScore);
					allowEvalScore = ActivityNoEvalCalUtils.add(allowEvalScore, inputIndSumScore);
					allowEvalScore = ActivityNoEvalCalUtils.add(allowEvalScore, adjustScoreMax);
					if (null != allowEvalScore) {
						maxScore = allowEvalScore.compareTo(maxScore) >= 0 ? maxScore : allowEvalScore;
					}
				}
			}
			// The score to show comes from the parent cache entry param_ose. When it is empty, no
			// score is written and the total label is not touched here.
			String oseStr = this.getView().getParentView().getPageCache().get("param_ose");
			// 3.设置分数
			if (!HRStringUtils.isEmpty(oseStr)) {
				BigDecimal ose = new BigDecimal(oseStr);
				// The score is clamped into the range before the form's precision is applied. With
				// a range of 20 to 90, a cached 95 becomes 90 and a cached 10 becomes 20.
				ose = ose.compareTo(minScore) > 0 ? ose : minScore;
				ose = ose.compareTo(maxScore) < 0 ? ose : maxScore;
				// 按表单设置处理得分精度
				ose = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), ose);
				// Only a zero score also goes straight through calOle, which recomputes the level,
				// tips and labels for that value; a non-zero score is just written to the model.
				if (BigDecimal.ZERO.compareTo(ose) == 0) {
					this.getModel().setValue("ose", ose);
					calOle(ose);
				} else {
					this.getModel().setValue("ose", ose);
				}
				// The grandparent's isDisplayOseByPerm decides the total label. Only "true" shows
				// oselabel with the plain-string score; any other value hides it and blanks its
				// text.
				IFormView multiView = this.getView().getParentView().getParentView();
				String isDisplayOseByPerm = multiView.getPageCache().get("isDisplayOseByPerm");
				if ("true".equals(isDisplayOseByPerm)) {
					// 有统计总分权限，则显示总分
					this.getView().getParentView().setVisible(Boolean.TRUE, new String[] { "oselabel" });
					this.setLabelText("oselabel", ose.toPlainString());
				} else {
					// 说明没有合计总分权限
					this.getView().getParentView().setVisible(Boolean.FALSE, new String[] { "oselabel" });
					this.setLabelText("oselabel", "");
				}
			}
			// 处理汇总题（得分、等级、评语）权限
			if (!isCrossEval()) {
				// 交叉评估不在此设置权限
				setPermsumField();
			} 
			// 4设置单评活动的评分评语
			setTopScoreAndLevel();
			// 标记页面加载完毕
			this.getView().getPageCache().put("page_load_finished_key", "true");
			// 计算得分
			OperationStatus status = this.getView().getFormShowParameter().getStatus();
			// Only a newly created record triggers the first score calculation; edit and view
			// states keep the bound score.
			if (status == OperationStatus.ADDNEW) {
				ObjEvaluationUtils.calculateScoreFirst(this.getView());
			}
		} catch (Exception exception) {
			LOGGER.error(exception.getMessage(), exception);
			throw exception;
		} finally {
			ObjEvaluationUtils.cacheBindingData(this.getView().getParentView(), false);
		}
	}

	/**
	 * Applies the per-field permissions from the permcontent custom parameter to the fields listed
	 * in the Base64-serialized area configuration conf. Each configured field with a permission
	 * entry gets its display, modify and must-input flags; fields without one are hidden together
	 * with their parent label. The results are cached as sumPermSetting in this view and in the
	 * parent, the must-input fields go to the multi view, and the order combo is refreshed.
	 */
	private void setPermsumField() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String permContentStr = (String) formShowParameter.getCustomParam("permcontent");
		// permcontent holds JSON for a ContentAreaEntryEvaDto; its field entries are indexed by
		// area field id so each configured field can be looked up.
		ContentAreaEntryEvaDto areaEntryEvaDto = JSON.parseObject(permContentStr, ContentAreaEntryEvaDto.class);
		List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = areaEntryEvaDto.getContentfieldentry();
		Map<Long, ContentFieldEntryEvaDto> filePermMap = change2PermMap(fieldEntryEvaDtos);

		String confStr = (String) formShowParameter.getCustomParam("conf");
		DynamicObject conf = (DynamicObject) SerializationUtils.deSerializeFromBase64(confStr);
		DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");

		// Maps each handled field key (ose, ole, eval) to a map holding the Booleans displayItem,
		// modifyItem and mustInputItem. isDisplayOle reads it back from the page cache after a
		// JSON round trip.
		HashMap<String, Object> sumPermSetting = new HashMap<>(16);

		List<String> mustInputFieldList = new ArrayList<>(10);
		Boolean isDisplayOse = Boolean.FALSE, isDisplayOle = Boolean.FALSE, isDisplayEval = Boolean.FALSE;

		// Null configuration rows, and rows whose area field has no number, are skipped without
		// hiding anything.
		for (DynamicObject fieldInfo : entryEntity) {
			if (fieldInfo == null) {
				continue;
			}
			String fieldKey = fieldInfo.getString("areafield.number");
			if (fieldKey == null) {
				continue;
			}
			long areaFieldId = fieldInfo.getLong("areafield.id");
			// Permissions are matched on areafield.id. A missing entry sends the field to the else
			// branch, which hides it; null flags in a found entry count as false.
			ContentFieldEntryEvaDto permFileDto = filePermMap.get(areaFieldId);
			if (permFileDto != null) {
				// 分数、等级、评语 不存在页面，前端也需要做几个控制
				// 是否显示、可编辑、必填
				Boolean displayItem = permFileDto.getFieldDisplayItem() == null ? Boolean.FALSE : permFileDto.getFieldDisplayItem();
				Boolean modifyItem = permFileDto.getFieldModifyItem() == null ? Boolean.FALSE : permFileDto.getFieldModifyItem();
				Boolean mustInputItem = permFileDto.getFieldMustInputItem() == null ? Boolean.FALSE : permFileDto.getFieldMustInputItem();
				// Keys other than ose, ole and eval that do have a permission entry fall into
				// default and are left unchanged.
				switch (fieldKey) {
				case "ose":
					DecimalEdit oseField = (DecimalEdit) this.getControl("ose");
					oseField.setMustInput(mustInputItem);
					// 设置字段可见性
					this.getView().setEnable(modifyItem, new String[] { "ose" });
					this.getView().setVisible(displayItem, new String[] { "ose" });
					this.getView().getParentView().setVisible(displayItem, new String[] { "oselabel" });
					// A hidden score also hides the level label and the separator line in the
					// parent, and the parent's pending changes are sent at once.
					if (!displayItem) {
						IFormView multiView = this.getView().getParentView();
						this.getView().getParentView().setVisible(Boolean.FALSE, new String[] { "olelabel", "oseline" });
						this.getView().sendFormAction(multiView);
					}
					EvalWayEnum evalWay = EvalWayEnum.getEvalWay((String) this.getView().getFormShowParameter().getCustomParam("evalway"));
					// 必填字段
					boolean oseMustEnter = evalWay == EvalWayEnum.SCORE && mustInputItem;
					// Even when the control is flagged must-input, ose is listed for the multi
					// view only when the evaluation way is SCORE. With any other way the flag on
					// the control stays, but the cached list leaves ose out.
					if (oseMustEnter) {
						mustInputFieldList.add("ose");
					}
					setPermsumFieldMap(sumPermSetting, "ose", displayItem, modifyItem, mustInputItem);
					isDisplayOse = displayItem;
					break;
				case "ole":
					ComboEdit comboEdit = (ComboEdit) this.getControl("ole");
					comboEdit.setMustInput(mustInputItem);
					// 设置字段可见性
					this.getView().setEnable(modifyItem, new String[] { "ole" });
					// 查看状态下等级不可编辑
					OperationStatus status = this.getView().getFormShowParameter().getStatus();
					// View status overrides the modify flag that was just applied to the level.
					if (status == OperationStatus.VIEW) {
						this.getView().setEnable(false, new String[] { "ole" });
					}
					this.getView().setVisible(displayItem, new String[] { "ole" });
					this.getView().getParentView().setVisible(displayItem, new String[] { "olelabel" });
					// A hidden level also hides the separator line between the score and level
					// labels.
					if (!displayItem) {
						IFormView multiView = this.getView().getParentView();
						this.getView().getParentView().setVisible(Boolean.FALSE, new String[] { "oseline" });
						this.getView().sendFormAction(multiView);
					}
					if (mustInputItem) {
						mustInputFieldList.add("ole");
					}
					setPermsumFieldMap(sumPermSetting, "ole", displayItem, modifyItem, mustInputItem);
					isDisplayOle = displayItem;
					break;
				case "eval":
					FieldEdit evalField = (FieldEdit) this.getControl("eval");
					evalField.setMustInput(mustInputItem);
					// 设置字段可见性
					this.getView().setEnable(modifyItem, new String[] { "eval" });
					this.getView().setVisible(displayItem, new String[] { "eval" });
					if (mustInputItem) {
						mustInputFieldList.add("eval");
					}
					setPermsumFieldMap(sumPermSetting, "eval", displayItem, modifyItem, mustInputItem);
					isDisplayEval = displayItem;
					break;
				default:
					break;
				}
			} else {
				// A configured field that has no permission entry is hidden here and in the
				// parent, whose label key is the field key plus "label", for example olelabel for
				// ole.
				this.getView().setVisible(Boolean.FALSE, new String[] { fieldKey });
				this.getView().getParentView().setVisible(Boolean.FALSE, new String[] { (fieldKey + "label") });
				if (HRStringUtils.equals(fieldKey, "ole")) {
					this.getView().getParentView().setVisible(Boolean.FALSE, new String[] { "oseline" });
				}
				this.getView().sendFormAction(this.getView().getParentView());
			}

		}
		// If either this view or the parent is in view status, all three summary fields are
		// disabled after the loop, whatever modify flags were set above.
		if (isDisable()) {
			// 查看状态下禁用汇总字段
			this.getView().setEnable(false, new String[] { "ose", "ole", "eval" });
		}

		// The same JSON is stored in both caches so that code running in either view can read it.
		this.getView().getPageCache().put("sumPermSetting", kd.bos.portal.util.SerializationUtils.toJsonString(sumPermSetting));
		this.getView().getParentView().getPageCache().put("sumPermSetting", kd.bos.portal.util.SerializationUtils.toJsonString(sumPermSetting));
		// An empty list writes nothing, so a list cached earlier under the same key stays in
		// place.
		if (mustInputFieldList.size() > 0) {
			cacheMustInputFields(mustInputFieldList, "SUM_AREA");
		}
		// The panel holding the three fields is shown only when at least one of them is displayed.
		this.getView().setVisible(isDisplayOse || isDisplayOle || isDisplayEval, new String[] { "flexpanelap5" });
		addOrderComboItems(isDisplayOse, isDisplayOle);
	}

	/**
	 * Rebuilds the order-way combo of the list's ordering page. The static items of
	 * epa_evalobj_order.orderway are copied, then an item with value "50" is added when the score
	 * is displayed and one with value "60" when the level is displayed. Nothing happens when
	 * neither is displayed or when the grandparent is not the multi list.
	 */
	private void addOrderComboItems(Boolean isDisplayOse, Boolean isDisplayOle) {
		if (isDisplayOse.equals(Boolean.FALSE) && isDisplayOle.equals(Boolean.FALSE)) {
			return;
		}
		IFormView parentsView = this.getView().getParentView().getParentView();
		if (HRStringUtils.equals(parentsView.getEntityId(), "epa_actevalobj_eval_multi")) {
			List<ValueMapItem> metadataComboItems = getMetadataComboItems();
			List<ComboItem> comboItems = new ArrayList<>(10);
			// Without metadata items no combo is built, even when the score or level is displayed.
			if (metadataComboItems != null) {
				for (ValueMapItem metadataComboItem : metadataComboItems) {
					addCombo(comboItems, metadataComboItem.getName(), metadataComboItem.getValue());
				}
				if (isDisplayOse.equals(Boolean.TRUE)) {
					addCombo(comboItems, new LocaleString(ResManager.loadKDString("按评分", "SumAreaEvaluationEdit_0", "opmc-epa-formplugin", new Object[] {})), "50");
				}
				if (isDisplayOle.equals(Boolean.TRUE)) {
					addCombo(comboItems, new LocaleString(ResManager.loadKDString("按等级", "SumAreaEvaluationEdit_1", "opmc-epa-formplugin", new Object[] {})), "60");
				}
				String orderPage = parentsView.getPageCache().get("order_page");
				// The ordering page is found through the page id cached under order_page in the
				// multi view; without that entry the built list is discarded.
				if (orderPage != null) {
					IFormView orderView = this.getView().getView(orderPage);
					ComboEdit orderway = (ComboEdit) orderView.getControl("orderway");
					orderway.setComboItems(comboItems);
					this.getView().sendFormAction(orderView);
				}
			}
		}
	}

	/**
	 * Reads the combo items declared on the orderway property of epa_evalobj_order from entity
	 * metadata; they form the base list of the order combo.
	 */
	private List<ValueMapItem> getMetadataComboItems() {
		ComboProp comboProp = (ComboProp) MetadataServiceHelper.getDataEntityType("epa_evalobj_order").findProperty("orderway");
		List<ValueMapItem> comboPropItems = comboProp.getComboItems();
		return comboPropItems;
	}

	/**
	 * Appends one combo item with the given caption and value, keeping insertion order.
	 */
	private void addCombo(List<ComboItem> comboItems, LocaleString name, String value) {
		ComboItem comboItem = new ComboItem();
		comboItem.setCaption(name);
		comboItem.setValue(value);
		comboItems.add(comboItem);
	}

	/**
	 * True when this view or its parent was opened in view status.
	 */
	private boolean isDisable() {
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		OperationStatus parentViewStatus = this.getView().getParentView().getFormShowParameter().getStatus();
		if (status == OperationStatus.VIEW || parentViewStatus == OperationStatus.VIEW) {
			return true;
		}
		return false;
	}

	/**
	 * Stores the field keys as a JSON array under areaKey plus "_mustInputFields" in the multi
	 * view, for example SUM_AREA_mustInputFields holding ["ose","eval"]. Any other kind of
	 * grandparent receives nothing.
	 */
	private void cacheMustInputFields(List<String> mustInputFieldList, String areaKey) {
		IFormView parentsView = this.getView().getParentView().getParentView();
		if (parentsView != null) {
			String entityId = parentsView.getEntityId();
			if (HRStringUtils.equals(entityId, "epa_actevalobj_eval_multi")) {
				parentsView.getPageCache().put(areaKey + "_mustInputFields", JSON.toJSONString(mustInputFieldList));
			}
		}
	}

	/**
	 * Records one field's three flags under its key, overwriting any earlier entry for the same
	 * field.
	 */
	private void setPermsumFieldMap(HashMap<String, Object> sumPermSetting, String field, Boolean displayItem, Boolean modifyItem, Boolean mustInputItem) {
		HashMap<String, Object> permsumFieldMap = new HashMap<>(16);
		permsumFieldMap.put("displayItem", displayItem);
		permsumFieldMap.put("modifyItem", modifyItem);
		permsumFieldMap.put("mustInputItem", mustInputItem);
		sumPermSetting.put(field, permsumFieldMap);
	}

	private List<ContentFieldEntryEvaDto> getPermsumFieldSetting(FormShowParameter formShowParameter) {
		List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = new ArrayList<>(10);
		String fieldPermSettingJsonStr = (String) formShowParameter.getCustomParam("sumPermSettingJsonStr");
		if (!HRStringUtils.isBlank(fieldPermSettingJsonStr)) {
			fieldEntryEvaDtos = JSON.parseArray(fieldPermSettingJsonStr, ContentFieldEntryEvaDto.class);
		}
		return fieldEntryEvaDtos;
	}

	/**
	 * Indexes the permission entries by area field id. A null list gives an empty map, null
	 * entries are skipped, and for duplicate ids the later entry wins.
	 */
	private static Map<Long, ContentFieldEntryEvaDto> change2PermMap(List<ContentFieldEntryEvaDto> fieldEntryEvaDtos) {
		Map<Long, ContentFieldEntryEvaDto> filePermMap = new HashMap<>(16);
		if (fieldEntryEvaDtos != null) {
			for (ContentFieldEntryEvaDto fieldEntryEvaDto : fieldEntryEvaDtos) {
				if (fieldEntryEvaDto == null) {
					continue;
				}
				filePermMap.put(fieldEntryEvaDto.getAreaFieldId(), fieldEntryEvaDto);
			}
		}
		return filePermMap;
	}

	// 设置单评活动的评分、评语
	private void setTopScoreAndLevel() {
		// Refreshes the parent's labels and the multi list from the model. The level label gets
		// the caption of the current ole code, and the total label gets the scaled ose when the
		// permission allows it. The selected list row is updated only while the task is waiting or
		// processing. Does nothing when there is no parent view.
		if (this.getView().getParentView() == null) {
			return;
		}
		// A null level becomes an empty string, so the caption lookup finds no match.
		Object oleObj = this.getModel().getDataEntity().get("ole");
		String ole = "";
		if (oleObj != null){
			ole = oleObj.toString();
		}
		BigDecimal oseBigDecimal = this.getModel().getDataEntity().getBigDecimal("ose");
		Long ruleId = (Long) this.getView().getFormShowParameter().getCustomParam("assessform");
		String oleShowText = getOleShowText(ruleId, ole);
		
		// When the code has no caption, or the level may not be displayed, both the level label
		// and the separator line are hidden.
		if(HRStringUtils.isBlank(oleShowText) || !isDisplayOle()) {
			this.getView().getParentView().setVisible(false, new String[] { "olelabel", "oseline" });
		}else {
			Label la = (Label) this.getView().getParentView().getControl("olelabel");
			la.setText(oleShowText);
			this.getView().getParentView().setVisible(true,new String[]{"olelabel","oseline"});
		}
		// The total label is shown first and hidden again below when there is no score or no
		// permission.
		this.getView().getParentView().setVisible(true, new String[] { "oselabel" });
		Label oseLabel = (Label) this.getView().getParentView().getControl("oselabel");
		if (null != oseBigDecimal) {
			oseBigDecimal = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), oseBigDecimal);
			//判断是否有权限显示总分
			IFormView multiView = this.getView().getParentView().getParentView();
			String isDisplayOseByPerm = multiView.getPageCache().get("isDisplayOseByPerm");
			// When the multi view has not cached the permission yet, it is read from the service
			// for this task.
			if(isDisplayOseByPerm==null) {
				isDisplayOseByPerm = this.getOsePerm();
			}
			if("true".equals(isDisplayOseByPerm)) {
				// 有统计总分权限，则显示总分
				oseLabel.setText(oseBigDecimal.toPlainString());
			} else {
				// 说明没有合计总分权限
				this.getView().getParentView().setVisible(Boolean.FALSE, new String[] { "oselabel", "oseline" });
			}
			this.getView().getParentView().updateView("olelabel");
			this.getView().getParentView().updateView("oselabel");
			// The task status decides whether the list row may be changed; other statuses only
			// update the labels in this form's parent.
			Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
			final ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
			DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
			String taskStatus  = taskObj.getString("taskstatus");
			if(FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus) || FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskStatus)) {
				// 任务待处理或处理中时，才更新多字段列表的得分与等级
				if(this.getModel().getValue("ose") != null && "true".equals(isDisplayOseByPerm)) {
					updateMultiView("ose", oseBigDecimal.toPlainString());
				}
				// The level is written to the list whenever a caption exists. Without the score
				// permission, or without a score, the separator line is also hidden.
				if (!HRStringUtils.isEmpty(oleShowText)) {
					if(this.getModel().getValue("ose") != null && "true".equals(isDisplayOseByPerm)) {
						updateMultiView("ole", oleShowText);
					}else {
						//说明没有总分权限， 则隐藏分隔线
						this.getView().getParentView().setVisible(false, new String[] {"oseline" });
						updateMultiView("ole", oleShowText);
					}
				} 
			}
		} else {
			// Without a score, the total label is cleared and hidden along with the separator.
			oseLabel.setText(null);
			this.getView().getParentView().setVisible(Boolean.FALSE, new String[] { "oselabel", "oseline" });
		}
		// Sends all label changes to the parent client in one action.
		this.getView().sendFormAction(this.getView().getParentView());
	}

	/**
	 * Reacts to edits of the three summary fields. A new score runs calOle, a new level code
	 * updates the labels through setOle, and a new comment is cached in the parent's page cache.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if (HRStringUtils.equals(name, "ose")) {
			// Only the first change in the set is looked at.
			ChangeData changeData = e.getChangeSet()[0];
			BigDecimal newValue = (BigDecimal) changeData.getNewValue();
			String oseStr = this.getView().getPageCache().get("oseCacheValue");
			// oseCacheValue is filled by updateTotalScore. While it is set, a cleared score only
			// hides the tips, and a new score puts the originally calculated total into the
			// difftips text before recalculating. Without it, a cleared score does nothing.
			if (HRStringUtils.isNotEmpty(oseStr)) {
				if (newValue == null) {
					this.getView().setVisible(Boolean.FALSE, new String[] { TIPS });
				} else {
					Label difftips = (Label) this.getControl("difftips");
					difftips.setText(ResManager.loadKDString("原始计算总分为“{0}”。", "SumAreaEvaluationEdit_2", "opmc-epa-formplugin", new Object[] { oseStr }));
					this.getView().setVisible(Boolean.FALSE, new String[] { TIPS });
					calOle(newValue);
				}
			} else if (newValue != null) {
				calOle(newValue);
			}
		} else if (HRStringUtils.equals(name, "ole")) {
			// The level code is read again from the data entity; null becomes an empty string,
			// which makes setOle derive the level from the score.
			Object oleObj = this.getModel().getDataEntity().get("ole");
			String ole = "";
			if (oleObj != null){
				ole = oleObj.toString();
			}
			Long ruleId = (Long) this.getView().getFormShowParameter().getCustomParam("assessform");
			setOle(ruleId, "ole", ole);
		} else if ("eval".equals(name)) {
			// 将编辑中的评语缓存到父页面，供打开评分评语弹窗时使用
			Object eval = this.getView().getModel().getValue("eval");
			// Only locale values are cached; any other value type leaves the parent cache
			// untouched.
			if(eval instanceof OrmLocaleValue) {
				OrmLocaleValue localeValue = (OrmLocaleValue)eval;
				String localeValueStr = localeValue.getLocaleValue();
				IFormView parentView = this.getView().getParentView();
				if(parentView != null) {
					parentView.getPageCache().put("evalValue", localeValueStr);
				}
			}
		}
	}

	// 计算整体区域下所有的子区域得分
	private BigDecimal calculateOse() {
		// Sums ssr over the sub-area pages whose page ids are kept as a JSON list under
		// isPartInPageIds in the parent cache. Pages that are gone, lack a model or data, or have
		// no ssr are skipped; if none contributes, the result stays null.
		String subEvalRecordPageListStr = this.getView().getParentView().getPageCache().get("isPartInPageIds");
		List<String> subEvalRecordPageList = (List<String>) kd.bos.portal.util.SerializationUtils.fromJsonString(subEvalRecordPageListStr, List.class);
		BigDecimal ose = null;
		for (String subEvalRecordPage : subEvalRecordPageList) {
			IFormView subAreaPage = this.getView().getParentView().getView(subEvalRecordPage);
			if (null != subAreaPage && null != subAreaPage.getModel() && subAreaPage.getModel().getDataEntity(true) != null) {
				BigDecimal ssr = subAreaPage.getModel().getDataEntity(true).getBigDecimal("ssr");
				if (ssr != null) {
					ose = ActivityNoEvalCalUtils.add(ose, ssr);
				}
			}
		}
		return ose;
	}

	// 计算等级
	private boolean calOle(BigDecimal newValue) {
		// Handles a new score value. It finds the allowed range, shows or hides the parent tips,
		// clamps out-of-range input, refreshes the total label and derives the level. Returns true
		// only when the value was accepted as it is, and false when it was empty or had to be
		// replaced by a bound.
		Long actEvalObjId = (Long) this.getView().getFormShowParameter().getCustomParam("actevalobj");
		final ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
		Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
		DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
		// The allowed range is computed again from the task's assess form rather than reused from
		// afterBindData.
		Tuple<BigDecimal, BigDecimal> scoreRange = ObjEvaluationUtils.initEvalScoreRange(assessForm, this.getView(), actEvalObjId, false);
		BigDecimal minScore = scoreRange.item1;
		BigDecimal maxScore = scoreRange.item2;

		// roleConfig is cached by setEvalFiledProp; when it is absent, level calculation is
		// treated as enabled.
		String roleConfigStr = this.getPageCache().get("roleConfig");
		Boolean isgradecompute = Boolean.TRUE;
		if (roleConfigStr != null) {
			NodeRoleConfigBo roleConfig = kd.bos.portal.util.SerializationUtils.fromJsonString(roleConfigStr, NodeRoleConfigBo.class);
			isgradecompute = roleConfig.getIsgradecompute();
		}

		// An empty score hides the total, clears the level when levels are computed, and writes
		// the summed sub-area scores back as the new score.
		if (HRObjectUtils.isEmpty(newValue)) {
			// 1.隐藏得分
			hideOse(isgradecompute);
			BigDecimal oseCal = this.calculateOse();
			this.getModel().setValue("ose", oseCal);
			return false;
		}

		// 只设置了自定义区域
		boolean isOnlySelfDefineArea = new ActEvalObjDetailDomainService().isOnlySelfDefineArea(actEvalObjId);
		// The tips are touched only when the object has areas other than self-defined ones; with
		// only self-defined areas the method goes straight to the range check.
		Long ruleId = (Long) this.getView().getFormShowParameter().getCustomParam("assessform");
		// 判断是否有权限显示总分，有权限显示总分才显示提示，没有权限显示总分，提示中就不能包括总分，否则会信息泄露
		IFormView multiView = this.getView().getParentView().getParentView();
		// A missing cache entry is filled by reading the score permission from the service for
		// this task.
		String isDisplayOseByPerm = multiView.getPageCache().get("isDisplayOseByPerm");
		if(isDisplayOseByPerm==null) {
			isDisplayOseByPerm = this.getOsePerm();
		}
		String isDisplayOleByPerm = multiView.getPageCache().get("isDisplayOleByPerm");
		if (!isOnlySelfDefineArea) {
			Map<String, BigDecimal> inputScoreRangeMap = APP_SERVICE.getInputScoreMap(actEvalObjId);
			BigDecimal oseCal = this.calculateOse();
			if(HRStringUtils.isNotEmpty(isDisplayOseByPerm) && "true".equals(isDisplayOseByPerm)) {
				//有权限才去显示差额错评提示，否则由于没有显示总分权限，所以不会出现提示
				//和最新的得分算出来的差额，判断，差额为0，不显示信息提示，不为0，显示信息提示
				if(oseCal != null && oseCal.compareTo(newValue) == 0) {
					this.getView().getParentView().setVisible(Boolean.FALSE, new String[] { "tipsflex" });
					this.getView().sendFormAction(this.getView().getParentView());
				} else {
					if(!isCrossEval()) {
						//如果不是交叉评估，则显示提示信息
						this.getView().getParentView().setVisible(Boolean.TRUE, new String[] { "tipsflex" });
					} else {
						//交叉评估单独评对象时，不显示差额提示
						this.getView().getParentView().setVisible(Boolean.FALSE, new String[] { "tipsflex" });
					}
				}
			} else {
				//没有权限，则直接隐藏起来
				this.getView().getParentView().setVisible(Boolean.FALSE, new String[] { "tipsflex" });
			}
			// Without input score data, the tip shows the total. It also shows the derived level
			// when a level name was found, level calculation is on and the level permission is
			// "true".
			if (inputScoreRangeMap.isEmpty()) {
				final AssessFormDomainService ASS_FORM_SERVICE = new AssessFormDomainService();
				String ole = ASS_FORM_SERVICE.calculateLevelName(ruleId, oseCal);
				Label tipsLab = (Label) this.getView().getParentView().getControl("tipslab");
				// A level permission missing from the multi cache is read from the service.
				if(isDisplayOleByPerm == null) {
					//如果isDisplayOleByPerm未赋值，则直接取一遍临时的
					isDisplayOleByPerm = this.getOlePerm();
				}
				//如果该节点允许评等级，且整体区域配置里允许显示等级，则推优结果此时提示等级
				if (ole != null && isgradecompute.equals(Boolean.TRUE) && "true".equals(isDisplayOleByPerm)) {
					tipsLab.setText(ResManager.loadKDString("温馨提示：指标计算总分：{0}，推算等级：{1}。", "SumAreaEvaluationEdit_5", "opmc-epa-formplugin", new Object[] { ActivityNoEvalCalUtils.toString(oseCal), ole }));
				}else {
					tipsLab.setText(ResManager.loadKDString("温馨提示：指标计算总分：{0}。", "SumAreaEvaluationEdit_6", "opmc-epa-formplugin", new Object[] { ActivityNoEvalCalUtils.toString(oseCal) }));
				}
				this.getView().sendFormAction(this.getView().getParentView());
			} else {
				// With imported scores, the tip depends on the imported sum. At or above maxScore
				// every score is imported, zero means the total will be summed after import, and
				// anything in between shows just the range. Example with range 0 to 100: an
				// imported 100 gives the first text, 0 the second and 40 the third.
				final BigDecimal inputIndSumScore = inputScoreRangeMap.get("inputIndSumScore");
				Label tipsLab = (Label)this.getView().getParentView().getControl("tipslab");
				if (inputIndSumScore.compareTo(maxScore) >= 0) {
					tipsLab.setText(ResManager.loadKDString("温馨提示：此表单分数都为导入分，请勿直接评总分。", "SumAreaEvaluationEdit_11", "opmc-epa-formplugin", new Object[] { minScore, maxScore }));
				} else {
					if (BigDecimal.ZERO.compareTo(inputIndSumScore) == 0) {
						tipsLab.setText(ResManager.loadKDString("温馨提示：评分范围：{0}~{1}，总分将在“不可评分指标”导入后，自动合计。", "SumAreaEvaluationEdit_7", "opmc-epa-formplugin", new Object[] { minScore, maxScore }));
					} else {
						tipsLab.setText(ResManager.loadKDString("温馨提示：评分范围：{0}~{1}。", "SumAreaEvaluationEdit_8", "opmc-epa-formplugin", new Object[] { minScore, maxScore }));
					}
				}
				this.getView().sendFormAction(this.getView().getParentView());
			}
		}
		// Out-of-range input is replaced by the nearest bound with a notification, and the method
		// stops before the label and level updates. With a range of 20 to 90, an input of 95
		// becomes 90.
		if (newValue != null && newValue.compareTo(minScore) < 0) {
			this.getView().showTipNotification(ResManager.loadKDString("评分已超出可评分范围：{0}~{1}，取“{2}”。", "SumAreaEvaluationEdit_9", "opmc-epa-formplugin", new Object[] { minScore, maxScore, minScore }));
			this.getModel().setValue("ose", minScore);
			return false;
		} else if (newValue != null && newValue.compareTo(maxScore) > 0) {
			this.getView().showTipNotification(ResManager.loadKDString("评分已超出可评分范围：{0}~{1}，取“{2}”。", "SumAreaEvaluationEdit_10", "opmc-epa-formplugin", new Object[] { minScore, maxScore, maxScore }));
			this.getModel().setValue("ose", maxScore);
			return false;
		}
		// The label always gets the value in form precision, but the list row receives the score
		// only when the permission is "true".
		if("true".equals(isDisplayOseByPerm)) {
			//再次显示出来
			this.getView().getParentView().setVisible(Boolean.TRUE, new String[] { "oselabel" });
			BigDecimal ose = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), newValue);
			this.setLabelText("oselabel", (ose == null) ? "" : ose.toPlainString());
			updateMultiView("ose", (ose == null) ? "" : ose.toPlainString());
		}else {
			//再次隐藏起来
			this.getView().getParentView().setVisible(Boolean.FALSE, new String[] { "oselabel" });
			BigDecimal ose = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), newValue);
			this.setLabelText("oselabel", (ose == null) ? "" : ose.toPlainString());
		}
		// 节点角色配置里判断是否计算等级
		if (isgradecompute.equals(Boolean.TRUE)) {
			// The level is derived from the accepted score; a null result leaves the current level
			// in place.
			String ole = APP_SERVICE.calculateLevel(ruleId, newValue);
			if (ole != null) {
				this.getModel().setValue("ole", ole);
				this.getView().updateView("ole");
				setOle(ruleId, "ole", ole);
		 
			}
		}
		return true;
	}

	/**
	 * Reads the ole entry of the task's summary permission map and turns its fielddisplayitem flag
	 * into "true" or "false"; a missing or empty entry yields "false".
	 */
	private String getOlePerm() {
		String isDisplayOleByPerm;
		Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
		final ActEvalObjOverallApplicationService ACT_EVAL_OBJ_OVERALL_APPLICATION_SERVICE = new ActEvalObjOverallApplicationService();
		Map<String, Object> permissionMap = ACT_EVAL_OBJ_OVERALL_APPLICATION_SERVICE.querySumPermMap(taskId);
		Map<String, Boolean> oseMap = (Map<String, Boolean>) permissionMap.get("ole");
		if (oseMap != null && !oseMap.isEmpty()) {
			Boolean oleDisplayItem = (Boolean) oseMap.get("fielddisplayitem");
			if (oleDisplayItem) {
				isDisplayOleByPerm = "true";
			} else {
				isDisplayOleByPerm = "false";
			}
		} else {
			// 说明没有任何等级权限
			isDisplayOleByPerm = "false";
		}
		return isDisplayOleByPerm;
	}

	/**
	 * Does the same lookup as getOlePerm for the ose entry, giving "true" only when its
	 * fielddisplayitem flag is set.
	 */
	private String getOsePerm() {
		String isDisplayOseByPerm;
		Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
		final ActEvalObjOverallApplicationService ACT_EVAL_OBJ_OVERALL_APPLICATION_SERVICE = new ActEvalObjOverallApplicationService();
		Map<String, Object> permissionMap = ACT_EVAL_OBJ_OVERALL_APPLICATION_SERVICE.querySumPermMap(taskId);
		Map<String, Boolean> oseMap = (Map<String, Boolean>) permissionMap.get("ose");
		if (oseMap != null && !oseMap.isEmpty()) {
			Boolean oseDisplayItem = (Boolean) oseMap.get("fielddisplayitem");
			if (oseDisplayItem) {
				isDisplayOseByPerm = "true";
			} else {
				isDisplayOseByPerm = "false";
			}
		} else {
			// 说明没有任何总分权限
			isDisplayOseByPerm = "false";
		}
		return isDisplayOseByPerm;
	}

	/**
	 * 隐藏得分及等级及多字段
	 */
	private void hideOse(Boolean isgradecompute) {
		this.getView().getParentView().setVisible(Boolean.FALSE, new String[] { "oselabel", "oseline" });
		this.getView().sendFormAction(this.getView().getParentView());
		// The level is cleared only when this node computes levels; otherwise the chosen level
		// stays.
		if (isgradecompute.equals(Boolean.TRUE)) {
			this.getModel().setValue("ole", null);
		}
		// List updates need the multi view and a cached selectedRowNum; without them only the
		// parent labels change.
		if (HRStringUtils.equals(this.getView().getParentView().getParentView().getEntityId(), "epa_actevalobj_eval_multi")) {
			IFormView multiView = this.getView().getParentView().getParentView();
			IDataModel multiModel = multiView.getModel();
			String selectedRowNumStr = multiView.getPageCache().get("selectedRowNum");
			if (!HRStringUtils.isEmpty(selectedRowNumStr)) {
				int selectedRowNum = Integer.parseInt(selectedRowNumStr);
				multiModel.setValue("isshowose", "0", selectedRowNum);
				// When levels are computed, the row's level and score columns are hidden and the
				// assessment status is shown. Otherwise the row keeps only the part after "/", so
				// "/ A" becomes " A" with its leading space.
				if (isgradecompute.equals(Boolean.TRUE)) {
					multiModel.setValue("isshowole", "0", selectedRowNum);
					multiModel.setValue("isshowassessstatus", "1", selectedRowNum);
				} else {
					// 不计算等级时, 多字段等级取"/"之后的部分
					Object ole = multiModel.getValue("ole", selectedRowNum);
					if (ole != null) {
						String oleStr = ole.toString();
						String[] oleSplit = oleStr.split("/");
						if (oleSplit != null && oleSplit.length > 1) {
							multiModel.setValue("ole", oleSplit[1], selectedRowNum);
						}
					}
				}
				// 等级不显示时, 显示评估状态
				Object isshowole = multiModel.getValue("isshowole", selectedRowNum);
				if (isshowole != null && HRStringUtils.equals("0", isshowole.toString())) {
					multiModel.setValue("isshowassessstatus", "1", selectedRowNum);
				}
				this.getView().sendFormAction(multiView);
			}
		}
	}

	/**
	 * Writes one value into the selected row of the multi list and marks the row as processing.
	 * Nothing is written when the grandparent is another form, no row is selected, or the
	 * evaluation is a cross evaluation.
	 */
	private void updateMultiView(String field, String fieldValue) {
		if (HRStringUtils.equals(this.getView().getParentView().getParentView().getEntityId(), "epa_actevalobj_eval_multi")) {
			IFormView multiView = this.getView().getParentView().getParentView();
			IDataModel multiModel = multiView.getModel();
			String selectedRowNumStr = multiView.getPageCache().get("selectedRowNum");
			String isDisplayOleByPrem = multiView.getPageCache().get("isDisplayOleByPerm");
			String isDisplayOseByPerm = multiView.getPageCache().get("isDisplayOseByPerm");
			if (!HRStringUtils.isEmpty(selectedRowNumStr) && !isCrossEval()) {
				// 交叉评估时不更新多字段列表
				int selectedRowNum = Integer.parseInt(selectedRowNumStr);
				// For ose, the show flags change only when the permission is "true"; the value
				// itself is written below in every case.
				if (HRStringUtils.equals(field, "ose")) {
					if ("true".equals(isDisplayOseByPerm)) {
						multiModel.setValue("isshowose", "1", selectedRowNum);
						multiModel.setValue("isshowassessstatus", "0", selectedRowNum);
					}
				} else if (HRStringUtils.equals(field, "ole")) {
					// 如果单评界面有总分，则等级前加一个/
					if ("true".equals(isDisplayOleByPrem)) {
						// The level is prefixed with "/ " when the total is also shown, so "A"
						// becomes "/ A"; hideOse later keeps the text after the slash.
						BigDecimal oseValue = this.getModel().getDataEntity().getBigDecimal("ose", true);
						if ("true".equals(isDisplayOseByPerm) && oseValue != null) {
							fieldValue = "/ " + fieldValue;
						}
						multiModel.setValue("isshowole", "1", selectedRowNum);
						//多字段列表，等级列，显示等级及比例
						setLevelDistSummary(multiView);
					} else {
						// Without the level permission the column is hidden, but the value is
						// still written below.
						multiModel.setValue("isshowole", "0", selectedRowNum);
					}
					multiModel.setValue("isshowassessstatus", "0", selectedRowNum);
				}
				multiModel.setValue(field, fieldValue, selectedRowNum);
				// Any update marks the row with the PROCESSING status code.
				multiModel.setValue("status", FlowRuTaskStatusEnum.PROCESSING.getCode(), selectedRowNum);
				this.getView().sendFormAction(multiView);
			}
		}
	}

	/**
	 * Fills the level distribution panel of the multi view for the batch of tasks cached under
	 * taskListCache. Records are counted per ole code, and each level of the sumperflevel scale
	 * gets a name, a count and a percentage in slots level0, levelcount0, percent0 and so on;
	 * unused slots are hidden. Example: 4 tasks with levels A, A, B and a scale of A, B, C give
	 * counts 2, 1, 0, percentages 50%, 25%, 0% and an evaluated count of 3.
	 */
	private void setLevelDistSummary(IFormView multiView) {
		IPageCache pageCache = multiView.getPageCache();
		String batchTaskIdListStr = pageCache.get("taskListCache"); // 批量任务ID列表
		// Returns before touching any control when the batch list is missing or empty.
		if (!HRStringUtils.isNotEmpty(batchTaskIdListStr)) {
			return;
		}
		List<Long> batchTaskIdList = JSON.parseArray(batchTaskIdListStr, Long.class);
		if (batchTaskIdList == null || batchTaskIdList.isEmpty()) {
			return;
		}
		final ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
		DynamicObject[] sumAreaRecords = APP_SERVICE.querySumAreaEvalRecordByTaskIds(batchTaskIdList);
		// The total is the number of tasks in the batch, not the number of records found.
		int evalTotal = batchTaskIdList.size();
		if (evalTotal > 0) {
			Label evaltotalLabel = (Label) multiView.getControl(EVAL_TOTAL);
			evaltotalLabel.setText(String.valueOf(evalTotal));
			long evalCount = 0L;
			Map<String, Long> levelDistMap = new HashMap<>(16);
			if (sumAreaRecords != null && sumAreaRecords.length > 0) {
				levelDistMap = Arrays.stream(sumAreaRecords).collect(Collectors.groupingBy(obj -> obj.getString("ole"), Collectors.counting()));
			}

			// The level scale comes from the sumperflevel id cached in the multi view. Without it
			// the map stays empty, no slots are filled and all of them are hidden.
			String sumperflevel = pageCache.get("sumperflevel");
			List<ComboItem> perfLevelItems = null;
			Map<String, String> perfLevelMap = new HashMap<>(16);
			if (!HRStringUtils.isEmpty(sumperflevel)) {
				perfLevelItems = APP_SERVICE.queryPerfLevelItemByLevel((Long.valueOf(sumperflevel)));
				if (perfLevelItems != null && perfLevelItems.size() > 0) {
					for (int i = 0; i < perfLevelItems.size(); i++) {
						ComboItem perfLevelItem = perfLevelItems.get(i);
						perfLevelMap.put(perfLevelItem.getValue(), perfLevelItem.getCaption().getLocaleValue());
					}
				}
			}
			int seq = 0;
			// Slots follow the HashMap iteration order of the level codes, not the order returned
			// by the service.
			for (Map.Entry<String, String> entry : perfLevelMap.entrySet()) {
				String levelKey = entry.getKey();
				String levelName = entry.getValue();

				// Records whose codes are outside the scale are not counted into evalCount.
				long count = (levelDistMap.get(levelKey) == null) ? 0L : levelDistMap.get(levelKey).longValue();
				evalCount += count;

				Label level = (Label) multiView.getControl("level" + seq);
				level.setText(levelName);
				Label levelCount = (Label) multiView.getControl("levelcount" + seq);
				levelCount.setText(String.valueOf(count));
				Label percent = (Label) multiView.getControl("percent" + seq);
				String percentText = formatBigDecimalPercent(count, evalTotal);
				percent.setText(percentText);
				multiView.setVisible(true, new String[] { "levelcontainer" + seq });
				seq++;
			}
			Label evalcountLabel = (Label) multiView.getControl(EVAL_COUNT);
			evalcountLabel.setText(String.valueOf(evalCount));
			// Hides the remaining slots, so rows left over from a previous batch disappear.
			for (int i = seq; i <= LEVEL_MAX; i++) {
				multiView.setVisible(false, new String[] { "levelcontainer" + i });
			}
			multiView.updateView(LEVEL_DIST_CONTAINER);
		}

	}

	/**
	 * Formats count as a share of evalTotal with one decimal, rounding half up, and drops a
	 * trailing ".0". So 1 of 3 gives "33.3%" and 1 of 2 gives "50%", while 0 gives "0%" without
	 * dividing. Callers pass a positive evalTotal.
	 */
	private String formatBigDecimalPercent(long count, int evalTotal) {
		if (count == 0L) {
			return "0%";
		}
		BigDecimal roundedNumber = new BigDecimal(count).multiply(new BigDecimal(100)).divide(new BigDecimal(evalTotal), 1, RoundingMode.HALF_UP);
		// A one-decimal value whose fraction is zero is printed as an integer.
		if (roundedNumber.scale() > 0) {
			if (roundedNumber.stripTrailingZeros().scale() <= 0) {
				return roundedNumber.toBigInteger() + "%";
			}
		}
		return roundedNumber + "%";
	}

	/**
	 * Returns the localized caption of the level whose combo value equals ole. The items come from
	 * the cache under PERFLEVEL_ITEMS plus the rule id, or are loaded and cached on first use.
	 * Returns null for a null rule id, a null ole, no matching item or a null caption.
	 */
	public String getOleShowText(Long ruleId, String ole) {
		if (ruleId == null){
			return null;
		}
		IPageCache pageCache = this.getView().getPageCache();
		String perfLevelItemsStr = pageCache.get(PERFLEVEL_ITEMS + ruleId);
		List<ComboItem> perfLevelItems;
		if (HRStringUtils.isNotEmpty(perfLevelItemsStr)) {
			perfLevelItems = JSON.parseArray(perfLevelItemsStr, ComboItem.class);
		} else {
			final ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
			perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(ruleId);
			pageCache.put(PERFLEVEL_ITEMS + ruleId, JSON.toJSONString(perfLevelItems));
		}
		if (perfLevelItems != null) {
			for (ComboItem perfLevelItem : perfLevelItems) {
				if (perfLevelItem == null) {
					continue;
				}
				String perfLevelItemValue = perfLevelItem.getValue();
				if (ole != null && ole.equals(perfLevelItemValue)) {
					LocaleString caption = perfLevelItem.getCaption();
					if (caption != null) {
						return caption.getLocaleValue();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Shows the caption of a level code in the parent's level label and in the list row. An empty
	 * code is first replaced, through initValue, by the level calculated from the current score
	 * when levels are computed. When the level may not be displayed or is still empty, the level
	 * label and separator are hidden and the list row falls back to the status.
	 */
	private void setOle(Long ruleId, String label, String ole) {
		// 没有选等级就按得分默认计算等级
		if (HRStringUtils.isEmpty(ole)) {
			String roleConfigStr = this.getPageCache().get("roleConfig");
			Boolean isgradecompute = Boolean.TRUE;
			if (roleConfigStr != null) {
				NodeRoleConfigBo roleConfig = kd.bos.portal.util.SerializationUtils.fromJsonString(roleConfigStr, NodeRoleConfigBo.class);
				isgradecompute = roleConfig.getIsgradecompute();
			}
			if (isgradecompute.equals(Boolean.TRUE)) {
				final ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
				BigDecimal ose = this.getModel().getDataEntity().getBigDecimal("ose");
				if (null != ose) {
					ole = APP_SERVICE.calculateLevel(ruleId, ose);
					this.getModel().initValue("ole", ole);
					this.getView().updateView("ole");
				}
			}
		}

		// Unlike getOleShowText, this queries the items again instead of reading them from the
		// page cache.
		if (isDisplayOle() && !HRStringUtils.isEmpty(ole)) {
			final ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
			List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(ruleId);
			if (perfLevelItems != null) {
				for (ComboItem perfLevelItem : perfLevelItems) {
					String perfLevelItemValue = perfLevelItem.getValue();
					String oleValue = perfLevelItem.getCaption().getLocaleValue();
					if (ole != null && ole.equals(perfLevelItemValue)) {
						// A matching item without caption text hides the labels; a code with no
						// matching item leaves them as they are.
						if (oleValue == null) {
							this.getView().getParentView().setVisible(Boolean.FALSE, new String[] { "olelabel", "oseline" });
						} else {
							this.getView().getParentView().setVisible(Boolean.TRUE, new String[] { "olelabel", "oseline" });
							setLabelText("olelabel", oleValue);
							updateMultiView("ole", oleValue);
						}
					}
				}
			}
		} else {
			this.getView().getParentView().setVisible(Boolean.FALSE, new String[] { "olelabel", "oseline" });
			this.getView().sendFormAction(this.getView().getParentView());
			// 将多字段 等级 隐藏, 且评估状态 显示评估中
			hideOle();
		}
	}

	/**
	 * Hides the level column of the selected multi list row; the assessment status is shown only
	 * when the score column is hidden too.
	 */
	private void hideOle() {
		if (HRStringUtils.equals(this.getView().getParentView().getParentView().getEntityId(), "epa_actevalobj_eval_multi")) {
			IFormView multiView = this.getView().getParentView().getParentView();
			IDataModel multiModel = multiView.getModel();
			String selectedRowNumStr = multiView.getPageCache().get("selectedRowNum");
			if (!HRStringUtils.isEmpty(selectedRowNumStr)) {
				int selectedRowNum = Integer.parseInt(selectedRowNumStr);
				multiModel.setValue("isshowole", "0", selectedRowNum);
				Object isshowose = multiModel.getValue("isshowose", selectedRowNum);
				if (isshowose != null && HRStringUtils.equals("0", isshowose.toString())) {
					multiModel.setValue("isshowassessstatus", "1", selectedRowNum);
				}
				this.getView().sendFormAction(multiView);
			}
		}
	}

	/**
	 * Reads from the cached sumPermSetting whether the level may be displayed. When nothing is
	 * cached and the evaluation is not a cross evaluation, it first runs setPermsumField, with all
	 * its control side effects. In a cross evaluation, or when the setting has no ole entry, the
	 * answer is false.
	 */
	private Boolean isDisplayOle() {
		boolean flag = false;
		String sumPermSettingStr = this.getView().getPageCache().get("sumPermSetting");
		if (HRStringUtils.isEmpty(sumPermSettingStr) && !isCrossEval()) {
			this.setPermsumField();
			sumPermSettingStr = this.getView().getPageCache().get("sumPermSetting");
		}
		if (sumPermSettingStr != null) {
			HashMap<String, Object> sumPermSetting = (HashMap<String, Object>) kd.bos.portal.util.SerializationUtils.fromJsonString(sumPermSettingStr, HashMap.class);
			if (sumPermSetting.get("ole") != null) {
				HashMap<String, Object> oleMap = (HashMap<String, Object>) sumPermSetting.get("ole");
				flag = (Boolean) oleMap.get("displayItem");
			}
		}
		return flag;
	}

	/**
	 * Sets the text of a label in the parent view and sends the parent's changes to the client at
	 * once.
	 */
	private void setLabelText(String label, String text) {
		IFormView parentView = this.getView().getParentView();
		Label activityNameLab = (Label) parentView.getControl(label);
		activityNameLab.setText(text);
		this.getView().sendFormAction(parentView);
	}

	protected void invokeSaveOp() {
	}

	/**
	 * After a successful save, the multi view's level distribution is rebuilt from the stored
	 * records, this view is refreshed and pushed through the parent, and the default success
	 * message is suppressed. Failed saves and other operations keep the default handling.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		final OperationResult operationResult = args.getOperationResult();
		if (HRStringUtils.equals("save", operateKey) && operationResult.isSuccess()) {
			// 等整体区域保存成功后再反写多字段显示等级
			IFormView multiView = this.getView().getParentView().getParentView();
			setLevelDistSummary(multiView);

			// 更新视图
			this.getView().updateView();
			IFormView parentView = this.getView().getParentView();
			parentView.sendFormAction(this.getView());
			// 不提示保存成功
			operationResult.setShowMessage(false);
		}
	}

	private void validateEnterField(AfterDoOperationEventArgs args) {
		EvalWayEnum evalWay = EvalWayEnum.getEvalWay((String) this.getView().getFormShowParameter().getCustomParam("evalway"));
		boolean oseMustEnter = evalWay == EvalWayEnum.SCORE ? true : false;
		Long configId = (Long) getView().getFormShowParameter().getCustomParam("param_config_id");
		final ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
		DynamicObject sumConf = APP_SERVICE.querySumConfInfoById(configId);
		boolean oleMustEnter, evalMustEnter;
		oleMustEnter = evalMustEnter = false;
		String sumPermSettingStr = this.getView().getPageCache().get("sumPermSetting");
		if (sumPermSettingStr != null) {
			HashMap<String, Object> sumPermSetting = (HashMap<String, Object>) kd.bos.portal.util.SerializationUtils.fromJsonString(sumPermSettingStr, HashMap.class);
			if (sumPermSetting.get("ole") != null) {
				HashMap<String, Object> oleMap = (HashMap<String, Object>) sumPermSetting.get("ole");
				oleMustEnter = (Boolean) oleMap.get("mustInputItem");
			}
			if (sumPermSetting.get("eval") != null) {
				HashMap<String, Object> evalMap = (HashMap<String, Object>) sumPermSetting.get("eval");
				evalMustEnter = (Boolean) evalMap.get("mustInputItem");
			}
			if (sumPermSetting.get("ose") != null) {
				HashMap<String, Object> oseMap = (HashMap<String, Object>) sumPermSetting.get("ose");
				oseMustEnter = (Boolean) oseMap.get("mustInputItem");
			}
		}

		boolean validateOse = oseMustEnter && ObjEvaluationUtils.isEmpty(this.getModel().getValue("ose"));
		boolean validateOle = oleMustEnter && ObjEvaluationUtils.isEmpty(this.getModel().getValue("ole"));
		boolean validateEval = evalMustEnter && ObjEvaluationUtils.isEmpty(this.getModel().getValue("eval"));

		List<OperateErrorInfo> errorInfoList = new ArrayList<>();
		if (!isCrossEval()) {
			// 非交叉评估时校验字段是否填写
			validateSumField(validateOse, "ose", errorInfoList);
			validateSumField(validateOle, "ole", errorInfoList);
			validateSumField(validateEval, "eval", errorInfoList);
		}
		OperationResult operationResult = args.getOperationResult();
		operationResult.setSuccess(ObjectUtils.isEmpty(errorInfoList));
		operationResult.setAllErrorInfo(errorInfoList);
		operationResult.setMessage(sumConf.getString("areacustname"));
	}

	private void validateSumField(boolean validateField, String fieldKey, List<OperateErrorInfo> errorInfoList) {
		if (validateField) {
			OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
			operateErrorInfo.setLevel(ErrorLevel.Warning);
			FieldEdit sumField = (FieldEdit) this.getView().getControl(fieldKey);
			if (sumField != null) {
				operateErrorInfo.setMessage(ResManager.loadKDString("{0}未填写", "SumAreaEvaluationEdit_4", "opmc-epa-formplugin", new Object[] { sumField.getDisplayName() }));
				errorInfoList.add(operateErrorInfo);
			}
		}
	}

	/**
	 * True only when the parent was opened with the Boolean custom parameter isCrossEvaluate set
	 * to true; a missing parameter counts as false.
	 */
	private boolean isCrossEval() {
		Boolean isCrossEvaluate = (Boolean) this.getView().getParentView().getFormShowParameter().getCustomParam("isCrossEvaluate");
		if (isCrossEvaluate != null && isCrossEvaluate) {
			return true;
		}
		return false;
	}
 
	// 设置得分 等级 评语 属性
	private void setEvalFiledProp() {
		// Loads the task's node role configuration and caches it as JSON under roleConfig, where
		// calOle and setOle read the level calculation flag. Enables ose unless the view is in
		// view status, makes it must-input for the SCORE evaluation way, and sets must-input on
		// eval from the role's isevaluate flag. afterBindData runs this before setPermsumField, so
		// the permission flags applied there take precedence for fields that have a permission
		// entry.
		Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
		final ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
		NodeRoleConfigBo roleConfig = APP_SERVICE.queryNodeRoleConfigByTask(taskId);
		this.getPageCache().put("roleConfig", kd.bos.portal.util.SerializationUtils.toJsonString(roleConfig));
		EvalWayEnum evalWay = EvalWayEnum.getEvalWay((String) this.getView().getFormShowParameter().getCustomParam("evalway"));
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		this.getView().setEnable(status != OperationStatus.VIEW, new String[] { "ose" });
		DecimalEdit oseField = (DecimalEdit) this.getControl("ose");
		oseField.setMustInput(evalWay == EvalWayEnum.SCORE);
		FieldEdit evalField = (FieldEdit) this.getControl("eval");
		evalField.setMustInput(roleConfig.getIsevaluate());
	}

	/**
	 * Hides the score, level and comment containers, then shows each one listed in the area
	 * configuration. Each shown field is captioned with its configured custom name, or else the
	 * area field's name. The ole combo gets the assess form's level items, cached under
	 * PERFLEVEL_ITEMS plus the form id.
	 */
	private void showFieldByConfig() {
		this.getView().setVisible(Boolean.FALSE, new String[] { "oseap", "oleap", "evalap" });
		IPageCache pageCache = this.getView().getPageCache();
		final ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// 配置表
		String confStr = (String) formShowParameter.getCustomParam("conf");
		DynamicObject conf = (DynamicObject) SerializationUtils.deSerializeFromBase64(confStr);
		// 整体区域配置表中的实体
		DynamicObjectCollection filedEntry = conf.getDynamicObjectCollection("entryentity");
		Long ruleId = (Long) this.getView().getFormShowParameter().getCustomParam("assessform");
		String perfLevelItemsStr = pageCache.get(PERFLEVEL_ITEMS + ruleId);
		List<ComboItem> perfLevelItems;
		if (HRStringUtils.isNotEmpty(perfLevelItemsStr)) {
			perfLevelItems = JSON.parseArray(perfLevelItemsStr, ComboItem.class);
		} else {
			perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(ruleId);
			pageCache.put(PERFLEVEL_ITEMS + ruleId, JSON.toJSONString(perfLevelItems));
		}

		for (DynamicObject filedInfo : filedEntry) {
			DynamicObject filed = filedInfo.getDynamicObject("areafield");
			String filedKey = filed.getString("number");
			// Container keys are the field number plus "ap", for example oleap for ole.
			this.getView().setVisible(true, new String[] { filedKey + "ap" });
			FieldEdit evalFiled = (FieldEdit) this.getControl(filedKey);
			if (evalFiled != null) {
				// 显示实体中的字段名称
				String fieldCustName = filedInfo.getString("fieldcustname");
				evalFiled.setCaption(new LocaleString(StringUtils.isEmpty(fieldCustName) ? filed.getString("name") : fieldCustName));
				if (HRStringUtils.equals(filedKey, "ole")) {
					ComboEdit comboEdit = (ComboEdit) this.getControl("ole");
					comboEdit.setComboItems(perfLevelItems);
				}
			}
		}
	}

	/**
	 * Handles two operations before they run: updatetotalscore sets the total score from the
	 * operation variables, and evalsum opens the score and comment popup.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate source = (AbstractOperate) args.getSource();
		String operateKey = source.getOperateKey();

		switch (operateKey) {
		case "updatetotalscore":
			// 给缓存设置一个初始标记
			getPageCache().put("isScoreChangeByHand", "0");
			// The isScoreChangeByHand entry holds "0" only while updateTotalScore runs and is put
			// to null afterwards.
			updateTotalScore(source);
			// 清除标记
			getPageCache().put("isScoreChangeByHand", null);
			break;
		case "evalsum":
			this.showSumEvalForm();
			break;
		default:
			break;
		}

	}

	/**
	 * Applies the values returned by the epa_evalsum popup between beginInit and endInit. The
	 * returned score is compared with the summed sub-area scores, and the difference tip is hidden
	 * when they are equal. The level is set and its labels updated through setOle, and the comment
	 * is written back.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);

		// 评分评语弹窗关闭后回写得分、等级、评语
		String actionId = event.getActionId();
		Object returnData = event.getReturnData();
		if (HRStringUtils.equals(actionId, "epa_evalsum") && returnData instanceof Map) {
			Map<String, Object> data = (Map<String, Object>) returnData;
			this.getModel().beginInit();
			FieldEdit oseEdit = (FieldEdit) this.getControl("ose");
			BigDecimal ose = (BigDecimal) data.get("ose");
			if (oseEdit != null && ose != null) {
				BigDecimal oseCal = this.calculateOse();
				// 和子区域得分合计相同时，不显示差额提示
				if (oseCal != null && ose.compareTo(oseCal) == 0) {
					this.getView().getParentView().setVisible(Boolean.FALSE, new String[] { "tipsflex" });
					this.getView().sendFormAction(this.getView().getParentView());
				}
			}
			FieldEdit oleEdit = (FieldEdit) this.getControl("ole");
			if (oleEdit != null) {
				String ole = (String) data.get("ole");
				this.getModel().setValue("ole", ole);
				this.getView().updateView("ole");
				Long ruleId = (Long) this.getView().getFormShowParameter().getCustomParam("assessform");
				setOle(ruleId, "ole", ole);
			}
			FieldEdit evalEdit = (FieldEdit) this.getControl("eval");
			if (evalEdit != null) {
				String eval = (String) data.get("eval");
				this.getModel().setValue("eval", eval);
				this.getView().updateView("eval");
			}
			this.getModel().endInit();
		}
	}

	/**
	 * Opens epa_evalsum as a 580 by 354 pixel modal with the same status as this form. It passes
	 * the task, the evaluation object and the current score, level and comment. The close callback
	 * id matches the one closedCallBack checks.
	 */
	private void showSumEvalForm() {
		Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
		Long actEvalObjId = (Long) this.getView().getFormShowParameter().getCustomParam("actevalobj");

		BigDecimal ose = (BigDecimal) this.getModel().getValue("ose");
		String ole = (String) this.getModel().getValue("ole");
		Object evalObj = this.getModel().getValue("eval");
		String eval = evalObj instanceof LocaleString ? ((LocaleString) evalObj).getLocaleValue() : (String) evalObj;

		// 设置弹窗显示参数
		final FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("epa_evalsum");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setStatus(this.getView().getFormShowParameter().getStatus());
		// 设置自定义参数
		showParameter.setCustomParam("taskId", taskId);
		showParameter.setCustomParam("actEvalObjId", actEvalObjId);
		showParameter.setCustomParam("ose", ose);
		showParameter.setCustomParam("ole", ole);
		showParameter.setCustomParam("eval", eval);
		// 设置关闭回调事件
		showParameter.setCloseCallBack(new CloseCallBack(this, "epa_evalsum"));
		showParameter.setHasRight(true);
		final StyleCss styleCss = new StyleCss();
		styleCss.setWidth("580px");
		styleCss.setHeight("354px");
		showParameter.getOpenStyle().setInlineStyleCss(styleCss);
		// 显示评分评语表单页面
		this.getView().showForm(showParameter);
	}

	/**
	 * Sets ose from the totalScore operation variable after form precision and the extension point
	 * are applied; a blank value becomes null. The result is cached as oseCacheValue for
	 * propertyChanged. On first initialization with a value, zero and non-zero totals take the
	 * branches below; otherwise the value is written directly and the labels are refreshed.
	 */
	private void updateTotalScore(AbstractOperate source) {
		String totalScoreStr = source.getOption().getVariableValue("totalScore");
		String firstInit = source.getOption().getVariableValue("firstInit");
		LOGGER.info("***firstInit：{},totalScoreStr:{}", new Object[] { firstInit, totalScoreStr });
		BigDecimal totalScoreVal = null;
		if (!HRStringUtils.isBlank(totalScoreStr)) {
			totalScoreVal = new BigDecimal(totalScoreStr);
		}
		totalScoreVal = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), totalScoreVal);
		totalScoreVal = ObjEvaluationUtils.extPointCalculateScore(this.getView(), totalScoreVal);
		this.getView().getPageCache().put("oseCacheValue", (totalScoreVal == null) ? null : totalScoreVal.toPlainString());
		LOGGER.info("***getTotalScore:{}", new Object[] { (totalScoreVal == null) ? null : totalScoreVal.toPlainString() });
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Long taskId = (Long) formShowParameter.getCustomParam("flowrutask");
		final ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
		if ("true".equals(firstInit) && totalScoreVal != null) {
			Long actEvalObjId;
			// On first load, a zero total becomes null when no epa_genevalrecord or
			// epa_addsubevalrecord row of the task has a soe value, and an empty string when one
			// does. In both cases the level is cleared and the labels are rebuilt.
			if (BigDecimal.ZERO.compareTo(totalScoreVal) == 0) {
				this.getModel().beginInit();
				QFilter qFilter = new QFilter("flowrutask", "=", taskId);
				qFilter.and(new QFilter("soe", "is not null", null));
				boolean isNotAllNull = QueryServiceHelper.exists("epa_genevalrecord", new QFilter[] { qFilter });
				if (!isNotAllNull) {
					isNotAllNull = QueryServiceHelper.exists("epa_addsubevalrecord", new QFilter[] { qFilter });
				}
				if (!isNotAllNull) {
					this.getView().getModel().setValue("ose", null);
				} else {
					// soe有值且总分为0时，ose设为空串而不是null，以便显示等级和分数
					this.getView().getModel().setValue("ose", "");
				}
				this.getView().getModel().setValue("ole", "");
				this.getView().updateView("ose");
				this.getView().updateView("ole");
				// 2.恢复之前的标签
				setTopScoreAndLevel();
				this.getModel().endInit();
			} else {
				DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
				boolean firstNodeAndRole = APP_SERVICE.isFirstNodeAndRole(taskId);
				boolean isrollbacked = taskObj.getBoolean("isrollbacked");
				// When the task is not rolled back, isFirstNodeAndRole is false and isGradeNext
				// holds, the total is clamped to the object's score range before it is written
				// between beginInit and endInit. For example, 105 with a range of 0 to 100 becomes
				// 100.
				if (!isrollbacked && !firstNodeAndRole && this.isGradeNext(taskId)) {
					this.getModel().beginInit();
					actEvalObjId = (Long) this.getView().getFormShowParameter().getCustomParam("actevalobj");
					 
					Map<String, BigDecimal> scoreRangeMap = APP_SERVICE.getScoreRangeMap(actEvalObjId);
					BigDecimal maxScore = scoreRangeMap.get("maxscore");
					BigDecimal minScore = scoreRangeMap.get("minscore");
					if (totalScoreVal.compareTo(maxScore) > 0) {
						totalScoreVal = maxScore;
					}
					if (totalScoreVal.compareTo(minScore) < 0) {
						totalScoreVal = minScore;
					}
					this.getView().getModel().setValue("ose", totalScoreVal);
					this.getView().updateView("ose");
					// 1.重新打上标签
					this.setTopScoreAndLevel();
					// 重算完必须设置成false,否则会再次执行重算。
					this.getModel().setDataChanged(false);
					this.getModel().endInit();
				} else if (!isGradeCompute(taskId)) {
						
					// For nodes that do not compute levels, the total is written between beginInit
					// and endInit; the last branch writes it outside them.
					this.getModel().beginInit();
					this.getView().getModel().setValue("ose", totalScoreVal);
					this.getView().updateView("ose");
					// 2.恢复之前的标签
					setTopScoreAndLevel();
					this.getModel().endInit();
				}else {
					this.getView().getModel().setValue("ose", totalScoreVal);
					this.getView().updateView("ose");
					setTopScoreAndLevel();
				}
			}
		} else {
			// Later calls, and a first call without a value, write the total, even null, straight
			// to the model.
			this.getView().getModel().setValue("ose", totalScoreVal);
			this.getView().updateView("ose");
			setTopScoreAndLevel();
		}
	}

	/**
	 * 获取当前任务节点角色是否计算等级 true 要计算 false 不计算
	 */
	public boolean isGradeCompute(Long taskId) {
		// Returns true only when the task id is non-zero and the role configuration exists with
		// its level flag set. Unlike calOle, this treats a missing configuration as false.
		if (taskId == null || taskId == 0L) {
			return false;
		}
		final ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
		NodeRoleConfigBo roleConfig = APP_SERVICE.queryNodeRoleConfigByTask(taskId);
		if(roleConfig != null) {
			Boolean isGradeCompute = roleConfig.getIsgradecompute();
			if((isGradeCompute != null) && (isGradeCompute) ) {
				return true;
			}else{
				return false;
			}
		}else {
			return false;
		}
		 
		 
	}

	/**
	 * Fills the ole combo with the assess form's level items. They are cached under "assessform"
	 * plus the form id, a different key from PERFLEVEL_ITEMS, so the same list can sit in the page
	 * cache twice. A missing ole control is skipped.
	 */
	public void buildLevelItems() {
		IFormView view = this.getView();
		IPageCache pageCache = view.getPageCache();
		FormShowParameter formShowParameter = view.getFormShowParameter();
		Long assessFormId = (Long) formShowParameter.getCustomParam("assessform");
		String perfLevelItemsStr = pageCache.get("assessform" + assessFormId);
		List<ComboItem> perfLevelItems;
		if (HRStringUtils.isNotEmpty(perfLevelItemsStr)) {
			perfLevelItems = JSON.parseArray(perfLevelItemsStr, ComboItem.class);
		} else {
			ActEvalObjDetailApplicationService actEvalObjDetailApplicationService = new ActEvalObjDetailApplicationService();
			perfLevelItems = actEvalObjDetailApplicationService.queryPerfLevelItemByRule(assessFormId);
			pageCache.put("assessform" + assessFormId, JSON.toJSONString(perfLevelItems));
		}
		ComboEdit oleComboEdit = (ComboEdit) this.getControl("ole");
		if (oleComboEdit != null) {
			oleComboEdit.setComboItems(perfLevelItems);
		}
	}
}
